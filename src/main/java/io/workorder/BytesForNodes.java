package io.workorder;

import io.octree.RvIndexingOctreeNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The record bytes of one node of a flat octree, gathered from the write jobs until they are
 * written to the node's file. The largest come first in sorting order, to be flushed first.
 */
record BytesForNodes(RvIndexingOctreeNode node, ByteArrayOutputStream data) implements Comparable<BytesForNodes> {

	BytesForNodes(RvIndexingOctreeNode node) {
		this(node, new ByteArrayOutputStream());
	}

	/** bytes gathered */
	public int count() {
		return data.size();
	}

	public void writeTo(OutputStream out) throws IOException {
		data.writeTo(out);
	}

	@Override
	public int compareTo(BytesForNodes other) {
		return Integer.compare(other.count(), count());
	}
}
