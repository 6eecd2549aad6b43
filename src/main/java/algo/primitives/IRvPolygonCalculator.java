package algo.primitives;

import util.gen.RvBoundingBox;

/**
 * A planar polygon prepared for repeated geometric queries.
 */
public interface IRvPolygonCalculator
{
	/** Whether the polygon is usable: enough vertices and a computable plane */
	boolean isValid();

	/** Distance from the point to the polygon */
	double distanceTo(double x, double y, double z);

	/** Whether the polygon meets the box */
	boolean intersectsBoundingBox(RvBoundingBox BB);
}
