/*
 * Stand-in for the CAD exchange SDK (no registry serves it): an edge on a curve, between two
 * vertices or unbounded (a closed curve).
 */
package cadex;

public class ModelData_Edge extends ModelData_Shape {
	private final ModelData_Curve m_curve;

	public ModelData_Edge(ModelData_Curve theCurve) {
		super(ModelData_ShapeType.ModelData_ST_Edge);
		m_curve = theCurve;
	}

	public ModelData_Edge(ModelData_Curve theCurve, ModelData_Vertex theStart, ModelData_Vertex theEnd) {
		this(theCurve);
		m_subShapes.add(theStart);
		m_subShapes.add(theEnd);
	}
}
