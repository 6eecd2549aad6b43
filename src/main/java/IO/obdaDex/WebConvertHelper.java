/*
 * Writes small outputs for a web conversion: a JSON array of locator strings, byte copies of
 * files, and output folders. Each static method works on its own, and IO failures are logged and
 * returned as false instead of being thrown.
 */
package IO.obdaDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;

import util.logging.Rvlog;

public class WebConvertHelper {	
	
	/**
	 * private constructor to prevent instantiating of a static class
	 */
	private WebConvertHelper()
	{}
	
	/**
	 * Writes station.json inside srcFolder, overwriting any existing one, as a JSON array with one
	 * quoted locator per line. For example, locators a and b give the lines [, tab "a",, tab "b",
	 * and ]. Returns false only when opening or writing the file throws.
	 */
	public static boolean createLocatorJson( Path srcFolder, List<String> locators )
	{
		 File tmp = srcFolder.resolve("station.json").toFile();
		 try( FileWriter writer = new FileWriter(tmp))
		  {
		  writer.write("[\n\t\""); // opening
		  // The join puts the quote-comma-newline-tab-quote separator only between items, so the
		  // opening and ending writes supply the outer quotes.
		  writer.write( String.join("\",\n\t\"", locators)); // content
		  writer.write("\"\n" + "]\n"); // ending
		  Rvlog.logger.info(MessageFormat.format("writing locator paths to end in {0}", tmp)); 					
		  return true;
		 }
		 catch(IOException e)
		 {
			 Rvlog.logger.error(MessageFormat.format("unable to check in the file that the file exists {0}", tmp)); 
			 Rvlog.logger.error(Rvlog.toString(e)); 
			 return false;
		 }
		 finally
		 {
		 	Rvlog.logger.info(MessageFormat.format("No changes have been made in {0}", tmp)); 		
		 }
	}
	
	public static boolean fileCopy( Path source, Path newPath)
	{	
		File fileInput = source.toFile();
		File fileOutput = newPath.toFile();
		try (FileInputStream inStream = new FileInputStream(fileInput);
				  FileOutputStream outStream = new FileOutputStream(fileOutput);)
		{
			int num = IOUtils.copy(inStream, outStream);
			// Success also requires the copied byte count to equal the source file length, so a
			// short copy returns false even without an exception.
			return (num == fileInput.length());

		} catch (IOException e) {
			Rvlog.logger.error(MessageFormat.format(
				"reading error check that the path of the source file {0} is correct or that of the destination folder {1}.",
				source, newPath));
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}
	
	/**
	 * create the repository folder for the new conversion.
	 * 
	 * @param src the folder to create
	 * @return the path of the folder, whether it was created or already there
	 */
	public static Path createRepo( @NotNull Path src)
	{
		File m_newPathFolder = src.toFile();
		final boolean res = m_newPathFolder.mkdirs();
		if (!res) {
			Rvlog.logger.info(MessageFormat.format("folder {0} was already there.", m_newPathFolder));
		}
		// The path is returned whether or not mkdirs created the folder.
		return m_newPathFolder.toPath();
	}
	
}
