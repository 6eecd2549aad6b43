/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of the B-Rep shapes, holding
 * the sub-shapes given to it.
 */
package cadex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class ModelData_Shape {
	/** Iterates over the sub-shapes of one kind, at any depth, each once. */
	public static class Iterator {
		private final java.util.Iterator<ModelData_Shape> m_iterator;

		public Iterator(ModelData_Shape theShape, ModelData_ShapeType theType) {
			List<ModelData_Shape> aFound = new ArrayList<>();
			theShape.collect(theType, Collections.newSetFromMap(new IdentityHashMap<>()), aFound);
			m_iterator = aFound.iterator();
		}

		public boolean HasNext() {
			return m_iterator.hasNext();
		}

		public ModelData_Shape Next() {
			return m_iterator.next();
		}
	}

	private final ModelData_ShapeType m_type;
	protected final List<ModelData_Shape> m_subShapes = new ArrayList<>();

	ModelData_Shape(ModelData_ShapeType theType) {
		m_type = theType;
	}

	private void collect(ModelData_ShapeType theType, Set<ModelData_Shape> theSeen, List<ModelData_Shape> theFound) {
		for (ModelData_Shape aSub : m_subShapes) {
			if (theSeen.add(aSub)) {
				if (aSub.m_type == theType) {
					theFound.add(aSub);
				}
				aSub.collect(theType, theSeen, theFound);
			}
		}
	}
}
