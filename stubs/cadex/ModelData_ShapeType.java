/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the kinds of B-Rep shapes.
 */
package cadex;

public enum ModelData_ShapeType {
	ModelData_ST_Body, ModelData_ST_Solid, ModelData_ST_Face, ModelData_ST_Wire, ModelData_ST_Edge, ModelData_ST_Vertex
}
