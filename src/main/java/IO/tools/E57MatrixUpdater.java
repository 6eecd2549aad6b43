/*
 * Command-line tool that reads a rigid transform from an RMX text file and stores it as the pose
 * of a copy of an E57 file. main checks the arguments and chooses the output path, then builds an
 * instance holding the three paths. It calls run, which parses the RMX into a 4x4 matrix, copies
 * the E57 and updates the copy's pose element. Both files are then reopened with the reader as a
 * check. Every exit goes through ExitApp, which ends the process.
 */
package IO.tools;

import io.files.E57Appender;
import io.files.E57Reader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.Arrays;

import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Vector3d;

import tuples.Matrices;

import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;

public class E57MatrixUpdater
{
	private Path m_e57Path;
	private Path m_rmxPath;
	private Path m_outputPath;
	
	public static void main(final String[] args)
	{
		System.out.println("** Acme Labs's E57 matrix updater - 24/01/2021 **");
		
		final InputStream in = System.in;
		boolean isError = false;
		Path rmxPath = null, e57Path = null, outputPath = null, outputFolder = null;
		try
		{					
			String arg0 = "", arg1 ="", newsubFolder = "E57_defaultTransf";			
			// With fewer than two arguments ExitApp ends the process, so the null paths are never
			// dereferenced below.
			if (args.length >= 2)
			{
				arg0 = args[0];
				arg1 = args[1];
				System.out.print("received arguments: " + arg0 + " " + arg1);
				e57Path = Paths.get(arg0);
				rmxPath = Paths.get(arg1);
				
				if (args.length >= 3)
				{
					outputFolder = Paths.get(args[2]);
					System.out.print(" " + args[2]);
				}
			}
			else
			{
				System.out.println("expected arguments : 'path to E57 file' 'path to RMX file' [output path]");
				ExitApp(in, true);
			}			
			
			if (!rmxPath.toFile().exists())
			{
				System.out.println("File not found: " + rmxPath);
				ExitApp(in, true);
			}
			if (!e57Path.toFile().exists())
			{
				System.out.println("File not found: " + e57Path);
				ExitApp(in, true);
			}
								
			final Path e57Name = e57Path.getFileName();
			
			// The default output is a sibling folder next to the input, so /data/scan.e57 gives
			// /data/E57_defaultTransf/scan.e57.
			if (outputFolder == null)
				outputFolder = Paths.get(e57Path.toAbsolutePath().getParent().toString(), newsubFolder);
			
			outputPath = Paths.get(outputFolder.toString(), e57Name.toString());
			
			if (!outputFolder.toFile().exists())
				if (!isError && !outputFolder.toFile().mkdirs()) {
					System.out.println("Can't create folder: " + outputFolder);
					isError = true;
				}
			
			if (!isError)
			{				
				E57MatrixUpdater er = new E57MatrixUpdater(e57Path, rmxPath, outputPath);
				er.run();

				// reading test
				E57Reader.initReader(e57Path, false);
				// If the updated file fails to open, the exception is caught below and reported as
				// an error.
				E57Reader.initReader(outputPath, false);
			}
		}			
		catch (Exception e)
		{											
			isError = true;					
			System.err.println("Error : " + e.getMessage() +"\r\n" + Arrays.toString(e.getStackTrace()));	
		}
		
		if (!isError)
			System.out.println("transform done on " + outputPath);
		else
			System.out.println("Nothing done");
		
		ExitApp(in, isError);
	}
	
	public E57MatrixUpdater(Path e57Path, Path rmxPath, Path outputPath)
	{
		m_e57Path = e57Path;
		m_rmxPath = rmxPath;
		m_outputPath = outputPath;
	}
	
	/**
	 * Never returns. On error it waits for Enter and then exits with status 1; otherwise it exits
	 * with status 0.
	 */
	private static void ExitApp(InputStream in, boolean isError)
	{
		if (isError) {
			RvUtilCommandLine.waitForInput(in, "Press enter to finish.");
			System.exit(1);
		}
		System.exit(0);
	}
	
	private void run()
	{
		// IO and parse errors are logged here and then passed on to the catch in main.
		try {
			Matrices.Mat4d mtx = readRMX(m_rmxPath.toFile());
			// When output and input are the same path, the file is modified in place. Otherwise
			// the source is copied first, replacing any earlier output, so the input E57 keeps its
			// original pose.
			if (!m_outputPath.equals(m_e57Path))
				Files.copy(m_e57Path ,  m_outputPath, StandardCopyOption.REPLACE_EXISTING);
			E57Appender app = new E57Appender(m_outputPath);
			app.updatePoseElement(mtx);
		} catch (IOException | ParseException e) {
			Rvlog.logger.error("error reading RMX :");
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Reads three non-comment lines: a translation x y z in millimetres, a rotation axis x y z,
	 * and an angle that AxisAngle4d takes as radians. The rotation matrix built from the axis and
	 * angle goes into the result, and the translation is set in metres.
	 */
	private static Matrices.Mat4d readRMX(File rmxPath) throws ParseException, FileNotFoundException, IOException
	{
		try (InputStream is = new BufferedInputStream(new FileInputStream(rmxPath)))
		{					
			InputStream in = is;
			// mark(4) lets reset() rewind after the first four bytes are peeked, so decoding
			// always starts at the first byte of the file.
			is.mark(4); // Mark the current position of the stream (perhaps before a byte order mark)
			byte[] bom = new byte[4]; // set aside space for a byte order mark
			in.read(bom); // read in the potential BOM
			
			int toSkip = 0;
			Charset charset = Charset.forName("UTF-8");
			if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
				System.out.println("UTF8 with BOM detected. skipping");
				// the decoder turns the 3 BOM bytes into a single character
				toSkip = 1;
			} 
			else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
				System.out.println("UTF16 with BOM BE detected. skipping");
				// UTF-16BE and UTF-16LE decoding keep the BOM too, and its two bytes become one
				// character that skip(1) removes.
				toSkip = 1;
				charset = Charset.forName("UTF-16BE");
			} 
			else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
				System.out.println("UTF16 with BOM LE detected. skipping");
				toSkip = 1;
				charset = Charset.forName("UTF-16LE");
			}
			in.reset(); // push the last 4 bytes back

			BufferedReader r = new BufferedReader(new InputStreamReader(in, charset));
			if (toSkip > 0)
				r.skip(toSkip);
			
			String line = passComments(r);
			// Splitting on a single space makes tabs or doubled spaces change the count, so "10
			// 20 30" yields four tokens and an IOException.
			String[] split = line.split(" ");
			if (split.length != 3)
				throw new IOException("expected 3 floats for translation, found " + line);
			
			Vector3d translation = new Vector3d(
					RvUtilParsing.string2Number(split[0]).doubleValue(),
					RvUtilParsing.string2Number(split[1]).doubleValue(),
					RvUtilParsing.string2Number(split[2]).doubleValue() );

			// Millimetres to metres, so 1500 becomes 1.5.
			translation.scale(0.001f); // mm to m
			
			line = passComments(r);
			split = line.split(" ");
			if (split.length != 3)
				throw new IOException("expected 3 floats for axis, found " + line);
			
			Vector3d axis = new Vector3d(
					RvUtilParsing.string2Number(split[0]).doubleValue(),
					RvUtilParsing.string2Number(split[1]).doubleValue(),
					RvUtilParsing.string2Number(split[2]).doubleValue() );
			
			line = passComments(r);		
			double angle = RvUtilParsing.string2Number(line).doubleValue();
			
			AxisAngle4d axisAngle = new AxisAngle4d(axis, angle);
			Matrix3d m = new Matrix3d();
			m.set(axisAngle);
			Matrices.Mat4d ret = new Matrices.Mat4d();
			ret.set(m);
			
			ret.setTranslation(translation);			
			return ret;
		}
	}
	
	/**
	 * Returns the next trimmed line that is neither blank nor starting with #, so comments and
	 * empty lines may appear between the values.
	 */
	private static String passComments(BufferedReader r) throws IOException
	{
		String line; 
		do {
			line = r.readLine().trim();
		} while (RvUtil.isNullOrEmpty(line) || line.startsWith("#"));
		return line;
	}
}
