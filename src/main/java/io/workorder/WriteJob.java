package io.workorder;

import io.octree.RvIndexingOctreeNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A buffer of point records read from one source, each with the node of the flat octree it went
 * to (none for a point left out), handed from the reading threads to the writing thread.
 */
public class WriteJob {

	public String sourceName;
	/** first and last jobs of their source */
	public boolean isFirst = false;
	public boolean isLast = false;

	private final ByteBuffer m_buffer;
	private final RvIndexingOctreeNode[] m_nodes;
	private int m_iRecordSize = 0;
	private int m_count = 0;
	private int m_skipped = 0;

	public WriteJob(String sourceName, ByteBuffer buffer, int nbRecords) {
		this.sourceName = sourceName;
		m_buffer = buffer;
		m_nodes = new RvIndexingOctreeNode[nbRecords];
	}

	/** empties the job for another use */
	public void reset() {
		m_buffer.clear();
		m_count = 0;
		m_skipped = 0;
		isFirst = false;
		isLast = false;
		sourceName = "";
	}

	public boolean isFull() { return m_count >= m_nodes.length; }

	public boolean isEmpty() { return m_count == 0; }

	/** adds the record bytes of a point of the node, null for a point left out */
	public void add(RvIndexingOctreeNode node, byte[] record) {
		m_iRecordSize = record.length;
		if (node == null)
			m_skipped++;
		else
			m_buffer.put(record);
		m_nodes[m_count++] = node;
	}

	/** bytes of the points of the job, kept or left out */
	public int totalLength() { return m_count * m_iRecordSize; }

	/** bytes of the points left out */
	public int totalSkipped() { return m_skipped * m_iRecordSize; }

	/**
	 * Appends the records of the job to the bytes of their nodes.
	 * @param scratch holds the bytes of the buffer, at least those of a full job
	 * @return the bytes appended
	 */
	public int write(Map<RvIndexingOctreeNode, BytesForNodes> bufferMap, byte[] scratch) {
		int length = m_buffer.position();
		m_buffer.flip();
		m_buffer.get(scratch, 0, length);
		int pos = 0;
		for (int i = 0; i < m_count; i++) {
			RvIndexingOctreeNode node = m_nodes[i];
			if (node == null)
				continue;
			bufferMap.computeIfAbsent(node, BytesForNodes::new).data().write(scratch, pos, m_iRecordSize);
			pos += m_iRecordSize;
		}
		return pos;
	}

	/**
	 * Appends the bytes to the file of the node.
	 * @param out where to write them, the node's file when null
	 */
	public static void unitWrite(RvIndexingOctreeNode node, OutputStream out, BytesForNodes bytes) throws IOException {
		if (out != null) {
			bytes.writeTo(out);
			return;
		}
		File file = node.getSelfWriteFile();
		file.getParentFile().mkdirs();
		try (OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file, true))) {
			bytes.writeTo(fileOut);
		}
	}
}
