/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a face on a surface, bounded by the
 * wires appended to it or by the surface's own bounds.
 */
package cadex;

public class ModelData_Face extends ModelData_Shape {
	private final ModelData_Surface m_surface;
	private final boolean m_naturalBounds;

	public ModelData_Face(ModelData_Surface theSurface, boolean theNaturalBounds) {
		super(ModelData_ShapeType.ModelData_ST_Face);
		m_surface = theSurface;
		m_naturalBounds = theNaturalBounds;
	}

	/** The shape as a face, null when it is another kind of shape. */
	public static ModelData_Face Cast(ModelData_Shape theShape) {
		return theShape instanceof ModelData_Face aFace ? aFace : null;
	}

	public ModelData_Surface Surface() {
		return m_surface;
	}

	public void Append(ModelData_Wire theWire) {
		m_subShapes.add(theWire);
	}
}
