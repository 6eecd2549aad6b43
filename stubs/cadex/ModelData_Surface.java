/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of the surfaces.
 */
package cadex;

public abstract class ModelData_Surface {
	public abstract ModelData_SurfaceType Type();
}
