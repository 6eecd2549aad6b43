/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its B-Rep mesher. Meshing needs the
 * SDK's CAD kernel, which the stand-in lacks: Compute leaves the body unmeshed (no poly shape).
 */
package cadex;

public class ModelAlgo_BRepMesher {
	private final ModelAlgo_BRepMesherParameters m_parameters;

	public ModelAlgo_BRepMesher(ModelAlgo_BRepMesherParameters theParameters) {
		m_parameters = theParameters;
	}

	public ModelData_PolyShapeList Compute(ModelData_Body theBody) {
		return new ModelData_PolyShapeList();
	}
}
