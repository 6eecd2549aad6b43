package pov;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;
import app.site.RvSiteStructurePov;

import demolition.RvDemoManager;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import notifications.IRvNotifProgress;

import octree.RvPointCloud;

import pov.panoramic.ErrorCodes;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.CacheOperation;
import resource.IOwner;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.picking.CanvasDimensions;

import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * A point cloud seen from one panoramic station. It converts between project coordinates, the
 * local depth-buffer frame and pixel or spherical image coordinates, and it holds the owners, the
 * demolition state and the patch folder of the station.
 */
public class RvLocator extends RvPointCloud {

	/**
	 * Shared by every locator and keyed by document ID. Only setDocId writes to it, so a locator
	 * still carrying its initial ID is not in the map.
	 */
	private static final Map<String, RvLocator> s_map = new HashMap<>();

	/**
	 * Identifier which uniquely identify the point cloud
	 */
	private String m_docId = "ID-UNKNOWN";

	/**
	 * Reference performing fake flattening
	 */
	@Nullable
	private WeakReference<RvDemolisher> m_currentDemolisher;

	/**
	 * Locator name
	 */
	@NotNull
	private String m_name;

	/**
	 * The version of the acquisition process
	 */
	private VersionDate m_versiondate = VersionDate.DEFAULT;

	/**
	 * Top directory local to this locator. It contains all the folder of point cloud slice (tile).
	 *
	 * <br><br>
	 *
	 * @see #m_pointCloudSlicePrefix
	 */
	private String m_pointCloudDirectory;

	/**
	 * Prefix of each point cloud slice (tile)
	 */
	private String m_pointCloudSlicePrefix;

	/**
	 * Transformation matrix linking this locator's depth buffer coordinate system to the project's coordinate system.
	 */
	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();

	/**
	 * Transformation matrix linking this locator's data system to the depth buffer coordinate system.
	 */
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();

	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;

	/**
	 * Date of creation of this locator
	 */
	private Date m_dateCreation = new Date();

	/**
	 * Georeferencing flag of the locator.
	 */
	private boolean m_georefValue = true;

	/**
	 * Arbitrary descriptive field for panoramic acquisitions
	 * (camera version, pixel counts, etc..)
	 */
	private String m_acquisitionKey = "";

	@Deprecated
	private RvLocator m_standardVersion = null;
	@Deprecated
	private RvLocator m_highResoVersion = null;

	/**
	 * The immediate owners of the locator. The data will be released
	 * if this set becomes empty.
	 */
	private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

	/**
	 * Does the locator has demolitions resources on disk (that is patches)
	 */
	private Boolean m_bHasDemoOnDisk;

	/**
	 * Caching for the path of the patch folder.
	 */
	@Nullable()
	private Path m_dirPatch;

	public enum VersionDate {
		MSL ("17.02.2025"),
		DEFAULT ("13.07.2015");

		String dateStr;

		public String getDateStr(){
			return dateStr;
		}
		
		/**
		 * Given a string, return the corresponding date enum. If the string does not match any version or is empty,
		 * will return the default version.
		 */
		static VersionDate fromString(String str) {
			// Null or empty input falls back to DEFAULT.
			if(RvUtil.isNullOrEmpty(str)) {return DEFAULT;}

			// change separator to the one already in the enum
			str= str.replace("-",".");
			str= str.replace("/",".");

			// get the matching date
			for (final VersionDate value: VersionDate.values()) {
				// Prefix match in declaration order, so a partial string returns the first
				// constant whose date starts with it.
				if (value.getDateStr().startsWith(str)) {return value;}
			}

			// if no match, return default
			return DEFAULT;
		}

		VersionDate(String valueStr) {
			this.dateStr= valueStr;
		}
	}

	//================ COORDINATE CONVERSIONS ================//
	/**
	 * Convert 3D coordinates from Loc to {@link tuples.Points.Point2d spherical} and
	 * to {@link tuples.Points.Point2d pixel} on the pano and depth buffers.
	 *
	 * This method is convenient for temporary visualization because we submit a point in Mock
	 * and expect a pair of (image, depth buffer) coordinates in order to set the position
	 * of dots drawn in the OpenGL canvas.
	 *
	 * In case the OpenGL canvas is later changed (spherical or flat
	 * survey mode, width or height of the image...) a Double is needed to
	 * compute these coordinate with sub-pixel accuracy.
	 *
	 * <br><br>
	 *
	 * @return a pair of coordinates. Get the one on the pano side with <code>.getKey()</code> and
	 *         get the other one on the depth buffer side with <code>.getValue()</code>.
	 */
	public Pair<Points.Point2d, Points.Point2d> getPairCoordinates(Points.Point3d PinLocSys, int panoW, int panoH, int depthW, int depthH) {

		// Compute the vector from pano center to a point in new coordinate system
		final Vectors.Vector3d directionInLocSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinLocSys);

		// Compute spherical coordinate of vector
		final Points.Point2d sphericalCoords = getSphericalCoordinates(directionInLocSys, 0);
		// convert spherical to pixel coordinate
		final Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, panoW, panoH);
		// The same spherical coordinates are scaled to both sizes, so the two pixel positions
		// point in the same direction even when pano and depth buffer differ in size.
		final Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);

		final Pair<Points.Point2d, Points.Point2d> imageAndDepthCoordinates = new Pair<>(imageCoord, depthBufferCoords);

		return imageAndDepthCoordinates;
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3d)}
	 * @param absoluteCoord
	 * @return
	 */
	public Points.Point3d getRelativeCoordinates(Points.Point3d absoluteCoord) {
		return getRelativeCoordinates(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3f)}
	 * @param absoluteCoord
	 * @return
	 */
	public Points.Point3f getRelativeCoordinates(Points.Point3f absoluteCoord) {
		// Works on a copy, so the caller's point is left unchanged.
		final Points.Point3f relativeCoord = new Points.Point3f(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3d)}
	 * @param absoluteX
	 * @param absoluteY
	 * @param absoluteZ
	 * @return
	 */
	public Points.Point3d getRelativeCoordinates(double absoluteX, double absoluteY, double absoluteZ) {
		final Points.Point3d relativeCoord = new Points.Point3d(absoluteX, absoluteY, absoluteZ);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	/**
	 * Convert the given absolute coordinate (current coordinate) to relative depth-buffer coordinate.
	 * <ul>
	 * <li>X - current coordinate X - locator X.</li>
	 * <li>Y - current coordinate Y - locator Y.</li>
	 * <li>Z - current coordinate Z - locator Z.</li>
	 * </ul>
	 *
	 * @param absoluteCoordToRelativeCoord
	 *            Absolute coordinate (i.e. coordinate in terms of horizontal project coordinate system)
	 */
	public void toRelativeCoordinates(Points.Point3d absoluteCoordToRelativeCoord) {
		final Points.Point3d p = getCenter();
		// WARNING: Be extra careful with this order of operations, it might be counter-intuitive.
		// We have globalV absolute and we want localV relative to the locator depth buffer coordinate
		//
		// The order of operations is as follows (avoiding matrix multiplication for readability):
		// - Create the vector difference (x - c) between absoluteCoordToRelativeCoord and the center of the pointcloud
		// - Multiply by the inverse of the rotation matrix, which corresponds to an unrotation
		// result coordinate will be something like (X', Y', Z')
		//
		// We don't apply a rotation matrix though, we transform the result into (-X', Z', Y'), so with
		// comparison with matrix multiplication:
		// - 1st row is (-1, 0, 0) so I put -X'
		// - 2nd row is (0, 0, 1) so I put Z'
		// - 3rd row is (0, 1, 0) so I put Y'
		// and that's why we apply matDataToDepth instead of matDepthToData
		final double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		final double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		final double globalVz = absoluteCoordToRelativeCoord.z - p.z;

		// Only the upper 3x3 of m_matDataToDepth is read. The translation is handled by
		// subtracting the center first, so any translation column in the matrix has no effect
		// here.
		final double localVx = m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy + m_matDataToDepth.m02 * globalVz;
		final double localVy = m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy + m_matDataToDepth.m12 * globalVz;
		final double localVz = m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy + m_matDataToDepth.m22 * globalVz;

		// toAbsoluteCoordinates reads these slots back as (-x, z, y). Change both methods together
		// or the round trip breaks.
		absoluteCoordToRelativeCoord.set(-localVx, localVz, localVy);
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3d)}.
	 * There might be float precision errors
	 * @param absoluteCoordToRelativeCoord
	 */
	public void toRelativeCoordinates(Points.Point3f absoluteCoordToRelativeCoord) {
		// TODO optimize this with a toRelativeCoordinates(float x, float y, float z) which does not perform the cast to
		// double stuff (ditto for the getRelativeCoordinates method)

		final Points.Point3d p = getCenter();

		// same logic as the Point3d definition, except we cast to float before returning
		final double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		final double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		final double globalVz = absoluteCoordToRelativeCoord.z - p.z;

		final double localVx = m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy + m_matDataToDepth.m02 * globalVz;
		final double localVy = m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy + m_matDataToDepth.m12 * globalVz;
		final double localVz = m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy + m_matDataToDepth.m22 * globalVz;

		// The math runs in double and is cast once at the end, so precision is lost only in the
		// final float.
		absoluteCoordToRelativeCoord.set(-(float) localVx, (float) localVz, (float) (localVy));
	}

	/**
	 * Convert the given relative coordinate to a point expressed in the horizontal project coordinate system (HPCS).
	 * @param relativeCoordToAbsoluteCoord
	 */
	public void toAbsoluteCoordinates(Points.Point3d relativeCoordToAbsoluteCoord) {
		// reverse the process performed in toRelativeCoordinates
		final double localVx = -relativeCoordToAbsoluteCoord.x;
		final double localVy = relativeCoordToAbsoluteCoord.z;
		final double localVz = relativeCoordToAbsoluteCoord.y;

		final Points.Point3d p = getCenter();

		// The round trip gives back the input only while m_matDepthToData is the inverse rotation
		// of m_matDataToDepth. Both start as identity and must be kept paired.
		relativeCoordToAbsoluteCoord.x = m_matDepthToData.m00 * localVx + m_matDepthToData.m01 * localVy + m_matDepthToData.m02 * localVz
				+ p.x;
		relativeCoordToAbsoluteCoord.y = m_matDepthToData.m10 * localVx + m_matDepthToData.m11 * localVy + m_matDepthToData.m12 * localVz
				+ p.y;
		relativeCoordToAbsoluteCoord.z = m_matDepthToData.m20 * localVx + m_matDepthToData.m21 * localVy + m_matDepthToData.m22 * localVz
				+ p.z;
	}

	/**
	 * Convert the given relative coordinate to a point expressed in the horizontal project coordinate system (HPCS).
	 * @param relativeCoordToAbsoluteCoord [in, out]
	 */
	public void toAbsoluteCoordinates(Points.Point3f relativeCoordToAbsoluteCoord) {
		// reverse the process performed in toRelativeCoordinates
		final float localVx = -relativeCoordToAbsoluteCoord.x;
		final float localVy = relativeCoordToAbsoluteCoord.z;
		final float localVz = relativeCoordToAbsoluteCoord.y;

		final Points.Point3d p = getCenter();

		// The double matrix entries promote each term, so the sum is done in double and cast to
		// float once.
		relativeCoordToAbsoluteCoord.x = (float) (m_matDepthToData.m00 * localVx + m_matDepthToData.m01 * localVy + m_matDepthToData.m02
				* localVz + p.x);
		relativeCoordToAbsoluteCoord.y = (float) (m_matDepthToData.m10 * localVx + m_matDepthToData.m11 * localVy + m_matDepthToData.m12 *
				localVz + p.y);
		relativeCoordToAbsoluteCoord.z = (float) (m_matDepthToData.m20 * localVx + m_matDepthToData.m21 * localVy + m_matDepthToData.m22 *
				localVz + p.z);
	}

	/**
	 * Is the image ready to be displayed ? (same as: isImageReady(Image) for the image associated to
	 * this locator).
	 *
	 * <br><br>
	 *
	 * @return true if the image is ready.
	 */
	public boolean hasImage() {
		return getOrCreatePack(true).hasImage();
	}

	/**
	 * Check that the locator is valid.
	 * @return true if the locator has an ID (does not apply to UHD), a name and a file path. Otherwise false
	 */
	public boolean isValid() {
		// UHD locators are exempt from the ID check, but every locator needs a name and a loc file
		// path.
		if ((!hasValidID() && !isUHD()) || RvUtil.isNullOrEmpty(name()) || RvUtil.isNullOrEmpty(getPathLocFile())) {
			return false;
		}
		return true;
	}

	/**
	 * Check that the locator has a depth buffer
	 * @return
	 */
	public boolean hasDepthBuffer() {
		// UHD never reports a depth buffer, and the resource pack is not created for it.
		if (isUHD()) return false;
		return getOrCreatePack().hasDepthBuffer();
	}

	/**
	 * @param locator
	 * @return locator or its high res/alt version if one must be used
	 */
	public static RvLocator getAppropriateVersion(RvLocator locator, boolean bTakeHighResoVersionIfExists) {
		if (locator == null) {
			return null;
		}
		if (bTakeHighResoVersionIfExists) {
			return locator.getPreferHighResoVersion();
		}
		return locator;
	}

	/**
	 * Convert a 3D point to UHD panoramic image coordinates.
	 * @param directionInDataSystem
	 * @return
	 */
	public Points.Point2d getUHDPanoramicImageCoordinates(Vectors.Vector3d directionInDataSystem) {
		// Returns null for non-UHD locators.
		if (!isUHD()) return null;
		final int imageMarginToConsider = 0;

		// only for pano
		RvPanoResourcePack packPano = getPack();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return null;
		}
		// get the full width of the image (assemble the colums), consider the image will be considered margin free in the end.
		final int imageWidthIncludingMargin = (1024 - 2*getParams().imageMargin())*getParams().getNumCols();

		final Vectors.Vector3d relativeDirection = fromDataToImageSystem(directionInDataSystem);

		return RvUtilPano.getPanoramicImageCoordinates_local(relativeDirection, imageMarginToConsider, imageWidthIncludingMargin);
	}

	/**
	 * From data system to image system.
	 *
	 * @param dirData
	 * @return
	 */
	private Vectors.Vector3d fromDataToImageSystem(Vectors.Vector3d dirData) {
		final Vectors.Vector3d dirImage = new Vectors.Vector3d(dirData);
		final Matrices.Mat4d transformInvert = matDataToPhoto();
		transformInvert.transform(dirImage);
		return dirImage;
	}

	/**
	 * Matrix that brings image-system coordinates to the Common coordinate System by multiplying
	 * this matrix on the left.
	 *
	 * @return
	 */
	public Matrices.Mat4d getMatImageToCommon() {
		// The data-to-common matrix is null when the locator has no related project.
		final Matrices.Mat4d matDataToCommon = getRelatedProject() != null? getRelatedProject().getMatDataToCommon(false): null;
		final Matrices.Mat4d matImageToCommon = RvMatrixTransformation.prod(matDataToCommon, matPhotoToData());

		return matImageToCommon;
	}

	public int getFullResoImageMargin() {
		int imageMarginToConsider = 0;
		// UHD images are handled without margin, and other types use the configured margin.
		if (isUHD()) {
			imageMarginToConsider = 0;
		} else {
			imageMarginToConsider = getParams().imageMargin();
		}
		return imageMarginToConsider;
	}

	/**
	 * Convert image coordinates to spherical coordinates in the image coordinate system (info is created from data system).
	 * Get image width directly from disk and not from any sort of cache.
	 *
	 * @param iCol
	 * @param iRow
	 * @return
	 */
	public Points.Point2d panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(int iCol, int iRow) {
		final int imageMarginToConsider = getFullResoImageMargin();
		// this may throw if depth buffer cannot be created from missing scan
		final int imageWidthIncludingMargin = getOrCreatePack().getFullResoImageWidth();
		// W drops the margin on both sides, and H is half of W with integer division. For example,
		// width 8192 with margin 16 gives W = 8160 and H = 4080.
		final int W = imageWidthIncludingMargin - 2*imageMarginToConsider;
		final int H = W/2;

		final Points.Point2d pixCoordsNoMargin = RvUtilPano.srcColRow2destColRowDouble_Panoramic(iCol, iRow, imageMarginToConsider, imageWidthIncludingMargin, 0, W);

		//mirror since the texture is flipped
		final double theta = (W-1-pixCoordsNoMargin.x)*2*Math.PI/W;
		// Row 0 maps to phi = π/2 and row H to -π/2.
		final double phi = Math.PI*(0.5 - pixCoordsNoMargin.y/H);

		final Points.Point2d sphericalCoords = new Points.Point2d(theta, phi);

		return sphericalCoords;
	}
	//================ END OF COORDINATE CONVERSIONS ================//


	//================ IMAGE AND DEPTHBUFFER GETTER-SETTERS ================//

	/** set all fields to reasonable defaults
	 * @param sName
	 */
	public final void setDefaults(@NotNull String sName) {
		m_name = sName;
		m_pointCloudSlicePrefix = sName;
		m_metadata = new RvMetadataSet();
		m_versiondate = VersionDate.DEFAULT;
		m_pointCloudDirectory = "PCS";
		getParams().setSliceImageDirs(sName, "IMG");
		getParams().setSuffix();
		getParams().setImageBlockMode("FROM RAM");
	}

	/**
	 * Check if the image is ready to be displayed, if available, with specific resolution
	 * (exists in memory AND is fully operational: ready to be displayed).
	 * @param type The Locator image type to check
	 * @param highres set to <code>true</code> to check the original resolution, or <code>false</code> for the Z resolution
	 * @return true if the image exists in memory and is intact.
	 */
	public boolean isImageReady(LocImageType type, boolean highres) {
		// highres selects the ORIG dimension, otherwise Z.
		return isImageReady(type.setDim(highres? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	public boolean isImageReady(LocImageType type) {
		// Z_RES_COLOR is the only image type a UHD locator can report.
		if(isUHD() && type != LocImageType.Z_RES_COLOR) return false;

		// Does not create the pack, so a locator without one reports not ready.
		if (hasPack() && getPack().isTypeReady(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the given image exists, if available, in given resolution, in the associated
	 * resource pack or on disk.
	 * @param type The image type
	 * @param highres set to <code>true</code> to check the original resolution, or <code>false</code> for the Z resolution
	 * @return true if the image exists.
	 */
	public boolean imageExists(LocImageType type, boolean highres) {
		return imageExists(type.setDim(highres? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	public boolean imageExists(LocImageType type) {
		if(isUHD() && type != LocImageType.Z_RES_COLOR) return false;

		return getOrCreatePack().typeIsAvailable(type);
	}

	/**
	 * @return acquisition key or empty string if unset
	 */
	public String getAcquisitionKey() {
		return m_acquisitionKey;
	}

	/**
	 * If the key is different from the stored key, set the stored to the given key.
	 * @param value
	 */
	public void setAcquisitionKey(String value) {
		if (m_acquisitionKey != value) {
			m_acquisitionKey = value;
		}
	}

	/**
	 * Apply an operation to the specified types in the associated resource pack.
	 * @param operation
	 */
	@Deprecated() public void applyOperation(CacheOperation operation, LocImageType...types) {
		getOrCreatePack().applyOperation(operation, types);
	}

	/**
	 * Apply an operation to all types held in the resource pack, if any.
	 * @param operation
	 */
	public void applyAll(CacheOperation operation) {
		getOrCreatePack().applyAll(operation);
	}

	/**
	 * Delete all loaded resources.
	 */
	public void deleteAll() {
		RvPanoResourcePack pack = getPack();
		// Unlike most methods here, this does not create a pack when none exists.
		if (pack != null) pack.freeAll();
	}

	public Stream<LocatorSourceDescriptor> streamResources() {
		return getOrCreatePack().streamResourceDescriptors();
	}

	/**
	 * @see {@link RvPanoResourcePack#inspect()}
	 */
	public String inspect() {
		return name() + ": " + getOrCreatePack().inspect();
	}

	//================ END OF IMAGE AND DEPTHBUFFER GETTER-SETTERS ================//

	//==== LOCATOR-SPECIFIC METHODS ====//
	/**
	 * Free the given owner. Resources are freed once no owner remains.
	 * @param owner
	 */
	public synchronized void freeFrom(IOwner<?> owner) {
		// Removing an unknown owner is a no-op and never triggers a free.
		if (!m_ownersLocator.contains(owner)) return;
		m_ownersLocator.remove(owner);

		// FREE runs only when the last owner leaves. Owners are held in a set, so an owner added
		// twice is removed by a single call.
		if (m_ownersLocator.isEmpty()) applyAll(CacheOperation.FREE);
	}

	/**
	 * Register the given owner and cache resources.
	 * @param owner
	 */
	public synchronized void addOwner(IOwner<?> owner) {
		m_ownersLocator.add(owner);
		// OWN is applied on every call, including for an owner that is already registered.
		applyAll(CacheOperation.OWN);
	}

	@Override
	public String toString() {
		return String.format("%s Locator \"%s\" [%d] ", getStationType(), name(), id())
				+ getPathLocFile();
	}

	/**
	 * Does the locator has the given name?
	 * @param sName
	 * @return
	 */
	public boolean isNamed(String sName) {
		if (sName == null) {
			return false;
		}
		if (sName.equals(m_name)) {
			return true;
		}
		// Also matches the names of the standard and high-res partner locators, not only this
		// locator's own name.
		if (m_standardVersion != null && m_standardVersion.name().equals(sName)) {
			return true;
		}
		if (m_highResoVersion != null && m_highResoVersion.name().equals(sName)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class must match, so a subclass instance is never equal to an RvLocator.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RvLocator other = (RvLocator)obj;
		return this.equivalentOrPartner(other);
	}

	public boolean equivalentOrPartner(RvLocator other) {
		return equivalentOrPartner(other, true);
	}

	/**
	 * Is the given locator the same or its alternate version? (e.g. scanner high reso, etc...)
	 * @param other
	 * @param ignoreHighResDif
	 * @return
	 */
	public boolean equivalentOrPartner(RvLocator other, boolean ignoreHighResDif) {
		if (other == null) {
			return false;
		}
		// Same ID and name is always a match. The partner cases below count only when
		// ignoreHighResDif is true.
		if (equivalentID(other)) {
			return true;
		} else if (equivalentID(other.m_standardVersion)) {
			return ignoreHighResDif;
		} else if (other.equivalentID(m_standardVersion)) {
			return ignoreHighResDif;
		} else if (m_standardVersion != null && m_standardVersion.equivalentID(other.m_standardVersion)) {
			return ignoreHighResDif;
		} else {
			return false;
		}
	}

	/**
	 * Check that both locators have the same ID and name
	 * @param other
	 * @return
	 */
	public boolean equivalentID(RvLocator other) {
		if (other == null) {
			return false;
		}
		// Both the ID and the name must be equal, so same ID with a different name is not
		// equivalent.
		if (RvUtil.equalityCheck(this.id(), other.id())
				&& RvUtil.equalityCheck(m_name, other.m_name)) {
			return true;
		}
		return false;
	}

	/**
	 * Equivalent ID and equivalent content, except the metadata.
	 *
	 * <br><br>
	 *
	 * @param other
	 * @return
	 */
	public boolean equivalentContentTo(RvLocator other) {
		if (this.equivalentID(other)
				&& RvUtil.equalityCheck(m_docId, other.m_docId)
				&& RvUtil.equalityCheck(m_matDepthToData, other.m_matDepthToData)
				&& RvUtil.equalityCheck(m_siteStructurePov, other.m_siteStructurePov)
				&& RvUtil.equalityCheck(m_dateCreation, other.m_dateCreation)
				&& RvUtil.equalityCheck(getStationType(), other.getStationType())
				&& RvUtil.equalityCheck(m_georefValue, other.m_georefValue)
				&& RvUtil.equalityCheck(this.getSourceType(), other.getSourceType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as {@link #equivalentContentTo(RvLocator)}, with added metadata set comparison.
	 * @param other
	 * @return
	 */
	public boolean equivalentTo(RvLocator other) {
		if (this.equivalentContentTo(other)
				&& RvUtil.equalityCheck(getPathLocFile(), other.getPathLocFile())
				&& RvUtil.equalityCheck(m_metadata, other.m_metadata)
				&& RvUtil.equalityCheck(getPack(), other.getPack())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(id(), m_name, m_docId, m_matDepthToData, getPathLocFile(),
				m_siteStructurePov, getPack(), m_dateCreation, getStationType(), m_metadata, m_georefValue, this.getSourceType());
	}

	//================ POINT EXTRACTION AND RV INTERRACTIONS ================//
	/**
	 * Set the documentID of the locator and add it to the locator map
	 * @param attribute
	 */
	public void setDocId(String attribute) {
		// Two-argument remove drops the old key only if it still maps to this locator, so another
		// locator registered under that key keeps its entry.
		RvLocator.s_map.remove(m_docId, this);
		m_docId = attribute;
		// Overwrites any other locator already registered under the new ID, so the last setDocId
		// wins.
		RvLocator.s_map.put(m_docId, this);
	}

	/**
	 * Get the documentID of the locator
	 */
	public String getDocId() {
		return m_docId;
	}

	/**
	 * Get the locator with the given documentID from the locator map
	 * @param docId The documentID
	 */
	public static RvLocator GetBydocId(String docId) {
		// Null when no locator was registered under this ID.
		return RvLocator.s_map.get(docId);
	}

	//================ END OF LOCATOR <=INTERACTIONS=> RV ================//
	public boolean isTouching(RvDEItem item, float fRadius) {
		// Measure distance between item and locator.
		if (item.distanceToApproxFast(this.position(), this.getRelatedProject()) < fRadius) {
			return true;
		}
		return false;
	}

	//================ DEMOLITIONS ================//

	/**
	 * Does the locator have patches on disk while the active projection type is HQ flatten
	 * @return true if the locateur has patches on disk
	 */
	public boolean hasDemoOnDisk(boolean bForce) {
		// The disk check is cached. bForce re-reads it, and updateShaderPatches(…, true) resets
		// the cache to null so the next call also re-reads it.
		if (bForce || m_bHasDemoOnDisk == null) {
			m_bHasDemoOnDisk = this.hasTempPatchesOnDisk();
		}

		// make sure we have the same patch type as expected by demo manager
		final boolean bFlat = RvDemoManager.getInstance().getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN;
		// Both conditions are needed: patches on disk and the active projection set to HQ flatten.
		if (m_bHasDemoOnDisk && bFlat) {
			return true;
		}
		return false;
	}


	public ErrorCodes prepareDemo() {

		// Returns before the octree check, so once a demolisher exists, later calls report SUCCESS
		// at once.
		if(getDemolisher() != null){
			return ErrorCodes.SUCCESS; //return success as we already have an demolisher
		}

		// Requested before the checks below. A demolisher can therefore be kept even when this
		// call returns UNPREPARED.
		getOrCreateDemolisher();
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		final RvProjectManager projectManager = RvProjectManager.getCurrent();

		boolean hasLoadedOctrees = projectManager.hasPointCloudOctrees(true);
		if(!hasLoadedOctrees){
			Rvlog.logger.error("prepareDemo: octree not loaded for projection!");
			return ErrorCodes.UNPREPARED;
		}

		// An empty queue aborts the manager and wipes this locator's patches, yet still counts as
		// SUCCESS.
		if(RvUtil.isNullOrEmpty(hDemoMan.getContList())){  //test if there is anything in demolisher queue
			hDemoMan.abort();
			clearPatches();
			return ErrorCodes.SUCCESS;
		}

		return ErrorCodes.SUCCESS;
	}


	/**
	 * Should only be called by the demolisher.
	 * @param notif
	 * @return
	 */
	protected ErrorCodes doDemolitionNow(IRvNotifProgress notif) {

		//load dbuf
		try {
			// A null depth buffer means depth is disabled and maps to UNPREPARED. A thrown load
			// error maps to SKIPPED.
			RvDepthBufferPano dbSrc = getPack().getDepthBufferNow(getPack().getBestTypeDB());
			if (dbSrc == null) {
				notif.addError("Depth buffers (thus demolitions) are disabled.");
				notif.fail("No depth info.");
				return ErrorCodes.UNPREPARED;
			}

			// Loading reports 5, and the sub-task below is mapped to the 10–100 range.
			notif.accept(5f, "Loaded DB");
		} catch (Exception e) {
			notif.addError("Unable to load depth-buffer of panoramic locator " + name());
			notif.fail("Failed to load depth.");
			return ErrorCodes.SKIPPED;
		}

		final IRvNotifProgress notifSub = notif.createSub((fProg, s) -> {
			// Sub-progress 0 becomes 10, 50 becomes 55 and 100 becomes 100. A null progress is
			// passed through as a message-only update.
			final Float fProgNew = (fProg == null? null : 10 + 0.9f * fProg);
			notif.accept(fProgNew, s);
		});
		return getDemolisher().demoFromOctree(notifSub).code();
	}

	/**
	 * Clear all demolition "patch" images and files, both on disk and in RAM, patches are also removed from the shader
	 * resources
	 */
	public void clearPatches() {
		final Path pathPatchDE = getPatchDir();
		if (pathPatchDE != null) {
			RvUtilFile.deleteDirNotSymLinks(pathPatchDE, true);
		} else {
			Rvlog.logger.error("clearPatches was unable to determine the patch folder");
		}

		// Reset to false even when the patch folder could not be found and nothing was deleted.
		m_bHasDemoOnDisk = false;
		deletePatchResources();

		// call this only if there is an demolisher
		if(getDemolisher() != null){
			// set zmap and shader patch images to null and ask shader to remove them (wherever they are)
			updateShaderPatches(null, true);
		}
	}

	@Deprecated
	private void deletePatchResources() {
		final RvDemolisher demo = getDemolisher();
		if (demo != null) {
			demo.freeAllDestinationResources();
		}
	}

	/**
	 * Called on locator to let the POV camera know when a patch (procedural color mask) or demolisher has just been generated, changed or deleted.
	 * @param imgMaskPatchZ an procedural color mask (flatten or HQ results) or null if none exists.
	 */
	public void updateShaderPatches(@Nullable final BufferedImage imgMaskPatchZ, boolean bForceExist) {
		// Clearing the cache makes the next hasDemoOnDisk call check the disk again.
		if(bForceExist) m_bHasDemoOnDisk = null;

		RvAppState.ifCurrent(as -> {
			for (RvPanel panel: as.panels()) {
				if (panel instanceof RvPanelPointOfView) {
					RvPanelPointOfView pov = (RvPanelPointOfView) panel;
					// Every POV panel receives this locator's demolisher, and every panel, POV or
					// not, refreshes its image type.
					pov.patchMaskIsUpdated(getDemolisher(), imgMaskPatchZ, bForceExist);
				}
				// refresh the displayed image type of every panel
				panel.refreshImageType(bForceExist, false);
			}
		});
	}

	/**
	 * Will return this locator's demolisher. If no demolisher exists yet, it is requested from the demo manager.
	 * @return the demolisher, or null if none could be obtained
	 */
	@Nullable()
	@Deprecated()
	public RvDemolisher getOrCreateDemolisher(){
		// the demolisher is requested only once, then kept as a weak reference
		if(m_currentDemolisher == null){
			// Requested only while no reference is stored. Once the weak referent is collected,
			// this returns null instead of asking the manager again.
			final RvDemolisher demoFor = RvDemoManager.getInstance().getDemoFor(this);
			if (demoFor == null) {
				Rvlog.logger.warn("RvDemolisher is null !");
				return null;
			}
			m_currentDemolisher = new WeakReference<>(demoFor);
		}
		return m_currentDemolisher.get();
	}

	//================ END DEMOLITIONS ================//

	//================ POINT EXTRACTION AND RV INTERRACTIONS ================//

	@Nullable
	public Path generatePatchDir() {
		return generatePackDir(RvSiteStructurePov.PublicationStatus.PATCH, getRelatedProject());
	}

	@Nullable
	public Path getPatchDir() {
		// Cached once non-null. A null result is regenerated on each call, and setPatchDir(null)
		// brings back regeneration.
		if (m_dirPatch == null) {
			m_dirPatch = generatePatchDir();
		}
		return m_dirPatch;
	}

	/**
	 * Set the automated demolition patch dir. Will be generated automatically if this method never is called.
	 * @param dirPatch The patch folder
	 */
	public void setPatchDir(@Nullable Path dirPatch) {
		this.m_dirPatch = dirPatch;
	}

	//================ END OF LOCATOR <=INTERACTIONS=> RV ================//
}
