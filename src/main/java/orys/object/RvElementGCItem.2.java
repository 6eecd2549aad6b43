package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import cache.DataHandle;
import cache.DataSource;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import orys.orga.RvAlgoDAC;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvDUS;

import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;
import tuples.Points;
import tuples.Vectors;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * RvElementGCItem is the Java class that represents a GC element (indications plates, signs, dividing lines)
 *
 * @see RvDEItem
 */
public abstract class RvElementGCItem extends RvDEItem
{

    // Best visible locator names
    protected List<String>                  m_bestVisibleLocatorNames = null;

    // Theoric data
    protected RvConfigurationManager    m_theoricDataManager      = new RvConfigurationManager();
    // Detection (fit algorithm) data
    protected RvConfigurationManager    m_fitAlgoDataManager      = new RvConfigurationManager();
    /**
     * Read by realDataCreationMode, which reports manual mode (0) when this is set and PROCESSED
     * is not "1".
     */
    protected boolean                       m_realDataAvailable       = false;
    // Position and radial positioning references
    protected RvCartesianSystem             m_theoricCartesian;


    public String isDetectedString()
    {
        String res ="";
        //
        if (isDetected())
        {
            res = "Détecté";
        }
        else
        {
            res = "Non détecté";
        }

        return res;
    }

    public int fitAlgoStructureComplianceFlag()
    {
        // -1 means no flag, for which fitAlgoStructureComplianceFlagStr gives an empty string.
        // Only 0 ("NC") and 1 ("C") get a label.
        return -1;
    }

    @Reflect
    public String fitAlgoStructureComplianceFlagStr()
    {
        String res ="";
        //
        switch (fitAlgoStructureComplianceFlag())
        {
            case 0:
                res = "NC";
                break; 
            case 1:
                res = "C";
                break; 
            default:
                res = "";
                break;
        }

        return res;
    }

    @Reflect
    public int realDataCreationMode()
    {
        // -1 means no real data, 0 manual, 1 automatic. The PROCESSED flag wins over
        // m_realDataAvailable, and only an item equal to the string "1" counts.
        int dataCreationMode = -1;
        //
        if ((m_fitAlgoDataManager!=null)&&(m_fitAlgoDataManager.containsConfigurationItem("PROCESSED"))&&(m_fitAlgoDataManager.getConfigurationItem("PROCESSED").equals("1")))
        {
          dataCreationMode = 1;
        }
        else if (m_realDataAvailable)
        {
          dataCreationMode = 0;
        }

        return dataCreationMode;
    }

    @Reflect
    public String realDataCreationModeStr()
    {
        String res="";
        switch (realDataCreationMode())
        {
            case 0:
                res = "MANUEL";
                break; 
            case 1:
                res = "AUTO";
                break;
            default:
                res = "AUCUN";
                break;
        }


        return res;
    }

    public boolean fitAlgoProcessed()
    {
        if ((m_fitAlgoDataManager.containsConfigurationItem("PROCESSED"))&&(m_fitAlgoDataManager.getConfigurationItem("PROCESSED").equals("1")))
        {
            return true;
        }
        return false;
    }


    public RvGenericBoxItem getBoundingGeometry()
    {
        RvBoundingRectangleManager boundingRectangleMgr = getBoundingRectangleManager();
        if (boundingRectangleMgr == null)
        {
            return null;
        }

        // Half thickness along N, so the box is 0.4 thick. For example, lengths U = 2.0 and V =
        // 0.5 give half lengths 1.0, 0.25 and 0.2.
        double demiEpaisseur = 0.2;

        double halfLenghtN = demiEpaisseur;
        double halfLengthU = 0.5 * boundingRectangleMgr.boundingRectangleLengthU;
        double halfLengthV = 0.5 * boundingRectangleMgr.boundingRectangleLengthV;

        RvGenericBoxItem box = RvGenericBoxItem.createBox(getTheoricCartesian(), getRelatedProject(), halfLengthU, halfLengthV, halfLenghtN, "", overridenTransparency(), false, false, false, false, false);

        return box;

    }


    public RvBoundingRectangleManager getBoundingRectangleManager()
    {
        RvConfigurationManager theoricDataMgr = theoricDataManager();

        List<Points.Point3d> theoBoundingRectangle = theoricBoundingRectangle();
        // With no theoric rectangle there is no manager, and callers get null.
        if (theoBoundingRectangle == null)
            return null;

        RvBoundingRectangleManager resultMgr = new RvBoundingRectangleManager();
        resultMgr.boundingRectangle = theoBoundingRectangle;

        // On recupere la longueur et largeur du bounding box theorique
        String boundingRectangleLengthUStr = getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH U");
        String boundingRectangleLengthVStr = getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH V");

        // A missing length key leaves the manager's own value; a non-numeric value throws
        // NumberFormatException.
        if (boundingRectangleLengthUStr != null)
            resultMgr.boundingRectangleLengthU       = Double.parseDouble(boundingRectangleLengthUStr);
        if (boundingRectangleLengthVStr != null)
            resultMgr.boundingRectangleLengthV       = Double.parseDouble(boundingRectangleLengthVStr);


        // Texture coordinates of the four corners
        ArrayList<Points.Point2f> boundingRectTexCoord = new ArrayList<>();
        {
            // One texture coordinate per corner, in the same order as the four parsed corners.
            boundingRectTexCoord.add(new Points.Point2f( 0,  0));
            boundingRectTexCoord.add(new Points.Point2f( 0,  1));
            boundingRectTexCoord.add(new Points.Point2f( 1,  1));
            boundingRectTexCoord.add(new Points.Point2f( 1,  0));
        }
        resultMgr.boundingRectangleTextureCoords = boundingRectTexCoord;

        setAttachedDataPaths(resultMgr);
        return resultMgr;
    }

    protected void setAttachedDataPaths(@NotNull RvBoundingRectangleManager resultMgr)
    {
        setAttachedDataPaths(1, resultMgr);
    }


    protected void setAttachedDataPaths(int displaySide, @NotNull RvBoundingRectangleManager resultMgr)
    {
        RvConfigurationManager theoricDataMgr = theoricDataManager();

        boolean bIsTransient = RvDE.isTransient(this);

        Path textureRootPath = getTextureRootPath();

        // Side specific key first, then the generic key for the default sides
        boolean bWithBoundingTexture = "1".equals(theoricDataMgr.getString("WITH BOUNDING TEXTURE"+displaySide, ""));
        if ((!bWithBoundingTexture)&&((displaySide == 1)||(displaySide == -1)))
            bWithBoundingTexture = "1".equals(theoricDataMgr.getString("WITH BOUNDING TEXTURE", ""));
        String boundingTextureFn = (bWithBoundingTexture) ? theoricDataMgr.getString("BOUNDING TEXTURE FILENAME", null) : null;
        if (boundingTextureFn != null)
        {
            Path rootPath =  bIsTransient ? textureRootPath : textureRootPath.resolve(attachedFileName()).resolve(boundingTextureFn);
            Path subPathAndName = bIsTransient ? Paths.get("ATTACHEDFILES").resolve(attachedFileName()).resolve(boundingTextureFn) : null;

            resultMgr.setBoundingTexturePaths(rootPath, subPathAndName);
        }

        // Same side-specific then generic lookup as for the texture above.
        boolean bWithBoundingPointBuffer = "1".equals(theoricDataMgr.getString("WITH BOUNDING POINT BUFFER"+displaySide, ""));
        if ((!bWithBoundingPointBuffer)&&((displaySide == 1)||(displaySide == -1)))
            bWithBoundingPointBuffer = "1".equals(theoricDataMgr.getString("WITH BOUNDING POINT BUFFER", ""));
        String boundingPointBufferFn = (bWithBoundingPointBuffer) ? theoricDataMgr.getString("BOUNDING POINT BUFFER FILENAME", null) : null;
        if (boundingPointBufferFn != null)
        {
            Path rootPath =  bIsTransient ? textureRootPath : textureRootPath.resolve(attachedFileName()).resolve(boundingPointBufferFn);
            Path subPathAndName = bIsTransient ? Paths.get("ATTACHEDFILES").resolve(attachedFileName()).resolve(boundingPointBufferFn) : null;

            resultMgr.setBoundingPointBufferPaths(rootPath, subPathAndName);
        }
    }


    @Override
    public Path getTextureRootPath()
    {
        if (RvDE.isTransient(this))
        {
            return getTransientPath();
        }

        if (m_project==null)
        {
            Rvlog.logger.debug("Item "+getName()+" is attached to no project (not allowed)");
            return null;
        }

        return Paths.get(m_project.getDE().DEDirectory());
    }



    public ImageResource getBoundingRectangleResource(int displaySide)
    {
        RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(displaySide);
        return (mgrBR == null)?null:mgrBR.getBoundingRectangleResource();
    }

    public ImageResource getBoundingPointResource(int displaySide)
    {
        RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(displaySide);
        return (mgrBR == null)?null:mgrBR.getBoundingPointResource();
    }


    private final static DataSource<Long, BufferedImage> NULL_SRC;
    private DataHandle<BufferedImage> nullHandle()
    {
        return NULL_SRC.createHandle(id());
    }


    public List<Points.Point3d> theoricBoundingRectangle()
    {
        String boundingRectangleStr = getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE");
        if (boundingRectangleStr == null)
            return null;

        // Four corners stored as "-x z y" triplets
        List<Points.Point3d> theoBoundingRectangle = new ArrayList<Points.Point3d>();
        // The stored string is read as four corners of three numbers each, in the "-x z y" order
        // that updateTheoricDataManager writes. Each corner is rebuilt as (-first, third, second),
        // so "1 2 3 ..." gives the point (-1, 3, 2). Fewer than twelve tokens throw an index
        // exception, a doubled space gives an empty token that fails to parse, and tokens past the
        // twelfth are ignored.
        String tmpSplit[] = boundingRectangleStr.trim().split(" ");
        int ctr = 0;

        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;
        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;
        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;
        theoBoundingRectangle.add(new Points.Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
        ctr += 3;

        return theoBoundingRectangle;
    }


    public boolean withBoundingPointBuffer()
    {
        RvConfigurationManager mgr = theoricDataManager();

        // Only the generic key is read, and only the exact string "1" gives true. The
        // side-specific keys used by setAttachedDataPaths are not looked at here.
        if (!mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER"))
            return false;

        String str = (String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER");

        if (str.equals("1"))
            return true;

        return false;

    }



    public boolean withBoundingTexture()
    {
        RvConfigurationManager mgr = theoricDataManager();

        if (!mgr.containsConfigurationItem("WITH BOUNDING TEXTURE"))
            return false;

        String str = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE");

        if (str.equals("1"))
            return true;

        return false;

    }


    public String textureDirectory()
    {
        String str = (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY");
        return str;
    }



    public String boundingTextureFilename()
    {
        String str = (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME");
        return str;
    }


    public String boundingPointBufferFilename()
    {
        String str = (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME");
        return str;
    }


    public RvCartesianSystem theoricBoundingCartesian()
    {
        String str = getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
        if (str == null)
            return null;

        RvCartesianSystem cartesian = new RvCartesianSystem();

        cartesian.setFromString(str);

        return cartesian;
    }

    public List<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr)
    {
        // Without a theoric cartesian there is no position to search from, so null is returned
        // rather than an empty list.
        if (m_theoricCartesian==null)
            return null;

        RvSiteStructure structure = getRelatedSiteStructure();

        // Restrict the search to the item's own local when it is known
        ArrayList<String> listeDesLocaux = null;
        String myLocal = (String) getMetadata("local");

        // Without "local" metadata, null is passed as the list of locals.
        if (myLocal!=null)
        {
            listeDesLocaux = new ArrayList<String>();
            listeDesLocaux.add(myLocal);
        }

        List<String> bestVisibleLocatorNames = RvAlgoDAC.getBestVisibleLocators(getName(), new Points.Point3f(getTheoricCenter()),
                                                                                     new Vectors.Vector3f(getTheoricAxisZ()), listeDesLocaux, nbMaxLocatorsAllowed, structure, messageMgr);

        return bestVisibleLocatorNames;
    }


    public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper, boolean bFireEvent)
    {
        List<Points.Point3d> theoricBoundingRectangle = helper.theoricBoundingRectangle;
        String str = "";

        double precision = 1000;
        // Corners and lengths are only written when the helper holds a rectangle; otherwise the
        // stored ones stay.
        if (theoricBoundingRectangle != null)
        {
            for (Points.Point3d P : theoricBoundingRectangle)
            {
                // Rounded to the millimetre
                double x = Math.round(P.x*precision)/precision;
                double y = Math.round(P.y*precision)/precision;
                double z = Math.round(P.z*precision)/precision;
                // This is the inverse of the parsing in theoricBoundingRectangle, so the two must
                // change together. For example, P = (1.23456, 2, 3) is written as "-1.235 3.0 2.0"
                // and read back as (1.235, 2, 3).
                String strP = -x + " " + z  + " " + y ;

                if (str.equals(""))
                    str = strP;
                else
                    str += " " + strP;
            }

            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE", str);

            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U", String.valueOf(helper.boundingRectangleWidth));
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V", String.valueOf(helper.boundingRectangleHeight));
        }
        // The flags are only ever set to "1" here, never cleared, so a later run without a texture
        // keeps the earlier filename.
        if ((helper.textureDirectory != null)&&(helper.boundingTextureFilename != null))
        {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE", "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME", helper.boundingTextureFilename);
        }
        if ((helper.textureDirectory != null)&&(helper.boundingPointBufferFilename != null))
        {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER", "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME", helper.boundingPointBufferFilename);
        }
        RvCartesianSystem theoBoundingCartesian = helper.adjustedPlaneCartesian;
        if (theoBoundingCartesian != null)
        {
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN", theoBoundingCartesian.getAsString());
        }

        if (bFireEvent)
        {
            fireEventSpecificDataModified(false);
        }
        setDateModified(new Date(), bFireEvent);
    }

    public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager)
    {
        RvConfigurationManager detectionEntryParamManager = new RvConfigurationManager();

        // HELPERS
        RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(null);
        // The helper is stored before it is filled; the same object is filled below, so the stored
        // entry ends up with the final values.
        detectionEntryParamManager.setConfigurationItem("HELPER", helper);

        helper.itemKey = getName();

        helper.searchAreaThickness = RvDUS.searchAreaThickness;
        helper.localNormalCalculationNbPointsMin = RvDUS.localNormalCalculationNbPointsMin;
        helper.colorDeviationNeighborhoodRangeInGrid = RvDUS.colorDeviationNeighborhoodRangeInGrid;
        helper.colorDeltaAllowed = RvDUS.colorDeltaAllowed;
        helper.colorDeviationAllowed = RvDUS.colorDeviationAllowed;
        helper.intensityAdjustPercentThreshold = RvDUS.intensityAdjustPercentThreshold;
        helper.saveAlgoStepResults = RvDUS.saveIntermediaryResults;
        helper.boundingRectangleMinSize = RvDUS.boundingRectangleMinSize;
        // Spatial indexing helpers already loaded for the opened projects
        helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());

        helper.precisionTexture = RvDUS.precisionTextureWhenHighQuality;

        helper.setTheoricCartesian(new RvCartesianSystem(m_theoricCartesian));

        helper.setSearchCartesian(m_theoricCartesian, getRelatedProject());

        helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;

        double theoricLengthU = theoricLengthU();
        double theoricLengthV = theoricLengthV();
        double theoricLengthN = theoricLengthN();

        // Zero lengths are only logged; the helper still receives them.
        if ((theoricLengthU==0)||(theoricLengthV==0))
        {
            Rvlog.logger.error("PB => theoricLengthU = "+theoricLengthU+" and theoricLengthV = "+theoricLengthV+" for item "+getName());
        }

        helper.theoricLengthU = theoricLengthU;
        helper.theoricLengthV = theoricLengthV;
        helper.theoricLengthN = theoricLengthN;

        // Algorithm results and textures go to the item's own directory
        Path outputDir = Paths.get(m_project.getDE().DEDirectory(), Long.toString(id()));
        helper.algoResultPath = outputDir;
        helper.boundingTextureFnNoExtension = "BoundingTextureImage";
        helper.textureDirectory = outputDir;

        helper.structureComplianceDeltaMaxAllowed = RvDUS.structureComplianceDeltaMaxAllowed;
        helper.bewareOfHolesWhenSmudging = false;
        helper.isDetectionUsingImage = isDetectionUsingImage();

        return detectionEntryParamManager;
    }

    public void openTechnicalFolder()
    {
        // Transient and non-localized items have no technical folder to show.
        if(!isLocalized()) return;
        if (RvDE.isTransient(this))
            return;

        if (Desktop.isDesktopSupported())
        {
            try
            {
                String outputDir = m_project.getDE().DEDirectory()+"/"+this.id();
                File f = new File(outputDir);
                if (f.exists()) // Le dossier des résultats de détection peut ne pas exister
                    Desktop.getDesktop().open(new File(outputDir));
            }
            catch (Exception e1)
            {
                // A failure to open the folder is only logged at debug level.
                Rvlog.logger.debug(Rvlog.toString(e1));
            }

        }
    }

    public int writeXLS(XSSFSheet sheet,String[] fieldNames,int rowId, int startColId)
    {
        Row row = sheet.createRow(rowId);
        int ctr =0;
        for (String fldname : fieldNames)
        {
            // Fields go to consecutive columns starting at startColId. A field that yields no
            // value leaves its cell created but empty. The returned value is the next free row
            // index.
            Cell cell = row.createCell(startColId+ctr);
            writeCellXLS(cell,fldname);
            ctr++;
        }
        return rowId+1;

    }

    public boolean writeCellXLS(Cell cell,String fldname)
    {
        if (cell == null || fldname == null)
            return false;
        // A null result, or a type not handled below such as Long, leaves the cell empty and
        // returns false.
        Object res = invoke(fldname,true);

        if (res==null)
            return false;
        boolean bSomethingWasDone = false;
        if (res instanceof String)
        {
            cell.setCellValue((String)res);
            bSomethingWasDone = true;
        }
        else if (res instanceof Boolean )
        {
            cell.setCellValue(((Boolean)res).booleanValue());
            bSomethingWasDone = true;
        }
        else if (res instanceof java.util.Date )
        {
            cell.setCellValue((java.util.Date)res);
            bSomethingWasDone = true;
        }
        else if (res instanceof Double && (((Double)res).doubleValue() != Double.POSITIVE_INFINITY) && (((Double)res).doubleValue() != Double.NEGATIVE_INFINITY))
        {
            cell.setCellValue(((Double)res).doubleValue());
            bSomethingWasDone = true;
        }
        else if (res instanceof Float && (((Float)res).floatValue() != Float.POSITIVE_INFINITY) && (((Float)res).floatValue() != Float.NEGATIVE_INFINITY))
        {
            cell.setCellValue(((Float)res).floatValue());
            bSomethingWasDone = true;
        }
        else if (res instanceof Integer )
        {
            cell.setCellValue(((Integer)res).intValue());
            bSomethingWasDone = true;
        }
        return bSomethingWasDone;
    }

    public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV)
    {
    }


    // return true si une modif
    public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr)
    {
        // Order is ignored. A change is reported when the stored list is null, the sizes differ,
        // or a new name is missing from the stored list. The stored list is not updated here.
        if (visibilityResultMgr == null)
            return false;

        List<String> bestVisibleLocatorNames = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS");
        if (bestVisibleLocatorNames == null)
            return false;

        boolean checkVisibilityChanged = false;
        if ((m_bestVisibleLocatorNames == null)||(m_bestVisibleLocatorNames.size()!=bestVisibleLocatorNames.size()))
        {
            checkVisibilityChanged = true;
        }
        else
        {
            for (String locname : bestVisibleLocatorNames)
            {
                if (!m_bestVisibleLocatorNames.contains(locname))
                {
                    checkVisibilityChanged = true;
                    break;
                }
            }
        }

        return checkVisibilityChanged;
    }


    public String detailedFamily()
    {
        return family();
    }


    public abstract List<Points.Point3f> getTheoricRepresentation();

    public abstract List<Points.Point3f> getCalculatedRepresentation();

    @Deprecated
    public String getEnhancedDetailedFamily()
    {
        return detailedFamily();
    }



    ////////////////////////////////////////////////////////////// Meta data columns shown on Excel file export /////////////////////////////////////////////////////
    @Reflect
    public String family()            {return getStringMetadata("famille");}

    @Reflect
    public String typeGC()            {return getStringMetadata("typeGC");}

    @Reflect
    public String localGEN()            {return getStringMetadata("localGEN");}

    @Reflect
    public String voile()            {return getStringMetadata("voile");}

    @Reflect
    public String position()            {return getStringMetadata("position");}

    @Reflect
    public String equipment()       {return getStringMetadata("equipment");}

    @Reflect
    public String cotraitant()       {return getStringMetadata("cotraitant");}


    public RvBoundingRectangleManager getBoundingRectangleManager(int iSide)
    {
        // The side is ignored in these overloads, so every side gets the same data.
        return getBoundingRectangleManager();
    }

    public List<Points.Point3d> theoricBoundingRectangle(int iSide)
    {
        return theoricBoundingRectangle();
    }

    public boolean withBoundingPointBuffer(int iSide)
    {
        return withBoundingPointBuffer();
    }

    public boolean withBoundingTexture(int iSide)
    {
        return withBoundingTexture();
    }


}//end RvElementGCItem
