/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a polygonal representation, holding
 * its poly shapes.
 */
package cadex;

public class ModelData_PolyRepresentation extends ModelData_Representation {
	private final ModelData_PolyShapeList m_shapes = new ModelData_PolyShapeList();

	public ModelData_PolyRepresentation(ModelData_PolyShape theShape) {
		m_shapes.add((ModelData_PolyVertexSet) theShape);
	}

	public ModelData_PolyShapeList Get() {
		return m_shapes;
	}

	@Override
	void Accept(ModelData_Part.RepresentationVisitor theVisitor) {
		theVisitor.Apply(this);
	}
}
