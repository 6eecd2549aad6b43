package io.gen;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decompression of the zlib (deflate) compressed files.
 */
public final class CompressionUtils {

	private CompressionUtils() {
	}

	/** @return the bytes inflated from data, a whole zlib stream */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("truncated zlib stream");
				}
				out.write(buffer, 0, n);
			}
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
