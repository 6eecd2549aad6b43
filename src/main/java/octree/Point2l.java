package octree;

/**
 * A pair of longs (a byte count and a node count, an offset and a length).
 */
public class Point2l {

	public long x;
	public long y;

	public Point2l(long x, long y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() { return "(" + x + ", " + y + ")"; }
}
