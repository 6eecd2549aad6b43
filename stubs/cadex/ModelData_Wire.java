/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a wire, a chain of edges.
 */
package cadex;

public class ModelData_Wire extends ModelData_Shape {
	public ModelData_Wire(ModelData_Edge theEdge) {
		super(ModelData_ShapeType.ModelData_ST_Wire);
		m_subShapes.add(theEdge);
	}

	public void Append(ModelData_Edge theEdge) {
		m_subShapes.add(theEdge);
	}
}
