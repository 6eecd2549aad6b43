package io;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that counts the bytes read (or skipped) since its creation.
 */
public class CountingDataInputStream extends DataInputStream {

	/** counts what goes through it; mark/reset move the count back */
	private static class Counter extends FilterInputStream {
		private long m_count;
		private long m_mark;

		Counter(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) m_count++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) m_count += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			m_count += skipped;
			return skipped;
		}

		@Override
		public synchronized void mark(int readlimit) {
			super.mark(readlimit);
			m_mark = m_count;
		}

		@Override
		public synchronized void reset() throws IOException {
			super.reset();
			m_count = m_mark;
		}
	}

	public CountingDataInputStream(InputStream in) {
		super(new Counter(in));
	}

	/** @return the number of bytes read so far */
	public long getByteCount() {
		return ((Counter) in).m_count;
	}
}
