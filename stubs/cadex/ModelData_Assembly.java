/*
 * Stand-in for the CAD exchange SDK (no registry serves it): an assembly, holding instances of its
 * child elements.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class ModelData_Assembly extends ModelData_SceneGraphElement {
	private final List<ModelData_Instance> m_instances = new ArrayList<>();

	public ModelData_Assembly(Base_UTF16String theName) {
		super(theName);
	}

	/** Adds an instance of the element (nothing for no element) and returns it. */
	public ModelData_Instance AddInstance(ModelData_SceneGraphElement theElement) {
		if (theElement == null) {
			return null;
		}
		ModelData_Instance anInstance = new ModelData_Instance(theElement);
		m_instances.add(anInstance);
		return anInstance;
	}

	public static int GetTypeId() {
		return 1;
	}

	@Override
	public int TypeId() {
		return GetTypeId();
	}

	@Override
	void Accept(ModelData_Model.VoidElementVisitor theVisitor) {
		if (theVisitor.VisitEnter(this)) {
			for (ModelData_Instance anInstance : m_instances) {
				anInstance.Accept(theVisitor);
			}
			theVisitor.VisitLeave(this);
		}
	}
}
