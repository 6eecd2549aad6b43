package util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygonal face of an indexed mesh: the indices of its vertices (and of their normals) in the
 * mesh's tables, and the name of its material.
 */
public class RvIndexedFace {

	public List<Integer> vertexIndices = new ArrayList<>();
	public List<Integer> normalIndices = null;
	/** Indices in the mesh's texture coordinates, one a vertex; null without texture. */
	public List<Integer> textureCoordinateIndices = null;
	public String material = null;

	public void addVertexIndex(int index) {
		vertexIndices.add(index);
	}

	public void addNormalIndex(int index) {
		if (normalIndices == null) {
			normalIndices = new ArrayList<>();
		}
		normalIndices.add(index);
	}

	public void addTextureCoordinateIndex(int index) {
		if (textureCoordinateIndices == null) {
			textureCoordinateIndices = new ArrayList<>();
		}
		textureCoordinateIndices.add(index);
	}

	public int nbVertices() {
		return vertexIndices.size();
	}
}
