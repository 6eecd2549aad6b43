package io.rvm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BiConsumer;

import util.logging.Rvlog;

/**
 * Converts a binary plant model (RVM) into its text form, which the RVM loader parses. The binary
 * file is a sequence of big-endian chunks: a 4-character identifier (each character in 4 bytes),
 * two 32-bit words, then the chunk data. Each chunk becomes its identifier on a line, a line with
 * the chunk's words, then one line per value group.
 */
public class RvmConverter {

	/** the identifier "HEAD" as the binary file starts with it */
	private static final byte[] BINARY_HEAD = { 0, 0, 0, 'H', 0, 0, 0, 'E', 0, 0, 0, 'A', 0, 0, 0, 'D' };

	private static final int PROGRESS_STEP = 1 << 20;

	private DataInputStream m_in;
	private Writer m_out;
	private Charset m_charset = StandardCharsets.ISO_8859_1;
	private long m_iRead = 0;
	private long m_iNextReport = PROGRESS_STEP;

	/** @return true when the 16 first bytes of a file are the binary HEAD identifier */
	public static boolean isBinaryHeader(byte[] header) {
		if (header == null || header.length < BINARY_HEAD.length)
			return false;
		for (int i = 0; i < BINARY_HEAD.length; i++)
			if (header[i] != BINARY_HEAD[i])
				return false;
		return true;
	}

	/**
	 * Writes the text form of the binary model read from in.
	 * @param progress told the bytes read and totalLength
	 * @return false when the binary data is malformed or ends before its END chunk
	 */
	public boolean convert(InputStream in, OutputStream out, BiConsumer<Long, Long> progress, long totalLength) throws IOException {
		m_in = new DataInputStream(in);
		m_out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		m_iRead = 0;
		try {
			while (true) {
				String id = readId();
				m_in.readInt(); // offset of the next chunk
				int dunno = m_in.readInt();
				m_iRead += 8;
				line(id);
				if ("END:".equals(id)) {
					line(ints(dunno, 1));
					break;
				}
				int version = readInt();
				line(ints(dunno, version));
				switch (id) {
				case "HEAD":
					for (int i = 0; i < 4; i++)
						line(readString());
					if (version >= 2) {
						String encoding = readString();
						line(encoding);
						if (Charset.isSupported(encoding.trim()))
							m_charset = Charset.forName(encoding.trim());
					}
					break;
				case "MODL":
					line(readString());
					line(readString());
					break;
				case "CNTB":
					line(readString());
					line(floats(3));
					line(ints(readInt()));
					break;
				case "CNTE":
					break;
				case "PRIM":
					convertPrimitive();
					break;
				case "COLR":
					line(ints(readInt()));
					line(ints(m_in.readUnsignedByte(), m_in.readUnsignedByte(), m_in.readUnsignedByte(), m_in.readUnsignedByte()));
					m_iRead += 4;
					break;
				default:
					Rvlog.logger.error("Unknown RVM chunk " + id + " after " + m_iRead + " bytes");
					return false;
				}
				if (progress != null && m_iRead >= m_iNextReport) {
					progress.accept(m_iRead, totalLength);
					m_iNextReport = m_iRead + PROGRESS_STEP;
				}
			}
		} catch (EOFException e) {
			Rvlog.logger.error("The binary RVM ends before its END chunk, after " + m_iRead + " bytes");
			return false;
		} finally {
			m_out.flush();
		}
		if (progress != null)
			progress.accept(totalLength, totalLength);
		return true;
	}

	/** kind, 3 rows of the matrix, the box corners, then the values of the kind */
	private void convertPrimitive() throws IOException {
		int kind = readInt();
		line(ints(kind));
		float[] m = new float[12];
		for (int i = 0; i < 12; i++)
			m[i] = readFloat();
		for (int row = 0; row < 3; row++)
			line(format(m[row], m[row + 3], m[row + 6], m[row + 9]));
		line(floats(3));
		line(floats(3));
		switch (kind) {
		case RvLoaderRVM.PRIMITIVETYPE_PYRAMID: // bottom, top, then offset and height
			line(floats(4));
			line(floats(3));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_BOX:
			line(floats(3));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_RECTANGULAR_TORUS:
			line(floats(4));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_CIRCULAR_TORUS:
			line(floats(3));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_DISH:
		case RvLoaderRVM.PRIMITIVETYPE_PORTION_SPHERE:
		case RvLoaderRVM.PRIMITIVETYPE_CYLINDER:
		case RvLoaderRVM.PRIMITIVETYPE_CYLINDER_FIL:
			line(floats(2));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_GENERIC_CONE: // radii, height and offset, then the shears
			line(floats(5));
			line(floats(4));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_SPHERE:
			line(floats(1));
			break;
		case RvLoaderRVM.PRIMITIVETYPE_MESH: // polygons of contours of vertices, each a position and a normal
			int nbPolygons = readInt();
			line(ints(nbPolygons));
			for (int p = 0; p < nbPolygons; p++) {
				int nbContours = readInt();
				line(ints(nbContours));
				for (int c = 0; c < nbContours; c++) {
					int nbVertices = readInt();
					line(ints(nbVertices));
					for (int v = 0; v < nbVertices; v++) {
						line(floats(3));
						line(floats(3));
					}
				}
			}
			break;
		default:
			throw new IOException("Unknown RVM primitive kind " + kind);
		}
	}

	private String readId() throws IOException {
		StringBuilder sb = new StringBuilder(4);
		for (int i = 0; i < 4; i++)
			sb.append((char) m_in.readInt());
		m_iRead += 16;
		return sb.toString();
	}

	private int readInt() throws IOException {
		m_iRead += 4;
		return m_in.readInt();
	}

	private float readFloat() throws IOException {
		m_iRead += 4;
		return m_in.readFloat();
	}

	/** a string: its length in 4-byte words, then its bytes padded with zeros */
	private String readString() throws IOException {
		int nbWords = readInt();
		if (nbWords < 0 || nbWords > (1 << 24))
			throw new IOException("Bad RVM string length " + nbWords);
		byte[] bytes = new byte[4 * nbWords];
		m_in.readFully(bytes);
		m_iRead += bytes.length;
		int len = bytes.length;
		while (len > 0 && bytes[len - 1] == 0)
			len--;
		return new String(bytes, 0, len, m_charset);
	}

	private String floats(int n) throws IOException {
		float[] v = new float[n];
		for (int i = 0; i < n; i++)
			v[i] = readFloat();
		return format(v);
	}

	private static String format(float... values) {
		StringBuilder sb = new StringBuilder();
		for (float f : values)
			sb.append(String.format(Locale.ROOT, " %.6f", f));
		return sb.toString();
	}

	private static String ints(int... values) {
		StringBuilder sb = new StringBuilder();
		for (int i : values)
			sb.append(String.format(Locale.ROOT, " %5d", i));
		return sb.toString();
	}

	/** one line; an empty value is written "-", since the parser counts the lines that hold a word */
	private void line(String s) throws IOException {
		m_out.write(s.isBlank() ? "-" : s);
		m_out.write('\n');
	}
}
