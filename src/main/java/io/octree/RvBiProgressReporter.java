package io.octree;

import java.util.function.BiConsumer;

/**
 * The progress of an indexing, which reads points and writes them at the same time: the two
 * progresses from 0 to 1, and the names of the sources being read and written.
 */
public class RvBiProgressReporter implements BiConsumer<Float, Float> {

	private volatile float m_read0to1 = 0f;
	private volatile float m_writ0to1 = 0f;
	private volatile boolean m_bStarted = false;
	private volatile String m_reader = null;
	private volatile String m_writer = null;

	@Override
	public void accept(Float read0to1, Float writ0to1) {
		if (read0to1 != null)
			m_read0to1 = read0to1;
		if (writ0to1 != null)
			m_writ0to1 = writ0to1;
		m_bStarted = true;
	}

	public float getRead0to1() { return m_read0to1; }

	public float getWrit0to1() { return m_writ0to1; }

	/** true once a progress was told */
	public boolean started() { return m_bStarted; }

	/** the source being read */
	public String getReader() { return m_reader; }

	public void setReader(String reader) { m_reader = reader; }

	/** the source being written */
	public String getWriter() { return m_writer; }

	public void setWriter(String writer) { m_writer = writer; }
}
