package util.model.primitives;

import static org.junit.jupiter.api.Assertions.*;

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
		assertNull(mesh.tryCreatePrimitiveItem(null, false));
	}
}
