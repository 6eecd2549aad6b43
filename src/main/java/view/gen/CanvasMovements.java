package view.gen;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;

import util.gen.RvBoundingBox;

/**
 * The standard view resets of a 3D panel. An absolute movement puts the eye on one axis of the
 * current coordinate system, looking back at the pivot: the matrix is the camera's rotation in
 * that system (the camera looks along its -Z axis, Y up). A relative movement turns the current
 * view about the pivot by its angle, in degrees.
 */
public enum CanvasMovements {
	/** Eye on +Z. */
	FRONT(false, 0),
	/** Eye on +X. */
	RIGHT(false, 0),
	/** Eye on +Y, looking down. */
	UP(false, 0);

	private final boolean m_relative;
	private final double m_angle;

	CanvasMovements(boolean relative, double angle) {
		m_relative = relative;
		m_angle = angle;
	}

	public boolean isRelative() {
		return m_relative;
	}

	/** The rotation of a relative movement, in degrees. */
	public double getAngle() {
		return m_angle;
	}

	/**
	 * The camera rotation of this movement, applied after the given matrix (the identity when
	 * null).
	 */
	public Mat4d getMatrix(@Nullable Mat4d base) {
		Mat4d rot = new Mat4d();
		switch (this) {
			case RIGHT:
				rot.rotY(Math.PI / 2);
				break;
			case UP:
				rot.rotX(-Math.PI / 2);
				break;
			default:
				rot.setIdentity();
				break;
		}
		if (base != null) {
			rot.mul(base, rot);
		}
		return rot;
	}

	/**
	 * The distance from the pivot at which the eye sees the whole box: its diagonal, or 1 for a box
	 * that is not valid.
	 */
	public static double getLengthMax(@Nullable RvBoundingBox bbox) {
		if (!RvBoundingBox.isValid(bbox)) {
			return 1.;
		}
		return Math.max(bbox.getDims().length(), 1e-3);
	}
}
