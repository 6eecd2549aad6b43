/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a model, holding the roots of its
 * scene graph.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class ModelData_Model {
	/**
	 * Visits the elements of a model, depth first: a part is applied, an assembly or an instance is
	 * entered (its children are visited only if VisitEnter returns true), then left. By default it
	 * does nothing and enters everything.
	 */
	public static class VoidElementVisitor {
		public void Apply(ModelData_Part thePart) {
		}

		public boolean VisitEnter(ModelData_Assembly theAssembly) {
			return true;
		}

		public void VisitLeave(ModelData_Assembly theAssembly) {
		}

		public boolean VisitEnter(ModelData_Instance theInstance) {
			return true;
		}

		public void VisitLeave(ModelData_Instance theInstance) {
		}
	}

	private final List<ModelData_SceneGraphElement> m_roots = new ArrayList<>();

	public void AddRoot(ModelData_SceneGraphElement theRoot) {
		m_roots.add(theRoot);
	}

	/** Walks every root, in the order they were added. */
	public void Accept(VoidElementVisitor theVisitor) {
		for (ModelData_SceneGraphElement aRoot : m_roots) {
			aRoot.Accept(theVisitor);
		}
	}
}
