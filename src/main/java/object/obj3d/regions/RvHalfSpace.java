package object.obj3d.regions;

import algo.IRvRegion;

import app.deitem.RvPivot;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

/**
 * The half space on the side of a direction from a plane through an origin: the points P with
 * (P - origin).direction >= 0. Its frame has the origin for center and the direction for Z axis.
 */
public class RvHalfSpace implements IRvRegion {

	private final Point3d m_origin;
	/** Unit normal, towards the inside. */
	private final Vector3d m_direction;

	public RvHalfSpace(Point3d origin, Vector3d direction) {
		m_origin = new Point3d(origin);
		m_direction = new Vector3d(direction);
		m_direction.normalize();
	}

	@Override
	public boolean contains_raw(double x, double y, double z) {
		return distanceToSigned_raw(x, y, z) <= 0;
	}

	/** Included when all the corners are inside, excluded when all are outside. */
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb) {
		if (!RvBoundingBox.isValid(bb)) {
			return IntersectState.UNKNOWN;
		}
		int nbInside = 0;
		for (int i = 0; i < 8; i++) {
			Point3d c = bb.corner(i, false);
			if (contains_raw(c.x, c.y, c.z)) {
				nbInside++;
			}
		}
		return (nbInside == 8) ? IntersectState.INCLUDED : (nbInside == 0) ? IntersectState.EXCLUDED : IntersectState.PARTIALLY;
	}

	/** Distance to the plane, negative inside. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		return -((x - m_origin.x) * m_direction.x + (y - m_origin.y) * m_direction.y + (z - m_origin.z) * m_direction.z);
	}

	@Override
	public double distanceToApprox_raw(double x, double y, double z) {
		return distanceTo_raw(x, y, z);
	}

	@Override
	public Mat4f getTransformationMatrix() {
		Vector3d u = new Vector3d(Math.abs(m_direction.x) < 0.9 ? 1 : 0, Math.abs(m_direction.x) < 0.9 ? 0 : 1, 0);
		Vector3d X = new Vector3d(), Y = new Vector3d();
		X.cross(u, m_direction);
		Y.cross(m_direction, X);
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setAxis(X, Y, true, true);
		cart.setOrigin(m_origin);
		return cart.getTransformationMatrix();
	}

	/** The origin becomes the matrix's translation, the direction its Z axis. */
	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx) {
		if (mtx == null) {
			return;
		}
		m_origin.set(mtx.m03, mtx.m13, mtx.m23);
		m_direction.set(mtx.m02, mtx.m12, mtx.m22);
		m_direction.normalize();
	}

	@Override
	public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		Mat4d m = new Mat4d(getTransformationMatrix());
		if (isInnerSystem) {
			m.mul(mtx);
		} else {
			m.mul(mtx, m);
		}
		Mat4f result = new Mat4f(m);
		setTransformationMatrix_DUM(result);
		return result;
	}

	@Override
	public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent, boolean bLightOperation) {
		Mat4f result = new Mat4f(mtx);
		setTransformationMatrix_DUM(result);
		return result;
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		m_origin.set(x, y, z);
		return true;
	}

	@Override
	public Point3f getCenter() {
		return new Point3f(m_origin);
	}

	// a half space has no pivots
	@Override public RvPivot getStructurePivot(int i) { return null; }
	@Override public RvPivot getUserDefinedPivot(int i) { return null; }
	@Override public int nbStructurePivots() { return 0; }
	@Override public int nbUserDefinedPivots() { return 0; }
	@Override public boolean hasPivots() { return false; }
	@Override public boolean setSelectedPivotIndex(int s) { return false; }
	@Override public int selectedPivotIndex() { return 0; }
	@Override public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {}
}
