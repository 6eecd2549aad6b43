package algo.detection;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/**
 * Circles through points.
 */
public class RvAlgoCircle {

	/**
	 * @return the centre of the circle through the three points, null if they are aligned
	 */
	public static Point3d circumcenter(Point3f A, Point3f B, Point3f C) {
		// with a = A - C and b = B - C: centre = C + ((|a|² b - |b|² a) x (a x b)) / (2 |a x b|²)
		final double ax = A.x - C.x, ay = A.y - C.y, az = A.z - C.z;
		final double bx = B.x - C.x, by = B.y - C.y, bz = B.z - C.z;
		final double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		final double n2 = nx * nx + ny * ny + nz * nz;
		if (n2 == 0)
			return null;
		final double a2 = ax * ax + ay * ay + az * az, b2 = bx * bx + by * by + bz * bz;
		final double ux = a2 * bx - b2 * ax, uy = a2 * by - b2 * ay, uz = a2 * bz - b2 * az;
		return new Point3d(C.x + (uy * nz - uz * ny) / (2 * n2),
						   C.y + (uz * nx - ux * nz) / (2 * n2),
						   C.z + (ux * ny - uy * nx) / (2 * n2));
	}
}
