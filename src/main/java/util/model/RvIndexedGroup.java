package util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of faces of an indexed mesh.
 */
public class RvIndexedGroup {

	public String name;
	public List<RvIndexedFace> faces = new ArrayList<>();

	public RvIndexedGroup(String name) {
		this.name = name;
	}

	public void addFace(RvIndexedFace face) {
		faces.add(face);
	}
}
