package io;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream that counts the bytes written since its creation (as a long, past 2 GB).
 */
public class CountingDataOutputStream extends DataOutputStream {

	private static class Counter extends FilterOutputStream {
		private long m_count;

		Counter(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			m_count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			m_count += len;
		}
	}

	public CountingDataOutputStream(OutputStream out) {
		super(new Counter(out));
	}

	/** @return the number of bytes written so far */
	public long getByteCount() {
		return ((Counter) out).m_count;
	}
}
