package algo.primitives;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * Computations on segments.
 */
public class RvAlgoSegment
{
	/** Distance from the pixel (x, y) to the segment P1 P2 of the screen */
	public static double distanceAuSegment(int x, int y, Tuple2d P1, Tuple2d P2)
	{
		double abx = P2.x - P1.x, aby = P2.y - P1.y;
		double apx = x - P1.x, apy = y - P1.y;
		double len2 = abx * abx + aby * aby;
		double t = len2 > 0 ? Math.max(0, Math.min(1, (apx * abx + apy * aby) / len2)) : 0;
		double dx = apx - t * abx, dy = apy - t * aby;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Where the projection of P on the line P1 P2 falls: -1 before P1, 1 beyond P2, 0 on the
	 * segment.
	 */
	public static int positionParRapportAuSegment(Tuple3d P, Tuple3f P1, Tuple3f P2)
	{
		double abx = P2.x - P1.x, aby = P2.y - P1.y, abz = P2.z - P1.z;
		double t = (P.x - P1.x) * abx + (P.y - P1.y) * aby + (P.z - P1.z) * abz;
		double len2 = abx * abx + aby * aby + abz * abz;
		if (t < 0)
			return -1;
		if (t > len2)
			return 1;
		return 0;
	}
}
