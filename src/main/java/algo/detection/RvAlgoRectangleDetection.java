/*
 * Detects a rectangle lying on a plane near a search pivot and writes its centre, axes and size
 * back into the detection helper. autodetect first asks the helper for a bounding texture image
 * and a fitted plane frame. It then collects candidate points in one of two ways: by segmenting
 * the contrast-stretched texture into colour forms, or by slicing the point cloud close to the
 * plane and gridding the slice. The candidates pass through a convex hull and a rotating-calipers
 * minimum bounding rectangle, which may be trimmed by density histograms and checked against the
 * theoretical lengths. The candidate whose area is closest to the theoretical area is mapped back
 * to 3D.
 */
package algo.detection;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;
import static settings.RvAlgoSettings.nbPtsMinNeededForNormalCalculation;
import static util.RvUtilFile.ensurePathToFileExists;
import static util.geom.RvMatrixTransformation.getTransformedX;
import static util.geom.RvMatrixTransformation.getTransformedY;
import static util.geom.RvMatrixTransformation.getTransformedZ;
import static util.geom.RvUtilGeom.centre;
import static util.geom.RvUtilGeom.distance;
import static util.geom.RvUtilGeom.produitScalaire;
import static util.geom.RvUtilGeom.produitVectoriel;

import algo.gen.RvAlgoConvexHull;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import octree.RvPointCloudOctreeNode;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.gen.RvBoundingBox2D;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudNormalCalculator;

// working in 2D
public class RvAlgoRectangleDetection
{
	// **************************************************************************************************
	// result compliance check
	// **************************************************************************************************

	public static boolean resultRectangleIsCompliantWithTheoricRectangle(double theoricLengthU, double theoricLengthV, double resultLengthU, double resultLengthV, double structureComplianceDeltaMaxAllowed, RvMessageManager messageMgr)
	{
		// Sorting each pair into a shorter and a longer side makes the test ignore which axis is
		// called U, so a 0.5 x 1.2 result is compared side for side with a 1.2 x 0.5
		// specification.
		double result_lMin = min(resultLengthU, resultLengthV), result_lMax = max(resultLengthU, resultLengthV);
		double theoric_lMin = min(theoricLengthU, theoricLengthV), theoric_lMax = max(theoricLengthU, theoricLengthV);
		double deltaLMin = abs(result_lMin - theoric_lMin);
		double deltaLMax = abs(result_lMax - theoric_lMax);

		// compare result rectangle to theoric specification
		if (deltaLMin > structureComplianceDeltaMaxAllowed * theoric_lMin) return false;
		// Each side may deviate by at most the fraction structureComplianceDeltaMaxAllowed of its
		// own theoretical length. With 0.1 and a 1.0 x 2.0 specification, a 1.08 x 2.25 result
		// passes on the short side (0.08 <= 0.1) but fails on the long side (0.25 > 0.2).
		if (deltaLMax > structureComplianceDeltaMaxAllowed * theoric_lMax) return false;

		// Reached only when both sides are within tolerance; messageMgr is not used by this check.
		return true;
	}

	// **************************************************************************************************
	// main
	// **************************************************************************************************

	// part 1: generate bounding rectangle: two sided dmoPlane
	// part 2: compute the detection area in the bounding image and its mean intensity
	// part 3: find minimum bounding rectangle according to textured image or pt cloud

	public static void autodetect(RvAlgoDetectionHelperRectangle2D helper, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes, int densityMinInHistogramSearch, boolean bHighQuality, double precisionTextureWhenHighQuality, RvMessageManager messageMgr)
	{
		// Dimensions count as fixed only when both theoretical lengths are non-zero. That turns on
		// the compliance checks in the detection routines and makes a compliant result carry the
		// theoretical lengths instead of the measured ones.
		boolean bRectangleDimensionFixed = false;

		if (   helper.theoricLengthU != 0
			&& helper.theoricLengthV != 0) {
			bRectangleDimensionFixed = true;
		}

		// Cleared before any early return, so a helper reused from an earlier run reports failure
		// unless this run reaches the final assignments.
		helper.autodetectStatus = false;

		// Without a pivot or a slab thickness there is no search volume, so the method returns
		// with the status still false.
		if (helper.getSearchPivot() == null || helper.searchAreaThickness == 0) return;

		if (helper.saveAlgoStepResults) {
			// Step images are written under algoResultPath later, so its directory must exist
			// first.
			ensurePathToFileExists(helper.algoResultPath);
		}

		String currStep = "BOUNDING RECTANGLE GENERATION";

		// PART 1
		// ======================================================================
		// generate a bounding rectangle on a plane (estimated or from theoric data)
		// ======================================================================

		{
			// Only the first side is generated, which is why only results[0] is read below.
			boolean[] bGenerateSides = { true, false };

			// The helper builds the fitted plane frame, the point set and the bounding texture
			// around the pivot; the positional arguments carry the values named in the inline
			// comments.
			RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(
				false, 0,
				temporarilyLoadedNodes,
				densityMinInHistogramSearch, 1.0, // pointSetMinApparentDensityInCartesianPlane_pixsize_in_planeCartesian_optional, pixelSize_highDefPlaneImage_optional,
				0.5, false, false, // min apparent dimension in pixels, bFillHoles, bFilterSalePt,
				null, 0, 20.0, // refProject, densityFilterThreshold, densityFilterReferenceAreaDimension_m,
				bHighQuality, precisionTextureWhenHighQuality, bGenerateSides);
	
			RvAlgoDetectionHelperRectangle2D result = results[0];

			// Copies the generated data onto the helper so that later steps and callers read
			// everything from one object. When result is null the helper keeps its previous values
			// and the status check below decides.
			if (result != null) {
				helper.boundingRectangleDataCalculationStatus	= result.boundingRectangleDataCalculationStatus;
				helper.pointSetResults							= result.pointSetResults;
				helper.adjustedPlaneCartesian					= result.adjustedPlaneCartesian;
				helper.theoricBoundingRectangle					= result.theoricBoundingRectangle;
				helper.boundingRectangleHeight					= result.boundingRectangleHeight;
				helper.boundingRectangleWidth					= result.boundingRectangleWidth;
				helper.boundingRectangleMinSize					= result.boundingRectangleMinSize;
				helper.boundingPointBufferFilename				= result.boundingPointBufferFilename;
				helper.boundingTextureFilename					= result.boundingTextureFilename;
				helper.boundingTextureFnNoExtension				= result.boundingTextureFnNoExtension;
				helper.precisionTexture							= result.precisionTexture;
			}

			// A false status means the bounding step found no points, so nothing downstream has
			// input.
			if (!helper.boundingRectangleDataCalculationStatus) {
				messageMgr.logMessage("generateBoundingRectangleData", helper.itemKey + ": " + "No point was found (task aborted)", true);
				return;
			}

			// Every later projection and the final 3D mapping go through this frame, so its
			// absence aborts the run.
			if (helper.adjustedPlaneCartesian == null) {
				messageMgr.logMessage("generateBoundingRectangleData", helper.itemKey + ": " + "Bounding area couldn't be processed. No point was found (task aborted)", true);
				return;
			}

			// load image
			BufferedImage image = helper.getBoundingTextureImage();

			// The texture is the input of the image path and also supplies the window size and
			// centre for both paths, so a missing file aborts.
			if (image == null) {
				messageMgr.logMessage("autodetect", helper.itemKey + ": " + "No bounding rectangle image '"+(helper.boundingTextureFilename != null ? helper.boundingTextureFilename : "?")+"' was found (task aborted)", true);
				return;
			}

			// calculate where we expect the rectangle to be
			Point2i centerPix = new Point2i((int)(0.5*image.getWidth()), (int)(0.5*image.getHeight()));

			// PART 2
			// ======================================================================
			// detection area in the image and its mean intensity
			// ======================================================================

			double lengthU_usedInDetectionProcess = min(2*(helper.theoricLengthU), helper.theoricLengthUAugmentee());
			// Each detection length is twice the theoretical length, capped at the augmented
			// length that the whole bounding image covers.
			double lengthV_usedInDetectionProcess = min(2*(helper.theoricLengthV), helper.theoricLengthVAugmentee());
			// The window size in pixels is the image size scaled by window length over augmented
			// length. For example, a 1000 px wide image covering 3 m with a 2 m window gives 666
			// px.
			int imagePortionWidth_usedInDetectionProcess = (int)(image.getWidth()*lengthU_usedInDetectionProcess/helper.theoricLengthUAugmentee());
			int imagePortionHeight_usedInDetectionProcess = (int)(image.getHeight()*lengthV_usedInDetectionProcess/helper.theoricLengthVAugmentee());

			// The window is centred on the image centre and clamped at the left and top edges; the
			// next two lines shrink its width and height so it never runs past the right or bottom
			// edge.
			int x0 = max(centerPix.x-(int)(0.5*imagePortionWidth_usedInDetectionProcess), 0), y0 = max(centerPix.y-(int)(0.5*imagePortionHeight_usedInDetectionProcess), 0);
			int subImageW = min(imagePortionWidth_usedInDetectionProcess, image.getWidth()-x0);
			int subImageH = min(imagePortionHeight_usedInDetectionProcess, image.getHeight()-y0);

			// The histogram is taken over the window only, so the contrast stretch depends on the
			// area around the expected rectangle and not on the whole texture.
			int histo[] = RvHistogram.getHistogramBW(image, x0, y0, subImageW, subImageH);
			int[] histoRange = RvHistogram.getRangeHistogram(histo, helper.intensityAdjustPercentThreshold, 0);

			// The stretch is applied to the full image in place. The sub-image is cut afterwards,
			// so it inherits the stretched intensities, and the inner-area mean below is also
			// measured on stretched values.
			RvUtilImage.adjustIntensityBW(image, histoRange);

			BufferedImage subImage_usedInDetectionProcess = RvUtilImage.getSubimage(image, x0, y0, subImageW, subImageH);

			// Range around the sub-image centre within which the grid looks for forms that belong
			// to the rectangle.
			int plusOrMinusThisRangeXpix = helper.plusOrMinusThisRangeXpix(subImageW);
			int plusOrMinusThisRangeYpix = helper.plusOrMinusThisRangeYpix(subImageH);

			double innerAreaRatio = 0.25;
			// The inner sampling area is a quarter of the window, scaled by the helper ratio and
			// halved for the symmetric loop. With a 400 px window and ratio 1, the half size is
			// 50, so 101 columns are sampled.
			int innerAreaHalfSizeW_pix = (int)(0.5*innerAreaRatio*helper.innerAreaRatioU()*subImageW);
			int innerAreaHalfSizeH_pix = (int)(0.5*innerAreaRatio*helper.innerAreaRatioV()*subImageH);

			float stdColPlatine = 0;
			int nbVals = 0;

			// The loop runs in full-image coordinates around centerPix, not sub-image coordinates;
			// the bounds checks skip pixels outside the image.
			for (int iCol=centerPix.x-innerAreaHalfSizeW_pix ; iCol<=centerPix.x+innerAreaHalfSizeW_pix ; iCol++) {
				if (iCol < 0 || iCol >= image.getWidth()) continue;
				for (int iRow=centerPix.y-innerAreaHalfSizeH_pix ; iRow<=centerPix.y+innerAreaHalfSizeH_pix ; iRow++) {
					if (iRow < 0 || iRow >= image.getHeight()) continue;

					int rgb = image.getRGB(iCol, iRow);

					stdColPlatine += RvUtilImage.rgbToGrey(rgb);
					nbVals++;
				}
			}

			// Mean grey of the inner area, passed to the grid as the reference colour of the
			// rectangle surface.
			stdColPlatine /= nbVals;

			// PART 3
			// ======================================================================
			// find minimum bounding rectangle
			// ======================================================================

			currStep = "DO DETECTION";
			// intensityScale is the gain of the stretch; a range of 40..200 gives 255/160 ≈ 1.59.
			// The colour tolerance is computed once at this gain, while the deviation tolerance in
			// the loop below shrinks on every pass.
			double intensityScale = 255d/(histoRange[1]-histoRange[0]), intensityScaleUsedInDetection = intensityScale;
			int ecartColUsedInDetection = (int)(helper.colorDeltaAllowed*intensityScaleUsedInDetection);

			// found MBR summary
			boolean bDone = false;
			boolean bDetectionUsingImage = true, bSuccess = false;
			RvAlgoDetectionHelperMBR detectionMgr = null;
			// Compliance during detection is 1.5 times looser than the helper tolerance.
			double structureComplianceDeltaMaxAllowedInDetection = 1.5*helper.structureComplianceDeltaMaxAllowed;
			// Physical size of the detection window; it converts sub-image pixel positions to
			// plane coordinates.
			double imageWidthInMeters = helper.lengthU_usedInDetectionProcess(), imageHeightInMeters = helper.lengthV_usedInDetectionProcess();

			List<RvAlgoDetectionHelperMBR> detectedRectangles = new ArrayList<>();

			// The helper chooses between the texture path and the point-cloud path.
			bDetectionUsingImage = helper.isDetectionUsingImage;

			RvGrid2D gridPoinCloud = null;
			List<Integer> retainedFormIdsPoinCloud = null;

			if (bDetectionUsingImage) {
				// Each pass retries segmentation with a smaller deviation tolerance. With
				// colorDeltaAllowed 10 and gain 1.59, the tolerances run 15, 12, 9, 6, 5, 3, 3, 2,
				// 1, 1 and then 0, which stops the loop.
				double intensityScaleRegressionFactor = 0.7575;
				int nbIterMax = 12;
				int nbDetectionsFoundThreshold = 2;

				int nbIter = 0;

				while (!bDone) {
					// The deviation tolerance in stretched grey units for this pass; the int cast
					// truncates, so it eventually reaches zero.
					int ecartTypeUsedInDetection = (int)(helper.colorDeltaAllowed*intensityScaleUsedInDetection);

					// The loop stops once the tolerance truncates to zero or more than nbIterMax
					// passes have run.
					if (ecartTypeUsedInDetection == 0 || nbIter > nbIterMax) bDone = true;
					else {
						// Segments the stretched sub-image around its centre and fits a minimum
						// bounding rectangle to the retained forms.
						detectionMgr = doDetectionUsingImage(subImage_usedInDetectionProcess, plusOrMinusThisRangeXpix, plusOrMinusThisRangeYpix, imageWidthInMeters, imageHeightInMeters, helper.precisionTexture, stdColPlatine, helper.colorDeviationNeighborhoodRangeInGrid, ecartColUsedInDetection, ecartTypeUsedInDetection, bRectangleDimensionFixed, helper.theoricLengthU, helper.theoricLengthV, structureComplianceDeltaMaxAllowedInDetection, helper.saveAlgoStepResults, helper.algoResultPath, messageMgr);

						// A null manager (no form, too few hull points, degenerate edge) counts as
						// a failure, the same as a non-compliant rectangle.
						bSuccess = detectionMgr != null ? detectionMgr.structureIsCompliant : false;
					}

					// Compliant rectangles are collected until two are found. The first failure
					// after at least one success ends the search, so only consecutive successes
					// are kept.
					if (bSuccess) {
						detectedRectangles.add(detectionMgr);
						if (detectedRectangles.size() == nbDetectionsFoundThreshold) {
							bDone = true;
						}
					}
					else if (!detectedRectangles.isEmpty())
						bDone = true;

					// Shrinks the gain used for the next pass's deviation tolerance by the fixed
					// factor.
					intensityScaleUsedInDetection *= intensityScaleRegressionFactor;

					nbIter++;
				}
			}
			else { // do detection using point cloud
				// Point-cloud path: keeps the points in a thin slab around the plane, refits the
				// normal, grids the slab in plane coordinates and keeps the forms near the plane
				// origin.
				List<IRvSpatialIndexingRecord> retainedPoints = new ArrayList<>();
				
				// Slab half-thickness and grid cell size in the plane frame's units; the grid
				// margin and the form search radius below are multiples of the cell size.
				double epaisseurFine = 0.02;
				double voxelSize = 0.005;

				{
					// Filter predicate for the point set. When a projection matrix is given, the
					// point is transformed first, so the distance is measured in the plane frame's
					// space.
					BiFunction<IRvSpatialIndexingRecord, Mat4d, Boolean> whatToDo = (rec1,matToProject)->{
						double x = rec1.getXD();
						double y = rec1.getYD();
						double z = rec1.getZD();

						if (matToProject != null) {
							double xt = getTransformedX(x, y, z, 1, matToProject);
							double yt = getTransformedY(x, y, z, 1, matToProject);
							double zt = getTransformedZ(x, y, z, 1, matToProject);
							x = xt;
							y = yt;
							z = zt;
						}

						// Keeps points whose local Z is strictly inside ±epaisseurFine, which is a
						// slab 0.04 thick centred on the plane.
						if (abs(helper.adjustedPlaneCartesian.getLocalZ(x, y, z)) < epaisseurFine) {
							return true;
						}
						else {
							return false;
						}
					};

					// Filters the helper's point set with the predicate, passing the helper's
					// refProject as the projection matrix.
					List<IRvSpatialIndexingRecord> neighbors = helper.pointSetResults.getFilteredRecords(whatToDo, helper.refProject);

					if (!RvUtil.isNullOrEmpty(neighbors)) {
						// recalculate normal now that we've filtered it, and adjust xy plane cartesian with it
						{
							// Refits the normal on the slab points only, so points away from the
							// plane no longer tilt it.
							RvPointCloudNormalCalculator refinedAxis = RvPointCloudNormalCalculator.getLocalNormal(neighbors, nbPtsMinNeededForNormalCalculation, true);

							if (refinedAxis != null && refinedAxis.normal != null) {
								Vector3d newNormal = new Vector3d(refinedAxis.normal);

								// The normal is flipped to point to the same side as the
								// theoretical vertical axis, so the refit frame keeps its
								// orientation and local X/Y are not mirrored.
								if (produitScalaire(newNormal, helper.getTheoricVerticalAxis()) < 0) {
									newNormal.negate();
								}
								
								RvCartesianSystem prevCart = helper.adjustedPlaneCartesian;
								// The origin is kept and only the normal changes; all local
								// coordinates from here on use this refit frame.
								helper.adjustedPlaneCartesian = prevCart.getAdjustedCartesian(prevCart.getOrigin(), newNormal);
							}
						}

						RvBoundingBox2D bb2d = new RvBoundingBox2D();

						List<Point2d> pointsCart = new ArrayList<>();

						// Points are added in the same order as neighbors, so a position in
						// pointsCart is also a position in neighbors; the cell point indices below
						// rely on this.
						for (IRvSpatialIndexingRecord rec : neighbors) {
							double x = rec.getXD();
							double y = rec.getYD();
							double z = rec.getZD();
														
							double xcart = helper.adjustedPlaneCartesian.getLocalX(x, y, z);
							double ycart = helper.adjustedPlaneCartesian.getLocalY(x, y, z);

							pointsCart.add(new Point2d(xcart, ycart));
							bb2d.add(xcart, ycart);
						}

						// The bounding box is inflated by three cell sizes so the outermost points
						// do not sit on the grid border.
						double gridMargin = 3*voxelSize;
						bb2d.inflate(gridMargin);

						double width = bb2d.lengthX();
						double height = bb2d.lengthY();

						Point2f min = new Point2f(bb2d.min());

						// The cell count is rounded up and at least one. A 0.83 wide box with
						// 0.005 cells gives ceil(166) = 166 columns.
						int nbCellsX = max((int)ceil(width/voxelSize), 1);
						int nbCellsY = max((int)ceil(height/voxelSize), 1);

						gridPoinCloud = new RvGrid2D(min, nbCellsX, nbCellsY, voxelSize, false);

						int minPointsPerCell = 1;
						int nbPointsInEachCellThreshold = minPointsPerCell;
						boolean bCalculatePointJustificationCoordinates_nope = false;

						// Each cell needs at least one point to count as occupied.
						gridPoinCloud.setSourceData(pointsCart, nbPointsInEachCellThreshold, null, bCalculatePointJustificationCoordinates_nope, true);
						// Single-cell gaps are filled before forms are re-identified, so sparse
						// scan lines join into one form.
						gridPoinCloud.fillUnitGapsAndReIdentifyDistinctForms();

						float formNeighborhoodHalfNbCells = 3;
						// Keeps the forms that come within three cells of the local origin, that
						// is, near where the plane frame was placed.
						retainedFormIdsPoinCloud = gridPoinCloud.getRetainedFormIds(new Point2d(0, 0), formNeighborhoodHalfNbCells*(float)voxelSize);

						// filter from retained cells
						if (!RvUtil.isNullOrEmpty(retainedFormIdsPoinCloud)) {
							// Gathers the original 3D records of every point in every retained
							// form.
							for (Integer formId : retainedFormIdsPoinCloud) {
								List<RvCell2D> cells = gridPoinCloud.distinctForms().get(formId);

								if (RvUtil.isNullOrEmpty(cells)) continue;

								for (RvCell2D cell : cells) {
									List<Integer> pointIndices = cell.getPoints();

									if (RvUtil.isNullOrEmpty(pointIndices)) continue;

									for(int index : pointIndices) {
										// The index refers to a position in pointsCart, which
										// matches neighbors as built above.
										retainedPoints.add(neighbors.get(index));
									}
								}
							}
						}

						// save grid results
						if (helper.saveAlgoStepResults && helper.algoResultPath != null)
						{
							// Saves the whole grid, then, below, only the retained forms.
							gridPoinCloud.saveTopologyImage(helper.algoResultPath+"/"+"grid_all_forms"+ImageFileExt.JPG.getDotExt(), 50, true);

							// grid with retained forms
							if (!RvUtil.isNullOrEmpty(retainedFormIdsPoinCloud)) {
								// No polygon is drawn on this image.
								List<Point2d> polygon = null;

								// foreach form, grab corresponding cells
								Map<Integer, List<RvCell2D>> retainedFormsMap = new HashMap<>();

								for (Integer formId : retainedFormIdsPoinCloud) {
									retainedFormsMap.put(formId, gridPoinCloud.distinctForms().get(formId));
								}

								gridPoinCloud.saveTopologyFormsImage(helper.algoResultPath+"/"+"grid_retained_forms"+ImageFileExt.JPG.getDotExt(), retainedFormsMap, gridPoinCloud.nbCellsX(), gridPoinCloud.nbCellsY(), 50, true, polygon);
							}
						}
					}

					// With no retained points, detectedRectangles stays empty and the run aborts
					// below.
					if (!RvUtil.isNullOrEmpty(retainedPoints)) {
						List<Point2d> lesPointsRetenusCartesianLocal = new ArrayList<>();

						for(IRvSpatialIndexingRecord record : retainedPoints) {
							Point3d P = record.getCoordsD();
							// The retained points are projected with the refit frame, the same
							// frame the grid used.
							lesPointsRetenusCartesianLocal.add(new Point2d(helper.adjustedPlaneCartesian.getLocalX(P), helper.adjustedPlaneCartesian.getLocalY(P)));
						}

						// The point-cloud path uses the histogram-trimmed rectangle with the
						// helper tolerance, without the 1.5 factor. Its result is kept even when
						// it is not compliant.
						detectionMgr = doDetectionMinimumBoundingRectangle_optimized(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, helper.theoricLengthU, helper.theoricLengthV, helper.structureComplianceDeltaMaxAllowed, true, messageMgr);

						if (detectionMgr != null) {
							detectedRectangles.add(detectionMgr);
						}
					}
				}
			}

			// An empty list means neither path produced a usable rectangle.
			boolean someSolutionAvailable = !RvUtil.isNullOrEmpty(detectedRectangles);

			if (!someSolutionAvailable) {
				messageMgr.logMessage("Detection", helper.itemKey + ": " + "No point was retained after detection filtering process, or current structure doesn't match (task aborted)", true);
				return;
			}

			// The candidate whose area is closest to the theoretical area wins. With a 1.0 x 0.5
			// specification (area 0.5) and candidate areas 0.52 and 0.45, the first wins (diff
			// 0.02 against 0.05). With zero theoretical lengths, the smallest area wins.
			double areaTheo = helper.theoricLengthU*helper.theoricLengthV;
			double minDiffFromTheoric = Double.POSITIVE_INFINITY;
			RvAlgoDetectionHelperMBR bestResult = null;

			for(RvAlgoDetectionHelperMBR resultMBR : detectedRectangles) {
				double area = resultMBR.widthMBR*resultMBR.heightMBR;
				double diffFromTheoric = abs(area-areaTheo);

				if (diffFromTheoric < minDiffFromTheoric) {
					bestResult = resultMBR;
					minDiffFromTheoric = diffFromTheoric;
				}
			}

			// From here the run counts as successful; the remaining steps only convert and store
			// the chosen rectangle.
			bSuccess = true;
			helper.autodetectStatus = true;

			currStep = "CALCULATE RESULT RECTANGLE";

			// These are the adjusted values of the chosen candidate: theoretical sizes and
			// possibly swapped axes when it was compliant with fixed dimensions, measured values
			// otherwise.
			Point2d resultRectangleCentre = bestResult.resultRectangleCenter;
			Vector2d resultRectangleAxeU =  bestResult.resultRectangleAxisU;
			Vector2d resultRectangleAxeV =  bestResult.resultRectangleAxisV;
			// Boxed so they can be assigned to the helper's detected width and height.
			Double finalRectangleW =  new Double(bestResult.resultRectangleWidth);
			Double finalRectangleH =  new Double(bestResult.resultRectangleHeight);

			// MBR
			List<Point2d> MBR = bestResult.MBR; // in local cartesian

			List<Point3d> MBR3D = new ArrayList<>();

			// The MBR corners are lifted onto the plane (local z = 0) in global coordinates.
			for (Point2d P : MBR) {
				MBR3D.add(helper.adjustedPlaneCartesian.localToGlobal(P.x, P.y, 0));
			}

			helper.minimumBoundingRectangle = MBR3D; // in global cartesian

			// result rectangle
			Point3d resultRectangleCentre3D = helper.adjustedPlaneCartesian.localToGlobal(resultRectangleCentre.x, resultRectangleCentre.y, 0);
			// The 2D U axis goes to 3D by mapping the point centre+U and subtracting the mapped
			// centre, so the global transform of the plane frame is applied to a direction.
			Point3d PU = helper.adjustedPlaneCartesian.localToGlobal(resultRectangleCentre.x+resultRectangleAxeU.x, resultRectangleCentre.y+resultRectangleAxeU.y, 0);
			Vector3d resultRectangleAxeU3D = new Vector3d(PU.x-resultRectangleCentre3D.x, PU.y-resultRectangleCentre3D.y, PU.z-resultRectangleCentre3D.z);
			resultRectangleAxeU3D.normalize();
			// V is rebuilt as plane normal × U, giving a unit axis perpendicular to U within the
			// plane, whatever the 2D V was.
			Vector3d resultRectangleAxeV3D = produitVectoriel(helper.adjustedPlaneCartesian.axisZ_double(), resultRectangleAxeU3D);
			RvCartesianSystem cartesianResultRectangle = new RvCartesianSystem();
			cartesianResultRectangle.setAxis(resultRectangleAxeU3D, resultRectangleAxeV3D, false, false);
			cartesianResultRectangle.setOrigin(resultRectangleCentre3D);

			List<Point2d> resultRectangle = new ArrayList<>();
			// Corners are centre ± half width along U ± half height along V, in the order (-,-),
			// (+,-), (+,+), (-,+), going once around the rectangle. They are used only for the
			// saved image.
			double x1 = resultRectangleCentre.x-0.5*finalRectangleW*resultRectangleAxeU.x - 0.5*finalRectangleH*resultRectangleAxeV.x;
			double x2 = resultRectangleCentre.x+0.5*finalRectangleW*resultRectangleAxeU.x - 0.5*finalRectangleH*resultRectangleAxeV.x;
			double x3 = resultRectangleCentre.x+0.5*finalRectangleW*resultRectangleAxeU.x + 0.5*finalRectangleH*resultRectangleAxeV.x;
			double x4 = resultRectangleCentre.x-0.5*finalRectangleW*resultRectangleAxeU.x + 0.5*finalRectangleH*resultRectangleAxeV.x;

			double y1 = resultRectangleCentre.y-0.5*finalRectangleW*resultRectangleAxeU.y - 0.5*finalRectangleH*resultRectangleAxeV.y;
			double y2 = resultRectangleCentre.y+0.5*finalRectangleW*resultRectangleAxeU.y - 0.5*finalRectangleH*resultRectangleAxeV.y;
			double y3 = resultRectangleCentre.y+0.5*finalRectangleW*resultRectangleAxeU.y + 0.5*finalRectangleH*resultRectangleAxeV.y;
			double y4 = resultRectangleCentre.y-0.5*finalRectangleW*resultRectangleAxeU.y + 0.5*finalRectangleH*resultRectangleAxeV.y;

			resultRectangle.add(new Point2d(x1, y1));
			resultRectangle.add(new Point2d(x2, y2));
			resultRectangle.add(new Point2d(x3, y3));
			resultRectangle.add(new Point2d(x4, y4));

			// save grid + MBR
			if (   helper.saveAlgoStepResults 
				&& helper.algoResultPath != null
				&& MBR != null
				&& gridPoinCloud != null
				&& retainedFormIdsPoinCloud != null)
			{
				// Only the point-cloud path sets gridPoinCloud, so these images exist only for
				// that path; both are drawn in the local plane coordinates the grid uses.
				gridPoinCloud.saveTopologyFormImage(helper.algoResultPath+"/"+"grid_retained_forms_MBR"+ImageFileExt.JPG.getDotExt(), retainedFormIdsPoinCloud, true, MBR);
				gridPoinCloud.saveTopologyFormImage(helper.algoResultPath+"/"+"grid_retained_forms_RETAINED"+ImageFileExt.JPG.getDotExt(), retainedFormIdsPoinCloud, true, resultRectangle);
			}

			// Final outputs: the frame sits at the rectangle centre with axes along its sides, and
			// the width and height are along U and V.
			helper.detectedRectangleCartesian = cartesianResultRectangle;
			helper.detectedRectangleWidth = finalRectangleW;
			helper.detectedRectangleHeight = finalRectangleH;
		}
	} // end autodetect

	// **************************************************************************************************
	// helper using the image or the point cloud
	// **************************************************************************************************

	// util
	private static List<Point2d> getBestFitBoundingRectangle(List<Point2d> convexHullPts)
	{
		// Rotating calipers gives the four corners of the minimum-area rectangle around the hull
		// in an arbitrary starting order; the rest fixes the start and the winding.
		Point2D.Double[] MBR = RvAlgoRotatingCalipers.getMinimumBoundingRectangle(convexHullPts);

		double xmin = Double.POSITIVE_INFINITY;
		double ymin = Double.POSITIVE_INFINITY;
		double xmax = Double.NEGATIVE_INFINITY;
		double ymax = Double.NEGATIVE_INFINITY;

		// Axis-aligned extremes of the four corners, used to find the lowest corner.
		for (int i=0 ; i<MBR.length ; i++) {
			if (xmin > MBR[i].x) xmin = MBR[i].x;
			if (ymin > MBR[i].y) ymin = MBR[i].y;
			if (xmax < MBR[i].x) xmax = MBR[i].x;
			if (ymax < MBR[i].y) ymax = MBR[i].y;
		}

		ArrayList<Integer> candidatesP1 = new ArrayList<Integer>();
		ArrayList<Integer> candidatesP2 = new ArrayList<Integer>();
		ArrayList<Integer> candidatesP3 = new ArrayList<Integer>();
		ArrayList<Integer> candidatesP4 = new ArrayList<Integer>();

		// MBR is an array of four points, the starting point can be any of this 4 elements, we want it to be the lowest one
		for (int i=0 ; i<MBR.length ; i++) {
			// Exact equality holds because the extremes were copied from these same array values.
			// Only candidatesP1 is used afterwards.
			if (MBR[i].y == ymin) candidatesP1.add(i);
			if (MBR[i].x == xmax) candidatesP2.add(i);
			if (MBR[i].y == ymax) candidatesP3.add(i);
			if (MBR[i].x == xmin) candidatesP4.add(i);
		}

		// Starts at the first corner with the minimum y; on a tie the lower index wins.
		int iStart = candidatesP1.get(0);

		ArrayList<Point2d> rectangle = new ArrayList<Point2d>();
		rectangle.add(new Point2d(MBR[iStart].x, MBR[iStart].y));
		// Indices wrap modulo 4, so the corners must come from the calipers in order around the
		// rectangle.
		rectangle.add(new Point2d(MBR[(iStart+1)%4].x, MBR[(iStart+1)%4].y));
		rectangle.add(new Point2d(MBR[(iStart+2)%4].x, MBR[(iStart+2)%4].y));
		rectangle.add(new Point2d(MBR[(iStart+3)%4].x, MBR[(iStart+3)%4].y));

		Point2d P1ini = rectangle.get(0);
		Point2d P2ini = rectangle.get(1);
		Point2d P3ini = rectangle.get(2);
		Point2d P4ini = rectangle.get(3);

		// make the rectangle counterclockwise
		Vector3d U = new Vector3d(P2ini.x-P1ini.x, P2ini.y-P1ini.y, 0);
		Vector3d V = new Vector3d(P3ini.x-P2ini.x, P3ini.y-P2ini.y, 0);
		// The z component of the cross product of the first two edges gives the turning direction.
		// For (0,0),(0,1),(1,1),(1,0), z = 0·0 − 1·1 = −1, so the corners are reordered to
		// (0,0),(1,0),(1,1),(0,1).
		Vector3d W = produitVectoriel(U, V);

		if (W.z < 0) {
			rectangle.set(1, P4ini);
			rectangle.set(2, P3ini);
			rectangle.set(3, P2ini);
		}

		return rectangle;
	}

	// *******************************************************
	// pt generated from texture without re-applying the UV transformation
	// *******************************************************

	@Deprecated
	public static List<IRvSpatialIndexingRecord> getRectanglePointBufferPointCloud(BufferedImage boundingPointBuffer, BufferedImage boundingRectangleImage, RvCartesianSystem boundingCartesian, double precisionBuffer)
	{
		// Returns null without a buffer; boundingRectangleImage must be non-null since its size is
		// read at once.
		if (boundingPointBuffer == null) return null;

		int W = boundingPointBuffer.getWidth();
		int H = boundingPointBuffer.getHeight();
		int Wim = boundingRectangleImage.getWidth();
		int Him = boundingRectangleImage.getHeight();

		List<IRvSpatialIndexingRecord> pointCloudPoints = new ArrayList<>();

		for (int iCol=0 ; iCol<W ; iCol++) {
			// Buffer columns are mapped to image columns by rounded scaling and clamped to the
			// last column. With W=100, Wim=250 and iCol=99, round(247.5) = 248.
			int iCol_im = Math.min(round((float)iCol*Wim/W), Wim-1);
			for (int iRow=0 ; iRow<H ; iRow++) {
				int iRow_im = Math.min(round((float)iRow*Him/H), Him-1);

				// A null result means no point is stored at that buffer pixel, and the pixel is
				// skipped.
				Point3d PinBuffer = RvAlgoTexture.getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer, iCol, iRow);

				if (PinBuffer != null) {
					// Buffer coordinates are local to boundingCartesian; the colour is taken from
					// the matching image pixel.
					Point3d Pabs = boundingCartesian.localToGlobal(PinBuffer.x, PinBuffer.y, PinBuffer.z);
					int rgb = boundingRectangleImage.getRGB(iCol_im, iRow_im);
					IRvMutableSpatialIndexingRecord pt = new IRvMutableSpatialIndexingRecord.Default();
					pt.setCoord((float)Pabs.x, (float)Pabs.y, (float)Pabs.z);
					pt.setColorRGB(rgb);
					pointCloudPoints.add(pt);
				}
			}
		}

		return pointCloudPoints;
	}

	// *******************************************************
	// uses the image to find the minimum bounding rectangle
	// *******************************************************

	private static RvAlgoDetectionHelperMBR doDetectionUsingImage(BufferedImage image, int plusOrMinusThisRangeXpix, int plusOrMinusThisRangeYpix, double helperBoundingRectangleWidth, double helperBoundingRectangleHeight, double helperPrecisionTexture, float stdColPlatine,int ecartTypeRangeInGrid, int ecartColAccepte, int ecartTypeAccepte,
	boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed,
	boolean bSaveResults, Path algoResultDirectory, RvMessageManager messageMgr)
	{
		// Calculate Topological Grid
		RvGrid2D grid = new RvGrid2D(image, (int)stdColPlatine, ecartColAccepte /* colorIntervalFactor */, ecartTypeAccepte, ecartTypeRangeInGrid, false);
		// The topology mask must be computed before distinct forms can be identified from it.
		grid.calculateTopologyMask();
		grid.identifyDistinctForms();

		if (bSaveResults && algoResultDirectory != null)
			grid.saveTopologyImage(algoResultDirectory+"/"+"grid_ec_"+ecartTypeAccepte+ImageFileExt.JPG.getDotExt(), 50, true);

		double textureWinMeters = helperBoundingRectangleWidth;
		double textureHinMeters = helperBoundingRectangleHeight;
		int imW = image.getWidth();
		int imH = image.getHeight();

		// The sub-image centre is where the rectangle is expected, since the window was centred on
		// the bounding image.
		int centeredAtThisIndexXpix = imW/2;
		int centeredAtThisIndexYpix = imH/2;

		//	**** GET RETAINED FORM ID OF GRID CELL ALONG X AND Y AXES AROUND CENTERED POINT ****
		List<Integer> retainedFormIds = grid.getRetainedFormIds(centeredAtThisIndexXpix, centeredAtThisIndexYpix, plusOrMinusThisRangeXpix, plusOrMinusThisRangeYpix);

		// Without a form near the centre there are no points to fit, and the caller counts the
		// pass as a failure.
		if (RvUtil.isNullOrEmpty(retainedFormIds)) return null;

		List<Point2d> lesPointsRetenusCartesianLocal = new ArrayList<>();

		for (Integer formId : retainedFormIds) {
			List<RvCell2D> formCells = grid.distinctForms().get(formId);

			if (RvUtil.isNullOrEmpty(formCells)) continue;

			for (RvCell2D cell : formCells) {
				List<Integer> pointIndices = cell.getPoints();
				if (pointIndices == null) continue;
				for (Integer pointIndexInImage : pointIndices) {
					// Cell point indices are row-major pixel indices. With imW 400, index 1234
					// gives row 3 and col 34.
					int row = pointIndexInImage/imW;
					int col = pointIndexInImage-row*imW;
					// Pixel positions are converted to plane coordinates using the window's
					// physical size and the texture precision.
					Point2d UV = RvAlgoTexture.rectangleTextureCoordinatesToLocalCoordinates(col, row, textureWinMeters, textureHinMeters, helperPrecisionTexture);
					lesPointsRetenusCartesianLocal.add(UV);
				}
			}
		}

		RvAlgoDetectionHelperMBR thisFunctionManager = doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, messageMgr);

		if (bSaveResults && algoResultDirectory != null) {
			// project from "UV" textured rectangle to grid frame
			List<Point2d> MBRinGridSystem = new ArrayList<>();
			if (thisFunctionManager != null) {
				for (Point2d P : thisFunctionManager.MBR) {
					// The inverse mapping puts the rectangle corners in pixel space so they can be
					// drawn over the grid image.
					Point2d colrow = RvAlgoTexture.localCoordinatesToRectangleTextureCoordinates(P.x, P.y, textureWinMeters, textureHinMeters, helperPrecisionTexture);
					MBRinGridSystem.add(colrow);
				}
			}

			grid.saveTopologyFormImage(algoResultDirectory+"/"+"grid_retainedForm_ec_"+ecartTypeAccepte+ImageFileExt.JPG.getDotExt(), retainedFormIds, true, (thisFunctionManager != null ? MBRinGridSystem : null));
		}

		// memory management
		grid.deallocate();

		// The returned manager keeps its own hull and MBR lists, so clearing this point list does
		// not change it.
		if (lesPointsRetenusCartesianLocal != null) {
			lesPointsRetenusCartesianLocal.clear();
			lesPointsRetenusCartesianLocal = null;
		}

		return thisFunctionManager;
	}

	private static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(List<Point2d> lesPointsRetenusCartesianLocal, boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, RvMessageManager messageMgr)
	{
		// The hull is returned as indices into the point list.
		List<Integer> convexHull = RvAlgoConvexHull.getMinimumPointsConvexHull(lesPointsRetenusCartesianLocal);

		// Fewer than three hull points cannot enclose an area, so no rectangle is built.
		if (convexHull == null || convexHull.size() < 3) return null;

		List<Point2d> convexHullPts = new ArrayList<>();

		for(int index : convexHull) {
			convexHullPts.add(lesPointsRetenusCartesianLocal.get(index));
		}

		List<Point2d> MBR = getBestFitBoundingRectangle(convexHullPts);

		// get rectangle parameters
		Point2d centre = centre(MBR.get(0), MBR.get(2));
		// u is the first edge and v the second. Because the corners are counterclockwise, v is u
		// turned by +90 degrees.
		Vector2d u = new Vector2d(MBR.get(1).x-MBR.get(0).x, MBR.get(1).y-MBR.get(0).y);
		double MBR_lengthU = u.length();
		u.normalize();

		// Rejects the rectangle when normalizing the edge left NaN components.
		if (Double.isNaN(u.x) || Double.isNaN(u.y)) return null;

		Vector2d v = new Vector2d(MBR.get(2).x-MBR.get(1).x, MBR.get(2).y-MBR.get(1).y);
		double MBR_lengthV = v.length();
		v.normalize();

		if (Double.isNaN(v.x) || Double.isNaN(v.y)) return null;

		RvAlgoDetectionHelperMBR thisFunctionManager = new RvAlgoDetectionHelperMBR();
		thisFunctionManager.convexHullPts = convexHullPts;
		thisFunctionManager.MBR = MBR;

		Point2d resultRectangleCentre;
		Vector2d resultRectangleAxeU;
		Vector2d resultRectangleAxeV;

		{
			resultRectangleCentre = new Point2d(centre);
			resultRectangleAxeU = new Vector2d(u);
			resultRectangleAxeV = new Vector2d(v);
			thisFunctionManager.widthMBR = MBR_lengthU;
			thisFunctionManager.heightMBR = MBR_lengthV;
			
			double resultLengthU = MBR_lengthU;
			double resultLengthV = MBR_lengthV;

			// compliant unless dimensions are fixed and don't match
			thisFunctionManager.structureIsCompliant = true;

			// Without fixed dimensions the measured size is kept and the rectangle is always
			// compliant.
			if (bRectangleDimensionFixed) {
				// compare result rectangle to theoric specification
				thisFunctionManager.structureIsCompliant = RvAlgoRectangleDetection.resultRectangleIsCompliantWithTheoricRectangle(theoricLengthU, theoricLengthV, MBR_lengthU, MBR_lengthV, structureComplianceDeltaMaxAllowed, messageMgr);

				if (thisFunctionManager.structureIsCompliant) {
					resultLengthU = theoricLengthU;
					resultLengthV = theoricLengthV;

					// Decides which theoretical side goes along u by comparing overlap areas. For
					// an MBR of 2.0 x 1.0 and a theoretical 1.0 x 2.0, area1 = 1·1 = 1 and area2 =
					// 2·1 = 2, so the axes turn: U becomes v and V becomes −u, which keeps the
					// same handedness.
					double aireIntersection1 = min(MBR_lengthU, resultLengthU)*min(MBR_lengthV, resultLengthV);
					double aireIntersection2 = min(MBR_lengthU, resultLengthV)*min(MBR_lengthV, resultLengthU);

					if(aireIntersection2 > aireIntersection1){
						resultRectangleAxeU = new Vector2d( v.x, v.y);
						resultRectangleAxeV = new Vector2d(-u.x,-u.y);
					}
				}
			}

			thisFunctionManager.resultRectangleCenter = resultRectangleCentre;
			thisFunctionManager.resultRectangleAxisU = resultRectangleAxeU;
			thisFunctionManager.resultRectangleAxisV = resultRectangleAxeV;
			// Width and height are theoretical when the rectangle is compliant with fixed
			// dimensions, measured otherwise.
			thisFunctionManager.resultRectangleWidth = resultLengthU;
			thisFunctionManager.resultRectangleHeight = resultLengthV;
		}

		return thisFunctionManager;
	}

	/**
	 * Overload without fixed dimensions, so any rectangle it returns is marked compliant and keeps
	 * its measured size.
	 */
	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(Iterable<?> recordsInsidePlane, RvCartesianSystem cartesian)
	{
		return doDetectionMinimumBoundingRectangle(recordsInsidePlane, cartesian, false, 0, 0, 0, null);
	}

	private static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(Iterable<?> recordsInsidePlane, RvCartesianSystem cartesian, boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, RvMessageManager messageMgr)
	{
		// Null or empty input gives null.
		if (RvUtil.isNullOrEmpty(recordsInsidePlane)) return null;

		// collect points in plane
		List<Point2d> lesPointsRetenusCartesianLocal = new ArrayList<Point2d>();
		// The parser is chosen from the element type of the iterable; null means the type cannot
		// be read as coordinates.
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(recordsInsidePlane);

		if (visitor == null) return null;

		double[] P = new double[3];
		RvMutable.Boolean bSuccess = new RvMutable.Boolean(true);

		// forEach cannot stop early, so a failed record sets the flag and skips only itself; the
		// flag then discards the whole set below.
		recordsInsidePlane.forEach(record->{
			if (!visitor.test(record, P)) {
				bSuccess.set(false);
				return;
			}

			lesPointsRetenusCartesianLocal.add(new Point2d(cartesian.getLocalX(P),cartesian.getLocalY(P)));
		});

		// A single unreadable record makes the whole detection return null.
		if (!bSuccess.get()) return null;

		return doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, messageMgr);
	}

	// **************************************************************************************************
	// optimized MBR extraction
	// **************************************************************************************************
	private static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle_optimized(List<Point2d> lesPointsRetenusCartesianLocal, boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, boolean bOptimize, RvMessageManager messageMgr)
	{
		// With optimization off, this is the plain minimum bounding rectangle.
		if (!bOptimize) {
			return doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, messageMgr);
		}

		// optimizing MBR
		// calculate a histogram along each axis of the MBR, then trim the sides
		// whose point density is below a fraction of the mean density

		List<Integer> convexHull = RvAlgoConvexHull.getMinimumPointsConvexHull(lesPointsRetenusCartesianLocal);

		// Hull and MBR are built exactly as in the plain version before trimming.
		if (convexHull == null || convexHull.size() < 3) return null;

		List<Point2d> convexHullPts = new ArrayList<>();

		for(int index : convexHull) {
			convexHullPts.add(lesPointsRetenusCartesianLocal.get(index));
		}

		List<Point2d> MBR = getBestFitBoundingRectangle(convexHullPts);

		// get rectangle parameters
		Point2d centre = centre(MBR.get(0), MBR.get(2));
		// get sides
		Point2d P1 = MBR.get(0), P2 = MBR.get(1), P3 = MBR.get(2), P4 = MBR.get(3);
		// get axes
		Vector2d u = new Vector2d(P2.x-P1.x, P2.y-P1.y);
		double MBR_lengthU = u.length();
		u.normalize();

		if (Double.isNaN(u.x) || Double.isNaN(u.y)) return null;

		Vector2d v = new Vector2d(P3.x-P2.x, P3.y-P2.y);
		double MBR_lengthV = v.length();
		v.normalize();

		if (Double.isNaN(v.x) || Double.isNaN(v.y)) return null;

		// calculate histogram on each side
		{
			// use histogram slices of 2 mm
			double sliceSize = 0.002;

			// One bin per 2 mm plus two spare bins, so points on the far edge still fit. A 0.503
			// side gives 251 + 2 = 253 bins.
			int sizeU = 2+(int)(MBR_lengthU/sliceSize);
			int sizeV = 2+(int)(MBR_lengthV/sliceSize);

			// The frame has its origin at the first corner and axes along u and v, so points
			// inside the MBR have local coordinates from 0 to the side lengths.
			RvCartesianSystem cartMBR = new RvCartesianSystem();
			cartMBR.setOrigin(P1.x, P1.y, 0);
			cartMBR.setAxis(new Vector3d(u.x, u.y, 0), new Vector3d(v.x, v.y, 0), true, true);

			RvHistogram histoU = new RvHistogram(sizeU, sliceSize, 0);
			RvHistogram histoV = new RvHistogram(sizeV, sliceSize, 0);

			for (Point2d P : lesPointsRetenusCartesianLocal) {
				double xloc = cartMBR.getLocalX(P.x, P.y, 0);
				double yloc = cartMBR.getLocalY(P.x, P.y, 0);

				histoU.addRecord(xloc);
				histoV.addRecord(yloc);
			}

			int[] histogramU = histoU.getHistogram();
			int[] histogramV = histoV.getHistogram();

			String histoUStr = "";
			for (int i=0 ; i<histogramU.length ; i++) {
				histoUStr+= "\n"+histogramU[i];
			}

			String histoVStr = "";
			for (int i=0 ; i<histogramV.length ; i++) {
				histoVStr+= "\n"+histogramV[i];
			}

			// The mean counts only non-empty bins and uses integer division. Bins 0, 10, 20, 30
			// give a mean of 20 and a cut-off of 6.
			int meanValueU = 0;
			int nbStepsWithPointsU = 0;

			for (int i=0 ; i<histogramU.length ; i++) {
				if (histogramU[i] != 0) {
					meanValueU += histogramU[i];
					nbStepsWithPointsU++;
				}
			}

			if (nbStepsWithPointsU != 0) meanValueU /= nbStepsWithPointsU;

			int meanValueV = 0;
			int nbStepsWithPointsV = 0;

			for (int i=0 ; i<histogramV.length ; i++) {
				if (histogramV[i] != 0) {
					meanValueV += histogramV[i];
					nbStepsWithPointsV++;
				}
			}

			if (nbStepsWithPointsV != 0) meanValueV /= nbStepsWithPointsV;

			double percentThreshold = 0.3; // in some borders pts recovery are weak e.g. 30%

			double Umin = 0;

			// Umin moves one slice for each leading bin at or below the cut-off, which trims
			// sparse borders.
			for (int i=0 ; i<histogramU.length ; i++) {
				if (histogramU[i] > percentThreshold*meanValueU) break;
				else Umin += sliceSize;
			}

			// Umax starts at the end of the last bin and moves back over trailing sparse bins the
			// same way.
			double Umax = sliceSize*sizeU;

			for (int i=histogramU.length-1 ; i>=0 ; i--) {
				if (histogramU[i] > percentThreshold*meanValueU) break;
				else Umax -= sliceSize;
			}

			double Vmin = 0;

			for (int i=0 ; i<histogramV.length ; i++) {
				if (histogramV[i] > percentThreshold*meanValueV) break;
				else Vmin += sliceSize;
			}

			double Vmax = sliceSize*sizeV;

			for (int i=histogramV.length-1 ; i>=0 ; i--) {
				if (histogramV[i] > percentThreshold*meanValueV) break;
				else Vmax -= sliceSize;
			}

			// The trimmed box is mapped back to plane coordinates; its edges stay parallel to the
			// original MBR.
			Point2d optimizedP1 = new Point2d(cartMBR.getGlobalX(Umin, Vmin, 0), cartMBR.getGlobalY(Umin, Vmin, 0));
			Point2d optimizedP2 = new Point2d(cartMBR.getGlobalX(Umax, Vmin, 0), cartMBR.getGlobalY(Umax, Vmin, 0));
			Point2d optimizedP3 = new Point2d(cartMBR.getGlobalX(Umax, Vmax, 0), cartMBR.getGlobalY(Umax, Vmax, 0));
			Point2d optimizedP4 = new Point2d(cartMBR.getGlobalX(Umin, Vmax, 0), cartMBR.getGlobalY(Umin, Vmax, 0));
			List<Point2d> optimizedMBR = new ArrayList<>();

			optimizedMBR.add(optimizedP1);
			optimizedMBR.add(optimizedP2);
			optimizedMBR.add(optimizedP3);
			optimizedMBR.add(optimizedP4);

			// Side lengths and centre are recomputed from the trimmed corners, so the compliance
			// check below sees the trimmed size.
			MBR_lengthU = distance(optimizedP1, optimizedP2);
			MBR_lengthV = distance(optimizedP3, optimizedP2);

			MBR = optimizedMBR;
			centre = centre(MBR.get(0), MBR.get(2));
		}

		// From here the steps match the plain version, applied to the trimmed rectangle and its
		// lengths.
		RvAlgoDetectionHelperMBR thisFunctionManager = new RvAlgoDetectionHelperMBR();
		thisFunctionManager.convexHullPts = convexHullPts;
		thisFunctionManager.MBR = MBR;

		Point2d resultRectangleCentre;
		Vector2d resultRectangleAxeU;
		Vector2d resultRectangleAxeV;

		{
			resultRectangleCentre = new Point2d(centre);
			resultRectangleAxeU = new Vector2d(u);
			resultRectangleAxeV = new Vector2d(v);
			thisFunctionManager.widthMBR = MBR_lengthU;
			thisFunctionManager.heightMBR = MBR_lengthV;
			
			double resultLengthU = MBR_lengthU;
			double resultLengthV = MBR_lengthV;

			// compliant unless dimensions are fixed and don't match
			thisFunctionManager.structureIsCompliant = true;

			if (bRectangleDimensionFixed) {
				// compare result rectangle to theoric specification
				thisFunctionManager.structureIsCompliant = RvAlgoRectangleDetection.resultRectangleIsCompliantWithTheoricRectangle(theoricLengthU, theoricLengthV, MBR_lengthU, MBR_lengthV, structureComplianceDeltaMaxAllowed, messageMgr);

				if (thisFunctionManager.structureIsCompliant) {
					resultLengthU = theoricLengthU;
					resultLengthV = theoricLengthV;

					// Same overlap test as the plain version to choose which theoretical side goes
					// along u.
					double aireIntersection1 = min(MBR_lengthU, resultLengthU)*min(MBR_lengthV, resultLengthV);
					double aireIntersection2 = min(MBR_lengthU, resultLengthV)*min(MBR_lengthV, resultLengthU);

					if(aireIntersection2 > aireIntersection1){
						resultRectangleAxeU = new Vector2d( v.x, v.y);
						resultRectangleAxeV = new Vector2d(-u.x,-u.y);
					}
				}
			}

			thisFunctionManager.resultRectangleCenter = resultRectangleCentre;
			thisFunctionManager.resultRectangleAxisU = resultRectangleAxeU;
			thisFunctionManager.resultRectangleAxisV = resultRectangleAxeV;
			// The stored width and height are theoretical when compliant with fixed dimensions,
			// otherwise the trimmed lengths.
			thisFunctionManager.resultRectangleWidth = resultLengthU;
			thisFunctionManager.resultRectangleHeight = resultLengthV;
		}

		return thisFunctionManager;
	}
}
