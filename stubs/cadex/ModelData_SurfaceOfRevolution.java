/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the surface swept by a curve turning
 * about an axis (a point and a direction).
 */
package cadex;

public class ModelData_SurfaceOfRevolution extends ModelData_Surface {
	private final ModelData_Curve m_basisCurve;
	private final ModelData_Point m_axisLocation;
	private final ModelData_Direction m_axisDirection;

	public ModelData_SurfaceOfRevolution(ModelData_Curve theBasisCurve, ModelData_Point theAxisLocation,
			ModelData_Direction theAxisDirection) {
		m_basisCurve = theBasisCurve;
		m_axisLocation = theAxisLocation;
		m_axisDirection = theAxisDirection;
	}

	@Override
	public ModelData_SurfaceType Type() {
		return ModelData_SurfaceType.ModelData_ST_Revolution;
	}
}
