package app.site;

import app.ProgressRange;

import java.util.function.BiConsumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/**
 * A progress of a number of steps, from 0 to 100. Each change of step is reported to the callback
 * with the new percentage and the description of the step.
 */
public abstract class IRvProgress
{
	protected int m_iNumSteps;
	protected int m_iStep = 0;
	protected @Nullable BiConsumer<Float, RvTranslation> m_cbStepped;

	public int getNumSteps()
	{ return m_iNumSteps; }

	public boolean setNumSteps(int iNumSteps)
	{
		if(iNumSteps < 0)
			return false;
		m_iNumSteps = iNumSteps;
		m_iStep = Math.min(m_iStep, iNumSteps);
		return true;
	}

	public int getStep()
	{ return m_iStep; }

	/** Goes to the given step (at most the number of steps) and reports it; false if the step stays. */
	public boolean setStep(int iStep, @Nullable RvTranslation trDesc)
	{
		int iStepNew = Math.max(0, Math.min(iStep, getNumSteps()));
		boolean bChanged = iStepNew != m_iStep;
		m_iStep = iStepNew;
		getCallback().accept(getPercent(), trDesc);
		return bChanged;
	}

	/** Goes to the next step. */
	public boolean step(@Nullable RvTranslation trDesc)
	{ return setStep(getStep() + 1, trDesc); }

	public void finish(@Nullable RvTranslation trDesc)
	{ setStep(getNumSteps(), trDesc); }

	public boolean isDone()
	{ return m_iStep >= getNumSteps(); }

	public float getPercent()
	{ return getNumSteps() == 0 ? 100 : 100.f * getStep() / getNumSteps(); }

	/** the range of the current step when it has a progress of its own, else null */
	@Nullable
	public ProgressRange getSubRange()
	{ return null; }

	@Nullable
	public IRvProgress getSubProg()
	{
		ProgressRange range = getSubRange();
		return range == null ? null : range.getProg();
	}

	/** the deepest progress of the current step */
	@NotNull
	public IRvProgress getProgLeaf()
	{ return this; }

	public void setCallback(@Nullable BiConsumer<Float, RvTranslation> cb)
	{ m_cbStepped = cb; }

	@NotNull
	public BiConsumer<Float, RvTranslation> getCallback()
	{ return m_cbStepped != null ? m_cbStepped : (fProg, trDesc) -> { }; }

	@Override
	public String toString()
	{ return String.format("%d/%d", getStep(), getNumSteps()); }
}
