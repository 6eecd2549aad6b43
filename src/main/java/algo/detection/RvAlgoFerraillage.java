/*
 * Runs detection routines over the main campaign's point-cloud octree. Most entry points do their
 * work in a background RvTask that drives a progress bar, so the method returns before the work
 * ends. Both slice-based as-built detections read their slicing setup from
 * calculateDetectionParameters, which cuts the octree bounding box into slices along X, Y and Z.
 * For each slice they add an isolating box to a shared RvOctreeContext, read the points, remove
 * the box again and search circles. The circles are then either chained into cylinders or used as
 * seeds for snake growing. The other entry points texture cylinders by scan coverage, grow snakes
 * from cylinder and tube ends, merge tubes end to end through getPossibleFusion, mesh a voxel
 * grid, run a single snake detection, or write a tube's circular portions into its comments.
 */
package algo.detection;

import algo.primitives.RvAlgoCurve;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import demolition.RvClippingManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * Holds only static methods and has no fields, so each call works only from the project, group or
 * items passed to it.
 */
public class RvAlgoFerraillage {
	
	/**
	 * For each cylinder of the group that is covered enough by the scan, writes a texture
	 * marking the points lying off its surface
	 * @param group
	 */
	public static void POC_EIFFAGE(RvDEItemGroup group) {
		// Radius in meters used twice: it sets how far around the cylinder points are gathered,
		// and it drops any gathered point whose absolute signed distance to the surface is larger.
		double inThisNeighborhood = 0.05;
		// Points nearer than this to the surface count as covering the cylinder. Points between
		// this and the neighborhood radius are the off-surface points that get painted red.
		double fThreshold = 0.01; // in meters
		// Upper bound in pixels on each side of the texture. It sets the finest pixel size
		// allowed: a 30 m long cylinder gives 30 / 8096 ≈ 0.0037 m per pixel, which then replaces
		// the 3 mm target.
		int maxTextureSizeAllowed = 8096;
		double precisionTexture = 0.003; // in meters
		double voxelSize = 0.003; // in meters 
		// Share of the cylinder's surface, counted in voxelSize squares, that near-surface points
		// must reach before the cylinder is textured.
		double couvertureRatioMinAllowed = 0.3;
		Path path = Paths.get(group.getRelatedProject().getDEDirectory(), "TEXTURES");
		String textureDirectory = path.toString();
		// Textures go into a TEXTURES folder under the project's DE directory, which is created
		// here if needed.
		RvUtilFile.ensureFolderExists(path);
		String textureFormat = "png";

		List<RvDEItem> cylinders = new ArrayList<>();
		// Collects cylinders from the group and from all its nested groups. An empty result ends
		// the method before any folder content is written.
		group.forAllItemsRecursive(item -> {
			if(item instanceof RvGenericCylinderItem) {
				cylinders.add(item);
			}
		});
		if(RvUtil.isNullOrEmpty(cylinders)) {
			return;
		}
		List<RvGenericCylinderItem> cylindersNotFound = new ArrayList<>();
		int nbCylinders = cylinders.size();
		int ctr = -1;
		for(RvDEItem item : cylinders) {
			ctr++;
			RvGenericCylinderItem cylinder = (RvGenericCylinderItem) item;
			// Same radius as the filter below, so the neighborhood query and the signed-distance
			// test agree on which points are near the cylinder.
			List<IRvSpatialIndexingRecord> records = item.getNeighborsAndContainedPoints(inThisNeighborhood);
			List<IRvSpatialIndexingRecord> recordsInsideOrVeryClose = new ArrayList<>();
			List<IRvSpatialIndexingRecord> recordsFartherFromSignedDistance = new ArrayList<>();
			if(RvUtil.isNullOrEmpty(records)) {
				cylindersNotFound.add(cylinder);
			} else {
				for(IRvSpatialIndexingRecord rec : records) {
					// Only the magnitude of the signed distance is used, so points just inside and
					// just outside the surface are treated alike.
					double signedD = item.distanceToSigned_raw(rec.getCoordsD());
					if(Math.abs(signedD) > inThisNeighborhood) {
						continue;
					} else if(Math.abs(signedD) < fThreshold) {
						recordsInsideOrVeryClose.add(rec);
					} else {
						recordsFartherFromSignedDistance.add(rec);
					}
				}
				int nbRecordsInsideOrVeryClose = recordsInsideOrVeryClose.size();
				// Lateral surface π·d·h cut into voxelSize squares. For d = 0.1 m and h = 2 m:
				// 0.628 m² / 9e-6 ≈ 69813 squares, and 30% of that means at least 20943
				// near-surface points are needed.
				double surface = Math.PI * cylinder.getDiameter(false) * cylinder.getHeight(false);
				int nbVoxelsCylSurface = (int) (surface / (voxelSize * voxelSize));
				
				int nbRecordsInsideOrVeryCloseMinAllowed = (int) (nbVoxelsCylSurface * couvertureRatioMinAllowed);
				// Cylinders with too few near-surface points are counted as not found, and no
				// texture is written for them.
				if(nbRecordsInsideOrVeryClose < nbRecordsInsideOrVeryCloseMinAllowed) {
					cylindersNotFound.add(cylinder);
				} else {
					// create the texture by projecting all "free" points
					String textureFnNoExtension = new StringBuilder().append("TEXTURE_").append(Rvlog.setStartTimeStamp()).toString();
					// The texture unrolls the cylinder: its width follows the height and its
					// height follows the circumference. For d = 0.1 m and h = 2 m, the finest size
					// is 2 / 8096 ≈ 0.00025 and the 0.003 target wins, giving a 666 × 104 pixel
					// image.
					double WinMeters = cylinder.getHeight(false);
					double HinMeters = (Math.PI * cylinder.getDiameter(false));
					double maxLengthInMeters = Math.max(WinMeters, HinMeters);
					double finestPrecisionAllowed = maxLengthInMeters / maxTextureSizeAllowed;
					double precisionTextureAllowed = Math.max(finestPrecisionAllowed, precisionTexture);
					int textureW = (int) (WinMeters / precisionTextureAllowed);
					int textureH = (int) (HinMeters / precisionTextureAllowed);
					// The whole image starts green, meaning covered. Only off-surface points later
					// turn pixels red, so a pixel that no point reaches stays green.
					Color colC = new Color(0, 255, 0);
					Color colNC = new Color(255, 0, 0);
					int rgbC = colC.getRGB();
					int rgbNC = colNC.getRGB();
					BufferedImage textureBuff = null;
					// A width or height of zero, as with a cylinder shorter than one pixel, makes
					// the image constructor throw. The error is logged, and the null check below
					// skips that cylinder.
					try {
						textureBuff = new BufferedImage(textureW, textureH, BufferedImage.TYPE_INT_RGB);
						Graphics2D graphics = textureBuff.createGraphics();
						graphics.setColor(colC);
						graphics.fillRect(0, 0, textureBuff.getWidth(), textureBuff.getHeight());
					} catch(Exception e) {
						Rvlog.logger.error("Unable to initialize image buffer of size (" + textureW + ", " + textureH + ")");
						e.printStackTrace();
					}
					if(textureBuff == null) {
						continue;
					}
					// The inverse transform brings world points into the cylinder's local frame.
					// There, local y runs along the height and the x/z plane is the cross-section,
					// as the mapping below uses them.
					Mat4f mtxInv = cylinder.getTransformationMatrixInverseByRef();
					for(IRvSpatialIndexingRecord record : recordsFartherFromSignedDistance) {
						// get the record in the cylinder's local coordinate system
						double xloc = RvMatrixTransformation.getTransformedX(record.getXD(), record.getYD(), record.getZD(), 1d, mtxInv);
						double yloc = RvMatrixTransformation.getTransformedY(record.getXD(), record.getYD(), record.getZD(), 1d, mtxInv);
						double zloc = RvMatrixTransformation.getTransformedZ(record.getXD(), record.getYD(), record.getZD(), 1d, mtxInv);
						// column from the position along the cylinder height
						int col = (int) Math.round(textureW * (0.5 + yloc / WinMeters));
						// compute the angle around the cylinder axis which current point refers to
						double angleBetween0and2PI = 0d;
						double u = xloc;
						double v = zloc;
						if(u == 0) {
							// On the v axis atan cannot be used. A point with u = 0 and v = 0
							// takes -π/2, which maps to a row past textureH, so the bounds check
							// drops it.
							angleBetween0and2PI = v > 0d ? Math.PI/2d : - Math.PI/2d;
						} else {
							double angleAbsBetween0and90 = Math.abs(Math.atan(v / u));
							if(u < 0) {
								if(v > 0) {
									angleBetween0and2PI = Math.PI - angleAbsBetween0and90;
								} else {
									angleBetween0and2PI = Math.PI + angleAbsBetween0and90;
								}
								
							} else {
								if(v > 0) {
									angleBetween0and2PI = angleAbsBetween0and90;
								} else {
									angleBetween0and2PI = 2 * Math.PI - angleAbsBetween0and90;
								}
							}
						}
						// compute row
						int row = (int) Math.round(textureH * (2d * Math.PI - angleBetween0and2PI) / (2d * Math.PI));
						
						// Only the off-surface list is painted. Pixels mapped from points past
						// either end of the cylinder fall outside the image and are skipped.
						if ((col >= 0) && (col < textureW) && (row >= 0) && (row < textureH)) {
				            textureBuff.setRGB(col, row, rgbNC);
				        }
					}
					// write image to file
					String texturePath = new StringBuilder().append(textureDirectory).append("/").append(textureFnNoExtension).append(".").append(textureFormat).toString();
					File outputfile = new File(texturePath);
				    try {
						// A write failure is only printed. The loop goes on with the next
						// cylinder, and the debug line below still reports it as processed.
						ImageIO.write(textureBuff, textureFormat, outputfile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// ctr starts at -1 and is raised before each cylinder, so the first cylinder
					// is reported as 0.
					Rvlog.logger.debug("Processed cylinder n°" + ctr + " / " + nbCylinders);
				}
			}
		}
		// Counts cylinders with no nearby points or too little coverage. Cylinders skipped because
		// the image could not be allocated are not included.
		Rvlog.logger.debug("Done but didin't find " + cylindersNotFound.size() + " cylinders...(out of " + nbCylinders + ")");
	}
	
	/**
	 * Writes the circular portions found along the tube into its comments
	 * @param snake
	 * @param toleranceEcartDistance
	 */
	public static void POC_EIFFAGE_ANALYZE_CURVE(RvGenericTubeItem snake, double toleranceEcartDistance) {
		// Tubes built with elbows are left as they are, and so is a null argument. Their comments
		// are not touched.
		if((snake == null) || snake.getWithElbows()) {
			return;
		}
		// The calculated vertices are copied into double-precision points, the form the curve
		// analyzer takes.
		List<Point3f> vertices = snake.getCopyCalculatedVertices(false);
		List<Point3d> curve = new ArrayList<>();
		for(Point3f vertex : vertices) {
			curve.add(new Point3d(vertex));
		}
		
		// circleInfos and circleInfoFusions are read right after construction, so the analysis
		// runs inside the constructor call.
		RvAlgoCurve.RvCurveAnalyzer curveAnalyzer = new RvAlgoCurve.RvCurveAnalyzer(curve, toleranceEcartDistance);
		String comment = "";
		// If either result list is null, comment stays an empty string, and that empty string is
		// still passed to setComments.
		if(curveAnalyzer.circleInfos != null) {
			if(curveAnalyzer.circleInfoFusions != null) {
				comment += "PORTIONS CIRCULAIRES TROUVEES :\n";
				for(RvCircleSearchElement circleInfo : curveAnalyzer.circleInfoFusions) {
					int imin = Integer.MAX_VALUE;
					int imax = Integer.MIN_VALUE;
					// Finds the smallest and largest vertex index covered by each fused circle. If
					// a circle has no indices, the bounds stay at Integer.MAX_VALUE and
					// Integer.MIN_VALUE.
					for(int ind : circleInfo.pointsIndices) {
						if(ind < imin) {
							imin = ind;
						}
						if(ind > imax) {
							imax = ind;
						}
					}
					// The radius is rounded to three decimals: 0.0254321 becomes round(25.4321) /
					// 1000 = 0.025.
					comment += "De " + imin + " à " + imax + " : " + Math.round(circleInfo.r * 1000d)/1000d + "\n";
				}
			}
		}
		snake.setComments(comment);
	}

	
	/**
	 * Runs a snake detection from both ends of each cylinder and tube of the group
	 * and puts the results in an "ELBOWS" group
	 * @param grpDest
	 * @param progressBar
	 */
	public static void POC_EIFFAGE_IDENTIFY_ELBOWS(RvDEItemGroup grpDest, RvProgressBar progressBar) {
		// Each missing piece (group, project, main campaign, octree-backed indexing, octree) ends
		// the method quietly. No task is started and nothing is logged.
		if(grpDest == null) return;
		RvProject project = grpDest.getRelatedProject();
		if(project == null) return;
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		if(mainCampaign == null) return;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		if(!(helper instanceof RvOctreeSpatialIndexingHelper)) return;
		RvOctreeSpatialIndexingHelper SIH = (RvOctreeSpatialIndexingHelper)helper;
		RvPointCloudOctree octree1 = SIH.getOctree();
		if(octree1 == null) return;
		List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<>();
		spatialIndexingHelpers.add(SIH);
		RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);
		// The background task is created only when the octree's bounding box is valid.
		if(RvBoundingBox.isValid(octreeBB)) {
			RvTask task = new RvTask(progressBar) {
				@Override
				public Integer doInBackground() {
					
					// The task opens its progress bar in determinate mode. From here on, progress
					// is reported through setPercent.
					super.doInBackground();
					RvProgressBar progressBar = this.getProgressBar();
					RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("ELBOW DETECTION"), 0d);
					if(progressBar != null) progressBar.setIndeterminate(false);
					int progress = 0;
					this.setPercent(progress);
					
					// A single context is shared by every snake detection in this task, so all
					// exclusion volumes added below stay active for every detection.
					RvOctreeContext octreeContext = new RvOctreeContext(octree1, null, true, "context for ELBOW DETECTION");
					Path algoResultPath = Paths.get(project.getDEDirectory(), "ALGO");
					RvUtilFile.ensureFolderExists(algoResultPath);
					
					List<RvDEItem> allSnakes = new ArrayList<>();
					// Cylinders and tubes found anywhere under the destination group are the
					// starting pieces. Their ends are where new snakes are grown from.
					grpDest.forAllItemsRecursive(item -> {
						if((item instanceof RvGenericCylinderItem) || (item instanceof RvGenericTubeItem)) {
							allSnakes.add(item);
						}
					});
					// With no starting pieces, the bar is closed and the task ends before the
					// ELBOWS group is created.
					if(RvUtil.isNullOrEmpty(allSnakes)) {
						this.setPercent(Math.min(progress, 100));
						RvProgressBar.undisplay(progressBar);
						return null;
					}
					
					double circleSearchCellSize = 0.002; // in meters
					double elbowDetectionSliceSize = 0.020; // in meters
					// Passed to detectSnake as the number of steps in a row without usable data
					// that it tolerates.
					int nbSuccessiveStepsWithNoInfoAllowed = 5;
					// The value passed to createEnhanced is 20% of the piece's radius. A cylinder
					// of diameter 0.1 m gives 0.2 × 0.5 × 0.1 = 0.01 m, and a tube of radius 0.05
					// m gives 0.01 m as well.
					double inflateRatio = 1.2;
					
					// The ELBOWS group is created under the destination group before any detection
					// runs. When detectSnake updates on the fly, it receives this group.
					RvGroupStructureNode gsNode = project.getDE().createGroup("ELBOWS", grpDest.getGroupStructureNode());
					// build a clipping context to exclude all snakes
					for(RvDEItem item : allSnakes) {
						RvDEItem embeddingItem = null;
						if(item instanceof RvGenericCylinderItem) {
							double embeddingRadius = (inflateRatio - 1d) * 0.5 * ((RvGenericCylinderItem)item).getDiameter(false);
							embeddingItem = ((RvGenericCylinderItem)item).createEnhanced(embeddingRadius);
						} else if(item instanceof RvGenericTubeItem) {
							double embeddingRadius = (inflateRatio - 1d) * ((RvGenericTubeItem)item).getRadiusTube(false);
							embeddingItem = ((RvGenericTubeItem)item).createEnhanced(embeddingRadius);
						}
						if(embeddingItem != null) {
							octreeContext.addVolumeClipping(embeddingItem, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
						}
					}
					
					int index = - 1;
					int nbCylinders = allSnakes.size();
					for(RvDEItem item : allSnakes) {
						index++;
						// Progress goes by piece: with 4 pieces, the third one (index 2) sets 50%.
						this.setPercent((int)(100f * index / nbCylinders));
						Point3d C1 = null, C2 = null;
						double radius = 0d;
						Vector3d axis1= null, axis2= null;
						// For a cylinder, the two searches start at its two end centers. axis1 is
						// the reversed axis, so the two searches head in opposite directions along
						// it.
						if(item instanceof RvGenericCylinderItem) {
							RvGenericCylinderItem cyl = (RvGenericCylinderItem)item;
							C1 = cyl.getCenter_double(0, false);
							C2 = cyl.getCenter_double(1, false);
							radius = 0.5 * cyl.getDiameter(false);
							Vector3d axis = cyl.getAxis_double(false);
							axis1 = new Vector3d(-axis.x, -axis.y, -axis.z);
							axis2 = axis;
						} else if(item instanceof RvGenericTubeItem) {
							// For a tube, the searches start at its first and last calculated
							// vertices. Each direction is a unit vector built from the end vertex
							// and its neighbor, so the tube needs at least two calculated
							// vertices.
							RvGenericTubeItem tube = (RvGenericTubeItem)item;
							C1 = new Point3d(tube.getCopyCalculatedVertex(0, false));
							C2 = new Point3d(tube.getCopyCalculatedVertex(tube.nbCalculatedVertices()-1, false));
							radius = tube.getRadiusTube(false);
							// define the axis perpendicular to the plane in which the circle is to be searched
							Point3d C1plus = new Point3d(tube.getCopyCalculatedVertex(1, false));
							Point3d C2moins = new Point3d(tube.getCopyCalculatedVertex(tube.nbCalculatedVertices()-2, false));
							axis1 = RvUtilGeom.vecteurUnitaire(C1plus, C1);
							axis2 = RvUtilGeom.vecteurUnitaire(C2moins, C2);
						}
						
						// detect from both ends
						Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
						// With on-the-fly updates, detectSnake gets the ELBOWS group itself. The
						// manual introduceToDE below runs only when this flag is false.
						boolean bUpdateOnTheFly = true;
						for(int iSide = 0; iSide < 2; iSide++) {
							Point3d currCenter = iSide == 0 ? C1 : C2;
							Vector3d currDirection = iSide == 0 ? axis1 : axis2;
							// Seed names tag the end, for example "Pipe_side_1" and "Pipe_side_2"
							// for an item named Pipe.
							String seedName = new StringBuilder().append(item.name()).append("_side_").append(iSide + 1).toString();
							RvGenericTubeItem tube = RvAlgoSnakeDetection.detectSnake(currCenter, currDirection, radius,
									octreeContext, nbSuccessiveStepsWithNoInfoAllowed, algoResultPath, seedName,
									temporarilyLoadedOctreeNodes, bUpdateOnTheFly, gsNode.getItemGroup());
							if((tube != null) && !bUpdateOnTheFly) {
								// add the tube to the generic model tree
								tube.introduceToDE(gsNode.getItemGroup(), "", true, true, false, true);
							} 
						}
						// Frees the point clouds of every node loaded for this piece before the
						// next piece starts, so loaded nodes do not pile up across pieces.
						for(Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
							RvPointCloudOctreeNode node = entry.getValue();
							if(node != null) {
								node.unloadNodeEigenPointCloud();
							}
						}
					}
					
					this.setPercent(Math.min(progress, 100));
					RvProgressBar.undisplay(progressBar);
					return null;
				}
			};
			// execute starts the background task and returns at once, so the caller regains
			// control before any detection has run.
			task.execute();
		}
	}
	
	
	// AS-BUILT DETECTION
	
	/**
	 * Detects cylinder structures slice by slice along the three axes
	 * @param project
	 * @param progressBar
	 */
	public static void POC_EIFFAGE_DETECT_AS_BUILT_CYLINDERS(RvProject project, RvProgressBar progressBar) {
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		if(mainCampaign == null) return;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		if(!(helper instanceof RvOctreeSpatialIndexingHelper)) return;
		RvOctreeSpatialIndexingHelper SIH = (RvOctreeSpatialIndexingHelper)helper;
		RvPointCloudOctree octree1 = SIH.getOctree();
		if(octree1 == null) return;
		RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);
		if(RvBoundingBox.isValid(octreeBB)) {
			Path algoResultPath = Paths.get(project.getDEDirectory(), "ALGO");
			RvUtilFile.ensureFolderExists(algoResultPath);
			// Groups and cylinders created by this detection go under the active group of the
			// project's DE.
			RvDEItemGroup grpDest = project.getDE().getActiveGroup(true);
			
			// to configure the way the detection is made by slices along principal axis
			double sliceSize = 0.04; // in meters
			// The interval equals the slice thickness, so each slice box starts where the previous
			// one ends. With 0.04 m for both, slices neither overlap nor leave gaps.
			double sliceInterval = 0.04; // in meters
			
			// CIRCLE SEARCH
			double circleSearchCellSize = 0.002; // in meters
			
			// TUBE DETECTION
			boolean shouldStopAtRupture = true;
			// cos 5° ≈ 0.9962. computeAndGetCandidateTubes receives it as the angular limit for
			// chaining circles from slice to slice.
			double obliqueAngularThresholdCos = Math.cos(Math.PI/180d * 5d); // < 5°
			// Only circles with radii from 5 mm to 25 mm are searched.
			double radiusMin = 0.005; // in meters
			double radiusMax = 0.025; // in meters
			
			// Holds a bounding-box enlargement of 0.02 m.
			double enhanceBB = 0.02; // in meter
			
			// For each found cylinder, performs a incremental stretch along defined axis to find best match with the scan
			boolean bDoStretch = false;
			
			RvConfigurationManager mgr = calculateDetectionParameters(octreeBB, sliceInterval, sliceSize);
			if(mgr == null) {
				return;
			}
			// These keys and array types must match exactly what calculateDetectionParameters
			// stores, because each value is read back through a cast.
			Point3d[] departsPerAxis = (Point3d[]) mgr.getConfigurationItem("departsPerAxis");
			int[] nbSlicesPerAxis = (int[]) mgr.getConfigurationItem("nbSlicesPerAxis");
			Vector3d[] axisUPerAxis = (Vector3d[]) mgr.getConfigurationItem("axisUPerAxis");
			Vector3d[] axisVPerAxis = (Vector3d[]) mgr.getConfigurationItem("axisVPerAxis");
			Vector3d[] axisNPerAxis = (Vector3d[]) mgr.getConfigurationItem("axisNPerAxis");
			Vector3d[] dimensionsPerAxis = (Vector3d[]) mgr.getConfigurationItem("dimensionsPerAxis");
			Color[] colorsPerAxis = (Color[]) mgr.getConfigurationItem("colorsPerAxis");
			String[] prefixPerAxis = (String[]) mgr.getConfigurationItem("prefixPerAxis");
			// Index 0, 1 and 2 stand for X, Y and Z in every per-axis array.
			int nbSliceX = nbSlicesPerAxis[0], nbSliceY = nbSlicesPerAxis[1], nbSliceZ = nbSlicesPerAxis[2];
			if ((nbSliceX <= 1) || (nbSliceY <= 1) || (nbSliceZ <= 1)) {
				Rvlog.logger.error("Can't process : at least 1 axis cannot be divided in 2 slices");
				return;
			}
			
			RvTask task = new RvTask(progressBar) {
				@Override
				public Integer doInBackground() {
					
					super.doInBackground();
					RvProgressBar progressBar = this.getProgressBar();
					RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("STRUCTURE DETECTION"), 0d);
					if(progressBar != null) progressBar.setIndeterminate(false);
					int progress = 0;
					this.setPercent(progress);
					
					RvOctreeContext octreeContext = new RvOctreeContext(octree1, null, true, "context for STRUCTURE DETECTION");
					// PARAMETERS - for cylinder detection algorithm
					RvAlgoDetectionHelperCylinder cylDetectionHelper = new RvAlgoDetectionHelperCylinder(null, true, radiusMin, radiusMax);
					// RvAlgoSettings holds static settings shared with other detections. They are
					// saved here, overwritten only when stretching, and restored at the end of the
					// task.
					double stretchActionHistoStepSave = RvAlgoSettings.stretchActionHistoStep;
					int stretchActionNbStepsStopCriteriaSave = RvAlgoSettings.stretchActionNbStepsStopCriteria;
					double ratioCylinderRadiusNeighborhoodSave = RvAlgoSettings.ratioCylinderRadiusNeighborhood;
					double radiusInflateRatioSave = RvAlgoSettings.radiusInflateRatio;
					if(bDoStretch) {
						RvAlgoSettings.stretchActionHistoStep = 0.002d;
						RvAlgoSettings.stretchActionNbStepsStopCriteria = 5;
						RvAlgoSettings.ratioCylinderRadiusNeighborhood = 0.2d;
						RvAlgoSettings.radiusInflateRatio = 1.2d;
						// Called after the assignments so the new values take effect.
						RvAlgoSettings.compile();
					}
					
					octreeBB.center();
					Point3d C = new Point3d();
					Rvlog.logger.debug("----------------TUBE DETECTION----------------------");
					
					// for each axis, detect circles and sort them in lines
					Map<Integer, List<RvGenericCylinderItem>> asBuiltCylindersPerAxis = new HashMap<>();
					// Pairs each created cylinder with a companion of 1.2 times its radius. The
					// companions are built but not added to the DE.
					Map<RvGenericCylinderItem, RvGenericCylinderItem> mapEmbeddingCylinders = new HashMap<>();
					int iter = -1;
					// Total slice count across the three axes, for the progress bar. With 50, 30
					// and 10 slices, iter = 45 shows 50%.
					int iterTotal = nbSliceX + nbSliceY + nbSliceZ;
					
					for(int iAxe = 0; iAxe < 3; iAxe++) {
						
						Rvlog.logger.debug("PROCESSING AXIS " + (iAxe + 1));
						
						// create group
						RvGroupStructureNode groupThisAxis = project.getDE().createGroup("TUBES_" + prefixPerAxis[iAxe], grpDest.getGroupStructureNode());
						groupThisAxis.getItemGroup().setColor(colorsPerAxis[iAxe]);
						RvGroupStructureNode gsCircles = project.getDE().createGroup("CIRCLES", groupThisAxis);
						gsCircles.getItemGroup().setColor(colorsPerAxis[iAxe]);
						RvGroupStructureNode gsCylinders = project.getDE().createGroup("CYLINDERS", groupThisAxis);
						gsCylinders.getItemGroup().setColor(colorsPerAxis[iAxe]);
						
						List<RvCircleSearchElement> possibleCirclesForAllSlicesThisAxis = new ArrayList<>();
						List<RvGenericCylinderItem> asBuiltCylindersThisAxis = new ArrayList<>();
						asBuiltCylindersPerAxis.put(iAxe, asBuiltCylindersThisAxis);
						
						Vector3d n = axisNPerAxis[iAxe];
						// One entry per slice that produced circles. Slices without circles add
						// nothing, so neighboring entries need not come from neighboring slices.
						List<List<RvCircleSearchElement>> listCentersPerStepThisAxis = new ArrayList<>();
						Rvlog.logger.debug("      Analyzing slices (" + nbSlicesPerAxis[iAxe] + " to do)");
						
						for(int i = 0; i < nbSlicesPerAxis[iAxe]; i++) {
							
							// update progress bar
							iter++;
							this.setPercent((int)(100f * iter / iterTotal));
							
							Rvlog.logger.debug("      => slice n° " + (i+1));
							
							// initialize a slice for the given axis
							C = RvUtilGeom.additionne(departsPerAxis[iAxe], n, i * sliceInterval);
							RvCartesianSystem cartesian = new RvCartesianSystem(); 
							cartesian.setOrigin(C);
							// For X slices U = Y and V = Z, so the box's U/V face is the
							// cross-section normal to the slice axis.
							cartesian.setAxis(axisUPerAxis[iAxe], axisVPerAxis[iAxe], false, false);
							// 0.5 : lengthU/lengthV/lengthN are half-lengths
							// 0.6 : to take the whole box instead of slightly more than 1/2 box, as box edges might not be aligned with bounding box edges
							double halfLengthU = 0.6d * dimensionsPerAxis[iAxe].x;
							double halfLengthV = 0.6d * dimensionsPerAxis[iAxe].y;
							double halfLengthN= 0.5d * dimensionsPerAxis[iAxe].z;
							// context creation
							RvGenericBoxItem clippingBox = RvGenericBoxItem.createBox(cartesian, project, halfLengthU, halfLengthV, halfLengthN);
							// The box is added, the points are read, and the box is removed again.
							// This keeps a single isolating box in the shared context at a time,
							// so the next slice is not limited by the earlier one.
							octreeContext.addVolumeClipping(clippingBox, project, RvClippingManager.ClippingState.ISOLATE, 0f);
							List<IRvSpatialIndexingRecord> myPtsInside = RvUtilPointCloud.getPoints(octreeContext, project,
									2, 
									null, 0, IRvSpatialIndexingRecord.Coord3D::new, null);
							octreeContext.removeVolumeClipping(clippingBox);
							
							if (!RvUtil.isNullOrEmpty(myPtsInside)) {
								String seedCirclePrefix = prefixPerAxis[iAxe] + (i+1);
								// Circles are searched over the full box faces (2 × half-lengths)
								// on a 2 mm grid, with the slice thickness as height and the 5–25
								// mm radius range.
								RvCircleSearchResult resultMgr = RvCircleSearchResult.findCirclesInClippingPolygon(
										cartesian, 2d * halfLengthU, 
										2d * halfLengthV, project, 
										myPtsInside, RvAlgoSettings.circleScoreThreshold, 
										0d,
										algoResultPath,
										seedCirclePrefix,
										true,
										null,
										circleSearchCellSize, sliceSize, // default cell size and height
										radiusMin, radiusMax, // min / max radius
										RvAlgoSettings.circleSearchNbPointsMin // to use the same setting as cylinders (filter of circles with too few neighbors points)
										);
								if ((resultMgr != null) && !RvUtil.isNullOrEmpty(resultMgr.getCirclesFound())) {
									listCentersPerStepThisAxis.add(resultMgr.getCirclesFound());
								}
							}
						}
						
						// PARAMETERS
						boolean bWithSameRadius = false;
						boolean bSearchForStraitLines = true; // always true here
						
						// look for lines of circles
						List<List<RvCircleSearchElement>> candidateLinesThisAxis = RvAlgoTubeResult.computeAndGetCandidateTubes(listCentersPerStepThisAxis, obliqueAngularThresholdCos, 
								shouldStopAtRupture, bWithSameRadius, bSearchForStraitLines);
						
						if (!RvUtil.isNullOrEmpty(candidateLinesThisAxis)) {
							Rvlog.logger.debug("      " + prefixPerAxis[iAxe] + " : found " + candidateLinesThisAxis.size() + " candidate lines");
							int ctr = 0;
							for(List<RvCircleSearchElement> line : candidateLinesThisAxis) {
								ctr++;
								
								// A line that yields no best segment is skipped. The cylinder
								// radius is the mean circle radius: 0.010, 0.012 and 0.011 give
								// 0.011.
								Pair<Point3d[], Double> bestTubeSegment = RvAlgoTubeResult.getBestSuitedTube(line);
								Point3d[] segment = (bestTubeSegment != null) ? bestTubeSegment.getKey() : null;
								double rmean = 0d;
								for(RvCircleSearchElement elem : line) {
									rmean += elem.r;
								}
								rmean /= line.size();
								
								if(segment != null) {
									// create cylinder
									RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
									cyl.name(prefixPerAxis[iAxe] + ctr, false);
									cyl.set_DUM(segment[0], segment[1], rmean);
									cyl.doneCreating_DUM();
									
									// re-adjust results : use the same algorithm as for cylinder detection
									// make the cylinder follow the curve as good at possible
									if(bDoStretch && RvAlgoCylinderDetection.doStretchIncremental(cyl, 
											octreeContext, cylDetectionHelper.circleSearchParam, false, 
											null, 2, null, "")) {
										List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<>();
										spatialIndexingHelpers.add(octreeContext.getOctree().getSpatialIndexingHelper());
										List<RegionContainer> outsideTheseVolumes = octreeContext.getExclusionVolumeList();
										RvMeanSquareFitParameters parameters = cyl == null ? null : cyl.computeFitResults(spatialIndexingHelpers, outsideTheseVolumes, false, 0);
									}
									// add the cylinder to the generic model tree
									cyl.introduceToDE(gsCylinders.getItemGroup(), "", true, true, false, true);
									asBuiltCylindersThisAxis.add(cyl);
									// add to the map of cylinder geometries to extract from the scan
									RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, project);
									embeddingCyl.set_DUM(segment[0], segment[1], 1.2 * rmean);
									embeddingCyl.doneCreating_DUM();
									mapEmbeddingCylinders.put(cyl, embeddingCyl);
								}
							}
						}
					}
					
					// Restores the saved global settings only when they were overwritten, so other
					// detections find their values unchanged.
					if (bDoStretch) {
						// reset default settings
						RvAlgoSettings.stretchActionHistoStep = stretchActionHistoStepSave;
						RvAlgoSettings.stretchActionNbStepsStopCriteria = stretchActionNbStepsStopCriteriaSave;
						RvAlgoSettings.ratioCylinderRadiusNeighborhood = ratioCylinderRadiusNeighborhoodSave;
						RvAlgoSettings.radiusInflateRatio = radiusInflateRatioSave;
						RvAlgoSettings.compile();
					}
					Rvlog.logger.debug("DONE");
					
					progress = 100;
					this.setPercent(Math.min(progress, 100));
					RvProgressBar.undisplay(progressBar);
					
					return null;
				}
				
			};
			task.execute();
		}
	}
	
	/**
	 * Slices the scan along X, Y and Z like the cylinder detection, but uses each circle found in
	 * a slice as a seed for snake growing. After each snake is found, an enlarged envelope around
	 * it is excluded from the shared context. Later seeds inside that envelope then read no points
	 * there.
	 */
	public static void POC_EIFFAGE_DETECT_AS_BUILT_SNAKES(RvProject project, RvProgressBar progressBar) {
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		if(mainCampaign == null) return;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		if(!(helper instanceof RvOctreeSpatialIndexingHelper)) return;
		RvOctreeSpatialIndexingHelper SIH = (RvOctreeSpatialIndexingHelper)helper;
		RvPointCloudOctree octree1 = SIH.getOctree();
		if(octree1 == null) return;
		RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);
		if(RvBoundingBox.isValid(octreeBB)) {
			Path algoResultPath = Paths.get(project.getDEDirectory(), "ALGO");
			RvUtilFile.ensureFolderExists(algoResultPath);
			RvDEItemGroup grpDest = project.getDE().getActiveGroup(true);
			
			double sliceSize = 0.04; // in meters
			double sliceInterval = 0.04; // in meters
			// detectSnake may go through up to 8 steps in a row without usable data.
			// ruptureThreshold converts that to a length: 8 × 0.04 = 0.32 m.
			int nbSuccessiveStepsWithNoInfoAllowed = 8;
			double ruptureThreshold = nbSuccessiveStepsWithNoInfoAllowed * sliceInterval;

			// TUBE DETECTION
			double obliqueAngularThresholdCos = Math.cos(Math.PI/180d * 5d); // < 5°
			double radiusMin = 0.005; // in meters
			double radiusMax = 0.025; // in meters
			// CIRCLE SEARCH
			double circleSearchCellSize = 0.002; // in meters
			
			RvConfigurationManager mgr = calculateDetectionParameters(octreeBB, sliceInterval, sliceSize);
			if(mgr == null) {
				return;
			}
			Point3d[] departsPerAxis = (Point3d[]) mgr.getConfigurationItem("departsPerAxis");
			int[] nbSlicesPerAxis = (int[]) mgr.getConfigurationItem("nbSlicesPerAxis");
			Vector3d[] axisUPerAxis = (Vector3d[]) mgr.getConfigurationItem("axisUPerAxis");
			Vector3d[] axisVPerAxis = (Vector3d[]) mgr.getConfigurationItem("axisVPerAxis");
			Vector3d[] axisNPerAxis = (Vector3d[]) mgr.getConfigurationItem("axisNPerAxis");
			Vector3d[] dimensionsPerAxis = (Vector3d[]) mgr.getConfigurationItem("dimensionsPerAxis");
			Color[] colorsPerAxis = (Color[]) mgr.getConfigurationItem("colorsPerAxis");
			String[] prefixPerAxis = (String[]) mgr.getConfigurationItem("prefixPerAxis");
			int nbSliceX = nbSlicesPerAxis[0], nbSliceY = nbSlicesPerAxis[1], nbSliceZ = nbSlicesPerAxis[2];
			if ((nbSliceX <= 1) || (nbSliceY <= 1) || (nbSliceZ <= 1)) {
				Rvlog.logger.error("Can't process : at least 1 axis cannot be divided in 2 slices");
				return;
			}
			
			RvTask task = new RvTask(progressBar) {
				@Override
				public Integer doInBackground() {
					
					super.doInBackground();
					RvProgressBar progressBar = this.getProgressBar();
					RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("STRUCTURE DETECTION"), 0d);
					if(progressBar != null) progressBar.setIndeterminate(false);
					int progress = 0;
					this.setPercent(progress);
					RvOctreeContext octreeContext = new RvOctreeContext(octree1, null, true, "context for STRUCTURE DETECTION");
					octreeBB.center();
					Rvlog.logger.debug("----------------SNAKE DETECTION----------------------");
					
					// While true, detectSnake adds each snake to grpDest itself, and the
					// introduceToDE call below is skipped.
					boolean bUpdateOnTheFly = true; // update scene and DE as we go
					
					List<RvGenericTubeItem> asBuiltSnakes = new ArrayList<>();
					int iter = -1;
					int iterTotal = nbSliceX + nbSliceY + nbSliceZ;
					for(int iAxe = 0; iAxe < 3; iAxe++) {
						Rvlog.logger.debug("PROCESSING AXIS " + (iAxe + 1));
						Vector3d n = axisNPerAxis[iAxe];
						Rvlog.logger.debug("      Analyzing slices (" + nbSlicesPerAxis[iAxe] + " to do)");
						for(int i = 0; i < nbSlicesPerAxis[iAxe]; i++) {
							// update progress bar 
							iter++;
							this.setPercent((int)(100f * iter / iterTotal));
							Rvlog.logger.debug("      => slice n° " + (i+1));
							// initialize a slice for the given axis
							RvCartesianSystem cartesian = new RvCartesianSystem(); 
							// Same slice origin as in the cylinder detection: the axis start moved
							// by i × sliceInterval along N.
							cartesian.setOrigin(RvUtilGeom.additionne(departsPerAxis[iAxe], n, i * sliceInterval));
							cartesian.setAxis(axisUPerAxis[iAxe], axisVPerAxis[iAxe], false, false);
							// 0.5 : lengthU/lengthV/lengthN are half-lengths
							// 0.6 : to take the whole box instead of slightly more than 1/2 box, as box edges might not be aligned with bounding box edges
							double halfLengthU = 0.6d * dimensionsPerAxis[iAxe].x;
							double halfLengthV = 0.6d * dimensionsPerAxis[iAxe].y;
							double halfLengthN= 0.5d * dimensionsPerAxis[iAxe].z;
							// context creation
							RvGenericBoxItem clippingBox = RvGenericBoxItem.createBox(cartesian, project, halfLengthU, halfLengthV, halfLengthN);
							// As in the cylinder detection, the isolating box is added, the points
							// are read and the box is removed before the exclusions below.
							octreeContext.addVolumeClipping(clippingBox, project, RvClippingManager.ClippingState.ISOLATE, 0f);
							List<IRvSpatialIndexingRecord> myPtsInside = RvUtilPointCloud.getPoints(octreeContext, project,
									2, 
									null, 0, IRvSpatialIndexingRecord.Coord3D::new, null);
							octreeContext.removeVolumeClipping(clippingBox);
							// find a circle which is inside this box and follow it (as long as possible)
							if (!RvUtil.isNullOrEmpty(myPtsInside)) {
								// find circle from this
								String seedCirclePrefix = prefixPerAxis[iAxe] + (i+1);
								RvCircleSearchResult resultMgr = RvCircleSearchResult.findCirclesInClippingPolygon(
										cartesian, 2d * halfLengthU, 
										2d * halfLengthV, project, 
										myPtsInside, RvAlgoSettings.circleScoreThreshold, 
										0d,
										algoResultPath,
										seedCirclePrefix,
										true,
										null,
										circleSearchCellSize, sliceSize, // default cell size and height
										radiusMin, radiusMax, // min / max radius
										RvAlgoSettings.circleSearchNbPointsMin // to use the same setting as cylinders (filter of circles with too few neighbors points)
										);
								if ((resultMgr != null) && !RvUtil.isNullOrEmpty(resultMgr.getCirclesFound())) {
									int indexSnake = 0;
									// Every circle found in the slice seeds its own snake.
									// indexSnake restarts at 1 in each slice.
									for(RvCircleSearchElement se : resultMgr.getCirclesFound()) {
										indexSnake++;
										// do a snake detection from the center of this found circle
										Point3d startP = new Point3d(se.cx(), se.cy(), se.cz());
										Vector3d startDir = se.getCartesian().axisZ_double();
										// Create a temporarily octree node cell registry, to avoid loading some nodes for several times
										Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
										
										RvGenericTubeItem snake = RvAlgoSnakeDetection.detectSnake(startP, startDir, se.r,
												octreeContext,
												nbSuccessiveStepsWithNoInfoAllowed,
												algoResultPath, "slice n° " + (iter+1) + "_" + indexSnake,
												temporarilyLoadedOctreeNodes, 
												bUpdateOnTheFly, 
												grpDest
												);
										// unload all previously loaded nodes
										for(Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
											RvPointCloudOctreeNode node = entry.getValue();
											if(node != null) {
												node.unloadNodeEigenPointCloud();
											}
										}
										
										if(snake != null) {
											if (!bUpdateOnTheFly) {
												snake.introduceToDE(grpDest, "", true, true, false, true);
											}
											// The enlarged tube is excluded from the shared
											// context for the rest of the task. Slices on all
											// three axes that cross the same pipe therefore no
											// longer see its points.
											RvDEItem embeddingTube = snake.createEnhanced(1.2 * snake.getRadiusTube(false));
											octreeContext.addVolumeClipping(embeddingTube, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
											asBuiltSnakes.add(snake);
										}
									}
								}
							}
						}
					}
					
					Rvlog.logger.debug("DONE");
					
					progress = 100;
					this.setPercent(Math.min(progress, 100));
					RvProgressBar.undisplay(progressBar);
					
					return null;
				}
				
			};
			task.execute();
			// Returns right after starting the task, without waiting for the detection.
			return;
			
		}
	}
	
	
	// COMMON TO AS-BUILT DETECTIONS
	
	/**
	 * 
	 * @param octreeBB
	 * @param sliceInterval
	 * @param sliceSize
	 * @return null if wrong configuration, RvConfigurationManager with the per-axis detection fields otherwise
	 */
	private static RvConfigurationManager calculateDetectionParameters(RvBoundingBox octreeBB, double sliceInterval, double sliceSize) {
		Point3d bbCenter = octreeBB.center();
		// Each axis's slices start at the bounding-box minimum on that axis and at the box center
		// on the two other axes, so each slice box is centered on the cloud's cross-section.
		Point3d[] departsPerAxis = new Point3d[] {
			// for each slice, find circles with normal along the -X axis => merge detection from -X to +X
			new Point3d(octreeBB.min().x, bbCenter.y, bbCenter.z),
			// for each slice, find circles with normal along the -Y axis => merge detection from -Y to +Y
			new Point3d(bbCenter.x, octreeBB.min().y, bbCenter.z),
			// for each slice, find circles with normal along the -Z axis => merge detection from -Z to +Z
			new Point3d(bbCenter.x, bbCenter.y, octreeBB.min().z), 
		};
		// The slice counts truncate: an extent of 0.1 m gives 2.5, so 2 slices, and 0.07 m gives
		// 1, which makes the method return null.
		int nbSliceX = (int)(octreeBB.lengthX()/sliceInterval);
		int nbSliceY = (int)(octreeBB.lengthY()/sliceInterval);
		int nbSliceZ = (int)(octreeBB.lengthZ()/sliceInterval);
		if ((nbSliceX <= 1) || (nbSliceY <= 1) || (nbSliceZ <= 1)) {
			return null;
		}
		int[] nbSlicesPerAxis = new int[] {nbSliceX, nbSliceY, nbSliceZ};
		
		// U, V and N form the triples (Y, Z, X), (Z, X, Y) and (X, Y, Z). Each is a cyclic order
		// of the axes, and N is the slice direction.
		Vector3d[] axisUPerAxis = new Vector3d[] {
				RvUtilGeom.axisY(), // U
				RvUtilGeom.axisZ(), // U
				RvUtilGeom.axisX() // U
		};
		Vector3d[] axisVPerAxis = new Vector3d[] {
				RvUtilGeom.axisZ(), // V
				RvUtilGeom.axisX(), // V
				RvUtilGeom.axisY() // V
		};
		Vector3d[] axisNPerAxis = new Vector3d[] {
				RvUtilGeom.axisX(), // N
				RvUtilGeom.axisY(), // N
				RvUtilGeom.axisZ() // N
		};
		// For each axis, the extent along U, the extent along V and the slice thickness. The
		// callers turn these into the box's half-lengths.
		Vector3d[] dimensionsPerAxis = new Vector3d[] {
				// (vecteur U, vecteur V , vecteur N (pas) )
				new Vector3d(octreeBB.lengthY(), octreeBB.lengthZ(), sliceSize),
				new Vector3d(octreeBB.lengthZ(), octreeBB.lengthX(), sliceSize),
				new Vector3d(octreeBB.lengthX(), octreeBB.lengthY(), sliceSize),
		};
		Color[] colorsPerAxis = new Color[] {
				RvDisplay3DManager.COLOR_RED_2D,
				RvDisplay3DManager.COLOR_BLUE_2D,
				RvDisplay3DManager.COLOR_GREEN_2D,
		};
		// Prefixes are joined with the 1-based slice number to form names such as "X_3", and with
		// a counter to name cylinders.
		String[] prefixPerAxis = new String[] {
				"X" + "_",
				"Y" + "_",
				"Z" + "_",
				
		};
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("departsPerAxis", departsPerAxis);
		mgr.setConfigurationItem("nbSlicesPerAxis", nbSlicesPerAxis);
		mgr.setConfigurationItem("axisUPerAxis", axisUPerAxis);
		mgr.setConfigurationItem("axisVPerAxis", axisVPerAxis);
		mgr.setConfigurationItem("axisNPerAxis", axisNPerAxis);
		mgr.setConfigurationItem("dimensionsPerAxis", dimensionsPerAxis);
		mgr.setConfigurationItem("colorsPerAxis", colorsPerAxis);
		mgr.setConfigurationItem("prefixPerAxis", prefixPerAxis);
		return mgr;
	}
	
	/**
	 * @param tubes
	 */
	public static void POC_EIFFAGE_FUSION_SNAKES(List<RvGenericTubeItem> tubes) {

			// Runs on the application's main progress bar rather than one passed in by the caller.
			RvTask task = new RvTask(RvAppState.getCurrent().mainProgressBar()) {
				@Override
				public Integer doInBackground() {
					
					super.doInBackground();
					RvProgressBar progressBar = this.getProgressBar();
					RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("STRUCTURE DETECTION"), 0d);
					if(progressBar != null) progressBar.setIndeterminate(false);
					int progress = 0;
					this.setPercent(progress);
					// ratioToleranceDeltaRadius and distThresholdRatioWrtRadius are passed to
					// getPossibleFusion. The 20% ratio is passed to tube.simplify.
					double ratioToleranceDeltaRadius = 0.8d; // 80%
					double distThresholdRatioWrtRadius = 5d;
					double distanceToleranceRatioWrtRadius = 0.2d; // 20%
					
					// Marks tubes that were merged into an earlier one. A marked tube is skipped
					// both as a base and as a candidate, and is deleted at the end.
					boolean[] bFusionned = new boolean[tubes.size()];
					// Greedy and order dependent: tube i takes in each later unmarked tube
					// accepted by getPossibleFusion, and its shape grows as it does. Later
					// candidates are tested against the merged shape. The radius is averaged two
					// at a time: 0.010 with 0.012 gives 0.011, then with 0.014 gives 0.0125, not
					// the three-way mean of 0.012.
					for(int i = 0; i < tubes.size(); i++) {
						if(bFusionned[i]) {
							continue;
						}
						RvGenericTubeItem tube = tubes.get(i);
						// Each base tube is simplified before it is compared, so the end vertices
						// and frames used for merging come from the simplified shape.
						tube.simplify(distanceToleranceRatioWrtRadius, true);
						if(i < tubes.size() - 1) {
							for(int j = i+1; j < tubes.size(); j++) {
								if(!bFusionned[j]) {
									RvGenericTubeItem tube2 = tubes.get(j);
									List<Point3f> fusion = getPossibleFusion(tube, tube2,
											ratioToleranceDeltaRadius, distThresholdRatioWrtRadius);
									if(fusion != null) {
										bFusionned[j] = true;
										// update new vertices for current tube
										tube.setGeometry_DUM(fusion);
										// update average radius
										tube.setRadiusTube_DUM(0.5 * (tube.getRadiusTube(false) + tube2.getRadiusTube(false)));
										tube.doneCreating_DUM();
										tube.acknowledgeStructureModificationDone();
										tube.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
									}
								}
							}
						} 
					}
					List<RvDEItem> theItemsToRemove = new ArrayList<>();
					// Merged tubes are collected for deletion, and every remaining tube is
					// simplified again.
					for(int i = 0; i < tubes.size(); i++) {
						RvGenericTubeItem tube = tubes.get(i);
						if(bFusionned[i]) {
							theItemsToRemove.add(tube);
						} else {
							tube.simplify(distanceToleranceRatioWrtRadius, true);
						}
					}
					// remove
					if(!RvUtil.isNullOrEmpty(theItemsToRemove)) {
						// Deletion is forced through the application state. It happens only when
						// at least one tube was merged.
						RvConfigurationManager param = new RvConfigurationManager();
						param.setConfigurationItem("ITEMS", theItemsToRemove);
						param.setConfigurationItem("FORCE DELETION", true);
						RvAppState.getCurrent().deleteItemsImmediate(param);
					}
					Rvlog.logger.debug("DONE");
					progress = 100;
					this.setPercent(Math.min(progress, 100));
					RvProgressBar.undisplay(progressBar);
					return null;
				}
			};
			task.execute();		
		}
		
	
	
	public static void POC_VOXEL_GRID(
			RvProject activeProject, RvProgressBar progressBar
			) {
		// Voxel edge in meters, used both for the grid and to pick the octree depth whose points
		// are read.
		double voxelSize = 0.025;
		if(activeProject == null) return;
		RvPointCloudOctree octree1 = activeProject.getMainCampaignOctree();
		if(octree1 == null) return;
		RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);
		if(octreeBB == null) return;
		
		RvTask task = new RvTask(progressBar) {
			@Override
			public Integer doInBackground() {
				
				super.doInBackground();
				RvProgressBar progressBar = this.getProgressBar();
				RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("POC_VOXEL_GRID"), 0d);
				if(progressBar != null) progressBar.setIndeterminate(false);
				int progress = 0;
				this.setPercent(progress);
				
				// Octree depth the octree reports for this voxel size. Points are read one level
				// below it.
				int voxelDepth = octree1.getDepth(voxelSize);
				Rvlog.logger.debug("voxelDepth : " + voxelDepth);
				// create voxel grid
				RvVoxelGrid grid = new RvVoxelGrid(100, voxelSize, null);
				RvMutable.Long nbPts = new RvMutable.Long(0l);
				// The callback returns false for nodes that are not point-cloud nodes and for
				// nodes deeper than voxelDepth + 1. It adds points only from nodes at exactly
				// voxelDepth + 1.
				octree1.getRoot().walkDescendants(n -> {
					if(!(n instanceof RvPointCloudOctreeNode)) {
						// only point cloud nodes hold points
						return false;
					}
					if(n.getDepth() > voxelDepth + 1) {
						return false;
					} else if(n.getDepth() == voxelDepth + 1)  {
						RvPointCloudOctreeNode node = (RvPointCloudOctreeNode)n;
						List<IRvSpatialIndexingRecord> points = node.getPoints(IRvSpatialIndexingRecord.Coord3D::new);
						if(points != null) {
							grid.addPoints(points);
							nbPts.set(nbPts.get() + points.size());
						}
					}
					return true;
				});
				
				// compile voxel grid
				grid.compile();
				Rvlog.logger.debug("nb points in grid : " + nbPts.get());
				progress = 50;
				this.setPercent(progress);
				
				// A half size of 1 makes a 3 × 3 × 3 stencil of 27 cells, and (int)(0.8 × 27) =
				// 21. Because the test below is strict, a voxel needs a weight of at least 22. A
				// half size of 2 would give 125 cells and need more than 100.
				int halfStencilSize = 1; // 1 to 27 cells, 2 to 125 cells
				double ratio = 0.8; // the cell will be considered as good if more than 80% of the stencil weight is reached
				int nbStencilCells = (int)Math.pow((2 * halfStencilSize + 1), 3);
				int weightThreshold = (int)(ratio * nbStencilCells);
				grid.compileCellWeights(halfStencilSize);
				progress = 75;
				this.setPercent(progress);
				
				// for each qualified voxel, add its geometry to a prim indexed mesh object
				RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
				// A single indexed group receives every qualifying voxel. Normals come from the
				// voxel's canonical axis system.
				prim.indexedGroups = new ArrayList<>(); 
				RvIndexedGroup indexedGroup = new RvIndexedGroup(""); // single indexed group
				prim.indexedGroups.add(indexedGroup);
				prim.tabNormalsLocal = IRvVoxel.canonicalAxisSystem;
				List<Point3d> vertices = new ArrayList<>();
				// Only voxels whose user data is a configuration manager are considered. Their
				// weight is read under the key "weight", with 0 when it is absent.
				grid.forAllVoxels(voxel -> {
					if((voxel.getUserData() != null) 
							&& (voxel.getUserData() instanceof RvConfigurationManager)) {
						RvConfigurationManager mgr = (RvConfigurationManager) voxel.getUserData();
						int nb = mgr.getInt("nbNeighborPoints", 0);
						int weight = mgr.getInt("weight", 0);
						if(weight > weightThreshold) {
							boolean isConvexeHull = false;
							
							// Each qualifying voxel appends its vertices to the shared list and
							// its faces to the single indexed group.
							voxel.addMyGeometryToPrimIndexedMesh(indexedGroup, vertices, null, isConvexeHull, null, grid);
						}
					}
				});
				// With no qualifying voxel the vertex table stays null, and no DE item is created
				// below.
				prim.tabVerticesLocal = RvUtil.isNullOrEmpty(vertices) ? null : vertices.toArray(new Point3d[vertices.size()]);
				prim.compile();
				
				if(prim.tabVerticesLocal != null) {
					// The mesh item goes under the active group. It is added with events turned
					// off, and one ITEM_ADDED event is then fired explicitly on the parent node.
					RvGroupStructureNode parentGsNode = activeProject.getDE().getActiveGroup(true).getGroupStructureNode();
					RvDEItem gridItem = prim.createDEItem(
							true, // autoAddToDE 
							RvAppState.getCurrent(), RvProjectManager.getRelatedProject(parentGsNode, RvProject.class),
							true, // doAddMesh
							false //doDraw
							);
					gridItem.name("VOXEL GRID", false);
					RvDE DE = parentGsNode.getRelatedDE();
					DE.processAddItem(gridItem, parentGsNode, new RvElementStatusFlag(true, false, false), 
							false, // fireEvent 
							-1, // newItemsAlreadyInDEIndices 
							null);
					parentGsNode.structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, gridItem);
				}
				
				Rvlog.logger.debug("DONE");
				
				progress = 100;
				this.setPercent(Math.min(progress, 100));
				RvProgressBar.undisplay(progressBar);
				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Detects a snake starting from the given pivot point
	 * @param pivot
	 * @param activeProject
	 * @param progressBar
	 */
	public static void POC_DETECT_SNAKE(
			Point3d pivot, RvProject activeProject, RvProgressBar progressBar
			) {
		if(activeProject == null) return;
		if(pivot == null) return;
		// Get info about the environment
		RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
		if(octree == null) return;

		// The pivot is copied into a local captured by the anonymous task.
		Point3d finalPivot = pivot;
		
		RvTask task = new RvTask(progressBar) {
			// Holds the result of detectSnake, which getResult returns.
			private RvConfigurationManager resultMgr;
			@Override
			public Integer doInBackground() {
				
				super.doInBackground();
				int progress = 0;
				this.setPercent(progress);
				RvProgressBar progressBar = this.getProgressBar();
				RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("SNAKE DETECTION"), 0d);
				// Indeterminate mode, since the single detectSnake call reports no progress of its
				// own.
				if(progressBar != null) progressBar.setIndeterminate(true);
				resultMgr = RvAlgoSnakeDetection.detectSnake(finalPivot, activeProject);
				// A null result counts as no snake found, and its message is then empty. When no
				// snake is found, the message is shown as both title and text of the dialog.
				boolean bFoundSnake = resultMgr == null ? false : resultMgr.getBoolean("bFoundSnake", false);
				String msg = resultMgr == null ? "" : resultMgr.getString("msg", "");
				if(!bFoundSnake) {
					// display message
					JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(), msg, msg, JOptionPane.INFORMATION_MESSAGE);
				}
				Rvlog.logger.debug("DONE");
				
				progress = 100;
				this.setPercent(Math.min(progress, 100));
				RvProgressBar.undisplay(progressBar);
				return null;
			}
			@Override
			public void then() {
			}
			public RvConfigurationManager getResult() {
				return resultMgr;
			}
		};
		task.execute();
	}
	
	
	/**
	 * Returns the merged vertex list when an end of one tube lies within 5 mean radii of an end of
	 * the other and the end directions agree within 30°. Otherwise it returns null. Vertices of
	 * the trimmed tube that lie near the joint and not well behind it are dropped, so the two ends
	 * do not fold back over each other.
	 */
	private static List<Point3f> getPossibleFusion(RvGenericTubeItem tube1InSameProject, RvGenericTubeItem tube2InSameProject,
			double ratioToleranceDeltaRadius, double distThresholdRatioWrtRadius) {
		
		// Params
		double distThresholdRatio = 5d;
		// cos 30° ≈ 0.866. A dot product above it means the two end directions differ by less than
		// 30°.
		double angleCosThreshold = Math.cos(RvUtilGeom.deg2rad(30f)); // angle < 30°
		
		// end of params
		
		if((tube1InSameProject == null) || (tube2InSameProject == null)) {
			return null;
		}
		double R1 = tube1InSameProject.getRadiusTube(false), R2= tube2InSameProject.getRadiusTube(false);
		// Radii that RvAlgoCircleDetection.withinTolerance rejects end the test before any vertex
		// is read.
		if(!RvAlgoCircleDetection.withinTolerance(R1, R2)) {
			return null;
		}
		double Rmean = 0.5 * (R1 + R2);
		List<Point3f> vertices1 = tube1InSameProject.getCopyCalculatedVertices(false);
		List<Point3f> vertices2 = tube2InSameProject.getCopyCalculatedVertices(false);
		// Each tube needs at least two vertices so that its first and last ends are different
		// points.
		if(RvUtil.isNullOrEmpty(vertices1) 
				|| RvUtil.isNullOrEmpty(vertices2)
				|| (vertices1.size() < 2)
				|| (vertices2.size() < 2)) {
			return null;
		}
		
		// 2 conditions
		// 1 - distance between 2 end points
		// 2 - angles
		
		// 1- distance
		double distThreshold = distThresholdRatio * Rmean; 
		// The four end-to-end distances are compared below with the threshold. For Rmean = 0.01,
		// ends count as close when they are less than 0.05 m apart.
		Point3f first1 = vertices1.get(0);
		Point3f last1 = vertices1.get(vertices1.size()-1);
		Point3f first2 = vertices2.get(0);
		Point3f last2 = vertices2.get(vertices2.size()-1);
		double df1f2 = RvUtilGeom.distance(first1, first2);
		double df1l2 = RvUtilGeom.distance(first1, last2);
		double dl1f2 = RvUtilGeom.distance(last1, first2);
		double dl1l2 = RvUtilGeom.distance(last1, last2);
		// Near-joint vertices are kept only if they lie more than 2 × Rmean behind the pivot along
		// the oriented axis. For Rmean = 0.01, a vertex 0.03 m from the pivot must sit below local
		// z = -0.02 to stay.
		double dMinToAllowVertexInsertion = 2d * Rmean;
		
		List<Point3f> verticesMerged = null;
		Point3f pivot;
		
		// The pairs are tried in the order first–first, first–last, last–first, last–last, and
		// only the first close pair is used. If that pair fails the angle test, null is returned
		// without trying the others.
		if(df1f2 < distThreshold) {
			// 2- angle
			pivot = first1;
			// The pivot frame uses the Z axis of tube 1's first frame.
			Vector3d orientedAxis = new Vector3d(tube1InSameProject.getCartesianAbs(0).axisZ_double());
			RvCartesianSystem orientedCart = new RvCartesianSystem();
			orientedCart.setOrigin(pivot);
			orientedCart.setVerticalAxis(orientedAxis, false);
			Vector3d prevAxis = new Vector3d(tube2InSameProject.getCartesianAbs(0).axisZ_double());
			// Both tubes start at the joint, so tube 2's start axis is reversed before the angle
			// check, because tube 2 is walked backward.
			prevAxis.negate();
			double angle = RvUtilGeom.produitScalaire(prevAxis, orientedAxis);
			if(angle > angleCosThreshold) {
				verticesMerged = new ArrayList<>();
				List<Point3f> vertices = vertices2;
				// Tube 2 is walked from its last vertex to its first, trimmed near the pivot, and
				// then tube 1 is appended whole. The result runs from tube 2's far end through the
				// joint to tube 1's end.
				for(int i = vertices.size() - 1; i >= 0; i--) {
					Point3f P = vertices.get(i);
					if(RvUtilGeom.distance(pivot, P) > distThreshold) {
						verticesMerged.add(P);
					} else if(orientedCart.getLocalZ(P.x, P.y, P.z) < -dMinToAllowVertexInsertion) {
						verticesMerged.add(P);
					}
				}
				verticesMerged.addAll(vertices1);
			}
		} else if(df1l2 < distThreshold) {
			// 2- angle
			pivot = first1;
			Vector3d orientedAxis = new Vector3d(tube1InSameProject.getCartesianAbs(0).axisZ_double());
			RvCartesianSystem orientedCart = new RvCartesianSystem();
			orientedCart.setOrigin(pivot);
			orientedCart.setVerticalAxis(orientedAxis, false);
			// Tube 2 ends at the joint, so its last frame's axis is used as it is, and tube 2 is
			// walked forward ahead of tube 1.
			Vector3d prevAxis = new Vector3d(tube2InSameProject.getCartesianAbs(1).axisZ_double());
			double angle = RvUtilGeom.produitScalaire(prevAxis, orientedAxis);
			if(angle > angleCosThreshold) {
				verticesMerged = new ArrayList<>();
				List<Point3f> vertices = vertices2;
				for(int i = 0; i < vertices.size(); i++) {
					Point3f P = vertices.get(i);
					if(RvUtilGeom.distance(pivot, P) > distThreshold) {
						verticesMerged.add(P);
					} else if(orientedCart.getLocalZ(P.x, P.y, P.z) < -dMinToAllowVertexInsertion) {
						verticesMerged.add(P);
					}
				}
				verticesMerged.addAll(vertices1);
			}
		} else if(dl1f2 < distThreshold) {
			// 2- angle
			pivot = first2;
			Vector3d orientedAxis = new Vector3d(tube2InSameProject.getCartesianAbs(0).axisZ_double());
			RvCartesianSystem orientedCart = new RvCartesianSystem();
			orientedCart.setOrigin(pivot);
			orientedCart.setVerticalAxis(orientedAxis, false);
			
			Vector3d prevAxis = new Vector3d(tube1InSameProject.getCartesianAbs(1).axisZ_double());
			double angle = RvUtilGeom.produitScalaire(prevAxis, orientedAxis);
			if(angle > angleCosThreshold) {
				verticesMerged = new ArrayList<>();
				List<Point3f> vertices = vertices1;
				for(int i = 0; i < vertices.size(); i++) {
					Point3f P = vertices.get(i);
					if(RvUtilGeom.distance(pivot, P) > distThreshold) {
						verticesMerged.add(P);
					} else if(orientedCart.getLocalZ(P.x, P.y, P.z) < -dMinToAllowVertexInsertion) {
						verticesMerged.add(P);
					}
				}
				verticesMerged.addAll(vertices2);
			}
			
		} else if(dl1l2 < distThreshold) {
			// 2- angle
			pivot = last2;
			Vector3d orientedAxis = new Vector3d(tube2InSameProject.getCartesianAbs(1).axisZ_double());
			orientedAxis.negate();
			RvCartesianSystem orientedCart = new RvCartesianSystem();
			orientedCart.setOrigin(pivot);
			orientedCart.setVerticalAxis(orientedAxis, false);
			
			Vector3d prevAxis = new Vector3d(tube1InSameProject.getCartesianAbs(1).axisZ_double());
			double angle = RvUtilGeom.produitScalaire(prevAxis, orientedAxis);
			if(angle > angleCosThreshold) {
				verticesMerged = new ArrayList<>();
				List<Point3f> vertices = vertices1;
				for(int i = 0; i < vertices.size(); i++) {
					Point3f P = vertices.get(i);
					if(RvUtilGeom.distance(pivot, P) > distThreshold) {
						verticesMerged.add(P);
					} else if(orientedCart.getLocalZ(P.x, P.y, P.z) < -dMinToAllowVertexInsertion) {
						verticesMerged.add(P);
					}
				}
				for(int i = vertices2.size() - 1; i >= 0; i--) {
					verticesMerged.add(vertices2.get(i));
				}
			}
		} else {
			return null;
		}
		
		// Also null when the chosen pair of ends failed the angle test, because verticesMerged is
		// then never created.
		if(verticesMerged != null) {
			return verticesMerged;
		}
		
		return null;
	}
}
