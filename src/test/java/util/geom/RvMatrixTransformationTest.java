/*
 * Checks RvMatrixTransformation and RvUtilGeom on cases computable by hand: a frame built from an
 * origin and three axes, with its inverse and angles, round trips through roll/pitch/yaw and
 * spherical coordinates, axis-angle extraction, the text and binary matrix forms, and line and
 * plane intersections and distances.
 */
package util.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

class RvMatrixTransformationTest {

	/**
	 * Origin (10,20,30) with axes X = (0,1,0), Y = (-1,0,0) and Z = (0,0,1): a quarter turn about
	 * Z plus a translation.
	 */
	private static final Mat4d FRAME = RvMatrixTransformation.getTransformationMatrix(new Point3d(10, 20, 30), new Vector3d(0, 1, 0),
			new Vector3d(-1, 0, 0), new Vector3d(0, 0, 1));

	@Test
	void frameTakesItsAxesAndOrigin() {
		Point3d P = RvMatrixTransformation.getTransformed(new Point3d(1, 2, 3), FRAME);
		// (1,2,3) maps to 1·X + 2·Y + 3·Z + origin = (0,1,0) + (-2,0,0) + (0,0,3) + (10,20,30) =
		// (8,21,33).
		assertEquals(new Point3d(8, 21, 33), P);
		Point3d back = RvMatrixTransformation.getTransformed(P, RvMatrixTransformation.invert(FRAME));
		assertTrue(back.epsilonEquals(new Point3d(1, 2, 3), 1e-12));
		assertEquals(new Point3d(10, 20, 30), RvMatrixTransformation.getTranslation(FRAME));
		assertEquals(new Vector3d(-1, 0, 0), RvMatrixTransformation.getAxisY(FRAME));
		// The quarter turn about Z shows as a yaw of pi/2 in the z component.
		assertEquals(Math.PI / 2, RvMatrixTransformation.getRollPitchYaw(FRAME).z, 1e-12);
		assertTrue(RvMatrixTransformation.unscaledMatrixHasRotation(FRAME));
		Mat4d product = RvMatrixTransformation.prod(FRAME, null, RvMatrixTransformation.invert(FRAME));
		assertTrue(product.epsilonEquals(RvMatrixTransformation.createIdentityMatrix(), 1e-12));
	}

	@Test
	void anglesAndSphericalCoordinatesGoBothWays() {
		Vector3d rpy = new Vector3d(0.3, -0.4, 2.5);
		Mat4d m = RvMatrixTransformation.createIdentityMatrix();
		RvMatrixTransformation.applyRotation(m, rpy);
		assertTrue(RvMatrixTransformation.getRollPitchYaw(m).epsilonEquals(rpy, 1e-12));

		Point3d P = new Point3d(-1, -2, 1.5);
		Point2d thetaPhi = RvMatrixTransformation.getSphericalCoordinates(P);
		assertTrue(thetaPhi.x >= 0 && thetaPhi.x < 2 * Math.PI);
		Point3d dir = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaPhi);
		dir.scale(P.distance(new Point3d()));
		assertTrue(dir.epsilonEquals(P, 1e-12));
	}

	@Test
	void axisAngleComesOnlyFromRotations() {
		double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
		// The first axis is turned 30 degrees in the XY plane with Z kept, so the result is a turn
		// of pi/6 about +Z.
		org.jogamp.vecmath.AxisAngle4d turn = RvMatrixTransformation.getAxisAngle(new Vector3d(c, s, 0), new Vector3d(-s, c, 0), new Vector3d(0, 0, 1));
		assertTrue(new Vector3d(turn.x, turn.y, turn.z).epsilonEquals(new Vector3d(0, 0, 1), 1e-9));
		assertEquals(Math.PI / 6, turn.angle, 1e-6);
		// Negating the first axis gives a left-handed set, a reflection, which has no axis-angle,
		// so null comes back.
		assertNull(RvMatrixTransformation.getAxisAngle(new Vector3d(-c, -s, 0), new Vector3d(-s, c, 0), new Vector3d(0, 0, 1)));
	}

	@Test
	void matrixTextAndBinaryFormsAreReadBack() throws Exception {
		Mat4f f = new Mat4f(FRAME);
		Mat4f fromText = new Mat4f();
		fromText.setIdentity();
		// Each description line is key::value, and feeding the split pairs into an identity matrix
		// must rebuild the whole matrix.
		for (String line : RvMatrixTransformation.getMatrixDescriptionAsList(f))
			RvMatrixTransformation.feedMatrix(line.split("::"), fromText);
		assertEquals(f, fromText);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RvMatrixTransformation.writeBinary(FRAME, new DataOutputStream(bytes));
		// The double matrix is written, then read back as a float matrix and compared with FRAME
		// narrowed to floats.
		assertEquals(f, RvMatrixTransformation.readBinary(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false));
	}

	@Test
	void linesAndPlanesMeetWhereExpected() {
		// The first pair is the plane z = 2 and the second the line (1+t, 1, t); z = 2 gives t =
		// 2, the point (3,1,2). A direction along x is parallel to that plane, so null comes back.
		Point3d I = RvUtilGeom.intersectionDroitePlan(new Point3d(0, 0, 2), new Vector3d(0, 0, 1), new Point3d(1, 1, 0), new Vector3d(1, 0, 1));
		assertEquals(new Point3d(3, 1, 2), I);
		assertNull(RvUtilGeom.intersectionDroitePlan(new Point3d(0, 0, 2), new Vector3d(0, 0, 1), new Point3d(1, 1, 0), new Vector3d(1, 0, 0)));
		assertEquals(Math.sqrt(2), RvUtilGeom.distanceALaDroite(new Point3d(1, 1, 5), new Point3d(0, 0, 0), new Vector3d(0, 0, 3)), 1e-12);
		assertEquals(1, RvUtilGeom.distanceEntreDeuxDroites(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(0, 0, 1), new Vector3d(0, 1, 0)),
				1e-12);
		Vector3d dir = new Vector3d();
		// The planes z = 2 and x = 3 meet along y, so the point has x = 3 and z = 2, and the
		// direction written into dir has no x or z part.
		Point3d onBoth = RvUtilGeom.intersectionPlanePlane(new Point3d(0, 0, 2), new Vector3d(0, 0, 1), new Point3d(3, 0, 0), new Vector3d(1, 0, 0), dir);
		assertEquals(3, onBoth.x, 1e-12);
		assertEquals(2, onBoth.z, 1e-12);
		assertEquals(0, dir.x * dir.x + dir.z * dir.z, 1e-12);
		// With the flag false, the point on the first line nearest the second comes back. With
		// true, this skew pair, 1 apart, gives null.
		Point3d near = RvUtilGeom.intersectionDroiteDroite(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(2, -1, 1), new Vector3d(0, 1, 0), false);
		assertEquals(new Point3d(2, 0, 0), near);
		assertNull(RvUtilGeom.intersectionDroiteDroite(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(2, -1, 1), new Vector3d(0, 1, 0), true));
	}
}
