package util.debug;

import util.logging.Rvlog;

/**
 * Measures the time since its creation or its last reset.
 */
public class StopWatch {

	private long m_start = System.currentTimeMillis();

	/** @return the milliseconds since the start */
	public long getElapsed() {
		return System.currentTimeMillis() - m_start;
	}

	/** Logs the message with the elapsed time when it exceeds thresholdMillis, then restarts; returns the new start */
	public long reset(String message, long thresholdMillis) {
		long elapsed = getElapsed();
		if (elapsed > thresholdMillis) {
			Rvlog.logger.debug(message + " : " + elapsed + " ms");
		}
		m_start = System.currentTimeMillis();
		return m_start;
	}
}
