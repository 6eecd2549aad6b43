/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a body, holding one shape; its kind
 * follows that shape (solid, sheet for a face, wireframe for a wire or an edge, else general).
 */
package cadex;

public class ModelData_Body extends ModelData_Shape {
	ModelData_Body(ModelData_Shape theShape) {
		super(ModelData_ShapeType.ModelData_ST_Body);
		m_subShapes.add(theShape);
	}

	public ModelData_BodyType BodyType() {
		return switch (m_subShapes.get(0)) {
			case ModelData_Solid aSolid -> ModelData_BodyType.ModelData_BT_Solid;
			case ModelData_Face aFace -> ModelData_BodyType.ModelData_BT_Sheet;
			case ModelData_Wire aWire -> ModelData_BodyType.ModelData_BT_Wireframe;
			case ModelData_Edge anEdge -> ModelData_BodyType.ModelData_BT_Wireframe;
			default -> ModelData_BodyType.ModelData_BT_General;
		};
	}
}
