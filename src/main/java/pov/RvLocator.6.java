package pov;

import algo.IRvRegion;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import octree.RvPointCloud;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import pov.panoramic.ErrorCodes;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import properties.IProperty;

import resource.CacheOperation;
import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * A RvLocator is a point of view holding a resource pack of images and depth buffers.
 */
public class RvLocator extends RvPointCloud
{
    /**
     * Pairs a key index with a literal value for the unique section of the cache.
     */
    private static class IntString
    {
        final int key;
        final String value;

        public IntString(int k, String val)
        {
            key = k;
            value = val;
        }
    }

    /**
     * Held weakly so the locator does not keep the demolisher alive.
     */
    @Nullable
    private WeakReference<RvDemolisher> m_currentDemolisher;

    /**
     * @return The pack directory of this locator for the DE publication status, or null without project.
     */
    @Nullable
    public Path generateVirtualDir(@Nullable RvProject proj)
    {
        return generatePackDir(RvSiteStructurePov.PublicationStatus.DE, proj);
    }

    /**
     * @return The directory path to store the pack of this locator for the given publication status, or null without project.
     */
    @Nullable
    public Path generatePackDir(RvSiteStructurePov.PublicationStatus eStatus, @Nullable RvProject proj)
    {
        if (proj == null)
            return null;
        Path pathPatchDir = proj.generateProjectDirForLoc(eStatus);
        return pathPatchDir.resolve(generatePathRelative(eStatus));
    }

    @Deprecated
    @Nullable
    public Path getUserLocIMG(@Nullable Path subDir)
    {
        Path pathUserLocRoot = getPathUserLocRoot(subDir);
        if (pathUserLocRoot == null)
            return null;
        return pathUserLocRoot.resolve("IMG");
    }

    @Deprecated
    @Nullable
    private RvDemolisher getDemolisher()
    {
        return RvUtil.unBox(m_currentDemolisher);
    }

    /**
     * The busy flag is taken under uniqueIdentifier; a second caller gets SKIPPED while it is
     * held.
     */
    public ErrorCodes doDemolitionNow(Object uniqueIdentifier, String sTitle)
    {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        ErrorCodes code = isDemoRequested();
        if (code != ErrorCodes.SUCCESS)
        {
            // When no demolition is wanted, a running task is taken over for this locator and
            // aborted, and the shader patches are reset.
            if (hDemoMan.isBusy())
            {
                hDemoMan.setBusyIfNot(true, true, this);
                hDemoMan.abort();
            }
            updateShaderPatches(null, false);
            return code;
        }
        if (!hDemoMan.setBusyIfNot(true, true, uniqueIdentifier))
        {
            Rvlog.logger.error("Octree projection requested, but OCL is already performing a task!");
            return ErrorCodes.SKIPPED;
        }
        IRvNotifProgress notif = hDemoMan.createDemoProgressNotif(name() + " " + hDemoMan.getActiveCampProjType().getTitle() + sTitle);
        notif.accept(1.0f, "Loading image...");
        LocImageType typeImage = getOrCreatePack().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
        if (typeImage == null)
        {
            notif.addError("The scanorama is missing color/gray image: " + name());
            notif.fail("Missing image/depth.");
            return ErrorCodes.UNPREPARED;
        }
        notif.accept(5.0f, "Loading depth...");
        ErrorCodes exitCode = doDemolitionNow(notif);
        // The inner run can finish with SUCCESS after an abort was requested, so the abort state
        // overrides it.
        if (exitCode == ErrorCodes.SUCCESS)
        {
            if (hDemoMan.isAborting())
            {
                exitCode = ErrorCodes.ABORT;
                notif.addInfo("Demolition aborted.");
            }
            else
                notif.addInfo("Completed successfully!");
        }
        hDemoMan.freeBusy();
        return exitCode;
    }

    /**
     * Returns SKIPPED without a demolisher or when projection is disabled, and UNPREPARED without
     * a size limit or depth buffer. It returns SUCCESS only when the density is positive and the
     * demolisher touches a volume. Patches already on disk are always cleared first, so every
     * projection starts without patches.
     */
    private ErrorCodes isDemoRequested()
    {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        if (getDemolisher() == null)
            return ErrorCodes.SKIPPED;
        CanvasDimensions dim = hDemoMan.demoSizeLimit();
        if (dim != null && hasDepthBuffer())
        {
            RvDemoManager.OctreeProjectionType projType = hDemoMan.getActiveCampProjType();
            if (projType == RvDemoManager.OctreeProjectionType.DISABLED)
                return ErrorCodes.SKIPPED;
            RvOCLDrawParams hDrawParams = hDemoMan.getDrawParams(projType);
            ErrorCodes bResult = ErrorCodes.SKIPPED;
            boolean bHasPatches = hasTempPatchesOnDisk();
            boolean bTouches = getDemolisher().touchesAnyVols();
            if (bHasPatches)
            {
                clearPatches();
                bHasPatches = false;
            }
            // Written as !(x <= 0) so a NaN density also counts as requesting points.
            if (!(hDrawParams.getDensity() <= 0.0f) && bTouches)
            {
                if (bHasPatches)
                    setCleanDemo();
                else
                    bResult = ErrorCodes.SUCCESS;
                return bResult;
            }
            Rvlog.logger.info("Octree projection was skipped because no points were requested or no volumes were nearby.");
            if (bHasPatches)
                bResult = ErrorCodes.SUCCESS;
            return bResult;
        }
        return ErrorCodes.UNPREPARED;
    }

    /**
     * True only when both the depth and the color resource of the destination pack are ready.
     */
    protected boolean hasPatchesLoaded()
    {
        RvPanoResourcePack packPano = getPackDest();
        if (packPano == null)
            return false;
        if (packPano.getResource(LocImageType.HIGH_RES_DEPTH).isReady()
                && packPano.getResource(LocImageType.HIGH_RES_COLOR).isReady())
            return true;
        return false;
    }

    /**
     * False when there is no demolisher.
     */
    public boolean updateCollisionInfo()
    {
        Optional<RvDemolisher> maybeInfo = Optional.ofNullable(getDemolisher());
        Optional<Boolean> doCollisions = maybeInfo.map(RvDemolisher::doCollisions);
        return doCollisions.orElse(false).booleanValue();
    }

    /**
     * Width is always twice the height. For example nbSubdivLat = 2 gives 2048 x 1024. A value of
     * 0 or less gives non-positive sizes, which BufferedImage rejects with an
     * IllegalArgumentException.
     */
    public static BufferedImage createDefaultImage(int nbSubdivLat)
    {
        int h = nbSubdivLat * 512;
        int w = 2 * h;
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Returns true when the locator is not deletable from disk, since there is nothing to do.
     * Selection, site links and caches are released before deleting so the folder is not held
     * open.
     */
    public boolean deleteSelfFromDisk()
    {
        if (!isDeletableFromDisk())
            return true;
        RvSelectionManager.getCurrent().deselectSiteStructurePov(siteStructurePov());
        m_siteStructurePov = null;
        m_attachedSiteLocalAreas.clear();
        applyAll(CacheOperation.FLUSH);
        Path pathRootDir = getPathRootDir();
        // Without a root directory the result is the incomplete flag.
        if (RvUtil.isNullOrEmpty(pathRootDir))
            return isIncomplete();
        File pathToDelete = pathRootDir.toFile();
        Exception ex = null;
        // Up to 3 attempts, the folder may still be in use
        int i = 0;
        // Each of the 3 attempts sleeps 200 ms first, so a failure takes at least 600 ms. Only the
        // last exception is logged.
        while (i < 3)
        {
            try
            {
                Thread.sleep(200L);
                FileUtils.deleteDirectory(pathRootDir.toFile());
                FileUtils.deleteDirectory(pathToDelete);
                Rvlog.logger.debug("Deleted locator " + getName() + " at " + pathRootDir);
                return true;
            }
            catch (Exception e)
            {
                ex = e;
                i++;
            }
        }
        Rvlog.logger.error("Failed to delete locator folder " + getName() + " at " + getPathRootDir());
        Rvlog.logger.error(Rvlog.toString(ex));
        return false;
    }

    /**
     * False when the feature is unavailable, even if the directory exists.
     */
    public boolean hasTempPatchesOnDisk()
    {
        if (!Feature.DEMOL_VIEW.isAvailable())
            return false;
        Path path = getPatchDir();
        if (path == null)
            return false;
        return path.toFile().exists();
    }

    @Override
    public void cleanBufferedData()
    {
    }

    @Override
    public String acquisitionKey()
    {
        return null;
    }

    @Override
    public boolean isVisitingModeAvailable()
    {
        return false;
    }

    @Override
    public RvPointCloudOctree getOctree()
    {
        return null;
    }

    @Override
    public void getSpatialIndexingRecords(List<RegionContainer> insideTheseVolumes,
                                          List<RegionContainer> outsideTheseVolumes,
                                          List<IRvSpatialIndexingRecord> recordsInside,
                                          boolean bFilteredWithMask,
                                          int mask,
                                          Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
                                          int granularity)
    {
        // Nothing is collected without inside volumes. Results are appended to recordsInside and
        // never replace what is already there.
        if (RvUtil.isNullOrEmpty(insideTheseVolumes))
            return;
        RvPanoResourcePack packPano = getPack();
        if (packPano == null)
        {
            Rvlog.logger.error("Only supports pano!");
            return;
        }
        RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
        if (db == null)
        {
            Rvlog.logger.debug("Depth buffer not avilable!");
            return;
        }
        ImageResource colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
        BufferedImage srcImgBuffer = colorBuffer.getIfReady();
        // Color is preferred, with intensity as a fallback. Both can be missing, and then a null
        // image is passed on.
        if (srcImgBuffer == null)
        {
            ImageResource intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
            srcImgBuffer = intensityBuffer.getIfReady();
        }
        // Without application state the STANDARD point quality is used.
        IRvPointQualityFilter pointQualityFilter = appState() != null ? appState().getCurrentRequestedPointQuality()
                : RvDepthBuffer.DepthBufferPointQuality.STANDARD;
        int searchResolution = granularity;
        List<IRvSpatialIndexingRecord> records = db.getPointsInsideGeometry(srcImgBuffer, getParams().imageMargin(), null,
                                                                            matDepthToData(), insideTheseVolumes,
                                                                            outsideTheseVolumes, searchResolution,
                                                                            pointQualityFilter, getRelatedProject());
        if (!RvUtil.isNullOrEmpty(records))
            recordsInside.addAll(records);
    }

    /**
     * Only answers for this locator or for no locator at all. The depth-buffer lookup uses
     * directions from the center, so the eye must lie within 0.1 of it.
     */
    @Override
    public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye,
                                                   Vectors.Vector3d direction,
                                                   double distanceToPivotMin,
                                                   double distanceToPivotMax,
                                                   float neighborhoodRadiusAt1meterRange,
                                                   boolean bFilteredWithMask,
                                                   int mask,
                                                   int pickShape,
                                                   RvLocator locator,
                                                   boolean bOnlyDisplayedNodes,
                                                   List<RegionContainer> insideVolumes,
                                                   IRvRegion.IntersectMode intersectMode,
                                                   List<RegionContainer> outsideVolumes,
                                                   Predicate<IRvSpatialIndexingRecord> layerPredicate)
    {
        if (locator != null && locator != this)
            return null;
        // The optimized depth buffer search only works from the locator's center
        double distTolerance = 0.1;
        if (RvUtilGeom.distance(eye, getCenter()) > distTolerance)
        {
            Rvlog.logger.error("IMPOSSIBLE DE FAIRE UNE RECHERCHE OPTIMISEE DANS LE DEPTH BUFFER");
            return null;
        }
        RvLocatorResourcePack pack = getPack();
        if (pack == null)
            return null;
        return pack.getRecord(direction, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
    }

    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode)
    {
        return getOrCreatePack().calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
    }

    @Nullable
    public Points.Point3d pickNearestPoint(IRvPointQualityFilter filterPointquality,
                                           Vectors.Vector3d clickedDirectionInLocatorSystem,
                                           boolean bBlocking)
    {
        // UHD locators never pick here.
        if (isUHD())
            return null;
        RvDepthBuffer pdb = getBestPickDB(bBlocking);
        if (pdb == null)
            return null;
        // The clicked point is the position offset by the direction, and the nearest neighbor is
        // chosen by angle as seen from the center.
        Points.Point3d pointInSight = RvUtilGeom.additionne(position(), clickedDirectionInLocatorSystem);
        List<Points.Point3d> points = pdb.getNeighborPoints(matDepthToData(), matDataToDepth(), pointInSight, filterPointquality);
        if (RvUtil.isNullOrEmpty(points))
            return null;
        Points.Point3d eye = getCenter();
        return RvUtilPointCloud.getAngularClosestPoint(points, null, eye, pointInSight, null);
    }

    /**
     * With precise picking the full-resolution buffer is tried first, and the Z buffer is the
     * fallback.
     */
    @Nullable
    private RvDepthBuffer getBestPickDB(boolean bBlocking)
    {
        if (RvGraphicalSettings.isPrecisePicking())
        {
            RvDepthBuffer pdb = getPatchedPickDB(CanvasDimensions.ORIG, bBlocking);
            if (pdb != null)
                return pdb;
        }
        return getPatchedPickDB(CanvasDimensions.Z, bBlocking);
    }

    /**
     * Nom du locator sans caractères spéciaux.
     */
    @NotNull
    public String getNameWithoutSpecialCharacters()
    {
        return getStringWithoutSpecialCharacters(name());
    }

    /**
     * Contournement: on a besoin de ces valeurs restreintes sans special characters pour le nouveau module de recherche PointInViews
     */
    @NotNull
    public String getSurveyNameWithoutSpecialCharacters()
    {
        String surveyName = getSurveyName();
        // An empty string is returned, not null, so callers can still build a search.
        if (RvUtil.isNullOrEmpty(surveyName))
        {
            Rvlog.logger.error("Locator " + name() + " has no SurveyName defined, can't use a search on that field");
            return "";
        }
        return getStringWithoutSpecialCharacters(surveyName);
    }

    /**
     * Removes only '-', '_' and '.', then trims. For example "Scan-01_a.b " becomes "Scan01ab".
     * Null or empty input logs an error and gives "".
     */
    @NotNull
    public static String getStringWithoutSpecialCharacters(String str)
    {
        if (RvUtil.isNullOrEmpty(str))
        {
            Rvlog.logger.error("Can't use an empty string for replacing caracters!");
            return "";
        }
        return str.replace("-", "").replace("_", "").replace(".", "").trim();
    }

    /**
     * Obtention du nombre de locators à couleur dans la liste
     * 
     * @param locs
     * @return
     */
    public static int getNumColorLocators(List<RvLocator> locs)
    {
        int iTotal = 0;
        for (RvLocator loc : locs)
        {
            if (loc.hasAnyColor())
                iTotal++;
        }
        return iTotal;
    }

    /**
     * Called to determine if this locator has any color images at all.
     * 
     * @return <code>true</code> if the locator has any color image, <code>false</code> otherwise
     */
    public boolean hasAnyColor()
    {
        // Without a pack the locator counts as having no color.
        LocImageType type = getPack() != null ? getPack().getBestImageTypeBySize(LocImageType.HIGH_RES_COLOR, true) : null;

        if (type != null)
            return true;
        return false;
    }

    /**
     * Délègue le filtrage au pack d'images du locator.
     */
    public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested,
                                                       float distanceDeReference,
                                                       float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
                                                       float gradiantThresholdPower,
                                                       Consumer<String> textAreaLog,
                                                       RvDepthBuffer.DepthBufferVersion depthBuffVersion,
                                                       int colMin,
                                                       int colMax)
    {
        return getOrCreatePack().filtrerPointsRasantsOuLimiteCouleur(isSkimFilteringRequested,
                                                                     distanceDeReference,
                                                                     gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
                                                                     gradiantThresholdPower, textAreaLog, depthBuffVersion,
                                                                     colMin, colMax);
    }

    /**
     * @return A filter to easily recognize the acceptable file extensions.
     */
    public static Predicate<Path> filePathFilter()
    {
        return RvLocator::isLocator;
    }

    /**
     * @return A filter to easily recognize the acceptable file extensions.
     */
    public static Predicate<String> fileNameFilter()
    {
        return RvLocator::isLocator;
    }

    /**
     * @param fileName a path or file name
     * @return <code>true</code> if the file is a RvLocator file, <code>false</code> otherwise
     */
    private static boolean isLocator(String fileName)
    {
        // Lowercased first, so "A.LOC" matches as well as "a.loc".
        return FilenameUtils.isExtension(fileName.toLowerCase(), "loc");
    }

    /**
     * @param p a file path
     * @return <code>true</code> if the file is a RvLocator file, <code>false</code> otherwise
     */
    private static boolean isLocator(Path p)
    {
        return isLocator(p.getFileName()
                          .toString());
    }

    /**
     * @return The demolition camp path of the related project, or null without project.
     */
    public Path getDemoCampPath()
    {
        RvProject project = getRelatedProject();
        return project == null ? null : project.getDemoCampPath();
    }

    /**
     * Layout, in this order: the short path as UTF with Unix delimiters, three one-byte counts
     * (small, medium, unique), then the three sections. The reader must follow the same order and
     * use the same sortedKeys and sortedValues lists, because the entries store positions in them,
     * not text.
     */
    public ByteArrayOutputStream writeToCache(List<String> sortedKeys, List<String> sortedValues) throws IOException
    {
        ByteArrayOutputStream ret = new ByteArrayOutputStream(512);

        DataOutputStream data = new DataOutputStream(ret);

        List<Points.Point2i> smallValues = new ArrayList<>(m_tagMap.size());
        List<Points.Point2i> mediumValues = new ArrayList<>();
        List<IntString> uniqueValues = new ArrayList<>();
        m_tagMap.forEach((key, value) -> {
            int keyIdx = sortedKeys.indexOf(key);
            int valueIdx = sortedValues.indexOf(value);
            // A value missing from sortedValues is written literally with its key index. Entries
            // where both indices are below 256 take one byte each, for example key 3 and value 10
            // become 0x03 0x0A. Anything larger takes two shorts, for example key 300 and value 2
            // become 0x012C 0x0002.
            if (valueIdx < 0)
                uniqueValues.add(new IntString(keyIdx, value));
            else if (keyIdx < 256 && valueIdx < 256)
                smallValues.add(new Points.Point2i(keyIdx, valueIdx));
            else
                mediumValues.add(new Points.Point2i(keyIdx, valueIdx));
        });

        data.writeUTF(RvUtilFile.convertDelimsUnix(shortPath()));
        // write(int) keeps only the low 8 bits of each count.
        data.write(smallValues.size());
        data.write(mediumValues.size());
        data.write(uniqueValues.size());
        for (Points.Point2i dataPoint : smallValues)
        {
            data.write(dataPoint.x);
            data.write(dataPoint.y);
        }
        for (Points.Point2i dataPoint : mediumValues)
        {
            data.writeShort(dataPoint.x);
            data.writeShort(dataPoint.y);
        }
        for (IntString dataPoint : uniqueValues)
        {
            data.writeShort(dataPoint.key);
            data.writeUTF(dataPoint.value);
        }
        return ret;
    }

    /**
     * @return The angle of the image's left border relative to north, in radians.
     */
    public double getNorthAngleRad()
    {
        // Picks the full-circle angle from its cosine and sine: acos covers [0, π] when sin >= 0,
        // asin covers [-π/2, 0) for the fourth quadrant, and asin(-sin) + π covers (π, 3π/2] for
        // the third.
        double angleBordGaucheRad;
        Vectors.Vector3d axisXRealWorld = RvTransformations.getMotorToReal(axisX());
        Vectors.Vector3d axisYRealWorld = RvTransformations.getMotorToReal(axisZ());
        RvTransformations.getMotorToReal(axisY());

        double cosT = axisXRealWorld.x;
        double sinT = axisYRealWorld.x;
        double angleT = 0.0d;
        if (cosT >= 0 && sinT >= 0)
            angleT = Math.acos(cosT);
        else if (cosT < 0 && sinT >= 0)
            angleT = Math.acos(cosT);
        else if (cosT >= 0 && sinT < 0)
            angleT = Math.asin(sinT);
        else
            angleT = Math.asin(-1d * sinT) + Math.PI;

        // With angleT in [-π/2, 3π/2] this lies in [0, 2π]. For example cosT = 1 and sinT = 0 give
        // 3π/2 ≈ 4.712, and angleT = -π/2 gives 2π, which the modulo turns into 0.
        angleBordGaucheRad = 3 * (Math.PI / 2) - angleT;
        // The image rotation is only added when a pack exists.
        if (getPack() != null)
            angleBordGaucheRad = angleBordGaucheRad + imageDeltaRotation();
        // Java's % keeps the sign of the dividend, so a negative imageDeltaRotation can leave a
        // result in (-2π, 0).
        angleBordGaucheRad = angleBordGaucheRad % (2 * Math.PI);

        return (angleBordGaucheRad);
    }

    public boolean hasOwners()
    {
        return !m_ownersLocator.isEmpty();
    }

    @NotNull
    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();
    @Deprecated
    private RvSiteStructurePov m_siteStructurePov = null;
    private final RvStringMap m_tagMap = new RvStringMap();
    private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.of(LocatorProperty.values());
    }

    /** {@inheritDoc} */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
    {
        // The switches below work on the ordinals of the property enums
        RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
        if (propNode != null)
        {
            switch (propNode.ordinal())
            {
                case 3:
                case 5:
                    return IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null)
        {
            switch (propBase.ordinal())
            {
                case 0:
                    return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                case 8:
                    return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
        if (propElement != null)
        {
            switch (propElement.ordinal())
            {
                case 3:
                    return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
        if (propItem != null)
        {
            switch (propItem.ordinal())
            {
                case 4:
                    return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        LocatorProperty propPov = prop.as(LocatorProperty.class);
        // A property of none of the known enum types is never editable.
        if (propPov == null)
            return IProperty.EditableState.READ_ONLY;

        switch (propPov.ordinal())
        {
            case 6:
                return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;

            case 28:
                return isIncomplete() && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED
                        : IProperty.EditableState.READ_ONLY;

            case 40:
                return (isUHD() || isIncomplete()) && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED
                        : IProperty.EditableState.READ_ONLY;

            default:
                return IProperty.EditableState.READ_ONLY;
        }
    }

}
