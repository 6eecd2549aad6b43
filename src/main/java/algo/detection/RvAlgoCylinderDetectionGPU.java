/*
 * Detects cylinders in a point cloud with an OpenCL kernel and turns the results into cylinder
 * seeds and tube extensions. The points are uploaded once; the kernel then searches for circles in
 * thin square slices stacked along several directions around a search pivot, and each (direction,
 * offset) pair is one task with its own fixed-size block in a float result buffer. For each
 * direction, the per-slice circles are chained into the longest tube, which gives one proposition
 * of center, axis and radius. Propositions are grouped around radius histogram peaks and averaged
 * per group. The wrappers choose a slice size, pick the circle with the lowest caller-supplied
 * score, and build a cylinder item or tube segment from it.
 */
package algo.detection;

import app.group.RvGroupStructureNode;
import app.project.RvProject;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericCylinderItem;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimSphere;
import util.orga.RvMessageManager;
import util.pointcloud.RvUtilPointCloud;
import util.units.UnitOfLength;

import lorranix.RegionContainer;

/** GPU version of the cylinder detection */
public class RvAlgoCylinderDetectionGPU {
	/**
	 * Width and height of the kernel's square detection grid, in cells; the pixel size of a slice
	 * is its side length divided by this value.
	 */
	public static final int CIRCLE_DETECTION_GRID_SIZE_GPU = 101;//CAUTION the method getSliceSizeAllowedRangeForGPU determines the slice size according to this constant! 
	/**
	 * Number of circle slots the kernel writes per slice, whether or not they are filled.
	 */
	public static final int CIRCLE_DETECTION_NB_RESULTS_MAX_GPU = 3;
	// cupix, cvpix, cnpix, cx, cy, cz, r, score, nb cells
	public static final int CIRCLE_DETECTION_RESULT_UNIT_SIZE_GPU = 9;
	/**
	 * Two header floats come before the circle slots in each slice result.
	 */
	public static final int CIRCLE_DETECTION_RESULT_HEADER_SIZE_GPU = 2;// { nb of forms, nb of circles }
	/**
	 * Floats per slice circle result: 2 + 9 * 3 = 29.
	 */
	public static final int CIRCLE_DETECTION_RESULT_SIZE_GPU = CIRCLE_DETECTION_RESULT_HEADER_SIZE_GPU + CIRCLE_DETECTION_RESULT_UNIT_SIZE_GPU * CIRCLE_DETECTION_NB_RESULTS_MAX_GPU;
	/**
	 * Used by getRadiusAllowedRangeForGPU to derive the smallest radius for which a ring carries
	 * enough points.
	 */
	public static final int CIRCLE_DETECTION_NB_POINTS_MIN_GPU = 10;
	public static final int CIRCLE_DETECTION_NB_POINTS_MAX_GPU = 400;
	
	/**
	 * Offsets inside the two-float header of a slice result, counted from its first float after
	 * the task's four leading values.
	 */
	public static final int RESULT_INDEX_HEADER_NBFORMS_GPU = 0;// nbFormsFound
	public static final int RESULT_INDEX_HEADER_NBCIRCLES_GPU = 1;// nbCirclesDetected
	//must be coherent with the circle result computed in the kernel
	public static final int RESULT_INDEX_CU_GPU = 0;
	public static final int RESULT_INDEX_CV_GPU = 1;
	public static final int RESULT_INDEX_CN_GPU = 2;
	public static final int RESULT_INDEX_CX_GPU = 3;
	public static final int RESULT_INDEX_CY_GPU = 4;
	public static final int RESULT_INDEX_CZ_GPU = 5;
	public static final int RESULT_INDEX_R_GPU = 6;
	public static final int RESULT_INDEX_SCORE_GPU = 7;
	public static final int RESULT_INDEX_NBCELLS_GPU = 8;

	/** Compute the slice size range according to the point cloud decimation, the kernel grid size and the expected radius */
	public static Points.Point2d getSliceSizeAllowedRangeForGPU(final double pointCloudDecimation, final double expectedRadius) {
		// Each pixel must span at least two point spacings so that a ring gives connected cells,
		// and at most 1.2 times the adaptive voxel size for the radius. Multiplying by the
		// 101-cell grid gives slice sizes; with decimation 0.01 the minimum is 0.02 * 101 = 2.02.
		// The minimum is clamped to the maximum so the returned range (x = min, y = max) is never
		// inverted.
		final double pixelDimMinAllowed = 2 * pointCloudDecimation;
		final double pixelDimMaxAllowed = 1.2 * RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(expectedRadius);
		final double sliceSizeMinAllowed = pixelDimMinAllowed * CIRCLE_DETECTION_GRID_SIZE_GPU;
		final double sliceSizeMaxAllowed = pixelDimMaxAllowed * CIRCLE_DETECTION_GRID_SIZE_GPU;
		return new Points.Point2d(Math.min(sliceSizeMinAllowed, sliceSizeMaxAllowed), sliceSizeMaxAllowed);
	}

	/** Compute the radius allowed range according to point cloud decimation */
	public static Points.Point2d getRadiusAllowedRangeForGPU(final double pointCloudDecimation) {
		// A circle of circumference 2*pi*r must hold at least 10 samples spaced 8 * decimation
		// apart, so rMin = 80 * d / (2*pi); with d = 0.01 this is about 0.127. The minimum is
		// capped at the fixed 0.8 maximum.
		final double radiusMinAllowed =  8 * pointCloudDecimation * CIRCLE_DETECTION_NB_POINTS_MIN_GPU / (2 * Math.PI);
		final double radiusMaxAllowed = 0.8;
		return new Points.Point2d(Math.min(radiusMinAllowed, radiusMaxAllowed), radiusMaxAllowed);
	}

	/**
	 * 
	 * @param records
	 * @param destProject
	 * @param sliceSquareDim in meter
	 * @param circleSearchParams
	 * @param searchPivot
	 * @param aboutThisRadius
	 * @param offsetFromSearchPivot
	 * @param bPassingThruPivot
	 * @param searchPreferredAxis
	 * @param searchHalfAngle
	 * @param bOnlyPositiveZ
	 * @param bVerbose
	 * @param algoResultPath
	 * @param algoResultName
	 * @param messageMgr
	 * @param logMessageKey
	 * @param logMessagePrefix
	 * @return the detected circles (center, axis, radius), or null
	 */
	public static List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>  seekCylinderRingUsingGPU(@NotNull final List<IRvSpatialIndexingRecord> records,
			final RvProject destProject, final double sliceSquareDim,
			final RvAlgoCircleSearchParameters circleSearchParams, 
			final Points.Point3d searchPivot, final double aboutThisRadius, //can be -1 if not specified
			final double offsetFromSearchPivot,
			final boolean bPassingThruPivot,
			final Vectors.Vector3f searchPreferredAxis, final double searchHalfAngle, final boolean bOnlyPositiveZ,
			final boolean bVerbose,
			final Path algoResultPath, final String algoResultName,
			RvMessageManager messageMgr, @NotNull final String logMessageKey, @NotNull final String logMessagePrefix) {
		
		// With fewer than three points no circle can be fitted, so null is returned before any
		// slice geometry is derived.
		if (records.size() < 3)
			return null;
		// Slices are a tenth of the square side thick and spaced by their own thickness, so they
		// touch without overlapping; with a 2.02 side, 8 slices at 0.202 cover offsets from
		// offsetFromSearchPivot to offsetFromSearchPivot + 1.414. At least 3 slice circles must
		// chain into a tube to count.
		final double sliceThickness = (sliceSquareDim / 10);
		final int nbSlicesPerDirection = 8;
		final double distanceBewteenTwoSlices = 1 * sliceThickness;
		final int nbSliceResultsMin = 3;
		return seekCylinderRingUsingGPU(records, sliceSquareDim, sliceThickness, distanceBewteenTwoSlices, nbSlicesPerDirection, nbSliceResultsMin,
				searchPivot, aboutThisRadius, offsetFromSearchPivot, bPassingThruPivot, searchPreferredAxis, searchHalfAngle, bOnlyPositiveZ, bVerbose, messageMgr, logMessageKey, logMessagePrefix);					
		
	}
	
	
	/**
	 * Detects circles in slices taken along several directions around the search pivot, then groups
	 * the resulting tubes by radius and mean axis.
	 * 
	 * @param records
	 * @param sliceSquareDim in meter
	 * @param sliceThickness
	 * @param distanceBewteenTwoSlices
	 * @param nbSlicesPerDirection
	 * @param nbSliceResultsMin
	 * @param searchPivot
	 * @param aboutThisRadius
	 * @param offsetFromSearchPivot
	 * @param bPassingThruPivot
	 * @param searchPreferredAxis
	 * @param searchHalfAngle
	 * @param bOnlyPositiveZ
	 * @param bVerbose
	 * @param messageMgr
	 * @param logMessageKey
	 * @param logMessagePrefix
	 * @return the detected circles (center, axis, radius), or null
	 */
	public static List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>  seekCylinderRingUsingGPU(@NotNull final List<IRvSpatialIndexingRecord> records,
																									  final double sliceSquareDim, final double sliceThickness, final double distanceBewteenTwoSlices,
																									  final int nbSlicesPerDirection, final int nbSliceResultsMin,
																									  final Points.Point3d searchPivot, final double aboutThisRadius, //can be -1 if not specified
																									  final double offsetFromSearchPivot,
																									  final boolean bPassingThruPivot,
																									  final Vectors.Vector3f searchPreferredAxis, final double searchHalfAngle, final boolean bOnlyPositiveZ,
																									  final boolean bVerbose,
			RvMessageManager messageMgr, @NotNull final String logMessageKey, @NotNull final String logMessagePrefix) {
		// Same early exit as the other overload, as this one is also public.
		if (records.size() < 3)
			return null;
		final List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> calculatedCircles = new ArrayList<>();
		// The radius bound passed to the kernel is the full slice side, which also sets the span
		// of the radius histogram below.
		final double radiusMaxAllowed = sliceSquareDim; //the largest possible radius
		final float circleScoreThresholdPix = 0.5f; //threshold to affect a cell of the grid to a circle
		// each task result: 4 leading values followed by the circle detection result
		final int taskResultSize = 4 + CIRCLE_DETECTION_RESULT_SIZE_GPU;
		final int dirResultSize = nbSlicesPerDirection * taskResultSize;
		// Pixel size in meters, used to turn kernel scores into per-pixel values for logging and
		// to guide tube chaining; e.g. 2.02 / 101 = 0.02.
		final float pixelDim = (float) sliceSquareDim / CIRCLE_DETECTION_GRID_SIZE_GPU;
			final RvGPUManager hGPUManager = RvGPUManager.getInstance();
		try {
			// If compileProgram returns null, the listed source files are appended in this order
			// and compiled under the kernel program name; a null program after that ends the
			// search with null.
			CLProgram program = hGPUManager.compileProgram("CylinderRingDetection", true);
			if (program == null) {
				hGPUManager.addDefine("NULL", "0");
				hGPUManager.appendSourceCode(Paths.get("res","gpu","demolition","GPU_Util.cl").toAbsolutePath());		
				hGPUManager.appendSourceCode(Paths.get("res","gpu","demolition","GPU_CartesianSystem.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res","gpu","demolition","GPU_linearSolver.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res","gpu","demolition","GPU_CircleDetection.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res","gpu","demolition","GPU_KERNEL_RingDetection.cl").toAbsolutePath());
				program = hGPUManager.compileCode("cylinderRingDetection");
			}
			if (program == null) {
				if (messageMgr != null)
					messageMgr.logMessage(logMessageKey, logMessagePrefix + "Unable to compile GPU code", bVerbose);
				return null;
			}
			//create main buffers
			final RvBuffer<FloatBuffer> clPointsBuffer =  hGPUManager.createFloatBuffer(records.size(), CLType.CL_FLOAT, 4,  CLMemory.Mem.READ_ONLY); 
			final FloatBuffer buff = clPointsBuffer.getBuffer();		
			records.stream().forEach((rec) -> {
				buff.put(rec.getX()).put(rec.getY()).put(rec.getZ()).put(1f);
			});
			buff.rewind();			
			hGPUManager.sendBuffer(clPointsBuffer);
			//get search directions
				final int recursionLevel = 2;			
				// The number of returned directions multiplies the task count, so a narrow half
				// angle directly reduces GPU work.
				final Vectors.Vector3f directions[] = RvPrimSphere.getOutwardsDirections(recursionLevel, searchPreferredAxis, searchHalfAngle, bOnlyPositiveZ);			
			//get the offset for each direction (direction + offset)
			final int nbTasks = nbSlicesPerDirection * directions.length;
			// Tasks are stored direction-major: task iDir * nbSlicesPerDirection + j holds the
			// direction xyz and the offset of slice j. The result loop reads this same layout
			// back, so both loops must keep this order.
			final RvBuffer<FloatBuffer> clDirAndOffsetBuffer =  hGPUManager.createFloatBuffer(4 * nbTasks, CLType.CL_FLOAT, 1,  CLMemory.Mem.READ_ONLY); 
			final FloatBuffer buffDirAndOffset = clDirAndOffsetBuffer.getBuffer();
			buffDirAndOffset.rewind();
			for (Vectors.Vector3f dir : directions) {
				for (int j = 0; j < nbSlicesPerDirection; j++) {
					final float offset = (float) (offsetFromSearchPivot + j * distanceBewteenTwoSlices);
					buffDirAndOffset.put(dir.x).put(dir.y).put(dir.z).put(offset);
				}			
			}
			hGPUManager.sendBuffer(clDirAndOffsetBuffer);
			//create buffer to get the result
			final int resultBuffSize = taskResultSize * nbTasks;
			// One 33-float block per task in the same direction-major order as the input buffer.
			final RvBuffer<FloatBuffer> clResultBuffer =  hGPUManager.createFloatBuffer(resultBuffSize, CLType.CL_FLOAT, 1,  CLMemory.Mem.READ_WRITE);
	
			//get the kernel
				final String kernelName = "detectCirclesInSlices";
			final RvKernel kernel = hGPUManager.getKernel(kernelName);
			if (kernel == null) {
				if (messageMgr != null)
					messageMgr.logMessage(logMessageKey, logMessagePrefix + "kernel NOT found!", bVerbose);
				return null;
			}
	
			//compute!
			kernel.rewind();
			kernel.putArg(clPointsBuffer);
			kernel.putArg(clDirAndOffsetBuffer);
			kernel.putArg(clResultBuffer);
			kernel.putArg(searchPivot.xf()).putArg(searchPivot.yf()).putArg(searchPivot.zf()).putArg((float) sliceSquareDim).putArg((float) sliceThickness).putArg(nbTasks).putArg(records.size()).putArg(circleScoreThresholdPix).putArg((float) aboutThisRadius).putArg((float) radiusMaxAllowed).putArg(bPassingThruPivot ? 1: 0);
			// Runs over nbTasks so each (direction, offset) pair fills its own result block.
			kernel.runKernel(0, nbTasks, 0, true);
			// reading result
			hGPUManager.receiveBuffer(clResultBuffer, true);
			final FloatBuffer buffOutput = clResultBuffer.getBuffer();
			
			buffDirAndOffset.rewind();
				
			if (messageMgr != null)
				messageMgr.logMessage(logMessageKey, logMessagePrefix + "Analyse the results", bVerbose);
			final List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circlePropositions = new ArrayList<>();			
			//to smooth the radius
			final int histoSize = 64;
			final double histoStep = radiusMaxAllowed / histoSize;
			final RvHistogram histogramRadius = new RvHistogram(histoSize, histoStep, 0);
			for (int iDir = 0; iDir < directions.length; iDir++) {
				final List<String> messagesThisDir = new ArrayList<>();
				// Input offset of this direction's first task: 4 floats per slice, e.g. iDir = 2
				// with 8 slices gives 64. The output offset is iDir * 264, i.e. 528.
				final int startIndInSrcDir = 4 * nbSlicesPerDirection * iDir;
				final int startIndInOutput = iDir * dirResultSize;
				// The direction is read back from the uploaded buffer, so it carries the same
				// float values the kernel used.
				final Vectors.Vector3f towards = new Vectors.Vector3f(buffDirAndOffset.get(startIndInSrcDir), buffDirAndOffset.get(startIndInSrcDir+1), buffDirAndOffset.get(startIndInSrcDir+2));
				if (messageMgr != null)
					messagesThisDir.add(logMessagePrefix +"RESULT ANALYSIS FOR DIRECTION " + RvUtil.getStringCoordinatesNoUnit(towards, " "));
				final List<List<RvCircleSearchElement>> listCentersPerStep = new ArrayList<>();
				boolean bAtLeastOneDetectionInOneSlide = false;
				//create Cartesian system for this direction
				final RvCartesianSystem cartesianThisDir = new RvCartesianSystem();
				cartesianThisDir.setVerticalAxis(towards, true);
				cartesianThisDir.setOrigin(searchPivot);
				for (int iSlice = 0; iSlice < nbSlicesPerDirection; iSlice++) {
					//get slice center
					final float offsetZ = buffDirAndOffset.get(startIndInSrcDir + 4 * iSlice + 3);
					final RvCartesianSystem cartesianThisSlice = new RvCartesianSystem(cartesianThisDir);
					cartesianThisSlice.setOrigin(cartesianThisDir.localToGlobal(0, 0, offsetZ));
					
					//create result manager for this task
					final RvCircleSearchResult thisFaceResultMgr = new RvCircleSearchResult(cartesianThisSlice);
					// For iDir = 0 and iSlice = 1 the task block starts at 33; after the four
					// leading values the form count is at 37, the circle count at 38 and the first
					// circle slot at 39.
					int iStartTask = startIndInOutput + iSlice * taskResultSize;
					//skip the leading values of the task result
					iStartTask += 4;
					final int nbFormsFound = (int) buffOutput.get(iStartTask+RESULT_INDEX_HEADER_NBFORMS_GPU);
					final int nbCirclesDetected = (int) buffOutput.get(iStartTask+RESULT_INDEX_HEADER_NBCIRCLES_GPU);
					if (messageMgr != null && nbFormsFound > 0) {
						messagesThisDir.add(logMessagePrefix + "   Slice n\u00b0 " + (iSlice+1) + " : Nb forms found " + nbFormsFound + ", nb circles detected " + nbCirclesDetected);
					}
					if (nbCirclesDetected > 0) {
						bAtLeastOneDetectionInOneSlide = true;
						// All three slots are read; a slot is kept only if its score is a
						// non-negative number and its radius is positive, so unfilled slots are
						// expected to fail these tests.
						for (int iCircle = 0; iCircle < CIRCLE_DETECTION_NB_RESULTS_MAX_GPU; iCircle++) {
							int iStartCircle = iStartTask + CIRCLE_DETECTION_RESULT_HEADER_SIZE_GPU + iCircle * CIRCLE_DETECTION_RESULT_UNIT_SIZE_GPU;
							final float cupix = buffOutput.get(iStartCircle + RESULT_INDEX_CU_GPU); 
							final float cvpix = buffOutput.get(iStartCircle + RESULT_INDEX_CV_GPU); 
							final float cnpix = buffOutput.get(iStartCircle + RESULT_INDEX_CN_GPU); 
							final float cx = buffOutput.get(iStartCircle + RESULT_INDEX_CX_GPU); 
							final float cy = buffOutput.get(iStartCircle + RESULT_INDEX_CY_GPU); 
							final float cz = buffOutput.get(iStartCircle + RESULT_INDEX_CZ_GPU); 
							final float r = buffOutput.get(iStartCircle + RESULT_INDEX_R_GPU);
							final float score = buffOutput.get(iStartCircle + RESULT_INDEX_SCORE_GPU); 
							final int nbCells = (int) buffOutput.get(iStartCircle + RESULT_INDEX_NBCELLS_GPU); 
							
							//test the returned score
							if (Float.isNaN(score) || score < 0)
								continue;								
							if (r <= 0)
								continue;								
							
							//log
							final float scorePix = (score != -1) ? score/ (pixelDim*pixelDim) : -1f;
							if (messageMgr != null)
								messagesThisDir.add(logMessagePrefix + "      Circle n\u00b0 " + (iCircle+1) );											
							if (bVerbose && messageMgr != null) {
								messagesThisDir.add( logMessagePrefix + "         center " + RvUtil.getStringCoordinatesNoUnit(cx, cy, cz, " ") + " (pix " +  RvUtil.getStringCoordinatesNoUnit(cupix, cvpix, cnpix, " ") + ")"
										+ ", r " + String.format(Locale.US, "%.3f", r)
										+ ", score " + String.format(Locale.US, "%.5f", score) + " (pix "  + String.format(Locale.US, "%.5f", scorePix) + ")"
										+ ", nbCells " + nbCells
											);
							}
							// add the circle to the result
							final RvAlgoCircleLevenbergMarquardt params = new RvAlgoCircleLevenbergMarquardt();
							params.setScore(score);
							params.setNbPoints(nbCells);
							// The kernel gives the center in global coordinates; the element
							// stores its local x and y in this slice's frame together with the
							// frame.
							final RvCircleSearchElement circleInfo = new RvCircleSearchElement(cartesianThisSlice, cartesianThisSlice.getLocalX(cx, cy, cz), cartesianThisSlice.getLocalY(cx, cy, cz), r, 
									null, 
									params);						
							thisFaceResultMgr.addCircle(circleInfo);
						}
						// Only slices with detections add an entry, so list positions are not
						// slice indices when a slice in between finds nothing.
						final List<RvCircleSearchElement> listCentersThisStep = thisFaceResultMgr == null ? null : thisFaceResultMgr.getCirclesFound();
						listCentersPerStep.add(listCentersThisStep);
					}
				}
	
				// Messages are buffered per direction and only logged when at least one slice
				// produced a circle, which keeps empty directions out of the log.
				if (bAtLeastOneDetectionInOneSlide && messageMgr != null)
					for (String msg : messagesThisDir)
						messageMgr.logMessage(logMessageKey, msg, bVerbose);
								
				// Cosine of 20 degrees, about 0.940, passed as the angular threshold for chaining
				// slice circles into a tube.
				final double obliqueAngularThresholdCos = Math.cos(RvUtilGeom.deg2rad(20f));
				final boolean shouldStopAtRupture = false;
				final Map<Integer, List<RvCircleSearchElement>> possibilityMgr = new HashMap<>();
				// The pivot is passed only when the tube must pass through it; otherwise null.
				final List<RvCircleSearchElement> longestLine = RvAlgoTubeResult.getLongestTube(listCentersPerStep, obliqueAngularThresholdCos, shouldStopAtRupture, true, true,
						bPassingThruPivot ? searchPivot : null,
						pixelDim, possibilityMgr);
	
				// The tube axis is the unit vector from the first to the second segment point, and
				// the first point becomes the proposition center. With no segment, the direction
				// yields nothing.
				final Pair<Points.Point3d[], Double> bestTubeSegment = RvAlgoTubeResult.getBestSuitedTube(longestLine);
				final Points.Point3d bestSegment[] = bestTubeSegment == null ? null : bestTubeSegment.getKey();
				final Vectors.Vector3d foundAxis = bestSegment == null ? null : RvUtilGeom.vecteurUnitaire(bestSegment[0], bestSegment[1]);
				Points.Point3d foundCenter = null;
				float foundRadius = 0;
				//create the line axis if a line is found
				if (foundAxis != null) {
					foundCenter = bestSegment[0];
					int nb = 0;
					double scoreMin =  Double.POSITIVE_INFINITY;
					double scoreMax =  Double.NEGATIVE_INFINITY;
					int nbPtsMin =  Integer.MAX_VALUE;
					int nbPtsMax =  Integer.MIN_VALUE;
					// Null entries in the line are skipped; the radius is averaged over the rest,
					// and score and cell-count ranges are tracked only for the summary log.
					for (RvCircleSearchElement circleInfo : longestLine) {
						if (circleInfo == null)
							continue;
						foundRadius += circleInfo.r;
						double score = circleInfo.params.getScore();
						if (score < scoreMin)
							scoreMin = score;
						if (score > scoreMax)
							scoreMax = score;
						int nbPts = circleInfo.params.getNbPoints();
						if (nbPts < nbPtsMin)
							nbPtsMin = nbPts;
						if (nbPts > nbPtsMax)
							nbPtsMax = nbPts;
						nb++;
					}
					if (nb > 0) {
						foundRadius /= nb;
						// A direction yields a proposition only when at least nbSliceResultsMin
						// slice circles form its tube; its mean radius also goes into the
						// histogram.
						if (nb >= nbSliceResultsMin) {
							final float scoreMinPix = (float) (scoreMin/ (pixelDim*pixelDim));
							final float scoreMaxPix = (float) (scoreMax/ (pixelDim*pixelDim));
							if (messageMgr != null) {
								String msgStr = "   Result found for direction " + RvUtil.getStringCoordinatesNoUnit(towards, " ")
								+ " (" + nb + " matches)"
								+ " : C = " + RvUtil.getStringCoordinatesNoUnit(foundCenter, " ")
								+ " : axis = " + RvUtil.getStringCoordinatesNoUnit(foundAxis, " ")
								+ ", r = " + String.format(Locale.US, "%.3f", foundRadius)
								+ ", score = " + (scoreMin == scoreMax ? (float)scoreMin : ("from " + (float)scoreMin + " to " + (float)scoreMax))
								+ ", score pix = " + (scoreMinPix == scoreMaxPix ? scoreMinPix : ("from " + scoreMinPix + " to " + scoreMaxPix))
								+ ", nb cells = " + (nbPtsMin == nbPtsMax ? nbPtsMin : ("from " + nbPtsMin + " to " + nbPtsMax))
								;
								messageMgr.logMessage(logMessageKey, logMessagePrefix + msgStr, bVerbose);
							}
							// add this to the results
							final RvTriplet<Points.Point3d, Vectors.Vector3d, Double> circleProposition = new RvTriplet<>(foundCenter, foundAxis, new Double(foundRadius));
							circlePropositions.add(circleProposition);
							histogramRadius.addRecord(foundRadius);
						}						
					}
				}				
			} //for each direction			
			
			
			// No direction passed the tube test, so null is returned after logging the pivot.
			if (RvUtil.isNullOrEmpty(circlePropositions)) {
				if (messageMgr != null)
					messageMgr.logMessage(logMessageKey, logMessagePrefix + "   No circle found in the point cloud for seed " + RvUtil.getStringCoordinatesNoUnit(searchPivot, " "), bVerbose);
				return null;
			} else {
				//organize circles by radius according to histogram
				final int integralRange = 4;
				// A proposition joins a peak when its radius is within two bins of the peak's
				// radius (4 * step / 2). One proposition can therefore join several close peaks.
				final double picNeighborhoodHalfRange = histoStep * integralRange/ 2.0;
				// Each nonzero bin of the returned histogram is treated as a radius peak, and its
				// index times the bin step is used as the peak radius.
				final RvHistogram histogramRadiusPics = histogramRadius.getPicHistogram(integralRange, false, 0);
				// Cosine 0.8 is about 36.9 degrees, looser than the 20 degrees used for chaining
				// slices.
				final double colinearityAngularThresholdCos = 0.8;
				final Map<Integer, List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>> mapRadiusPropositions = new HashMap<>();
				final int[] picHisto = histogramRadiusPics.getHistogram();
				for (int i = 0; i < picHisto.length; ++i)  {
					if (picHisto[i] == 0)
						continue;
					final double radiusProposition = i * histoStep;
					for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circlePropositions) {
						if( Math.abs(prop.getThird() -  radiusProposition) < picNeighborhoodHalfRange ){
							List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> propositionsThisRadius = mapRadiusPropositions.get(i);
							if (propositionsThisRadius == null) {
								propositionsThisRadius = new ArrayList<>();
								mapRadiusPropositions.put(i, propositionsThisRadius);
							}
							propositionsThisRadius.add(prop); 
						}
					}
				}
				//From each group of circles preselected by radius, compute a mean axis and check the colinearity again
				for (Map.Entry<Integer, List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>> entry : mapRadiusPropositions.entrySet()) {
					final List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circleProps = entry.getValue();
					//calculate axis
					Vectors.Vector3d calculatedAxis = new Vectors.Vector3d();
					for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circleProps) {
						final Vectors.Vector3d axis = prop.getSecond();
											double scal = RvUtilGeom.produitScalaire(axis, calculatedAxis);
											if (scal >= 0) {
												calculatedAxis.x += axis.x;
												calculatedAxis.y += axis.y;
												calculatedAxis.z += axis.z;
											} else {
												calculatedAxis.x -= axis.x;
												calculatedAxis.y -= axis.y;
												calculatedAxis.z -= axis.z;
											}
					}
					calculatedAxis.normalize();
					// check for colinearity
					final List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circlePropsRetained = new ArrayList<>();
					for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circleProps) {
						final Vectors.Vector3d axis = prop.getSecond();
						// Axes further than the threshold from the group's mean are dropped before
						// the final averages are computed.
						if (RvUtilGeom.areSimilar(axis, calculatedAxis, colinearityAngularThresholdCos, true)) {
							circlePropsRetained.add(prop);
						}
					}
					// Groups with no retained axis produce no circle.
					if (RvUtil.isNullOrEmpty(circlePropsRetained))
						continue;
					//calculate center, axis and radius with the retained circles
					final Points.Point3d calculatedCenter = new Points.Point3d();
					// The axis is rebuilt from the retained propositions only, with the same sign
					// alignment, so rejected axes no longer pull it.
					calculatedAxis = new Vectors.Vector3d();
					double calculatedRadius = 0;
					for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circlePropsRetained) {
						final Points.Point3d C = prop.getFirst();
						calculatedCenter.x += C.x;
						calculatedCenter.y += C.y;
						calculatedCenter.z += C.z;
						final Vectors.Vector3d axis = prop.getSecond();
						final double scal = RvUtilGeom.produitScalaire(axis, calculatedAxis);
						if (scal >= 0) {
							calculatedAxis.x += axis.x;
							calculatedAxis.y += axis.y;
							calculatedAxis.z += axis.z;
						} else {
							calculatedAxis.x -= axis.x;
							calculatedAxis.y -= axis.y;
							calculatedAxis.z -= axis.z;
						}
						calculatedRadius += prop.getThird();
					}
					// nbProp is at least 1 because empty groups were skipped, so the divisions are
					// defined.
					final int nbProp = circlePropsRetained.size();
					calculatedCenter.x /= nbProp;
					calculatedCenter.y /= nbProp;
					calculatedCenter.z /= nbProp;
					calculatedAxis.normalize();
					calculatedRadius /= nbProp;
					// One averaged circle per peak group; because the groups come from a HashMap,
					// the output order does not follow the radius.
					calculatedCircles.add(new RvTriplet<>(calculatedCenter, calculatedAxis, calculatedRadius));					
				}
	
				return calculatedCircles;
			}
		} catch (Exception e){
			// After an exception is logged, the method falls through and returns the circles
			// gathered so far, possibly an empty list, instead of null.
			Rvlog.logger.error("error in seekCylinderRingUsingGPU");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return calculatedCircles;
	}
	

	/** Detects the circles around the search pivot and returns the one with the lowest score according to the score function */
	public static RvTriplet<Points.Point3d, Vectors.Vector3d, Double> getBestDetectedCircle_UsingGPU(List<IRvSpatialIndexingRecord> ptsInitialSearchArea,
			final RvProject destProject, RvAlgoCircleSearchParameters circleSearchParams, final Points.Point3d searchPivot, final double aboutThisRadius, final double searchSphereRadius,
			final double offsetFromSearchPivot,
			final boolean bPassingThruPivot,
			final Vectors.Vector3f searchPreferredAxis,
			final double searchHalfAngle,
			final boolean bOnlyPositiveZ,
			@NotNull final Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction,
			final boolean bVerbose, final Path algoResultPath, final String algoResultName, RvMessageManager messageMgr, @NotNull final String logMessageKey, @NotNull final String logMessagePrefix) {
		// With no expected radius (-1) the cell size is twice the default setting. Otherwise the
		// adaptive voxel size serves as the decimation, and the cell is the midpoint of the
		// allowed slice range divided by 101, so the slice side is that midpoint.
		double circleSearchCellSize = RvAlgoSettings.circleSearchCellSize;
		if (aboutThisRadius == -1) {
			circleSearchCellSize = 2 * RvAlgoSettings.circleSearchCellSize;			
		} else {
			final double voxelApproximativeSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(aboutThisRadius);
			final Points.Point2d sliceSizeAllowedRange = getSliceSizeAllowedRangeForGPU(voxelApproximativeSize, aboutThisRadius);
			circleSearchCellSize = 0.5 * (sliceSizeAllowedRange.x + sliceSizeAllowedRange.y) / CIRCLE_DETECTION_GRID_SIZE_GPU;
		}

		// For example, a 0.02 cell gives a 2.02 m slice side.
		final double sliceSquareDim = CIRCLE_DETECTION_GRID_SIZE_GPU * circleSearchCellSize; //in meter
		final List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>  detectedCircles = seekCylinderRingUsingGPU(ptsInitialSearchArea, destProject, sliceSquareDim, circleSearchParams,
				searchPivot, aboutThisRadius, offsetFromSearchPivot, bPassingThruPivot, searchPreferredAxis, searchHalfAngle, bOnlyPositiveZ,
				bVerbose, algoResultPath, algoResultName, messageMgr, logMessageKey, logMessagePrefix);
		if (RvUtil.isNullOrEmpty(detectedCircles))
			return null;
		//extract the best circle
		double bestScore = Double.POSITIVE_INFINITY;
		RvTriplet<Points.Point3d, Vectors.Vector3d, Double> detectedCircle = null;
		for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> circle : detectedCircles) {
			final double score = scoreFunction.apply(circle);
			if (score < bestScore) {
				bestScore = score;
				detectedCircle = circle;
			}
		}		
		return detectedCircle;
	}



	/** Detects the best circle and builds a cylinder proposition of length ringSize centered on it */
	public static RvCylinderSearchResult getBestDetectedCircle_UsingGPU(final List<IRvSpatialIndexingRecord> ptsInitialSearchArea,
			final RvProject destProject, RvAlgoCircleSearchParameters circleSearchParams, final Points.Point3d searchPivot, final double aboutThisRadius, final double searchSphereRadius,
			final double offsetFromSearchPivot,
			final boolean bPassingThruPivot,
			final Vectors.Vector3f searchPreferredAxis,
			final double searchHalfAngle,
			final boolean bOnlyPositiveZ,
			final double ringSize,			
			@NotNull final Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction,
			final boolean bVerbose, final Path algoResultPath, final String algoResultName, RvMessageManager messageMgr, @NotNull final String logMessagePrefix) {
		
		// Detection is logged under the fixed key "DETECTION".
		final RvTriplet<Points.Point3d, Vectors.Vector3d, Double> detectedCircle = getBestDetectedCircle_UsingGPU(ptsInitialSearchArea, destProject, circleSearchParams, searchPivot, aboutThisRadius, searchSphereRadius,
				offsetFromSearchPivot, bPassingThruPivot, searchPreferredAxis, searchHalfAngle, bOnlyPositiveZ, scoreFunction, bVerbose, algoResultPath, algoResultName, messageMgr, "DETECTION", logMessagePrefix);
		if (detectedCircle == null)
			return null;
		final Points.Point3d bestCenter = detectedCircle.getFirst();
		final Vectors.Vector3d bestAxis = detectedCircle.getSecond();
		final double bestRadius = detectedCircle.getThird();
		// The center is copied and the axis converted to a float vector, so the seed does not
		// share the detected circle's objects.
		final Points.Point3d seedCenter = new Points.Point3d(bestCenter);
		final Vectors.Vector3f seedAxis = new Vectors.Vector3f(bestAxis);
		final double seedRadius = bestRadius;
		if (messageMgr != null)
			messageMgr.logMessage("DETECTION", logMessagePrefix + "FOUND SEED : C = " + RvUtil.getStringCoordinatesNoUnit(seedCenter, " "  )
					+ ", axis = " + RvUtil.getStringCoordinatesNoUnit(seedAxis, " ")
					+ ", radius = " + RvUtil.getStringDistance(seedRadius, 3, UnitOfLength.METRE), true);
		
		// The two end centers lie ringSize / 2 on either side of the seed center along the axis;
		// with ringSize 0.5 they are 0.25 before and after it.
		final Points.Point3d C1 = RvUtilGeom.additionne(seedCenter, seedAxis, -ringSize / 2.0);
		final Points.Point3d C2 = RvUtilGeom.additionne(seedCenter, seedAxis, ringSize / 2.0);
		
		// The proposition is created in the destination project without a parent node, then given
		// its two end centers and the seed radius before creation is finalized.
		final RvGenericCylinderItem itemPropositionInDestProject = new RvGenericCylinderItem(null, destProject);
		itemPropositionInDestProject.set_DUM(C1, C2, seedRadius);
		itemPropositionInDestProject.doneCreating_DUM();
		final RvCylinderSearchResult resultMgr = new RvCylinderSearchResult();	
		resultMgr.C1 = C1;
		resultMgr.C2 = C2;
		resultMgr.itemProposition = itemPropositionInDestProject;
		return resultMgr;
	}


	/**
	 * Seeks the continuation of a tube from the search pivot along the current axis and
	 * returns the new tube segment, or null if nothing is found.
	 */
	public static RvGenericCylinderItem seekExtension_UsingGPU(final Points.Point3d searchPivot, @NotNull final Vectors.Vector3d currentTowardsAxis, final double searchHalfAngle, final double radius,
			final List<RvSpatialIndexingHelper> spatialIndexingHelpers, final List<RegionContainer> outsideTheseVolumesUpdated,
			final RvProject destProject, final RvGroupStructureNode parentGsNode, final boolean bFilteredWithMask, final int mask,
			final Path algoResultPath, final String algoResultName,
			final RvAlgoCircleSearchParameters circleSearchParams, RvMessageManager messageMgr, @NotNull final String logMessagePrefix) {		
		// Neighbors are gathered within five radii of the pivot, decimated to the adaptive voxel
		// size for that radius; with none found there is nothing to extend.
		final double voxelApproximativeSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius);
		final double searchSphereRadius = 5 * radius;		
		final List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getNeighborPoints_Adaptive(searchPivot, destProject, searchSphereRadius,
				null, spatialIndexingHelpers, outsideTheseVolumesUpdated, bFilteredWithMask, mask, IRvSpatialIndexingRecord.Coord3D::new, null,
				voxelApproximativeSize, 1);
		if (RvUtil.isNullOrEmpty(pts))
			return null;
		
		//circles whose axis is too far from the current axis are rejected; otherwise the score is the position of the axes intersection along the current axis
		final Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction = circle -> {
			final Points.Point3d C = circle.getFirst();
			final Vectors.Vector3d u = circle.getSecond();
			//compute distance between lines
			final double d1 = RvUtilGeom.distanceEntreDeuxDroites(searchPivot, currentTowardsAxis, C, u);
			
			if (d1 > 0.5 * radius)				
				return Double.POSITIVE_INFINITY;
			final Points.Point3d intersect = RvUtilGeom.intersectionDroiteDroite(searchPivot, currentTowardsAxis, C, u, false);
			final double posOnPreferredAxis = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(searchPivot, intersect), currentTowardsAxis);
			return posOnPreferredAxis;
		};							
		final double offsetFromSearchPivot = 0;
		
		// The GPU search takes a float preferred axis, so a normalized float copy is made.
		final Vectors.Vector3f currentTowardsAxis3f = new Vectors.Vector3f(currentTowardsAxis);
		currentTowardsAxis3f.normalize();
		// Slices are searched from the pivot with no offset, without requiring the tube to pass
		// through the pivot, with positive-Z directions only and a ring of the minimum cylinder
		// length.
		final RvCylinderSearchResult result = getBestDetectedCircle_UsingGPU(pts, destProject, circleSearchParams, searchPivot, radius, searchSphereRadius,
				offsetFromSearchPivot,
				false,
				currentTowardsAxis3f, searchHalfAngle, true, RvAlgoSettings.cylinderLengthAllowedMin, scoreFunction,
				false, algoResultPath, "extent", 
				messageMgr, logMessagePrefix);
		if (result == null || result.itemProposition == null)
			return null;
		
		final RvGenericCylinderItem cylProp = result.itemProposition;
		final Vectors.Vector3d calculatedAxis = cylProp.getAxis_double(false);
		final Points.Point3d calculatedCenter = cylProp.getCenter_double(false);
		Rvlog.logger.debug("laNouvelleDirection = " + calculatedAxis);
		
		// point where the current axis meets the newly detected axis
		final Points.Point3d calculatedInter = RvUtilGeom.intersectionDroiteDroite(searchPivot, currentTowardsAxis3f, calculatedCenter, calculatedAxis, false);
		final Points.Point3d centerFurther = RvUtilGeom.additionne(calculatedInter, calculatedAxis, RvAlgoSettings.cylinderLengthAllowedMin);
		return RvAlgoCylinderDetection.createTubeSegment(centerFurther,calculatedInter, destProject, radius);
	}
}
