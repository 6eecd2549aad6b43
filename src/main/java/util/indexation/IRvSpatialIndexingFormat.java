package util.indexation;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * The byte layout of the point records of one octree depth (a flat {@link RvPointRecordMeta}):
 * reads the records of a node's bytes and writes records to them.
 */
public interface IRvSpatialIndexingFormat {

	/** the flat meta of the records */
	RvPointRecordMeta getMeta();

	/** bytes of one record */
	int recordByteSize();

	default boolean hasNormals() { return getMeta().findFirstAttribute(AttributePoint.NORMAL) != null; }

	default boolean hasFlags() { return getMeta().findFirstAttribute(AttributePoint.FLAG) != null; }

	/** the layout of the folder the records are stored in */
	default RvSpatialIndexingPointGroupFormat getGroupFormat() { return RvSpatialIndexingPointGroupFormat.OCTREE_V1; }

	/** the format ready to decode many records: the attribute offsets worked out once */
	default IRvSpatialIndexingFormat compile() { return this; }

	/** iterates over one record every granularity records of the bytes */
	Iterator<IRvSpatialIndexingRecord> createIterator(int granularity, ByteBuffer bytes);

	default Spliterator<IRvSpatialIndexingRecord> createSpliterator(ByteBuffer bytes) {
		int size = recordByteSize();
		return Spliterators.spliterator(createIterator(1, bytes), size > 0 ? bytes.remaining() / size : 0,
				Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.SIZED);
	}

	/** appends one record, recordByteSize() bytes */
	void writeRecord(DataOutput out, IRvSpatialIndexingRecord rec) throws IOException;
}
