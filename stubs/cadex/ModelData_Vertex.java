/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a vertex at a point.
 */
package cadex;

public class ModelData_Vertex extends ModelData_Shape {
	private final ModelData_Point m_point;

	public ModelData_Vertex(ModelData_Point thePoint) {
		super(ModelData_ShapeType.ModelData_ST_Vertex);
		m_point = thePoint;
	}
}
