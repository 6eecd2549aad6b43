package app.site;

/**
 * A progress of a fixed number of steps, without sub-progress.
 */
public class RvProgress extends IRvProgress
{
	public RvProgress(int iNumSteps)
	{ m_iNumSteps = Math.max(0, iNumSteps); }
}
