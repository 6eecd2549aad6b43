/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a placement (location, main axis and
 * X direction).
 */
package cadex;

public class ModelData_Axis2Placement {
	private final ModelData_Point m_location;
	private final ModelData_Direction m_axis;
	private final ModelData_Direction m_xDirection;

	public ModelData_Axis2Placement(ModelData_Point theLocation, ModelData_Direction theAxis, ModelData_Direction theXDirection) {
		m_location = theLocation;
		m_axis = theAxis;
		m_xDirection = theXDirection;
	}

	public ModelData_Direction Axis() {
		return m_axis;
	}
}
