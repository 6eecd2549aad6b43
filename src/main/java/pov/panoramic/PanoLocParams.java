/*
 * Holds a panorama locator's parameters: image name suffixes, slice prefix, directory, grid size,
 * margins, limit latitude and depth buffer formats. Construct it with a locator, then call
 * initialize with a string map or with parsed file lines. Each tag/value pair goes first to
 * setLocatorTagBase for the tags shared by all formats, then to the cases in setLocatorTag.
 * postParse must run last: it derives the suffixes and the load mode from the locator's UHD flag.
 * Later, geometry queries and name builders read this shared state and resolve names against the
 * locator's pack directory, and overwriteFrom copies the state from another instance.
 */
package pov.panoramic;

import java.awt.Dimension;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.stream.Stream;

import pov.LocFileLine;
import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;

import resource.HashableRectangle;
import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.logging.Rvlog;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;

/**
 * Locator parameters, read from locator files.
 */
public class PanoLocParams {

    private static final int DEFAULT_REDUCTION_FACTOR = 4;//default reduction factor for low resolution images

    /**
     * Values for the image block load mode. The tag parser matches them ignoring case but stores
     * these exact strings, so isMipMapMulti can compare with plain equals.
     */
    public static final String imageBlockLoadModeFromRAM = "FROM RAM";
    public static final String imageBlockLoadModeFromDISK = "FROM DISK";

    /** the locator : set upon construction */
    @NotNull
    private RvLocator m_locator;

    //----------------------------------------------------
    // LOCATOR PARAMS : loaded from Cache File

    public @NotNull
    RvLocator getLocator() { return m_locator; }

    //files :
    protected String m_suffixImageGray = RvLocator.ImageFormat.GRAY.getSuffix(); //empty/gray
    protected String m_suffixImageColor = RvLocator.ImageFormat.COLOR.getSuffix(); //empty/color
    protected String m_suffixImageMask = RvLocator.ImageFormat.MASK.getSuffix(); //empty/mask
    protected String m_suffixImageDezoom = CanvasDimensions.Z.getSuffix(); //z / zoom / de-zoom
    protected String m_imageSlicePrefix;

    /**
     * Replaced by the depthbufferformat tag or by setDepthBufferFormat; names are resolved with
     * UNDEFINED passed as the fallback.
     */
    private RvDepthBuffer.DepthBufferVersion m_depthBufferFormat = RvDepthBuffer.defaultDepthBufferFormat;
    /**
     * Stays null until the previousdepthbufferformat tag or its setter assigns it.
     */
    private RvDepthBuffer.DepthBufferVersion m_depthBufferFormatPrevious;

    /**
     * The default has no trailing separator, while the image directory tag always stores its value
     * with the platform separator appended.
     */
    private String m_imageDirectory = "IMG";

    //administrative parameters :
    private int m_subdivLong = 1; // 1 is arbitrary default value
    /**
     * Pixel margin around each panorama image; getSubRectUHD removes it twice from the width and
     * shifts tiles right by it once.
     */
    private int m_imageMargin;
    /** see {@link #lowResoReductionFactor()} for details*/ 
    private int m_lowResoReductionFactor = DEFAULT_REDUCTION_FACTOR;
    /**
     * Stored and copied as a raw integer; nothing here interprets it.
     */
    private int m_pixelType;
    /**
     * Half of pi, used as both bounds of the limit latitude clamp.
     */
    private static final double PiOver2 = 1.5707963267948966;
    /**
     * Whatever a tag sets here, postParse replaces it from the locator's UHD flag.
     */
    private String m_imageBlockLoadMode = imageBlockLoadModeFromRAM;

    /**
     * Set by the limit lattitude override tag. Once it is true, plain limit lattitude tags are
     * ignored, so the override wins whichever line comes first.
     */
    private boolean m_bIsLimitLattitudeUserDefined;
    /**
     * Radians, kept within [-pi/2, pi/2] by setLimitLattitude; it is 0 until a tag or setter
     * assigns it.
     */
    private double m_limitLatitude;

    /**
     * The getters return these objects themselves, so callers that mutate them change this state;
     * overwriteFrom copies them instead.
     */
    private @NotNull Dimension m_dimsOrig = new Dimension();
    private @NotNull Dimension m_dims = new Dimension();

    /**
     * Default key used by getImagePathSansExt(type); the path builder receives it but does not use
     * it.
     */
    @Deprecated
    @NotNull
    protected String m_acquisitionKey = "";

    //-------------------------------------------------------------------------
    // constructor, initialize, etc
    //

    public PanoLocParams(@NotNull RvLocator loc) {
        // A null locator fails here with a NullPointerException, because the parsing, suffix and
        // path methods all dereference it.
        m_locator = Objects.requireNonNull(loc);
        m_bIsLimitLattitudeUserDefined = false;
    }

    /**
     * Order matters: every pair is parsed first, then postParse runs. As a result, tag values for
     * the gray, color, mask and dezoom suffixes and for the block load mode are replaced by the
     * derived ones.
     */
    public void initialize(@NotNull RvStringMap map) { map.forEach(this::setLocatorTag); postParse(); }
    /**
     * The same two steps for file lines; lines without a value are skipped, and each line's number
     * reaches the error messages.
     */
    public void initialize(LocFileLine[] aLines) { Stream.of(aLines).forEach(this::setLocatorTag); postParse(); }

    /**
     * setSuffix fills the slice prefix only when no image prefix tag set one. The load mode comes
     * purely from isUHD: DISK for UHD locators, RAM otherwise.
     */
    public void postParse() {
        setSuffix();
        final String sMode = m_locator.isUHD()
                ? imageBlockLoadModeFromDISK
                : imageBlockLoadModeFromRAM ;
        this.setImageBlockMode(sMode);
    }

    //-------------------------------------------------------------------
    // Dims Info
    //

    /**
     * @return an accessor to the original dimensions
     */
    public Dimension getDimsOrig() { return m_dimsOrig; }

    /**
     * @return an accessor to the working dimensions
     */
    public Dimension getDims() { return m_dims; }

    public void setDimsOrig(final Dimension dimsOrig) { m_dimsOrig = dimsOrig; }
    public void setDims(final Dimension dims) { m_dims = dims; }

    /**
     * Computes ceil(0.5 * subdivLong * (0.5 - limit/pi)), capped at getNumRows. Example with 16
     * columns: a limit of -pi/4 gives ceil(8 * 0.75) = 6 of 8 rows, -1.225 gives ceil(7.12) = 8,
     * and pi/2 gives 0.
     */
    public int getNbSubdivLatUtil() {
        // -PI/2< lattitude <PI/2
        int computed = (int) Math.ceil(((0.5d * m_subdivLong) * (0.5d - getLimitLattitude() / Math.PI)));
        return Math.min(computed, getNumRows());
    }

    /** number of rows of locator panorama images.
     * @return half the number of columns. */
    public int getNumRows() { return (int) (0.5f * getNumCols()); }

    /** number of columns of locator panorama images.
     * @return the longitude subdivision count. */
    public int getNumCols() {
        // Columns equal the longitude subdivision count, so rows are always half of it, truncated:
        // 15 columns give 7 rows.
        return m_subdivLong;
    }

    /**
     * A count of zero or less is logged but still stored, so getNumCols returns it and
     * getSubRectUHD divides by it.
     */
    public void setNbSubdivLong(int subdivLong) {
        if (subdivLong <= 0)
            Rvlog.logger.error("Invalid Subdivision count: {}", subdivLong);
        m_subdivLong = subdivLong;
    }

    /**
     * Scales the height by (0.5 - limitLat/pi) and truncates. For height 1000, a limit of -pi/4
     * gives 750, -pi/2 gives the full 1000 and 0 gives 500.
     */
    public static int getUtilHeight(int imageHeight, double limitLat) { 
	return (int) (imageHeight * (0.5d - limitLat / Math.PI)); 
    }

    public int getUtilHeight(int imageHeight) { return getUtilHeight(imageHeight, getLimitLattitude()); }

    /**
     * Inverse of getUtilHeight: pi * (0.5 - util/height), so 750 of 1000 gives -pi/4. The ratio is
     * computed in double, so a zero height yields an infinite or NaN result rather than an
     * exception.
     */
    public static double getLimitLattitude(int imageHeight, int utilHeight) {
	final double invertHeightRatio = (double) utilHeight / imageHeight;
	return Math.PI * (0.5d - invertHeightRatio);
    }

    /**
     * Sets the prefix and the directory together; unlike the image directory tag, it appends no
     * separator.
     */
    public void setSliceImageDirs(String sName, String imageSlicesDirectory) {
        setImageSlicePrefix(sName);
        setImageDirectory(imageSlicesDirectory);
    }

    public boolean isLimitLattitudeUserDefined() { return m_bIsLimitLattitudeUserDefined; }
    /**
     * Marks the latitude as user-defined before storing it, which turns later plain limit
     * lattitude tags into no-ops; the value is still clamped.
     */
    public void setUserDefinedLimitLatitude(double limitLatitude) { m_bIsLimitLattitudeUserDefined = true; setLimitLattitude(limitLatitude); }

    public double getLimitLattitude() { return m_limitLatitude; }
    /**
     * Out-of-range values are clamped, not rejected: 2.0 becomes pi/2 and -3.0 becomes -pi/2.
     */
    public void setLimitLattitude(double limitLatitude) {
        // clamp to [-PI/2, PI/2]
        m_limitLatitude = RvUtil.clamp(limitLatitude, -PiOver2, PiOver2);
    }

    public RvDepthBuffer.DepthBufferVersion getDepthBufferFormat() {
        return m_depthBufferFormat;
    }

    /**
     * Takes an enum value directly, or a String resolved through RvUtil.valueOf with UNDEFINED as
     * fallback. Any other object, null included, leaves the format unchanged and returns false.
     */
    public boolean setDepthBufferFormat(Object newValue) {
	if (newValue instanceof RvDepthBuffer.DepthBufferVersion)
	    m_depthBufferFormat = (RvDepthBuffer.DepthBufferVersion)newValue;
	else if (newValue instanceof String)
	    m_depthBufferFormat = RvUtil.valueOf(RvDepthBuffer.DepthBufferVersion.class, (String) newValue, RvDepthBuffer.DepthBufferVersion.UNDEFINED);
	else 
	    return false;
	return true;
    }

    public RvDepthBuffer.DepthBufferVersion getDepthBufferFormatPrevious() {
        return m_depthBufferFormatPrevious;
    }

    public void setDepthBufferFormatPrevious(RvDepthBuffer.DepthBufferVersion depthBufferFormatPrevious) {
        m_depthBufferFormatPrevious = depthBufferFormatPrevious;
    }

    public void setSuffixImageGray(String suffixImageGray) {
        this.m_suffixImageGray = suffixImageGray;
    }

    public String getSuffixImageColor() {
        return m_suffixImageColor;
    }

    public void setSuffixImageColor(String suffixImageColor) {
        this.m_suffixImageColor = suffixImageColor;
    }

    public String getSuffixImageMask() {
        return m_suffixImageMask;
    }

    public void setSuffixImageMask(String suffixImageMask) {
        this.m_suffixImageMask = suffixImageMask;
    }

    public String getSuffixImageDezoom() {
        return m_suffixImageDezoom;
    }

    public void setSuffixImageDezoom(String suffixImageDezoom) {
        this.m_suffixImageDezoom = suffixImageDezoom;
    }

    public String getImageSlicePrefix() {
        return m_imageSlicePrefix;
    }

    public final void setImageSlicePrefix(String imageSlicePrefix) {
        this.m_imageSlicePrefix = imageSlicePrefix;
    }

    /**
     * True for any mode other than the RAM string; after postParse that means UHD locators.
     */
    public boolean isMipMapMulti() {
        return !imageBlockLoadMode().equals(imageBlockLoadModeFromRAM);
    }

    public void setImageMargin(int imageMargin) {
        this.m_imageMargin = imageMargin;
    }

    public int getPixelType() {
        return m_pixelType;
    }

    public void setPixelType(int pixelType) {
        this.m_pixelType = pixelType;
    }

    /**
     * Stores the string as given, whereas the tag parser reduces every value to one of the two
     * constants.
     */
    public void setImageBlockMode(String imageBlockLoadMode) {
        this.m_imageBlockLoadMode = imageBlockLoadMode;
    }

    public String getImageDirectory() {
        return m_imageDirectory;
    }

    public void setImageDirectory(String imageDirectory) {
        this.m_imageDirectory = imageDirectory;
    }

    /**
     * in pixels, the margin of the images.
     * In case of doubt, use <code>m_imageMargin</code> field.*/
    public int imageMargin() { return m_imageMargin; }
    public String imageBlockLoadMode() { return m_imageBlockLoadMode; }

    /** 
     * The reduction factor used for low resolution images.*/
    private int lowResoReductionFactor() { return m_lowResoReductionFactor; }

    //-------------------------------------------------------------------------
    // helpful methods
    //

    /** 
     * tries to set a locator given a tag and corresponding data string. Returns <code>true</code> if successful. 
     * when no other information is given, assumes that it is not in line loading mode */
    protected final boolean setLocatorTag( String tag, String dataStr ){ return setLocatorTag(tag, dataStr,-1); }

    /** 
     * tries to set a locator given a file line holding a tag and its value. Returns <code>true</code> if successful.
     * The line number is used in error messages. Lines without a value are ignored.*/
    protected final boolean setLocatorTag(LocFileLine line) {
        // A line without a value never reaches the tag parser and is reported as unhandled.
        if (line.hasValue && setLocatorTag(line.tag, line.value, line.num))
            return true;
        return false;

    }

    /**
     * Locates one square tile of a UHD panorama. The width minus both margins is split into
     * getNumCols tiles of equal side; columns are counted from the right and rows from the bottom
     * of a grid half as tall, and the margin is added to x only. Example: width 4128, margin 16
     * and 16 columns give side 256, so col 0, row 0 yields (3856, 1792, 256, 256).
     */
    HashableRectangle getSubRectUHD(@NotNull ImageResource res, byte col, byte row) {

        int nbSubdivLat = (int) (0.5d * this.getNumCols());

        int imageMarginHR = this.imageMargin();
        // Integer division drops remainder pixels, and a column count of zero throws
        // ArithmeticException.
        int widthLong = (res.getWidth() - 2 * imageMarginHR) / this.getNumCols();
        int x0 = (getNumCols() - 1 - col) * widthLong;
        int y0 = (nbSubdivLat - 1 - row) * widthLong;

        int subImgX0 = x0 + imageMarginHR;
        int subImgY0 = y0;
        int subImgW = widthLong;
        int subImgH = widthLong;
        // A col or row beyond the grid gives a negative origin, for example col 16 gives x = -240,
        // and then null is returned.
        if (subImgX0 < 0 || subImgY0 < 0)
            return null;
        return new HashableRectangle(subImgX0, subImgY0, subImgW, subImgH);
    }

    //----------------------------------------------------
    // IMAGE NAME Querying
    //

    @Nullable
    private Path generateImagePath(@NotNull LocImageType typeImage,
                                   @Nullable ImageFileExt ext, @Nullable Path pathImageDir, @Nullable String acquisitionKey) {
        // With no directory there is no path, so callers must handle null.
        if (pathImageDir == null) {
            return null;
        }

        // Without an extension only the base name is resolved, which is what the SansExt getters
        // rely on.
        String fileName = ext == null
                ? generateImageBaseName(typeImage)
                : generateImageFileName(typeImage, ext) ;

        // acquisitionKey is currently unused

        return pathImageDir.resolve(fileName);
    }

    /**
     * The chain fills in the default acquisition key, then absolute mode, then the legacy builder
     * with no extension. The result is the base name resolved against the pack path, or null when
     * the locator has no pack.
     */
    public Path getImagePathSansExt(LocImageType type) { return getImagePathSansExt(type, m_acquisitionKey); }
    public Path getImagePathSansExt(LocImageType type, String acquisitionKey) { return getImagePathSansExt(type, true, acquisitionKey); }
    public Path getImagePathSansExt(LocImageType type, boolean bAbsolute, String acquisitionKey) { return generateImagePathLegacy(type, (ImageFileExt) null, bAbsolute, acquisitionKey); }

    /**
     * Convenience form with absolute mode and an empty acquisition key.
     */
    protected Path generateImagePathLegacy(@NotNull LocImageType typeImage, @NotNull ImageFileExt ext) {
        return generateImagePathLegacy(typeImage, ext, true, "");
    }

    /**
     * A null prefix falls back to the pack's locator image directory; the acquisition key is
     * passed as null.
     */
    private Path generateImagePath(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext, @Nullable Path pathPrefix) {
        if (pathPrefix == null) {
            pathPrefix = getLocator().getPack().getLocImageDir(true, null);
        }
        return generateImagePath(typeImage, ext, pathPrefix, null);
    }

    /**
     * Legacy entry point behind the SansExt getters; it returns null when the locator has no pack.
     */
    @Nullable
    protected Path generateImagePathLegacy(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext,
                                           boolean bAbsolute, @Nullable String acquisitionKey) {

        // bAbsolute is ignored: the path is always resolved against the pack path

        RvPanoResourcePack pack = getLocator().getPack();
        if (pack == null) {
            return null;
        }
        return generateImagePath(typeImage, ext, pack.getPath(), acquisitionKey);
    }

    /**
     * Inserts an extra suffix between the base name and the dotted extension.
     */
    public String generateImageFileName(LocImageType type, String suffix, ImageFileExt ext) {
        return generateImageBaseName(type) + suffix + ext.getDotExt();
    }

    public String generateImageFileName(@NotNull LocImageType type, @NotNull ImageFileExt ext) {
        return generateImageBaseName(type) + ext.getDotExt();
    }

    /**
     * Uses orgFilename in place of the slice prefix, keeping this object's suffixes.
     */
    public String generateImageFileOriginalName(@NotNull LocImageType type, String orgFilename, @NotNull ImageFileExt ext) {
        return generateImageBaseName(type, orgFilename) + ext.getDotExt();
    }

    /**
     * Generates an image base name, given the <code>locator</code> contained image. <p/>*/
    @NotNull
    public String generateImageBaseName(@NotNull LocImageType type) {
        // Uses this object's current suffixes, so the result depends on setSuffix having run for
        // the locator's UHD flag.
        return generateImageBaseName(type, m_suffixImageGray, m_suffixImageColor, m_suffixImageMask, getImageSlicePrefix());
    }

    @NotNull
    public String generateImageBaseName(@NotNull LocImageType type, String imageSlicePrefix) {
        return generateImageBaseName(type, m_suffixImageGray, m_suffixImageColor, m_suffixImageMask, imageSlicePrefix);
    }

    public static String generateDefaultImageFileName(LocImageType type, String imageSlicePrefix, ImageFileExt ext, boolean bUHD) {
        return generateDefaultImageBaseName(type, imageSlicePrefix, bUHD) + ext.getDotExt();
    }

    /**
     * Does what setSuffix does without an instance: UHD names get empty gray, color and mask
     * suffixes, and others get the ImageFormat defaults.
     */
    public static String generateDefaultImageBaseName(LocImageType type, String imageSlicePrefix, boolean bUHD) {

        String sGray = bUHD ? "" : RvLocator.ImageFormat.GRAY.getSuffix();
        String sColor = bUHD ? "" : RvLocator.ImageFormat.COLOR.getSuffix();
        String sMask = bUHD ? "" : RvLocator.ImageFormat.MASK.getSuffix();

        return generateImageBaseName(type, sGray, sColor, sMask, imageSlicePrefix);
    }

    /**
     * Builds the name as prefix, mode suffix, mask suffix, " PATCH", canvas dimension suffix, then
     * type suffix, in that order. Modes other than COLOR, GRAY and DEPTH add no mode suffix. The
     * DEPTH suffix comes from ImageFormat whatever suffixes are passed, so UHD depth names still
     * carry it.
     */
    @NotNull
    public static String generateImageBaseName(@NotNull LocImageType type,
                                               String suffixImageGray, String suffixImageColor, String suffixImageMask, @NotNull String imageSlicePrefix) {

        // A null prefix is only logged; string concatenation then starts the name with "null".
        if (imageSlicePrefix == null) Rvlog.logger.error("Undefined locator image prefix!");

        String suffix = "";
        switch (type.getMode()) {
            case COLOR:
                suffix += suffixImageColor;
                break;
            case GRAY:
                suffix += suffixImageGray;
                break;
            case DEPTH:
                suffix += RvLocator.ImageFormat.DEPTH.getSuffix();
                break;
            default:
                ;
        }
        if (type.isMask()) {
            suffix += suffixImageMask;
        }
        if (type.isPatch()) {
            suffix += " PATCH";
        }

        suffix += type.getCanvasDim().getSuffix();
        suffix += type.suffix();

        return imageSlicePrefix + suffix;
    }

    //-------------------------------------------------------------------
    // MISC : sub rect, etc
    //

    @Deprecated
    public LocatorSourceDescriptor describeMipMap(@NotNull LocatorSourceDescriptor base) {
        // Passes the margin as the rectangle's offset and its negation as the size values, leaving
        // their meaning to withRectangle.
        return base.withRectangle(new HashableRectangle(m_imageMargin, m_imageMargin, -m_imageMargin, -m_imageMargin));
    }

    //----------------------------------------------------------------
    // parameters init :
    //

    public void setSuffix() { setSuffix(getLocator().isUHD()); }
    
    /**
     * Resets the gray, color and mask suffixes (empty for UHD) and the dezoom suffix every time,
     * discarding values set by tags. The slice prefix is filled only when it is empty, from the
     * locator's input file name or, if that is empty, from its name.
     */
    protected void setSuffix(boolean bUHD) {
	m_suffixImageGray	= bUHD ? "" : RvLocator.ImageFormat.GRAY.getSuffix();
	m_suffixImageColor	= bUHD ? "" : RvLocator.ImageFormat.COLOR.getSuffix();
	m_suffixImageMask	= bUHD ? "" : RvLocator.ImageFormat.MASK.getSuffix();
        m_suffixImageDezoom	= CanvasDimensions.Z.getSuffix();

        if (RvUtil.isNullOrEmpty(getImageSlicePrefix()))
            if (RvUtil.isNullOrEmpty(getLocator().getInFileName()))
                setImageSlicePrefix(getLocator().name());
            else
                setImageSlicePrefix(getLocator().getInFileName());
    }

    /**
     * Tags are matched ignoring case. False means an unknown tag or an unparsable number, which
     * lets setLocatorTag try its own cases.
     */
    protected boolean setLocatorTagBase(String sTag, String sValue, int line) {
        try {
            switch (sTag.toLowerCase()) {
                case "limit lattitude override":
                    setUserDefinedLimitLatitude(Double.parseDouble(sValue));
                    return true;
                case "limit lattitude":
                    if (!isLimitLattitudeUserDefined()) {
                        double limitLatitude = Double.parseDouble(sValue);
                        // make sure this is always negative
                        if (limitLatitude >= 0.0f) {
                            // Zero and positive values are logged and replaced with -1.225 before
                            // clamping.
                            Rvlog.logger.error("Locator " + getLocator().name() + " has an incorrect limitLattitude value : " + limitLatitude + " -> set to -1.225");
                            limitLatitude = -1.225;
                        }
                        setLimitLattitude(limitLatitude);
                    }
                    return true;
            }
        } catch (NumberFormatException e) {
            // line is -1 for map input, which has no line numbers, hence the cache file wording.
            if (line != -1)
                Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", getLocator().name(), line));
            else
                Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", getLocator().name()));
            Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", sValue));
            Rvlog.logger.error(">>> continuing, but please solve.");
            return false;
        }
        return false;
    }
    
                
    /**
     * Returns true once a tag is consumed, including tags that are accepted and ignored such as nb
     * slices; unknown tags and bad numbers return false.
     */
    protected boolean setLocatorTag(String sTag, String sValue, int line) {
        // tags shared by all formats are handled first
        if (setLocatorTagBase(sTag,sValue,line))
            return true;
        
        String sTrimedValue = sValue.trim();

        try {
            switch (sTag.toLowerCase()) {
                case "suffix grey":
                    // UHD locators keep empty gray, color and mask suffixes whatever the file
                    // says.
                    setSuffixImageGray(getLocator().isUHD() ? "" : sTrimedValue);
                    return true;
                case "suffix color":
                    setSuffixImageColor(getLocator().isUHD() ? "" : sTrimedValue);
                    return true;
                case "suffix mask":
                    setSuffixImageMask(getLocator().isUHD() ? "" : sTrimedValue);
                    return true;
                case "suffix dezoom":
                    setSuffixImageDezoom(sTrimedValue);
                    return true;

                case "image prefix":
                    setImageSlicePrefix(sTrimedValue);
                    return true;
                // The platform separator is always appended, so a value that already ends in a
                // slash produces a doubled separator.
                case "image directory":
                    // The system's separator is appended as the directory separator.
                    setImageDirectory(sTrimedValue + java.io.File.separator);
                    return true;


                case "image longitude subdivision":
                    // Counts of zero or less pass through setNbSubdivLong, which only logs them.
                    setNbSubdivLong(Integer.parseInt(sTrimedValue));
                    return true;
                case "nb slices":
                    // accepted but ignored
                    return true;
                case "image margin":
                    setImageMargin(Integer.parseInt(sTrimedValue));
                    return true;
                case "low reso reduction factor":
                    // Written straight to the field with no range check.
                    m_lowResoReductionFactor = Integer.parseInt(sTrimedValue);
                    return true;
                case "pixel type":
                    setPixelType(Integer.parseInt(sTrimedValue));
                    return true;
                case "image block load mode":
                    if (sTrimedValue != null) {
                        // Matching ignores case. Any value other than the DISK string stores RAM,
                        // and only values that also fail to match RAM are logged.
                        if (PanoLocParams.imageBlockLoadModeFromDISK.equalsIgnoreCase(sTrimedValue))
                            setImageBlockMode(PanoLocParams.imageBlockLoadModeFromDISK);
                        else {
                            if (!PanoLocParams.imageBlockLoadModeFromRAM.equalsIgnoreCase(sTrimedValue))
                                Rvlog.logger.error("Unknown image block load mode : " + sTrimedValue);
                            setImageBlockMode(PanoLocParams.imageBlockLoadModeFromRAM);
                        }
                    }
                    return true;

                case "depthbufferformat":
                    // Unknown names are resolved with UNDEFINED passed as the fallback.
                    setDepthBufferFormat( RvUtil.valueOf(RvDepthBuffer.DepthBufferVersion.class, sTrimedValue, RvDepthBuffer.DepthBufferVersion.UNDEFINED));
                    return true;
                case "previousdepthbufferformat":
                    setDepthBufferFormatPrevious( RvUtil.valueOf(RvDepthBuffer.DepthBufferVersion.class, sTrimedValue, RvDepthBuffer.DepthBufferVersion.UNDEFINED));
                    return true;


            }
        } catch (NumberFormatException e) {
            // Same reporting as setLocatorTagBase, but it shows the trimmed value.
            if (line != -1)
                Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", getLocator().name(), line));
            else
                Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", getLocator().name()));
            Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", sTrimedValue));
            Rvlog.logger.error(">>> continuing, but please solve.");
            return false;
        }
        return false;
    }

    /**
     * Copies all the parameters of <code>source</code> into this object. */
    public void overwriteFrom(PanoLocParams source) {
        // The locator reference is shared between both objects, not copied.
        m_locator = source.m_locator;

        m_suffixImageGray = source.m_suffixImageGray;
        m_suffixImageColor = source.m_suffixImageColor;
        m_suffixImageMask = source.m_suffixImageMask;
        m_suffixImageDezoom = source.m_suffixImageDezoom;
        // Goes through the final setter, which subclasses cannot override.
        setImageSlicePrefix( source.getImageSlicePrefix() );

        m_imageDirectory = source.m_imageDirectory; // associated disk directory containing panoramic images
        m_imageBlockLoadMode = source.m_imageBlockLoadMode;

        // New Dimension objects, so later changes to one object's dims do not affect the other.
        m_dimsOrig = new Dimension(source.m_dimsOrig);
        m_dims     = new Dimension(source.m_dims);

        m_depthBufferFormat = source.m_depthBufferFormat;
        m_depthBufferFormatPrevious = source.m_depthBufferFormatPrevious;

        m_subdivLong = source.m_subdivLong; // number of columns of images
        m_imageMargin = source.m_imageMargin;
        m_lowResoReductionFactor = source.m_lowResoReductionFactor;
        m_pixelType = source.m_pixelType;
        m_limitLatitude = source.m_limitLatitude;
    }

}
