package pov;

import calibration.RvCalibrationJob;

import converter.pano.UltraHDImageConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.IntConsumer;

import octree.RvPointCloud;
import pov.panoramic.PanoramicPovBranchGroup;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.CacheOperation;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;
import view.pov.RvPanelPointOfView;

/**
 * A locator, or a station with a position inside global coordinates.<br>
 * It contains all the panoramic photo data.<br>
 * A {@link RvLocator} is the public interface of a scan file.
 */
public class RvLocator extends RvPointCloud 
	{
	/** 
	 * Access to the physical data file. Can be <code>null</code> in case
	 * of a synthetic (or not yet persisted) locator.
	 */
	@Nullable protected RvPanoResourcePack m_packResources;
	
	public boolean hasPack()
		{
		if ( m_packResources!=null )
			return true;
		return false;
		}

	@NotNull
	public RvPanoResourcePack getOrCreatePack()
		{
		// With no argument, a newly created pack is read-only.
		return getOrCreatePack(true);
		}
	
	@NotNull
	public RvPanoResourcePack getOrCreatePack(boolean bReadOnly)
		{
		// bReadOnly only matters when the pack is first created. Later calls return the existing
		// pack whatever the flag.
		if (!hasPack()) 
			m_packResources = new RvPanoResourcePack(this,null, bReadOnly);
		return m_packResources;
		}
	
	
	/** 
	 * @return the standard version of a UHD locator, or the high
	 * resolution version of a standard one
	 */
	public RvLocator getPartner()
		{
		if ( isUHD() )
			return getStandardVersion();
		else
			return getHighResoVersion();
		}
	
	public boolean hasPartner()
		{
		if ( getPartner()!=null )
			return true;
		return false;
		}

	/**
	 * Creates the panoramic {@link PovRepresentation} of this locator.
	 */
	public PovRepresentation createRepresentation(RvPanelPointOfView panel,
									 boolean withHighReso)
		{
		if ( getOrCreatePack(true)!=null )
			{
			return new PanoramicPovBranchGroup(true, panel , this); // pano
			}
		throw new IllegalStateException("can only show panoramic povs (for now)");
		}

	/**
	 * Make sure file can be written (resource pack is writable).
	 */
	public boolean ensureCanWriteResources()
		{
		// enforce a writable resource pack:
		return getOrCreatePack().ensureWriteable();
		}
	
	
	/** 
	 * Takes the loc file and the number of longitude subdivisions from the converter.
	 */
	public void fromConverter(UltraHDImageConverter converter)
		{
		setPathLocFile(converter.getLocFile());
		getParams().setNbSubdivLong(converter.p_subdivLong);
		}
	
 	
	
	// ================== calibration ===============================
	public static void setImagesPathForJob(RvCalibrationJob job)
		{	
		// VERIFY IF IMAGE PATH ALREADY FIX - if yes then do nothing
		if (job.referenceImageFileName != null && job.toFitImageFileName != null) return;
		
		Path pathtoScanlocator = Paths.get(job.referenceLocatorFileName());
		
		/* load locator from string in job locatorscan file */
        RvLocator loc = new RvLocator(pathtoScanlocator,null);
        // getPack does not create a pack, so a locator without one stops here with the job names
        // left unset.
        RvPanoResourcePack pack = loc.getPack();
        if (pack==null)
        	{
        	Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
        	return;
        	}

        // For the reference image, the colour image is preferred and the BW image is the fallback.
        Path zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_COLOR);
        if(zScanImage==null) 
        	{
        	zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_BW);
        	}
        job.referenceImageFileName = zScanImage.toString();

        
		Path pathtoUHDlocator = Paths.get(job.toFitLocatorFileName());
		
		/* load locator from string in job locatoruhd file */
		RvLocator locUHD = new RvLocator(pathtoUHDlocator,null);
		RvPanoResourcePack packUHD = locUHD.getPack();
        // Returning here can leave referenceImageFileName set while toFitImageFileName stays null.
        if (packUHD==null)
        	{
        	Rvlog.logger.error("Invalid resource pack for UHD locator " + locUHD.name());
        	return;
        	}
		// For the UHD locator, only the colour image is looked up.
		Path zUHDImage =packUHD.getExistingImagePath(LocImageType.Z_RES_COLOR);
		job.toFitImageFileName = zUHDImage.toString(); 
		}
	
	
	
		
		//create PTX/PTS files
	/**
	 * Export this depth map as a PTX pointcloud file
	 * 
	 * @param indexationDir: output folder
	 * @param fileExtensionForFilteredPoints filtered file name: [locatorname][ext].ptx 
	 * @param addPseudoPointforSafePTXinRealworks in PTX file create line for real world software
	 * @param includeNormalPoints  normal output file (locatorname.ptx)
	 * @param useMaskColor  use the masked images for colors
	 * @param includeFilteredPoints light weight file (file name: [locatorname][ext].ptx)
	 * @param FileFormatForFilteredPoints format of the filtered file, e.g. "ptx"
	 * @param cbProgress progress callback of export
	 * @param maxD2 max squared distance (no limit if not positive)
	 */	
	public void exportToPTX(String indexationDir, 
						String fileExtensionForFilteredPoints,
						boolean addPseudoPointforSafePTXinRealworks,
						boolean includeNormalPoints, 
						boolean useMaskColor,
						boolean includeFilteredPoints, 
						String FileFormatForFilteredPoints,
						IntConsumer cbProgress,
						double maxD2
						)
		{
		File fileOut = null;
		// The filtered file is only made with a non-empty extension. Otherwise, with format "ptx",
		// it would take the normal file's name.
		if ( includeFilteredPoints && !fileExtensionForFilteredPoints.equals("") )
			fileOut = new File(indexationDir , name()+fileExtensionForFilteredPoints+"."+FileFormatForFilteredPoints.toLowerCase());
		// the normal PTX file and the filtered file:
		try (PrintWriter outNormal = (includeNormalPoints?new PrintWriter(new BufferedOutputStream(new FileOutputStream(indexationDir + "/" + name() + ".ptx"), 4194304)):null)
				; PrintWriter outFiltered = (fileOut==null?null:new PrintWriter(new BufferedOutputStream(new FileOutputStream(fileOut), 4194304)))
		)
			{
			long timeStart = System.currentTimeMillis();
			Rvlog.s_timeAt_Applicationstart=Rvlog.setStartTimeStamp();
			
			// get a depth buffer :
			RvPanoResourcePack packPano = getPack();
			if (packPano==null)
	        	{
	        	Rvlog.logger.error("Invalid resource pack for locator " + name());
	        	// The output files are already created at this point, so this early return leaves
	        	// them empty.
	        	return;
	        	}
			RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
			
			if (db==null) 
				{
				Rvlog.logger.error("The locator wasn't able to provide a depth buffer !");
				return;
				}
			
			long timeFinish = System.currentTimeMillis();
			double timespan = timeFinish-timeStart;
	
			Rvlog.logger.debug("--------------------------------------------------------"); 
			Rvlog.logger.debug("milliseconds in getDepth : "+timespan); 
			Rvlog.logger.debug("--------------------------------------------------------"); 

			// pick the correct image (mask ?)
			BufferedImage imageBuffer_Color = null, imageBuffer_BW=null;
			
			// 1. get image with proper color:
			if (useMaskColor)
				{
				// get an image of the specified kind:
				try
					{
					imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR_MASK, CacheOperation.NONE)
												.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				// If the colour mask image can't be loaded, the BW mask image is used instead.
				// Load exceptions are only logged at debug level and count as a missing image.
				if (imageBuffer_Color == null)
					try
						{
						imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_BW_MASK, CacheOperation.NONE)
													.tryToLoadNow();
						}
					catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				
				// also create a NB/BW source image:
				try
					{
					imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE)
											.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				}
			else // == no mask ==
				{
				// get an image of the specified kind:
				try
					{
					imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR, CacheOperation.NONE)
												.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				
				// also create a NB/BW source image:
				try
					{
					imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE)
							.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				}

			// handle error situations:				
			if (imageBuffer_Color == null && imageBuffer_BW==null)
				{
				// nothing we can still do, apparently...
				return;
				}
			
			int []bwgamma_LUT = null;
			int []colorgamma_LUT = null;

			// create point coordinates
			Locale currentLocale = Locale.getDefault();
			// The decimal separator is forced to '.' whatever the default locale, so header
			// numbers are locale-independent. "#.######" keeps at most six decimals: 1.23456789
			// becomes "1.234568".
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(currentLocale);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat ldf = new DecimalFormat("#.######", otherSymbols);			
			String sep = " "; 
			
			// create a transformation matrix - that gets us back to position in 3D:				
			Matrices.Mat4d matDepthToData = matDepthToData();
			
			int ptxWidth = db.getWidth();
			// The grid height is taken as half the depth buffer width, not from the buffer. For
			// example, width 10000 gives 5000 rows and nbpoints = 50,000,000.
			int ptxUtilHeight = ptxWidth/2;

			
			if ( includeNormalPoints )
				// write the header
				writePTXHeader(outNormal, ptxWidth, ptxUtilHeight,
						ldf, sep);

			if (outFiltered != null && FileFormatForFilteredPoints.equalsIgnoreCase("ptx") )
				// write the header
				writePTXHeader(outFiltered, ptxWidth, ptxUtilHeight, ldf, sep);
					
			int locpercent = 0;
			int prevlocpercent = 0;
			int nbpointProcess = 0;
			int nbpoints = db.getWidth()*ptxUtilHeight;
			
			Color color = new Color(0,0,0);
			Color grey = new Color(0,0,0);
			
		    float intensity = 0;
		    Points.Point3d P = new Points.Point3d();
			StringBuilder sb = new StringBuilder(50);
			StringBuilder sbNoPoint = new StringBuilder(50);				
			
		    // Normal file only uses pickableFilterPointQuality. Both files use
		    // anyFilterPointQuality. Filtered file only uses SKIM.
		    IRvPointQualityFilter pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
		    
		    if (includeNormalPoints)
		    	{
		    	if (includeFilteredPoints)
			    	pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality;
		    	}
		    else 
		    	{
		    	if (includeFilteredPoints)
			    	pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.SKIM;
		    	}
			
		    // These bound the pseudo-point rows: iRow < 200 or iRow > height-150. With height 5000
		    // that is rows 0-199 and 4851-4999.
		    int maxtopPseudocount = 200;
		    int maxBottomPseudocount=150;
		    
			// Pseudo points cover columns below width/2 on the left and above width/2 on the
			// right. Column width/2 itself is never in either range.
			int nbleftColforPseudo = 0;
			int nbrightColforPseudo = 0;
			if (addPseudoPointforSafePTXinRealworks)
				{
				nbleftColforPseudo = ptxWidth/2;
				nbrightColforPseudo = ptxWidth/2;
				}
			
			// Columns are the outer loop, so lines come out column by column, each column running
			// through all rows.
			for (int iCol = 0; iCol < ptxWidth; iCol++)
			{
				int leftpseudocount = 0,rightpseudocount=0;
				for (int iRow = 0; iRow < ptxUtilHeight; iRow++)
					{
					nbpointProcess++;
					// The percentage is computed in float. Progress is reported only when it
					// rises, so there are at most 100 callbacks.
					locpercent = (int) (nbpointProcess * 100f / nbpoints);
					if (locpercent > prevlocpercent)
					{
						prevlocpercent = locpercent;
						if (cbProgress!=null) 
							cbProgress.accept(locpercent);
						System.out.print("\rlocator progress : " + locpercent + "%");
					}
					
					// P is shared by all cells and is cleared before each lookup.
					P.x = 0;P.y = 0;P.z = 0;
					// get 3D double distance for each point
					RvDepthBuffer.DepthBufferPointQuality qualifiedCoordinates = db.getQualifiedCoordinates(null, iCol, iRow, pointQualityFilter, P);

					boolean write3DPoint = false;
					
					// A point beyond maxD2 is zeroed and write3DPoint stays false, so it is
					// written as an empty cell. maxD2 <= 0 disables the limit.
					if (qualifiedCoordinates!=RvDepthBuffer.DepthBufferPointQuality.NOPOINT)
						if (maxD2 > 0 && RvUtilGeom.distanceCarree(0,0,0,
														P.x,P.y,P.z) > maxD2)
							{
							// too far: the point is written as an empty one
							P.x = P.y = P.z = 0;
							}
						else
							write3DPoint = true;
				    
					// 4) get intensity
					if (imageBuffer_BW != null)
						{
						Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, getParams().imageMargin(), imageBuffer_BW.getWidth());
						// Only upper bounds are checked. When the lookup falls outside the image,
						// intensity and color keep the previous cell's values.
						if (imgCoord.x < imageBuffer_BW.getWidth() && imgCoord.y < imageBuffer_BW.getHeight())
							{
							int rgb = imageBuffer_BW.getRGB(imgCoord.x, imgCoord.y);
							grey = new Color(rgb);
							// Intensity is the red channel scaled to 0..1. For example, 128 gives
							// about 0.502.
							intensity = (float) grey.getRed() / 255f;
							}
						else
							{
							Rvlog.logger.error("Error, search point is not inside BW image: "+imgCoord);
							}
						}
						
					// 5) get color
					
					if (imageBuffer_Color != null)
						{
						Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, getParams().imageMargin(), imageBuffer_Color.getWidth());
					
						if (imgCoord.x < imageBuffer_Color.getWidth() && imgCoord.y < imageBuffer_Color.getHeight())
							{
							int rgb = imageBuffer_Color.getRGB(imgCoord.x, imgCoord.y);
							if (colorgamma_LUT != null) rgb = RvUtilImage.getColorGammaCorrected(rgb, colorgamma_LUT);
							color = new Color(rgb);
							}
						}
					boolean foredecimalifZero = false;
					
					sbNoPoint.setLength(0);						
					// An empty cell is still written as "0.0 0.0 0.0 intensity [r g b]". PTX needs
					// one line per grid cell so that width*height lines match the header.
					sbNoPoint.append("0.0" + sep + "0.0" + sep + "0.0" + sep);
					RvUtil.fastDoubleInStringBuilder(intensity, 5, sbNoPoint, foredecimalifZero);
					String rgbString = "";
					if (imageBuffer_Color != null)
						{
						rgbString = sep + color.getRed() + sep + color.getGreen() + sep + color.getBlue();
						sbNoPoint.append(rgbString);
						}
					if (write3DPoint)
					{
					sb.setLength(0);						
					// Coordinates are written as (-x, z, y), the same axis mapping writePTXHeader
					// uses for the position and axes.
					RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
					sb.append(sep);
					RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);
					sb.append(sep);
					RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);
					sb.append(sep);
					RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
					if (imageBuffer_Color != null) sb.append(rgbString);
					}
					
					if (includeNormalPoints)
						{
						// When a filtered file is also written, SKIM and CLEANED points become
						// empty lines here, so each such point lands in only one of the two files.
						if (write3DPoint)
							if (outFiltered != null && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED))
							outNormal.println(sbNoPoint.toString());
							else
							outNormal.println(sb.toString());
						else
							outNormal.println(sbNoPoint.toString());
						}
					// Send point to the filtered cloud if Skimmed

					if ( outFiltered != null )
						{
						// A non-PTX filtered file gets no header and no empty lines. Only SKIM and
						// CLEANED points are written, recomputed through matDepthToData into data
						// space instead of locator space.
						if (FileFormatForFilteredPoints.equalsIgnoreCase("ptx") )
							{
							if (write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) 
								outFiltered.println(sb.toString());
							else if (iCol < nbleftColforPseudo && write3DPoint && (iRow > ptxUtilHeight-maxBottomPseudocount || iRow < maxtopPseudocount))
								{
								outFiltered.println(sb.toString());
								leftpseudocount++;
								}
							else if (iCol > ptxWidth-nbrightColforPseudo && write3DPoint && (iRow > ptxUtilHeight-maxBottomPseudocount || iRow < maxtopPseudocount))
								{
								outFiltered.println(sb.toString());
								rightpseudocount++;
								}
							else
								outFiltered.println(sbNoPoint.toString());								
							}
						else 
							{
							if (write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) 
								{
								// recompute the coordinates of this column and row in data space
								P.x = 0;P.y = 0;P.z = 0;
								// P is overwritten with data-space coordinates. It is cleared
								// again at the start of the next cell.
								db.getQualifiedCoordinates(matDepthToData, iCol, iRow, pointQualityFilter, P);	
								
								sb.setLength(0);						
								RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
								sb.append(sep);
								RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);
								sb.append(sep);
								RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);
								sb.append(sep);
								RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
								if (imageBuffer_Color != null) sb.append(rgbString);
								
								outFiltered.println(sb.toString());
								}
							}
						}
					}
			}
			}
		catch (Exception e)
			{
			// Any exception is logged and the method returns normally. The writers are still
			// closed by the try-with-resources.
			Rvlog.logger.error("Error: " + e.getMessage());
			Rvlog.logger.error("Error: " + Rvlog.toString(e));
			}
		}


	/**
	 * Writes the PTX header: columns, rows, the position line, and three axis lines (X, Z, Y).
	 * Then come four rows of a 4x4 matrix: the same axes ending in 0 and the position ending in 1.
	 */
	private void writePTXHeader(PrintWriter out, int ptxWidth, int ptxHeight,
					DecimalFormat ldf, String sep)
		{
		out.println(ptxWidth);
		out.println(ptxHeight);
		out.println(ldf.format(-position().x) + sep+ldf.format(position().z)+sep+ldf.format(position().y)+sep);
		out.println(ldf.format(-axisX().x) + sep+ldf.format(axisX().z)+sep+ldf.format(axisX().y)+sep);
		out.println(ldf.format(-axisZ().x)+sep+ldf.format(axisZ().z)+sep+ldf.format(axisZ().y)+sep);
		out.println(ldf.format(-axisY().x)+sep+ldf.format(axisY().z)+sep+ldf.format(axisY().y)+sep);
		out.println(ldf.format(-axisX().x) + sep+ldf.format(axisX().z)+sep+ldf.format(axisX().y)+sep+"0");
		out.println(ldf.format(-axisZ().x)+sep+ldf.format(axisZ().z)+sep+ldf.format(axisZ().y)+sep+"0");
		out.println(ldf.format(-axisY().x)+sep+ldf.format(axisY().z)+sep+ldf.format(axisY().y)+sep+"0");
		out.println(ldf.format(-position().x)+ sep +ldf.format(position().z)+sep+ldf.format(position().y)+sep+"1");
		}
	
} // RvLocator
