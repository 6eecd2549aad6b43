/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a sphere, by its placement and radius.
 */
package cadex;

public class ModelData_SphericalSurface extends ModelData_Surface {
	private final ModelData_Axis3Placement m_position;
	private final double m_radius;

	public ModelData_SphericalSurface(ModelData_Axis3Placement thePosition, double theRadius) {
		m_position = thePosition;
		m_radius = theRadius;
	}

	@Override
	public ModelData_SurfaceType Type() {
		return ModelData_SurfaceType.ModelData_ST_Sphere;
	}
}
