package util.pointcloud;

import algo.IRvRegion;

import app.project.RvProject;

import io.files.CloudFileFormat;
import io.octree.RvPointCloudIndexingOctree;
import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points.Point3d;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * Gathering of the points of the point clouds: the points inside volumes, around a pivot, at a
 * given spacing, and the creation of an octree from a point cloud file.
 */
public class RvUtilPointCloud {

	private RvUtilPointCloud() {
	}

	/** a task and its progress when a job on it started */
	public record TaskProgress(@Nullable RvTask task, int progressAtStart) {
	}

	/** @return null when the task is already asked to stop */
	public static @Nullable TaskProgress startTaskProg(@Nullable RvTask task) {
		if (task != null && task.isRequestingCancellation()) return null;
		return new TaskProgress(task, task != null ? task.getProgress() : 0);
	}

	// =========================================================================
	// octree creation
	// =========================================================================

	/**
	 * Builds the octree folder of a point cloud file (PTS, XYZ, PTX or E57).
	 * 
	 * @param workspaceFolder the folder of the temporary node files
	 * @return false when the format is not supported or the creation failed
	 */
	public static boolean createOctreeFromFile(Path workspaceFolder, Path pathFile, Path rootFolderOctree, @Nullable RvTask task, int progressToReach) {
		CloudFileFormat format = null;
		for (CloudFileFormat f : CloudFileFormat.values())
			if (f.isImportAvailable() && f != CloudFileFormat.MSO && f.knowsAbout(pathFile.toFile())) format = f;
		if (format == null) {
			Rvlog.logger.error("createOctreeFromFile: unsupported point cloud file " + pathFile);
			return false;
		}
		IRvNotification notif = RvNotificationsManager.createNotif(pathFile.getFileName().toString(), null, 0f);
		return RvPointCloudIndexingOctree.createSIOCsync(pathFile, format, workspaceFolder, rootFolderOctree, null, task, progressToReach,
				notif instanceof IRvNotifProgress progress ? progress : null);
	}

	// =========================================================================
	// points of the clouds
	// =========================================================================

	/** the point of the list seen from eye closest in angle to the direction of pointInSight */
	public static @Nullable Point3d getAngularClosestPoint(List<Point3d> points, @Nullable RvProject projectPoints, Point3d eye, Point3d pointInSight,
			@Nullable RvProject projectEye) {
		if (points == null || points.isEmpty() || eye == null || pointInSight == null) return null;
		double[] dir = unit(eye, pointInSight);
		if (dir == null) return null;
		Point3d best = null;
		double bestCos = Double.NEGATIVE_INFINITY;
		for (Point3d p : points) {
			Point3d pEye = moveTo(p, projectPoints, projectEye);
			double[] u = unit(eye, pEye);
			if (u == null) continue;
			double cos = u[0] * dir[0] + u[1] * dir[1] + u[2] * dir[2];
			if (cos > bestCos) {
				bestCos = cos;
				best = p;
			}
		}
		return best;
	}

	private static double[] unit(Point3d from, Point3d to) {
		double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
		double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
		return n == 0 ? null : new double[] { dx / n, dy / n, dz / n };
	}

	/** the point of the data system of projectFrom in that of projectTo */
	private static Point3d moveTo(Point3d p, @Nullable IRvProject projectFrom, @Nullable IRvProject projectTo) {
		if (projectFrom == projectTo) return p;
		return IRvProject.common2Data(IRvProject.data2Common(new Point3d(p), projectFrom), projectTo);
	}

	/** a record with the coordinates it has in another data system */
	private static final class MovedRecord extends IRvSpatialIndexingRecord.Enrich {
		private final Point3d m_p;

		MovedRecord(IRvSpatialIndexingRecord rec, Point3d p) {
			super(rec, rec.getUserData());
			m_p = p;
		}

		@Override public float getX() { return (float) m_p.x; }
		@Override public float getY() { return (float) m_p.y; }
		@Override public float getZ() { return (float) m_p.z; }
		@Override public double getXD() { return m_p.x; }
		@Override public double getYD() { return m_p.y; }
		@Override public double getZD() { return m_p.z; }
	}

	/** the mapper that first moves the records of the helper to the data system of project */
	private static Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapperTo(RvSpatialIndexingHelper helper,
			@Nullable IRvProject project, Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
		Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> map = mapper != null ? mapper : IRvSpatialIndexingRecord.Default::new;
		IRvProject projHelper = helper.getRelatedProject();
		if (project == null || projHelper == null || projHelper == project) return map;
		return rec -> map.apply(new MovedRecord(rec, moveTo(rec.getCoordsD(), projHelper, project)));
	}

	/** keeps one record in frequency (all for 0 or 1) and those of the layer */
	private static List<IRvSpatialIndexingRecord> thin(List<IRvSpatialIndexingRecord> records, @Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate,
			int frequency) {
		if (records == null) return new ArrayList<>();
		if (layerPredicate == null && frequency <= 1) return records;
		List<IRvSpatialIndexingRecord> out = new ArrayList<>(records.size() / Math.max(frequency, 1) + 1);
		int i = 0;
		for (IRvSpatialIndexingRecord rec : records) {
			if (layerPredicate != null && !layerPredicate.test(rec)) continue;
			if (frequency <= 1 || (i++ % frequency) == 0) out.add(rec);
		}
		return out;
	}

	/**
	 * The nodes of the octree down to depthMax whose box passes the test.
	 */
	private static Set<RvOctreeNode> nodesTo(RvPointCloudOctree octree, int depthMax, Predicate<RvOctreeNode> boxTest) {
		Set<RvOctreeNode> nodes = new HashSet<>();
		if (octree == null || !octree.hasRoot()) return nodes;
		octree.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.DEPTH_FIRST, node -> {
			if (!boxTest.test(node)) return false;
			nodes.add(node);
			return true;
		}, new IntRange(0, Math.max(depthMax, 0)), false);
		return nodes;
	}

	/** the deepest depth to read for a spacing of voxelApproxSize, and nbDepthLevels more below it */
	private static int depthFor(RvPointCloudOctree octree, double voxelApproxSize, int nbDepthLevels) {
		if (voxelApproxSize <= 0) return octree.getDepthMax();
		return Math.min(octree.getDepthMax(), octree.getEmbeddingDepth(voxelApproxSize) + Math.max(nbDepthLevels, 1) - 1);
	}

	/**
	 * The points of the helpers inside the volumes and outside the others, per helper. An octree
	 * is read down to depthMax (all depths for a negative one); another helper gives its records.
	 */
	private static Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> collect(List<RegionContainer> insideTheseVolumes,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers, List<RegionContainer> outsideTheseVolumes, @Nullable IRvProject project,
			boolean bFilteredWithMask, int mask, @Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, int frequency,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, Function<RvPointCloudOctree, Integer> depthMaxOf) {
		Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> result = new LinkedHashMap<>();
		if (spatialIndexingHelpers == null || insideTheseVolumes == null || insideTheseVolumes.isEmpty()) return result;
		for (RvSpatialIndexingHelper helper : spatialIndexingHelpers) {
			if (helper == null) continue;
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> map = mapperTo(helper, project, mapper);
			List<IRvSpatialIndexingRecord> records = new ArrayList<>();
			RvPointCloudOctree octree = helper.getOctree();
			if (octree != null) {
				IRvProject projOctree = octree.getProject();
				Set<RvOctreeNode> nodes = nodesTo(octree, depthMaxOf.apply(octree),
						node -> insideTheseVolumes.stream().anyMatch(v -> v.intersectsPossibly(node.getBoundingBox(true), projOctree)));
				for (RvOctreeNode node : nodes) {
					List<IRvSpatialIndexingRecord> pts = ((RvPointCloudOctreeNode) node).getPoints(1, bFilteredWithMask, mask, map, false, false, null,
							temporarilyLoadedOctreeNodes, insideTheseVolumes, IRvRegion.IntersectMode.INTERSECTION, outsideTheseVolumes, layerPredicate);
					if (pts != null) records.addAll(pts);
				}
			} else
				helper.getSpatialIndexingRecords(insideTheseVolumes, outsideTheseVolumes, records, bFilteredWithMask, mask, map, 1);
			result.put(helper, thin(records, layerPredicate, frequency));
		}
		return result;
	}

	private static List<IRvSpatialIndexingRecord> flatten(Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> map) {
		List<IRvSpatialIndexingRecord> all = new ArrayList<>();
		map.values().forEach(all::addAll);
		return all;
	}

	/**
	 * The points of the helpers inside the volumes and outside the others, in the data system of
	 * project, read at about voxelApproxSize spacing and nbDepthLevelsToConsider depths finer.
	 * 
	 * @param frequency one point kept in frequency (all for 0)
	 */
	public static List<IRvSpatialIndexingRecord> getPoints(List<RegionContainer> insideTheseVolumes, List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes, RvProject project, boolean bFilteredWithMask, int mask,
			@Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, int frequency,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, double voxelApproxSize, int nbDepthLevelsToConsider) {
		return flatten(collect(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes, project, bFilteredWithMask, mask, layerPredicate,
				frequency, mapper, temporarilyLoadedOctreeNodes, octree -> depthFor(octree, voxelApproxSize, nbDepthLevelsToConsider)));
	}

	/**
	 * The points of each helper inside the volumes and outside the others, the octrees read down
	 * to searchPointsNbAncestorsFromLeaf depths above their deepest one.
	 */
	public static Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> getPoints(List<RegionContainer> insideTheseVolumes,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers, List<RegionContainer> outsideTheseVolumes, int searchPointsNbAncestorsFromLeaf,
			boolean bFilteredWithMask, int mask, @Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, int frequency,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
		return collect(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes, null, bFilteredWithMask, mask, layerPredicate, frequency,
				mapper, temporarilyLoadedOctreeNodes, octree -> octree.getDepthMax() - Math.max(searchPointsNbAncestorsFromLeaf, 0));
	}

	/**
	 * The points of the octree of the context that its clipping keeps, read at the granularity.
	 */
	public static List<IRvSpatialIndexingRecord> getPoints(RvOctreeContext context, RvProject project, int granularity,
			@Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, int frequency,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		if (context == null || context.getStartNode() == null) return records;
		List<RegionContainer> isolation = context.getIsolationVolumes();
		RvProject projOctree = context.getProject();
		Set<RvOctreeNode> nodes = new HashSet<>();
		context.getStartNode().walkDescendants(node -> {
			if (isolation != null && !isolation.isEmpty()
					&& isolation.stream().noneMatch(v -> v.intersectsPossibly(node.getBoundingBox(true), projOctree)))
				return false;
			nodes.add(node);
			return true;
		});
		Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> map = mapper != null ? mapper : IRvSpatialIndexingRecord.Default::new;
		if (project != null && projOctree != null && project != projOctree) {
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> map0 = map;
			map = rec -> map0.apply(new MovedRecord(rec, moveTo(rec.getCoordsD(), projOctree, project)));
		}
		for (RvOctreeNode node : nodes) {
			List<IRvSpatialIndexingRecord> pts = ((RvPointCloudOctreeNode) node).getPoints(context, granularity, map, false, false, null,
					temporarilyLoadedOctreeNodes);
			if (pts != null) records.addAll(pts);
		}
		return thin(records, layerPredicate, frequency);
	}

	/** the octree depth reading around the pivot, and the points closer than radius */
	private static List<IRvSpatialIndexingRecord> neighbors(Point3d pivot, RvProject project, double radius,
			@Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, Function<RvPointCloudOctree, Integer> depthMaxOf) {
		List<IRvSpatialIndexingRecord> result = new ArrayList<>();
		if (pivot == null || spatialIndexingHelpers == null) return result;
		double r2 = radius * radius;
		for (RvSpatialIndexingHelper helper : spatialIndexingHelpers) {
			RvPointCloudOctree octree = helper != null ? helper.getOctree() : null;
			if (octree == null) continue;
			IRvProject projOctree = octree.getProject();
			Point3d pivotData = moveTo(pivot, project, projOctree);
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> map = mapperTo(helper, project, mapper);
			Set<RvOctreeNode> nodes = nodesTo(octree, depthMaxOf.apply(octree), node -> {
				RvBoundingBox bb = node.getBoundingBox(true);
				return RvBoundingBox.isValid(bb) && RvUtilGeom.distance(bb.center(), pivotData) <= radius + node.getNodeBoundingRadius();
			});
			for (RvOctreeNode node : nodes) {
				List<IRvSpatialIndexingRecord> pts = ((RvPointCloudOctreeNode) node).getPoints(1, bFilteredWithMask, mask,
						rec -> rec, false, false, null, temporarilyLoadedOctreeNodes, null, IRvRegion.IntersectMode.INTERSECTION,
						outsideTheseVolumes, layerPredicate);
				if (pts == null) continue;
				for (IRvSpatialIndexingRecord rec : pts) {
					double dx = rec.getXD() - pivotData.x, dy = rec.getYD() - pivotData.y, dz = rec.getZD() - pivotData.z;
					if (dx * dx + dy * dy + dz * dz <= r2) result.add(map.apply(rec));
				}
			}
		}
		return result;
	}

	/**
	 * The points of the octrees of the helpers closer than radius to the pivot (in the data system
	 * of project), read down to searchPointsNbAncestorsFromLeaf depths above the deepest one.
	 */
	public static List<IRvSpatialIndexingRecord> getNeighborPoints(Point3d pivot, RvProject project, double radius,
			@Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, int searchPointsNbAncestorsFromLeaf,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
		return neighbors(pivot, project, radius, layerPredicate, spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask, mapper,
				temporarilyLoadedOctreeNodes, octree -> octree.getDepthMax() - Math.max(searchPointsNbAncestorsFromLeaf, 0));
	}

	/**
	 * The points closer than radius to the pivot, read at about voxelApproxSize spacing and
	 * nbDepthLevelsToConsider depths finer.
	 */
	public static List<IRvSpatialIndexingRecord> getNeighborPoints_Adaptive(Point3d pivot, RvProject project, double radius,
			@Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, double voxelApproxSize, int nbDepthLevelsToConsider) {
		return neighbors(pivot, project, radius, layerPredicate, spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask, mapper,
				temporarilyLoadedOctreeNodes, octree -> depthFor(octree, voxelApproxSize, nbDepthLevelsToConsider));
	}

	/**
	 * Calls whatToDo on each point of the helpers inside the volumes and outside the others,
	 * read at about voxelApproxSize spacing.
	 * 
	 * @return the number of points
	 */
	public static long forEachPoint(Consumer<IRvSpatialIndexingRecord> whatToDo, List<RegionContainer> insideTheseVolumes,
			List<RvSpatialIndexingHelper> spatialIndexingHelpers, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			@Nullable Predicate<IRvSpatialIndexingRecord> layerPredicate, int frequency,
			@Nullable Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, double voxelApproxSize,
			int nbDepthLevelsToConsider, boolean bParallel) {
		List<IRvSpatialIndexingRecord> records = getPoints(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes, null, bFilteredWithMask,
				mask, layerPredicate, frequency, rec -> rec, temporarilyLoadedOctreeNodes, voxelApproxSize, nbDepthLevelsToConsider);
		AtomicLong count = new AtomicLong();
		(bParallel ? records.parallelStream() : records.stream()).forEach(rec -> {
			whatToDo.accept(rec);
			count.incrementAndGet();
		});
		return count.get();
	}
}
