/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a list of bodies.
 */
package cadex;

import java.util.ArrayList;

public class ModelData_BodyList extends ArrayList<ModelData_Body> {
	public long Size() {
		return size();
	}

	public ModelData_Body Access(long theIndex) {
		return get((int) theIndex);
	}
}
