package converter.pano;

import app.site.RvEditableLocator;
import app.site.RvEditableSiteStructurePov;
import app.site.RvSiteStructurePov;

import io.LocSourceType;

import java.io.File;
import java.nio.file.Path;

import pov.RvLocator;
import pov.StationType;

import rv3D.NotNull;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;

import util.RvUtilFile;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Static entry points that turn a panoramic scan into a UHD image converter; the constructor is
 * protected so the class is not instantiated.
 */
public class PanoConverter
	{

	protected PanoConverter()
		{
		// not instantiable
		}

	/**
	 * 
	 * Converts a panoramic image to an HD image.
	 * 
	 * @param loc locator holding the panoramic image
	 * @param task task providing the notifier
	 * @return the converter, or null on failure
	 */
	public static UltraHDImageConverter convertPANORAMICImage(RvLocator loc, @NotNull RvTask task)
		{
		// Exceptions are logged and not rethrown, so callers see null for both a failed conversion
		// and a thrown error.
		try
			{
			UltraHDImageConverter converter = new UltraHDImageConverter(loc, task.getNotif()); 
			if (!converter.processPanoramicHDImage(task)) 
				return null; 
			return converter;
			}
		catch (Exception ex)
			{
			Rvlog.logger.error(Rvlog.toString(ex));
			}
		return null;
		}

	/**
	 * 
	 * Converts a panoramic image file to an HD image.
	 * 
	 * @param id
	 * @param sName
	 * @param fileSource
	 * @param outputFolder
	 * @param sCreatorName scan producer name
	 * @param ptOrigin scanner position
	 * @return the converter, or null on failure
	 */
	public static @Deprecated UltraHDImageConverter convertPANORAMICImage(int id, @NotNull String sName, @NotNull File fileSource,
			@NotNull Path outputFolder, String sCreatorName, Points.Point3d ptOrigin)
		{
		try
			{
 			// Builds the converter from a file and an id rather than from a locator, as a UHD
 			// source.
 			UltraHDImageConverter converter = new UltraHDImageConverter(id, sName, LocSourceType.UHD, fileSource, outputFolder);
 			converter.p_ScanProducer = sCreatorName;
			// Fixed settings for this path: blocks are generated, no small image is made, and both
			// width limits are 4096.
			converter.p_bgenerateBlocks = true;
			converter.p_GeneratesmallImage = false;
			converter.p_smallImageWidth = 4096;
			converter.imageWidthlimitforDezoom = 4096;  

  			converter.setScannerPosition(ptOrigin);
			
			// No task is passed here, so this path has no notifier to report progress to.
			if (!converter.processPanoramicHDImage(null))
				{
				return null;
				}
			return converter;
			}
		catch (Exception ex)
			{
			Rvlog.logger.error(Rvlog.toString(ex));
			}
		return null;
		}

	public static @Deprecated UltraHDImageConverter convertPANORAMICImage(int id, @NotNull String sName, @NotNull File fileSource,
			@NotNull Path outputFolder, String sCreatorName)
		{
		// Uses a default-constructed point as the scanner position.
		return convertPANORAMICImage(id, sName, fileSource, outputFolder, sCreatorName, new Points.Point3d() );
		}
	
	
	public static boolean convertPANORAMICImage(RvEditableSiteStructurePov sspov, @NotNull RvTask task)
		{
		RvLocator loc = sspov.locator(); 
		
		task.getNotif().setText("Checking Requirements...");
		// An empty string means the locator can be converted; any other text is the error list
		// shown to the user.
		String sErrors = loc.canConvert();
		if (!sErrors.isEmpty())
			{
			task.getNotif().addMessage("Failed POV(s)", sErrors);
			Rvlog.logger.error(sErrors);
			return false;	
			}
		if (!convertLocToUHD(sspov, task))
			return false;
		// The point of view is only redrawn after a successful conversion.
		sspov.pointOfViewItem().renderSelfNow();
		return true;
		}

	/*
	 * Converts the locator of the point of view to an UHD locator
	 */
	public static boolean convertLocToUHD(@NotNull RvEditableSiteStructurePov sspov, @NotNull RvTask task)
		{
		RvEditableLocator loc = sspov.locator();
		
		boolean bSuccess = false;
		StationType typeStation = StationType.UNDEFINED;
		try
			{
			// Keep the current station type so the failure path at the end can put it back.
			typeStation = loc.getStationType();
			// Reset the locator's settings, keeping its name and the metadata its CSV line gave (SurveyName...), before marking it UHD.
			RvMetadataSet metadata = loc.getMetadataSet();
			loc.setDefaults(loc.getName()); 
			loc.getMetadataSet().addMetadata(metadata);
			loc.setStationType(StationType.UHD);
			// The output path must be set on the locator before the converter is built, because
			// the converter reads it from the locator.
			Path pathOutputLoc = sspov.generatePathLocatorFile(RvSiteStructurePov.PublicationStatus.LOC_RAW); 
			loc.setPathLocFile(pathOutputLoc); 
 			 
			String sInfo ="Creating Folder "+ RvUtilFile.shorten(pathOutputLoc.getParent(), 50) ;
			task.getNotif().setText(sInfo);
  
			UltraHDImageConverter converter = convertPANORAMICImage(loc, task); 
			if (converter!=null)
				{
				loc.fromConverter(converter);
				(sspov.getPovItem()).setTransformationMatrix( new Matrices.Mat4f( loc.matDepthToData() ) );
	
				// now we have point of view
				sspov.setStatus(RvSiteStructurePov.PublicationStatus.LOC_RAW, false, false, task.getNotif());
				// The point of view gets a new locator reloaded from the written locator file.
				sspov.setLocator( new RvEditableLocator( new RvLocator(loc.getPathLocFile()) ) );
				
				bSuccess= true;
				}
			}
		catch (Exception ex)
			{
			Rvlog.logger.error(Rvlog.toString(ex));
			}

		// Success needs both a converter and a complete locator; otherwise the saved station type
		// is restored on the local locator.
		if(bSuccess && !loc.isIncomplete() )
			{
			task.getNotif().setText("Locator "+sspov.name()+" created!");
			return(true);
			}

		loc.setStationType(typeStation); // restore previous station type
		task.getNotif().fail("Locator "+sspov.name()+" creation failed.");
		return(false);
		}
	}
