package converter.ptx;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLProgram;

import converter.ImportFileObject;
import converter.RawDataManager;
import converter.RvPanoMappingGrid;

import gpu.computing.RvGPUManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;
import resource.RvUtilDepthBufferPano;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMemoryUtil;
import util.RvUtilFile;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * Holds the analysis results and options for one scan station; the public flags are read by
 * convertFromPTX and its helpers, so callers set them between construction and conversion.
 */
public class PTXConverter {

   /**
    * 1 means each point line carries colour (7 or 10 fields) and 10 means intensity only (4
    * fields); getPTXFileInfo sets it and readRawData drops it to 10 when m_forcetoGrayscale is
    * set.
    */
   public  int m_pixelType = 1;
   public  boolean m_pixelTypeFalseRGB = false;

   /**
    * Stays 0 until a point line with a positive intensity is seen; it becomes 1 when that
    * intensity is at most 1 (fractional scale, multiplied by 255 when read) and 255 otherwise
    * (integer scale).
    */
   public int m_intensityMax = 0;
   
   private float WIdthHeigthRatioWarning = 2.36f;
    /**
     * Count of non-zero points that getPTXFileInfo inspects before it treats the pixel-type
     * analysis as finished.
     */
    private int m_pointsToReadforPixelTypeAnalysis = 50;
    private ImportFileObject m_currentfile;
    private File m_PTXfile;
    private File m_filenameExternalImageColorRAW;
    /**
     * Pixel size of the external colour image; the constructor fills it only when that file
     * exists, otherwise it stays null.
     */
    public Dimension m_filenameExternalImageColorRAWDimension;
    private Path m_outputFolder ;
    private int m_scanStationId ;
    private String m_scanStationName ;
    public boolean    m_bSuccesfullyCreatedLocatorFile=false;
    
    /**
     * When true, convertFromPTX skips images and depth buffer and writes only the locator file.
     */
    public boolean    m_bCreateOnlyLocator=false;
    public boolean    m_bCreateImages=true;
    /**
     * Enables the fillBlankPixels pass that fills empty destination pixels from the mapping
     * between destination and source grid.
     */
    public boolean    m_bFillBlankPixels=true;
    /**
     * Enables neighbour filling on the source-sized buffers inside readRawData; it is skipped when
     * an external colour image is used.
     */
    public boolean    m_bFillPixelsFromNeighbors=false;
    /**
     * true stretches intensities from the observed min/max range; false uses the fixed range
     * 0..255.
     */
    public boolean    m_badjusthistogram=true;
    
    /**
     * true when the first header value is not larger than the second; point lines are then read
     * row by row instead of column by column.
     */
    public boolean    m_bInverted_ColandRowinHeader=false;
    /**
     * Set by getPTXFileInfo when the projected row of a later point is smaller than that of an
     * earlier one; readRawData then mirrors source rows.
     */
    public boolean    m_bInverted_RowsDetected=false;
    public boolean    m_bCorrectedCorruptedLine11 = false;   
    public boolean    m_bInverted_ColsDetected=false;
    public boolean    m_bCreateImageSlices=false;
    public boolean    m_bcreateDepthBuffer=false;
    public boolean    m_bcreateRAWimage=false;
    public boolean    m_bcreateThumbnails=false;
    public int m_thumbnailsWidth = 1024;
    
    public boolean    m_forcetoGrayscale=false;
    /**
     * Only used together with m_forcetoGrayscale: the red channel then becomes the intensity.
     */
    public boolean    m_UseRGBforIntensity=false;
    /**
     * Upper bound on the destination panorama width, applied before rounding the width down to an
     * even number.
     */
    public int    clampImageWidth=Integer.MAX_VALUE;
    /**
     * Value handed to RvLocatorHelper.getMaskBuffer for the mask images.
     */
    public int        m_colorWhenNoGreyInfo=255;
    public String     m_ScanProducer="";

    /**
     * Intensity minimum, middle and maximum written into the locator file.
     */
    private int m_BWINTENSITY_MIN=0;
    private int m_BWINTENSITY_MED=1;
    private int m_BWINTENSITY_MAX=255;
    
    public String m_format=".dat";
    public String m_hyperlink="";
    public String m_comments="";      
    public RvMetadataSet m_metadata = null;
    public int m_creatorId=0;
    public Date m_dateCreation = new Date();

    /**
     * Set by readRawData when parsing a point line throws; errordescription then holds the
     * exception message.
     */
    public boolean berroroccured=false;
    public String errordescription="";
    /**
     * Longitude subdivision count passed to image slicing and to the locator file.
     */
    public int    m_subdivLong=20;
    /**
     * Static, so every converter instance shares the same image margin.
     */
    public static int m_imageMargin=0;
    /**
     * m_originSize is the grid size from the header, with width as the larger dimension;
     * m_finalSize is the destination panorama size, with even width and height equal to half of
     * it.
     */
    public Dimension m_originSize=null;
    public Dimension m_finalSize=null;
    /**
     * Line number (1-based) of the first point line with 4, 7 or 10 fields; readRawData skips all
     * lines before it, and -1 means none has been found yet.
     */
    private int m_indexLineFirstPoint_withcorrectfields = -1;
   
   /**
    * Recomputed by createPanoramicImageDataHybridMethod_HQ from the lowest projected row; the
    * initial value reaches the locator file only when m_bCreateOnlyLocator skips that step.
    */
   private double m_limitLattitude=-0.7852528000505303;

    private double getLimitLattitude() {
        return m_limitLattitude;
    }
    
    private Points.Point3d m_scannerPosition = new Points.Point3d(0.0, 0.0, 0.0);
    private Vectors.Vector3d m_scannerAxisX = new Vectors.Vector3d(1.0,0.0,0.0);
    private Vectors.Vector3d m_scannerAxisY = new Vectors.Vector3d(0.0,1.0,0.0);
    private Vectors.Vector3d m_scannerAxisZ = new Vectors.Vector3d(0.0,0.0,1.0);
   
    public Points.Point3d get_scannerPosition() {
        return m_scannerPosition;
    }
    public void set_scannerPosition(Points.Point3d scannerPosition) {
        this.m_scannerPosition = scannerPosition;
    }
    
    
    public int m_zenithZoneNbMissingRows = 0;

    /**
     * Set by readRawData when the pixel type is colour and the external colour file exists;
     * convertFromPTX then appends a marker to the file name stored in the locator.
     */
    private boolean  bUseExternalImageColorRAW;

    /**
     * Rotation handed to RvUtilImage.getResizedImage when the external colour image is resized to
     * the source grid.
     */
    private double m_externalImageRotationAngle = 0.0;

    /**
     * Builds the per-station output folder as outputFolder/stationName and runs the full header
     * and point analysis at once, so sizes, pose, pixel type and inversion flags are ready before
     * convertFromPTX.
     */
    public PTXConverter( ImportFileObject currentFile, File filenameExternalImgColorRAW
                        , Path outputFolder
                        ,int nbSubdivLong, double externalImageRotationAngleP)
    {
        m_currentfile = currentFile;
        m_filenameExternalImageColorRAW = filenameExternalImgColorRAW;
        
        m_scanStationId = m_currentfile.getId();
        m_scanStationName = m_currentfile.getStationName();
        m_outputFolder = outputFolder.resolve(currentFile.getStationName());
        m_subdivLong = nbSubdivLong;
        m_pixelTypeFalseRGB=false;

        m_originSize = new Dimension(0,0);
        m_finalSize = new Dimension(0,0);
        m_externalImageRotationAngle = externalImageRotationAngleP;
        // Passing true makes the analysis continue into the point lines to detect row inversion,
        // not just the header; readRawData later depends on m_originSize and
        // m_indexLineFirstPoint_withcorrectfields set here.
        getPTXFileInfo(m_currentfile.getFile(),true,m_pointsToReadforPixelTypeAnalysis); // get the size of the image
        
        m_filenameExternalImageColorRAWDimension=null;
        // Only the size of the external image is read here; its pixels are loaded later in
        // readRawData.
        if (filenameExternalImgColorRAW != null )
        {
            File externalImgRAW_RGB_file = filenameExternalImgColorRAW;
            if (externalImgRAW_RGB_file.exists())
            {
                m_filenameExternalImageColorRAWDimension =  RvUtilImage.getImageSize(externalImgRAW_RGB_file);
            }
        }
    }

    /**
     * Leaves m_originSize and m_finalSize null, so only the static helpers and setters are usable
     * on such an instance.
     */
    public PTXConverter() {
    }
    
    /**
     * In absolute mode the new value is initialprogress + progressValue, in relative mode current
     * progress + progressValue; nothing is written unless the integer part changes. Example:
     * current 40, relative 0.6 gives 40.6, truncated to 40, so the task stays at 40; relative 1.7
     * gives 41 and is written to the task and the file object.
     */
    private static void updateProgress(RvTask task, boolean absoluteprogress, int initialprogress , double progressValue, String comment, ImportFileObject CurrentfileObject)
    {
     if (task != null)
        {
            int taskProgressSoFar = task.getTaskProgress();
            double taskProgressSoFarDouble = taskProgressSoFar;
            if (absoluteprogress)
                taskProgressSoFarDouble = initialprogress + progressValue;
            else
                taskProgressSoFarDouble += progressValue;
            if (taskProgressSoFar != (int) taskProgressSoFarDouble )
            {
               taskProgressSoFar = (int)taskProgressSoFarDouble;
               task.setPercent(taskProgressSoFar);
               // The comment on the file object is only replaced when a progress change is written
               // and a non-null comment is given.
               if (CurrentfileObject!=null)
               {
                  CurrentfileObject.setProgress(taskProgressSoFar);
                   if (comment!=null)
                   {
                            CurrentfileObject.setComment(comment);
                   }
               }
            }
        }
    }
    
    /**
     * Snaps x down and y up to multiples of cellSize. Example: P = (25.3, 13.2) with cellSize 10
     * gives floor(2.53)*10 = 20 and ceil(1.32)*10 = 20, so (20, 20); x = -3 gives -10.
     */
    public static Points.Point2i getCellPivot(Points.Point3f P, int cellSize) {
        float pivotX = cellSize * (float) Math.floor(P.x / cellSize);
        float pivotY = cellSize * (float) Math.ceil(P.y / cellSize);
        Points.Point2i P_NO = new Points.Point2i();
        P_NO.x = (int) pivotX;
        P_NO.y = (int) pivotY;
        return P_NO;
    }    
    
    
    private String getLine11fromCorruptedPTXFile( File file )
    {
        String line = null;
        String line11="";
        String line12="";
        
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            int i = 0;

            boolean bDone = false;
            while (!bDone) {
                line = bufferedReader.readLine();
                if (line == null) {
                    bDone = true;
                    continue;
                }
                i++;
                if (i == 11) {
                    line11 = line;
                }
                if (i == 12) {
                    line12 = line;
                    bDone = true;
                }

            }
            // check if line 11 is corrupted
            if (!line11.equals("") && !line12.equals("") ) {
                String[] tmpSplit11 = line11.split(" ");
                String[] tmpSplit12 = line12.split(" ");
                // A line cut short has fewer tokens than a complete point line, which is the only
                // test used for corruption.
                if (tmpSplit11.length < tmpSplit12.length) {
                    line11 = line12; // line 11 is corrupted
                } else {
                    line11="";
                }
            } else
            {
                line11="";
            }

            // Always close files.
            fileReader.close();
            bufferedReader.close();
        }        catch(FileNotFoundException ex) {
            Rvlog.logger.info("Unable to open file '" + file.toString() + "'");
        }
        catch(IOException ex) {
            Rvlog.logger.info("Error reading file '" + file.toString() + "'");
        }
        
        return line11;
    }

    /**
     * Reads the header and, when readuntilReal3DPointInfo is true, enough point lines to decide
     * pixel type, intensity scale and row inversion. Results are written into fields only
     * (m_originSize, pose, m_pixelType, m_intensityMax, inversion flags). Read errors are logged
     * and leave the fields at whatever was reached.
     */
    private void getPTXFileInfo(File file, Boolean readuntilReal3DPointInfo, int pointsToReadforPixelTypeAnalysis)
    {
        String line = null;
        int iWidth=0;
        int iHeight=0;
        double pz = 0;
        int nbPointsRead=0;
        int originalRowPivot1=-1;
        int originalRowPivot2=-1;
        int calculatedRowPivot1 = -1;
        int calculatedRowPivot2 = -1;
        // The second pivot row must be at least this many source rows after the first so the
        // projected rows differ enough to show direction.
        int nbRowsMinBetweenPivot1AndPivot2 = 20;
        int startingRowForPivot2Search=-1;
                
        int imWidth=0;
        int imHeight=0;

        final double epsilon = 0.00001;
        
        String line11="";
        line11 = getLine11fromCorruptedPTXFile(file);
        if (!line11.equals(""))
            m_bCorrectedCorruptedLine11=true;

        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            int i = 0;

            boolean bDone = false;
            boolean benoughPointsRead = false;
            // Reading goes on until the pivot search is done and either enough points were read or
            // the intensity scale is known; end of file ends it in any case.
            while ((bDone ==false) || ( (benoughPointsRead == false) && (m_intensityMax == 0) ) )
            {
                line = bufferedReader.readLine();
                if (line == null) 
                {
                    bDone=true;
                    break;
                }
                i++;
                if (i == 1) {
                    iWidth=Integer.parseInt(  line.trim()  );
                } else
                if (i == 2) {
                    iHeight=Integer.parseInt(  line.trim()  );
                    
                    // The larger header value is taken as image width. Example: header 10000 then
                    // 5000 keeps the order; header 5000 then 10000 gives width 10000, height 5000
                    // and sets the inversion flag.
                    if (iWidth > iHeight) {
                        imWidth = iWidth;
                        imHeight = iHeight;
                        m_bInverted_ColandRowinHeader = false;
                    } else {
                        imWidth = iHeight;
                        imHeight = iWidth;
                        m_bInverted_ColandRowinHeader = true;

                    }
                    Rvlog.logger.info("Image size: " + imWidth + " x " + imHeight + " ( calc= " + (imWidth / 2) + " )");
                } else if (i == 3) {
                    String []tmpSplit = line.split(" ");
                    m_scannerPosition.x = Double.parseDouble( tmpSplit[0].trim()  );
                    m_scannerPosition.y = Double.parseDouble(tmpSplit[1].trim());
                    m_scannerPosition.z = Double.parseDouble(tmpSplit[2].trim());
                    // Coordinates within 1e-5 of zero are snapped to exactly 0.
                    if (Math.abs(m_scannerPosition.x) < epsilon) {
                        m_scannerPosition.x = 0;
                    }
                    if (Math.abs(m_scannerPosition.y) < epsilon) {
                        m_scannerPosition.y = 0;
                    }
                    if (Math.abs(m_scannerPosition.z) < epsilon) {
                        m_scannerPosition.z = 0;
                    }
                } else if (i == 7) {
                    String[] tmpSplit = line.split(" ");
                    m_scannerAxisX.x = Double.parseDouble(tmpSplit[0].trim());
                    m_scannerAxisX.y = Double.parseDouble(tmpSplit[1].trim());
                    m_scannerAxisX.z = Double.parseDouble(tmpSplit[2].trim());
                    if (m_scannerAxisX.x==0 && m_scannerAxisX.y==0 && m_scannerAxisX.z==0)
                        m_scannerAxisX.x=1;
                    m_scannerAxisX.normalize();
                    
                } else if (i == 8) {
                    String[] tmpSplit = line.split(" ");
                    m_scannerAxisY.x = Double.parseDouble(tmpSplit[0].trim());
                    m_scannerAxisY.y = Double.parseDouble(tmpSplit[1].trim());
                    m_scannerAxisY.z = Double.parseDouble(tmpSplit[2].trim());
                    if (m_scannerAxisY.x==0 && m_scannerAxisY.y==0 && m_scannerAxisY.z==0)
                        m_scannerAxisY.y=1;
                    m_scannerAxisY.normalize();
                } else if (i == 9) {
                    String[] tmpSplit = line.split(" ");
                    m_scannerAxisZ.x = Double.parseDouble(tmpSplit[0].trim());
                    m_scannerAxisZ.y = Double.parseDouble(tmpSplit[1].trim());
                    m_scannerAxisZ.z = Double.parseDouble(tmpSplit[2].trim());
                    if (m_scannerAxisZ.x==0 && m_scannerAxisZ.y==0 && m_scannerAxisZ.z==0)
                        m_scannerAxisZ.z=1;
                    m_scannerAxisZ.normalize();
                } else if (i >= 11) {
                    
                    if ( i== 11 && !line11.equals("") )
                            line = line11;
                        
                    //index des points qui commencent à partir de la 11ème ligne
                    String [] tmpSplit = line.split(" ");
                    // Only the first line with 4, 7 or 10 fields fixes the first-point index; 4
                    // fields means intensity only (type 10), 7 or 10 means colour (type 1).
                    if (tmpSplit.length == 4 || tmpSplit.length == 7 || tmpSplit.length == 10) {
                            
                            if( m_indexLineFirstPoint_withcorrectfields == -1)
                            {
                                if (tmpSplit.length == 4) {
                                m_pixelType = 10;
                            } else {
                                m_pixelType = 1;
                            }
                            
                            m_indexLineFirstPoint_withcorrectfields = i;
                            // Without the point analysis, finding one valid line is enough to
                            // stop.
                            if (readuntilReal3DPointInfo == false)
                                benoughPointsRead=true;
                            }
                            
                            
                           }
                        // calculate m_intensityMax
                        if (m_intensityMax == 0)
                        {
                            // Field 3 is the intensity; the first positive value decides the
                            // scale, e.g. 0.42 gives 1 and 87 gives 255.
                            Double testintensity = Double.parseDouble(tmpSplit[3].trim());
                            if (testintensity > 0 )
                            {
                                if (testintensity > 1)
                                    m_intensityMax = 255;
                                else    
                                    m_intensityMax = 1;
                            }
                        }
                    
                    
                    
                    if (readuntilReal3DPointInfo) {
                        
                        double px = Double.parseDouble(tmpSplit[0].trim());
                        double py = Double.parseDouble(tmpSplit[1].trim());
                        pz = Double.parseDouble(tmpSplit[2].trim());

                        // Recherche d'un point déjà renseigné
                        if ((px != 0) || (py != 0) || (pz != 0)) {
                                    nbPointsRead++;
                                    if (tmpSplit.length == 4 || tmpSplit.length == 7 || tmpSplit.length == 10) {
                                        if (nbPointsRead >= pointsToReadforPixelTypeAnalysis) 
                                            benoughPointsRead = true;
                                        // An intensity-only line marks the scan grey and ends the
                                        // point analysis at once.
                                        if (tmpSplit.length == 4) {
                                            m_pixelType = 10;
                                            
                                            //if no color is detected, return immediately (BW image)
                                            benoughPointsRead = true;
                                            
                                            
                                        } else {
                                            m_pixelType = 1;
                                        }
                                    }
                                    
                                    int ipx = i - 11;
                                    
                                    int originalCol=-1;
                                    int originalRow=-1;
                                    if (m_bInverted_ColandRowinHeader == false) {
                                        originalCol = (int) (Math.floor(ipx / imHeight));
                                        originalRow = ipx - (originalCol * imHeight);
                                    } else {
                                        originalRow = (int) (Math.floor(ipx / imWidth));
                                        originalCol = ipx - (originalRow * imWidth);
                                    }
                                    
                                    
                                    // Same axis swap as readRawData: (x, y, z) becomes (-x, z, y)
                                    // before the direction is mapped to a panorama row.
                                    Vectors.Vector3d dirXY= new Vectors.Vector3d(-px, pz, py);
                                    int [] areaIndex = RvLocator.getAreaIndex(dirXY, imWidth, imWidth/2);
                                    int iRowCalculee = areaIndex[1];
                                    
                                    // The first valid point is pivot 1; the search for pivot 2
                                    // starts 20 source rows later.
                                    if (originalRowPivot1 == -1 )
                                    {
                                        originalRowPivot1 = originalRow;
                                        calculatedRowPivot1 = iRowCalculee;
                                        startingRowForPivot2Search = originalRowPivot1 + nbRowsMinBetweenPivot1AndPivot2;
                                    } else if (originalRowPivot2 == -1 )
                                        {
                                            if (originalRow >= startingRowForPivot2Search )
                                            {
                                                originalRowPivot2=originalRow;
                                                calculatedRowPivot2 = iRowCalculee;
                                                
                                                // If the source row grows while the projected row
                                                // shrinks, the file stores rows in the opposite
                                                // direction to the projection.
                                                if (calculatedRowPivot2 < calculatedRowPivot1)
                                                    m_bInverted_RowsDetected = true;
                                                else
                                                    m_bInverted_RowsDetected = false;
                                                bDone=true;
                                            }
                                        }
                                        else
                                            bDone = true;

                        }
                        
                    } //readuntilReal3DPointInfo
                    
                }
            } // end while
            
            // Stores the header size with width as the larger value; later steps size their
            // buffers from it.
            m_originSize.setSize(imWidth,imHeight );
            // Always close files.
            fileReader.close();
            bufferedReader.close();
        }
        catch(FileNotFoundException ex) {
            Rvlog.logger.info("Unable to open file '" + file.toString() + "'");
        }
        catch(IOException ex) {
            Rvlog.logger.info("Error reading file '" + file.toString() + "'");
        }
    }
    
    /**
     * Runs the full conversion for this station and writes its locator file; progress is split 45%
     * image creation, 30% depth buffer, 25% point-cloud step, taken from the progress left when
     * the task starts.
     */
    public void convertFromPTX(RvTask task , RvConfigurationManager displayMgr)
    {
        long startTime = Calendar.getInstance().getTimeInMillis();
        
        float ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod = 0.45f;
        float ProgressRangeDedicatedTo_DepthBuffer = 0.30f;
        float ProgressRangeDedicatedTo_createPointCloudAreas = 0.25f;
        
        int taskProgressSoFar=0;
        if (task != null)
            taskProgressSoFar = task.getTaskProgress();
        
        // With initialprogress 0, the absolute updates below set the task to remainingProgress
        // times the cumulative fraction; from 0 that is 45, then 75, then 100.
        float remainingProgress = 100-taskProgressSoFar;
        
        // Both folders must exist before images or locator are written into them.
        RvUtilFile.ensureFolderExists(m_outputFolder);
        RvUtilFile.ensureFolderExists(m_outputFolder.resolve("IMG"));
        
        List<Points.Point4f> pointslum=null;
        float progresssoFarCorrection=0.0f;
        RawDataManager rawDataManager;
        String progressMessage = "";
        if (!m_bCreateOnlyLocator) {
            rawDataManager=null;

            // Save splitted panoramic format
            startTime = Calendar.getInstance().getTimeInMillis();
            // Reads the whole file, builds the panorama and writes its images into IMG; the
            // returned manager also carries the projected points for the depth buffer.
            rawDataManager = createPanoramicImageDataHybridMethod_HQ(  task, ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod
                                                        , m_currentfile.getFile()
                                                        , m_filenameExternalImageColorRAW
                                                        , m_outputFolder.resolve("IMG")
                                                        , (m_scanStationName + ".jpg")

                                                        , m_bFillBlankPixels
                                                        , m_bCreateImageSlices
                                                        , m_imageMargin

                                                        );

            RvMemoryUtil.writeTimespan("createPanoramicImageDataHybridMethod_HQ",startTime);

            progressMessage = "Lecture fichier terminé";
            progresssoFarCorrection = ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod;
            updateProgress(task, true, 0, (double) remainingProgress * progresssoFarCorrection, progressMessage, m_currentfile);

            // The depth buffer is built from the projected points at the destination width;
            // acquisitionKey is passed empty.
            if ( m_bcreateDepthBuffer && (rawDataManager != null)   )
            {
                String acquisitionKey="";
                int W = m_finalSize.width;
                
                pointslum = rawDataManager.points;

                
                if ( pointslum != null) 
                {
                    Boolean bverbose = false;
                    startTime = Calendar.getInstance().getTimeInMillis();
                    String depthFileName = m_outputFolder.resolve("IMG").resolve(m_scanStationName).toString();
                    RvUtilDepthBufferPano.createPanoramicDepthBuffer(task, ProgressRangeDedicatedTo_DepthBuffer
                            , pointslum, depthFileName, acquisitionKey
                            , W, bverbose, RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD );
                    progressMessage="Image solide terminée";
                }
                else
                {
                    progressMessage="pas d'image solide à générer";
                }
            } else
                progressMessage="pas d'image solide à générer";
            
            progresssoFarCorrection = ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod
                    + ProgressRangeDedicatedTo_DepthBuffer;
            updateProgress(task, true, 0, (double) remainingProgress * progresssoFarCorrection, progressMessage, m_currentfile);

            // Releases the point list before the locator step, since it can hold one entry per
            // destination pixel.
            if (pointslum !=null)
                pointslum.clear();
            pointslum=null;
            
            progresssoFarCorrection = ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod
                    + ProgressRangeDedicatedTo_DepthBuffer
                    + ProgressRangeDedicatedTo_createPointCloudAreas ;
            updateProgress(task, true, 0, (double) remainingProgress * progresssoFarCorrection, progressMessage, m_currentfile);
                        
        }
        
        // Combines the three axes and the position from the header into a 4x4 transform for the
        // locator.
        Matrices.Mat4d mat = RvMatrixTransformation.vectorsToMatrix4(  m_scannerAxisX, m_scannerAxisY, m_scannerAxisZ, m_scannerPosition);
        
        String usedFileName = m_currentfile.getFileName();
        if (bUseExternalImageColorRAW)
            usedFileName += " + image_color";

        // Written even when only the locator was requested; it records source and destination
        // sizes, latitude limit and pixel type computed earlier.
        RvLocatorHelper.createStationLocatorFile(  m_scanStationId
                                            , StationType.SCAN
                                            , m_outputFolder.resolve(m_scanStationName + ".loc")
                                            , m_scanStationName
                                            , mat , m_originSize, m_finalSize, m_subdivLong
                                            , m_imageMargin, m_limitLattitude
                                            , m_pixelType,true
                                            , m_format, "FROM RAM"
                                            , m_BWINTENSITY_MIN,m_BWINTENSITY_MED,m_BWINTENSITY_MAX
                                            , m_comments, m_hyperlink
                                            , m_creatorId, m_ScanProducer, m_dateCreation
                                            , displayMgr, m_currentfile.getType(), usedFileName
                                            , RvDepthBuffer.defaultDepthBufferFormat, m_metadata
                                            );
        
        m_bSuccesfullyCreatedLocatorFile = true;
   }

    /**
     * Reads the first ten header lines and every point line into arrays sized from m_originSize,
     * then sends the header unchanged and the point lines last to first to the output writer.
     */
    public void transformPTX(RvTask task   , RvConfigurationManager displayMgr)
    {
        int taskProgressSoFar=0;
        if (task != null)
            taskProgressSoFar = task.getTaskProgress();

        int nbTotalRows = m_originSize.height;
        int nbTotalCols = m_originSize.width;

        String headerlines[] = new String [10];
        // One slot per source grid point; more point lines than width x height throw and end
        // reading through the catch below.
        String pointslines[] = new String [nbTotalRows * nbTotalCols];
        String line = null;

        try {
            FileReader fileReader = new FileReader(m_currentfile.getFile());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            int i = 0;
            int row = 0;
            int col = 0;

            boolean bDone = false;

            while (bDone == false) {
                line = bufferedReader.readLine();
                if (line == null) {
                    bDone = true;
                    continue;
                }
                i++;

                if (i < 11) {
                    headerlines[i-1] = line ;
                } else if (i >= 11) {
                    int ipx = i - 11;
                    pointslines[ipx] = line ;
                    col++;
                }
            }
            bufferedReader.close();
        } catch (Exception ex) {
            Rvlog.logger.info("Error reading file '" + m_currentfile.getFile().toString() + "' : " );
            Rvlog.logger.info( Rvlog.toString(ex));
        }

        // no output file is opened: the writer stays null
        FileWriter outFilewriter=null;
        PrintWriter outfile = null;
        try {
            outfile = new PrintWriter (outFilewriter);

            for (int ihead=0;ihead<headerlines.length;ihead++)
                outfile.println(headerlines[ihead]);

            // points are written in reverse order
            for( int ipx=0; ipx< pointslines.length; ipx++ )
                outfile.println(pointslines[pointslines.length - 1 - ipx]);

            outFilewriter.close();
            outfile.close();
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
    
    
    /**
     * Rewrites the PTX file with the row order flipped inside each column, into a Transformed
     * folder next to the input, under the station name.
     */
    public void transformPTX_InvertedRow(RvTask task   , RvConfigurationManager displayMgr)
    {
        int taskProgressSoFar=0;
        if (task != null)
            taskProgressSoFar = task.getTaskProgress();
        double taskProgressSoFarDouble = taskProgressSoFar;
        float remainingProgress = 100-taskProgressSoFar;
        
        int nbTotalRows = m_originSize.height;
        int nbTotalCols = m_originSize.width;
        
        String headerlines[] = new String [10];
        String pointslines[] = new String [nbTotalRows * nbTotalCols];
        String line = null;

        String inputFoldername = m_currentfile.getFile().getParent();
        String outputfoldername = null;

        // The folder path is joined with a backslash separator, as is the output file name below.
        outputfoldername = inputFoldername + "\\Transformed";

        File outputFolder = new File(outputfoldername);
        if (outputFolder.exists()==false)
        {
            outputFolder.mkdirs();
        }        
        
        // remplissage des deux tableaux
        try {
            FileReader fileReader = new FileReader(m_currentfile.getFile());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            int i = 0;

            boolean bDone = false;

            while (bDone == false) {
                line = bufferedReader.readLine();
                if (line == null) {
                    bDone = true;
                    continue;

                }
                i++;

                if (i < 11) {
                    headerlines[i-1] = line ;
                } else if (i >= 11) {
                    int ipx = i - 11;
                    // Input lines are taken as column-major: column = ipx / rows, row = the
                    // remainder. They are stored row-major at row * cols + col.
                    int originalCol = (int) (Math.floor(ipx / nbTotalRows));
                    int originalRow = ipx - (originalCol * nbTotalRows);

                    pointslines[originalRow * nbTotalCols + originalCol] = line ;
                }
            }
            bufferedReader.close();
            fileReader.close();
        } catch (Exception ex) {
            Rvlog.logger.info("Error reading file '" + m_currentfile.getFile().toString() + "' : " );
            Rvlog.logger.info( Rvlog.toString(ex));
        }

        FileWriter outFilewriter=null;
        PrintWriter outfile = null;
        try {
            outFilewriter = new FileWriter(outputfoldername + "\\" + m_scanStationName +  ".ptx" );
            outfile = new PrintWriter (outFilewriter);
            
            // Generate the firts 10 lines
            for (int ihead=0;ihead<headerlines.length;ihead++)
            {
                outfile.println(headerlines[ihead]);
            }
                
            // Output is again column-major, but each slot takes the line of the mirrored row.
            // Example with 3 rows and 2 columns: ipx 0 (column 0, row 0) writes the line stored at
            // row 2, column 0.
            for( int ipx=0; ipx< pointslines.length; ipx++ )
            {
                int originalCol = (int) (Math.floor(ipx / nbTotalRows));
                int originalRow = ipx - (originalCol * nbTotalRows);
                
                outfile.println(pointslines[ ( nbTotalRows -1 - originalRow ) * nbTotalCols + originalCol] );
            }
            outFilewriter.close();
            outfile.close();

            System.out.print("Before Gc free..  \t");
            RvMemoryUtil.printJVMMemoryInformations(true);
            // Drops the large line array and requests a garbage collection, logging memory before
            // and after.
            pointslines = null ;
            
            long freeMem=0;
            Runtime r = Runtime.getRuntime();
            freeMem = r.freeMemory();
            r.gc();
            freeMem = r.freeMemory();
            
            System.out.print("After Gc free..  \t");
            RvMemoryUtil.printJVMMemoryInformations(true);
            
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
    
   
   /**
    * Plain settings holder for reading PTX points; pixelType uses the same 1/10 codes as
    * m_pixelType.
    */
   public static class PtxReaderConfiguration
   {
      public int pixelType = 10;
      public double loadedPointRatio = 1.0;  //ratio of points to load (from 0.0 to 1.0)
      public int decimationRatio = 10;       // 1 on 10 by default
      
      public int nblinesTotal = 0;
      public int nblinesRead = 0;
      
      public Points.Point3f PivotRealWorld = new Points.Point3f();
   
   }
   //=================================================================================

	public static void createImagesOnDisk(Consumer<Double> progressReporter, double progressReporterStartProgress, double progressReporterEndProgress
			, RvTask task, float dedicatedProgressRange
            , RawDataManager rawDataManager
			, int subdivLong, double limitLatitude
			, Path imageSliceDirectory
			, String imageSlicePrefix
			, Boolean bCreateImageSlices	
            , int imageMarginTarget , boolean bcreateRAWimage
            , boolean forcetoGrayscale, int colorWhenNoGreyInfo
            , boolean badjustHistogram
            , ImportFileObject currentfileObject)    
	{
		// Writes the images of a filled RawDataManager: an optional RAW PNG of the source-sized
		// buffer, the grey panorama, the colour panorama when colour is present and not forced to
		// grey, and grey and colour masked panoramas when a point-cloud mask exists. Progress
		// moves 30/30/40% of dedicatedProgressRange on the task and the same shares of start..end
		// on progressReporter. Example: start 0.2 and end 0.6 report 0.32, 0.44 and 0.60.
		try {
			float ProgressRangeDedicatedTo_createPanoramicImageData = 0.30f;
			float ProgressRangeDedicatedTo_createPanoramicImageDataMASK = 0.30f;
			float ProgressRangeDedicatedTo_createRGBimage = 0.40f;

			int taskProgressSoFar = 0;
			if (task != null)
				taskProgressSoFar = task.getTaskProgress();
			float remainingProgress = 100 - taskProgressSoFar;

            double pgStart = progressReporterStartProgress;
            double progressReporterProgressRange = progressReporterEndProgress - progressReporterStartProgress;

            int widthVignetteTarget = 512;

			int utilHeight = rawDataManager.utilHeight;

			int width = rawDataManager.widthDestination;
			int height = rawDataManager.heightDestination;

			boolean[] pointCloudMask = rawDataManager.pointCloudMask;
			byte[] bytes = rawDataManager.bufferGreyDestination;
            int[] RGBs = rawDataManager.bufferRgbDestination;
			
			// Suffixes are appended to the base name, e.g. "ST01.jpg" becomes "ST01" followed by
			// the grey, colour or mask suffix.
			String imageSlicePrefixSansExtension = imageSlicePrefix;
			if (imageSlicePrefixSansExtension.endsWith(".jpg")) {
				imageSlicePrefixSansExtension = imageSlicePrefixSansExtension.substring(0,
						imageSlicePrefixSansExtension.length() - ".jpg".length());
			}
            
            byte[] originalBytes = rawDataManager.bufferGreyOriginal;
            int[] originalRGBs = rawDataManager.bufferRgbOriginal;
            
            Object buffRaw=null;
            int pixelTypeRaw;
            // The RAW image type follows the presence of a destination colour buffer, tested
            // before forcetoGrayscale clears it, and uses the source-sized buffers.
            if (RGBs != null) {
                buffRaw = originalRGBs;
                pixelTypeRaw=1;
            } else {
                 buffRaw = originalBytes;
                 pixelTypeRaw=10;
            }
            int     imWidthInPTX =rawDataManager.widthOriginal;
            int     imHeightInPTX =rawDataManager.heightOriginal;
            
            if( bcreateRAWimage ) {
                RvUtilImage.saveImageBuffer(    buffRaw, pixelTypeRaw
                        , imWidthInPTX, imHeightInPTX, imageSliceDirectory
                        , (imageSlicePrefixSansExtension + "_RAW" )
                        , ImageFileExt.PNG, false);
            
            }
            
            Object buff = null;
            int pixelType;
            
            // Forcing grey drops the colour buffer here, which also skips the colour panorama and
            // the colour mask below.
            if (forcetoGrayscale)
                RGBs=null;
            
			if (RGBs != null) {
                buff = RGBs;
                pixelType=1;
            } else {
                 buff = bytes;
                 pixelType=10;
            }

			Rvlog.logger.info("Create gray images : " + width + " x " + height + " ...");
			// The grey panorama is written in all cases from the destination grey buffer, with
			// histogram adjustment left to badjustHistogram.
			RvUtilImage.createPanoramicImageData( bytes, 10, width, height
                                                , subdivLong
                                                , limitLatitude
			                                    , imageSliceDirectory, (imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix())
                                                , true // writeToDisk
                                                , bCreateImageSlices
                                                , widthVignetteTarget
                                                , imageMarginTarget
                                                , badjustHistogram
			);
            
        
            if (pixelType==1)
            {
                Rvlog.logger.info("Create color images : " + width + " x " + height + " ...");
                // The colour panorama is written with histogram adjustment turned off.
                RvUtilImage.createPanoramicImageData(buff, 1, width, height
                                                    , subdivLong
                                                    , limitLatitude
                                                    , imageSliceDirectory, (imageSlicePrefixSansExtension +RvLocator.ImageFormat.COLOR.getSuffix())
                                                    , true // writeToDisk
                                                    , bCreateImageSlices
                                                    , widthVignetteTarget
                                                    , imageMarginTarget, false
				);
            }

            updateProgress(task, false, 0, (double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_createPanoramicImageData
				, "image créée", currentfileObject);

            if (progressReporter!=null) {
                pgStart += (progressReporterProgressRange * ProgressRangeDedicatedTo_createPanoramicImageData);
                progressReporter.accept(pgStart);
            }
                    

            // Both mask images and the last two progress steps depend on the mask; without it
            // progress advances only by the first 30%.
            if (pointCloudMask!=null) {

                // getMaskBuffer combines the destination buffer with the mask over utilHeight
                // rows, using colorWhenNoGreyInfo.
                byte[] buffMaskGrey = (byte[])RvLocatorHelper.getMaskBuffer( bytes
                                                                            , 10, width, height, utilHeight
                                                                            , pointCloudMask, colorWhenNoGreyInfo);
				String prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();
                
                RvUtilImage.createPanoramicImageData(buffMaskGrey, 10, width, height
                                                        , subdivLong
                                                        , limitLatitude
				                                        , imageSliceDirectory, prefix
                                                        , true // writeToDisk
                                                        , bCreateImageSlices
                                                        , widthVignetteTarget
                                                        , imageMarginTarget, badjustHistogram);
				
				buffMaskGrey = null;

				updateProgress(task, false, 0,
                        (double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_createPanoramicImageDataMASK,
						"image masque créée", currentfileObject);

                if (progressReporter!=null) {
                    pgStart += (progressReporterProgressRange * ProgressRangeDedicatedTo_createPanoramicImageDataMASK);
                    progressReporter.accept(pgStart);
                }
                        
                if (RGBs != null) {
                    int[] buffMaskRGB = (int[])RvLocatorHelper.getMaskBuffer( RGBs
                                                                            , 1, width, height, utilHeight
                                                                            , pointCloudMask, colorWhenNoGreyInfo);
					prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix()
							+ RvLocator.ImageFormat.MASK.getSuffix();
                    
                    RvUtilImage.createPanoramicImageData(buffMaskRGB, 1, width, height
						                                ,subdivLong
                                                        ,limitLatitude
                                                        ,imageSliceDirectory, prefix
                                                        ,true // writeToDisk
                                                        ,bCreateImageSlices
                                                        ,widthVignetteTarget
                                                        ,imageMarginTarget,false);
                    buffMaskRGB = null;
                }

				updateProgress(task, false, 0,
                        (double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_createRGBimage,
						"image couleur terminée", currentfileObject);
                
                if (progressReporter!=null) {
                    pgStart += (progressReporterProgressRange * ProgressRangeDedicatedTo_createRGBimage);
                    progressReporter.accept(pgStart);
                }
                        
			}

		} catch (Exception e) {

			// Exceptions are logged and not rethrown, so the caller gets no sign that images are
			// missing.
			Rvlog.logger.error("erreur dans createImagesOnDiskNEW : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}
	
	/**
	 * Builds the destination panorama for this file: sizes it, reads raw data, finds overlap
	 * columns, inserts missing zenith rows into the source buffers, copies colours, computes the
	 * latitude limit, fills blank pixels and writes images. The returned manager still holds the
	 * projected points for the depth buffer.
	 */
	private RawDataManager createPanoramicImageDataHybridMethod_HQ(   RvTask task, float dedicatedProgressRange
											, File inputfile , File filenameExternalImageRAW
											, Path imageSliceDirectory 
											, String imageSlicePrefix
											, boolean bFillBlankPixels
											, Boolean bCreateImageSlices
											, int imageMargin) {

		RawDataManager rawDataManager;
		// 40% of the dedicated range goes to reading and 20% to image writing.
		float ProgressRangeDedicatedTo_readRawData = dedicatedProgressRange * 0.4f;
         // TODO: repenser la progress bar (readRawData et createImagesOnDisk ;
		float ProgressRangeDedicatedTo_createImagesOnDisk = dedicatedProgressRange * 0.20f;

		int taskProgressSoFar = 0;
		if (task != null)
			taskProgressSoFar = task.getTaskProgress();
		double taskProgressSoFarDouble = taskProgressSoFar;

		long startTime = Calendar.getInstance().getTimeInMillis();

		
		// keep only maximum clampImageWidth
		int imWidthClamped = Math.min(m_originSize.width, clampImageWidth);
		// Width is the clamped source width rounded down to even and height is half of it.
		// Example: source width 10001 gives 10000 x 5000; clamp 8191 gives 8190 x 4095.
		int width = 2*(int)Math.floor(imWidthClamped / 2f); 
		int height = (width / 2);
		
		// Must be set before readRawData, which sizes every destination buffer from m_finalSize.
		m_finalSize.setSize(width, height);
		
		rawDataManager = readRawData(task, ProgressRangeDedicatedTo_readRawData, inputfile, filenameExternalImageRAW);
		
		RvMemoryUtil.writeTimespan("readRawData",startTime);

		
         Rvlog.logger.info("Identifying redondancy areas. ");
         int[] nbPointsPerColumn = rawDataManager.nbPointsPerColumn;
         int[] nbRedondanciesPerColumn = rawDataManager.nbRedondanciesPerColumn;
         // Each area is (start column, column count); their widths are summed to remove overlap
         // columns from the nominal height.
         List<Points.Point2i> redondancyAreas = getRedondancyAreas(nbPointsPerColumn, nbRedondanciesPerColumn );

         int nbRedondantColumns=0;
         if(( redondancyAreas == null) || (redondancyAreas.size()==0) )
             Rvlog.logger.info("No overlapping areas");
         else
             for( Points.Point2i recouv : redondancyAreas )
             {
                 Rvlog.logger.info("overlapping area : " + recouv );
                 nbRedondantColumns += recouv.y ;
             }
         
	//TODO : Use a calculated PTX Image Height value, instead of m_originSize.getHeight()
        
        double ratioUtilHeight = rawDataManager.ratioUtilHeight;
        int destUtilHeight = rawDataManager.realUtilHeight;
                
        // Expected source height is half the width without overlap columns, scaled by the share of
        // destination rows actually hit. Example: width 10000 with 200 overlap columns gives 4900;
        // ratio 0.9 gives 4410; with source height 4000, 410 rows are missing.
        float nominalH = 0.5f * (float) (m_originSize.getWidth()-(float)nbRedondantColumns );
        float calculatedH = (float)ratioUtilHeight * nominalH;
        
        
        // check if PTX Rows numbers need to be corrected.
        
        int nbMissingRowsZenithAreaInSource = 0;
        // When the lowest projected row lies beyond the source height, that difference is used
        // directly instead of the estimate.
        if (destUtilHeight > m_originSize.getHeight()  )
            nbMissingRowsZenithAreaInSource = (int) (destUtilHeight - m_originSize.getHeight() );
        else
            nbMissingRowsZenithAreaInSource = Math.max(0, (int) (calculatedH - m_originSize.getHeight() ) );
        
        Rvlog.logger.info("nbMissingRowsZenithAreaInSource = " + nbMissingRowsZenithAreaInSource );

        int imWidthInPTX = rawDataManager.widthOriginal;
        int imHeightInPTX = rawDataManager.heightOriginal;
        int imHeightInPTX_corr = imHeightInPTX + nbMissingRowsZenithAreaInSource;
        
        // The source grid gets taller by the missing rows, which are inserted at the top; every
        // later source index uses the corrected height.
        rawDataManager.heightOriginal = imHeightInPTX_corr;
        
        if (nbMissingRowsZenithAreaInSource > 0 )
        {
            int[] originalRowIds = rawDataManager.originalRowIds;
            
            // Mapped row ids move down by the inserted rows; -1 marks a destination pixel with no
            // source point and stays unchanged.
            for( int i=0; i<originalRowIds.length; i++ )
            {
                if (originalRowIds[i] != -1)
                    originalRowIds[i] += nbMissingRowsZenithAreaInSource;
            }
            
            
            byte[] originalBytes = rawDataManager.bufferGreyOriginal;
            
           if (originalBytes!=null )
           {
                // Row-major copy into the taller buffer, shifted by N rows; the first N rows stay
                // 0.
                byte[] originalBytes_corr = new byte [imWidthInPTX * imHeightInPTX_corr ];
                for( int iCol=0; iCol<imWidthInPTX; iCol++ )
                {
                    for( int iRow=0; iRow<imHeightInPTX; iRow++ )
                    {
                        int originIndex = iRow*imWidthInPTX + iCol;
                        int originalBytes_corrIndex = (iRow + nbMissingRowsZenithAreaInSource) * imWidthInPTX + iCol;
                        originalBytes_corr[originalBytes_corrIndex] = originalBytes[originIndex];
                    }
                }
                rawDataManager.bufferGreyOriginal = originalBytes_corr;
            }
        }

        int[] originalRGBs = rawDataManager.bufferRgbOriginal;
        if (originalRGBs != null )
        {
            // An external colour image replaces the PTX colours entirely: it is resized to the
            // corrected source size and rotated by m_externalImageRotationAngle.
            BufferedImage buffRAW_RGB = rawDataManager.bufferedImageRgbOriginalExternal;
            if ( buffRAW_RGB != null)
            {
                //resize and rotate img color buffer
                buffRAW_RGB = RvUtilImage.getResizedImage(buffRAW_RGB, imWidthInPTX, imHeightInPTX_corr, m_externalImageRotationAngle, 1, false);
                Rvlog.logger.info("use external color image: "+ filenameExternalImageRAW);
                if (m_externalImageRotationAngle != 0) {
                    Rvlog.logger.info(" external color image angle adjustment: " + m_externalImageRotationAngle);
                }
                originalRGBs = (int[]) RvUtilImage.getBuffer(buffRAW_RGB);
                rawDataManager.bufferRgbOriginal = originalRGBs;
            }
            else {
                // Without an external image, PTX colours are shifted down the same way as grey;
                // indices outside either buffer are skipped.
                if (nbMissingRowsZenithAreaInSource > 0 ) {
                    int[] originalRGBs_corr = new int[imWidthInPTX * imHeightInPTX_corr];
                    for( int iCol=0; iCol<imWidthInPTX; iCol++ )
                    {
                        for (int iRow = 0; iRow < imHeightInPTX; iRow++) {
                            int originIndex = iRow * imWidthInPTX + iCol;
                            int originalRGBs_corrIndex = (iRow + nbMissingRowsZenithAreaInSource) * imWidthInPTX + iCol;
                            try {
                                if ((originalRGBs.length > originIndex) && (originalRGBs_corr.length > originalRGBs_corrIndex)) {
                                    originalRGBs_corr[originalRGBs_corrIndex] = originalRGBs[originIndex];
                                }
                            } catch (Exception e) {
                                Rvlog.logger.error("originalRGBs.length: " + originalRGBs.length + " / originIndex: " + originIndex);
                                Rvlog.logger.error("originalRGBs_corr.length: " + originalRGBs_corr.length + " / originalRGBs_corrIndex: " + originalRGBs_corrIndex);
                            }

                        }
                    }
                    rawDataManager.bufferRgbOriginal = originalRGBs_corr;
                }
            }
            
        }
        

         int destWidth = rawDataManager.widthDestination;
         int destHeight = rawDataManager.heightDestination;
         int[] originalRowIds = rawDataManager.originalRowIds;
         int[] originalColIds = rawDataManager.originalColIds;
						
         imWidthInPTX = rawDataManager.widthOriginal;

         originalRGBs = rawDataManager.bufferRgbOriginal;
         int[] destinationRGBs = rawDataManager.bufferRgbDestination;
         
         
        // get colors
        if (m_pixelType==1)
           {
               int origRow, origCol;
               for( int iCol=0; iCol<destWidth; iCol++ )
               for( int iRow=0; iRow<destHeight; iRow++ )
               {
                   int index = (destHeight-1-iRow) * destWidth + iCol;
                   try {
                       origRow = originalRowIds[  index];
                       // Column ids were stored mirrored (width - 1 - col), so mirroring again
                       // gives the source column, while the row id is used as stored.
                       origCol = imWidthInPTX - 1 - originalColIds[ index];
                       if( origRow != -1 && origCol != -1 ) {
                           int originIndex = origRow * imWidthInPTX + origCol;
                           if (originIndex > originalRGBs.length) {
                               Rvlog.logger.error("originalRGBs Size: " + originalRGBs.length + " / index : " + originIndex);
                           } else {
                               destinationRGBs[index] = originalRGBs[originIndex];
                           }                           
                       }
                   } catch (Exception e) {
                       Rvlog.logger.error("Problem in pixel color filling: ");
                       Rvlog.logger.error("destHeight: " + destHeight + " / origRowindex: " + index);
                       Rvlog.logger.error("destWidth: " + destWidth + " / origColIndex: " + index);
                   }
               }
           }
        
        
        
         int realUtilHeight = rawDataManager.realUtilHeight;
         // Latitude limit is pi * (0.5 - utilRows / height). Example: 4000 used rows of 5000 gives
         // pi * (0.5 - 0.8), about -0.942; a positive value would mean less than half the panorama
         // was hit, which is logged as an error.
         m_limitLattitude = Math.PI * (0.5 - ((double) realUtilHeight / (double) height));
		if (m_limitLattitude > 0) {
			Rvlog.logger.error("limitLattitude calculation error ! :" + m_limitLattitude);
		}


        int utilHeight = realUtilHeight;
		// fillBlankPixels and createImagesOnDisk read this value from the manager.
		rawDataManager.utilHeight = utilHeight;

		Rvlog.logger.info("columns= " + width + "; rows= " + height);
		Rvlog.logger.info("util height = " + utilHeight);
		Rvlog.logger.info("getLimitLattitude()/Math.PI = " + getLimitLattitude() / Math.PI);

		// REMPLISSAGE PAR LE COMPLEMENT DANS LES TROUS
		if (bFillBlankPixels) {

			// maskTolerance is the vertical reach for counting a filled pixel as part of the
			// cloud, neighborRange the reach of the neighbour test, and the inclination tolerance
			// is a fraction of the column length.
			int maskTolerance = 2; // recherche de la colonne d'où insuffler les données.
			int neighborRange = 3; // recherche de la colonne d'où insuffler les données.
			double maxToleranceInclinaison = 0.10;  //Maximum tolerated inclination as a ratio of the colimn length 

            fillBlankPixels(null, task, m_currentfile, rawDataManager, maskTolerance, neighborRange, maxToleranceInclinaison, redondancyAreas);
         
		}
		
		// The null reporter leaves progress reporting to the task only.
		createImagesOnDisk(null,0.0,0.0,task, ProgressRangeDedicatedTo_createImagesOnDisk, rawDataManager
								, m_subdivLong, m_limitLattitude
								, imageSliceDirectory, imageSlicePrefix
								, bCreateImageSlices, imageMargin
                                , m_bcreateRAWimage, m_forcetoGrayscale, m_colorWhenNoGreyInfo
                                , m_badjusthistogram
                                , m_currentfile);

		return rawDataManager;

	}
											
	/**
	 * Reads every point line once and fills a new RawDataManager: source-sized grey (and colour)
	 * buffers, destination-sized mask and source row/column ids, per-column point and overlap
	 * counts, the lowest projected row, and one Point4f per non-zero point. Afterwards it
	 * optionally fills blank source pixels, adjusts the grey histogram and copies grey into the
	 * destination through the id maps. m_finalSize, m_originSize and the analysis fields must
	 * already be set.
	 */
	private RawDataManager  readRawData(RvTask task, float dedicatedProgressRange, File inputfile, File filenameExternalImageRAW)
    {
		int taskProgressSoFar = 0;
		if (task != null)
			taskProgressSoFar = task.getTaskProgress();

        int taskProgressSoFar_Initial=taskProgressSoFar;
		double taskProgressSoFarDouble = taskProgressSoFar;

		float remainingProgress = 100 - taskProgressSoFar;

        RawDataManager rawDataManager = new RawDataManager();
		// nous extrayons dès maintenant les données utiles (les points avec infos) dans *points*, ceci afin d'économiser de la place en RAM

        int destWidth = (int) ((float) m_finalSize.width);
        int destHeight = (int) ((float) m_finalSize.height);
		
        rawDataManager.widthDestination = destWidth;
		rawDataManager.heightDestination = destHeight;
		
		// raw file analysis result

        List<Points.Point4f> pointslum = new ArrayList<>(destWidth * destHeight);
		rawDataManager.points = pointslum;

		int destSize = destWidth * destHeight;
		
		boolean[] pointCloudMask = new boolean[destSize];
		rawDataManager.pointCloudMask = pointCloudMask;

		int[] originalRowIds = new int[destSize];
		rawDataManager.originalRowIds = originalRowIds;

		int[] originalColIds = new int[destSize];
		rawDataManager.originalColIds = originalColIds;

		int destUtilHeight=-1;
        
        int[] nbPointsPerColumn = null;
        int[] nbRedondanciesPerColumn = null;
		
		
		byte[] destinationBytes = null;
		byte[] originalBytes = null;
		int[] destinationRGBs = null;
        int[] originalRGBs = null;
							
		
		boolean[] imgFlags=null;
		
		FileReader fileReader;
		fileReader = null;
		try {
			fileReader = new FileReader(inputfile);
		} catch (FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// If the file cannot be opened, the manager returns with only the destination buffers
		// allocated.
		if (fileReader == null)
			return rawDataManager;


		BufferedReader bufferedReader = new BufferedReader(fileReader);
		String line = null;

		int i;

		// INIT
		{
			for (i = 0; i < destWidth * destHeight; i++) {
				pointCloudMask[i] = false;
			}

			// -1 means no source point projects onto that destination pixel; later steps test for
			// it.
			for( i=0; i<destWidth*destHeight; i++ )
				originalColIds[i] = -1;

			for( i=0; i<destWidth*destHeight; i++ )
				originalRowIds[i] = -1;
		}


		int imWidthInPTX = m_originSize.width;
		int imHeightInPTX = m_originSize.height;
		int imHeightInPTX_temp = m_originSize.height;
		
        int intensityMin = Integer.MAX_VALUE;
        int intensityMax = Integer.MIN_VALUE;
        	
		// Tracks columns with at least one non-zero intensity, only for the log line after
		// reading.
		boolean[] flagColumnWithInfo = new boolean[imWidthInPTX];
		for (int k = 0; k < flagColumnWithInfo.length; k++)
			flagColumnWithInfo[k] = false;

		// compute progress increment
		final int nbtotalLines = imWidthInPTX * imHeightInPTX;
		// Progress is refreshed about every 1% of expected lines. Example: 10000 x 5000 =
		// 50,000,000 lines gives 500,000.
		final int onepercent = (int) (Math.floor(nbtotalLines / 100));
		int accumulator = 0;

		rawDataManager.widthOriginal = imWidthInPTX;
		// heightOriginal may later be enlarged by the zenith-row correction in the caller.
		rawDataManager.heightOriginal = imHeightInPTX_temp;
        
         //=================================

             nbPointsPerColumn = new int[imWidthInPTX];
             for( int k=0; k<nbPointsPerColumn.length; k++ ) nbPointsPerColumn[k] = 0;
             rawDataManager.nbPointsPerColumn = nbPointsPerColumn;

             nbRedondanciesPerColumn = new int[imWidthInPTX];
             for( int k=0; k<nbPointsPerColumn.length; k++ ) nbRedondanciesPerColumn[k] = 0;
             rawDataManager.nbRedondanciesPerColumn = nbRedondanciesPerColumn;
		
         //=================================
        
        
		destinationBytes = new byte[destWidth * destHeight];
		originalBytes = new byte[imWidthInPTX * imHeightInPTX_temp];
		
		rawDataManager.bufferGreyOriginal = originalBytes;
		rawDataManager.bufferGreyDestination = destinationBytes;

		long startTime = System.currentTimeMillis();

		// first image copy
		imgFlags = new boolean[imWidthInPTX * imHeightInPTX_temp];
		for( int k=0; k<imWidthInPTX * imHeightInPTX_temp; k++ ) imgFlags[k] = false;

        bUseExternalImageColorRAW = false;
		// The external colour image is only loaded here; it is resized and applied by the caller.
		if (m_pixelType == 1) {
			destinationRGBs = new int[destWidth * destHeight];


			BufferedImage buffRAW_RGB = null;
			if (filenameExternalImageRAW != null) {
				buffRAW_RGB = null;
				if (filenameExternalImageRAW != null) {
					if (filenameExternalImageRAW.exists()) {
						buffRAW_RGB = RvUtilImage.load(filenameExternalImageRAW);
						bUseExternalImageColorRAW = true;
					}
				}

			}

			originalRGBs = new int[imWidthInPTX * imHeightInPTX_temp];

			rawDataManager.bufferedImageRgbOriginalExternal = buffRAW_RGB;
			rawDataManager.bufferRgbOriginal = originalRGBs;
			rawDataManager.bufferRgbDestination = destinationRGBs;

		}
		
		// Overlap hits are counted only where the stored row id exceeds a tenth of the source
		// height. Example: height 5000 gives 500.
		final int zenithRowThreshold = (int)(imHeightInPTX_temp/10f);
		
		
		Rvlog.logger.info("starting PTX file reading.");		

		// READ FILE
		int nblinesread=0;
		if (task != null)
			taskProgressSoFar_Initial = task.getTaskProgress();
		i = 0;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				i++;

				if (i < m_indexLineFirstPoint_withcorrectfields) {
					continue;
				}
				int ipx = i - 11;
                                
                nblinesread++;

				int originalCol;
				int originalRow;
								
				// extract col and row
				if (m_bInverted_ColandRowinHeader == false) {
					// Column-major when the header is not inverted: the division is already
					// integer, so column = ipx / height and row = the remainder; column == width
					// wraps to 0. Row-major otherwise, with the row clamped to the last one.
					originalCol = Math.round(ipx / imHeightInPTX);
					if (originalCol == imWidthInPTX) {
						originalCol = 0;
					}
					originalRow = ipx - (originalCol * imHeightInPTX);
				} else {
					originalRow = Math.round(ipx / imWidthInPTX);
					if (originalRow == imHeightInPTX) {
						originalRow = imHeightInPTX-1;
					}
					originalCol = ipx - (originalRow * imWidthInPTX);

				}

				// Mirrors rows when the analysis found them stored opposite to the projection
				// direction.
				if (m_bInverted_RowsDetected) {
					originalRow = (imHeightInPTX - 1 - originalRow);
				}

				String[] tmpStr;
				tmpStr = line.split(" ");

				float valXReal = Float.parseFloat(tmpStr[0].trim());
				float valYReal = Float.parseFloat(tmpStr[1].trim());
				float valZReal = Float.parseFloat(tmpStr[2].trim());

				// Source buffers are row-major with file row 0 placed at the bottom. Example:
				// width 10000, height 5000, row 0, column 2 gives index 4999 * 10000 + 2.
				int index = ((imHeightInPTX_temp - 1 - originalRow) * imWidthInPTX) + originalCol;

				// Lines without 4, 7 or 10 fields add nothing to any buffer.
				if (tmpStr.length == 4 || tmpStr.length == 7 || tmpStr.length == 10) {
                    int valGrey;
                    // Fractional intensities are scaled by 255 and floored, e.g. 0.5 gives 127.
                    if (m_intensityMax <=1 )
                        valGrey = (int) Math.floor( 255 * Double.parseDouble(tmpStr[3].trim()) ) ;
                    else
					    valGrey = Integer.parseInt(tmpStr[3].trim());

					int valRgb = 0;
					// RGB
					if (m_pixelType == 1) {

                        int r=0;
                        int g=0;
                        int b=0; 
                        // A colour field containing a decimal point leaves that channel at 0; the
                        // three channels are packed as 0xRRGGBB, e.g. (200, 100, 50) gives
                        // 0xC86432.
                        if (tmpStr[4].trim().contains(".") == false)
						    r = (Integer.parseInt(tmpStr[4].trim()));
                        if (tmpStr[5].trim().contains(".") == false)
                            g = (Integer.parseInt(tmpStr[5].trim()));
                        if (tmpStr[6].trim().contains(".") == false)
                            b = (Integer.parseInt(tmpStr[6].trim()));

                        int intval = (r & 0x000000FF) << 16 | 
                              (g & 0x000000FF) << 8 | 
                              (b & 0x000000FF) << 0;
                        valRgb = intval;
                        
						originalRGBs[index] = valRgb;
                        
                        
                        // force to greyscale at the start
                        if (m_forcetoGrayscale )  {
                            if ( m_UseRGBforIntensity )
                                valGrey = r;
                        }
					}

					// fill the grey buffer - center the value around 0
					originalBytes[index] = (byte) (valGrey - 128);

					// test if that column has information
					if (valGrey != 0 ) {
						flagColumnWithInfo[originalCol] = true;
					
                        imgFlags[index] = true;
                        
                        if (valGrey<intensityMin)
                            intensityMin = valGrey;
                        if (valGrey>intensityMax)
                            intensityMax = valGrey;
					
                    
                    }

					// Points at (0,0,0) have no return and are not projected.
					if ( (valXReal!=0) || (valYReal!=0) || (valZReal!=0)) {
                        //Current location of the scanner is considered 0,0,0
                        double xMotorLocal = -valXReal;
                        double yMotorLocal = valZReal;
                        double zMotorLocal = valYReal;
                        
                        double distanceMetres = Math.sqrt( xMotorLocal*xMotorLocal + yMotorLocal*yMotorLocal + zMotorLocal*zMotorLocal );
                        xMotorLocal /= distanceMetres;
                        yMotorLocal /= distanceMetres;
                        zMotorLocal /= distanceMetres; 
                        
                        Points.Point2d deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble( xMotorLocal, yMotorLocal, zMotorLocal, destWidth, destHeight);
                         
                        int iCol = (int) deptBufferCoordsDouble.x;
                        int iRow = (int) deptBufferCoordsDouble.y;
                        // the nadir falls on the lower edge of the image, in its last row
                        if( iRow >= destHeight )
                           iRow = destHeight - 1;
                        int destIndex = (iRow * destWidth) + iCol;
                                           
                            // A destination pixel that already holds a source point is an overlap;
                            // it is counted for the current source column only when the earlier
                            // point's stored row is above the zenith threshold.
                            if (originalRowIds[destIndex] != -1 && originalColIds[destIndex] != -1 ) {
                                //record a redondancy in the corresponding origin column of the point that is not at zenith
                                if (originalRowIds[destIndex] > zenithRowThreshold) {
                                    nbRedondanciesPerColumn[originalCol]++;
                                }
							}
                            // Row ids are stored flipped and column ids mirrored; a later point
                            // overwrites an earlier one on the same pixel.
                            originalRowIds[destIndex] = imHeightInPTX_temp - 1 - originalRow;
							originalColIds[destIndex] = imWidthInPTX - 1 - originalCol;
							
							nbPointsPerColumn[originalCol] ++;
						// The largest destination row hit becomes realUtilHeight; it stays -1 if
						// no point projects.
						if (destUtilHeight < iRow)
							destUtilHeight = iRow;

						pointCloudMask[destIndex] = true;
                        
						// add point
						Points.Point4f ptlum = new Points.Point4f();					
                        ptlum.x = -valXReal;
						ptlum.y = valZReal;
						ptlum.z = valYReal;
                        // && binds tighter than ||, so this is type 1 or (forced grey and RGB
                        // intensity). The else branch repeats grey in three channels, e.g. 128
                        // gives 0x808080.
                        if ((m_pixelType == 1) || (m_forcetoGrayscale ) && ( m_UseRGBforIntensity ) ) {
                            ptlum.w = valRgb;
						} else {
                            ptlum.w = ((valGrey & 0x000000FF) << 16
                                    | (valGrey & 0x000000FF) << 8
                                    | (valGrey & 0x000000FF));
						}
						pointslum.add(ptlum);
					}
				}

				accumulator++;
				if (accumulator > onepercent) {
                    // Absolute progress from the value at reading start plus the read share of the
                    // dedicated range.
                    double prog = ((double) remainingProgress * dedicatedProgressRange * nblinesread / nbtotalLines);
					updateProgress(task,true,taskProgressSoFar_Initial,prog,"lecture du fichier",m_currentfile);
                    accumulator=0;
					
				}

			}
		}

		catch (Exception e) {
			Rvlog.logger.info(Rvlog.toString(e));
			Rvlog.logger.info("Error in reading PTX " + e.getStackTrace());
			berroroccured = true;
			errordescription = e.getMessage();
		}

		// terminaison
        RvMemoryUtil.writeTimespan("File reading",startTime);
		try {
			bufferedReader.close();
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		String columnsWithNoInfo = null;
		for (int k = 0; k < flagColumnWithInfo.length; k++) {

			if (flagColumnWithInfo[k] == false) {
				if (columnsWithNoInfo == null)
					columnsWithNoInfo = "Colonnes sans info : ";
				columnsWithNoInfo += k + "; ";
			}
		}
		if (columnsWithNoInfo!=null)
			Rvlog.logger.info("columnsWithNoInfo : " + columnsWithNoInfo);

        // After reading, forced grey turns the scan into type 10, so the caller skips colour
        // copying and the locator records grey.
        if (m_forcetoGrayscale)
         {
            m_pixelType=10;
         }

		// Fills blank source pixels from neighbours in a 2-pixel range, using imgFlags to tell
		// filled pixels from empty ones.
		if (m_bFillPixelsFromNeighbors && !bUseExternalImageColorRAW) {

			startTime = Calendar.getInstance().getTimeInMillis();

			Rvlog.logger.info("Fill pixels from neighboors");
			
			final int blankPixelsSearchRange = 2;
			final double ratioNoInfoNeighborsMaxAllowed = 1.0;
			
			RvUtilImage.fillBlankPixelsFromNeighbors(originalBytes, imgFlags
                , imWidthInPTX, imHeightInPTX_temp
                ,blankPixelsSearchRange
                ,  ratioNoInfoNeighborsMaxAllowed);
			
			if (m_pixelType == 1) {
				RvUtilImage.fillBlankPixelsFromNeighbors(originalRGBs, imgFlags, imWidthInPTX
                        , imHeightInPTX_temp,blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);
			}

            RvMemoryUtil.writeTimespan("....fillBlankPixelsFromNeighbors",startTime);
		}
		
		
        boolean bIncludeValueZero = false;

		startTime = Calendar.getInstance().getTimeInMillis();
	 // Stretches grey either from the observed intensity range or from the fixed range 0..255.
	 if ( m_badjusthistogram )
         {
                Rvlog.logger.info("Adjusting Histogram Intensity from " + intensityMin + " to " + intensityMax);
                int[] targetIntensityRange = new int[]{intensityMin, intensityMax };
                RvUtilImage.adjustIntensityBW(originalBytes, targetIntensityRange);
         } else
         {
                Rvlog.logger.info("HACK - Default Adjustment of Intensity from 0 to 255");
                int[] targetIntensityRange = new int[]{0, 255 };
                RvUtilImage.adjustIntensityBW(originalBytes, targetIntensityRange);
         }
        RvMemoryUtil.writeTimespan("Histogram adjustment",startTime);
        
		startTime = Calendar.getInstance().getTimeInMillis();
        // Copies each mapped destination pixel from the source grey buffer, un-mirroring the
        // column as the caller does for colour.
        for (int iCol = 0; iCol < destWidth; iCol++) {
            for (int iRow = 0; iRow < destHeight; iRow++) {
                int origRow =  originalRowIds[  (destHeight-1 - iRow) * destWidth + iCol  ];
                int origCol =  imWidthInPTX-1 - originalColIds[  (destHeight-1 - iRow) * destWidth + iCol  ];
                if( origRow != -1 && origCol != -1 )
                    destinationBytes[(destHeight-1 - iRow) * destWidth + iCol] = originalBytes[ (origRow * imWidthInPTX + origCol) ];
            }
        }
		        
		rawDataManager.realUtilHeight = destUtilHeight;
		// Share of destination rows hit by points, e.g. 4000 of 5000 gives 0.8; the caller uses it
		// to estimate missing zenith rows.
		rawDataManager.ratioUtilHeight = (double)destUtilHeight/ (double) destHeight;
		

		
		if (task != null) {
			int taskProgressSoFar_Final = task.getTaskProgress();
			int dummy= taskProgressSoFar_Final - taskProgressSoFar_Initial ; //just a dummy usage
		}

		return rawDataManager;

	}
   
    /**
     * Returns null when the file is null or absent; otherwise the image is loaded, then resized
     * and rotated to exactly width x height.
     */
    public static BufferedImage getExternalColorImageBuffer( File filenameExternalImageRAW, int width, int height, double angleRotationRadian)
    {
        BufferedImage buffRAWRGB = null;
        if ( (filenameExternalImageRAW!=null) && (filenameExternalImageRAW.exists() ) )
        {
            buffRAWRGB = RvUtilImage.load(filenameExternalImageRAW);
            buffRAWRGB = RvUtilImage.getResizedImage(buffRAWRGB, width, height, angleRotationRadian, 1, false);
        }
        
        return buffRAWRGB;
    }
    
    /***
     * Load External Image Color and resize if imwidth doesn t match the target imWidth and heights is modified to preserve aspect ratio
     * @param filenameExternalImageRAW
     * @param requestedDestWidth
     * @return 
     */
    public static BufferedImage getExternalColorImageBuffer( File filenameExternalImageRAW, int requestedDestWidth)
    {
        BufferedImage buffRAWRGB = null;
        if ( (filenameExternalImageRAW!=null) && (filenameExternalImageRAW.exists() ) )
        {
            buffRAWRGB = RvUtilImage.load(filenameExternalImageRAW);
            buffRAWRGB = RvUtilImage.convertToRGB(buffRAWRGB);
            
            // resize to same image size
            if ( buffRAWRGB.getWidth()!=requestedDestWidth )
            {
                // Height follows the width ratio, truncated. Example: 8000 x 4000 resized to width
                // 10000 gives 5000.
                int destH = (int) ((float) buffRAWRGB.getHeight() * requestedDestWidth / buffRAWRGB.getWidth());
                Rvlog.logger.info("Resizing external image from " + buffRAWRGB.getWidth() + "x" + buffRAWRGB.getHeight() + " to " + requestedDestWidth + "x" + destH);
                buffRAWRGB = RvUtilImage.getResizedImage(buffRAWRGB, requestedDestWidth, destH);
            }				

        }
        return buffRAWRGB;
    }
    
 
	/**
	 * Does the same work as fillBlankPixels on an OpenCL device through kernel
	 * fillBlankPixels_OLD, copying every buffer into device int buffers and reading mask, grey and
	 * colour back; without a GPU manager it calls the CPU version.
	 */
	@Deprecated  
    private void fillBlankPixels_UsingGPU(RvTask task, float dedicatedProgressRange, RawDataManager rawDataManager, int maskTolerance, int neighborRange, double maxToleranceInclinaison, ArrayList<Points.Point2i> redondancyAreas) {
        long starttime = Calendar.getInstance().getTimeInMillis();
        
        Rvlog.logger.info("-------------------------------------");
        Rvlog.logger.info("Fill blank pixels ");
        
        float ProgressRangeDedicatedTo_redontancyArea = 0.20f;
        float ProgressRangeDedicatedTo_BlankPixelSearch = 0.80f;

        int taskProgressSoFar = 0;
        if (task != null) {
            taskProgressSoFar = task.getTaskProgress();
        }
        int taskProgressSoFar_Initial = taskProgressSoFar;
        double taskProgressSoFarDouble = taskProgressSoFar;
        float remainingProgress = 100 - taskProgressSoFar;

        int utilHeight = rawDataManager.utilHeight;

        int width = rawDataManager.widthDestination;
        int height = rawDataManager.heightDestination;
        int imWidthInPTX = rawDataManager.widthOriginal;
        int imHeightInPTX = rawDataManager.heightOriginal;
        
        int[] originalRowIds = rawDataManager.originalRowIds;
        int[] originalColIds = rawDataManager.originalColIds;

        boolean[] pointCloudMask = rawDataManager.pointCloudMask;

        byte[] originalBytes = rawDataManager.bufferGreyOriginal;
        byte[] bytes = rawDataManager.bufferGreyDestination;

        int[] originalRGBs = rawDataManager.bufferRgbOriginal;
        int[] RGBs = rawDataManager.bufferRgbDestination;

        int maxHeight = utilHeight;
        
        final int destImgSize = width * height;
        final int srcImgSize = imWidthInPTX * imHeightInPTX;
        
		RvGPUManager hGPUManager;
		hGPUManager = RvGPUManager.getInstance();
		if( hGPUManager == null ) {
			Rvlog.logger.error("Couldn't access GPU resources!!! => we do it the hard way (CPU)");
            fillBlankPixels(null, task, m_currentfile, rawDataManager, maskTolerance, neighborRange, maxToleranceInclinaison, redondancyAreas);
            return;
		}

		// Every device buffer gets the larger of destination and source pixel counts, padded by
		// correctGlobalSize with 32, so one size serves all buffers and the kernel range.
		int originalDataSize = hGPUManager.correctGlobalSize(32, Math.max(destImgSize, srcImgSize) );
		
        CLContext context = hGPUManager.getContext();
        CLCommandQueue queue = hGPUManager.getCommandQueue();
        
        CLBuffer<IntBuffer> originalRowIdsBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		IntBuffer buffInt = originalRowIdsBuffer.getBuffer() ;
		for( int i=0; i<destImgSize; i++)
				buffInt.put(originalRowIds[i]);
			buffInt.rewind();
        
        CLBuffer<IntBuffer> originalColIdsBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		buffInt = originalColIdsBuffer.getBuffer() ;
		for( int i=0; i<destImgSize; i++)
				buffInt.put(originalColIds[i]);
			buffInt.rewind();
        
         CLBuffer<IntBuffer> originalBytesBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		buffInt = originalBytesBuffer.getBuffer() ;
		for( int i=0; i<srcImgSize; i++)
				buffInt.put(originalBytes[i]);
			buffInt.rewind();
        
        CLBuffer<IntBuffer> originalRGBsBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		if( originalRGBs != null )
        {
            buffInt = originalRGBsBuffer.getBuffer() ;
            for( int i=0; i<srcImgSize; i++)
                    buffInt.put(originalRGBs[i]);
                buffInt.rewind();
        }

		CLBuffer<IntBuffer> pointCloudMaskBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_WRITE);
		buffInt = pointCloudMaskBuffer.getBuffer() ;
            for( int i=0; i<destImgSize; i++)
                    buffInt.put(pointCloudMask[i] ? 1 : 0);
                buffInt.rewind();
		
         CLBuffer<IntBuffer> bytesBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_WRITE);
		 buffInt = bytesBuffer.getBuffer() ;
            for( int i=0; i<destImgSize; i++)
                    buffInt.put(bytes[i]);
                buffInt.rewind();

         CLBuffer<IntBuffer> RGBsBuffer	= context.createIntBuffer(originalDataSize, RvGPUManager.READ_WRITE);
		 if( RGBs != null )
         {
            buffInt = RGBsBuffer.getBuffer() ;
            for( int i=0; i<destImgSize; i++)
                    buffInt.put(RGBs[i]);
                buffInt.rewind();
         }
		
		if (task != null) {
			taskProgressSoFar = task.getTaskProgress();
			taskProgressSoFarDouble = taskProgressSoFar;
			taskProgressSoFarDouble += (double) remainingProgress * dedicatedProgressRange;
			if (taskProgressSoFar != (int) taskProgressSoFarDouble) {
				taskProgressSoFar = (int) (taskProgressSoFarDouble);
                task.setPercent(taskProgressSoFar);
                m_currentfile.setProgress(taskProgressSoFar);
			}
		}


        updateProgress( task,false, 0, (double) remainingProgress* dedicatedProgressRange * ProgressRangeDedicatedTo_redontancyArea ,"Remplissage de pixels - préparation",m_currentfile);

        CLProgram program = null;
        try {
            program = context.createProgram( PTXConverter.class.getResourceAsStream("GPU_PTXConverter.cl")   );
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // program stays null if the resource cannot be read, so this call depends on the kernel
        // file being present.
        program.build("-cl-mad-enable");
        
        int ctr=0;
        final CLKernel kernel = program.createCLKernel("fillBlankPixels_OLD");

		// Argument order must match the kernel signature in GPU_PTXConverter.cl.
		kernel.setArg( ctr++, originalRowIdsBuffer	);
		kernel.setArg( ctr++, originalColIdsBuffer	);
		kernel.setArg( ctr++, originalBytesBuffer	);
		kernel.setArg( ctr++, originalRGBsBuffer	);
		kernel.setArg( ctr++, utilHeight );
		kernel.setArg( ctr++, width );
		kernel.setArg( ctr++, height );
		kernel.setArg( ctr++, imWidthInPTX );
		kernel.setArg( ctr++, imHeightInPTX );
		kernel.setArg( ctr++, neighborRange );
		kernel.setArg( ctr++, maskTolerance );
		kernel.setArg( ctr++, (float)maxToleranceInclinaison );
		kernel.setArg( ctr++, (originalRGBs!=null) && (RGBs!=null) ? 1 : 0 );
		kernel.setArg( ctr++, pointCloudMaskBuffer );
		kernel.setArg( ctr++, bytesBuffer );
		kernel.setArg( ctr++, RGBsBuffer );

        queue.putWriteBuffer(originalRowIdsBuffer, false);
        queue.putWriteBuffer(originalColIdsBuffer, false);
        queue.putWriteBuffer(originalBytesBuffer, false);
        queue.putWriteBuffer(originalRGBsBuffer, false);
        queue.putWriteBuffer(pointCloudMaskBuffer, false);
        queue.putWriteBuffer(bytesBuffer, false);
        queue.putWriteBuffer(RGBsBuffer, false);

        queue.put1DRangeKernel(kernel, 0, originalDataSize, 0);

		
        // Blocking reads ensure the host buffers hold kernel results before they are copied back.
        queue.putReadBuffer(pointCloudMaskBuffer, true);
        queue.putReadBuffer(bytesBuffer, true);
        queue.putReadBuffer(RGBsBuffer, true);
		queue.finish();
		
		buffInt = pointCloudMaskBuffer.getBuffer();
		buffInt.rewind();
		for( int i=0; i<destImgSize; i++)
			pointCloudMask[i] = buffInt.get()==1;
    
		buffInt = bytesBuffer.getBuffer();
		buffInt.rewind();
		for( int i=0; i<destImgSize; i++)
			bytes[i] = (byte) buffInt.get();

		if( originalRGBs != null && RGBs != null )
        {
			buffInt = RGBsBuffer.getBuffer();
			buffInt.rewind();
			for( int i=0; i<destImgSize; i++)
				RGBs[i] = buffInt.get();
		}

		hGPUManager.release();
		
        updateProgress(task, true, taskProgressSoFar_Initial, (double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_BlankPixelSearch, "Remplissage de pixels", m_currentfile);
        
        RvMemoryUtil.writeTimespan("fillBlankPixels_UsingGPU",starttime);
        
		if (task != null) {
			int taskProgressSoFar_Final = task.getTaskProgress();
			int i= taskProgressSoFar_Final - taskProgressSoFar_Initial ; //just a dummy usage
		}
	}
    
    /**
     * Fills empty destination pixels inside the used rows from the source buffers. A
     * RvPanoMappingGrid of 500 rows gives a cheap extrapolated source position per pixel; grid
     * columns touching an overlap area use per-pixel getOriginalCoords instead. Pixels filled next
     * to mapped pixels join the point-cloud mask. The reporter receives up to 0.20 during the
     * overlap scan, then 0.80 times processed pixels over total.
     */
    public static void fillBlankPixels(Consumer<Double> progressReporter, RvTask task, ImportFileObject currentfileObject
            , RawDataManager rawDataManager
            , int maskTolerance, int neighborRange, double maxToleranceInclinaison
            , List<Points.Point2i> redondancyAreas) 
    {       
        
        long startTime = Calendar.getInstance().getTimeInMillis();
        
        double progressRangeDedicatedTo_redontancyArea =  0.20f;
        double progressRangeDedicatedTo_BlankPixelSearch = 0.80f;

        int taskProgressSoFar = 0;
        if (task != null) {
            taskProgressSoFar = task.getTaskProgress();
        }
        //to restore progress
        int taskProgressSoFar_Initial = taskProgressSoFar;
        double taskProgressSoFarDouble = taskProgressSoFar;
        float remainingProgress = 100 - taskProgressSoFar;

        int utilHeight = rawDataManager.utilHeight;

        int width = rawDataManager.widthDestination;
        int height = rawDataManager.heightDestination;
        int imWidthInPTX = rawDataManager.widthOriginal;
        int imHeightInPTX = rawDataManager.heightOriginal;
        
        int[] originalRowIds = rawDataManager.originalRowIds;
        int[] originalColIds = rawDataManager.originalColIds;

        int maxHeight = utilHeight;
        
        int mappingGridSizeV = 500;
        
        
        RvPanoMappingGrid mappingGridMgr = new RvPanoMappingGrid( mappingGridSizeV
                                , width, height, utilHeight
                                , imWidthInPTX, imHeightInPTX, originalRowIds, originalColIds
                                , maskTolerance,maxToleranceInclinaison);
        // Adjusts the grid to the source width before it is queried.
        mappingGridMgr.adjustMappingGrid(imWidthInPTX);
       Points.Point3i[][] mappingGrid = mappingGridMgr.getMappingGrid();
       // Grid rows below a tenth of the grid height are left out of the overlap scan, e.g. 50 of
       // 500.
       int iVmin = mappingGridSizeV / 10;
       
       // box to work Greedy for
        int mappingGridSizeH = 2* mappingGridSizeV;
        
        // One flag per grid column (twice the row count); a true flag sends every pixel of that
        // column to the per-pixel search.
        boolean[] mappingGridColumnsForGreedySearch = new boolean[2*mappingGridSizeV];
        for(int iH=0; iH<mappingGridColumnsForGreedySearch.length; iH++)
            mappingGridColumnsForGreedySearch[iH]=false;
      
      double progressReporterIncr =0;
      long ctr = 0;
      
      if( ( redondancyAreas != null) && (redondancyAreas.size() > 0) )
      {
         
        int nbtotalprogress = mappingGridSizeH * mappingGridSizeV * redondancyAreas.size();
          for( Points.Point2i redond : redondancyAreas )
          {
              int startCol = redond.x;
              int nbColumns = redond.y;
              
            for( int iH=0; iH<mappingGridSizeH; iH++ )
            {
                boolean bFound = false;
                for( int iV=iVmin; iV<mappingGridSizeV; iV++ )
                {
                    ctr++;
                    
                    if (progressReporter!=null) {
                        progressReporterIncr = (progressRangeDedicatedTo_redontancyArea * ctr / nbtotalprogress);
                        progressReporter.accept(progressReporterIncr);
                    }
                    
                    Points.Point3i originalCoords = mappingGrid[  iH                       ][iV];
                    // The right neighbour wraps around the seam; normally it has the smaller
                    // source column, as column ids are mirrored.
                    Points.Point3i originalCoordsDroite = mappingGrid[  (iH+1)%mappingGridSizeH ][iV];
                    if( originalCoords != null && originalCoordsDroite != null
                         )
                    {
                        int origCol = originalCoords.x;
                        int origColDroite = originalCoordsDroite.x;
                        // Handles the seam. Example with width 10000: column 10 and right
                        // neighbour 9990 make the neighbour -10, then both are shifted up to 10010
                        // and 9990.
                        if( origColDroite > origCol )
                           origColDroite -= imWidthInPTX;
                        if( origColDroite < 0 )
                        {
                           origColDroite += imWidthInPTX;
                           origCol += imWidthInPTX;
                        }                            

                        // A grid column is marked when the overlap start lies between the two
                        // source columns, or when the overlap run covers the right neighbour's
                        // column.
                        if (  ( (startCol >= origColDroite) && ( startCol <= origCol ) )
                                || ( ( startCol <= origColDroite ) && ( startCol+nbColumns >= origColDroite) )
                                        )
                        {
                            mappingGridColumnsForGreedySearch[iH] = true;
                            bFound = true;
                            break;
                        }
                    }    
                    if( bFound )
                        break;
                }
            }
          }
       }              

        
      if (progressReporter!=null)
          progressReporter.accept(progressRangeDedicatedTo_redontancyArea);
        
        boolean[] pointCloudMask = rawDataManager.pointCloudMask;

        byte[] originalBytes = rawDataManager.bufferGreyOriginal;
        byte[] bytes = rawDataManager.bufferGreyDestination;

        int[] originalRGBs = rawDataManager.bufferRgbOriginal;
        int[] RGBs = rawDataManager.bufferRgbDestination;

        
        
        int iRowDest, iColDest;
        int nbtotalcol = width * maxHeight;
        
        int nbColRead=0;
        
        
        if (task != null)
            taskProgressSoFar_Initial = task.getTaskProgress();
        
         // Only rows above utilHeight are visited; nbColRead counts pixels, not columns.
         for( iColDest=0; iColDest<width; iColDest++ )
         for( iRowDest=0; iRowDest<maxHeight; iRowDest++ )
         {
            
            //coordinates in the mapping grid
            float gridCol = mappingGridMgr.destinationColumnToGridColumn(iColDest);
            int iGridCol = (int) gridCol;
            if (mappingGridColumnsForGreedySearch[iGridCol])
            {
                processBlankPixelGreedily( iRowDest, iColDest, utilHeight, width, height, imWidthInPTX, imHeightInPTX, pointCloudMask, originalRowIds, originalColIds, originalBytes, bytes, originalRGBs, RGBs , neighborRange, maskTolerance, maxToleranceInclinaison);
            } else 
            {
                processBlankPixelWithMappingGrid( iRowDest, iColDest
                                                , utilHeight, width, height
                                                , imWidthInPTX, imHeightInPTX
                                                , pointCloudMask
                                                , originalRowIds, originalColIds
                                                , originalBytes, bytes
                                                , originalRGBs, RGBs
                                                , mappingGridMgr
                                                , neighborRange, maskTolerance);
            }
            nbColRead++;            
            if (progressReporter!=null) {
                progressReporterIncr = (progressRangeDedicatedTo_BlankPixelSearch * nbColRead / nbtotalcol);
                progressReporter.accept(progressReporterIncr);
            }
            
         }
        
        RvMemoryUtil.writeTimespan("fillBlankPixels", startTime);
    }
    
    
            
    /**
     * A pixel counts as empty when its grey byte is 0 and it is not in the mask; it then takes
     * grey and colour from the source position given by RvPanoMappingGrid.getOriginalCoords.
     */
    private static void processBlankPixelGreedily( int iRow, int iCol, int utilHeight
            , int width, int height
            , int imWidthInPTX, int imHeightInPTX
            , boolean[] pointCloudMask
            , int[] originalRowIds, int[] originalColIds
            , byte[] originalBytes, byte[] bytes
            , int[] originalRGBs, int[] RGBs
            , int neighborRange, int maskTolerance, double maxToleranceInclinaison )
    {
        
        int valGrey = bytes[ iRow*width + iCol  ];
        if( valGrey == 0 && !pointCloudMask[iRow*width + iCol] )  // UNE ZONE VIDE
        {
            Points.Point3i originalCoords = RvPanoMappingGrid.getOriginalCoords( iRow, iCol, imWidthInPTX, imHeightInPTX, width, height, utilHeight
                    , originalRowIds, originalColIds,  maskTolerance, maxToleranceInclinaison);
           
            if( originalCoords != null )
            {
               // One wrap into range and a clamp for the row. Example with width 10000: column -3
               // becomes 9997, read from mirrored column 10000 - 1 - 9997 = 2.
               int col = originalCoords.x;
               if( col < 0 )
                  col += imWidthInPTX;
               if( col < 0 )
                   Rvlog.logger.info("processBlankPixelGreedily : colonne ("+col+") est inférieure à 0");
               if( col >= imWidthInPTX )
                  col -= imWidthInPTX;
               if( col >= imWidthInPTX )
                   Rvlog.logger.info("processBlankPixelGreedily : colonne ("+col+") est supérieure à la largeur de l'image (" + imWidthInPTX+")");
            
               int row = originalCoords.y;
               if( row < 0 )
                  row = 0;
               if( row >= imHeightInPTX )
                  row = imHeightInPTX - 1;

               bytes[ iRow*width + iCol ] = originalBytes[  (row	* imWidthInPTX) + (imWidthInPTX - 1 - col    )   ];
               if( RGBs != null )
                  RGBs[ iRow*width + iCol  	  ] = originalRGBs [  (row	* imWidthInPTX) + (imWidthInPTX - 1 - col 	 ) ];

               boolean bVeryCloseToAPointOfTheCloud = false;
               // The filled pixel joins the mask when a mapped pixel lies within neighborRange
               // rows in its column, or otherwise within neighborRange columns in its row.
               for( int n=-neighborRange; n<=neighborRange; n++ )
               {
                  int rw = iRow+n;
                  if( rw < height && rw >= 0 && n != 0 )
                  {
                     if( originalRowIds[rw*width + iCol] != -1 )
                     {
                        bVeryCloseToAPointOfTheCloud = true;
                        break;
                     }
                  }
               }
               if( !bVeryCloseToAPointOfTheCloud )
               {
                  for( int n=-neighborRange; n<=neighborRange; n++ )
                  {
                     int c = iCol+n;
                     if( c < width && c >= 0 && n != 0 )
                     {
                        if( originalRowIds[iRow*width + c] != -1 )
                        {
                           bVeryCloseToAPointOfTheCloud = true;
                           break;
                        }
                     }
                  }
               }
               if( bVeryCloseToAPointOfTheCloud )
                  pointCloudMask[iRow * width + iCol] = true;
            }
         }        
    }
    
    /**
     * Same filling as the greedy variant, but the source position comes from the mapping grid's
     * extrapolation.
     */
    private static void processBlankPixelWithMappingGrid( int iRow, int iCol, int utilHeight
            , int width, int height
            , int imWidthInPTX, int imHeightInPTX
            , boolean[] pointCloudMask
            , int[] originalRowIds, int[] originalColIds
            , byte[] originalBytes, byte[] bytes
            , int[] originalRGBs, int[] RGBs
            , RvPanoMappingGrid mappingGrid
            , int neighborRange, int maskTolerance )
    {
        
        int valGrey = bytes[ iRow*width + iCol  ];
        if( valGrey == 0 && !pointCloudMask[iRow*width + iCol] )  // UNE ZONE VIDE
        {
            Points.Point3i extrapolatedCoords = mappingGrid.getExtrapolatedCoords(iRow, iCol);
           
            if( extrapolatedCoords != null )
            {
                int col = extrapolatedCoords.x;
               if( col < 0 )
                  col += imWidthInPTX;
               if( col < 0 )
                   Rvlog.logger.info("processBlankPixelWithMappingGrid : colonne ("+col+") est inférieure à 0");
               if( col >= imWidthInPTX )
                  col -= imWidthInPTX;
               if( col >= imWidthInPTX )
                   Rvlog.logger.info("processBlankPixelWithMappingGrid : colonne ("+col+") est supérieure à la largeur de l'image (" + imWidthInPTX+")");
            
               int row = extrapolatedCoords.y;
               if( row < 0 )
                  row = 0;
               if( row >= imHeightInPTX )
                  row = imHeightInPTX - 1;

               bytes[ iRow*width + iCol ] = originalBytes[  (row	* imWidthInPTX) + (imWidthInPTX - 1 - col    )   ];
               if( RGBs != null )
                  RGBs[ iRow*width + iCol  	  ] = originalRGBs [  (row	* imWidthInPTX) + (imWidthInPTX - 1 - col 	 ) ];

               // A pixel framed by mapped pixels above and below within maskTolerance joins the
               // mask directly; otherwise the same neighbour test as the greedy variant decides.
               if( !isAssimilatedToAPointOfTheCloud( iRow, iCol, width, height, utilHeight, originalColIds, maskTolerance) )
                {
                    boolean bVeryCloseToAPointOfTheCloud = false;
                    for( int n=-neighborRange; n<=neighborRange; n++ )
                    {
                       int rw = iRow+n;
                       if( rw < height && rw >= 0 && n != 0 )
                       {
                          if( originalRowIds[rw*width + iCol] != -1 )
                          {
                             bVeryCloseToAPointOfTheCloud = true;
                             break;
                          }
                       }
                    }
                    if( !bVeryCloseToAPointOfTheCloud )
                    {
                       for( int n=-neighborRange; n<=neighborRange; n++ )
                       {
                          int c = iCol+n;
                          if( c < width && c >= 0 && n != 0 )
                          {
                             if( originalRowIds[iRow*width + c] != -1 )
                             {
                                bVeryCloseToAPointOfTheCloud = true;
                                break;
                             }
                          }
                       }
                    }
                    if( bVeryCloseToAPointOfTheCloud )
                       pointCloudMask[iRow * width + iCol] = true;
                }
               else {
                  pointCloudMask[iRow * width + iCol] = true;
               }
            }
         }        
    }
    
    
    /**
     * Checks downward first and returns false without looking upward when nothing is found below.
     */
    private static boolean isAssimilatedToAPointOfTheCloud(int iRow, int iCol, int width, int height, int utilHeight, int[] originalColIds, int maskTolerance) {
        boolean bFoundUp = false;
        boolean bFoundDown = false;
        // true only when a mapped pixel lies within maskTolerance rows on both sides of the
        // column. Example with tolerance 2: row 10 needs a mapped pixel in row 11 or 12 and in row
        // 9 or 8.
        for( int stepTolerance=1; stepTolerance<=maskTolerance; stepTolerance++ )
        {
           if( iRow+stepTolerance < height && originalColIds[(iRow+stepTolerance)*width + iCol] != -1 )
           {
              bFoundDown = true;
              break;
           }
        }
        if( !bFoundDown )
           return false;

        for( int stepTolerance=1; stepTolerance<=maskTolerance; stepTolerance++ )
        {
           if( iRow-stepTolerance >= 0 && originalColIds[(iRow-stepTolerance)*width + iCol] != -1 )
           {
              bFoundUp = true;
              break;
           }
        }
        
        return bFoundUp;        
    }
    
         /**
          * Finds runs of source columns whose projected points often land on already-mapped
          * destination pixels, returned as (start column, length). Each column is judged with its
          * right neighbour; the last column only serves as a neighbour.
          */
         public static ArrayList<Points.Point2i> getRedondancyAreas( int[] nbPointsPerColumn, int[] nbRedondanciesPerColumn )
         {
            float redondancyRatioThreshold = 0.3f;
            int nbColMinThreshold = 5;

            boolean insideARecouvrement = false;
            
            ArrayList<Points.Point2i> lesZonesDeRecouvrement = new ArrayList<>();
            Points.Point2i recouvrement=null;
            
            // With zero or one column the loop does not run and an empty list is returned.
            int totalcolumns = nbRedondanciesPerColumn.length-1;
            int nbcolumnsread=0;

            for( int iCol=0; iCol<totalcolumns; iCol++ )
            {
               nbcolumnsread++;
               
               int redondancies = (nbRedondanciesPerColumn[iCol] + nbRedondanciesPerColumn[iCol+1]);
               int nbPoints = (nbPointsPerColumn[iCol] + nbPointsPerColumn[iCol+1]);
               int nbUtilPoints = nbPoints - redondancies;

               // A column is an overlap when it has its own overlap hits and the pair's hits
               // exceed 0.3 times the pair's other points. Example: 40 hits among 150 points
               // leaves 110, threshold 33, so 40 counts.
               if( nbRedondanciesPerColumn[iCol] > 0 && (redondancies > redondancyRatioThreshold*nbUtilPoints) )
               {
                  //it takes note of the column and the width of the overlap zone
                  if( !insideARecouvrement )
                  {	
                     recouvrement = new Points.Point2i();
                     recouvrement.x = iCol;
                     recouvrement.y = 0;
                     lesZonesDeRecouvrement.add(recouvrement);
                     insideARecouvrement = true;
                  }
                  // Consecutive overlap columns extend the current run; a non-overlap column ends
                  // it.
                  recouvrement.y = recouvrement.y + 1; 
               }
               else
                  insideARecouvrement = false;
            }

            ArrayList<Points.Point2i> lesZonesDeRecouvrementRetenues = new ArrayList<>();
            for( Points.Point2i recouv : lesZonesDeRecouvrement )
            {
               // Only runs longer than 5 columns are kept, i.e. at least 6.
               if( recouv.y > nbColMinThreshold )
                  lesZonesDeRecouvrementRetenues.add(recouv);
            }
            return lesZonesDeRecouvrementRetenues;
         }             
    
	
}
