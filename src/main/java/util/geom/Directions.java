package util.geom;

import tuples.Vectors.Vector3d;

/**
 * Named directions, in the frame of the camera (it looks along -Z, Y is up, X is right).
 */
public final class Directions {

	private Directions() {
	}

	/**
	 * The vignettes of the view cube: each one is the view from that side of the scene. forward() is the direction
	 * that the view looks along (the view from the left looks to the right), back() its opposite.
	 */
	public enum VignetteDirections {
		FRONT(0, 0, -1),
		BACK(0, 0, 1),
		LEFT(1, 0, 0),
		RIGHT(-1, 0, 0),
		UP(0, -1, 0),
		DOWN(0, 1, 0);

		private final double m_x, m_y, m_z;

		VignetteDirections(double x, double y, double z) {
			m_x = x;
			m_y = y;
			m_z = z;
		}

		/** @return a new unit vector: the direction the view looks along */
		public Vector3d forward() {
			return new Vector3d(m_x, m_y, m_z);
		}

		/** @return a new unit vector: the opposite of {@link #forward()} */
		public Vector3d back() {
			return new Vector3d(-m_x, -m_y, -m_z);
		}
	}
}
