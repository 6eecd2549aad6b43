/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a B-Rep representation, holding its
 * bodies (a shape that is no body is held in a body of its own).
 */
package cadex;

public class ModelData_BRepRepresentation extends ModelData_Representation {
	private final ModelData_BodyList m_bodies = new ModelData_BodyList();

	/** A representation of no shape holds no body. */
	public ModelData_BRepRepresentation(ModelData_Shape theShape) {
		if (theShape != null)
			m_bodies.add(theShape instanceof ModelData_Body aBody ? aBody : new ModelData_Body(theShape));
	}

	public ModelData_BodyList Get() {
		return m_bodies;
	}

	/** The appearance of a sub-shape: none, as no appearance is given to sub-shapes. */
	public ModelData_Appearance Appearance(ModelData_Shape theShape) {
		return null;
	}

	@Override
	void Accept(ModelData_Part.RepresentationVisitor theVisitor) {
		theVisitor.Apply(this);
	}
}
