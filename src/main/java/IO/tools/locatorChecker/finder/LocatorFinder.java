package IO.tools.locatorChecker.finder;

import java.io.File;
import java.util.ArrayList;

import util.logging.Rvlog;

/**
 * Recursive search for locator folders. The search stops at a locator, so folders nested inside
 * one are never visited.
 */
public class LocatorFinder
{
	/** Search in the selected folder for a locator folder
	 * @param inputFolder - Folder to check in
	 * @return
	 * Returns inputFile if is a folder and contains a locFile <br/>
	 * Recursive search for the rest */
	public static ArrayList<File> findLocatorList(File inputFolder)
	{
		ArrayList<File> locatorList = new ArrayList<>();
		
		// listFiles() returns null for an unreadable folder, and the loop then throws
		// NullPointerException. Such a folder yields an empty list, and its siblings are still
		// searched.
		try
		{	
			if(inputFolder.isDirectory())
			{
				if(!isLocator(inputFolder))
				{
					Rvlog.logger.info("Searching locators in ".concat(inputFolder.getName()));
					for(File subFolder : inputFolder.listFiles())
					{
						locatorList.addAll(findLocatorList(subFolder));
					}
				}
				else
				{
					// FOUND !
					Rvlog.logger.info("Locator trouvé \"".concat(inputFolder.getName()+"\""));
					locatorList.add(inputFolder);
				}
			}
		}
		catch (NullPointerException e)
		{
			// Unreadable folder: keep what was found so far
		}
		return locatorList;
	}
	
	/** Check if a folder is a locator folder 
	 * @param  inputFolder - Folder to check in
	 * @return Return if is or not
	 * @throws NullPointerException when inputFile.listFiles() is null */
	private static boolean isLocator(File inputFolder) throws NullPointerException
	{
		for(File subFile : inputFolder.listFiles())
		{
			if(subFile.isFile())
			{
				// A folder is a locator when it holds a file named after itself with .LOC, .BAK or
				// .LOCBCK, in any case. For example, folder "A12" matches "a12.loc".
				if(subFile.getName().equalsIgnoreCase(inputFolder.getName().concat(".LOC")))
				{
					return true;
				}
				// In case of reduced locator
				else if(subFile.getName().equalsIgnoreCase(inputFolder.getName().concat(".BAK")))
				{
					return true;
				}
				else if(subFile.getName().equalsIgnoreCase(inputFolder.getName().concat(".LOCBCK")))
				{
					return true;
				}
			}
				
		}
		return false;
	}
}
