/*
 * Checks RvPrimIndexedMesh: primitive recognition must reject a six-quad block with a sloped top,
 * and the text written by appendPrimitive must read back with a face material that contains
 * spaces.
 */
package util.model.primitives;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RvPrimIndexedMeshTest {

	@Test
	void blockWithSlopedTopIsNotTakenForABox() {
		// square at vertex 0 like a box, but the top rises from z = 1 to z = 2 along x
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		double[][] vertices = { {0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 2}, {1, 1, 2}, {0, 1, 1} };
		for (double[] v : vertices) {
			mesh.addVertex(v[0], v[1], v[2]);
		}
		mesh.addFace(0, 3, 2, 1);
		mesh.addFace(4, 5, 6, 7);
		mesh.addFace(0, 1, 5, 4);
		mesh.addFace(3, 7, 6, 2);
		mesh.addFace(0, 4, 7, 3);
		mesh.addFace(1, 2, 6, 5);
		// tryCreatePrimitiveItem returns null here because vertices 5 and 6 sit at z = 2 while 4
		// and 7 sit at z = 1, so the faces do not form a box.
		assertNull(mesh.tryCreatePrimitiveItem(null, false));
	}

	@Test
	void materialWithASpaceIsReadBackFromTheText() {
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.addVertex(0, 0, 0);
		mesh.addVertex(1, 0, 0);
		mesh.addVertex(0, 1, 0);
		mesh.addFace(0, 1, 2);
		mesh.indexedGroups.get(0).faces.get(0).material = "grey steel 100%";
		List<String> lines = new ArrayList<>();
		// The mesh is written as text lines and parsed by createPrimitiveFromString. Both the
		// material and the face's vertex order 0, 1, 2 must survive.
		mesh.appendPrimitive(lines, 0, 1, false, 0);

		RvPrimIndexedMesh read = RvPrimIndexedMesh.createPrimitiveFromString(lines, false, null, null);
		assertNotNull(read);
		assertEquals("grey steel 100%", read.indexedGroups.get(0).faces.get(0).material);
		assertEquals(List.of(0, 1, 2), read.indexedGroups.get(0).faces.get(0).vertexIndices);
	}
}
