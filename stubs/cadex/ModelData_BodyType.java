/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the kinds of bodies.
 */
package cadex;

public enum ModelData_BodyType {
	ModelData_BT_Solid, ModelData_BT_Sheet, ModelData_BT_Wireframe, ModelData_BT_General
}
