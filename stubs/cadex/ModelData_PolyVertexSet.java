/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a set of polygonal vertices, with an
 * optional appearance (none is given to it here).
 */
package cadex;

public abstract class ModelData_PolyVertexSet extends ModelData_PolyShape {
	private ModelData_Appearance m_appearance;

	public ModelData_Appearance Appearance() {
		return m_appearance;
	}

	public abstract int TypeId();
}
