/*
 * Stand-in for the CAD exchange SDK (no registry serves it): an element of a model's scene graph
 * (assembly, instance or part), holding its name, appearance and properties.
 */
package cadex;

public abstract class ModelData_SceneGraphElement {
	private final Base_UTF16String m_name;
	private ModelData_Appearance m_appearance;
	private ModelData_PropertyTable m_properties;

	protected ModelData_SceneGraphElement(Base_UTF16String theName) {
		m_name = theName;
	}

	public Base_UTF16String Name() {
		return m_name;
	}

	public ModelData_Appearance Appearance() {
		return m_appearance;
	}

	public void SetAppearance(ModelData_Appearance theAppearance) {
		m_appearance = theAppearance;
	}

	/** The element's properties, null while none were added. */
	public ModelData_PropertyTable Properties() {
		return m_properties;
	}

	/** Adds the table's properties to the element's. */
	public void AddProperties(ModelData_PropertyTable theProperties) {
		if (m_properties == null) {
			m_properties = new ModelData_PropertyTable();
		}
		m_properties.AddAll(theProperties);
	}

	public abstract int TypeId();

	/** Walks this element and what it holds with the visitor. */
	abstract void Accept(ModelData_Model.VoidElementVisitor theVisitor);
}
