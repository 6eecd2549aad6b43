/*
 * Checks that orientation text parsed into a 4x4 matrix by parseLineOri is written back word for
 * word by getRotationAsString. One test gives the text without its Z clause, the other with it.
 */
package app.site;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4f;
import util.geom.RvMatrixTransformation;

class RvTransformationsTest {

	@Test
	void rotationTextIsReadBackAsWritten() {
		for (String text : new String[] { "X is E 30.0 N and Y is N 30.0 W and Z is U",
				"X is U 35.2644 N 30.0 E and Y is W 45.0 N and Z is U 35.2644 S 30.0 W" }) {
			Mat4f mat = RvMatrixTransformation.createIdentityMatrix_4f();
			// Only the X and Y clauses are parsed, yet the expected output still ends with "and Z
			// is U", so the writer builds the Z clause from the matrix that the X and Y clauses
			// set.
			RvTransformations.parseLineOri(text.substring(0, text.indexOf(" and Z")), mat, false);
			assertEquals(text, RvTransformations.getRotationAsString(mat, false));
		}
	}

	@Test
	void rotationTextWithTheThirdAxisIsRead() {
		String text = "X is E 30.0 N and Y is N 30.0 W and Z is U";
		Mat4f mat = RvMatrixTransformation.createIdentityMatrix_4f();
		RvTransformations.parseLineOri(text, mat, false);
		assertEquals(text, RvTransformations.getRotationAsString(mat, false));
	}
}
