package app;

import util.gen.RvBoundingBox;

/** The data that an octree node holds. */
public interface IOctreePayload extends ICloneable
{
	/** @return the box of the data held, which may be smaller than the node's box (cropped) */
	RvBoundingBox getBoundingBox ();
}
