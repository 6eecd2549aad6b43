/*
 * Converts point records to and from text lines and exports record lists as PTS or XYZ files.
 * writeLine negates x and writes z before y, and lineToRecord undoes this by negating the first
 * field and reading the second as z and the third as y. createPointCloudFile streams records
 * through writeLine while growing a bounding box and reporting progress on an optional task. For
 * PTS it writes to a temporary file first, then copies that file under a header line holding the
 * point count, matching the single header line that linesToSkip and countLines assume.
 */
package util.indexation;

import io.files.CloudFileFormat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.jogamp.java3d.loaders.IncorrectFormatException;

import tasks.RvTask;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

public class RvPointCloudBaseSupportFields
{

	/**
	 * Expected type of each of the seven line fields, checked by position in testParams: three
	 * coordinates and the intensity as Float, then three color channels as Integer.
	 */
	public final static Class<?>[] LINE_PARAM_TYPES = new Class<?>[] { //
		Float.class, Float.class, Float.class, //
		Float.class, //
		Integer.class, Integer.class, Integer.class };

	/**
	 * Writes records in list order; the caller owns the writer and must flush and close it.
	 */
	public static void appendRecordsAscii(final BufferedWriter writer, final List<IRvSpatialIndexingRecord> vRecords, final boolean bGrayscale) throws IOException
	{
		for (IRvSpatialIndexingRecord record : vRecords)
		{
			writeLine(writer, record, bGrayscale);
		}
	}

	/**
	 * On IOException the error is logged and null is returned, so callers must check for null.
	 */
	public static IRvSpatialIndexingProvider providerFrom(final File fileToRead, final CloudFileFormat format)
	{
		IRvSpatialIndexingProvider out = null;
		try
		{
			out = new RvAsciiIndexingProvider(format, fileToRead);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("error creating provider :");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return out;
	}

	/**
	 * The first line of a PTS file holds the point count; XYZ and other formats have no header.
	 */
	static int linesToSkip(final CloudFileFormat format)
	{
		switch (format)
		{
		case PTS:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * PTS trusts the header count, plus its header line. XYZ counts '\n' bytes, so a last line without a newline is not
	 * counted. Returns -1 on read failure or for any other format.
	 */
	static int countLines(final File file, final CloudFileFormat format)
	{
		try
		{
			try (BufferedReader reader = new BufferedReader(new FileReader(file)))
			{
				switch (format)
				{
				case PTS:
					// the records the header tells, and the header line
					String line = reader.readLine();
					// For example, a header of "1000" gives 1001 lines.
					return Integer.parseInt(line.trim()) + linesToSkip(format);

				case XYZ:
					int lines = 0;
					// Counts raw newline bytes in 8192-byte chunks, so a "\r\n" ending is counted
					// once.
					FileInputStream fis = new FileInputStream(file);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = fis.read(buffer)) != -1)
					{
						for (int i = 0; i < read; i++)
						{
							if (buffer[i] == '\n')
								lines++;
						}
					}
					fis.close();
					return lines;
				}
				return -1;
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("error counting lines in file : " + file);
			Rvlog.logger.error(Rvlog.toString(e));
			return -1;
		}
	}

	/**
	 * Ecriture dans le fichier sous le repere lidar -> file format
	 */
	public static void writeLine(final BufferedWriter writer, final IRvSpatialIndexingRecord record, final Boolean bGrayscale) throws IOException
	{
		Color c = new Color(record.getColor());
		Points.Point3f pt = record.getCoords();
		float intensityvalue = record.getIntensity();
		// Locale.US forces '.' as the decimal separator whatever the default locale. For example,
		// point (1.5, 2, 3) with intensity 0.5 gives "-1.50000 3.00000 2.00000 0.50000".
		String line = String.format(Locale.US, "%.5f %.5f %.5f %.5f", -pt.x, pt.z, pt.y, intensityvalue);
		if (!bGrayscale)
			line += " " + RvUtilParsing.writeColor(c);
		// CRLF endings still count once per line in countLines, which looks only for '\n'.
		line += "\r\n";
		writer.write(line);
	}

	/**
	 * Returns false only at end of stream; a malformed line throws IncorrectFormatException
	 * instead.
	 */
	static boolean readLine(final BufferedReader reader, final IRvMutableSpatialIndexingRecord record, boolean bCheck) throws IOException, IncorrectFormatException
	{
		// process the next line
		final String line = reader.readLine();
		if (line == null)
			return false;
		lineToRecord(line, record, bCheck);
		return true;
	}

	public static IRvSpatialIndexingRecord lineToRecord(final String line)
	{
		return lineToRecord(line, false);
	}

	/**
	 * bCheck runs testParams on the split fields before any number is parsed.
	 */
	public static IRvSpatialIndexingRecord lineToRecord(final String line, boolean bCheck)
	{
		IRvMutableSpatialIndexingRecord record = new IRvMutableSpatialIndexingRecord.Default();
		lineToRecord(line, record, bCheck);
		return record;
	}

	public static void lineToRecord(final String line, final IRvMutableSpatialIndexingRecord record, boolean bCheck) throws IncorrectFormatException
	{
		// Splitting on a single space means doubled spaces create empty fields and change the
		// count, so only lines with exactly seven single-space-separated fields pass.
		final String[] vNums = line.split(" ");
		if (vNums.length != 7)
		{
			throw new IncorrectFormatException("Expecting 7 params per line, but found " + vNums.length + ":  " + line);
		}
		if (bCheck)
		{
			testParams(vNums);
		}
		float x = -RvUtilParsing.string2Number(vNums[0], 0).floatValue();
		float z = RvUtilParsing.string2Number(vNums[1], 0).floatValue();
		float y = RvUtilParsing.string2Number(vNums[2], 0).floatValue();
		float intensity = RvUtilParsing.string2Number(vNums[3], 0).floatValue();
		// Intensity is clamped to [0, 1] and scaled, for example 0.5 gives 127 after truncation of
		// 127.5.
		int intensityByte = (int) (255f * RvUtil.clamp(0f, intensity, 1f));
		int argb;
		// An intensity of exactly 0 takes the color from the R, G, B fields with 0 as the first
		// argument; any other intensity gives a gray value with every argument equal to
		// intensityByte, ignoring the three color fields, which must still be present.
		if (intensity == 0)
		{
			// Integer.parseInt throws NumberFormatException on a channel such as "12.5"; with
			// bCheck set, testParams rejects it earlier.
			int r = Integer.parseInt(vNums[4]);
			int g = Integer.parseInt(vNums[5]);
			int b = Integer.parseInt(vNums[6]);
			argb = RvUtilImage.toARGBFast(0, r, g, b);
		}
		else
		{
			argb = RvUtilImage.toARGBFast(intensityByte, intensityByte, intensityByte, intensityByte);
		}
		record.set(x, y, z, argb);
	}

	/**
	 * Indexes LINE_PARAM_TYPES by position, so at most seven parameters may be passed;
	 * lineToRecord passes exactly seven. Every field is typed before throwing, so the message
	 * lists all mismatches at once.
	 */
	protected static void testParams(String[] vParams) throws IncorrectFormatException
	{
		Class<?>[] vTypes = new Class<?>[vParams.length];
		boolean bSuccess = true;
		for (int i = 0; i < vParams.length; i++)
		{
			vTypes[i] = getType(vParams[i]);
			if (!isExpected(LINE_PARAM_TYPES[i], vTypes[i]))
			{
				bSuccess = false;
			}
		}
		if (!bSuccess)
		{
			StringBuilder sExpected = new StringBuilder("[");
			StringBuilder sFound = new StringBuilder("[");
			for (int i = 0; i < vParams.length; i++)
			{
				sExpected.append(LINE_PARAM_TYPES[i].getSimpleName());
				sFound.append(vTypes[i] == null ? "null" : vTypes[i].getSimpleName());
				if (i < vParams.length - 1)
				{
					sExpected.append(", ");
					sFound.append(", ");
				}
			}
			sExpected.append("]");
			sFound.append("]");
			String sErr = "Failed to parse line [x,y,z,I,R,G,B]:\n" + "Expected:\t" + sExpected + "\n" + "Found:\t\t" + sFound;
			throw new IncorrectFormatException(sErr);
		}
	}

	/**
	 * An exact match passes, and any recognized number passes where a Float is expected, but
	 * "12.5" where an Integer is expected fails.
	 */
	protected static boolean isExpected(Class<?> clsExpected, Class<?> clsProvided)
	{
		if (clsExpected == clsProvided)
			return true;
		else if (clsProvided == null)
			return false;
		else if (clsExpected == Float.class)
			return true;
		return false;
	}

	/**
	 * Integer is tested first, so "12" is reported as Integer; an unrecognized string yields null.
	 */
	public static Class<?> getType(String value)
	{
		if (RvUtilFrom.isInteger(value))
			return Integer.class;
		else if (RvUtilFrom.isFloat(value))
			return Float.class;
		return null;
	}

	/**
	 * Returns null for empty input, an unsupported format, a missing progress object, cancellation
	 * or a write error; otherwise a manager holding the point count and bounding box.
	 */
	public static RvConfigurationManager createPointCloudFile(final List<IRvSpatialIndexingRecord> records, final Path pathOut, final RvTask task, final CloudFileFormat formatExport)
	{
		if (RvUtil.isNullOrEmpty(records))
			return null;
		// Write all the cloud to one file.

		final Path pathOut_parent = pathOut.getParent();
		final String filename = pathOut.getFileName().toString();
		// PTS needs the count before the body, so the body goes first to "<name>_tmp" beside the
		// output.
		final Path pathOut_tmp = pathOut_parent.resolve(filename + "_tmp");
		Path currPathOut = pathOut;
		// This switch only picks the target path; the second switch does the writing.
		switch (formatExport)
		{
		case PTS:
			currPathOut = pathOut_tmp;
			break;
		case XYZ:
			currPathOut = pathOut;
			break;

		default:
			Rvlog.logger.warn("Unsupported cloud file format: " + (formatExport == null ? "null" : formatExport.toString()));
			return null;
		}

		if (task != null)
			task.setCancellable(true);

		final RvUtilPointCloud.TaskProgress taskProgress = RvUtilPointCloud.startTaskProg(task);
		if (taskProgress == null)
			return null;

		final int nbPts = records.size();
		
		RvBoundingBox bb = new RvBoundingBox();
		
		switch (formatExport)
		{
		case PTS:
		case XYZ:
			RvUtilFile.ensurePathToFileExists(currPathOut);
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(currPathOut.toFile())))
			{
				// Starts at -1 so the pre-incremented counter is 0 for the first record; with 4
				// records progress goes 0, 25, 50, 75.
				int nbProcessed = -1;
				int prevProgress = (task != null ? task.getProgress() : 0);
				int progress = 0;
				for (final IRvSpatialIndexingRecord record : records)
				{
					++nbProcessed;
					if (task != null && (task.isRequestingCancellation()))
					{
						task.setCancellable(true);
						// Returning inside try-with-resources still closes the writer, leaving the
						// partly written file in place.
						return null;
					}
					writeLine(writer, record, false);
					bb.add(record);
					progress = (int) (100f * (float) nbProcessed / (float) nbPts);
					if (task != null && prevProgress != progress)
					{
						task.setCancellable(true);
						task.setPercent(progress);
					}
				}
			}
			catch (IOException e)
			{
				Rvlog.logger.error("Error in export point cloud in file : " + Rvlog.toString(e));
				if (task != null)
					task.setCancellable(true);
				return null;
			}

			// fin du fichier .pts intermédiaire
			// il faut compléter par l'entête du résultat
			if (formatExport == CloudFileFormat.PTS)
				try
				{
					// Copies the temporary file under a first line of nbPts, then deletes it;
					// failures here are only logged, and the result manager is still returned.
					File inFile = currPathOut.toFile();
					FileInputStream fis = new FileInputStream(inFile);
					BufferedReader in = new BufferedReader(new InputStreamReader(fis));
					FileOutputStream fos = new FileOutputStream(pathOut.toFile());
					PrintWriter out = new PrintWriter(fos);
					out.println(nbPts);
					String thisLine = "";
					while ((thisLine = in.readLine()) != null)
						out.println(thisLine);
					out.flush();
					// close the io elements
					out.close();
					in.close();
					// delete the tmp file
					inFile.delete();
				}
				catch (Exception e)
				{
					Rvlog.logger.error("error in createPointCloudFile");
					Rvlog.logger.error(Rvlog.toString(e));
				}

			if (task != null)
				task.setCancellable(true);
			// Results are published under the keys "NB POINTS HR" and "BOUNDING BOX".
			RvConfigurationManager resultMgr = new RvConfigurationManager();
			resultMgr.setConfigurationItem("NB POINTS HR", nbPts);
			resultMgr.setConfigurationItem("BOUNDING BOX", bb);
			return resultMgr;

		default:
			Rvlog.logger.warn("Unsupported cloud file format: " + (formatExport == null ? "null" : formatExport.toString()));
			return null;
		}
	}
}
