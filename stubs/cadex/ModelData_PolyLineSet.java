/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a set of polylines, each a list of
 * points.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class ModelData_PolyLineSet extends ModelData_PolyVertexSet {
	private final List<List<ModelData_Point>> m_polyLines = new ArrayList<>();

	/** The set as a polyline set, null when it is another kind of set. */
	public static ModelData_PolyLineSet Cast(ModelData_PolyVertexSet theSet) {
		return theSet instanceof ModelData_PolyLineSet aSet ? aSet : null;
	}

	public int NumberOfPolyLines() {
		return m_polyLines.size();
	}

	public int NumberOfVertices(int thePolyLine) {
		return m_polyLines.get(thePolyLine).size();
	}

	public ModelData_Point Coordinate(int thePolyLine, int theVertex) {
		return m_polyLines.get(thePolyLine).get(theVertex);
	}

	public static int GetTypeId() {
		return 5;
	}

	@Override
	public int TypeId() {
		return GetTypeId();
	}
}
