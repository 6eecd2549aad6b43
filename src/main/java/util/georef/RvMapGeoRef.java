/*
 * Georeferences one map image by pairing two pixel anchors with two motor-space positions and
 * deriving from them a similarity transform (rotation, uniform scale and translation in the ground
 * plane) plus its inverse. Anchors come from defaults sized on the image, from site-structure XML
 * through readXML_dum, or from a staging set edited through the setCurrent methods and committed
 * by applyCurrentCalibrationDatas. Each of these paths ends by recomputing the two cached
 * matrices. motorToPixel, pixelToMotor and getCoordinates then use those matrices, and appendXML
 * writes the same tags back. The publication state decides how the stored image path is resolved
 * against a site node.
 */
package util.georef;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov.PublicationStatus;
import app.site.RvTransformations;

import io.xml.RvXmlHelper;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors;

import util.RvUtilFile;
import util.gen.DoubleRange;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/** Handles the geo-ref of one map image.
 *
 * 2 anchors are registered within the model, each of which assigns to a pixel in the map image
 * the position of an equivalent motor location. This is used to transform pixel coordinates
 * into motor coordinates and back.
 */
public class RvMapGeoRef
{
    /**
     * XML tag names shared by readXML_dum, which reads them, and appendXML, which writes them. The
     * two legacy altitude tags are only read, as fallbacks when the newer mapAltitudeMin and
     * mapAltitudeMax tags are absent.
     */
    private static final String NODE_PLAN_IMAGE_FILE_GEO_REF = "planImageFileGeoRef";
    private static final String NODE_PLAN_IMAGE_PIXEL_OFFSET = "planImagePixelOffset";
    private static final String NODE_PIXEL_COORD_TWO = "pixelCoordTwo";
    private static final String NODE_REAL_COORD_TWO = "realCoordTwo";
    private static final String NODE_PIXEL_COORD_ONE = "pixelCoordOne";
    private static final String NODE_REAL_COORD_ONE = "realCoordOne";
    private static final String NODE_MAP_ALTITUDE_MAX_LEGACY = "altitudeMax";
    private static final String NODE_MAP_ALTITUDE_MIN_LEGACY = "altitudeMin";
    private static final String NODE_MAP_ALTITUDE_MAX = "mapAltitudeMax";
    private static final String NODE_MAP_ALTITUDE_MIN = "mapAltitudeMin";
    private static final String NODE_MAP_ALTITUDE_REF = "mapAltitudeRef";
    private static final String NODE_MAP_TYPE = "mapType";
    private static final String NODE_MAP_NAME = "mapName";
    private static final String NODE_MAP_INDEX = "mapIndex";
    public static final String NODE_PLAN_IMAGE_FILE = "planImageFile";
    public static final String NODE_STATE = "state";
    public static final String NODE_MAP = "Map";
    public static final String SITE_NODE_DISPLAY_TYPE_IMAGE = "IMAGE";
    public static final String SITE_NODE_DISPLAY_TYPE_PLAN = "PLAN";

    /**
     * Default span used when the image size is unknown. At the 10 pixels per meter assumed by
     * setAnchorsAtCorners, 512 pixels corresponds to DEF_IMAGE_METER_SPAN of 51.2 meters.
     */
    public static final int DEF_IMAGE_PIXEL_SPAN = 512;
    public static final float DEF_IMAGE_METER_SPAN = 51.2f;

    /**
     * Initial altitude range set by the constructor. readXML_dum replaces it only when both bounds
     * are present and finite.
     */
    private final static double defaultAltitudeMin = 0;
    private final static double defaultAltitudeMax = 5;



    public enum GeoState
    {
        INCOMPLETE,
        RAW,
        PUBLISHED,
    }



    /**
     * Compared in equals and copied by overwriteFrom. No other shown logic reads it.
     */
    private boolean m_enabled = true;

    /** true if the site structure xml has all necessary tags-entries to compute pixel<->meter transform. */
    private boolean m_bGeoRefInfoIsComplete = true;

    private String m_mapName = null;
    private String m_mapType = null;

    /**
     * Set from the doc-id attribute of a planImageFile element whose type attribute is 3DS-file.
     * It is not copied by overwriteFrom and not included in equals.
     */
    private String m_docId = "";

    /** null by default and computed from the anchors. */
    @Nullable
    private Matrices.Mat3d m_mtxMotorToPixel = null;
    /**
     * Inverse of m_mtxMotorToPixel. computeMotorPixelTransforms always assigns both together, so
     * they stay consistent with each other.
     */
    @Nullable
    private Matrices.Mat3d m_mtxPixelToMotor = null;

    /** path is either relative or absolute. */
    @Nullable
    private Path m_pathMapImage = null;

    /** Optional name of a geo-ref file. */
    @Nullable
    private String m_mapFileNameGeoRef = null;

    /** Direction of north, used by locatorOrientation. */
    @Deprecated
    @Nullable
    private Vectors.Vector2f m_northDirection = null;

    /**
     * Copied, compared and hashed, but never read by the pixel and meter conversions, which use
     * the matrices instead.
     */
    @Deprecated
    private double m_mapPixelsPerMeter = 1;
    @Deprecated
    private Point2f m_mapPixelOffset = new Point2f ( 0, 0 );

    /** anchors pairing pixel and motor coordinates. */
    @NotNull
    private RvWorldPixelAnchors m_anchors = new RvWorldPixelAnchors ();
    /**
     * Staging anchors edited through the setCurrent methods. They leave the transforms unchanged
     * until applyCurrentCalibrationDatas merges them into m_anchors.
     */
    @NotNull
    private RvWorldPixelAnchors m_anchorsCurrent = new RvWorldPixelAnchors ();

    /**
     * Reference altitude. It becomes the motor y of both default anchors and is written as
     * mapAltitudeRef.
     */
    private double m_altitureRef ;
    private DoubleRange m_altitudeRange ;
    /**
     * True only after readXML_dum found finite min and max altitudes, so callers can tell a read
     * range from the 0 to 5 default.
     */
    private boolean m_hasDefinedAltitudeRange = false ;

    private int m_mapIndex = 0;

    @NotNull
    private PublicationStatus m_eState;

    public void setState( PublicationStatus eState )
    {
        m_eState = eState;
    }

    public PublicationStatus getState()
    {
        return m_eState;
    }

    public void setEnabled( boolean val )
    {
        m_enabled = val;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setMapFileNameGeoRef( String val )
    {
        m_mapFileNameGeoRef = val;
    }

    /** True if the geo-ref infos read from xml are complete. */
    public boolean isValid()
    {
        return m_bGeoRefInfoIsComplete;
    }

    /**
     * Incomplete means either the XML anchors could not all be parsed, or the map is still
     * UNCONVERTED even when its anchors are valid.
     */
    public boolean isIncomplete()
    {
        if( isValid() && getState() != PublicationStatus.UNCONVERTED )
            return false;
        return true;
    }

    public boolean isRaw()
    {
        if( getState() == PublicationStatus.LOC_RAW )
            return true;
        return false;
    }

    public boolean isPublished()
    {
        if( getState() == PublicationStatus.PUBLISHED )
            return true;
        return false;
    }

    /** this value is independent of the image size : it is related to world, real meters. */
    public double mapPixelsPerMeter()
    {
        // Passing false recomputes the matrices only when none exist yet, so this never throws on
        // a fresh copy whose matrices are null.
        computeMotorPixelTransforms(false);
        return computePixelsPerMeter(m_mtxMotorToPixel);
    }

    public double getDefWidthInMeters()
    {
        return DEF_IMAGE_METER_SPAN;
    }

    public double getDefHeightInMeters()
    {
        return DEF_IMAGE_METER_SPAN;
    }

    public Point3f getAnchorMotorCoords1()
    {
        return m_anchors.m_ptMotor1;
    }

    public Point2f getAnchorPixelCoords1()
    {
        return m_anchors.m_ptPixel1;
    }

    public Point3f getAnchorMotorCoords2()
    {
        return m_anchors.m_ptMotor2;
    }

    public Point2f getAnchorPixelCoords2()
    {
        return m_anchors.m_ptPixel2;
    }

    /**
     * The getCurrent and setCurrent accessors act on the staging anchors only. Changes take effect
     * in the conversions only after applyCurrentCalibrationDatas.
     */
    public Point3f getCurrentCoord()
    {
        return m_anchorsCurrent.m_ptMotor1 ;
    }

    public Point3f getCurrentMotorCoord2()
    {
        return m_anchorsCurrent.m_ptMotor2 ;
    }

    public Point2f getCurrentPixCoord()
    {
        return  m_anchorsCurrent.m_ptPixel1;
    }

    public Point2f getCurrentPixCoord2()
    {
        return m_anchorsCurrent.m_ptPixel2 ;
    }

    public void setCurrentMotorCoord( Point3f p )
    {
        m_anchorsCurrent.setMotor1(p);
    }

    public void setCurrentMotorCoord2( Point3f p )
    {
        m_anchorsCurrent.setMotor2(p);
    }

    public void setCurrentPixCoord( Point2f p )
    {
        m_anchorsCurrent.setPixel1(p);
    }

    public void setCurrentPixCoord2( Point2f p )
    {
        m_anchorsCurrent.setPixel2(p);
    }

    public boolean hasValidFile()
    {
        if( m_pathMapImage != null )
            return true;
        else
            return false;
    }

    public String mapName()
    {
        return m_mapName;
    }

    public String mapType()
    {
        return m_mapType;
    }

    public String mapFileNameGeoRef()
    {
        return m_mapFileNameGeoRef;
    }

    public void setPathMapImage( Path pathMapImage )
    {
        setPathMapImage( pathMapImage, ( RvSiteStructureNode ) null);
    }

    /**
     * Storing the path alone is not enough: the anchors are reset to the image corners. When
     * site_node_cat is null, setDefaultAnchors returns false and the existing anchors are kept,
     * which is how readXML_dum calls it.
     */
    public void setPathMapImage( Path pathMapImage, RvSiteStructureNode site_node_cat )
    {
        m_pathMapImage = pathMapImage;

        setDefaultAnchors(site_node_cat);
    }

    public Path getPathMapImage()
    {
        return m_pathMapImage;
    }

    /** null if no valid file is set. */
    @Nullable
    public Path getPathMapImage( @Nullable RvSiteStructureNode nodeSiteLevel )
    {
        // UNCONVERTED maps keep their path as stored. Raw and published paths are resolved through
        // the site node using the state. Any other state, or a null node for those two states,
        // yields null.
        switch( m_eState)
        {
            case UNCONVERTED:
                return getPathMapImage();
            case LOC_RAW:
            case PUBLISHED:
            {
                return nodeSiteLevel == null ? null
                        : nodeSiteLevel.convertFileNodeRelativeToAbs(getPathMapImage(), m_eState);
            }
        }

        return null;
    }

    /** null if no valid file is set. */
    @Nullable
    public String mapFileName()
    {
        return hasValidFile() ? m_pathMapImage.getFileName().toString() : null;
    }

    /* @return file name with "_Z" appended before the extension */
    @Nullable
    public String mapFileNameZ()
    {
        return hasValidFile() ? RvUtilFile.appendBeforeExtension(m_pathMapImage.getFileName().toString(), "_Z") : null;
    }

    public RvMapGeoRef()
    {
        // The state must be set before setDefaultAnchors runs, since anchor and path logic depends
        // on it.
        m_eState = PublicationStatus.UNCONVERTED;

        m_mapName = "";
        m_mapType = SITE_NODE_DISPLAY_TYPE_PLAN;

        m_northDirection = new Vectors.Vector2f( 1, 0 );

        m_mapIndex = 0;
        m_hasDefinedAltitudeRange = false;

        // The reference altitude is taken from the range minimum and must be assigned before
        // setDefaultAnchors. Otherwise the default anchors would use the field's initial value as
        // their motor y.
        m_altitudeRange = new DoubleRange(defaultAltitudeMin, defaultAltitudeMax);
        m_altitureRef = m_altitudeRange.min();

        // This builds 512 by 512 corner anchors and computes both matrices, so a freshly
        // constructed object can convert coordinates right away.
        setDefaultAnchors();
    }

    private boolean setDefaultAnchors()
    {
        return setAnchorsAtCorners(DEF_IMAGE_PIXEL_SPAN, DEF_IMAGE_PIXEL_SPAN);
    }

    /**
     * Sizes the default anchors on the real image. Without a site node or a resolvable path it
     * returns false and leaves the anchors untouched. If the image size cannot be read, it falls
     * back to the 512 by 512 default.
     */
    public boolean setDefaultAnchors( @Nullable RvSiteStructureNode site_node_cat )
    {
        if( site_node_cat == null )
            return false;

        Path path = getPathMapImage(site_node_cat);
        if( RvUtil.isNullOrEmpty( path ) )
            return false;

        Dimension dims = RvUtilImage.getImageSize(path.toFile () );
        if (dims == null)
        {
            return setDefaultAnchors();
        }
        else {
            return setAnchorsAtCorners(dims.width, dims.height);
        }
    }

    /**
     * Rejects non-positive sizes and returns false, leaving the current anchors and matrices
     * unchanged.
     */
    private boolean setAnchorsAtCorners( int iW, int iH )
    {
        if( iW <= 0 || iH <= 0 )
        {
            Rvlog.logger.error( String.format("Invalid setDefaultAnchors (%d,%d)",iW,iH) );
            return false;
        }
        // Assumes 10 pixels per meter. For example, a 1024 by 768 image gives motor extents fW =
        // 102.4 and fH = 76.8.
        final float mapPixelsPerMeter = 10.0f;
        final float fW = iW / mapPixelsPerMeter;
        final float fH = iH / mapPixelsPerMeter;

        // Pixel (0,0) maps to the motor origin, and the last pixel (iW-1, iH-1) maps to (-fW,
        // altitude, -fH). For a 512 image the second anchor is pixel (511,511) at motor (-51.2,
        // altRef, -51.2).
        m_anchors.m_ptPixel1 = new Point2f( 0, 0 );
        m_anchors.m_ptMotor1 = new Point3f( 0, (float) m_altitureRef, 0 );
        m_anchors.m_ptPixel2 = new Point2f( iW-1, iH-1 );
        m_anchors.m_ptMotor2 = new Point3f( -fW, (float) m_altitureRef, -fH );

        // The anchors were just replaced, so refresh is forced. Otherwise the matrices would keep
        // describing the previous anchors.
        computeMotorPixelTransforms(true);

        return true;
    }

    /**
     * Only the fields handled by overwriteFrom are set. The matrices start null and are built
     * later, either by computeMotorPixelTransforms or lazily by mapPixelsPerMeter.
     */
    public RvMapGeoRef( RvMapGeoRef source )
    {
        overwriteFrom(source);
    }

    /**
     * The default constructor has already computed matrices from the default anchors.
     * overwriteFrom replaces the anchors but not those matrices, so call
     * computeMotorPixelTransforms(true) before converting coordinates with the copy.
     */
    public static RvMapGeoRef copyFrom( RvMapGeoRef source )
    {
        RvMapGeoRef dest = new RvMapGeoRef();
        dest.overwriteFrom( source );
        return dest;
    }

    /**
     * Copies every geo-ref field except m_docId and the two matrices. Points, anchors and the
     * range are rebuilt through their copy constructors rather than shared with the source.
     * m_pathMapImage is assigned directly, which is fine because Path is immutable.
     */
    public void overwriteFrom( RvMapGeoRef source )
    {
        m_mapName = source.m_mapName ;
        m_mapType = source.m_mapType;
        m_pathMapImage = source.m_pathMapImage ;
        m_mapFileNameGeoRef = source.m_mapFileNameGeoRef;
        m_northDirection = new Vectors.Vector2f( source.m_northDirection );
        m_mapPixelOffset = new Point2f ( source.m_mapPixelOffset );

        m_anchors = new RvWorldPixelAnchors(source.m_anchors);
        m_anchorsCurrent = new RvWorldPixelAnchors(source.m_anchorsCurrent);

        m_altitudeRange = new DoubleRange(source.m_altitudeRange);

        m_enabled = source.m_enabled ;
        m_bGeoRefInfoIsComplete = source.m_bGeoRefInfoIsComplete ;
        m_mapPixelsPerMeter = source.m_mapPixelsPerMeter;
        m_altitureRef = source.m_altitureRef;
        m_mapIndex = source.m_mapIndex;
        m_hasDefinedAltitudeRange = source.m_hasDefinedAltitudeRange ;
        m_eState = source.m_eState;
    }

    public boolean hasDefinedAltitudeRange()
    {
        return m_hasDefinedAltitudeRange;
    }

    public DoubleRange getAltitudeRange()
    {
        return m_altitudeRange;
    }

    public int getMapIndex()
    {
        return m_mapIndex;
    }

    /**
     * Normalizes a coordinate string before splitting. For example, " 12,5  3,0 " becomes "12.5
     * 3.0", which splits into "12.5" and "3.0". Because commas become dots, a comma can never act
     * as a separator. If any tab is present, only tabs separate values.
     */
    private String[] getFormatStringCoordinate( String text )
    {
        text = text.trim();
        text = text.replaceAll(",", "."); // accept ',' as decimal separator
        while (text.contains("  "))
            text = text.replaceAll("  ", " ");

        final String[] tmpSplit;
        if( text.contains("\t") ){
            tmpSplit = text.split("\t");
        }else{
            tmpSplit = text.split(" ");
        }
        return tmpSplit;
    }

    /**
     * Loads one map entry from site-structure XML. Name, type, index, image path, state and doc id
     * are read first. Then the four anchor tags are read and the transforms are built if they are
     * all present. Last come the altitudes and the optional geo-ref file name.
     */
    public void readXML_dum( Element xml_node )
    {

        m_mapName = RvXmlHelper.getTextValue(xml_node, NODE_MAP_NAME);
        m_mapType = RvXmlHelper.getTextValue(xml_node, NODE_MAP_TYPE);

        m_mapIndex = RvXmlHelper.getIntValue(xml_node, NODE_MAP_INDEX);

        String textValue = RvXmlHelper.getTextValue(xml_node, NODE_PLAN_IMAGE_FILE);

        String sState = RvXmlHelper.getTextValue(xml_node, NODE_STATE);
        // A missing or unrecognized state tag is read with PUBLISHED passed as the fallback. This
        // matches appendXML, which omits the tag for published maps.
        m_eState = RvUtil.valueOf( PublicationStatus.class, sState, PublicationStatus.PUBLISHED);

        if (!RvUtil.isNullOrEmpty( textValue ))
            setPathMapImage(Paths.get(textValue));

        Element eltmp = (Element) xml_node.getElementsByTagName(NODE_PLAN_IMAGE_FILE).item(0);
        if (eltmp != null && eltmp.hasAttribute("type") && eltmp.getAttribute("type").equals("3DS-file") && eltmp.hasAttribute("doc-id")) {
            setDocId(eltmp.getAttribute("doc-id"));
        }

        // The flag is cleared first so it stays false if parsing throws, for example a
        // NumberFormatException from a malformed coordinate.
        m_bGeoRefInfoIsComplete = false;
        m_bGeoRefInfoIsComplete = parseGeoRefInfos( xml_node );

        if ( m_bGeoRefInfoIsComplete )
        {
            // Transforms are recomputed only for a complete anchor set. On failure,
            // parseGeoRefInfos may already have overwritten some anchors while the matrices still
            // describe the earlier ones.
            computeCalibrationDetails ();
        }

        double altiMin = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MIN, Double.NaN);
        if (Double.isNaN(altiMin)) {
            altiMin = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MIN_LEGACY, Double.NaN);
        }

        double altiMax = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MAX, Double.NaN);
        if (Double.isNaN(altiMax)) {
            altiMax = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_MAX_LEGACY, Double.NaN);
        }

        m_hasDefinedAltitudeRange = false ;
        // Both bounds must be finite. With only one bound present, the previous range is kept and
        // m_hasDefinedAltitudeRange stays false.
        if (Double.isFinite(altiMin) && Double.isFinite(altiMax)) {
            m_altitudeRange = new DoubleRange(altiMin, altiMax);
            m_hasDefinedAltitudeRange = true ;
        }

        m_altitureRef = RvXmlHelper.getDoubleValue(xml_node, NODE_MAP_ALTITUDE_REF, Double.NaN);
        // Without a mapAltitudeRef tag, the reference altitude falls back to the lower bound of
        // the current range. For example, with min 2 and max 8 it becomes 2.
        if( Double.isNaN(m_altitureRef) && m_altitudeRange != null )
            m_altitureRef = m_altitudeRange.min();

        final String text = RvXmlHelper.getTextValue(xml_node, NODE_PLAN_IMAGE_FILE_GEO_REF);
        if( text != null )
            setMapFileNameGeoRef(text);
    }

    public double getAltiRef()
    {
        return m_altitureRef;
    }

    public void computeCalibrationDetails()
    {
        computeMotorPixelTransforms(true);
    }

    /** returns false on any error. */
    private boolean parseGeoRefInfos( Element xml_node )
    {
        //parse RealCoordinate point 1
        final Point3f pMotor;
        pMotor = initCoordinatePoint(RvXmlHelper.getTextValue(xml_node, NODE_REAL_COORD_ONE));
        if( pMotor != null )
            m_anchors.m_ptMotor1 = pMotor;
        else
        {
            Rvlog.logger.error("Error in SiteStructure file : MapName '" + m_mapName + "' : 'realCoordOne' missing or contains less than two values");
            return false;
        }

        //parse PixelCoordinate point 1
        Point2f point2f = getPoint2f(RvXmlHelper.getTextValue(xml_node, NODE_PIXEL_COORD_ONE));
        if( point2f != null )
            m_anchors.m_ptPixel1 = point2f;
        else
        {
            Rvlog.logger.error("Error in SiteStructure file : MapName '" + m_mapName + "' : 'pixelCoordOne' missing or contains less than two values");
            return false;
        }

        //parse RealCoordinate point 2
        Point3f point3f;
        point3f = initCoordinatePoint(RvXmlHelper.getTextValue(xml_node, NODE_REAL_COORD_TWO));
        if( point3f != null )
            m_anchors.m_ptMotor2 = point3f;
        else
        {
            Rvlog.logger.error("Error in SiteStructure file : MapName '" + m_mapName + "' : 'realCoordTwo' missing or contains less than two values");
            return false;
        }

        //parse PixelCoordinate point 2
        point2f = getPoint2f(RvXmlHelper.getTextValue(xml_node, NODE_PIXEL_COORD_TWO));
        if( point2f != null )
            m_anchors.m_ptPixel2 = point2f;
        else
        {
            Rvlog.logger.error("Error in SiteStructure file : MapName '" + m_mapName + "' : 'pixelCoordTwo' missing or contains less than two values");
            return false;
        }

        return true;
    }

    @Nullable
    private Point3f initCoordinatePoint( String text )
    {
        final String[] tmpSplit = text != null ? getFormatStringCoordinate(text) : null;
        if( tmpSplit != null && tmpSplit.length > 1 )
        {
            Point3f pReal = new Point3f();
            pReal.x = Float.parseFloat(tmpSplit[ 0 ].trim ());
            pReal.y = Float.parseFloat(tmpSplit[ 1 ].trim ());
            if (tmpSplit.length > 2) // 3 values = X,Y,Z
                pReal.z = Float.parseFloat(tmpSplit[ 2 ].trim ());

            return RvTransformations.realToMotor(pReal);
        }
        return null;
    }

    /**
     * Reads the first two tokens as x and y. Any extra tokens are ignored, and fewer than two
     * tokens gives null.
     */
    private Point2f getPoint2f( String text )
    {
        final String[] tmpSplit = text != null ? getFormatStringCoordinate(text) : null;
        if( tmpSplit != null && tmpSplit.length > 1 )
        {
            Point2f point = new Point2f();
            point.x = Float.parseFloat( tmpSplit[ 0 ].trim() );
            point.y = Float.parseFloat( tmpSplit[ 1 ].trim() );

            return point;
        }
        return null;
    }

    /** Appends the map nodes to the given parent element. */
    public void appendXML( Document doc, Element xml_parentElem, int mapIndex )
    {
        if ( m_pathMapImage != null || this.isIncomplete() )
        {
            RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_INDEX, String.valueOf(mapIndex));

            if (!RvUtil.isNullOrEmpty(m_mapName))
                RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_NAME, m_mapName);

            String text = SITE_NODE_DISPLAY_TYPE_PLAN;
            RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_TYPE, text);

            RvUtilParsing.appendElement( doc, xml_parentElem, NODE_PLAN_IMAGE_FILE, getPathMapImage() );

            // PUBLISHED is omitted because readXML_dum already treats a missing state as
            // PUBLISHED.
            if( m_eState != PublicationStatus.PUBLISHED )
                RvUtilParsing.appendElement(doc, xml_parentElem, NODE_STATE, m_eState.name());

            if (Double.isFinite(m_altitureRef)) {
                RvUtilParsing.appendElement(doc, xml_parentElem, NODE_MAP_ALTITUDE_REF, String.valueOf(m_altitureRef));
            }

            if ( m_altitudeRange != null && Double.isFinite( getAltitudeRange().min() ) )
            {
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_MAP_ALTITUDE_MIN, String.valueOf(getAltitudeRange().min() ) );
            }
            if ( m_altitudeRange != null && Double.isFinite( getAltitudeRange().max() ) )
            {
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_MAP_ALTITUDE_MAX, String.valueOf(getAltitudeRange().max() ) );
            }

            // save anchors and map offset in pixel
            if ( m_mapFileNameGeoRef == null )
            {
                int nbDecimals = 3;
                // Motor anchors are converted back to real-world text, mirroring the realToMotor
                // conversion done when reading.
                final String realtext = RvSiteStructure.motorToRealXML(getAnchorMotorCoords1());
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_REAL_COORD_ONE, realtext );

                // The value is rounded to 3 decimals and then truncated by the int cast, so
                // written pixels are whole numbers. For example, 511.9996 rounds to 512.0 and is
                // written as 512, while 511.7 is written as 511.
                float xRound = (float) (Math.round( getAnchorPixelCoords1 ().x * Math.pow(10, nbDecimals) ) / Math.pow(10, nbDecimals));
                float yRound = (float) (Math.round( getAnchorPixelCoords1 ().y * Math.pow(10, nbDecimals) ) / Math.pow(10, nbDecimals));
                String attributeText = String.valueOf((int) xRound) + " " + String.valueOf((int) yRound);
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_PIXEL_COORD_ONE, attributeText );

                final String real_anchor2 = RvSiteStructure.motorToRealXML(getAnchorMotorCoords2());
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_REAL_COORD_TWO, real_anchor2 );

                xRound = (float) (Math.round( getAnchorPixelCoords2 ().x * Math.pow(10, nbDecimals) ) / Math.pow(10, nbDecimals));
                yRound = (float) (Math.round( getAnchorPixelCoords2 ().y * Math.pow(10, nbDecimals) ) / Math.pow(10, nbDecimals));
                attributeText = String.valueOf((int) xRound) + " " + String.valueOf((int) yRound);
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_PIXEL_COORD_TWO, attributeText );

                doc.createElement( NODE_PLAN_IMAGE_PIXEL_OFFSET );
                attributeText = String.valueOf((int) m_mapPixelOffset.x) + " " + ( int ) m_mapPixelOffset.y;
                RvUtilParsing.appendElement( doc, xml_parentElem, NODE_PLAN_IMAGE_PIXEL_OFFSET, attributeText);
            }
        }

        if ( m_mapFileNameGeoRef != null )
        {
            RvUtilParsing.appendElement( doc, xml_parentElem, NODE_PLAN_IMAGE_FILE_GEO_REF, m_mapFileNameGeoRef );
        }
    }

    public void setDocId( String docId ){
        this.m_docId=docId;
    }

    public String getDocId(){
        return this.m_docId;
    }

    /* in radians, computed from the north direction. */
    public double locatorOrientation()
    {
        // The sign of y is folded so the angle comes from a non-negative y. For any nonzero y the
        // result lies in (0, pi). For the default direction (1,0) the angle is 0.
        if( m_northDirection.y > 0 )
            return Math.atan2(m_northDirection.y, m_northDirection.x);
        else
            return Math.atan2(-m_northDirection.y, m_northDirection.x);
    }

    /** Resets the current anchors. */
    public void restoreMapOrigin()
    {
        m_anchorsCurrent.reset();
    }

    /** Copies the current anchors into the registered ones and recomputes the transforms. */
    public void applyCurrentCalibrationDatas()
    {
        // anchors
        m_anchors.copyNonNullPoints(m_anchorsCurrent);
        restoreMapOrigin();

        computeMotorPixelTransforms(true);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        else if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        return equals( ( RvMapGeoRef ) obj);
    }

    /**
     * State, doc id, the defined-altitude flag and the cached matrices are not compared, so two
     * maps that differ only in publication state are equal. hashCode uses the same field set,
     * keeping the two methods consistent.
     */
    public boolean equals( RvMapGeoRef other )
    {
        if (other == null)
        {
            return false;
        }
        if (RvUtil.equalityCheck(m_enabled , other.m_enabled )
                && RvUtil.equalityCheck(m_bGeoRefInfoIsComplete , other.m_bGeoRefInfoIsComplete )
                && RvUtil.equalityCheck(m_mapPixelOffset , other.m_mapPixelOffset )
                && RvUtil.equalityCheck(m_mapName , other.m_mapName )
                && RvUtil.equalityCheck(m_mapType, other.m_mapType)
                && RvUtil.equalityCheck(m_pathMapImage, other.m_pathMapImage )
                && RvUtil.equalityCheck(m_mapFileNameGeoRef, other.m_mapFileNameGeoRef )
                && RvUtil.equalityCheck(m_northDirection, other.m_northDirection )
                && RvUtil.equalityCheck(m_mapPixelsPerMeter, other.m_mapPixelsPerMeter)
                && RvUtil.equalityCheck(m_anchors , other.m_anchors  )
                && RvUtil.equalityCheck(m_anchorsCurrent , other.m_anchorsCurrent  )
                && RvUtil.equalityCheck(m_altitureRef, other.m_altitureRef)
                && RvUtil.equalityCheck(m_altitudeRange , other.m_altitudeRange )
                && RvUtil.equalityCheck(m_mapIndex , other.m_mapIndex) )
            return true;
        else
            return false;
    }


    @Override
    public int hashCode() {

        return Objects.hash( m_enabled , m_bGeoRefInfoIsComplete , m_mapPixelOffset, m_mapName  ,m_mapType , m_pathMapImage , m_mapFileNameGeoRef,
                m_northDirection, m_mapPixelsPerMeter,
                m_anchors , m_anchorsCurrent ,
                m_altitureRef, m_altitudeRange, m_mapIndex);
    }

    /**
     * An absolute path is returned as is. A relative one is resolved against the site node's
     * directory. When the state-dependent lookup yields nothing, the result is null.
     */
    public Path computePath( RvSiteStructureNode nodeSiteLevel )
    {
        final Path path = getPathMapImage( nodeSiteLevel );
        if( RvUtil.isNullOrEmpty( path ) )
        return null;

        // absolute or relative to site dir
        return path.isAbsolute() ? path : nodeSiteLevel.path().resolve( path );
    }

    /**
     * An UNCONVERTED map owns no resolved file, so success is reported without deleting anything.
     * Files.delete throws when the file is missing, and that is logged and reported as false.
     */
    public boolean delete( RvSiteStructureNode node )
    {
        if( getState() == PublicationStatus.UNCONVERTED )
            return true;

        final Path path = getPathMapImage ( node );
        try
        {
            if( RvUtil.isNullOrEmpty( path ) )
                return false;
            Files.delete( path );
            return true;
        }
        catch( IOException e )
        {
            Rvlog.logger.error( Rvlog.toString(e) );
        }
        return false;
    }

    /** computes the motor to pixel transform from the anchors, and its inverse. */
    @NotNull
    public void computeMotorPixelTransforms( boolean bRefresh )
    {
        // With bRefresh false, existing matrices are reused even if the anchors have changed
        // since. Pass true after any anchor edit.
        if( bRefresh || m_mtxMotorToPixel == null )
        {
            m_mtxMotorToPixel = computeMotorPixelTransforms
            (
                getAnchorPixelCoords1(),
                getAnchorPixelCoords2(),
                getAnchorMotorCoords1(),
                getAnchorMotorCoords2()
            );
            m_mtxPixelToMotor = RvMatrixTransformation.invert(m_mtxMotorToPixel);
        }
    }

    /**
     * Solves the similarity transform (rotation, scale, translation in the XZ plane)
     * mapping both motor anchors to their pixel anchors.
     */
    @NotNull
    protected static Matrices.Mat3d computeMotorPixelTransforms( Point2f p1, Point2f p2,
                                                              Point3f motor1, Point3f motor2 )
    {
        // Sets up the four equations px = a*x - b*z + tx and py = b*x + a*z + ty for both anchors,
        // with unknowns (a, b, tx, ty). Entries not set here must be zero for the rows to mean
        // these equations. If both motor anchors share the same x and z, two row pairs coincide
        // and there is no unique solution.
        Matrices.Mat4d matMotor = new Matrices.Mat4d();
        matMotor.m00 = motor1.xd();
        matMotor.m01 = -motor1.zd();
        matMotor.m02 = 1;

        matMotor.m10 = motor1.zd();
        matMotor.m11 = motor1.xd();
        matMotor.m13 = 1;

        matMotor.m20 = motor2.xd();
        matMotor.m21 = -motor2.zd();
        matMotor.m22 = 1;

        matMotor.m30 = motor2.zd();
        matMotor.m31 = motor2.xd();
        matMotor.m33 = 1;

        Matrices.Mat4d inverse = RvMatrixTransformation.invert(matMotor);

        Vectors.Vector4d p = new Vectors.Vector4d( p1.xd(), p1.yd(), p2.xd(), p2.yd() );

        Vectors.Vector4d res = new Vectors.Vector4d( p );
        // res now holds (a, b, tx, ty). For the default 512 anchors, anchor 1 at the origin gives
        // tx = ty = 0. Anchor 2 gives 511 = -51.2*(a+b) = -51.2*(a-b), so b = 0 and a = -511/51.2,
        // about -9.98.
        inverse.transform(res);

        // Laid out as [a -b tx; b a ty; 0 0 1], acting on homogeneous motor (x, z, 1). The m20 and
        // m21 entries are not set here, so the bottom row relies on them being zero.
        Matrices.Mat3d mtxMotorToPixel = new Matrices.Mat3d();
        mtxMotorToPixel.m00 = res.x;
        mtxMotorToPixel.m01 = -res.y;
        mtxMotorToPixel.m02 = res.z;
        mtxMotorToPixel.m10 = res.y;
        mtxMotorToPixel.m11 = res.x;
        mtxMotorToPixel.m12 = res.w;
        mtxMotorToPixel.m22 = 1;
        return mtxMotorToPixel;
    }

    /** scale factor of the motor to pixel transform. */
    public double computePixelsPerMeter()
    {
        return computePixelsPerMeter(m_mtxMotorToPixel);
    }

    private static double computePixelsPerMeter( Matrices.Mat3d mtxMotorToPixel )
    {
        // For a similarity matrix, a = s*cos and b = s*sin, so the root of a squared plus b
        // squared is the scale s. The default 512 anchors give about 9.98 pixels per meter, not
        // 10, because the second anchor sits at pixel 511.
        double cosT = mtxMotorToPixel.m00;
        double sinT = mtxMotorToPixel.m10;
        return Math.sqrt(cosT * cosT + sinT * sinT);
    }

    /** converts pixel coordinates into a motor position on the ground. */
    @NotNull
    public Point3d getCoordinates( double i, double j )
    {
        // Without an inverse matrix the motor origin is returned rather than a converted point.
        if( m_mtxPixelToMotor == null )
        {
            return new Point3d();
        }

        Point3d pt = new Point3d( i, j, 1.0 );

        // This returns without recomputing, since m_mtxMotorToPixel is set whenever
        // m_mtxPixelToMotor is.
        computeMotorPixelTransforms(false);

        // convert pixel position using inverted transform
        m_mtxPixelToMotor.transform(pt);

        // 3D position is on the ground, y is 0
        return new Point3d(pt.x, 0.0, pt.y);
    }

    /** converts a motor position (XZ plane) into pixel coordinates. */
    public Point2d motorToPixel( Point3d pMotorXZ )
    {
        // The matrix works in XY, so the ground-plane point is converted first. Without a matrix
        // the converted point is returned untransformed.
        Point3d pMotorXY = RvTransformations.convertXZtoXY( pMotorXZ );
        if( m_mtxMotorToPixel != null )
        m_mtxMotorToPixel.transform(pMotorXY);
        return new Point2d(pMotorXY.x, pMotorXY.y);
    }

    public Point3d pixelToMotor( Point2d pixelCoord )
    {
        // Homogeneous w = 1 lets the inverse apply its translation. Without the matrix the pixel
        // values are only converted from XY to XZ.
        Point3d pPixel = new Point3d( pixelCoord.x, pixelCoord.y, 1 );
        if( m_mtxPixelToMotor != null )
            m_mtxPixelToMotor.transform(pPixel);
        return RvTransformations.convertXYtoXZ(pPixel);
    }
}
