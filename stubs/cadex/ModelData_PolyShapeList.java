/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a list of poly shapes.
 */
package cadex;

import java.util.ArrayList;

public class ModelData_PolyShapeList extends ArrayList<ModelData_PolyVertexSet> {
	public long Size() {
		return size();
	}

	public ModelData_PolyVertexSet Access(long theIndex) {
		return get((int) theIndex);
	}
}
