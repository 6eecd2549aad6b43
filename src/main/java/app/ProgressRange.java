package app;

import app.site.IRvProgress;
import app.site.RvProgress;

import rv3D.NotNull;

import util.gen.FloatRange;

/** A part [min, max] of an overall 0 to 100 progress, with the progress that fills it. */
public class ProgressRange
{
	protected final @NotNull FloatRange m_range;
	protected @NotNull IRvProgress m_prog;

	/** A range filled by a progress of one step. */
	public ProgressRange (float fMin, float fMax) { this(fMin, fMax, 1); }

	/** A range filled by a progress of iNumSteps steps. */
	public ProgressRange (float fMin, float fMax, int iNumSteps) { this(fMin, fMax, new RvProgress(iNumSteps)); }

	public ProgressRange (float fMin, float fMax, @NotNull IRvProgress prog)
	{
		m_range = new FloatRange(fMin, fMax);
		m_prog = prog;
	}

	public @NotNull FloatRange getRange () { return m_range; }

	public @NotNull IRvProgress getProg () { return m_prog; }

	public void setProg (@NotNull IRvProgress prog) { m_prog = prog; }

	@Override
	public String toString () { return String.format("[%.0f%%-%.0f%%] %s", m_range.min(), m_range.max(), m_prog); }
}
