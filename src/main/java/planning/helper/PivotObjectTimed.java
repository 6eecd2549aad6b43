package planning.helper;

import tuples.Matrices.Mat4f;

/**
 * Pivot shown during a time range of a scenario element: its matrix relative to the element.
 */
public class PivotObjectTimed extends ObjectTimed
{
	private final Mat4f m_relativePivot;

	public Mat4f getRelativePivot() { return m_relativePivot; }

	public PivotObjectTimed(String id, String name, Mat4f relativePivot, long scenarioStartDate, boolean bAlwaysUsed, long startDate, long endDate)
	{
		super(id, name, scenarioStartDate, bAlwaysUsed, startDate, endDate);
		m_relativePivot = new Mat4f(relativePivot);
	}
}
