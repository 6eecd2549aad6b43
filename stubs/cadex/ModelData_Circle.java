/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a circle, by its placement (centre and
 * normal) and radius.
 */
package cadex;

public class ModelData_Circle extends ModelData_Curve {
	private final ModelData_Axis2Placement m_position;
	private final double m_radius;

	public ModelData_Circle(ModelData_Axis2Placement thePosition, double theRadius) {
		m_position = thePosition;
		m_radius = theRadius;
	}
}
