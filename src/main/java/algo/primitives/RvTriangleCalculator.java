package algo.primitives;

import org.jogamp.vecmath.Tuple3f;

import rv3D.Nullable;

import tuples.Vectors.Vector3d;

/**
 * Computations on triangles.
 */
public class RvTriangleCalculator
{
	/** The unit normal of the triangle ABC (AB x AC), null if it is flat */
	@Nullable
	public static Vector3d normaleAuTriangle(Tuple3f A, Tuple3f B, Tuple3f C)
	{
		Vector3d ab = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
		Vector3d ac = new Vector3d(C.x - A.x, C.y - A.y, C.z - A.z);
		Vector3d n = new Vector3d();
		n.cross(ab, ac);
		if (n.length() == 0)
			return null;
		n.normalize();
		return n;
	}
}
