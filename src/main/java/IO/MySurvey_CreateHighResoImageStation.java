package IO;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import util.images.ImageFileExt;
import util.images.RvUtilImage;

/**
 * Cuts one panorama image into square blocks, subdivLong columns by subdivLat rows. Each block is
 * saved at full size and at a quarter of its width (the " Z2 " files), along with the two edge
 * margin strips.
 */
public class MySurvey_CreateHighResoImageStation {

	int nbThreads = 10;
	int nbThreadsDone = 0;

	public static void main(String[] args) throws IOException {

		MySurvey_CreateHighResoImageStation me = new MySurvey_CreateHighResoImageStation();
		
		String sourceDir = "L:/Test_Demo/Panos_UltraHD/" ;
		String sourceFileName = "F_26_P.jpg" ;
		String destinationDir = "L:/Test_Demo/Panos_UltraHD/IMAGE SLICES/";
		
		int pos = sourceFileName.lastIndexOf(".");
		String imgName = sourceFileName.substring(0, pos);		
		
	 	
	 	
	 	String srcImgPath = sourceDir + sourceFileName;
	 	BufferedImage wholeImgBuff  =null;
	 	try {
	 		wholeImgBuff = ImageIO.read(new File(srcImgPath));   // direct buffer
	 	} catch (Exception e) {
	 		System.out.println("FAILED loading whole image!");
	 	}
	 	
	 	int W = wholeImgBuff.getWidth();
	 	int H = wholeImgBuff.getHeight();

	 	int imageMargin = 8;  // This takes image data from the next image on the left and right sides in order to enlarge the field of fiew of each block and perform antialiasing on visible edges.
	 	
	    /** NB vertical subdivisions should always be HALF the horizontal subdivisions
	     * if you want the block edges to finish on panorama's corners (corner trick)
	     */
	 	int subdivLong = 38; 	// nb of subdivision of the panorama (horizontally)
	 	int subdivLat = subdivLong / 2;
	 	int subdivLatUtil = subdivLat;  // subdivision of the earth useful area (without the bottom zenith)
	 	
	 	
	 	
	 	// Strips of imageMargin pixels are taken from both image edges. A block in the first or
	 	// last column takes its outer margin from the opposite edge, since the panorama wraps
	 	// around horizontally.
	 	BufferedImage imageMarginLeft = RvUtilImage.getSubimage(wholeImgBuff,  0, 0, imageMargin, H);	
	 	BufferedImage imageMarginRight = RvUtilImage.getSubimage(wholeImgBuff,  W - 1 - imageMargin, 0, imageMargin, H);	 	
	 	
	 	// convert images to RGB buffered image
	 	BufferedImage imageMarginLeftRGB = RvUtilImage.convertToRGB(imageMarginLeft);	 	
	 	BufferedImage imageMarginRightRGB = RvUtilImage.convertToRGB(imageMarginRight);	 	
	 	
		RvUtilImage.saveImage(imageMarginLeftRGB,destinationDir + "marginleft.jpg", ImageFileExt.JPG);
		RvUtilImage.saveImage(imageMarginRightRGB,destinationDir + "marginright.jpg", ImageFileExt.JPG);
	 	
	 	// Create UV Texture of the whole panorama
		
		// for each block
		int nbVertTriangles = subdivLong * subdivLat;
		
		// With 38 columns there are 38 * 19 = 722 blocks. createImageBlock splits the loop index
		// into row and column.
		for (int i = 0; i < nbVertTriangles; i++)
		{
			me.createImageBlock(wholeImgBuff, imageMargin, subdivLong, subdivLat, subdivLatUtil, i, destinationDir, imgName,  imageMarginLeftRGB, imageMarginRightRGB);
			System.out.println("Block n° " + ( i + 1 )  + "/" + nbVertTriangles);
		}
	}

	public void createImageBlock(BufferedImage wholeImgBuff, int imageMargin, int subdivLong, int subdivLat, int subdivLatUtil, int blockIndexToCreate, String destinationDir, String imageName, BufferedImage imageMarginLeft, BufferedImage imageMarginRight) {
		int W = wholeImgBuff.getWidth();
	 	int pixelType = imageMarginLeft.getType();	 	
		// Blocks are square: the same width also serves as block height. Example: W = 10000 and a
		// margin of 8 give (10000 - 16) / 38 = 262 pixels.
		int widthLong = (W - 2*imageMargin) / subdivLong;
		
		int iLat = blockIndexToCreate / subdivLong ;
		// The column is the remainder and the row the quotient: index 40 with 38 columns gives
		// iLong 2, iLat 1.
		int iLong = blockIndexToCreate - ( subdivLong * iLat);
		System.out.println("Processing block " + iLong + "-" + iLat);
	 	
		// IMPORTANT NOTE!!
		// Depending on the context, texture map is reversed horizontally or vertically!   Most of the time, it is reversed off course..!!
		
		// source region on the whole image 
		int x0 = (subdivLong - 1  - iLong)  * widthLong;
		int y0 = (subdivLat - 1  - iLat )  * widthLong;
		// Block side including a margin on each side: 262 + 16 = 278.
		int w = widthLong  + 2*imageMargin; 
		boolean bMustAddMargin = false;
		boolean bMustAddMarginBottom = false;
		String addMarginTo = "";

		Rectangle sourceRegion = null;
		
		// The leftmost image column has no pixels left of x0. Its region is therefore imageMargin
		// narrower, and the missing strip is filled from the right edge below.
		if (iLong == subdivLong - 1)  // means END OF THE LONGITUDE = 0 in the whole image
		{ 
			bMustAddMargin = true;
			addMarginTo =  "LEFT";
			// The top row has no pixels above y0 = 0, so its region starts at y0 instead of y0 -
			// imageMargin.
			if (iLat == subdivLat - 1) // top image 
				sourceRegion = new Rectangle(x0, y0, w - imageMargin, w);
			else
			{
				if (iLat != 0) // medium images
					sourceRegion = new Rectangle(x0, y0 - imageMargin, w - imageMargin, w);  
				else
				{	// bottom images
					// Bottom-row regions are imageMargin shorter than the full block side.
					sourceRegion = new Rectangle(x0, y0 - imageMargin, w - imageMargin, w - imageMargin);  
					bMustAddMarginBottom  = true;			
				}			
			}	
		}		
		else if (iLong == 0)
		{
			bMustAddMargin = true;
			addMarginTo =  "RIGHT";
			if (iLat == subdivLat - 1) // top image 
				sourceRegion = new Rectangle(x0 - imageMargin, y0, w - imageMargin, w);
			else
			{
				if (iLat != 0) // medium images
					sourceRegion = new Rectangle(x0 -imageMargin, y0 - imageMargin, w - imageMargin, w);  
				else
				{	// bottom images
					sourceRegion = new Rectangle(x0 - imageMargin , y0 - imageMargin, w - imageMargin, w - imageMargin);  
					bMustAddMarginBottom  = true;			 			
				}			
			}
		}			
		else
		{
			bMustAddMargin = false;
			if (iLat == subdivLat - 1) // top image 
				sourceRegion = new Rectangle(x0- imageMargin, y0, w , w);
			else
			{
				if (iLat != 0) // medium images
					sourceRegion = new Rectangle((x0 - imageMargin) , y0 - imageMargin, w , w);  
				else
				{	// bottom images
					sourceRegion = new Rectangle((x0 - imageMargin) , y0 - imageMargin, w , w - imageMargin);  
					bMustAddMarginBottom  = true;			 			
				}			
			}
		}
		
		BufferedImage imageBlock = RvUtilImage.getSubimage(wholeImgBuff,  sourceRegion.x, sourceRegion.y, sourceRegion.width, sourceRegion.height);	

	 	// convert images to RGB buffered image
	 	BufferedImage imageBlockRGB = RvUtilImage.convertToRGB(imageBlock);	 

	 	BufferedImage imageBlockWithMargin = null;
	 	
		// no margin needed: the block is used as is
		if (bMustAddMargin == false && bMustAddMarginBottom == false)
		{
			imageBlockWithMargin = imageBlockRGB;
		}			
		else // must add a little strip to the block to account for anti aliasing effects AND exact location of the vertices
		{	
			/** Note for further comprehension
			 * 
			 *  the margin added refers only to the left or right edge of space between the vertices, it must not be confused with the anti aliasing margin that is only a visual error.
			 * 
			 */			
			
			
			// the wrap-around strip, if any, is added on the left or right side below
			{	
				// crop the image and add to the block
				Object data = RvUtilImage.getBuffer(imageBlockRGB);
				// The new block uses the pixel type of the RGB-converted margin strip, so the data
				// arrays taken from the converted block and strip fit its raster.
				imageBlockWithMargin = new BufferedImage(w, w, pixelType);  // the margin is always on the left or right.
				// insert the main block
				int x0insert = 0;
				if (addMarginTo.equals("LEFT"))
					x0insert = imageMargin ;
				imageBlockWithMargin.getRaster( ).setDataElements(x0insert,0,imageBlockRGB.getWidth(), imageBlockRGB.getHeight(), data);			
				
				// instert margin	
				// crop the correct side of image to insert margin
		
				int y0margin = y0 - imageMargin;
				// The strip's vertical start and height match those of the block region, so strip
				// rows line up with block rows.
				if (iLat == subdivLat - 1)
					y0margin = y0;  // cannot have vertical bloc margins for the top blocks !
				int hmargin = w;  // default : full block height
				if (iLat == 0)
					hmargin = w - imageMargin;
				int x0marginInsert = 0;
				BufferedImage marginBuff = null;
				switch (addMarginTo)
				{
					case "LEFT" :
					{
						marginBuff = RvUtilImage.getSubimage(imageMarginRight, 0, y0margin, imageMargin, hmargin);
						x0marginInsert = 0;
						
						break;
					}
					
					case "RIGHT" :
					{
						marginBuff = RvUtilImage.getSubimage(imageMarginLeft, 0, y0margin, imageMargin, hmargin);
						x0marginInsert = w - imageMargin;
						break;	
					}
				}
			
				if (marginBuff != null)
				{
					Object dataMargin = RvUtilImage.getBuffer(marginBuff);	
					// do not use the width/height of the margin buffer because this may mess the anti aliasing	
	 				imageBlockWithMargin.getRaster().setDataElements(x0marginInsert,0,imageMargin, hmargin,dataMargin);																			
				}				
			}			 	 	
		}					
		
		
		// Create a downsized version
		int wZ2 = w  / 4;
		
	 	BufferedImage imageBlockWithMarginZ2  =  RvUtilImage.getResizedImage(imageBlockWithMargin ,wZ2, wZ2);
	 	ImageFileExt ext = ImageFileExt.JPG;
		// Files are named "<image> <iLong>-<iLat>" and "<image> Z2 <iLong>-<iLat>" with the JPG
		// extension.
		RvUtilImage.saveImage(imageBlockWithMargin,new File(destinationDir + imageName + " " + iLong + "-" + iLat + ext.getDotExt()), ext);
		RvUtilImage.saveImage(imageBlockWithMarginZ2,new File(destinationDir + imageName + " Z2 " + iLong + "-" + iLat + ext.getDotExt()), ext);
	}	
	
	 public void acknowledgeTaskDone()
	 {
		 nbThreadsDone++;
		 System.out.println("Nb tasks done = " + nbThreadsDone);
	 }	
}
