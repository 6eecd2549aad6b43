package IO.tools.locatorChecker.finder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.logging.Rvlog;

public class LocatorWorker
{
	private File locator;
	private String locatorPrefix;
	private boolean isUHD; 
	private int expectedImageCount;
	private Error[] errors;
	private List<String> suffixList;
	
	public LocatorWorker(File locator)
	{
		// Name endings of a complete scan locator. Each file found in IMG removes its ending from
		// this list.
		String[] tempStringArray =
		{
			" DEPTH.png",
			" DEPTH_Z.png",
			" DEPTH_Z2.png",
			"_C.jpg",
			"_C_MSK.jpg",
			"_C_MSK_Z.jpg",
			"_C_Z.jpg",
			"_G.jpg",
			"_G_MSK.jpg",
			"_G_MSK_Z.jpg",
			"_G_Z.jpg"
		};
		this.suffixList = new ArrayList<String>();
		this.suffixList.addAll(Arrays.asList(tempStringArray));
		this.locator = locator;
		locatorPrefix = null;
		// One slot per Error, indexed by getErrNumber(). A null slot means the check passed.
		errors = new Error[Error.values().length];
	}
	
	/** Main function to parse the locator
	 * @return Error array of errors found in the locator (indexed by {@link Error#getErrNumber()}) */
	public Error[] findErrors()
	{
		Rvlog.logger.info("Working on locator ".concat(locator.getName()));
		File locFile = null;
		File folderIMG = null;
		for(File subFolder : locator.listFiles())
		{
			if(subFolder.isFile()) // .loc and/or .bak file
			{
				// Check for loc file
				if(subFolder.getName().equalsIgnoreCase(locator.getName().concat(".LOC")))
				{
					locFile = subFolder;
					Rvlog.logger.info(locator.getName().concat(" : ").concat("LOC file found"));
					// On teste le type de loc, grabbing la locatorsize si hd
					checkLocatorData(locFile);
				}
			}
			else if(subFolder.isDirectory()) // IMG folder
			{
				if(subFolder.getName().equalsIgnoreCase("IMG"))
				{
					folderIMG = subFolder;
					Rvlog.logger.info(locator.getName().concat(" : ").concat("IMG folder found"));
					// Grab image prefix
					File aImage = folderIMG.listFiles().length > 0 ? folderIMG.listFiles()[0] : null;
					for(String suffix : suffixList)
					{
						if(aImage != null && aImage.getName().endsWith(suffix))
						{
							// listFiles() has no guaranteed order, so whichever file comes first
							// sets the prefix. If no file ends with a known suffix, the prefix
							// stays null.
							locatorPrefix = aImage.getName().replace(suffix, "");
							break;
						}
					}
				}
			}
		}		
		// Check errors on the misc files (.loc)
		if(locFile == null)
		{
			// No .loc file ?!
			Rvlog.logger.error(locator.getName().concat(" : ").concat("LOC file not found"));
			errors[Error.LocFileNotFound.getErrNumber()] = Error.LocFileNotFound;
		}
		else if(locFile.length() == 0)
		{
			// Empty LOC file
			Rvlog.logger.error(locator.getName().concat(" : ").concat("LOC file is empty"));
			errors[Error.LocFileEmpty.getErrNumber()] = Error.LocFileEmpty;
		}
		
		// Check errors on the IMG folder
		if(folderIMG == null)
		{
			// No .img folder
			Rvlog.logger.error(locator.getName().concat(" : ").concat("IMG folder not found"));
			errors[Error.IMGFolderNotFound.getErrNumber()] = Error.IMGFolderNotFound;
		}
		else
			searchImages(folderIMG);
		
		Rvlog.logger.info("----------------------------------------");
		return errors;
	}
	
	/** Image checking
	 * @param folderIMG - IMG folder of the locator */
	private void searchImages(File folderIMG)
	{
		// isUHD stays false when there is no .loc file or it could not be read, so such locators
		// take the scan path.
		if(isUHD)
		{
			// Test le nombre d'images (Par rapport à locatorsize)
			if(folderIMG.listFiles().length < expectedImageCount)
			{
				// Missing images !?
				Rvlog.logger.error(locator.getName().concat(" : ").concat("Has missing images"));
				errors[Error.MissingImages.getErrNumber()] = Error.MissingImages;
			}
		}
		else
		{
			// Test le nombre d'images (parcours de la liste); an empty folder has all of them missing
			if(locatorPrefix != null || folderIMG.listFiles().length == 0)
			{
				boolean emptyImg = false;
				for(File image : folderIMG.listFiles())
				{
					String imageName = image.getName();
					if(image.length() == 0)
					{
						emptyImg = true;
					}
					// Removing the prefix leaves exactly the ending to match. Names that match no
					// ending remove nothing.
					if(imageName.startsWith(locatorPrefix))
					{
						imageName = imageName.substring(locatorPrefix.length());
					}
					suffixList.remove(imageName);
				}
				if(emptyImg)
				{
					Rvlog.logger.error(locator.getName().concat(" : ").concat("Has an empty image"));
					errors[Error.EmptyImages.getErrNumber()] = Error.EmptyImages;
				}
				// Exactly four endings left. If they are the four colour ones, the locator has
				// only its grey images, and this is reported instead of missing images.
				if(suffixList.size()==4)
				{
					String[] colorImgLine = 
					{
						"_C.jpg",
						"_C_MSK.jpg",
						"_C_MSK_Z.jpg",
						"_C_Z.jpg"
					};
					if(suffixList.containsAll(Arrays.asList(colorImgLine)))
					{
						// No colored image
						Rvlog.logger.error(locator.getName().concat(" : ").concat("Has no colored images"));
						errors[Error.NoColoredImages.getErrNumber()] = Error.NoColoredImages;
						// Returning here skips the general missing-images check below.
						return; // No log for missing images
					}
					else
					{
						// Missing images
						Rvlog.logger.error(locator.getName().concat(" : ").concat("Has missing images"));
						errors[Error.MissingImages.getErrNumber()] = Error.MissingImages;
						return; // No log for no colored image
					}
				}
				if(!suffixList.isEmpty())
				{
					// Missing images !?
					Rvlog.logger.error(locator.getName().concat(" : ").concat("Has missing images"));
					errors[Error.MissingImages.getErrNumber()] = Error.MissingImages;
				}
			}
		}
	}
	
	/** Fill the {@link #isUHD} and {@link #expectedImageCount} values 
	 * @param locFile - .loc file of the locator
	 * @see #getLineData(String, String)*/
	private void checkLocatorData(File locFile)
	{
		try
		{
			String locData = new String(Files.readAllBytes(locFile.toPath()));
			String locType = getLineData(locData, "LOCATOR TYPE");
			if(locType.equalsIgnoreCase("PANO-HD") || locType.equalsIgnoreCase("UHD")) // two versions of panoHD
			{
				Rvlog.logger.info(locator.getName().concat(" : ").concat("The locator is a UHD locator"));
				isUHD = true;
				int locWidth = Integer.parseInt(getLineData(locData, "WIDTH"));
				int locHeight = Integer.parseInt(getLineData(locData, "HEIGHT"));
				// Get locatorsize data
				expectedImageCount = (locWidth/1024)*(locHeight/1024)+1; // +1 for thumbnail
			}
			else // SCAN locator
			{
				Rvlog.logger.info(locator.getName().concat(" : ").concat("The locator is a SCAN locator"));
				isUHD = false;
			}
		}
		catch (IOException | NumberFormatException e)
		{
			Rvlog.logger.error("Error on reading the loc file");
			e.printStackTrace();
		}
	}
	
	/** Detect and return the data of a listed value in the loc file
	 * @param locData - whole String data of locFile
	 * @param searchedLine - designation of the line for data to look for
	 * @return String value for the searched value */
	private String getLineData(String locData, String searchedLine)
	{
		// The last occurrence of the key is used. The value is the text after ":: " with
		// whitespace removed, so "WIDTH :: 4096" gives "4096".
		int valueLine = locData.lastIndexOf(searchedLine);
		if(valueLine < 0)
			return "";
		int lineEnd = locData.indexOf('\n', valueLine);
		String locLine = locData.substring(valueLine, lineEnd < 0 ? locData.length() : lineEnd);
		return locLine.split(":: ")[1].replaceAll("[\\n\\t ]", "").trim();
		
	}
}
