package pov.panoramic;

import algo.IRvRegion;

import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import notifications.IRvNotifProgress;

import octree.IRvNodeScorer;
import octree.RvEyeBasedNodeScorer;
import octree.RvOctreeContext;

import pov.LocImageType;
import pov.RvLocator;

import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * The demolition of a station for a demolition campaign: the pixels of its depth buffer that the
 * volumes of the campaign select are redrawn from the point clouds behind them, and the result is
 * saved as patch images in the patch folder of the station.
 */
public class RvDemolisher extends RvProjector {

	/** the folder of the demolition patches, under the user folder of the project */
	public static final Path PATCH_SUBDIR = Path.of("PATCH");

	/** volumes farther than this from the station are not seen by it, in metres */
	public static double s_rangeMax = 500.0;

	@NotNull
	private final RvLocator m_locator;
	@NotNull
	private final RvDemoCampaign m_campaign;
	@Nullable
	private RvPanoResourcePack m_packDest = null;

	public RvDemolisher(@NotNull RvLocator locator, @NotNull RvDemoCampaign campaign) {
		m_locator = locator;
		m_campaign = campaign;
	}

	@Override
	public boolean isVirtual() { return false; }

	@Override
	protected @NotNull RvProject getRelatedProject() { return m_locator.getRelatedProject(); }

	@Override
	protected int getMyLocatorID() { return m_locator.id(); }

	/** the pack of the patch images, in the patch folder of the station */
	public synchronized @Nullable RvPanoResourcePack getPackDest() {
		if (m_packDest == null) {
			Path dir = m_locator.getPatchDir();
			if (dir != null) m_packDest = new RvPanoResourcePack(m_locator, dir, false);
		}
		return m_packDest;
	}

	/** frees the patch images held in memory */
	public synchronized void freeAllDestinationResources() {
		if (m_packDest != null) m_packDest.freeAllResources();
	}

	/** true when a participating volume of the campaign lies within the range of the station */
	public boolean touchesAnyVols() {
		Point3d center = m_locator.getCenter();
		IRvProject project = m_locator.getRelatedProject();
		for (RegionContainer cont : m_campaign.getParticipants()) {
			if (cont == null || cont.getItem() == null) continue;
			RvBoundingBox bb = cont.getItem().getBoundingBox();
			if (!RvBoundingBox.isValid(bb)) continue;
			Point3d c = RvProjectManager.getPoint(bb.center(), cont.getRelatedProject(), project);
			if (RvUtilGeom.distance(center, c) - bb.getBoundingRadius() <= s_rangeMax) return true;
		}
		return false;
	}

	/** whether the demolition computes collisions: it projects, and some volume is in range */
	public Boolean doCollisions() {
		return m_campaign.getProjType() != RvDemoManager.OctreeProjectionType.DISABLED && touchesAnyVols();
	}

	/**
	 * Runs the demolition of the station in the background.
	 * 
	 * @return null when there is no point cloud to project
	 */
	public @Nullable CompletableFuture<ErrorCodes> startDemolition(String sTitle) {
		if (getOctreeContexts(false).isEmpty()) return null;
		return CompletableFuture.supplyAsync(() -> m_locator.doDemolitionNow(this, sTitle));
	}

	/** the scorer of the only volume of the campaign, an eye based one for several */
	private IRvNodeScorer getScorer(Point3d eyeCommon) {
		List<RegionContainer> participants = m_campaign.getParticipants();
		if (participants.size() == 1 && participants.get(0).getRegion() != null) {
			IRvRegion region = participants.get(0).getRegion();
			IRvNodeScorer scorer = getScorerForRegion(region, eyeCommon, getPixelSize1MeterAway());
			if (scorer != null) return scorer;
		}
		return new RvEyeBasedNodeScorer(eyeCommon, null, getPixelSize1MeterAway());
	}

	/**
	 * Redraws the selected pixels of the depth buffer of the station from the octrees, and saves
	 * the patch images.
	 */
	public ProjectionResult demoFromOctree(@NotNull IRvNotifProgress notif) {
		RvPanoResourcePack pack = m_locator.getOrCreatePack();
		RvDepthBufferPano dbSrc = pack != null ? pack.getDepthBuffer(pack.getBestTypeDB(), null, true, true) : null;
		if (dbSrc == null) return ProjectionResult.invalid(ErrorCodes.UNPREPARED);
		int width = dbSrc.getWidth(), height = dbSrc.getHeight();
		BufferedImage irgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		BufferedImage depth = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		RvProject project = getRelatedProject();
		ProjectionResult res = init(RvMatrixTransformation.prod(project != null ? project.getMatDataToCommon(false) : null, m_locator.matDepthToData()), new ProjectionResult(irgb, depth, null, ErrorCodes.UNKNOWN));
		try {
			if (!res.isSuccess()) return res;
			notif.accept(10f, "Selecting pixels...");
			ErrorCodes code = getFlagMaskOCL(dbSrc, notif);
			if (code != ErrorCodes.SUCCESS) return ProjectionResult.invalid(code);

			Point3d eyeCommon = IRvProject.data2Common(m_locator.getCenter(), project);
			List<RvOctreeContext> contexts = getOctreeContexts(false);
			RvProjectionOperation op = new RvProjectionOperation(contexts, getScorer(eyeCommon), getMyLocatorID());
			notif.accept(30f, "Projecting the point clouds...");
			res = projectOctreesToCanvasOCL(op, notif, (long) width * height, res);
			if (!res.isSuccess()) return res;
			code = drawPixelRecords(res.depth(), res.irgb(), notif);
			if (code != ErrorCodes.SUCCESS) return res.withCode(code);

			RvPanoResourcePack packDest = getPackDest();
			if (packDest == null) return res.withCode(ErrorCodes.UNPREPARED);
			packDest.saveImage(LocImageType.HIGH_RES_COLOR, res.irgb(), ImageFileExt.PNG);
			packDest.saveImage(LocImageType.HIGH_RES_DEPTH, res.depth(), ImageFileExt.PNG);
			m_locator.updateShaderPatches(res.irgb(), true);
			notif.accept(100f, "Demolition patches saved.");
			return res;
		} catch (Exception e) {
			Rvlog.logger.error("demoFromOctree failed for " + m_locator.name() + ": " + Rvlog.toString(e));
			return ProjectionResult.invalid(ErrorCodes.EXCEPTION);
		} finally {
			releaseBuffers();
		}
	}
}
