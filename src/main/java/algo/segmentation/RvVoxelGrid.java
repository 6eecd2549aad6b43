/*
 * Groups 3D points into cubic cells of one fixed size, held in a hash map keyed by integer cell
 * indices, and can build a voxel octree over those same cells for box queries. Points arrive one
 * at a time, from convex polygons sampled at half-cell spacing, or from whole meshes, and each
 * addition also grows the grid's bounding box. compile() must run after the additions: it builds
 * the octree, whose leaves are one cell wide, and caches each cell's face neighbours. Until then,
 * and whenever the box is invalid, every neighbour search walks the index map instead of the tree.
 * On top of these lookups the grid computes neighbourhood weights, splits occupied cells into
 * connected forms, finds nearest cells, extracts points inside volumes and builds a colour-coded
 * deviation mesh from per-cell status data.
 */
package algo.segmentation;

import algo.IRvRegion;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygon2D;

import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.ClippingContainer;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvVoxelOctreeNode;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point3i;
import tuples.Vectors.Vector3d;

import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryManager;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

/**
 * Serves as both the spatial-indexing helper and the octree; point extraction by volume and root
 * handling do real work, while picking, the point-cloud octree, the acquisition key, the
 * contextual menu and invoke return null.
 */
public class RvVoxelGrid extends RvSpatialIndexingHelper implements IRvOctree
{
	//
	public static final double 	voxelSize1cm  = 0.01;
	public static final double 	voxelSize5cm  = 0.05;
	public static final double 	voxelSize50cm = 0.50;
	public static final double 	voxelSize1m   = 1.00;
	// ---------------------------------------------
	private static final List<Point3i> localSearchWindow;
	static
	{
		localSearchWindow 	= new ArrayList<>();
		localSearchWindow.add(new Point3i( -1, -1, -1 ));
		localSearchWindow.add(new Point3i( -1, -1, 0 ));
		localSearchWindow.add(new Point3i( -1, -1, 1 ));
		localSearchWindow.add(new Point3i( -1, 0, -1 ));
		localSearchWindow.add(new Point3i( -1, 0, 0 ));
		localSearchWindow.add(new Point3i( -1, 0, 1 ));
		localSearchWindow.add(new Point3i( -1, 1, -1 ));
		localSearchWindow.add(new Point3i( -1, 1, 0 ));
		localSearchWindow.add(new Point3i( -1, 1, 1 ));
		//
		localSearchWindow.add(new Point3i( 0, -1, -1 ));
		localSearchWindow.add(new Point3i( 0, -1, 0 ));
		localSearchWindow.add(new Point3i( 0, -1, 1 ));
		localSearchWindow.add(new Point3i( 0, 0, -1 ));
	}
	// ---------------------------------------------
	private int m_voxelClassId 	= 100;
	/**
	 * Edge length of every cell, used in every key, pivot and index computation and as the search
	 * step.
	 */
	private double m_cellSize 	= 0;
	public double getVoxelSize(){ return m_cellSize; }
	private RvBoundingBox m_BB = new RvBoundingBox(); /* en 2 fois */
	private RvProject m_project;
	/**
	 * Authoritative store of all cells; the octree only refers to these same voxel objects and
	 * never owns extra ones.
	 */
	private Map<String,IRvVoxel> m_cellManager = new HashMap<>();
	// ---------------------------------------------
	private RvVoxelOctreeNode m_root;
	/**
	 * Number of levels between the root (depth 0) and the one-cell leaves, set by compile() and
	 * used to build insertion paths.
	 */
	private int m_voxelDepth;
	public boolean hasOctree(){ if(m_root!=null) return true; return false; }
	// ---------------------------------------------
	private Map<Integer,RvVoxelForm> m_distinctForms = new HashMap<>();
	// -------------------	public --------------------------
	public RvVoxelForm getForm(int formId){ return m_distinctForms.get(formId); }
	// ---------------------------------------------
	@Override public RvProject getProject() { return m_project; }
	public RvBoundingBox getBoundingBox(){ return m_BB; }
	// ---------------------------------------------
	public RvVoxelGrid(int voxelClassId, double cellSize, RvProject refProject)
	{ this(voxelClassId, cellSize, refProject, RvVoxelOctreeNode.getFactory()); }
	// ---------------------------------------------
	public RvVoxelGrid(int voxelClassId, double cellSize, List<IRvSpatialIndexingRecord> points, RvProject refProject)
	{
		this(voxelClassId, cellSize, refProject, RvVoxelOctreeNode.getFactory());
		// Points are bucketed at once, but no octree exists yet; compile() must be called before
		// octree-based queries apply.
		addPoints(points);
	}
	// ---------------------------------------------
	protected RvVoxelGrid(int voxelClassId, double cellSize, RvProject refProject, Function<RvBoundingBox,RvVoxelOctreeNode> nodeFactory)
	{
		m_voxelClassId = voxelClassId;
		// The size is rounded to float precision before it is stored, so 0.05 is kept as the
		// nearest float value, not as the exact double.
		m_cellSize = (float)cellSize;
		m_project = refProject;
		m_BB = new RvBoundingBox();
		// Every octree node, the root included, is built through this factory in createNode.
		m_nodeFactory = nodeFactory;
	}
	// ---------------------------------------------
	@Override
	public RvVoxelOctreeNode createNode(RvBoundingBox boundingBox)
	{
		RvVoxelOctreeNode node = m_nodeFactory.apply(boundingBox);
		// Each new node is given this grid as its owning root before it is returned, so the caller
		// does not need to wire it in.
		node.propagateTheRootToAllNodes(this);
		return node;
	}
	// ---------------------------------------------
	public void addPoints(List<IRvSpatialIndexingRecord> records)
	{
		// A null or empty list adds nothing and leaves the bounding box unchanged.
		if(RvUtil.isNullOrEmpty(records)) return;
		for(IRvSpatialIndexingRecord record: records) { addPoint(record); }
	}
	// ---------------------------------------------
	public IRvVoxel addPoint(IRvSpatialIndexingRecord record)
	{
		double x = record.getXD();
		double y = record.getYD();
		double z = record.getZD();
		// Key and pivot both come from the coordinates and the cell size, so points in the same
		// cube always share one cell.
		String cellKey = IRvVoxel.getCellKeyContainingPoint(x, y, z, m_cellSize);
		double[] cellPivot = IRvVoxel.getCellPivotContainingPoint(x, y, z, m_cellSize);
		//
		IRvVoxel concernedCell = m_cellManager.get(cellKey);
		if(concernedCell==null)
		{
			// Cells are created lazily, on the first point that falls inside them; empty space
			// therefore holds no entry.
			concernedCell = IRvVoxel.createInstance(m_voxelClassId, cellPivot, m_cellSize);
			m_cellManager.put(concernedCell.getId(), concernedCell);
		}
		// The octree is not touched here, so cells created after compile() are missing from octree
		// queries until compile() runs again.
		concernedCell.addPoint(record);
		//
		if(m_BB==null) m_BB = new RvBoundingBox();
		m_BB.add(x, y, z);
		return concernedCell;
	}
	// --------------------------------------------------
	public int addConvexPolygon(List<?> polygon)
	{
		// Fewer than three vertices, an unreadable point type, a degenerate normal or an
		// unparsable vertex all return 0 with nothing added.
		if(RvUtil.isNullOrEmpty(polygon)) return 0;
		if(polygon.size()<3) return 0;
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(polygon);
		if(visitor==null) return 0;
		//
		Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygon);
		if(n==null) return 0;
		Point3d center = RvAlgoPolygon.centreDuPolygone(polygon);
		// Builds a frame whose vertical axis is the polygon normal and whose origin is its centre,
		// so local X and Y are in-plane coordinates and local Z is zero on the polygon.
		RvCartesianSystem cartesianPerfect = new RvCartesianSystem();
		cartesianPerfect.setVerticalAxis(n, false);
		cartesianPerfect.setOrigin(center);
		double[] P = new double[3];
		List<Point2d> polygonProj = new ArrayList<>();
		for(Object record: polygon)
		{
			if(!visitor.test(record, P)) { return 0; }
			polygonProj.add(new Point2d(cartesianPerfect.getLocalX(P), cartesianPerfect.getLocalY(P)));
		}
		// Sampling at half the cell size keeps any cell the polygon covers from being missed: with
		// 0.05 cells the step is 0.025, about 2×2 samples per cell-sized square.
		double pixelSize = 0.5*m_cellSize;
		Map<String,Object> resultMgr = RvAlgoPolygon2D.rasterizeConvexPolygon(polygonProj, pixelSize);
		if(resultMgr==null) return 0;
		//
		int nbVoxelsCreatedOrUpdated = 0;
		int sizeX = ((Integer)resultMgr.get("sizeX")).intValue();
		int sizeY = ((Integer)resultMgr.get("sizeY")).intValue();
		double x0 = ((Double)resultMgr.get("x0")).doubleValue();
		double y0 = ((Double)resultMgr.get("y0")).doubleValue();
		// The flags are stored row-major as iy*sizeX+ix, with pixel (ix,iy) at (x0+ix*pixelSize,
		// y0+iy*pixelSize) in the plane frame.
		boolean[] flags = (boolean[])resultMgr.get("flags");
		for(int ix=0; ix<sizeX; ix++) for(int iy=0; iy<sizeY; iy++)
		{
			if(flags[iy*sizeX+ix])
			{
				double xProj = x0+ix*pixelSize;
				double yProj = y0+iy*pixelSize;
				// Each covered pixel is mapped back to global coordinates at local Z 0, so the
				// sample lies on the polygon plane.
				IRvSpatialIndexingRecord record = new SimpleCoord3D(
					cartesianPerfect.getGlobalX(xProj, yProj, 0),
					cartesianPerfect.getGlobalY(xProj, yProj, 0),
					cartesianPerfect.getGlobalZ(xProj, yProj, 0)
				);
				addPoint(record);
				// Counts samples, not distinct voxels; two or more samples often land in the same
				// cell, so the total can exceed the number of cells touched.
				nbVoxelsCreatedOrUpdated++;
			}
		}
		return nbVoxelsCreatedOrUpdated;
	}
	// --------------------------------------------------
	public int addMesh(RvPrimIndexedMesh prim, int nbVoxelsCreatedOrUpdatedSoFar)
	{
		Point3d[] coordsInDataSys = prim.tabVerticesLocal; /* coords dans le système local de l'objet */
		Mat4d mat = prim.getTransformMatrix();
		Mat4d identity = RvMatrixTransformation.getIdentity4d();
		// Vertices are copied and transformed into the data system only when a non-identity matrix
		// is present; otherwise the local array is used as is.
		if(mat!=null && !mat.equals(identity))
		{
			int nbPts = prim.tabVerticesLocal.length;
			coordsInDataSys = new Point3d[nbPts];
			for(int i=0; i<nbPts; i++)
			{
				Point3d P = new Point3d(prim.tabVerticesLocal[i]);
				mat.transform(P);
				coordsInDataSys[i] = P;
			}
		}
		// Starts from the caller's running total so the recursive call for triangulated faces
		// keeps adding to one count.
		int nbVoxelsCreatedOrUpdated = nbVoxelsCreatedOrUpdatedSoFar; /* on peut cumuler */
		for(RvIndexedGroup group: prim.indexedGroups)
		{
			if(RvUtil.isNullOrEmpty(group.faces)) continue;
			for(RvIndexedFace face: group.faces)
			{
				List<Point3d> polygon = new ArrayList<>();
				for(int index: face.vertexIndices) { polygon.add(coordsInDataSys[index]); }
				// Convex faces are sampled directly; others are triangulated into a temporary mesh
				// and fed back through addMesh with the current total.
				if(RvAlgoPolygon.isConvex(polygon))
				{
					nbVoxelsCreatedOrUpdated += addConvexPolygon(polygon);
				}
				else
				{
					RvPrimIndexedMesh triangulatedPoly = RvGeometryManager.toPrimIndexedMesh(polygon, null);
					if(triangulatedPoly!=null)
					{
						nbVoxelsCreatedOrUpdated = addMesh(triangulatedPoly, nbVoxelsCreatedOrUpdated);
					}
				}
			}
		}
		return nbVoxelsCreatedOrUpdated;
	}
	// ---------------------------------------------
	public void compileCellWeights(int halfStencilSize)
	{
		// Needs hasOctree() to match how neighbours are to be found; for each non-empty cell it
		// counts non-empty neighbours in the stencil and sums their points.
		for(Map.Entry<String, IRvVoxel> entry: m_cellManager.entrySet())
		{
			IRvVoxel cell = entry.getValue();
			if(cell==null) continue;
			if(cell.nbPointsInside()>0)
			{
				// Example: a cell with 4 points and two non-empty neighbours holding 3 and 5 gives
				// weight 2 and nbNeighborPoints 12.
				int weight = 0;
				int nbNeighborPoints = cell.nbPointsInside();
				List<IRvVoxel> neighbors = getNeighborVoxels(cell, halfStencilSize);
				if(neighbors!=null)
				{
					weight += neighbors.size();
					for(IRvVoxel voxel : neighbors) { nbNeighborPoints += voxel.nbPointsInside(); }
				}
				//
				if(cell.getUserData()==null) { cell.setUserData(new RvConfigurationManager()); }
				RvConfigurationManager mgr = (RvConfigurationManager)cell.getUserData();
				mgr.setConfigurationItem("nbNeighborPoints", Integer.valueOf(nbNeighborPoints));
				mgr.setConfigurationItem("weight", Integer.valueOf(weight));
			}
		}
	}
	// --------------------------------------------------
	// This function provides data about neighborhood WITHOUT filtering on occupation level
	private Set<IRvVoxel> getNeighborVoxels(double x, double y, double z, int halfStencilSize)
	{
		if(!hasOctree()) return null;
		//
		RvBoundingBox BB = new RvBoundingBox();
		double voxelSize = m_cellSize;
		// The query box is centred on the point with side (2h+1) cells: h=1 with 0.05 cells gives
		// a side of 0.15 and a half side of 0.075.
		double totalSize = (2*halfStencilSize+1)*voxelSize;
		double hs = 0.5*totalSize;
		BB.add(x-hs, y-hs, z-hs);
		BB.add(x+hs, y+hs, z+hs);
		return getNeighborVoxels(BB);
	}
	// --------------------------------------------------
	// This function provides data about neighborhood WITHOUT filtering on occupation level
	private Set<IRvVoxel> getNeighborVoxels(RvBoundingBox BB)
	{
		if(!hasOctree()) return null;
		if(!RvBoundingBox.isValid(BB)) return null;
		Set<IRvVoxel> voxels 	= new HashSet<>();
		Set<RvOctreeNode> nodeList = new HashSet<>();
		// The box becomes a clipping region so that the root can collect every leaf node it
		// overlaps; all voxels of those leaves are returned.
		RvGenericBoxItem box 	= RvGenericBoxItem.createBox(BB, m_project);
		RegionContainer cont 	= new ClippingContainer(box);
		m_root.getConcernedLeafNodes(cont, nodeList);
		for(RvOctreeNode node: nodeList)
		{
			if(node instanceof RvVoxelOctreeNode)
			{
				RvVoxelOctreeNode voxelNode = (RvVoxelOctreeNode) node;
				Map<String,IRvVoxel> voxelMap = voxelNode.getVoxelMap();
				if(voxelMap==null) continue;
				for(Map.Entry<String, IRvVoxel> entry: voxelMap.entrySet())
				{
					IRvVoxel voxel = entry.getValue();
					if(voxel==null) continue;
					voxels.add(voxel);
				}
			}
		}
		return voxels;
	}
	// --------------------------------------------------
	//
	//                  y2
	//                  | /z2
	//               _______
	//              /      /|
	//     x2<-----/_____ / |
	//            |      |  |
	//            | /z1  |  |
	//            | y1   |  /	pivot [x,y,z]
	//            | /x1  | /
	//            |/_____|/
	//
	public Map<Integer,IRvVoxel> getSiblings(IRvVoxel fromHere)
	{
		// Only non-empty cells within one cell are considered; with none at all, the result is
		// null rather than an empty map.
		List<IRvVoxel> neighbors = getNeighborVoxels(fromHere, 1);
		if(RvUtil.isNullOrEmpty(neighbors)) return null;
		Map<Integer,IRvVoxel> mapNeighbors = new HashMap<>();
		Point3d C = fromHere.getCenter();
		for(IRvVoxel neighbor: neighbors)
		{
			if(neighbor==fromHere) { continue; }
			Point3d neighborC = neighbor.getCenter();
			double dx = neighborC.x-C.x;
			double dy = neighborC.y-C.y;
			double dz = neighborC.z-C.z;
			boolean hasOffsetX = Math.abs(dx)>RvAlgoSettings.EPSILON;
			boolean hasOffsetY = Math.abs(dy)>RvAlgoSettings.EPSILON;
			boolean hasOffsetZ = Math.abs(dz)>RvAlgoSettings.EPSILON;
			// Counts the axes on which the centres differ; diagonal neighbours (two or three axes)
			// are skipped, so only the six face neighbours remain.
			int nbEcart = (hasOffsetX?1:0) + (hasOffsetY?1:0) + (hasOffsetZ?1:0);
			if(nbEcart!=1) continue;
			int key = -1;
			// Keys are 0/1 for +x/−x, 2/3 for +y/−y and 4/5 for +z/−z; the 1.1-cell limit
			// tolerates rounding in centre spacing while excluding cells two apart.
			if(hasOffsetX && Math.abs(dx)<1.1*m_cellSize)
			{
				mapNeighbors.put(dx>0?0:1/*key*/, neighbor);
				continue;
			}
			if(hasOffsetY && Math.abs(dy)<1.1*m_cellSize)
			{
				mapNeighbors.put(dy>0?2:3/*key*/, neighbor);
				continue;
			}
			if(hasOffsetZ && Math.abs(dz)<1.1*m_cellSize)
			{
				mapNeighbors.put(dz>0?4:5/*key*/, neighbor);
				continue;
			}
		}
		return mapNeighbors;
	}
	// --------------------------------------------------
	List<IRvVoxel> getNeighborVoxels(IRvVoxel fromHere, int halfStencilSize)
	{
		if(fromHere==null) return null;
		List<IRvVoxel> neighbors = null;
		// Without an octree it probes (2h+1)³−1 index offsets around the cell's pivot, so h=1
		// checks 26 keys; only cells holding points are kept.
		if(!hasOctree())
		{
			int[] pivotIndices = fromHere.getPivotIndices();
			for(int dx=-halfStencilSize; dx<=halfStencilSize; dx++)
				for(int dy=-halfStencilSize; dy<=halfStencilSize; dy++)
					for(int dz=-halfStencilSize; dz<=halfStencilSize; dz++)
					{
						if(dx==0 && dy==0 && dz==0) continue; /* c'est lui-même */
						String cellKey = IRvVoxel.getCellKey(pivotIndices[0]+dx, pivotIndices[1]+dy, pivotIndices[2]+dz);
						IRvVoxel cell = m_cellManager.get(cellKey);
						if(cell==null) continue;
						if(cell.nbPointsInside()>0)
						{
							if(neighbors==null) neighbors = new ArrayList<>();
							neighbors.add(cell);
						}
					}
			return neighbors;
		}
		// With an octree the box query may return empty cells and the cell itself, so both are
		// filtered out; null means no non-empty neighbour.
		Point3d C = fromHere.getCenter();
		Set<IRvVoxel> voxels = getNeighborVoxels(C.x, C.y, C.z, halfStencilSize);
		if(voxels==null) return neighbors;
		for(IRvVoxel voxel: voxels)
		{
			if(voxel.nbPointsInside()<=0) continue;
			if(voxel==fromHere) continue; // c'est lui-même
			if(neighbors==null) neighbors = new ArrayList<>();
			neighbors.add(voxel);
		}
		return neighbors;
	}
	// --------------------------------------------------
	List<IRvVoxel> connectToUnvisitedNeighbors(IRvVoxel fromHere, Map<String,IRvVoxel> processedCellManager)
	{
		if(fromHere==null) return null;
		int[] pivotIndices = fromHere.getPivotIndices();
		// A step of 2 spans 5×5×5 cells, i.e. 124 candidates around the cell.
		int step = 2;
		List<IRvVoxel> concernedNeighbors = null; /* retour */
		if(!hasOctree())
		{
			for(int dx=-step; dx<=step; dx++)
				for(int dy=-step; dy<=step; dy++)
					for(int dz=-step; dz<=step; dz++)
					{
						if(dx==0 && dy==0 && dz==0) continue; /* c'est lui-même */
						String cellKey = IRvVoxel.getCellKey(pivotIndices[0]+dx, pivotIndices[1]+dy, pivotIndices[2]+dz);
						IRvVoxel cell = m_cellManager.get(cellKey);
						boolean bIsAlreadyProcessed = processedCellManager.get(cellKey)!=null;
						if(cell!=null && cell.nbPointsInside()>0 && !bIsAlreadyProcessed)
						{
							if(concernedNeighbors==null) concernedNeighbors = new ArrayList<>();
							concernedNeighbors.add(cell);
							// Each cell returned is recorded in processedCellManager right away,
							// so repeated calls during a growth never return it twice.
							processedCellManager.put(cellKey, cell);
						}
					}
			return concernedNeighbors;
		}
		Point3d C = fromHere.getCenter();
		Set<IRvVoxel> voxels = getNeighborVoxels(C.x, C.y, C.z, step);
		if(voxels==null) return concernedNeighbors;
		for(IRvVoxel voxel: voxels)
		{
			if(voxel==fromHere) continue; /* c'est lui-même */
			String cellKey = voxel.getId();
			// The octree branch keys the processed map by voxel id, while the index branch uses
			// the computed key.
			boolean bIsAlreadyProcessed = processedCellManager.get(cellKey)!=null; // on joue sur les identifiants
			if(voxel.nbPointsInside()>0 && !bIsAlreadyProcessed)
			{
				if(concernedNeighbors==null) concernedNeighbors = new ArrayList<>();
				concernedNeighbors.add(voxel);
				processedCellManager.put(cellKey, voxel);
			}
		}
		return concernedNeighbors;
	}
	// --------------------------------------------------
	public List<IRvVoxel> detectFormCells(IRvVoxel pivotCell)
	{
		// Grows a region from the given cell until it stops, then returns every cell it reached.
		RvVoxelRegionGrowthResult processMgr = new RvVoxelRegionGrowthResult(this, pivotCell);
		processMgr.doRegionGrowth(-1);
		return processMgr.getCells();
	}
	// ---------------------------------------------
	public List<IRvVoxel> getNeighborCells(double x, double y, double z, RvProject destProject, double neighborRadius)
	{
		// Do neighborhood search IN THIS GRID
		return getNonEmptyCells(x, y, z, neighborRadius);
	}
	// ---------------------------------------------
	public static List<IRvSpatialIndexingRecord> getNeighborsUsingRegionGrowth(@NotNull Point3d pivotInDestProject, RvProject destProject, int voxelClassId, double voxelSize, List<IRvSpatialIndexingRecord> pointSet, int nbNeighborsToReach)
	{
		// Export local neighborhood in the same project - and in its data system
		RvVoxelGrid griddedLocalPointCloudInDestProject = new RvVoxelGrid(voxelClassId, voxelSize, pointSet, destProject);
		// The pivot cell is searched within five voxel sizes of the pivot, e.g. 0.25 for 0.05
		// cells.
		double neighborRange = 5*voxelSize;
		IRvVoxel pivotCellInDestProject = griddedLocalPointCloudInDestProject.getClosestNonEmptyCell(pivotInDestProject, neighborRange);
		if(pivotCellInDestProject==null)
		{
			Rvlog.logger.error("No pivot cell found!");
			return null;
		}
		RvVoxelRegionGrowthResult regionGrowthResult = new RvVoxelRegionGrowthResult(griddedLocalPointCloudInDestProject, pivotCellInDestProject);
		// The temporary grid is never compiled, so this growth runs on index-map lookups.
		return regionGrowthResult.startGrowingAndGetNeighbors(nbNeighborsToReach, nbNeighborsToReach);
	}
	// ---------------------------------------------
	public List<IRvVoxel> getNonEmptyCells(double x, double y, double z, double searchDistanceMax)
	{
		List<IRvVoxel> cellSearchList = new ArrayList<>();
		// The search radius is rounded down to whole cells, with a minimum of one: 0.12 with 0.05
		// cells gives 2, so 5×5×5 = 125 keys are probed.
		int nbCellsSearchMax = (int)(searchDistanceMax/m_cellSize);
		if(nbCellsSearchMax==0) nbCellsSearchMax = 1;
		if(!hasOctree())
		{
			for(int ix=-nbCellsSearchMax; ix<=nbCellsSearchMax; ix++)
				for(int iy=-nbCellsSearchMax; iy<=nbCellsSearchMax; iy++)
					for(int iz=-nbCellsSearchMax; iz<=nbCellsSearchMax; iz++)
					{
						// Stepping by whole cells from the query point reaches each cell in the
						// cube once; the cell containing the point is included.
						String cellKey = IRvVoxel.getCellKeyContainingPoint(x+ix*m_cellSize, y+iy*m_cellSize, z+iz*m_cellSize, m_cellSize);
						IRvVoxel cell = m_cellManager.get(cellKey);
						if(cell==null) continue;
						if(cell.nbPointsInside()>0) cellSearchList.add(cell);
					}
			return cellSearchList;
		}
		// With an octree the same cell count becomes a box of side (2n+1) cells around the point.
		Set<IRvVoxel> voxels = getNeighborVoxels(x, y, z, nbCellsSearchMax);
		if(voxels==null) return cellSearchList;
		for(IRvVoxel voxel: voxels)
		{
			if(voxel.nbPointsInside()>0) cellSearchList.add(voxel);
		}
		return cellSearchList;
	}
	// ---------------------------------------------
	public IRvVoxel getClosestNonEmptyCell(@NotNull Point3 pivot, double searchDistanceMax)
	{
		return getClosestNonEmptyCell(pivot.xd(), pivot.yd(), pivot.zd(), searchDistanceMax);
	}
	// -------------------------------------------------------------------
	public IRvVoxel getClosestNonEmptyCell(double x, double y, double z, double searchDistanceMax)
	{
		IRvVoxel closestCell = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		List<IRvVoxel> cellSearchList = getNonEmptyCells(x, y, z, searchDistanceMax);
		for(IRvVoxel cell: cellSearchList)
		{
			Point3d cellCenter = cell.getCenter();
			// Distance is measured to cell centres, not to the points inside; null is returned
			// when no non-empty cell is in range.
			double d = RvUtilGeom.distance(cellCenter.x, cellCenter.y, cellCenter.z, x, y, z);
			if(d<closestDistance)
			{
				closestDistance = d; closestCell = cell;
			}
		}
		return closestCell;
	}
	// ---------------------------------------------
	public IRvVoxel getCell(double x, double y, double z)
	{
		// Exact lookup of the one cell containing the point; null if no point was ever added
		// there.
		String cellKey = IRvVoxel.getCellKeyContainingPoint(x, y, z, m_cellSize);
		return m_cellManager.get(cellKey);
	}
	// ---------------------------------------------
	public boolean identifyDistinctForms()
	{
		// Forms are rebuilt from scratch on every call; an invalid box, with no min or max,
		// returns false.
		m_distinctForms 				= new HashMap<>(); // on reset
		Map<Integer,RvVoxelForm> distinctFormsTmp 	= new HashMap<>();
		//
		List<Integer> foundFormIds = new ArrayList<>();
		int formCtr = 1;
		double[] pivot = m_BB.minDA();
		if(pivot==null) return false;
		// The scan covers every index from the cell holding the box minimum to the cell holding
		// the box maximum on each axis.
		int[] minPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(pivot[0], pivot[1], pivot[2], m_cellSize);
		int ix0 = minPivotIndices[0];
		int iy0 = minPivotIndices[1];
		int iz0 = minPivotIndices[2];
		double[] max = m_BB.maxDA();
		if(max==null) return false;
		int[] maxPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(max[0], max[1], max[2], m_cellSize);
		int nbCellsX = maxPivotIndices[0]-ix0+1;
		int nbCellsY = maxPivotIndices[1]-iy0+1;
		int nbCellsZ = maxPivotIndices[2]-iz0+1;
		// Cells are visited with x outermost and z innermost, which is the order that makes
		// localSearchWindow contain exactly the already-labelled neighbours.
		for(int ix=0; ix<nbCellsX; ix++) for(int iy=0; iy<nbCellsY; iy++) for(int iz=0; iz<nbCellsZ; iz++)
		{
			String cellKey = IRvVoxel.getCellKey(ix0+ix, iy0+iy, iz0+iz);
			IRvVoxel searchCell = m_cellManager.get(cellKey);
			if(searchCell==null || !searchCell.hasPoints()) continue;
			foundFormIds.clear();
			// Collects the distinct form ids of occupied, already-visited neighbours, giving
			// 26-connectivity between occupied cells.
			for(Point3i offset: localSearchWindow)
			{
				String cellKey2 = IRvVoxel.getCellKey(ix0+ix+offset.x, iy0+iy+offset.y, iz0+iz+offset.z);
				IRvVoxel searchCell2 = m_cellManager.get(cellKey2);
				if(searchCell2==null || !searchCell2.hasPoints()) continue;
				if(!foundFormIds.contains(searchCell2.getFormId())) foundFormIds.add(Integer.valueOf(searchCell2.getFormId()));
			}
			if(!foundFormIds.isEmpty())
			{
				// The cell joins the first form found; any other form touching it is merged into
				// that one.
				int formId = foundFormIds.get(0).intValue();
				RvVoxelForm form = distinctFormsTmp.get(formId);
				if(form!=null)
				{
					if(foundFormIds.size()>1)
					{
						// si plusieurs voisins alors on colle tout
						for(int id: foundFormIds)
						{
							if(id==formId) continue;
							RvVoxelForm form2 = distinctFormsTmp.get(id);
							if(form2!=null)
							{
								List<IRvVoxel> formCells2 = form2.getCells();
								for(IRvVoxel cell2: formCells2) { cell2.setFormId(formId); }
								form.addCells(formCells2); // on ajoute
								distinctFormsTmp.put(id, null); // on vide
							}
						}
					}
					form.addCell(searchCell);	// on ajoute
					searchCell.setFormId(formId);	// on colle l'identifiant
				}
			}
			else
			{
				// on crée en exploitant le compteur
				RvVoxelForm form = new RvVoxelForm(this);
				distinctFormsTmp.put(formCtr, form);	// on ajoute
				form.addCell(searchCell); 				// on ajoute
				searchCell.setFormId(formCtr); 			// on colle l'identifiant
				formCtr++; 								// ctr++
			}
		}
		// Entries nulled by merges or left empty are dropped, so the final ids can have gaps.
		for(Map.Entry<Integer,RvVoxelForm> entry: distinctFormsTmp.entrySet())
		{
			int formId			= entry.getKey().intValue();
			RvVoxelForm form 	= entry.getValue();
			if(form==null) continue;
			if(form.getCells().isEmpty()) continue;
			m_distinctForms.put(formId, form);
		}
		return true;
	}
	// ---------------------------------------------
	public RvDEItem getRepresentation(RvProject project)
	{
		// Builds the display item from every cell in the map.
		return IRvVoxel.getRepresentation(this, m_cellManager);
	}
	// ---------------------------------------------
	public RvPrimIndexedMesh getDeviationAnalysisMesh(Mat4d matFromDataToInner, double deviationTolerance, double deviationLimit)
	{
		// Fixed to false, so the three base materials are opaque; only the graded per-bin Deviant
		// materials get 0.7 transparency.
		boolean bTransparent 				= false;
		RvPrimIndexedMesh prim 				= new RvPrimIndexedMesh(null);
		prim.indexedGroups 					= new ArrayList<>();
		RvIndexedGroup indexedGroupDeviant 	= new RvIndexedGroup("Deviant");
		prim.indexedGroups.add(indexedGroupDeviant);
		RvIndexedGroup indexedGroupOuterLimit = new RvIndexedGroup("OuterLimit");
		prim.indexedGroups.add(indexedGroupOuterLimit);
		RvIndexedGroup indexedGroupUnderTolerance = new RvIndexedGroup("UnderTolerance");
		prim.indexedGroups.add(indexedGroupUnderTolerance);
		prim.appearanceInfo = new HashMap<>();
		RvAppearanceDescriptor appDescUnderTolerance = new RvAppearanceDescriptor();
		appDescUnderTolerance.setName("UnderTolerance");
		appDescUnderTolerance.setPolygonAttributes(false, 1, 2);
		if(bTransparent) appDescUnderTolerance.setTransparencyAttributes(0.7f);
		appDescUnderTolerance.setDiffuseColor(0, 1, 0);
		appDescUnderTolerance.setAmbientColor(0, 0, 0);
		appDescUnderTolerance.setSpecularColor(0.5f, 0.5f, 0.5f);
		prim.appearanceInfo.put("UnderTolerance", appDescUnderTolerance);
		RvAppearanceDescriptor appDescOuterLimit = new RvAppearanceDescriptor();
		appDescOuterLimit.setName("OuterLimit");
		appDescOuterLimit.setPolygonAttributes(false, 1, 2);
		if(bTransparent) appDescOuterLimit.setTransparencyAttributes(0.7f);
		appDescOuterLimit.setDiffuseColor(0, 0, 1);
		appDescOuterLimit.setAmbientColor(0, 0, 0);
		appDescOuterLimit.setSpecularColor(0.5f, 0.5f, 0.5f);
		prim.appearanceInfo.put("OuterLimit", appDescOuterLimit);
		// Deviant cells are graded over 50 colour bins from yellow (1,1,0) to red (1,0,0); only
		// green changes, by −0.02 per bin.
		int n = 50;
		float[] rgbDeviantStart = new float[] { 1, 1, 0 };
		float[] rgbDeviantEnd   = new float[] { 1, 0, 0 };
		float[] rgbDelta = new float[3];
		for(int i=0; i<3; i++) { rgbDelta[i] = rgbDeviantEnd[i]-rgbDeviantStart[i]; }
		float[] rgbStep = new float[3];
		for(int i=0; i<3; i++) { rgbStep[i] = rgbDelta[i]/n; }
		double deviantRange = deviationLimit-deviationTolerance;
		RvAppearanceDescriptor appDescDeviant = new RvAppearanceDescriptor();
		appDescDeviant.setName("Deviant");
		appDescDeviant.setPolygonAttributes(false, 1, 2);
		if(bTransparent) appDescDeviant.setTransparencyAttributes(0.7f);
		appDescDeviant.setDiffuseColor(1, 0, 0);
		appDescDeviant.setAmbientColor(0, 0, 0);
		appDescDeviant.setSpecularColor(0.5f, 0.5f, 0.5f);
		prim.appearanceInfo.put("Deviant", appDescDeviant);
		List<Point3d> vertices = new ArrayList<>();
		for(Map.Entry<String, IRvVoxel> entry: m_cellManager.entrySet())
		{
			IRvVoxel cell = entry.getValue();
			if(cell==null) continue;
			RvConfigurationManager mgr = (RvConfigurationManager)cell.getUserData();
			if(mgr==null) continue;
			// Cells without a status string in their configuration store are left out of the mesh.
			String status = (String)mgr.getConfigurationItem("status");
			if(status==null) continue;
			RvIndexedGroup relatedGroup = null;
			String materialName = null;
			float[] rgb = new float[3];
			switch(status)
			{
				case "UnderTolerance":
					relatedGroup = indexedGroupUnderTolerance;
					materialName = "UnderTolerance";
					break;
				case "OuterLimit":
					relatedGroup = indexedGroupOuterLimit;
					materialName = "OuterLimit";
					break;
				case "Deviant":
					relatedGroup = indexedGroupDeviant;
					double d = mgr.containsConfigurationItem("distanceToPointCloud")?((Double)mgr.getConfigurationItem("distanceToPointCloud")).doubleValue():-1;
					if(d!=-1)
					{
						// Example: tolerance 0.01, limit 0.05 and distance 0.03 give ratio 0.5,
						// bin 25, colour (1, 0.5, 0) and material "Deviant25".
						double deviantRatio = (d-deviationTolerance)/deviantRange;
						if(deviantRatio<0) deviantRatio = 0; if(deviantRatio>1) deviantRatio = 1; /* bornes */
						int ind = (int)(deviantRatio*n); if(ind>=n) ind = n-1; /* paranoia */
						materialName = "Deviant"+ind;
						// Each bin material is created the first time a cell needs it, so only
						// used bins appear in appearanceInfo.
						if(!prim.appearanceInfo.containsKey(materialName))
						{
							RvAppearanceDescriptor appDesc = new RvAppearanceDescriptor();
							appDesc.setName(materialName);
							appDesc.setPolygonAttributes(false, 1, 2);
							appDesc.setTransparencyAttributes(0.7f);
							for(int i=0; i<3; i++)
							{
								rgb[i] = rgbDeviantStart[i]+ind*rgbStep[i];
								if(rgb[i]<0) rgb[i] = 0; if(rgb[i]>1) rgb[i] = 1;
							}
							appDesc.setDiffuseColor(rgb[0], rgb[1], rgb[2]);
							appDesc.setAmbientColor(0, 0, 0);
							appDesc.setSpecularColor(0.5f, 0.5f, 0.5f);
							prim.appearanceInfo.put(materialName, appDesc);
						}
					}
					else materialName = "Deviant";
					break;
			}
			if(relatedGroup==null) continue;
			// Cells append their faces to the group and their vertices to the shared list,
			// transformed by matFromDataToInner, so indices stay consistent across groups.
			cell.addMyGeometryToPrimIndexedMesh(relatedGroup, vertices, materialName, false, matFromDataToInner, this);
		}
		// remplir tabVerticesLocal à la fin
		prim.tabVerticesLocal = !RvUtil.isNullOrEmpty(vertices)?vertices.toArray(new Point3d[vertices.size()]):null;
		return prim;
	}
	// ---------------------------------------------
	@Override public void cleanBufferedData() {}
	// ---------------------------------------------
	@Override public String acquisitionKey()
	{
		return null;
	}
	
	@Override public boolean isVisitingModeAvailable() { return false; }

	@Override public RvPointCloudOctree getOctree()
	{
		return null;
	}

	@Override public void getSpatialIndexingRecords(
			  List<RegionContainer> insideTheseVolumes
			, List<RegionContainer> outsideTheseVolumes
			, List<IRvSpatialIndexingRecord> recordsInside
			, boolean bFilteredWithMask
			, int mask
			, Function< ? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper
			, int granularity
	) {
		// Without any inside volume nothing is added to recordsInside.
		if(RvUtil.isNullOrEmpty(insideTheseVolumes)) return;
		IRvProject myProject = getRelatedProject();
		RvBoundingBox volumeBBinMyDataSystem = new RvBoundingBox();
		for(RegionContainer volume: insideTheseVolumes)
		{
			RvDEItem item = volume.getItem();
			if(item==null) continue;
			RvBoundingBox itemBBInItemDataSys = item.getBoundingBox();
			if(!RvBoundingBox.isValid(itemBBInItemDataSys)) continue;
			// All eight corners of each item box go through the common system into this grid's
			// data system, so the union box also encloses volumes from other projects.
			Point3f[] cornersInItemDataSys = itemBBInItemDataSys.getCorners(false);
			for(Point3f PinItemDataSys: cornersInItemDataSys)
			{
				Point3d PinCommonSys = IRvProject.data2Common(PinItemDataSys, item.getRelatedProject());
				Point3d PinMyProjectDataSys = IRvProject.common2Data(PinCommonSys, myProject);
				volumeBBinMyDataSystem.add(PinMyProjectDataSys);
			}
		}
		if(!RvBoundingBox.isValid(volumeBBinMyDataSystem)) return;
		// Without an octree every index between the cells holding the box corners is probed.
		if(!hasOctree())
		{	
			float[] BBminInMyDataSystem = volumeBBinMyDataSystem.minFA();
			float[] BBmaxInMyDataSystem = volumeBBinMyDataSystem.maxFA();
			int[] minPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(BBminInMyDataSystem[0], BBminInMyDataSystem[1], BBminInMyDataSystem[2], m_cellSize);
			int[] maxPivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(BBmaxInMyDataSystem[0], BBmaxInMyDataSystem[1], BBmaxInMyDataSystem[2], m_cellSize);
			int ix0 = minPivotIndices[0];
			int iy0 = minPivotIndices[1];
			int iz0 = minPivotIndices[2];
			int nbCellsX = maxPivotIndices[0]-minPivotIndices[0]+1;
			int nbCellsY = maxPivotIndices[1]-minPivotIndices[1]+1;
			int nbCellsZ = maxPivotIndices[2]-minPivotIndices[2]+1;
			for(int dx=0; dx<nbCellsX; dx++)
				for(int dy=0; dy<nbCellsY; dy++)
					for(int dz=0; dz<nbCellsZ; dz++)
					{
						String cellKey = IRvVoxel.getCellKey(ix0+dx, iy0+dy, iz0+dz);
						IRvVoxel cell = m_cellManager.get(cellKey);
						if(cell!=null)
						{
							boolean bHasPoints = cell.hasPoints();
							if(bHasPoints)
							{												
								// The voxel does the exact test of its points against the inside
								// and outside volumes; the box only preselects cells.
								List<IRvSpatialIndexingRecord> pts = cell.getPointsInsideVolume(insideTheseVolumes, outsideTheseVolumes, granularity, getRelatedProject());
								if(pts!=null && !pts.isEmpty()) { recordsInside.addAll(pts); }
							}
						}
					}
			return;
		}
		// With an octree the leaf query returns empty voxels too, which the hasPoints check skips.
		Set<IRvVoxel> voxels = getNeighborVoxels(volumeBBinMyDataSystem);
		if(voxels!=null) 
		{
			for(IRvVoxel voxel: voxels)
			{
				boolean bHasPoints = voxel.hasPoints();
				if(bHasPoints)
				{					
					List<IRvSpatialIndexingRecord> pts = voxel.getPointsInsideVolume(insideTheseVolumes, outsideTheseVolumes, granularity, getRelatedProject());
					if(pts!=null && !pts.isEmpty()) { recordsInside.addAll(pts); }
				}
			}
			return;
		}  
	}

	@Override
	public IRvSpatialIndexingRecord getPickedPoint( Point3d eye
			, Vector3d direction
			, double distanceToPivotMin
			, double distanceToPivotMax
			, float neighborhoodRadiusAt1meterRange
			, boolean bFilteredWithMask
			, int mask
			, int pickShape
			, RvLocator locator
			, boolean bOnlyDisplayedNodes
			, List<RegionContainer> insideVolumes
			, IRvRegion.IntersectMode intersectMode
			, List<RegionContainer> outsideVolumes
			, Predicate<IRvSpatialIndexingRecord> layerPredicate
	) {
		return null;
	}

	public void compile()
	{
		// The root is cleared first because setRoot refuses to replace an existing one.
		; m_root = null;
		// An invalid box leaves no octree, so all queries keep using the index map.
		if(!RvBoundingBox.isValid(m_BB)) return;
		RvBoundingBox squaredBB = new RvBoundingBox();
		Point3d C = m_BB.center();
		double lengthMax = m_BB.lengthMax();
		double sizePowerOfVoxel = m_cellSize;
		m_voxelDepth = 0; /* distance en nombre de niveaux entre les noeuds feuilles (cellules voxels contenant les listes de points) et la racine (depth=0) */
		// The root cube side is cellSize times a power of two at least one cell longer than the
		// longest box edge, so every cell centre lies inside and leaves at m_voxelDepth are one
		// cell wide. Example: 0.05 cells and a longest edge of 0.3 give 0.1, 0.2, 0.4, so depth 3.
		while(sizePowerOfVoxel<lengthMax+m_cellSize)
		{
			sizePowerOfVoxel *= 2;
			++m_voxelDepth;
		}
		// The root cube is centred on the data box with side sizePowerOfVoxel, matching the depth
		// found above.
		double hs = 0.5*sizePowerOfVoxel;
		squaredBB.add(C.x-hs, C.y-hs, C.z-hs);
		squaredBB.add(C.x+hs, C.y+hs, C.z+hs);
		setRoot(createNode(squaredBB));
		// All voxels are inserted before any sibling is computed, because getSiblings already uses
		// octree queries once the root exists.
		for(Map.Entry<String, IRvVoxel> entry: m_cellManager.entrySet())
		{
			IRvVoxel cell = entry.getValue();
			if(cell==null) continue;
			addVoxelToOctree(cell);
		}
		for(Map.Entry<String, IRvVoxel> entry: m_cellManager.entrySet())
		{
			IRvVoxel cell = entry.getValue();
			if(cell==null) continue;
			cell.setCompiledSiblings(getSiblings(cell));
		}
	}
	// --------------------------------------------
	public void forAllVoxels(Consumer<IRvVoxel> whatToDo)
	{
		// A null action is ignored; null map entries are skipped.
		if(whatToDo==null) return;
		for(Map.Entry<String,IRvVoxel> entry: m_cellManager.entrySet())
		{
			IRvVoxel cell = entry.getValue();
			if(cell==null) continue;
			whatToDo.accept(cell);
		}
	}

	public double cellRadius()
	{
		// Half the cube's space diagonal, the radius of the sphere around a cell: 0.1 cells give
		// about 0.0866.
		return RvUtilGeom.SQRT3*0.5*m_cellSize;
	}
	// --------------------------------------------
	public Point2d distanceRangeTo_raw(double x, double y, double z)
	{
		double d2min = Double.POSITIVE_INFINITY;
		double d2max = Double.NEGATIVE_INFINITY;
		// Scans every cell, empty ones included, by centre distance squared to avoid a square root
		// per cell.
		for(IRvVoxel voxel: m_cellManager.values())
		{
			double d2 = RvUtilGeom.distanceCarree(x, y, z, voxel.getCenterX(), voxel.getCenterY(), voxel.getCenterZ());
			if(d2<d2min) d2min = d2;
			if(d2>d2max) d2max = d2;
		}
		// An empty grid gives null.
		if(d2min==Double.POSITIVE_INFINITY || d2max==Double.NEGATIVE_INFINITY) return null;
		// Widens the range by the cell radius so it encloses every cell completely; the lower
		// bound is clamped at zero when the point is inside a cell.
		return new Point2d(
			  Math.max(0.0, Math.sqrt(d2min)-cellRadius())
			, Math.sqrt(d2max)+cellRadius()
			);
	}
	// --------------------------------------------
	private void addVoxelToOctree(IRvVoxel voxel)
	{
		// Needs a root with a valid box, so it only does work when called from compile() after
		// setRoot.
		if(!hasOctree() || !RvBoundingBox.isValid(m_root.getBoundingBox())) return;
		Point3d C = voxel.getCenter();
		// The path runs from the root (first entry) down to depth m_voxelDepth, each later entry
		// being a child index chosen by the voxel centre.
		List<Integer> path = RvOctreeNode.getPath(C.x, C.y, C.z, m_root.getBoundingBox(), m_voxelDepth);
		if(path==null) return;
		RvVoxelOctreeNode currNode = null;
		for(int i=0; i<path.size(); i++)
		{
			if(i==0)
			{
				currNode = m_root;
			}
			else
			{
				int childIndex = path.get(i).intValue();
				RvOctreeNode child = currNode.getChild(childIndex);
				// Missing children are created on the way down with the octant box of their
				// parent.
				if(child==null)
				{
					RvBoundingBox childBB = currNode.getBoundingBoxOctreeOfChild(childIndex);
					child = createNode(childBB);
					currNode.setChild((byte)childIndex, child);
				}
				currNode = (RvVoxelOctreeNode)child;
				if(currNode.getDepth()==m_voxelDepth && i!=path.size()-1) { Rvlog.logger.debug("we may have a slight problem of logic here..."); }
				// Only the node at the end of the path, a one-cell leaf, stores the voxel.
				if(i==path.size()-1) { currNode.addVoxel(voxel); }
			}
		}
	}
	// --------------------------------------------
	@Override public RvOctreeNode getRoot() { return m_root; }
	@Override public RvOctreeNode setRoot(RvOctreeNode root)
	{
		// A root is accepted only when none exists and it is a voxel node; it gets no parent,
		// local id 0 and a freshly computed node id.
		if(m_root==null && root instanceof RvVoxelOctreeNode)
		{
			m_root = (RvVoxelOctreeNode)root;
			m_root.setParent(null);
			m_root.setNodeLocalId((byte)0);
			m_root.computeNodeID();
			return m_root;
		}
		// Any other call, including a second root or a non-voxel node, throws.
		throw new UnsupportedOperationException("Cannot overwrite an existing root node!");
	}
	@Override public void setProject(RvProject project) { m_project = project; }

	@Override
	public @NotNull Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.empty();
	}

	@Override public String contextDependentType() { return null; }

	@Override public Object invoke(String name, String... params)
	{
		return null;
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		return null;
	}

	/**
	 * The smallest meaningful size of this index is one cell edge.
	 */
	@Override public double getTinySize() { return getVoxelSize(); }

	// --------------------------------------------
	@NotNull
	private final Function<RvBoundingBox,RvVoxelOctreeNode> m_nodeFactory;
}
