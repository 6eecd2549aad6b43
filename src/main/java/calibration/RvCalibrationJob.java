/*
 * Holds one calibration pairing: a reference locator with its image, a locator to fit with its
 * image, a marker picked in each image and the pixel sizes of both images. The rotation offset
 * comes from the horizontal positions of the two markers. Each position is taken as a fraction of
 * its image width, and the full width is scaled to 2π. writeDeltaRotationInLocatorFile hands that
 * offset to the reference RvLocator. copyReferenceMatrixInLocatorFile instead rewrites the to-fit
 * locator text file with the reference scanner pose and the offset. Both methods read the markers
 * and sizes, so these must be set first.
 */
package calibration;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import pov.RvLocator;

import tuples.Points;

import util.logging.Rvlog;

//===========================================================================
/**
* Calibration job: aligns the rotation of a locator to fit against a reference locator, using image markers.
*/
public class RvCalibrationJob {

    // ===========================================================
    // Fields
    // ===========================================================
    public String name = null;
    public String id   = null;
    
    public String referenceLocatorPath = null; 
    public String referenceLocatorFileName = null;
    public String referenceImageFileName   = null;
    public String toFitLocatorPath = null; 
    public String toFitLocatorFileName = null;
    public String toFitImageFileName   = null;
    public RvImageMarker markerReference = null;
    public RvImageMarker markerToFit = null;
    public Points.Point2i sizeImageReference = null;
    public Points.Point2i sizeImageToFit     = null;
    
    /**
     * Only read by done() and status(); nothing in this class sets it to true.
     */
    public boolean done = false;

	public String name()
	{
		return name;
	}

	/**
	 * Strips any directory part after turning backslashes into slashes, e.g. jobs\a/b.loc gives
	 * b.loc; a null name gives "" and a name without separators is returned unchanged.
	 */
	public String shortName()
	{
		if ( name==null) return "";
		String str = name.replace("\\","/");
		if ( str.contains("/")==false) return str;
		int ind = str.lastIndexOf("/");
		return str.substring(ind+1);
	}
	
	public String id() { return id;}

    // ===========================================================
    // File names
    // ===========================================================
	
	public String referenceLocatorPath() { return referenceLocatorPath; }
	public String referenceLocatorFileName() { return referenceLocatorFileName; }
	public String referenceImageFileName()   { return referenceImageFileName;   }
	public String  toFitLocatorPath()        { return toFitLocatorPath;         }
	public String  toFitLocatorFileName()    { return toFitLocatorFileName;     }
	public String  toFitImageFileName()      { return toFitImageFileName;       }

    public boolean done() { return done; }
    
    // ===========================================================
    // Status informations
    // ===========================================================
	
    public String status() 
    {
    	// Only two fixed labels are possible, chosen by done alone.
    	if ( done)
    		return "CALIBREE";
    	else return "A calibrer";
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public void setMarkerReference( RvImageMarker marker )
    {
    	markerReference = marker;
    }

    public void setMarkerToFit( RvImageMarker marker )
    {
    	markerToFit = marker;
    }
    
    /**
     * Loads the reference locator, not the to-fit one, and passes it the marker rotation offset
     * together with fullMatrixUpdate. Both markers, sizeImageReference and sizeImageToFit are
     * dereferenced without checks, so all must be set before calling.
     */
    public void writeDeltaRotationInLocatorFile(boolean fullMatrixUpdate)
    {
    	RvLocator sourceLocator = new RvLocator( Paths.get(referenceLocatorFileName), null, true);
    	
 	    // get marker = point d'accroche for source image	 	    
 	    RvImageMarker reference = markerReference;
	    // get marker = point d'accroche for uhd images
	    RvImageMarker toFit     = markerToFit;
	    // The stored pixel sizes supply the widths here, rather than the markers' bufferDim().
	    Dimension sizeRef = new Dimension( sizeImageReference.x, sizeImageReference.y );
	    Dimension sizeFit = new Dimension( sizeImageToFit.x, sizeImageToFit.y );
	    
	    double imageDeltaRotation = getRotationDifference( reference, toFit, sizeRef, sizeFit);

	    // overwrite delta rotation
    	sourceLocator.overwriteDeltaRotationInFile(imageDeltaRotation, fullMatrixUpdate);
    }
    
	/**
	 * Uses each marker's bufferDim() as the size of its image.
	 */
	public static double getRotationDifference( RvImageMarker reference, RvImageMarker toFit)
	{
		return getRotationDifference( reference, toFit, reference.bufferDim(), toFit.bufferDim() );
	}

	/**
	 * Subtracts the reference marker's x, as a fraction of its image width, from the to-fit
	 * marker's fraction and scales by 2π, so one whole width is one full turn. Example: reference
	 * x 100 of width 1000 (0.1) and to-fit x 300 of width 1000 (0.3) give 0.2 × 2π ≈ 1.257
	 * radians. A to-fit marker further left gives a negative value, and y positions never affect
	 * the result.
	 */
	public static double getRotationDifference( RvImageMarker reference, RvImageMarker toFit, Dimension sizeImageRef, Dimension sizeImageToFit)
	{
        Points.Point2f positionReference = reference.position();
        Points.Point2f positionToFit     = toFit.position();
        double deltaWpercent = positionToFit.x/sizeImageToFit.width - positionReference.x/sizeImageRef.width;
        double imageDeltaRotation = deltaWpercent*2.0*Math.PI;
        
        return imageDeltaRotation;
	}
	
	//==================================================================
	/** Assuming reference locator will be used to calculate rotation, fill received locator file with correct rotation matrix.
	 * 
	 */
	public void copyReferenceMatrixInLocatorFile()
	{
		Rvlog.logger.info("Applying rotation value to: "+toFitLocatorFileName);
		
	    // Every check from here up to the read loop logs and returns before the to-fit file is
	    // opened, so on any of these failures that file keeps its content.
	    File referenceFile = new File(referenceLocatorFileName);
	    
	    if ( referenceFile.exists()==false)
	    {
	    	Rvlog.logger.error("can't find SCAN locator file: "+referenceLocatorFileName);
	    	return;
	    }
	    // get original locator (for rotation matrix)
    	RvLocator sourceLocator = new RvLocator( Paths.get(referenceLocatorFileName), null, true);
    	// The file that RvLocator resolves through getPathLocFile is checked separately from
    	// referenceLocatorFileName itself.
    	Path fullPath = sourceLocator.getPathLocFile();
    	File findLocator = fullPath.toFile();
    	if ( findLocator.exists()==false )
    	{
    		Rvlog.logger.error("can't find SCAN locator: "+referenceLocatorFileName);
    		return;
    	}
    	File findLocatorUHD = new File(toFitLocatorFileName);
    	if ( findLocatorUHD.exists()==false )
    	{
    		Rvlog.logger.error("can't find UHD locator: "+toFitLocatorFileName);
    		return;
    	}

	    // get marker = point d'accroche for source image
 	    Points.Point2f positionReference = markerReference.position();
 	    if (positionReference==null)
 	    {
 	    	Rvlog.logger.error("Error: positionReference is null for ref locator: "+referenceLocatorFileName);
 	    	return;
 	    }
	    // get marker = point d'accroche for uhd images
	    Points.Point2f positionToFit     = markerToFit.position();
	    if (positionToFit==null)
	    {
	    	Rvlog.logger.error("Error: positionToFit is null for dest locator: "+toFitLocatorFileName);
	    	return;
	    }	    
	    // For a correct reference difference, take original size of image (orignal in locator)
 	    if( sizeImageReference==null)
 	    {
 	    	Rvlog.logger.error("Error: sizeImageReference is null for ref locator: "+referenceLocatorFileName);
 	    	return;
 	    }

 	    if( sizeImageToFit==null)
	    {
	    	Rvlog.logger.error("Error: sizeImageToFit is null for dest locator: "+toFitLocatorFileName);
	    	return;
	    }
 	    
	    // Same formula as getRotationDifference, but with the stored Point2i sizes as widths.
	    double deltaWpercent = positionToFit.x/sizeImageToFit.x - positionReference.x/sizeImageReference.x;
	    double imageDeltaRotation = deltaWpercent*2.0*Math.PI;
	    // An exact zero, e.g. both markers at the same fraction of width, skips the whole rewrite,
	    // so the scanner pose lines are not copied either.
	    if ( imageDeltaRotation==0)
	    {
			Rvlog.logger.warn("Warning: Rotation value is zero, Locator will not be updated: "+toFitLocatorFileName);
	    	return;
	    }
	    
	    // The whole file is held in memory so single lines can be edited and the result written
	    // back in one pass.
	    ArrayList<String> theLines = new ArrayList<String>();
	    // Read file lines into array list of strings
		try ( FileReader fileReader = new FileReader(toFitLocatorFileName); )
		{	  
			BufferedReader bufferedReader = new BufferedReader(fileReader);
	        String aLine;
	        while( (aLine=bufferedReader.readLine()) != null )
	        {
	        	theLines.add(aLine);
	        }

	        // Now lets replace lines within locator that is related to this image
	        int indexImageRotationLine = -1;
	        int indexPixelTypeLine = -1;
	        
	        int lineIndex = 0;
	        for(String str: theLines)
	        {
		        // The key is the text before the first "::" and must match exactly; a line such as
		        // "KEY::" with nothing after the separator splits into one field and is ignored.
		        String[] aFieldPerLine = str.split("::");
		    	
		    	if ( aFieldPerLine.length>1 )
		    	{
		        	switch(aFieldPerLine[0]) {
		            case "PIXEL TYPE" :
		            	// Rotation and pixel type lines are only indexed here, because inserting
		            	// into theLines during the for-each would break the iteration; set() on an
		            	// existing index does not.
		            	indexPixelTypeLine = lineIndex;
		            	break;
		            case "IMAGE ROTATION" :
		            	indexImageRotationLine = lineIndex;
		            	break;
		            case "SCANNER POSITION" :
		            	// Reference pose values are written in converted order: negated x, then z,
		            	// then y.
		            	theLines.set(lineIndex, "SCANNER POSITION:: "+(-sourceLocator.position().x)+" "+sourceLocator.position().z+" "+sourceLocator.position().y );
		            	break;
		            case "SCANNER AXIS X" :
		            	theLines.set(lineIndex, "SCANNER AXIS X:: "+(-sourceLocator.axisX().x)+" "+sourceLocator.axisX().z+" "+sourceLocator.axisX().y );
		            	break;
		            case "SCANNER AXIS Y" :
		            	// The file's AXIS Y line takes the source axisZ and its AXIS Z line takes
		            	// the source axisY, matching the y/z swap used for position and AXIS X.
		            	theLines.set(lineIndex, "SCANNER AXIS Y:: "+(-sourceLocator.axisZ().x)+" "+sourceLocator.axisZ().z+" "+sourceLocator.axisZ().y );
		            	break;
		            case "SCANNER AXIS Z" :
		            	theLines.set(lineIndex, "SCANNER AXIS Z:: "+(-sourceLocator.axisY().x)+" "+sourceLocator.axisY().z+" "+sourceLocator.axisY().y );
		            	break;
		            default:
		            	break;
		        	}
		        }
	        	lineIndex++;
	        }
	        // Ensure Image Rotation line exists
	        if( indexImageRotationLine==-1)
	        {	
	        	// Without an IMAGE ROTATION line, a new one is inserted just before PIXEL TYPE,
	        	// pushing that line down, or appended at the end if PIXEL TYPE is also missing; an
	        	// existing one is overwritten in place.
	        	if ( indexPixelTypeLine==-1)
	        	{	
	        		theLines.add("IMAGE ROTATION:: "+imageDeltaRotation);
	        	}
	        	else
	        	{
	        		theLines.add(indexPixelTypeLine, "IMAGE ROTATION:: "+imageDeltaRotation);
	        	}	
	        }
	        else
	        {
	            theLines.set(indexImageRotationLine, "IMAGE ROTATION:: "+imageDeltaRotation);
	        }
	        // Only the BufferedReader is closed by hand; the FileReader is closed by the
	        // try-with-resources.
	        bufferedReader.close();
	        bufferedReader = null;
		} 
		catch ( Exception ex)
		{
			// A failure while reading or editing returns before the write step, so the locator
			// file keeps its old content.
			Rvlog.logger.error("Error in copiing reference matrix in locator file : "+Rvlog.toString(ex));
			return;
		}

		// Write updated lines to locator
		PrintWriter outLocator = null;
		// Opening the FileWriter truncates the file, so afterwards it holds only the lines printed
		// below.
		try (FileWriter outFileLocator = new FileWriter( toFitLocatorFileName);) 
		{
			outLocator = new PrintWriter(outFileLocator);
			if( outLocator!=null)
			{
				for(String str: theLines)
				{
					outLocator.println(str);
				}
				outLocator.close();
			}
		} catch (IOException e) 
		{
			Rvlog.logger.error("Error in copiing reference matrix in locator file : "+Rvlog.toString(e));
		} 
	}
}
