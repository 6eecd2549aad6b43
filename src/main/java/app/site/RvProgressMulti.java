/*
 * Splits one progress into consecutive sub-ranges of 0–100, one per step, each driven by its own
 * progress object. The current step selects the active ProgressRange, and its percent is mapped
 * linearly into that range. Every sub-progress callback is rewrapped to rescale its value and
 * forward it to this object's callback, so the wrappers are rebuilt whenever the sub-list or the
 * callback changes. Advancing a step finishes the current sub-progress, and finish completes every
 * remaining one.
 */
package app.site;

import app.ProgressRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.FloatRange;
import util.gen.RvUtil;

public class RvProgressMulti extends IRvProgress
{
    /**
     * Ordered sub-ranges, one per step, so getNumSteps is the list size.
     */
    protected @NotNull List<ProgressRange> m_vSubProgs;

    @Override
    public int getNumSteps()
    { return m_vSubProgs.size(); }

    public RvProgressMulti()
    { m_vSubProgs = new ArrayList<>(); }

    /**
     * The array is cloned into a list via listCloneOf before delegating.
     */
    public RvProgressMulti(
            @NotNull ProgressRange[] aSubProgs,
            @Nullable BiConsumer<Float, RvTranslation> cb)
    { this(RvUtil.listCloneOf(Objects.requireNonNull(aSubProgs, "Sub-progress list cannot be null!")), cb); }

    @SuppressWarnings("WeakerAccess")
    public RvProgressMulti(
            @NotNull List<ProgressRange> vProgress,
            @Nullable BiConsumer<Float, RvTranslation> cb)
    {
        setCallback(cb);
        setSubProgs(vProgress);
    }

    @SuppressWarnings("unused")
    public RvProgressMulti(
            @Nullable ProgressRange progParent,
            @NotNull List<ProgressRange> vProgress)
    {
        // A parent passes its current callback down, and afterwards this object becomes the
        // parent's progress, so scaled values flow into the parent's range.
        if(progParent != null)
            setCallback(progParent.getProg().getCallback());
        setSubProgs(vProgress);
        if(progParent != null)
            progParent.setProg(this);
    }

    public RvProgressMulti(
            @Nullable ProgressRange progParent,
            @NotNull ProgressRange[] aSubProgs)
    { this(progParent, RvUtil.listCloneOf(Objects.requireNonNull(aSubProgs, "Sub-progress list cannot be null!"))); }

    public RvProgressMulti(@NotNull ProgressRange progParent, int numSubs)
    { this(progParent, createSubProgs(numSubs)); }

    @SuppressWarnings("unused")
    public final void setSubProgs(@NotNull ProgressRange[] aSubProgs)
    { setSubProgs(RvUtil.listCloneOf(Objects.requireNonNull(aSubProgs, "Sub-progress list cannot be null!"))); }

    public final void setSubProgs(@NotNull List<ProgressRange> vSubProgs)
    {
        // The list is stored as given, and refreshCallback then rewires each entry's callback.
        m_vSubProgs = Objects.requireNonNull(vSubProgs, "Sub-progress list cannot be null!");
        refreshCallback();
    }

    public void refreshSubProgs(int iNumSubProgs)
    { setSubProgs(createSubProgs(iNumSubProgs)); }

    public static List<ProgressRange> createSubProgs(int iNumSubProgs)
    {
        if(iNumSubProgs < 1)
            throw new IllegalArgumentException();
        List<ProgressRange> vSubProgs = new ArrayList<>(iNumSubProgs);
        // Slices are equal; 4 gives 0–25, 25–50, 50–75 and 75–100, each driven by a one-step
        // RvProgress. A count below 1 throws.
        float dF = 100.f / iNumSubProgs;
        for(int i=0; i<iNumSubProgs; ++i)
            vSubProgs.add(new ProgressRange(i*dF, (i+1)*dF, new RvProgress(1)));
        return vSubProgs;
    }

    @Override
    public boolean setStep(int iStep, RvTranslation trDesc)
    {
        // Finish current sub-step
        IRvProgress progSub = getSubProg();
        // The current sub-progress is completed before super.setStep moves to the new index.
        if(progSub != null)
            progSub.finish(null);

        return super.setStep(iStep, trDesc);
    }

    @Override
    public void finish(RvTranslation trDesc)
    {
        // Finish all substeps
        int iStepCur = getStep();
        // Loops from the current step to the last, finishing each remaining sub-progress.
        for(int i=iStepCur; i<getNumSteps(); ++i)
            getSubProg(i).finish(null);
        super.finish(trDesc);
    }

    @Override
    public boolean isDone()
    {
        IRvProgress progSub = getSubProg();
        // While the step is in range, done-ness follows the current sub-progress; past the last
        // step the base state is used.
        if(progSub != null)
            return progSub.isDone();
        else
            return super.isDone();
    }

    @Override
    public float getPercent()
    {
        // No sub-ranges give 0 and a step past the end gives 100. Otherwise, for range 25–50 at
        // 40% this yields 25 + 25 × 40 / 100 = 35.
        if(!hasSubProg())
            return 0;

        ProgressRange progRange = getSubRange();
        if(progRange == null)
            return 100;

        IRvProgress prog = progRange.getProg();
        FloatRange range = progRange.getRange();
        return range.min() + range.size() * prog.getPercent() / 100;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasSubProg()
    { return !m_vSubProgs.isEmpty(); }

    @Override
    public ProgressRange getSubRange()
    { return getSubRange(-1); }

    @Override
    @NotNull
    public IRvProgress getProgLeaf()
    {
        ProgressRange progSub = getSubRange(-1);
        // The leaf is found by descending recursively through nested sub-progresses.
        return progSub == null
            ? super.getProgLeaf()
            : progSub.getProg().getProgLeaf();
    }

    @Nullable
    public ProgressRange getSubRange(int i)
    {
        // A negative index means the current step; an index at or past the count returns null.
        if(i < 0)
            i = getStep();
        if(i >= getNumSteps())
            return null;
        return m_vSubProgs.get(i);
    }

    @Nullable
    public IRvProgress getSubProg(int i)
    {
        ProgressRange range = getSubRange(i);
        if(range == null)
            return null;
        return range.getProg();
    }

    @Override
    public final void setCallback(BiConsumer<Float, RvTranslation> cb)
    { super.setCallback(cb); refreshCallback(); }

    private void refreshCallback()
    {
        // Needed because the constructors call setCallback before setSubProgs has assigned the
        // list.
        if(m_vSubProgs == null)
            return;
        for(ProgressRange progRange : m_vSubProgs)
            refreshCallback(progRange);
    }

    private void refreshCallback(ProgressRange progRange)
    {
        // Scales into the range: for 50–100, a sub value of 40 becomes 50 + 40 / 100 × 50 = 70;
        // null passes through. getCallback is read at each call, so the current outer callback
        // receives the value.
        progRange.getProg().setCallback((fProg,trDesc) -> {
            FloatRange range = progRange.getRange();
            Float fProgScaled = fProg == null ? null :
                (range.min() + fProg / 100.f * range.size());
            getCallback().accept(fProgScaled, trDesc);
        });
    }

    @Override
    public boolean setNumSteps(int iNumSteps)
    {
        IRvProgress progSub = getSubProg();
        // Step counts apply to the current sub-progress; with none, false is returned.
        if(progSub == null)
            return false;
        return progSub.setNumSteps(iNumSteps);
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        ProgressRange range = getSubRange();
        if(range != null)
        {
            FloatRange rng = range.getRange();
            s += String.format(" -> [%.0f%%-%.0f%% %s]", rng.min(), rng.max(), range.getProg().toString());
        }
        return s;
    }

    public boolean setProg(IRvProgress rvProgress)
    { return setProg(rvProgress, -1); }

    public boolean setProg(IRvProgress rvProgress, int i)
    {
        // Can't change if we're done
        if(isDone())
            return false;
        ProgressRange progRange = getSubRange(i);
        if(progRange == null)
            return false;
        progRange.setProg(rvProgress);
        rvProgress.setCallback(m_cbStepped);
        refreshCallback(progRange);
        return true;
    }
}
