/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the kinds of surfaces.
 */
package cadex;

public enum ModelData_SurfaceType {
	ModelData_ST_Cylinder, ModelData_ST_Sphere, ModelData_ST_Revolution, ModelData_ST_Trimmed
}
