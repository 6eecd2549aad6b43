/*
 * Finds a planar rectangle in a point cloud around a given search frame and writes its texture and
 * point-buffer images. generateBoundingRectangleDataFromSpatialIndex_twoSided drives the work. It
 * first calls calculateLocalPlane, which clips points into a box around searchCartesian, builds a
 * depth histogram along that frame's normal and asks getLocalPlaneDataFromSpatialIndex_optimized
 * for a density peak on one or both sides; each peak found yields a new helper that carries the
 * fitted plane. Each result helper then runs createRectangleTextureAndPointBuffer, which fills an
 * RvAlgoTexture and saves its buffers under textureDirectory. Result helpers share this helper's
 * pointSetResults instance. The static fitRectangleToPointCloud and affineRectangle refit a
 * computed rectangle onto points read back from a saved point buffer.
 */
package algo.detection;

import app.project.RvProject;

import demolition.ClippingContainer;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctreeNode;

import orys.orga.RvDUS;

import pov.RvLocator;

import resource.ResourceManager;
import resource.RvDepthBuffer;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

/**
 *	Algo helper for the rectangle detection process.
 *	\ingroup VEC_algoHelper
 *	\ingroup PACKAGE_algo.detection
 */
public class RvAlgoDetectionHelperRectangle2D extends RvAlgoDetectionHelper {

	/**
	 * Image format for the main texture and for both gradient images; the point buffer is always
	 * saved as PNG instead.
	 */
	private static final ImageFileExt TEXTURE_FORMAT = ImageFileExt.JPG;

	/**
	 * Codes for planeSearchInHistogramStrategy, dispatched by the switch in
	 * getLocalPlaneDataFromSpatialIndex_optimized; any other value falls into the default branch
	 * and behaves like FIRST_FOUND.
	 */
	static public final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_FIRST_FOUND = 1;
	static public final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_BEST_FOUND = 2;
	static public final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD = 3;

	// Constructeur :
	public RvAlgoDetectionHelperRectangle2D(RvDetectionFactory.RvDetectionJob detectionJob) { super(detectionJob); }
	
	// -------------------------------------------------------------------------------------------------
	// Description de la zone de recherche :
	// -------------------------------------------------------------------------------------------------
	// - searchCartesian : systeme de recherche (copie du cartesien fourni, eventuellement ajuste sur la normale locale),
	// - theoricCartesian : systeme theorique fourni en entree.
	private RvCartesianSystem searchCartesian = null;
	/**
	 * Wraps the frame in a new RvCartesianSystem and sets the search pivot at its origin. A null
	 * pivot makes the generate method abort, so this must be called before it.
	 */
	public void setSearchCartesian(RvCartesianSystem cartesian,RvProject refProject0) {
		this.searchCartesian = new RvCartesianSystem(cartesian);
		this.setSearchPivot(new Point3d(searchCartesian.origin()),refProject0);
	}
	private RvCartesianSystem theoricCartesian = null;
	/**
	 * Keeps the caller's instance itself; result helpers receive this same object through
	 * setTheoricCartesian.
	 */
	public void setTheoricCartesian(RvCartesianSystem cartesian) { this.theoricCartesian = cartesian; }
	public Vector3f getTheoricVerticalAxis() {
		// Throws NullPointerException if setTheoricCartesian has not been called.
		return new Vector3f(theoricCartesian.axisZ());
	}
	/**
	 * Corners of the augmented rectangle in the adjusted plane, set on result helpers in the order
	 * (-U,-V), (-U,+V), (+U,+V), (+U,-V), all at local Z = 0.
	 */
	public List<Point3d> theoricBoundingRectangle = null;
	/**
	 * Plane fitted on the retained histogram peak. Texture creation refuses to run without it, and
	 * calculateLocalPlane measures its distance to the start point to choose between the forward
	 * and backward candidates.
	 */
	public RvCartesianSystem adjustedPlaneCartesian = null;
	public List<Point3d> minimumBoundingRectangle = null;
	public RvCartesianSystem detectedRectangleCartesian = null;

	// Dimensions theoriques selon les axes U et V du rectangle ; N sert au calcul de l'epaisseur de recherche.
	public double theoricLengthU=0, theoricLengthV=0, theoricLengthN=0;
	/**
	 * Enlarged extent along U, used for the embedding box and the bounding rectangle, and never
	 * below boundingRectangleMinSize; e.g. ratio 1.5, length 2 and minimum 0.5 give max(3, 0.5) =
	 * 3.
	 */
	public double theoricLengthUAugmentee() { return Math.max(embeddingAreaRatioU* theoricLengthU, boundingRectangleMinSize); }
	public double theoricLengthVAugmentee() { return Math.max(embeddingAreaRatioV * theoricLengthV, boundingRectangleMinSize); }
	/**
	 * Reduced extent along U that delimits the inner zone used for histograms and plane fitting;
	 * e.g. ratio 0.8 on length 2 gives 1.6.
	 */
	public double theoricLengthUDiminuee() { return innerAreaRatioU* theoricLengthU; }
	public double theoricLengthVDiminuee() { return innerAreaRatioV * theoricLengthV; }
	/**
	 * Caps the enlarged extent at twice the theoretical length; with the numbers above, min(4, 3)
	 * = 3.
	 */
	public double lengthU_usedInDetectionProcess() { return Math.min(2*theoricLengthU, theoricLengthUAugmentee()); }
	public double lengthV_usedInDetectionProcess() { return Math.min(2*theoricLengthV, theoricLengthVAugmentee()); }

	// Demi-etendue (en pixels) de la zone interieure, rapportee a la largeur/hauteur de l'image :
	public int plusOrMinusThisRangeXpix(int width) {
		double formRetainerInnerAreaScaleFactor = 0.5;
		// Half the inner extent converted to pixels for an image whose full width spans
		// lengthU_usedInDetectionProcess; e.g. inner 1.6 on a 3 m span of 300 px gives
		// (int)(0.5*1.6*300/3) = 80 px.
		return (int) (formRetainerInnerAreaScaleFactor*theoricLengthUDiminuee()*width / lengthU_usedInDetectionProcess());
	}
	public int plusOrMinusThisRangeYpix(int height) {
		double formRetainerInnerAreaScaleFactor = 0.5;
		// Same conversion along V, with the image height standing for the V span.
		return (int) (formRetainerInnerAreaScaleFactor*theoricLengthVDiminuee()*height / lengthV_usedInDetectionProcess());
	}

	/**
	 * All ratios start at 0, so until the setters or getAlgoParametersFrom fill them, the enlarged
	 * lengths fall back to boundingRectangleMinSize and the reduced lengths are 0.
	 */
	private double embeddingAreaRatioU=0, embeddingAreaRatioV=0;
	private double innerAreaRatioU=0, innerAreaRatioV=0;
	public double innerAreaRatioU() { return innerAreaRatioU; }
	public double innerAreaRatioV() { return innerAreaRatioV; }
	public void setEmbeddingAreaRatioU(double val) { embeddingAreaRatioU = val; }
	public void setEmbeddingAreaRatioV(double val) { embeddingAreaRatioV = val; }
	public void setInnerAreaRatioU(double val) { innerAreaRatioU = val; }
	public void setInnerAreaRatioV(double val) { innerAreaRatioV = val; }

	// -------------------------------------------------------------------------------------------------
	// Parametres de configuration :
	// -------------------------------------------------------------------------------------------------
	public boolean trustTheoricOrientation = false;
	/**
	 * Passed unchanged to calculateAsBuiltCartesianSystem when the plane is fitted.
	 */
	public boolean refineAltimetryWithPrecision = false;
	/**
	 * Must be nonzero, or the generate method returns null before doing anything.
	 */
	public int localNormalCalculationNbPointsMin = 0;
	/**
	 * Set false at the start of each generate call and set true only at the end of
	 * createRectangleTextureAndPointBuffer, after the images are written.
	 */
	public boolean boundingRectangleDataCalculationStatus = false;
	public boolean autodetectStatus = false;

	// Parametres de la zone de recherche :
	public double searchAreaThickness=0;

	// Parametres de recherche de couleur dans la texture :
	public int colorDeviationNeighborhoodRangeInGrid = 0;
	public int colorDeltaAllowed = 0;
	public int colorDeviationAllowed = 0;
	public double intensityAdjustPercentThreshold = 0.05;

	// Parametres de sortie :
	public Path textureDirectory = null;
	/**
	 * Base name without extension, which may carry subfolders. The generate method creates its
	 * parent folder under textureDirectory, and result helpers append a side suffix to it.
	 */
	public String boundingTextureFnNoExtension=null;
	/**
	 * Texture pixel size in metres; createRectangleTextureAndPointBuffer may coarsen it so that
	 * the image fits within maxTextureSizeAllowed.
	 */
	public double precisionTexture=0.005;//[m]
	public double structureComplianceDeltaMaxAllowed=0.1;
	/**
	 * Clipped points and their histograms, created in calculateLocalPlane and handed to result
	 * helpers as the same instance.
	 */
	public RvPointSetResults pointSetResults=null;
	public double boundingRectangleWidth=0;
	public double boundingRectangleHeight=0;
	/**
	 * Both filenames are set only once the matching image has been saved and remain null
	 * otherwise.
	 */
	public String boundingPointBufferFilename=null;
	public String boundingTextureFilename=null;
	/**
	 * Returns null when the directory or filename is unset or when reading fails, which is logged;
	 * ImageIO.read also returns null when no reader accepts the file.
	 */
	public BufferedImage getBoundingTextureImage() {
		if (this.textureDirectory == null || this.boundingTextureFilename == null) return null;

		BufferedImage image = null;
		Path boundingTexturePath = this.textureDirectory.resolve(this.boundingTextureFilename);
		if (boundingTexturePath == null) return null;
		try {
			image = ImageIO.read(boundingTexturePath.toFile());
		} catch (IOException e) {
			Rvlog.logger.error("failed loading image " + boundingTexturePath.toString());
		}
		return image;
	}

	public boolean saveIntermediaryResults = false;
	public double detectedRectangleWidth=0;
	public double detectedRectangleHeight=0;
	/**
	 * The generate method adds SIDE = 1 or 2 on two-sided runs, or sideWhenSingle when a single
	 * run is sided.
	 */
	public RvMetadataSet metadataset=new RvMetadataSet();

	// Taille minimale du boundingRectangle :
	public double boundingRectangleMinSize;

	/**
	 * Coarsens the texture precision stepwise from the enlarged surface S against the threshold T:
	 * S <= T keeps it, below 4T gives factor 2, below 8T factor 3, below 12T factor 4 and 5
	 * beyond. E.g. 3 x 4 = 12 m² against T = 10 gives factor 2, so 0.005 becomes 0.01.
	 */
	public double precisionTextureRetained(double surfaceThreshold) {
		double precisionTextureRetained = precisionTexture;
		double surfaceAugmentee = theoricLengthUAugmentee()*theoricLengthVAugmentee();  //(m^2)
		if (surfaceAugmentee>surfaceThreshold) {
			int ratioInt;
			if(surfaceAugmentee<4.0* surfaceThreshold) ratioInt=2;
			else if(surfaceAugmentee<8.0* surfaceThreshold) ratioInt=3;
			else if(surfaceAugmentee< 12.0* surfaceThreshold)	ratioInt=4;
			else ratioInt=5;
			precisionTextureRetained *= ratioInt;
		}
		return precisionTextureRetained;
	}
	public RvDepthBuffer.DepthBufferPointQuality pointQuality=RvDepthBuffer.DepthBufferPointQuality.STANDARD;
	public int planeSearchInHistogramStrategy=LOCAL_PLANE_SEARCH_IN_HISTOGRAM_FIRST_FOUND;
	/**
	 * Defaults come from RvDUS; scalThresholdLocatorRasant goes to both texture fill paths, and
	 * smudgeRange goes to the RvAlgoTexture constructor.
	 */
	public double scalThresholdLocatorRasant = RvDUS.cosMax ;
	public double distThreshold = RvDUS.maxDist;
	public int maxTextureSizeAllowed = RvDUS.maxTextureSizeAllowed;
	public boolean bAdjustIntensitiesWhenHighQuality = RvDUS.bAdjustIntensitiesWhenHighQuality;
	public boolean bewareOfHolesWhenSmudging = false;
	public boolean smudge = RvDUS.smudge_default;
	public int smudgeRange = RvDUS.smudgeRange_default;
	public double smudgeHoleRatio = RvDUS.smudgeHoleRatio_default;
	public int smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_default;
	public boolean isDetectionUsingImage = RvDUS.isDetectionUsingImageByDefault;

	/**
	 * Copies tuning and output settings onto another helper. The cartesians, theoretical lengths,
	 * pointSetResults, metadataset, search pivot and spatial indexing helpers are among the values
	 * it leaves out; getLocalPlaneDataFromSpatialIndex_optimized and the generate method set those
	 * separately.
	 */
	public void getAlgoParametersFrom(RvAlgoDetectionHelperRectangle2D srcHelper) {
		this.embeddingAreaRatioU = srcHelper.embeddingAreaRatioU;
		this.embeddingAreaRatioV = srcHelper.embeddingAreaRatioV;
		this.innerAreaRatioU = srcHelper.innerAreaRatioU;
		this.innerAreaRatioV = srcHelper.innerAreaRatioV;
		this.trustTheoricOrientation = srcHelper.trustTheoricOrientation;
		this.refineAltimetryWithPrecision = srcHelper.refineAltimetryWithPrecision;
		this.localNormalCalculationNbPointsMin = srcHelper.localNormalCalculationNbPointsMin;
		this.searchAreaThickness = srcHelper.searchAreaThickness;
		this.colorDeltaAllowed = srcHelper.colorDeltaAllowed;
		this.colorDeviationAllowed = srcHelper.colorDeviationAllowed;
		this.intensityAdjustPercentThreshold = srcHelper.intensityAdjustPercentThreshold;
		this.saveAlgoStepResults = srcHelper.saveAlgoStepResults;
		this.algoResultPath = srcHelper.algoResultPath;
		this.textureDirectory = srcHelper.textureDirectory;
		this.boundingTextureFnNoExtension = srcHelper.boundingTextureFnNoExtension;
		this.precisionTexture = srcHelper.precisionTexture;
		this.structureComplianceDeltaMaxAllowed = srcHelper.structureComplianceDeltaMaxAllowed;
		this.boundingRectangleWidth = srcHelper.boundingRectangleWidth;
		this.boundingRectangleHeight = srcHelper.boundingRectangleHeight;
		this.boundingPointBufferFilename = srcHelper.boundingPointBufferFilename;
		this.boundingTextureFilename = srcHelper.boundingTextureFilename;
		this.saveIntermediaryResults = srcHelper.saveIntermediaryResults;
		this.detectedRectangleWidth = srcHelper.detectedRectangleWidth;
		this.detectedRectangleHeight = srcHelper.detectedRectangleHeight;
		this.boundingRectangleMinSize = srcHelper.boundingRectangleMinSize;
		this.pointQuality = srcHelper.pointQuality;
		this.planeSearchInHistogramStrategy = srcHelper.planeSearchInHistogramStrategy;
		this.scalThresholdLocatorRasant = srcHelper.scalThresholdLocatorRasant;
		this.distThreshold = srcHelper.distThreshold;
		this.maxTextureSizeAllowed = srcHelper.maxTextureSizeAllowed;
		this.bAdjustIntensitiesWhenHighQuality = srcHelper.bAdjustIntensitiesWhenHighQuality;
		this.bewareOfHolesWhenSmudging = srcHelper.bewareOfHolesWhenSmudging;
		this.smudge = srcHelper.smudge;
		this.smudgeRange = srcHelper.smudgeRange;
		this.smudgeHoleRatio = srcHelper.smudgeHoleRatio;
		this.smudgeHoleRangeInflator = srcHelper.smudgeHoleRangeInflator;
		this.messageManager = srcHelper.messageManager;
	}

	// -------------------------------------------------------------------------------------------------
	// Processes :
	// -------------------------------------------------------------------------------------------------
	public RvAlgoDetectionHelperRectangle2D[] generateBoundingRectangleDataFromSpatialIndex_twoSided(
			boolean bFilteredWithMask, int mask, Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes,
			int densityMinInHistogramSearch,
			double searchThicknessInflateRatio, double searchThicknessInflateValueDefault,
			boolean bTwoSides, boolean bIsSidedWhenSingle, String sideSuffixWhenSingle, int sideWhenSingle, double surfaceThreshold,
			boolean bHighQuality, double precisionTextureWhenHighQuality, boolean[] bGenerateSides
	) {
		// Each missing prerequisite (pivot, normal point count, thickness, theoretical frame)
		// leads to the null return below.
		boolean bAbort = false;
		if(this.getSearchPivot()==null) bAbort = true;
		if(localNormalCalculationNbPointsMin==0) bAbort = true;
		if(this.searchAreaThickness==0) bAbort = true;
		if(this.theoricCartesian==null) bAbort = true;
		// Cleared before the abort test, so a true left over from an earlier run cannot survive an
		// aborted call.
		this.boundingRectangleDataCalculationStatus = false;
		if(bAbort==true) return null;

		// Creates the folder for the texture files, because the base name may include
		// subdirectories.
		if(this.textureDirectory != null && this.boundingTextureFnNoExtension != null) {
			Path boundingDataDirectory = this.textureDirectory.resolve(this.boundingTextureFnNoExtension).getParent();
			RvUtilFile.ensureFolderExists(boundingDataDirectory);
		}
		if(saveAlgoStepResults==true) RvUtilFile.ensurePathToFileExists(algoResultPath);
		// The array always has two slots; a null slot means that side was not requested or that no
		// plane was found there.
		RvAlgoDetectionHelperRectangle2D[] resultHelpersBothSides = calculateLocalPlane(densityMinInHistogramSearch,searchThicknessInflateRatio, searchThicknessInflateValueDefault, bTwoSides, bGenerateSides, bIsSidedWhenSingle, sideWhenSingle);
		// Side numbers 1 and 2 serve both as file suffixes and as SIDE metadata values.
		final int side[] = new int[]{1,2};
		for (int iSide = 0; iSide < 2; iSide++) {
			RvAlgoDetectionHelperRectangle2D resultHelper = resultHelpersBothSides[iSide];
			if (resultHelper != null) {
				String sideSuffix = "";
				// E.g. base "wall" gives "wall_1" and "wall_2"; a single run uses
				// sideSuffixWhenSingle, or nothing when that is null.
				if (bTwoSides) {sideSuffix = "_" + String.valueOf(side[iSide]);}
				else {sideSuffix = (sideSuffixWhenSingle != null ? sideSuffixWhenSingle : "");}
				resultHelper.boundingTextureFnNoExtension = this.boundingTextureFnNoExtension + sideSuffix;
				if(bTwoSides) resultHelper.metadataset.addMetadata("SIDE",side[iSide]);
				else if(bIsSidedWhenSingle) resultHelper.metadataset.addMetadata("SIDE",sideWhenSingle);
				// getAlgoParametersFrom does not carry the theoretical lengths, so they are set
				// here on each result helper.
				resultHelper.theoricLengthU = this.theoricLengthU;
				resultHelper.theoricLengthV = this.theoricLengthV;
				// High quality uses the caller's fixed precision; otherwise the precision comes
				// from this helper's enlarged area through precisionTextureRetained.
				resultHelper.precisionTexture = (bHighQuality ? precisionTextureWhenHighQuality : precisionTextureRetained(surfaceThreshold));
				resultHelper.messageManager = this.messageManager;
				// The boolean result is not kept here; success shows in the result helper's
				// boundingRectangleDataCalculationStatus and filename fields.
				resultHelper.createRectangleTextureAndPointBuffer(bHighQuality,RvDUS.isgenerateGradient_POC);
			}
		}
		return resultHelpersBothSides;
	}
	private RvAlgoDetectionHelperRectangle2D[] calculateLocalPlane(
			final int densityMinInHistogramSearch,
			double searchThicknessInflateRatio, double searchThicknessInflateValueDefault,
			boolean bTwoSides, boolean[] bGenerateSides, boolean bIsSidedWhenSingle, int sideWhenSingle
	) {
		// Search depth along the normal is the inflate ratio times theoricLengthN, or the default
		// value when that product is 0 (zero ratio or zero N).
		double epaisseur = searchThicknessInflateRatio*theoricLengthN;
		if(epaisseur==0)epaisseur = searchThicknessInflateValueDefault;

		// Si l'orientation theorique n'est pas fiable, on ajuste le systeme de recherche sur la normale locale :
		if(trustTheoricOrientation==false) {
			RvPointCloudNormalCalculator normalCalc = RvPointCloudNormalCalculator.getLocalNormal(
					searchCartesian.getOrigin()	, refProject ,
					0.1, this.getSpatialIndexingHelpers(),
					2, null, false, 0, true, true);
			// When no normal comes back, or its score is too high, the search frame keeps its
			// given orientation.
			if(normalCalc!=null && normalCalc.normal!=null && normalCalc.score<0.01)
				searchCartesian = searchCartesian.getAdjustedCartesian(searchCartesian.getOrigin(), normalCalc.normal);
		}
		// Creation de l'embedding zone :
		double lambda = 1;
		// Box centred on the search frame, with half-extents of half the enlarged U and V lengths
		// and half the depth; only points inside it enter pointSetResults.
		RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(
				searchCartesian, refProject,
				lambda*theoricLengthUAugmentee()/2, lambda*theoricLengthVAugmentee()/2, epaisseur/2, "", -1,
				false, false, false, false, false);
		ClippingContainer embeddingBoxContainer = new ClippingContainer(embeddingBoxItem);
		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add(embeddingBoxContainer);

		// Creation du pointSetResults :
		pointSetResults = new RvPointSetResults(this.getSpatialIndexingHelpers(),insideTheseVolumes, IRvSpatialIndexingRecord.ColoredCoord3D::new);

		// Creation de l'histogramme prealable :
		int sideHistoSize = 500;
		// 1001 bins, 500 on each side of a centre bin. E.g. a depth of 0.5 m gives a step of about
		// 0.0005 m, and a searchAreaThickness of 0.05 m then gives integralRange = ceil(100.1) =
		// 101 bins.
		int histoSize = 2* sideHistoSize + 1;
		double histoStep = epaisseur / histoSize;
		int integralRange = (int)Math.ceil(searchAreaThickness/histoStep);
		double valMin = -epaisseur/2;
		// Bin of the frame origin: (int)(0.5*depth/(depth/1001)) = (int)500.5 = 500, the same as
		// sideHistoSize.
		int theoricIndexFromStart = (int) (0.5*epaisseur / histoStep);
		// LAST_FOUND_FORWARD replaces the thickness-derived integration range with a fixed 20
		// bins.
		if (planeSearchInHistogramStrategy==LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD) integralRange=20;
		// The first histogram is built in the search frame over the inner zone only, using half
		// the reduced lengths.
		pointSetResults.calculateHistogramData(searchCartesian, histoStep, sideHistoSize, integralRange, 0.5*theoricLengthUDiminuee(), 0.5*theoricLengthVDiminuee());
		RvHistogram globalHistogram = pointSetResults.getGlobalHistogram();

		RvAlgoDetectionHelperRectangle2D[] resultHelpersBothSides = new RvAlgoDetectionHelperRectangle2D[2];
		resultHelpersBothSides[0] = null;
		resultHelpersBothSides[1] = null;
		// The mutable holders let the single Consumer read the start, end and mode values set just
		// before each accept call, and resultHelperPtr carries its result back out.
		RvMutable.Int startIdx = new RvMutable.Int(), endIdx = new RvMutable.Int();
		RvMutable.Boolean searchAroundTheo = new RvMutable.Boolean();
		RvAlgoDetectionHelperRectangle2D[] resultHelperPtr = new RvAlgoDetectionHelperRectangle2D[1];
		Consumer<RvAlgoDetectionHelperRectangle2D[]> whatToDo = (helperPtr)->{
			helperPtr[0] = null;
			helperPtr[0] = getLocalPlaneDataFromSpatialIndex_optimized(startIdx.get(),endIdx.get(),densityMinInHistogramSearch,theoricIndexFromStart,
					searchAroundTheo.get(),planeSearchInHistogramStrategy, 0.5*theoricLengthUDiminuee(), 0.5*theoricLengthVDiminuee());
		};

		Point3f startingPoint = searchCartesian.origin();
		// Every search starts from the centre bin.
		startIdx.set(sideHistoSize);
		if (bTwoSides) {
			for (int iSide = 0; iSide < 2; iSide++) {
				if (bGenerateSides[iSide]) {
					searchAroundTheo.set(false);
					// Side 0 scans toward the last bin and side 1 toward bin 0; searchAroundTheo
					// is off, so no neighbour search runs around the theoretical bin.
					endIdx.set(iSide == 0 ? globalHistogram.getHistogram().length - 1 : 0);
					whatToDo.accept(resultHelperPtr);
					resultHelpersBothSides[iSide] = resultHelperPtr[0];
				}
			}
		} else {
			// Single mode first looks for a peak near the theoretical bin before scanning.
			searchAroundTheo.set(true);
			if (bIsSidedWhenSingle) {
				// sideWhenSingle 1 scans forward and any other value scans backward; the result
				// always goes into slot 0.
				endIdx.set(sideWhenSingle == 1 ? histoSize - 1 : 0);
				whatToDo.accept(resultHelperPtr);
				resultHelpersBothSides[0] = resultHelperPtr[0];
			} else {
				RvAlgoDetectionHelperRectangle2D
						resultHelper1 = null,
						resultHelper2 = null;
				// An unsided single run scans forward, then backward unless the strategy is
				// LAST_FOUND_FORWARD, and keeps whichever plane lies closer to the frame origin.
				endIdx.set(histoSize - 1);
				whatToDo.accept(resultHelperPtr);
				resultHelper1 = resultHelperPtr[0];
				if (planeSearchInHistogramStrategy != LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD) {
					// The backward search works on the same pointSetResults, on which the forward
					// call has already run cropWithHistogram and calculateHistogramData.
					endIdx.set(0);
					whatToDo.accept(resultHelperPtr);
					resultHelper2 = resultHelperPtr[0];
				}
				// On retient le plan le plus proche du point de depart :
				if (resultHelper1 == null || resultHelper1.adjustedPlaneCartesian == null) resultHelpersBothSides[0] = resultHelper2;
				else {
					// The forward candidate is kept unless the backward one is strictly closer, so
					// ties keep the forward one; a missing forward plane makes the slot take the
					// backward candidate, which may itself be null.
					resultHelpersBothSides[0] = resultHelper1;
					double
							d1 = RvUtilGeom.distanceAuPlan(startingPoint, resultHelper1.adjustedPlaneCartesian.origin(), resultHelper1.adjustedPlaneCartesian.axisZ());
					if(resultHelper2!=null && resultHelper2.adjustedPlaneCartesian!=null) {
						double d2 = RvUtilGeom.distanceAuPlan(startingPoint, resultHelper2.adjustedPlaneCartesian.origin(), resultHelper2.adjustedPlaneCartesian.axisZ());
						if (d2 < d1) resultHelpersBothSides[0] = resultHelper2;
					}
				}
			}
		}
		return resultHelpersBothSides;
	}
	private RvAlgoDetectionHelperRectangle2D getLocalPlaneDataFromSpatialIndex_optimized(
			int startIndex, int endIndex,
			final int densityThresholdInHistogramSearch, int theoricIndexFromStart,
			boolean bSearchAroundTheoric,
			int planeSearchInHistogramStrategy,
			double halfWinMetersForIntensityAdjust, double halfHinMetersForIntensityAdjust
	) {
		final double searchDensityRatio = 0.2;
		RvHistogram histoMgr_pics = pointSetResults.getGlobalPicHistogram();
		double histoStep = histoMgr_pics.getHistoStep();
		int histoSize = histoMgr_pics.getHistoSize();
		double dmin = histoMgr_pics.getHistoXMin();

		// Search thickness expressed in bins; e.g. 0.05 m over 0.0005 m steps gives 100.
		int nbStepsRelatedToSearchAreaThickness = (int) Math.ceil(searchAreaThickness / histoStep);

		// Calcul de densite dans l'histogramme :
		int sens = endIndex < startIndex ? -1 : 1;
		int[] histogram_pics = histoMgr_pics.getHistogram();
		int highestDensityInHistogram = 0;
		for (int i = 0; i < histogram_pics.length; i++) {
			if (histogram_pics[i] > highestDensityInHistogram) {
				highestDensityInHistogram = histogram_pics[i];
			}
		}
		// A peak must reach 20% of the tallest bin and also the caller's minimum; e.g. a tallest
		// bin of 400 and a minimum of 50 give max(80, 50) = 80.
		int densityThreshold = Math.max((int) (searchDensityRatio * highestDensityInHistogram), densityThresholdInHistogramSearch);
		int highestDensityIndex = -1;
		boolean bUseLegacyCode = true;
		int test = 0;
		switch (planeSearchInHistogramStrategy) {
			case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_BEST_FOUND:
				if (bSearchAroundTheoric) {
					// For BEST_FOUND, the neighbour result (or -1) is only passed as a hint to
					// getBestCandidateIndex, whose return value decides the index.
					if(theoricIndexFromStart!=-1)
						highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
				}
				highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, false,0);
				break;
			case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD:
				// Moves the start back against the scan direction by the search thickness, clamped
				// to the histogram, then scans from endIndex toward it with the density threshold;
				// e.g. start 500 with 100 bins, scanning forward, gives 400.
				int startIndexOffseted = (sens > 0 ? Math.max(startIndex - nbStepsRelatedToSearchAreaThickness, 0) : Math.min(startIndex + nbStepsRelatedToSearchAreaThickness, histogram_pics.length - 1));
				highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, endIndex, startIndexOffseted, histoSize, -1, true, densityThreshold);
				// Only this strategy passes false as bUseLegacyCode to the plane fit.
				bUseLegacyCode = false;
				break;
			case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_FIRST_FOUND:
			default:
				if (bSearchAroundTheoric) {
					if(theoricIndexFromStart!=-1)
					highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
				}
				// FIRST_FOUND keeps the neighbour peak when one exists and scans only as a
				// fallback.
				if(highestDensityIndex==-1)
					highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, true, densityThreshold);
				break;
		}
		if (highestDensityIndex == -1) return null;
		// Offset of the peak from the frame-origin bin, e.g. 520 - 500 = 20; it goes into the
		// second calculateHistogramData call.
		int deltaIndex = highestDensityIndex - theoricIndexFromStart;
		// Recadrage selon le pic retenu, puis calcul du plan ajuste :
		pointSetResults.cropWithHistogram(highestDensityIndex, searchAreaThickness);		
		// The plane fit receives the centre of the retained bin, dmin + (index + 0.5) * step; e.g.
		// dmin -0.25, step 0.0005 and index 520 give 0.01025.
		RvCartesianSystem adjustedPlaneCartesian = pointSetResults.calculateAsBuiltCartesianSystem(
				searchCartesian, theoricLengthUDiminuee(), theoricLengthVDiminuee(),
				refProject, this.getSearchPivot(), localNormalCalculationNbPointsMin,
				(dmin + ((highestDensityIndex + 0.5) * histoStep)), refineAltimetryWithPrecision , trustTheoricOrientation,bUseLegacyCode );
		if (adjustedPlaneCartesian == null) return null;
		// Recalcul de l'histogramme dans le plan ajuste :
		pointSetResults.calculateHistogramData(adjustedPlaneCartesian, histoStep, histoSize, deltaIndex, halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);

		// Corners use the enlarged lengths, so the bounding rectangle spans more than the inner
		// zone used for fitting.
		double boundingRectangleLengthU=theoricLengthUAugmentee(), boundingRectangleLengthV = theoricLengthVAugmentee();
		List<Point3d> theoricBoundingRectangle = new ArrayList<>();
		theoricBoundingRectangle.add( adjustedPlaneCartesian.localToGlobal( -boundingRectangleLengthU/2,-boundingRectangleLengthV/2,0) );
		theoricBoundingRectangle.add( adjustedPlaneCartesian.localToGlobal( -boundingRectangleLengthU/2,boundingRectangleLengthV/2,0 ) );
		theoricBoundingRectangle.add( adjustedPlaneCartesian.localToGlobal(boundingRectangleLengthU/2,boundingRectangleLengthV/2 ,0) );
		theoricBoundingRectangle.add( adjustedPlaneCartesian.localToGlobal(boundingRectangleLengthU/2, -boundingRectangleLengthV/2,0) );

		// The helper is built without a detection job; setSearchCartesian moves its search pivot
		// to the adjusted origin, and the point set is passed on as the same instance.
		RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(null);
		helper.getAlgoParametersFrom(this);
		helper.setTheoricCartesian(this.theoricCartesian);
		helper.setSearchCartesian(adjustedPlaneCartesian, refProject);
		helper.addSpatialIndexingHelpers(this.getSpatialIndexingHelpers());
		helper.theoricBoundingRectangle = theoricBoundingRectangle;
		helper.boundingRectangleWidth = boundingRectangleLengthU;
		helper.boundingRectangleHeight = boundingRectangleLengthV;
		helper.adjustedPlaneCartesian = adjustedPlaneCartesian;
		helper.pointSetResults = this.pointSetResults;
		return helper;
	}
	private boolean createRectangleTextureAndPointBuffer (
            boolean bHighQualityWhenPossible,
            boolean isgenerateGradient_POC
    ) {
        // Both filenames are cleared first, so every early return leaves them null.
        boundingTextureFilename = null;
        boundingPointBufferFilename = null;
        if(textureDirectory==null || boundingTextureFnNoExtension==null || TEXTURE_FORMAT==null)
			return false;
        boolean bOk = true;
        if(theoricBoundingRectangle==null) bOk = false;
        if(adjustedPlaneCartesian==null) bOk = false;
        if(boundingRectangleWidth==0) bOk = false;
        if(boundingRectangleHeight==0) bOk = false;
        if(bOk==false) return false;

		boolean bHighQuality = bHighQualityWhenPossible;
		// Limits resolution so the pixel size is at least longest side / maxTextureSizeAllowed;
		// e.g. 4 m with 2048 allowed gives 0.00195 m, so 0.005 is kept but 0.001 would be raised
		// to 0.00195.
		double maxLengthInMeters = Math.max( boundingRectangleWidth,boundingRectangleHeight);
		double finestPrecisionAllowed = maxLengthInMeters/maxTextureSizeAllowed;
		double precisionTextureAllowed = Math.max (finestPrecisionAllowed, precisionTexture );
		precisionTexture = precisionTextureAllowed;
		BufferedImage textureBuff=null, pointBuff=null;
		RvAlgoTexture algoTexture = new RvAlgoTexture(adjustedPlaneCartesian,refProject, boundingRectangleWidth, boundingRectangleHeight, precisionTexture,
				maxTextureSizeAllowed, false,false, true, smudgeRange);
		List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = pointSetResults.getGlobalSortedList();
		Map<RvSpatialIndexingHelper, Map<Integer,Integer>> meanIntensityMap = pointSetResults.getCentricMeanIntensityMap();
		// The first locator of the sorted list is the master; its id reads "projectID/locatorId",
		// with an empty project part when the locator has no project.
		RvLocator masterLoc =  !RvUtil.isNullOrEmpty(globalSortedList) && globalSortedList.get(0)!=null ? globalSortedList.get(0).getFirst() : null;
		IRvProject masterLocProj = masterLoc != null ? masterLoc.getProject() : null;
		String masterProjLocId=null;
		if(masterLoc!=null) {
			masterProjLocId = (masterLocProj != null ? masterLocProj.getProjectID() : "") + "/" + masterLoc.id();
			// Intensity control applies unless high quality is requested while intensity
			// adjustment is disabled.
			if (bHighQuality == false || bAdjustIntensitiesWhenHighQuality)
				algoTexture.setIntensityControl(meanIntensityMap,masterProjLocId,true);
		}

		// Precision is read back from the texture object, whose allowed value can differ from the
		// one passed in.
		precisionTexture = algoTexture.precisionTextureAllowed();
		boolean bSuccess = false;
		// High quality fills from locators within half the search thickness; otherwise the clipped
		// point set fills the texture. Either failure returns false before anything is written.
		if(bHighQuality) {
			bSuccess = algoTexture.fillTextureWithLocators(globalSortedList, 0.5*searchAreaThickness, scalThresholdLocatorRasant, false, false, null);
		}
		else bSuccess = pointSetResults.fillTexture(algoTexture, scalThresholdLocatorRasant, false, false,null);
		if(bSuccess) {
			algoTexture.compile();
			textureBuff = algoTexture.getTextureBuffer();
			pointBuff = algoTexture.getPointBuffer();
		}
		else return false;	
		
		if(textureBuff!=null) {
			// E.g. "wall_1" plus the dotted extension of TEXTURE_FORMAT.
			boundingTextureFilename = this.boundingTextureFnNoExtension +  TEXTURE_FORMAT.getDotExt();

			// POC algo gradient
			if(isgenerateGradient_POC) {
				// Per-pixel slope of the point buffer's Z offset, where POSITIVE_INFINITY marks
				// pixels without a point.
				int size = textureBuff.getHeight()* textureBuff.getWidth();
				double[] normGradiant = new double[size];
				int W = textureBuff.getWidth();
				int H = textureBuff.getHeight();

				// Gradient dans le point buffer
				int searchNextRange = 5;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						double signedD = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff,iCol, iRow);
						if (signedD != Double.POSITIVE_INFINITY) {
							double signedDNextCol = 0;
							int stepNextCol = 0;
							// Colonnes suivantes
							for (int k = 0; k < searchNextRange; k++) {
								if (iCol + 1 + k < W){
									signedDNextCol = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff,iCol + 1 + k, iRow);
									stepNextCol++;
									if (signedDNextCol != Double.POSITIVE_INFINITY) break;
								} else break;
							}
							double signedDNextRow = 0;
							int stepNextRow = 0;
							// Lignes suivantes
							for (int k = 0; k < searchNextRange; k++) {
								if (iRow + 1 + k < H) {
									signedDNextRow = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff,iCol, iRow + 1 + k);
									stepNextRow++;
									if (signedDNextRow != Double.POSITIVE_INFINITY) break;
								} else break;
							}
							double deltaCol = stepNextCol != 0 && signedDNextCol != Double.POSITIVE_INFINITY ? (signedDNextCol - signedD) / stepNextCol : 0;
							double deltaRow = stepNextRow != 0 && signedDNextRow != Double.POSITIVE_INFINITY ? (signedDNextRow - signedD) / stepNextRow : 0;
							double norm = Math.sqrt(deltaRow*deltaRow + deltaCol*deltaCol);
							if(norm!=0) {
								int index = iCol + iRow * W;
								// Scaled by 1000, so 0.002 becomes 2; empty and flat pixels stay
								// 0.
								normGradiant[index] = 1000*norm;
							}
						}
					}
				}

				BufferedImage gradientBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
				double gradientMin = 3, gradientMax = 100;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						int index = iCol + iRow * W;
						double gradient = normGradiant[index];

						// Reduced range
						double gradientAbs = Math.abs(gradient);
						// Values of 3 or less stay black; larger ones are clipped to 100 and
						// mapped linearly to 0–255, e.g. 50 gives 127.
						if (gradientAbs <= gradientMin) continue;
						double g = Math.min(gradientAbs, gradientMax);
						double lambda = g / gradientMax;
						int val = (int)(lambda * 255);

						int colGrad = RvColorHelper.colorToRGB(0,val,0,0);
						gradientBuffer.setRGB(iCol, iRow, colGrad);
						// Also paints over textureBuff, so the saved texture and the intensity
						// gradient below both include these marks.
						textureBuff.setRGB(iCol, iRow, colGrad);
					}
				}

				// Fixed filename in textureDirectory, so each call overwrites the previous
				// gradient image.
				File outputfile = textureDirectory.resolve("GRADIANT_POINTS_3D.png").toFile();
				RvUtilImage.saveImage(gradientBuffer, outputfile, TEXTURE_FORMAT);
			}

			if(isgenerateGradient_POC) {
				int size = textureBuff.getHeight()* textureBuff.getWidth();
				double[] normGradiant = new double[size];
				int W = textureBuff.getWidth();
				int H = textureBuff.getHeight();

				// Gradient
				int searchNextRange = 2;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						// Grey-level gradient of the texture, treating grey 0 as empty and looking
						// at most 2 pixels ahead.
						double intensity = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol, iRow));
						double intensityNextCol = 0;
						int stepNextCol = 0;
						for (int k = 0; k < searchNextRange; k++) {
							if (iCol + 1 + k < W){
								intensityNextCol = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol + 1 + k, iRow));
								stepNextCol++;
								if (intensityNextCol != 0) break;
							} else break;
						}
						double intensityNextRow = 0;
						int stepNextRow = 0;
						for (int k = 0; k < searchNextRange; k++) {
							if (iRow + 1 + k < H) {
								intensityNextRow = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol, iRow + 1 + k));
								stepNextRow++;
								if (intensityNextRow != 0) break;
							} else break;
						}
						// At the right or bottom edge no neighbour is read, so that delta is 0.
						double deltaCol = stepNextCol != 0 ? (intensityNextCol - intensity) / stepNextCol : 0;
						double deltaRow = stepNextRow != 0 ? (intensityNextRow - intensity) / stepNextRow : 0;
						double norm = Math.sqrt(deltaRow*deltaRow + deltaCol*deltaCol);

						int index = iCol + iRow * W;
						normGradiant[index] = norm;
					}
				}

				// Ecriture de la texture
				BufferedImage gradientBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
				double gradientMin = RvDUS.generateGradient_POC_MIN, gradientMax = RvDUS.generateGradient_POC_MAX;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						int index = iCol + iRow * W;
						double gradient = normGradiant[index];

						// Reduced range
						double gradientAbs = Math.abs(gradient);
						// Only values strictly between the RvDUS bounds are drawn, and only into
						// the gradient image, not into the texture.
						if (gradientAbs <= gradientMin || gradientAbs >= gradientMax) continue;
						double g = Math.min(gradientAbs, gradientMax);
						double lambda = g / gradientMax;
						int val = (int)(lambda * 255);
						gradientBuffer.setRGB(iCol, iRow, RvColorHelper.colorToRGB(0, 0, val, 0));
					}
				}

				File outputfile = textureDirectory.resolve("GRADIANT.png").toFile();
				RvUtilImage.saveImage(gradientBuffer, outputfile, TEXTURE_FORMAT);
			}

			// Saves the main texture, then calls flush on the image ResourceManager returns for
			// that file.
			File outputfile = textureDirectory.resolve(boundingTextureFilename).toFile();
			RvUtilImage.saveImage(textureBuff, outputfile, TEXTURE_FORMAT);
			ResourceManager.DEFAULT.getImage(outputfile).flush();
		}
		if(pointBuff!=null) {
			// E.g. "wall_1_POINTS.png"; the point buffer always uses PNG, whatever TEXTURE_FORMAT
			// is.
			boundingPointBufferFilename = this.boundingTextureFnNoExtension+"_POINTS"+ImageFileExt.PNG.getDotExt();
			File outputfile = textureDirectory.resolve(boundingPointBufferFilename).toFile();
			RvUtilImage.saveImage(pointBuff, outputfile, ImageFileExt.PNG);
			pointBuff = null;
			ResourceManager.DEFAULT.getImage(outputfile).flush();
		}
		// Reached after any successful fill even if a buffer came back null, in which case the
		// matching filename stays null.
		boundingRectangleDataCalculationStatus = true;
		return true;
	}

	// -------------------------------------------------------------------------------------------------
	// Utilitaires statiques :
	// -------------------------------------------------------------------------------------------------
	// I) Extraire du point buffer les points retenus autour du rectangle calcule, et en deduire la normale locale.
	// II) Recaler le centre en Z selon le barycentre, dans la cartesienne d'enveloppe.
	// III) Reajuster le rectangle (cartesienne et sommets) sur la nouvelle normale.
	public static boolean fitRectangleToPointCloud(
			BufferedImage boundingPointBuffer,
			double precisionBuffer, RvCartesianSystem boundingCartesian,
			double ecartZAccepte,
			RvCartesianSystem cartesianCalculatedRectangle, List<Point3f> calculatedVertices, double lengthU, double lengthV,
			Point2d insideThisCenteredRange, Point2d outsideThisCenteredRange) {
		// Points are read back from the saved buffer, restricted by ecartZAccepte and the inside
		// and outside centred ranges around the computed rectangle.
		List<Point3d> retainedPoints = RvAlgoTexture.getRectanglePoints(boundingPointBuffer,precisionBuffer,boundingCartesian,ecartZAccepte,
				cartesianCalculatedRectangle,insideThisCenteredRange,outsideThisCenteredRange);
		RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(
				retainedPoints, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true
		);
		// A poor fit returns false and leaves both cartesianCalculatedRectangle and
		// calculatedVertices untouched.
		if(normalInfo.score>1e-5) return false;

		// Calculer le Z du rectangle :
		double offsetZ = boundingCartesian.getLocalZ(normalInfo.barycenter);

		// Recaler le centre sur cet ecart :
		Point3d calculatedCenter = cartesianCalculatedRectangle.getOrigin();
		// The centre moves along the bounding frame's Z to the barycentre depth; e.g. barycentre
		// at local Z 0.03 and centre at 0.01 give a shift of 0.02.
		double calculatedCenterInBoundingCartesian = boundingCartesian.getLocalZ(calculatedCenter);
		Vector3d translationLocal = new Vector3d(0,0,offsetZ-calculatedCenterInBoundingCartesian);
		Vector3d translation = boundingCartesian.localToGlobal_Vector(translationLocal.x,translationLocal.y,translationLocal.z) ;
		Point3d affinedCenter = RvUtilGeom.additionne(calculatedCenter,translation);
		Vector3d newNormal = normalInfo.normal, projectionNormal = boundingCartesian.axisZ_double();
		// affineRectangle replaces calculatedVertices in place, and set copies the refined frame
		// into the caller's object.
		RvCartesianSystem refinedCartesian = affineRectangle(newNormal,affinedCenter,projectionNormal,calculatedVertices,lengthU,lengthV);
		cartesianCalculatedRectangle.set( refinedCartesian );
		return true;
	}
	/**
	 * Needs at least four vertices, with 0→1 and 1→2 as adjacent edges: the direction
	 * P0proj→P1proj becomes the first axis and P1proj→P2proj the second. The list is cleared and
	 * refilled with four corners sized by lengthU and lengthV, not by the projected points, in the
	 * order (-U,-V), (+U,-V), (+U,+V), (-U,+V), centred on affinedCenter.
	 */
	public static RvCartesianSystem affineRectangle (Vector3d newNormal, Point3d affinedCenter, Vector3d projectionNormal,
													 List<Point3f> calculatedVertices, double lengthU, double lengthV) {
		Point3d P0proj = RvUtilGeom.intersectionDroitePlan(affinedCenter,newNormal,calculatedVertices.get(0),projectionNormal);
		Point3d P1proj = RvUtilGeom.intersectionDroitePlan(affinedCenter,newNormal,calculatedVertices.get(1),projectionNormal);
		Point3d P2proj = RvUtilGeom.intersectionDroitePlan(affinedCenter,newNormal,calculatedVertices.get(2),projectionNormal);
		RvUtilGeom.intersectionDroitePlan(affinedCenter,newNormal,calculatedVertices.get(3),projectionNormal);
		Vector3d u = RvUtilGeom.vecteurUnitaire(P0proj,P1proj) ;
		Vector3d v = RvUtilGeom.vecteurUnitaire(P1proj,P2proj) ;
		RvCartesianSystem cartesianCalculatedRectangle = new RvCartesianSystem();
		cartesianCalculatedRectangle.setAxis(u,v,true,true);
		cartesianCalculatedRectangle.setOrigin(affinedCenter);
		calculatedVertices.clear();
		calculatedVertices.add( new Point3f(cartesianCalculatedRectangle.localToGlobal(-0.5*lengthU,-0.5*lengthV,0)));
		calculatedVertices.add( new Point3f(cartesianCalculatedRectangle.localToGlobal(0.5*lengthU,-0.5*lengthV,0)));
		calculatedVertices.add( new Point3f(cartesianCalculatedRectangle.localToGlobal(0.5*lengthU,0.5*lengthV,0)));
		calculatedVertices.add( new Point3f(cartesianCalculatedRectangle.localToGlobal(-0.5*lengthU,0.5*lengthV,0)));

		return cartesianCalculatedRectangle;
	}
}
