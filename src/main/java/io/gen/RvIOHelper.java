/*
 * Reads binary files into byte arrays, optionally passing the bytes through
 * CompressionUtils.decompress, and builds suggested export file names. Each reader opens its own
 * buffered stream, reads, decompresses if asked, closes the stream, and then returns. A missing
 * file returns null rather than throwing. Most I/O errors are logged at debug level and the method
 * goes on with whatever it holds.
 */
package io.gen;

import io.project.IRvProject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.logging.Rvlog;

public class RvIOHelper {

	/**
	 * Sizes the buffer from available() on a freshly opened stream and fills it with a single read
	 * call. When decompression is requested and fails, the method logs the file name and returns
	 * null instead of the raw bytes.
	 */
	public static byte[] binaryFile2byteBuffer(String completeFN, boolean bIsCompressed) {

		final File fichier = new File(completeFN);
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(fichier));
		} catch (final FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if (fis == null) {
			return null;
		}

		byte[] bytes = null;
		try {
			bytes = new byte[fis.available()];
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		try {
			fis.read(bytes);
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		// The stream is still open here and is closed after decompression, so it is closed on both
		// the compressed and the plain path.
		if (bIsCompressed) {
			byte[] bytesCompressed = null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (final Exception e) {
				Rvlog.logger.debug("Couldn't uncompress file " + completeFN + " (this file will not be taken into consideration)");
				bytesCompressed = null;
			}
			bytes = bytesCompressed;
		}

		try {
			fis.close();
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return bytes;
	}

	/**
	 * Reads one slice of the file: it skips the first begin bytes, then reads into a buffer of
	 * exactly length bytes. For example, begin 100 and length 16 read file bytes 100 to 115. The
	 * slice alone is what gets decompressed, so it must hold a complete compressed block.
	 */
	public static byte[] binaryFile2byteBuffer(String completeFN, long begin, int length, boolean bIsCompressed) {

		final File fichier = new File(completeFN);
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(fichier));
		} catch (final FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if (fis == null) {
			return null;
		}


		byte[] bytes = null;
		bytes = new byte[length];
		try {
			fis.skip(begin);
			fis.read(bytes);
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		if (bIsCompressed) {
			byte[] bytesCompressed = null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (final Exception e) {
				Rvlog.logger.debug("Couldn't uncompress file " + completeFN + " (this file will not be taken into consideration)");
				bytesCompressed = null;
			}
			bytes = bytesCompressed;
		}

		try {
			fis.close();
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return bytes;
	}

	/**
	 * Same as the String overload but takes a File, and it names only file.getName() in the
	 * decompression log message.
	 */
	public static byte[] binaryFile2byteBuffer(File file, boolean bIsCompressed) {
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(file));
		} catch (final FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if (fis == null) {
			return null;
		}

		byte[] bytes = null;
		try {
			bytes = new byte[fis.available()];
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}


		try {
			fis.read(bytes);
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		if (bIsCompressed) {
			byte[] bytesCompressed = null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (final Exception e) {
				Rvlog.logger.debug("Couldn't uncompress file " + file.getName() + " (this file will not be taken into consideration)");
				bytesCompressed = null;
			}
			bytes = bytesCompressed;
		}

		try {
			fis.close();
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return bytes;
	}

	/**
	 * Does not close the stream, so the caller owns it. A ByteArrayInputStream is read in one call
	 * of available() bytes. Any other stream is copied in 1024-byte chunks into a growing
	 * ByteArrayOutputStream until read returns -1, so streams with no known size are read in full.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {

		int size = 1024;

		byte buf[];
		if (is instanceof ByteArrayInputStream) {
			size = is.available();
			buf = new byte[size];
			is.read(buf, 0, size);
		} else {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			int len;
			while ((len = is.read(buf, 0, size)) != -1) {
				bos.write(buf, 0, len);
			}
			buf = bos.toByteArray();
		}
		return buf;
	}

	/**
	 * Returns null when the file cannot be opened. Otherwise it reads the whole content through
	 * getBytes(InputStream) and closes the stream itself.
	 */
	public static byte[] getBytes(String binaryFileName) throws IOException {

		final File fichier = new File(binaryFileName);
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(fichier));
		} catch (final FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if (fis == null) {
			return null;
		}
		final byte[] bytes = getBytes(fis);
		try {
			fis.close();
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return bytes;

	}

	/**
	 * A null from the plain read is passed straight through. A decompression failure is logged and
	 * also yields null, so callers cannot tell a missing file from a corrupt one.
	 */
	public static byte[] getBytes(String binaryFileName, boolean bIsCompressed) throws IOException {

		byte[] bytes = getBytes(binaryFileName);
		if (bytes == null) {
			return null;
		}

		if (bIsCompressed) {
			byte[] bytesCompressed = null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (final Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			bytes = bytesCompressed;
		}

		return bytes;
	}

	/**
	 * Joins the project name, an optional timestamp and the sanitized name with underscores, then
	 * strips an extension from the result. With no project and no date, the string is still empty
	 * at the separator check, so no leading underscore is added.
	 */
	public static String getSuggestedExportFileName(@Nullable IRvProject project, @NotNull String sName, boolean addDate) {
		String fileName = "";
		if (project != null) {
			fileName += project.getName();
		}
		if (addDate) {
			// The comma in the pattern is replaced afterwards so the time appears as, for example,
			// 14h05. An 'h' cannot appear unquoted in a SimpleDateFormat pattern, because it means
			// a 12-hour field.
			String fdt = new SimpleDateFormat("yy-MM-dd_HH,mm").format(new Date());
			fdt = fdt.replace(",", "h");
			fileName += "_" + fdt;
		}
		if (!fileName.isEmpty()) {
			fileName += "_";
		}
		fileName += RvUtilFile.sanitizeForFile(sName).toString();
		fileName = RvUtilFile.removeExtension(fileName);
		return fileName;
	}
}
