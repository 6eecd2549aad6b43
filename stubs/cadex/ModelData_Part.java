/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a part, a leaf of the scene graph
 * holding its representations.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class ModelData_Part extends ModelData_SceneGraphElement {
	/** Visits the representations of a part. */
	public static abstract class RepresentationVisitor {
		public abstract void Apply(ModelData_PolyRepresentation theRep);

		public abstract void Apply(ModelData_BRepRepresentation theRep);
	}

	private final List<ModelData_Representation> m_representations = new ArrayList<>();

	public ModelData_Part(ModelData_Representation theRep, Base_UTF16String theName) {
		super(theName);
		m_representations.add(theRep);
	}

	/** Applies the visitor to each representation, in the order they were added. */
	public void Accept(RepresentationVisitor theVisitor) {
		for (ModelData_Representation aRep : m_representations) {
			aRep.Accept(theVisitor);
		}
	}

	public static int GetTypeId() {
		return 3;
	}

	@Override
	public int TypeId() {
		return GetTypeId();
	}

	@Override
	void Accept(ModelData_Model.VoidElementVisitor theVisitor) {
		theVisitor.Apply(this);
	}
}
