/*
 * Stand-in for the CAD exchange SDK (no registry serves it): an instance of an element in an
 * assembly, with no name and no transformation of its own.
 */
package cadex;

public class ModelData_Instance extends ModelData_SceneGraphElement {
	private final ModelData_SceneGraphElement m_reference;
	private ModelData_Transformation m_transformation;

	ModelData_Instance(ModelData_SceneGraphElement theReference) {
		super(new Base_UTF16String(""));
		m_reference = theReference;
	}

	public boolean HasTransformation() {
		return m_transformation != null;
	}

	public ModelData_Transformation Transformation() {
		return m_transformation;
	}

	public static int GetTypeId() {
		return 2;
	}

	@Override
	public int TypeId() {
		return GetTypeId();
	}

	@Override
	void Accept(ModelData_Model.VoidElementVisitor theVisitor) {
		if (theVisitor.VisitEnter(this)) {
			m_reference.Accept(theVisitor);
			theVisitor.VisitLeave(this);
		}
	}
}
