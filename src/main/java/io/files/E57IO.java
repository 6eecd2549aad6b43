package io.files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32C;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import util.logging.Rvlog;

/**
 * The paged layout of E57 files (ASTM E2807): the file is made of physical pages whose last 4
 * bytes are a CRC-32C checksum, so a logical byte stream runs over the first pageSize-4 bytes of
 * each page. The 48-byte header at the start of the first page locates the XML section.
 */
public class E57IO {

	public static final int CHECKSUM_SIZE = 4;
	public static final int HEADER_SIZE = 48;
	public static final String SIGNATURE = "ASTM-E57";

	private E57IO() {}

	/** the header of an E57 file, little-endian */
	public static class Header {
		public String signature;
		public int majorVersion;
		public int minorVersion;
		public long filePhysicalLength;
		public long xmlPhysicalOffset;
		public long xmlLogicalLength;
		public int pageSize;

		/** reads the header from its 48 bytes */
		public Header(byte[] bytes) throws IOException {
			ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			byte[] sig = new byte[8];
			buff.get(sig);
			signature = new String(sig, StandardCharsets.US_ASCII);
			if (!SIGNATURE.equals(signature))
				throw new IOException("Not an E57 file, signature: " + signature);
			majorVersion = buff.getInt();
			minorVersion = buff.getInt();
			filePhysicalLength = buff.getLong();
			xmlPhysicalOffset = buff.getLong();
			xmlLogicalLength = buff.getLong();
			pageSize = (int) buff.getLong();
		}

		public byte[] toBytes() {
			ByteBuffer buff = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			buff.put(SIGNATURE.getBytes(StandardCharsets.US_ASCII));
			buff.putInt(majorVersion).putInt(minorVersion);
			buff.putLong(filePhysicalLength).putLong(xmlPhysicalOffset).putLong(xmlLogicalLength).putLong(pageSize);
			return buff.array();
		}
	}

	/** the logical bytes of an E57 file, from a physical position: the checksums are skipped */
	public static class E57InputStream extends FilterInputStream {
		private final int m_pageSize;
		private long m_physicalPosition = 0;

		public E57InputStream(InputStream in, int pageSize) {
			super(in);
			m_pageSize = pageSize;
		}

		public E57InputStream(File file, int pageSize) throws IOException {
			this(new FileInputStream(file), pageSize);
		}

		/** moves forward to the physical position of the file */
		public void skipPhysical(long physicalPosition) throws IOException {
			long toSkip = physicalPosition - m_physicalPosition;
			while (toSkip > 0) {
				long skipped = in.skip(toSkip);
				if (skipped <= 0)
					throw new IOException("E57 stream ends before " + physicalPosition);
				toSkip -= skipped;
				m_physicalPosition += skipped;
			}
		}

		/** skips the checksum when the position reached it */
		private void skipChecksum() throws IOException {
			if (m_physicalPosition % m_pageSize >= m_pageSize - CHECKSUM_SIZE)
				skipPhysical(m_physicalPosition - m_physicalPosition % m_pageSize + m_pageSize);
		}

		@Override
		public int read() throws IOException {
			skipChecksum();
			int b = in.read();
			if (b >= 0)
				m_physicalPosition++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int total = 0;
			while (total < len) {
				skipChecksum();
				int inPage = (int) (m_pageSize - CHECKSUM_SIZE - m_physicalPosition % m_pageSize);
				int read = in.read(b, off + total, Math.min(inPage, len - total));
				if (read < 0)
					return total == 0 ? -1 : total;
				m_physicalPosition += read;
				total += read;
			}
			return total;
		}

		@Override
		public long skip(long n) throws IOException {
			long logical = computePhysicalPosition(m_physicalPosition, n, m_pageSize);
			long before = m_physicalPosition;
			skipPhysical(logical);
			return n > 0 && m_physicalPosition > before ? n : 0;
		}

		@Override
		public boolean markSupported() { return false; }
	}

	/** @return the physical position logicalLength logical bytes after physicalStart */
	public static long computePhysicalPosition(long physicalStart, long logicalLength, int pageSize) {
		long logicalPerPage = pageSize - CHECKSUM_SIZE;
		long logicalStart = physicalStart / pageSize * logicalPerPage + Math.min(physicalStart % pageSize, logicalPerPage);
		long logicalEnd = logicalStart + logicalLength;
		return logicalEnd / logicalPerPage * pageSize + logicalEnd % logicalPerPage;
	}

	public static Header readHeader(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] bytes = in.readNBytes(HEADER_SIZE);
			if (bytes.length < HEADER_SIZE)
				throw new IOException("E57 file too short: " + file);
			return new Header(bytes);
		}
	}

	/** the logical bytes of the XML section */
	public static byte[] extractXMLBytes(File file, Header header) throws IOException {
		try (E57InputStream in = new E57InputStream(file, header.pageSize)) {
			in.skipPhysical(header.xmlPhysicalOffset);
			return in.readNBytes((int) header.xmlLogicalLength);
		}
	}

	/** parses the XML section, null when it is not valid XML */
	public static Document readXML(byte[] xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			Rvlog.logger.error("Can't parse the E57 XML: " + e.getMessage());
			return null;
		}
	}

	/** writes the checksum of the page that starts at pageStart, its data being already in the file */
	public static void writePageChecksum(RandomAccessFile raf, long pageStart, int pageSize) throws IOException {
		byte[] page = new byte[pageSize - CHECKSUM_SIZE];
		raf.seek(pageStart);
		raf.readFully(page);
		CRC32C crc = new CRC32C();
		crc.update(page);
		raf.writeInt((int) crc.getValue());
	}
}
