package pov;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;

import demolition.RvDemoManager;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import octree.RvPointCloud;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import resource.IOwner;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;
import util.picking.RvPatchableDepthBufferPano;

import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

public class RvLocator extends RvPointCloud {
    public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt("loc");
    public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");

    private int symbolform = 1;
    private int symbolsize = 6;
    private Color fillcolor = DEFAULT_FILLCOLOR;
    private Color outlinecolor = DEFAULT_OUTLINECOLOR;
    private int outlinesize = 3;
    private String fontname = "Impact";
    private int fontsize = 11;
    private int frameform = 0;
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR;
    private Color frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
    private int frameoutlinesize = 1;
    @Deprecated
    private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
    @Nullable
    private RvAppState m_appState;
    @NotNull
    private String m_name;

    private Boolean m_ProcessedinSpatialIndex = false; // already imported into spatial index

    @Nullable
    private Path m_pathLocFile;
    private String m_pointCloudDirectory; // the subdirectory that stores all of the point cloud slices.
    private String m_pointCloudSlicePrefix;
    private String m_pointCloudSliceFormat = ".dat"; // Format info for the slices that comprise this locator's point cloud.

    //  ------------------------------------------------------------------------
    //  Location to depth
    //  ------------------------------------------------------------------------
    @NotNull // translation and rotation
    private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
    @NotNull // translation and rotation
    private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();

    //  ------------------------------------------------------------------------
    //  Photos to locator
    //  ------------------------------------------------------------------------
    @NotNull // translation and rotation by camera position
    private Matrices.Mat4d m_matPhotoToData = RvMatrixTransformation.getIdentity4d();
    @NotNull // translation and rotation by camera position
    private Matrices.Mat4d m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();

    @Deprecated
    private RvSiteStructurePov m_siteStructurePov = null;
    private boolean m_georefValue = true;
    @Deprecated
    private RvLocator m_standardVersion = null;
    @Deprecated
    private RvLocator m_highResoVersion = null;
    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

    @NotNull
    protected final PanoLocParams m_locParams;
    @NotNull
    protected String m_sProducerName = "UNDEFINED";

    //=========================================================================================

    public boolean isStatusUnknown() {
        return (getStatus() == RvSiteStructurePov.PublicationStatus.UNKNOWN ? true : false);
    }

    /**
     * Is at a different location than proj path?
     */
    public boolean isExternal() {
        // Incomplete and virtual locators are never external; with no related project every other
        // locator counts as external.
        if (isIncomplete() || isVirtual())
            return false;
        RvProject proj = getRelatedProject();
        if (proj != null)
            if (getPathRootDir().startsWith(proj.getPath()))
                return false;
        return true;
    }

    /**
     * Collects the reasons why this locator can't be converted.
     * @return the error lines, empty if there are none
     */
    public String canConvert() {
        StringBuilder sErrors = new StringBuilder();
        if (!isConvertable())
            sErrors.append("Can only generate an incomplete locator: " + name() + "\n");
        // A zero position is only logged and does not make the locator unconvertible.
        if (new Points.Point3d().equals(getCenter()))
            Rvlog.logger.warn("Locator " + name() + " position is zero!");
        if (getParent() == null)
            sErrors.append("Locator " + name() + " has Null parent!" + "\n");
        if (!hasValidID())
            sErrors.append("Locator " + name() + " has invalid ID: " + id() + "\n");
        if (getSourceType() == null || getSourceType() == LocSourceType.UNDEFINED)
            sErrors.append("Locator " + name() + " has invalid source type: " + getSourceType() + "\n");
        // The format is checked on the UHD source while the message prints the hyper path.
        if (!isValidSourceImage(getSourceUHD()))
            sErrors.append("Locator " + name() + " has invalid image format: " + getHyperPath() + "\n");
        if (!getSourceUHD().toFile().exists())
            sErrors.append("Locator " + name() + " source image not found: " + getSourceUHD() + "\n");

        return sErrors.toString();
    }

    public boolean hasValidID() {
        // An ID of 0 is valid but not positive; only negative IDs are invalid.
        return id() > -1;
    }

    public boolean hasPositiveID() {
        return id() > 0;
    }

    /**
     * The image type does not affect the result.
     */
    public boolean isOverwritable(@NotNull LocImageType locImageType) {
        return isDeletableFromDisk();
    }

    /**
     * GET a depth buffer with (possible) overriding via demo patch.
     * Functional behaviour depends on
     *    - feature DEMOL_VIEW
     *    - given canvasDim (Z or anything)
     *    - OctreeProjectionType
     */
    @Nullable
    public RvDepthBuffer getPatchedPickDB(CanvasDimensions eDim, boolean bBlocking) {
        RvPanoResourcePack pack = getOrCreatePack();
        if (pack == null) {
            Rvlog.logger.error("Pack is null for locator " + name());
            return null;
        }
        // Without the demolition feature the patch packs are never consulted.
        if (!Feature.DEMOL_VIEW.isAvailable())
            return pack.getDepthBuffer(LocImageType.HIGH_RES_DEPTH.setDim(eDim), null, bBlocking);

        RvPanoResourcePack packDest = getPackDest();

        RvDemoManager.OctreeProjectionType projType =
                RvDemoManager.getInstance().getActiveCampProjType();
        // In flatten mode a buffer from the destination pack wins, but only if that pack lists the
        // type and actually returns a buffer; otherwise the base pack is asked. All other
        // projection types get a patchable buffer.
        if (projType == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN) {
            LocImageType type = LocImageType.HIGH_RES_DEPTH.setDim(eDim);
            if (packDest != null && packDest.typeIsAvailable(type)) {
                RvDepthBufferPano db = packDest.getDepthBuffer(type, null, bBlocking);
                if (db != null)
                    return db;
            }
            return pack.getDepthBuffer(type, null, bBlocking);
        } else {
            return createPDB(eDim, bBlocking, packDest, pack);
        }
    }

    /**
     * Internal Method
     * Code for all CanvasDimensions (including the Z Special Case)
     */
    @Nullable
    public RvPatchableDepthBufferPano createPDB(CanvasDimensions eDim, boolean bBlocking,
                                              @Nullable RvPanoResourcePack packPatch,
                                              @NotNull RvPanoResourcePack packBase) {
        // This null is a configured outcome, not a failure, so callers must accept a null buffer.
        if (!RvGraphicalSettings.isLoadDB())
            return null; // settings say to us never to use DBs

        RvDepthBufferPano dbPatch = null;

        // The Z dimension always uses the Z depth type; every other dimension takes the best type
        // of this locator's own pack, not of packBase, so the same type is then requested from
        // both packs.
        LocImageType typeDB = (eDim == CanvasDimensions.Z ?
                                    LocImageType.Z_RES_DEPTH : getPack().getBestTypeDB());

        // Without the feature or a patch pack, dbPatch stays null and the result wraps the base
        // buffer alone.
        if (Feature.DEMOL_VIEW.isAvailable() && packPatch != null) {
            dbPatch = packPatch.getPatchDB(bBlocking, typeDB.setPatch(true));
        }
        RvDepthBufferPano dbBase = packBase.getDepthBuffer(typeDB, null, bBlocking);
        return RvPatchableDepthBufferPano.create(dbBase, dbPatch);
    }


    //  ==========================================================
    //	getters and setters
    //  ==========================================================

    public int getSymbolform() {
        return symbolform;
    }

    public void setSymbolform(int symbolform) {
        this.symbolform = symbolform;
    }

    public int getSymbolsize() {
        return symbolsize;
    }

    public void setSymbolsize(int symbolsize) {
        this.symbolsize = symbolsize;
    }

    public Color getFillcolor() {
        return fillcolor;
    }

    public void setFillcolor(Color fillcolor) {
        this.fillcolor = fillcolor;
    }

    public Color getOutlinecolor() {
        return outlinecolor;
    }

    public void setOutlinecolor(Color outlinecolor) {
        this.outlinecolor = outlinecolor;
    }

    public int getOutlinesize() {
        return outlinesize;
    }

    public void setOutlinesize(int outlinesize) {
        this.outlinesize = outlinesize;
    }

    public String getFontname() {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public int getFontsize() {
        return fontsize;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public int getFrameform() {
        return frameform;
    }

    public void setFrameform(int frameform) {
        this.frameform = frameform;
    }

    public Color getFramefillcolor() {
        return framefillcolor;
    }

    public void setFramefillcolor(Color framefillcolor) {
        this.framefillcolor = framefillcolor;
    }

    public Color getFrameoutlinecolor() {
        return frameoutlinecolor;
    }

    public void setFrameoutlinecolor(Color frameoutlinecolor) {
        this.frameoutlinecolor = frameoutlinecolor;
    }

    public int getFrameoutlinesize() {
        return frameoutlinesize;
    }

    public void setFrameoutlinesize(int frameoutlinesize) {
        this.frameoutlinesize = frameoutlinesize;
    }

    public String getName() {
        return m_name;
    }

    public boolean setName(String sName) {
        if (sName == null) {
            Rvlog.logger.error("Can't set POV name: " + sName);
            return false;
        }

        // An unchanged name returns early, so neither the suffix nor the pseudo path is refreshed.
        if (m_name.equals(sName))
            return true;

        m_name = sName;
        getParams().setSuffix();
        // Update the path
        if (RvUtil.isNullOrEmpty(getPathLocFile()) || isIncomplete())
            setIncompletePseudoPath();
        return true;
    }

    public String getFileName() {
        // The extension follows the related project's crypt flag; with no related project the
        // plain extension is used.
        if (isCrypted())
            return EXT_LOCATORCRYPTED.ensureAppend(m_name, false);
        else
            return EXT_LOCATORPLAIN.ensureAppend(m_name, false);
    }

    private boolean isCrypted() {
        return RvUtil.defaultIfNull(getRelatedProject(), RvProject::isCrypted, false);
    }

    // -------------------------------------------------------------------------

    /**
     * @return Locator's database file
     */
    @Nullable
    public Path getPathLocFile() {
        return m_pathLocFile;
    }

    /**
     * Assumes the locator file lies in a directory named after the locator,
     * two levels below the returned path's level directory.
     */
    @Nullable
    public Path calcPathLocFile() {
        if (getPathLocFile() == null)
            return null;
        // Example: "lvl/A/A.loc" with name "B" yields "lvl/B/B.loc". The extension follows the
        // current crypt state, not the old file's.
        Path pathLevel = getPathLocFile().getParent().getParent();
        return pathLevel.resolve(name()).resolve(getFileName());
    }



    //=========================================================================================
    public final boolean setPathLocFile(@Nullable Path pathLocFile) {
        return setPathLocFile(pathLocFile, true);
    }

    /**
     * A null or empty path, or one without a locator extension, returns false and keeps the old
     * path. Setting the same path again returns true without touching the pack.
     */
    public final boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack) {
        if (RvUtil.isNullOrEmpty(pathLocFile))
            return false;
        if (RvUtil.equalityCheck(getPathLocFile(), pathLocFile))
            return true;

        if (!isLocatorFile(pathLocFile))
            return false;

        m_pathLocFile = pathLocFile;

        if (bCreatePack)
            getOrCreatePack(true);

        return true;
    }

    public static boolean isLocatorFile(Path pathLocFile) {
        return EXT_LOCATORPLAIN.isFileExtension(pathLocFile)
                || EXT_LOCATORCRYPTED.isFileExtension(pathLocFile);
    }


    public boolean setPathLocRoot(Path pathLocRoot) {
        if (RvUtil.isNullOrEmpty(pathLocRoot))
            return false;
        // The file name comes from the current name and crypt state, so set the name first.
        return setPathLocFile(pathLocRoot.resolve(getFileName()));
    }

    @Nullable
    public Path getPathUserLocRoot(Path subDir) {
        return getPathUserLocRoot(getRelatedProject(), subDir);
    }

    @Nullable
    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir) {
        Path path = IRvProject.getProjectPathDE(relatedProject);
        if (path == null)
            return null;

        return RvUtilFile.getPath(path, subDir.toString(), getName());
    }


    //==========================================================================================


    public void setSiteStructurePov(RvSiteStructurePov obj) {
        m_siteStructurePov = obj;
        // The site structure is passed on to both linked versions.
        if (m_highResoVersion != null)
            m_highResoVersion.setSiteStructurePov(obj);
        if (m_standardVersion != null)
            m_standardVersion.setSiteStructurePov(obj);
    }

    @Deprecated
    public RvSiteStructure getRelatedSiteStructure() {
        if (m_siteStructurePov == null || m_siteStructurePov.getParent() == null)
            return null;
        return m_siteStructurePov.getParent().structure();
    }

    @Override
    public RvProject getProject() {
        return getRelatedProject();
    }

    @Override
    @Nullable
    public RvProject getRelatedProject() {
        // The site structure's project takes precedence; the group structure is the fallback.
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        if (siteStructure != null)
            return siteStructure.getProject();
        if (m_siteStructurePov != null && m_siteStructurePov.getRelatedGroupStructure() != null) {
            return m_siteStructurePov.getRelatedGroupStructure().getRelatedProject();
        }
        return null;
    }


    //=========================================================================================

    public Points.Point3d positionCommon() {
        RvProject proj = getRelatedProject();
        Points.Point3d ptCenter = getCenter();
        // Without a related project the center is returned in data coordinates.
        return (proj == null ? ptCenter
                             : proj.getDataToCommon(ptCenter.x, ptCenter.y, ptCenter.z, false));
    }

    public String getDateModifiedAsString() {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm");
        // The creation date is formatted as two-digit day, month and year, two spaces, then
        // 24-hour time; no date gives an empty string.
        return (dateCreation() == null) ? "" : df.format(dateCreation());
    }

    public void setTransformationMatrices(Matrices.Mat4d matLocToData) {
        m_matDepthToData = new Matrices.Mat4d(matLocToData);
        m_matDataToDepth = RvMatrixTransformation.invert(m_matDepthToData);

        m_matPhotoToData = new Matrices.Mat4d(matLocToData);
        // The photo matrices are the depth matrix turned about the Y axis by imageDeltaRotation(),
        // so the photo and depth frames share one origin and differ only in heading. Each inverse
        // is recomputed right after its forward matrix so the two in a pair always match.
        RvMatrixTransformation.rotY(m_matPhotoToData, imageDeltaRotation());
        m_matDataToPhoto = RvMatrixTransformation.invert(m_matPhotoToData);
    }

    /**
     * Only global translation.
     * @return isOk
     */
    public boolean setCenter(@Nullable Tuple3 pos) {
        if (pos == null)
            return false;
        // Only the translation of the depth-to-data matrix is written here; its rotation is kept,
        // and the other three matrices are left to calcMatrices, which must therefore follow.
        m_matDepthToData.setTranslation(pos.toVector3d());

        calcMatrices();
        return true;
    }

    // ------------------------------------------------------------------------

    @NotNull
    public Points.Point3d getCenter() {
        // The center is the translation part of the depth-to-data matrix, so it always follows
        // setCenter and setTransformationMatrices.
        return RvMatrixTransformation.getTranslation(m_matDepthToData);
    }

    @NotNull
    public Vectors.Vector3d getEulerAngles() {
        return RvMatrixTransformation.getRollPitchYaw(m_matDepthToData);
    }

    @NotNull
    public Points.Point3d position() {
        return getCenter();
    }

    @NotNull
    public Vectors.Vector3d axisX() {
        return RvMatrixTransformation.getAxisX(m_matDepthToData);
    }

    @NotNull
    public Vectors.Vector3d axisY() {
        return RvMatrixTransformation.getAxisY(m_matDepthToData);
    }

    @NotNull
    public Vectors.Vector3d axisZ() {
        return RvMatrixTransformation.getAxisZ(m_matDepthToData);
    }

    // ------------------------------------------------------------------------

    @NotNull
    public Matrices.Mat4d matDepthToData() {
        return m_matDepthToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToDepth() {
        return m_matDataToDepth;
    }

    @NotNull
    public Matrices.Mat4d matPhotoToData() {
        return m_matPhotoToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToPhoto() {
        return m_matDataToPhoto;
    }

    //===========================================================================================

    public Boolean is_ProcessedinSpatialIndex() {
        return m_ProcessedinSpatialIndex;
    }

    /**
     * The setter takes a primitive, so the boxed field is never set to null through it.
     */
    public void set_ProcessedinSpatialIndex(boolean bool) {
        m_ProcessedinSpatialIndex = bool;
    }

    public boolean isGeoref() {
        return m_georefValue;
    }

    public String getProducerName() {
        return m_sProducerName;
    }


    //  ==========================================================
    //	High resolution / standard version linking
    //  ==========================================================

    /**
     * The (already existent) locator is linked with a high resolution version.
     * @param locHR
     */
    public void setHighResoVersion(RvLocator locHR) {
        m_highResoVersion = locHR;
        // A linked locator takes over this site structure only when it has none of its own.
        if (m_highResoVersion.siteStructurePov() == null)
            m_highResoVersion.setSiteStructurePov(m_siteStructurePov);

        // Linking marks this locator, not the linked one, as SCANUHD, and the suffix is then
        // recomputed.
        setStationType(StationType.SCANUHD);
        getPack();
        getParams().setSuffix();
    }

    /**
     * The locator is linked with its standard version.
     * @param loc
     * @return false if loc is null
     */
    public boolean setStandardVersion(@Nullable RvLocator loc) {
        if (loc == null) {
            Rvlog.logger.error("setStandardVersion null locator");
            return false;
        }
        m_standardVersion = loc;
        if (m_standardVersion.siteStructurePov() == null)
            m_standardVersion.setSiteStructurePov(m_siteStructurePov);

        setStationType(StationType.SCANUHD);
        getPack();
        getParams().setSuffix();
        return true;
    }

    public String getUserRelativeFileName() {
        // Without an app state the full path is returned; with one, null means no site structure
        // and an empty string means no related project.
        if (m_appState == null)
            return getPathLocFile().toString();

        if (siteStructurePov() == null)
            return null;
        if (RvProjectManager.getRelatedProject(siteStructurePov()) != null) {
            Path pathFull = getPathLocFile();
            Path pathLeading = Paths.get(RvProjectManager
                    .getRelatedProject(siteStructurePov()).getDEDirectory(), "STATIONS");

            // The result is relative to the project's DE directory plus "STATIONS".
            Path pathRel = pathLeading.relativize(pathFull);
            return pathRel.toString();
        }
        return "";
    }


    //=============================  Panels, Owners and Ownership =================================

    @Deprecated
    @NotNull
    private List<RvPanel> calcActivePanels() { // could be heavy

        List<RvPanel> panels = (appState() != null)
                ? appState().getPanelsForType(RvAppState.FrameType.POV) : null;

        List<RvPanel> panelsOfThisLocator = new ArrayList<>();
        if (panels == null)
            return panelsOfThisLocator;

        for (RvPanel panel : panels)
            if (equivalentOrPartner(panel.canvas()
                    .getPointOfView()
                    .usedLocator()))
                panelsOfThisLocator.add(panel);

        return panelsOfThisLocator;
    }

    public void setIsActiveInPanel(boolean val, RvPanelPointOfView panel) {
        m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    public boolean isActiveInAPanel() {
        return RvAppState.ifCurrentTest(as -> as.panels()
                .stream()
                .anyMatch(panel -> {
                    if (panel instanceof RvPanelPointOfView) {
                        RvPanelPointOfView pov = (RvPanelPointOfView) panel;
                        // Identity comparison: an equivalent or partner locator does not count
                        // here, and only point-of-view panels are checked.
                        if (pov.locator() == this) {
                            return true;
                        }
                    }
                    return false;
                }));
    }

    public boolean isStillNeeded() {
        // Owners in m_ownersLocator play no part; only display in a panel counts.
        return isActiveInAPanel();
    }

    public boolean hasOwner(IOwner<RvLocator> owner) {
        return m_ownersLocator.contains(owner);
    }


    //=========================================================================================

    @Nullable
    public LocImageType getOverridingImageType(@Nullable LocImageType askedImageType) {
        if (askedImageType == null)
            return null;

        // Without a pack the asked type is returned unchanged; a null request stays null.
        if (!hasPack())
            return askedImageType;

        return getPack().getBestImageType(askedImageType, true);
    }

    // ----------------------------------------------------------------------

    public String pointCloudSlicePrefix(String acquisitionKey) {
        // A null and an empty key behave alike. The parts are joined as strings with a hard-coded
        // backslash, e.g. key "A1" gives root + "A1\" + directory + prefix.
        return (acquisitionKey == null || acquisitionKey.equals("")
                ? getPathRootDir() + m_pointCloudDirectory + m_pointCloudSlicePrefix
                : getPathRootDir() + acquisitionKey + "\\" + m_pointCloudDirectory + m_pointCloudSlicePrefix
        );
    }

    public String pointCloudSliceFormat() {
        return m_pointCloudSliceFormat;
    }
    //  ==========================================================
    // constructors
    //  ==========================================================

    public static RvLocator createIncompletePanoLoc() {
        RvLocator loc = new RvLocator();
        loc.getOrCreatePack(false);
        return loc;
    }

    public RvLocator(RvLocator locSource) {
        // The params are built before overwriteFrom so it works on an initialized object. This
        // constructor skips setDefaults and setConfigStuff, unlike copyFrom, which starts from the
        // fully configured default constructor.
        m_locParams = new PanoLocParams(this);
        overwriteFrom(locSource);
    }

    public RvLocator() {
        this(null, null, false);
    }

    public RvLocator(@NotNull String sName) {
        this(null, null, false);
        // Assigned after delegation so that it overrides whatever setDefaults("") left in place.
        m_name = sName;
    }

    public RvLocator(@Nullable Path locatorFullPath) {
        this(locatorFullPath, null);
    }

    public RvLocator(@Nullable Path locatorFullPath, @Nullable RvProject proj) {
        this(locatorFullPath, proj, true);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject proj, boolean bLoad) {
        this(fileLocFull, proj, bLoad, null);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject proj, boolean bLoad, @Nullable RvStringMap locCache) {
        m_locParams = new PanoLocParams(this);
        // Order matters: defaults first, then configuration values over them, then the path. The
        // pack is not created here, and a null or empty path is silently ignored.
        setDefaults(""); // first defaults
        setConfigStuff();

        setPathLocFile(fileLocFull, false);

        if (bLoad)
            load(null, proj, locCache);
    }

    // --------------------------------------------------------------------------------------

    /**
     * Reads the display settings and the point cloud search angle from the configuration.
     */
    private void setConfigStuff() {
        m_appState = RvAppState.getCurrent();
        // Without an app state the field initializers stay in force.
        if (m_appState == null)
            return;

        // The fallbacks here (10 and 2) differ from the field initializers (6 and 3), so a locator
        // built with an app state gets different defaults even when the keys are absent.
        symbolsize = m_appState.configurationManager()
                .getInt("STATION ITEM TOP VIEW HALF SIZE", 10);
        fillcolor = (Color) m_appState.configurationManager()
                .getConfigurationItem("STATION ITEM TOP VIEW FILL COLOR");
        outlinecolor = (Color) m_appState.configurationManager()
                .getConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR");
        outlinesize = m_appState.configurationManager()
                .getInt("STATION ITEM TOP VIEW OUTLINE SIZE", 2);
        // The configured tolerance is in degrees and stored in radians: the fallback 0.001 degrees
        // gives about 1.745e-5 radians.
        m_pointCloudSearchSolidAngle = m_appState.configurationManager()
                .getDouble("LOCATOR POINT CLOUD SEARCH TOLERANCE ANGLE", 0.001) * Math.PI / 180;
    }

    //=========================================================================================

    public static RvLocator copyFrom(RvLocator source) {
        RvLocator dest = new RvLocator();
        dest.overwriteFrom(source);
        return dest;
    }
}
