package util.picking;

/**
 * A filter on the quality of the points of a depth buffer (the value kept in a depth pixel's
 * quality channel): tells which points may be used.
 */
public interface IRvPointQualityFilter {
	/** @return true when a point of this quality passes the filter. */
	boolean filter(int pointQuality);
}
