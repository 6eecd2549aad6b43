/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a line through a point along a
 * direction.
 */
package cadex;

public class ModelData_Line extends ModelData_Curve {
	private final ModelData_Point m_location;
	private final ModelData_Direction m_direction;

	public ModelData_Line(ModelData_Point theLocation, ModelData_Direction theDirection) {
		m_location = theLocation;
		m_direction = theDirection;
	}
}
