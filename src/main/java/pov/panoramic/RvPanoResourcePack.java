/*
 * Serves, saves and regenerates the images of one panoramic locator. Each request names a
 * LocImageType (mode, canvas dimension, mask and patch flags). describe turns that type into a
 * descriptor, and the shared manager m_manager turns the descriptor into an ImageResource, to
 * which a cache operation may then be applied. Depth buffers are loaded through getDepthBuffer and
 * its variants, then wrapped as RvDepthBufferPano; they drive mask creation, colour picking along
 * a ray and the lower latitude limit. Batch jobs (rotation, mask updates, scrubber flattening and
 * GPU skim filtering) read the full-resolution files, rewrite them on disk, then rebuild the Z and
 * Z2 depth images and the masks from the result.
 */
package pov.panoramic;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.project.RvProject;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import converter.e57.E57Converter;

import demolition.RvClippingManager;
import demolition.RvDemoManager;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.files.E57Reader;
import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import notifications.IRvNotifProgress;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import properties.IProperty;

import resource.CacheOperation;
import resource.IOwner;
import resource.ISource;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.LegacyLocSource;
import resource.MSLSource;
import resource.Resource;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import resource.RvUtilDepthBufferPano;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvDepthPixel;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * Class that provides image resources for the details of a panoramic image.
 *
 * @see RvLocator
 */
public class RvPanoResourcePack extends RvLocatorResourcePack {

	/**
	 * High-resolution colour type moved onto the multi mipmap canvas at sub-image (0,0);
	 * uhdOverrideType tests whether this type is available to decide if a UHD locator can serve
	 * HIGH_RES_COLOR.
	 */
	private static final LocImageType MIP_MAP = LocImageType.HIGH_RES_COLOR
			.setDim(CanvasDimensions.MIPMAP_MULTI)
			.mipMap(0, 0);

	/**
	 * Types summed by getSizeUncompressed and getSizeFiles when the caller passes no types: the
	 * Z-resolution depth, colour and colour mask.
	 */
	private static final LocImageType[] DEFAULT_LOC_TYPES = {
			LocImageType.Z_RES_DEPTH,
			LocImageType.Z_RES_COLOR,
			LocImageType.Z_RES_COLOR_MASK,
	};
	/**
	 * Extension used by the two-argument createImageMask.
	 */
	public static final ImageFileExt	EXT_DEFAULT		= ImageFileExt.JPG;
	/**
	 * Both values of a flag in the order false then true, so walkResources visits every
	 * combination of mask and patch.
	 */
	static final boolean[]	BOOL_LIST	= { false, true };
	/**
	 * Width of one UHD block; getFullResoImageWidth removes the margin on both sides of each
	 * column, e.g. margin 2 and 8 columns give (1024-4)*8 = 8160.
	 */
	public static final int UHD_IMAGE_BLOCK_SIZE = 1024;
	public static final String SUB_DIR_NAME = "PROTO";
	
	public static final int SQUARE_SIZE = 512;

	/**
	 * Passed to generateImagePathLegacy, and returned by needsToCheckLarge when the pack has no
	 * locator.
	 */
	public static final boolean CHECK_LARGE = true;


	/** get the dir where user data is located regarless of packed state */
	public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir) {
		// Joins the project path, the given sub-directory and the locator name, so the result does
		// not depend on whether the pack is packed, unlike generateImagePath.
		Path userHeavyFiles = RvUtilFile.getPath(IRvProject.getProjectPathDE(relatedProject), subDir.toString(), getLocatorName());
		return userHeavyFiles;
	}
	/**
	 * Constructor.
	 * The backing MSL resource is not created immediately. It will be created on first use.
	 */
	public RvPanoResourcePack(@NotNull RvLocator loc, @Nullable Path pathRes, boolean bReadOnly) {
		// The read-only flag is kept by the superclass; saveImageOnly refuses every write while
		// isReadOnly is true.
		super(loc,pathRes, bReadOnly);
	}



	public RvPanoResourcePack(@NotNull RvLocator loc, @Nullable Path pathRes) {
		// Packs built through this constructor start read-only.
		this(loc, pathRes, true);
	}

	@Override
	public void overwriteFrom(RvLocatorResourcePack sourceSuper) {
		
		// The superclass state is always copied; the locator reference is copied only when the
		// source is also a panoramic pack.
		super.overwriteFrom(sourceSuper);
		if(sourceSuper instanceof RvPanoResourcePack source)
			m_locator = source.m_locator;
	}




	@Deprecated
	public Path getExistingImagePath(LocImageType sImageType) {
		// Uses CacheOperation.NONE so asking for the path loads nothing; overwriteImageQuality and
		// applyRotationToImages read and write the file at this path.
		ImageResource res = getResource(sImageType, CacheOperation.NONE);
		return res.getFilePath();
	}

	@Override
	@Deprecated
	@Nullable
	protected ISource<LocImageType> createSource(@Nullable Path pathRes) {
		// Picks the backing source in three steps. A pathRes that is a regular file is taken as
		// the MSL itself; otherwise a complete locator is asked for its first MSL. Without an MSL,
		// a legacy slice source is built from pathRes or, for a complete locator with a valid ID,
		// from its slice path. With neither, the null source is returned.
		Path pathMSL = null;
		if(pathRes != null && pathRes.toFile().isFile()) {
			pathMSL = pathRes;
		} else if(!m_locator.isIncomplete()) {
			pathMSL = m_locator.getPathToFirstMSL(pathRes);
		}

		if(pathMSL != null) {
			return MSLSource.createAndRead(pathMSL, this);
		}
		// Reached only when no MSL was found; pathRes is reused here even when it names a folder.
		Path pathIMG = pathRes;
		if(pathIMG == null && !m_locator.isIncomplete() && m_locator.hasValidID()) {
			pathIMG = m_locator.pathImageSlices();
		}
		if(pathIMG != null)
			return new LegacyLocSource(this, pathIMG);
		return ISource.CreateNullSource();
	}

	@Override
	public void onDataChange(Object img, Resource<? extends Object> res) {
	}

	@Override
	public boolean stillNeedsData(Resource<? extends Object> resource) {
		// Resources keep their data only while the locator still has owners.
		return getLocator().hasOwners();
	}

	public ImageResource getResource(@NotNull ImageDescriptor desc) {
		// Returns the manager's resource without applying any cache operation.
		return m_manager.getImage(desc, this);
	}


	@NotNull
	public ImageResource getResource(@Nullable final LocImageType type) {
		return getResource(type, CacheOperation.NONE);
	}

	@NotNull
	public ImageResource getResource(@Nullable final LocImageType type, @Nullable final CacheOperation cacheMode) {
		// A null type gives a null descriptor, which the next overload answers with the error
		// resource.
		return getResource(createDescriptor(type), cacheMode);
	}

	/**
	 * Gets the resource for the descriptor and applies the cache operation to it.
	 * @return the error resource if the descriptor is null
	 */
	@NotNull
	public ImageResource getResource(@Nullable final ImageDescriptor desc, @Nullable final CacheOperation cacheMode) {
		if(desc == null) {
			Rvlog.logger.error("Error: getResource LocImageType=null");
			return ImageResource.GetError();
		}
		// The manager hands out the resource for this descriptor with this pack as its source; the
		// cache operation is applied only after the resource is obtained.
		ImageResource res = m_manager.getImage(desc, this);
		cacheResource(cacheMode, res);
		return res;
	}


	/**
	 * Builds the type from its parts and gets its resource with the given cache operation.
	 */
	@NotNull
	protected ImageResource getResource(
			final CacheOperation cacheMode,
			final RvLocator.ImageMode mode,
			final CanvasDimensions dim,
			final boolean bMask,
			final boolean bPatch) {
		return getResource(new LocImageType(mode, dim, bMask, bPatch), cacheMode);
	}

	@Deprecated
	@Nullable
	protected ImageDescriptor createDescriptor(@Nullable final LocImageType locImageType) {
		// describe returns null for a null type, and the null is passed through instead of being
		// wrapped by ImageDescriptor.create.
		return RvUtil.defaultIfNull(describe(locImageType), ImageDescriptor::create, null);
	}


	/**
	 * Frees the cached data, flushes so the resource state is checked again, then drops this pack
	 * as an owner; the method always returns true.
	 */
	protected boolean freeResource(LocImageType type) {
		ImageResource res = getResource(type);
		cacheResource(CacheOperation.FREE, res);
		cacheResource(CacheOperation.FLUSH, res);
		res.freeFrom(this);
		return true;
	}



	/**
	 * Removes the data held by the resource of the given type.
	 * @return null if the type is null, otherwise the resource
	 */
	@Nullable
	public ImageResource removeResourceData(@Nullable final LocImageType locImageType) {
		if(locImageType == null) return null;
		ImageDescriptor desImgDisk = createDescriptor(locImageType);
		ImageResource res = getResource(desImgDisk);
		// Injecting null replaces whatever data the manager holds for this resource.
		m_manager.injectData(null, res);
		return res;
	}

	/**
	 * Save an image as a particular type, without modifying the image.
	 *
	 * @param locImageType	resource type to save
	 * @param img				image to save
	 * @param ext				type to save on disk as
	 * @return a handle to the resource, which is only flushed if the image was saved
	 */
	protected ImageResource saveResource(@NotNull final LocImageType locImageType, @Nullable final BufferedImage img, @Nullable final ImageFileExt ext) {
		return saveResource(locImageType, img, ext, true);
	}

	@Nullable
	protected ImageResource saveResource(@NotNull final LocImageType locImageType, @Nullable final BufferedImage img, @Nullable final ImageFileExt ext, boolean bCache) {

		// The handle is fetched before writing so it can be returned even when the write is
		// refused or fails; in that case it is neither flushed nor marked as existing.
		ImageDescriptor desImgDisk = createDescriptor(locImageType);
		ImageResource resDest = getResource(desImgDisk);

		if(!saveImageOnly(locImageType, img, ext)) {
			return resDest;
		}

		// With bCache the saved image becomes the cached data; otherwise the cache is flushed
		// empty and the file is read again on the next load.
		if(bCache)
			resDest.flush(img);
		else
			resDest.flush((BufferedImage) null);
		// Marks the resource as present on disk now that saveImageOnly reported success.
		resDest.exists(true);

		return resDest;
	}


	protected boolean saveImageOnly(@NotNull final LocImageType locImageType, @Nullable final BufferedImage img, @NotNull final ImageFileExt ext) {

		// A null type or extension throws NullPointerException before the read-only and null-image
		// checks run.
		Objects.requireNonNull(locImageType, "saveResource requires a locImageType");
		Objects.requireNonNull(ext, "saveResource requires an extension");

		if(isReadOnly()) {
			Rvlog.logger.error("Saving resources to a read-only pack!");
			return false;
		}

		if (img == null) {
			Rvlog.logger.warn("saveResource cannot destroy the image (yet).");
			return false;
		}


		// The destination is computed the same way generateImagePath computes it for readers, so a
		// later load of this type finds the written file.
		Path pathImg = generateImagePath(locImageType, ext);

		if(!RvUtilImage.saveImage(img, pathImg)) {
			return false;
		}
		return true;
	}

	public Path generateImagePath(@NotNull final LocImageType locImageType, @NotNull final ImageFileExt ext) {

		// The file name depends only on the type and extension; packed locators write into the
		// output image folder of the MSL source, unpacked ones into getPath.
		String fileName = getParams().generateImageFileName(locImageType, ext);
		if(isPacked())
			return getOrCreateSourceMSL().getPathLocOutImg().resolve(fileName);
		else
			return getPath().resolve(fileName);
	}



	/**
	 * Returns false only for a null resource; otherwise the operation is applied with this pack as
	 * the owner.
	 */
	private  boolean cacheResource(CacheOperation cacheMode, @Nullable ImageResource res) {
		if(res == null) return false;
		res.applyOperation(cacheMode, this);
		return true;
	}


	public boolean isImageReady(LocImageType type,  boolean highres) {
		// The highres flag picks the ORIG canvas, otherwise the Z canvas; the mode and flags of
		// the given type are kept.
		return isTypeReady(type.setDim(highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}

	/**
	 * This method doesn't load anything.
	 *
	 * @return True if the image is loaded in RAM
	 */
	@Override
	public boolean isTypeReady(final LocImageType type) {

		ImageResource res = getResource(type, CacheOperation.NONE);
		// Uses NONE, so a resource that is not yet in RAM is reported as not ready rather than
		// loaded.
		if (res == null) return false;
		if(res.isReady()) return true;

		return false;
	}


	@Override
	public boolean typeIsAvailable(@Nullable final LocImageType type){
		// Availability is asked of the resource without any cache operation.
		return getResource(type).isAvailable();
	}



	/**
	 * Flushes a resource that doesn't exist and, if it is still missing, flushes and preloads it again.
	 */
	@Deprecated
	@Nullable
	private ImageResource reloadIfMissing(@Nullable ImageResource res, @NotNull LocImageType imageType) {
				// A resource that already exists is returned untouched; a plain flush is tried
				// first, and only if the resource still does not exist is it fetched again with
				// FLUSH and then with PRELOAD.
				if(res == null) return res;
				if(res.exists()) return res;

				res.flush();
				if(res.exists()) return res;

				Rvlog.logger.debug("Had to reload a quantum file {}", res);
				res = getResource(imageType, CacheOperation.FLUSH);

				// now for the other files of a mipmap
				if(imageType.isMipMapSub()) {
						imageType = imageType.setDim(CanvasDimensions.ORIG);
						getResource(imageType, CacheOperation.FLUSH);
				}

				res = getResource(imageType, CacheOperation.PRELOAD);
				return res;
	}

	@Override
	@NotNull
	public PanoLocParams getParams() {
		// Parameters belong to the locator, so every pack sharing a locator reads the same values.
		return this.getLocator().getParams();
	}

	/**
	 * ORIG types give one prefix, while every other canvas gives two that differ only in one extra
	 * space before the trailing blank, so callers can try both spellings. Masks take precedence
	 * over gray mode; for example, an ORIG mask yields the image folder, the slice prefix and " -
	 * MSK ".
	 */
	public List<String> getPossibleTextureBlockPrefixes(LocImageType imageType, String sMode, String acquisitionKey) {
		List<String> possiblePrefixes = new ArrayList<>();
		String imagePrefix = getParams().getImageSlicePrefix();
		if( imageType.getCanvasDim() == CanvasDimensions.ORIG) {
			if( imageType.isMask())
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+" - MSK"+" ");
			else
				if ( imageType.getMode() == RvLocator.ImageMode.GRAY)
					possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+"_gray"+" ");
				else
					possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+" ");
		} else {
			if (imageType.isMask() ) {
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+" - MSK Z2 "+" ");
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+" - MSK Z2  "+" ");
			} else if ( imageType.getMode() == RvLocator.ImageMode.GRAY ) {
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+"_gray Z2 "+" ");
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+"_gray Z2  "+" ");
			} else {
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+" Z2 ");
				possiblePrefixes.add(getLocImageDir(acquisitionKey)+imagePrefix+" Z2  ");
			}
		}
		return possiblePrefixes;
	}

	/** this will initiate creation of out sources which might have side effects! */
	@Override
	public void applyAll(CacheOperation operation) {
		// Patch resources are visited only once an application state exists; every other type is
		// visited whether or not one does.
		boolean userFolderKnown = (RvAppState.getCurrent() != null); // We only need to retrieve the patches having loaded the project data

		// Each visited type gets the operation through getResource, which can make the manager
		// create sources; the callback always returns true, so the walk covers every type.
		walkResources(locImageType -> {
			if(!locImageType.isPatch()) {
				getResource(locImageType, operation);
			} else {
				if(userFolderKnown) {
					getResource(locImageType, operation);
				}
			}
			return true;
		});
	}

	@Override
	public void applyOperation(CacheOperation operation, LocImageType...types) {
		// An empty array only logs a warning and the loop then does nothing.
		if(RvUtil.isNullOrEmpty(types)) Rvlog.logger.warn("No types specified in cache operation!");

		for(LocImageType type : types) {
			getResource(type, operation);
		}
	}

	/**
	 * this will initiate creation of out sources which might have side effects!
	 */
	@Override
	public void freeAll() {
		// Same rule as applyAll for patches; it is checked only after the early return for
		// locators with no related project.
		boolean userFolderKnown = (RvAppState.getCurrent() != null); // We only need to retrieve the patches having loaded the project data
		
		if(getLocator().getRelatedProject() == null)
			return;

		walkResources(locImageType -> {
			if(!locImageType.isPatch()) {
				freeResource(locImageType);
			} else {
				if(userFolderKnown) {
					// For patch types the resource freed is the one for flipPatch of the visited
					// type.
					freeResource(locImageType.flipPatch());
				}
			}
			return true;
		});
	}

	@Nullable
	public LocImageType getPatchIfExists(@NotNull LocImageType typeDB) {
		// The patch variant keeps every other part of the given type.
		LocImageType typePatch = typeDB.setPatch(true);
		if(typeIsAvailable(typePatch))
			return typePatch;
		else
			return null;

	}
	@Nullable
	public RvDepthBufferPano getPatchDB(boolean bBlocking, @NotNull LocImageType typeDB) {

		// When no patch exists the type is null, so getDepthBuffer skips loading and creates the
		// depth buffer from a null image.
		return getDepthBuffer(getPatchIfExists(typeDB), this, bBlocking);
	}


	/**
	 * This method doesn't load anything. The buffers of the other formats (NORMAL, DUALNORMAL), which the ImageMode enum
	 * doesn't hold, stand beside the depth buffer, under its name with their suffix in place of the depth's.
	 */
	@Deprecated
	public Path getDepthBufferPath(String acquisitionKey, RvLocator.ImageFormat format, CanvasDimensions dim) {
		// Always builds a non-mask, non-patch DEPTH type at the given canvas and asks for a PNG
		// path. For any other format the depth suffix in the file name is replaced by the format's
		// suffix, so the sibling buffer sits beside the depth buffer.
		LocImageType type = new LocImageType(RvLocator.ImageMode.DEPTH, dim, false, false);
		Path pathImg = getParams().generateImagePathLegacy(
				type,
				ImageFileExt.PNG,
				CHECK_LARGE,
				acquisitionKey);
		if (format != RvLocator.ImageFormat.DEPTH)
			pathImg = pathImg.resolveSibling(pathImg.getFileName().toString().replace(RvLocator.ImageFormat.DEPTH.getSuffix(), format.getSuffix()));
		return pathImg;
	}

	/** only DEPTH is supported */
	@Nullable
	public ImageResource getDepthBufferRes(@NotNull LocImageType type) {


		// Non-depth types are rejected with a log and a null result instead of an exception.
		if (type.getMode() != RvLocator.ImageMode.DEPTH) {
			Rvlog.logger.error("getDepthBufferRes requires a DEPTH type: " + type);
			return null;
		}
		// Check-large is decided by needsToCheckLarge, so only ORIG buffers of very wide locators
		// are described with it.
		ImageDescriptor desDB = describeCheckLarge(type, type.getModeRes());
		return getResource(desDB);
	}

	@Nullable
	public RvDepthBufferPano getDepthBuffer(@Nullable LocImageType type, @Nullable IOwner<? super BufferedImage> owner, boolean bBlocking) {
		return getDepthBuffer(type, owner, bBlocking, false);
	}

	@Nullable
	public RvDepthBufferPano getDepthBuffer(@Nullable LocImageType type, @Nullable IOwner<? super BufferedImage> owner, boolean bBlocking, boolean bOCL ) {
		BufferedImage img = null;
		if(type != null) {
			StopWatch sw = new StopWatch();

			// Resolves the depth resource; the owner is attached before loading so the data stays
			// held for that owner.
			ImageResource res = getDepthBufferRes(type);

			// The stopwatch is reset with a label only for the non-blocking path.
			if(!bBlocking)
				sw.reset("Slow getDepthBuffer", 5);

			if (owner != null)
				res.addOwner(owner);

			// The blocking path loads now. The non-blocking path returns only data that is already
			// in RAM, and otherwise starts an asynchronous load and continues with a null image.
			if( bBlocking) {
				img = res.tryToLoadNow();
			} else {
				img = res.getIfReady();
				if(img == null)
					res.loadAsync();
			}

			// When OpenCL is requested, a loaded image not yet in the OpenCL layout is converted.
			// The converted image is injected back into the resource, so later requests receive
			// the converted layout without converting again.
			if( bOCL )
				if(img != null) {
					if( !RvUtilImage.isOpenCLFormat(img) ) {
						img = RvDepthBufferPano.convert(img);
						m_manager.injectData(img, res);
					}
				}

		}
		// img stays null when the type is null or nothing was ready; it is passed to
		// RvDepthBufferPano.create as is, with the locator's depth format.
		return RvDepthBufferPano.create(img, getParams().getDepthBufferFormat());
	}

	@Nullable
	public RvDepthBufferPano getDepthBufferNow(LocImageType type) {
		// Blocking load with no extra owner and no OpenCL conversion.
		return getDepthBuffer(type, null, true);
	}



	@Nullable
	protected ImageResource getResDB(@NotNull LocImageType type, boolean bPreload) {

		// Same DEPTH-only rule as getDepthBufferRes, but the resource is obtained from the type
		// directly and can be preloaded on request.
		if (type.getMode() != RvLocator.ImageMode.DEPTH) {
			Rvlog.logger.error("Type is not a depth buffer: " + type);
			return null;
		}

		return getResource(type, bPreload ? CacheOperation.PRELOAD : CacheOperation.NONE);

	}


	/**
	 *
	 * @return the depth buffer type matching the demo size limit, or null if there is no limit
	 */
	@Nullable
	public LocImageType getBestTypeDB() {

		// The demo limit selects the canvas: ORIG maps to the high-resolution depth type, and any
		// other limit maps to the Z depth type.
		CanvasDimensions dim = RvDemoManager.getInstance().demoSizeLimit();
		if( dim == null) return null;// no limit
		return dim == CanvasDimensions.ORIG ?
				LocImageType.HIGH_RES_DEPTH
				: LocImageType.Z_RES_DEPTH;
	}


	public BufferedImage getImageNow(final LocImageType locImageType) {
		// Described with check-large and loaded synchronously with this pack as owner, so the
		// image stays held by the pack after the call.
		ImageDescriptor des = describeCheckLarge(locImageType);
		ImageResource imageResource = getResource(des);
		return imageResource.addOwner(this).tryToLoadNow();
	}

	/**
	 * A version of the depth buffer with the following order :
	 * ORIG, full 360
	 * Z, full 360
	 * Z2, full 360
	 */
	@Nullable
	public RvDepthBufferPano getBestDepthBufferNow(boolean bReadyOnly) {

		// When no depth resource exists, null is returned without trying to load anything.
		ImageResource res = getBestDepthBufferRes(bReadyOnly);
		if(res == null) return null;
		BufferedImage img = res.addOwner(this).tryToLoadNow();
		return RvDepthBufferPano.create(img, getParams().getDepthBufferFormat());
	}

	/**
	 * @return null if none exist
	 */
	@Nullable
	private ImageResource getBestDepthBufferRes(final boolean bReadyOnly) {
		// The order sets the precedence used by getFirstResource: ORIG first, then Z, then Z2.
		ImageResource[] resources = new ImageResource[] {
				getDepthBufferRes(LocImageType.HIGH_RES_DEPTH),
				getDepthBufferRes(LocImageType.Z_RES_DEPTH),
				getDepthBufferRes(LocImageType.Z2_RES_DEPTH),
		};
		return getFirstResource(bReadyOnly, resources);
	}

	public BufferedImage tryGetBestImage() {
		ImageResource ret = tryGetBestImageRes( false);
		return ret == null ? null : ret.addOwner(this).tryToLoadNow();
	}

	public ImageResource tryGetBestImageRes(boolean bReadyOnly) {
		// Full resolution is preferred to Z, and at each resolution colour is preferred to black
		// and white.
		LocImageType[] types = {LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW, LocImageType.Z_RES_COLOR, LocImageType.Z_RES_BW};
		return getFirstResource(bReadyOnly, types);
	}

	/**
	 * preference will be given to the first types passed in (i.e. index zero has the highest precedence)
	 * @param bReadyOnly if true it only returns the resource if it is ready
	 * @return null is no resource is OK
	 */
	public ImageResource getFirstResource(boolean bReadyOnly, LocImageType...types) {
		// Resources are resolved with NONE in the order given, so their index keeps the caller's
		// precedence.
		ImageResource[] resources = new ImageResource[types.length];
		for(int i = 0, size = types.length; i < size; i++) {
			resources[i] = getResource(types[i], CacheOperation.NONE);
		}
		return getFirstResource(bReadyOnly, resources);
	}

	@Nullable
	public LocImageType getFirstResourceType(boolean bReadyOnly, LocImageType...types) {
		// Same rule as getFirstResource: the first existing type wins, and with bReadyOnly an
		// existing type that is not in RAM is skipped. Unlike getFirstResource, nothing is logged
		// when no type matches.
		for(LocImageType type : types) {
			ImageResource res = getResource(type, CacheOperation.NONE);
			if(res.exists()) {
				if(bReadyOnly) {
					if(res.isReady()) return type;
					else continue;
				}
				return type;
			}
		}
		return null;
	}



	/**
	 * @return null is no resource is OK
	 */
	@Nullable
	private ImageResource getFirstResource(boolean bReadyOnly, ImageResource... resources) {

		// The scan returns the first resource that exists and, when bReadyOnly is set, is also
		// ready; existing resources that are not ready are passed over.
		if(resources == null) return null;

		for(int i = 0, size = resources.length; i < size; i++) {
			ImageResource res = resources[i];
			if(res.exists()) {
				if(bReadyOnly) {
					if(res.isReady()) return res;
					else continue;
				}
				return res;

			}
		}

		// Reached only when no resource qualified; every candidate is listed in the error log
		// before returning null.
		final StringBuilder strError = new StringBuilder("None of the following locator resources exist:\n");
		for(ImageResource res : resources) {
			strError.append("\t").append(res).append("%n");
		}
		
		Rvlog.logger.error(strError);
		return null;
	}




	/**
	 * Checks synchronously if the file exists on disk, otherwise flushes the resource.
	 *
	 * @return true if the resource is currently supposed to exist
	 */
	public boolean existsOnDiskNow(final LocImageType typeImage) {
		// A file found at the resource's path answers true at once, without touching the resource.
		final ImageResource res = getResource(typeImage);


		Path path = res.getFilePath();
		if ( path != null && path.toFile().exists()) {
			return true;
		}

		// Otherwise the resource is flushed so it checks its backing again, and its updated exists
		// flag is returned.
		res.flush(false);

		return res.exists();
	}


	public void freeAllResources() {
		// Covers every mode and canvas with mask true, then mask false, and always with patch set.
		for(RvLocator.ImageMode mode : RvLocator.ImageMode.values()) {
			for(CanvasDimensions dim :  CanvasDimensions.values()) {
				for(int iMask=0; iMask<2; iMask++) {
					LocImageType type = new LocImageType(mode,dim, iMask==0,true);
					freeResource(type);
				}
			}
		}
	}

	public RvDepthBufferPano resizeToType(RvDepthBufferPano db, LocImageType typeDest) {
		ImageResource res = getResource(typeDest);
		// Only the width of the destination resource is passed; the height is left to the resizer.
		return RvDepthBufferPano.getResizedDepthBuffer(db,res.getWidth(), false);
	}

	public BufferedImage resizeToType(BufferedImage img, LocImageType typeDest, int orderInterp) {
		ImageResource res = null;
		try {
			// A failure while resolving the resource is logged and handled below as a missing
			// resource.
			res = getResource(typeDest);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// The target size is that of the existing destination image; if that image does not exist,
		// nothing is resized and null is returned.
		if( res != null && res.exists()) {
			return RvUtilImage.getResizedImage(img,
					res.getWidth(),
					res.getHeight(), 0, img.getType(), false, orderInterp);
		}
		else {
			Rvlog.logger.error("Cannot resize to size of non-existing image: "+typeDest +" : "+res);
			return null;
		}
	}



	public BufferedImage resizeToType(BufferedImage img, LocImageType typeDest) {
		// The default interpolation order passed to the resizer is 3.
		return resizeToType(img, typeDest, 3);
	}



	@Override
	public boolean walkResources(Predicate<LocImageType> cb) {
		for(RvLocator.ImageMode mode : RvLocator.ImageMode.values()) {
			for(CanvasDimensions dim : CanvasDimensions.values()) {
				for(final boolean bMask : BOOL_LIST) {
					for(final boolean bPatch : BOOL_LIST) {
						LocImageType locImageType = new LocImageType(mode, dim, bMask, bPatch);
						if(!cb.test(locImageType)) return false;
					}
				}
			}
		}
		return true;
	}

	/** @return the panoramic images directory name */
	public Path getLocImageDir(final boolean bAbsolute, String acquisitionKey) {
		// The acquisition key plays no part in either overload; a relative request yields the
		// empty path as base.
		return imagePathBasePrefix(bAbsolute ? getPath() : null);
	}

	public Path getLocImageDir(final String acquisitionKey) {
		return imagePathBasePrefix(getPath());
	}


	/**
	 * A null root becomes the empty path, so the result can always be resolved against.
	 */
	public static Path imagePathBasePrefix(Path rootDirectory) {
		return  rootDirectory == null
				? RvUtilFile.PATH_EMPTY : rootDirectory;
	}


	/**
	 * Builds the file name of a texture block.
	 * Returned Files/Path don't represent accessible resources.
	 */
	@Deprecated
	public static Path getTextureBlockFilename(int iLat, int iLong,
			Path rootDirectory, String acquisitionKey,
			String imageDirectory, String imagePrefix, LocImageType imageType) {
		// Longitude comes before latitude in the name, e.g. prefix P, iLong 5 and iLat 2 give
		// P_5_2. The mask suffix takes precedence over the gray suffix, the Z suffix is added only
		// for the Z canvas, and the JPG extension is always appended.
		Path path = imagePathBasePrefix(rootDirectory);
		String fn = imagePrefix + "_" + iLong + "_" + iLat;
		if(imageType.isMask())
			fn += RvLocator.ImageFormat.MASK.getSuffix();
		else if (imageType.getMode() == RvLocator.ImageMode.GRAY)
			fn += RvLocator.ImageFormat.GRAY.getSuffix();
		if (imageType.getCanvasDim() == CanvasDimensions.Z)
			fn += CanvasDimensions.Z.getSuffix();
		return path.resolve(fn + RvUtilImage.extJPG());
	}

	protected boolean isOverwritable(LocImageType locImageType) {
		// Writing is refused only when the pack is read-only and the locator also forbids
		// overwriting this type.
		if( isReadOnly() &&  !getLocator().isOverwritable(locImageType) ) 
			return false;
		else
			return true;
	}


	public ImageResource saveImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext) {
		return saveImage(type, imgOrig, ext, true);
	}

	public ImageResource saveImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext, boolean bCache) {
		Rvlog.logger.info("Saving resource {} as {}", type, ext);
		// The image is first adapted by LocatorHelper to the type and extension, which are what
		// decide the size and colour layout written to disk.
		BufferedImage imResized = LocatorHelper.createImage(type, imgOrig, ext);
		return saveResource(type, imResized, ext, bCache);
	}




	public void generateZZ2forLocator(@Nullable BufferedImage imgDB){
		try {
			// Without an image from the caller, the high-resolution depth buffer is loaded
			// synchronously.
			if(imgDB == null)
				imgDB = getResource(LocImageType.HIGH_RES_DEPTH).tryToLoadNow();
			if(imgDB != null) {
				// Buffers 4096 pixels wide or less are left alone, and no Z or Z2 is written.
				if (imgDB.getWidth() <= 4096) {
					Rvlog.logger.info("DB img is already small : "+imgDB.getWidth());
					return;
				}
				// Z is derived from the full buffer through saveImage, and Z2 is then derived from
				// the Z image loaded back from its resource, so Z2 is resized from Z rather than
				// from the full buffer.
				ImageResource resDestZ = saveImage(LocImageType.Z_RES_DEPTH, imgDB, ImageFileExt.PNG);
				saveImage(LocImageType.Z2_RES_DEPTH, resDestZ.tryToLoadNow(), ImageFileExt.PNG);
			} else
				Rvlog.logger.info("HIGH_RES_DEPTH doesn't exist");

		} catch (Exception e) {
			// Any failure in loading or saving is logged and not rethrown.
			Rvlog.logger.error("error writing HIGH_RES_DEPTH : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}




	/**
	 * Makes a new image mask for the given image type.
	 *
	 * @param img			image upon which to apply alpha channels
	 * @param typeSource	the source color type to generate the mask for. Will call setMask on it.
	 * @param ext			extension to use for saving the image to disk
	 *
	 * @return the masked image
	 */
	BufferedImage doMask(LocImageType typeSource, @NotNull BufferedImage img, ImageFileExt ext) {

		// The mask type keeps the source's mode and canvas and differs only by the mask flag.
		LocImageType typeMask = typeSource.setMask(true);

		BufferedImage imgMasked = createImageMask(typeMask, img, ext);
		ImageResource  handle = saveResource(typeMask, imgMasked, ext); 

		// The masked image is returned even when the save was refused, because saveResource
		// returns the handle in that case too.
		return handle == null ? null : imgMasked;
	}

	/**
	 * @param type the mask type to create; must be a mask
	 * @param extPhoto jpg png etc.
	 */
	public BufferedImage createImageMask(LocImageType type, BufferedImage imgSource, ImageFileExt extPhoto) {

		// The depth buffer read is the one with the mask's canvas, in DEPTH mode and without the
		// mask flag, loaded synchronously.
		if(!type.isMask()) throw new IllegalArgumentException("can only create masks");

		RvDepthBufferPano db = getDepthBufferNow(type.setMode(RvLocator.ImageMode.DEPTH).setMask(false));
		
		
		return  createImageMask(type, imgSource, db, extPhoto);
	}

	@Nullable
	public static BufferedImage createImageMask(LocImageType type, @NotNull BufferedImage imgOrig, RvDepthBufferPano db, ImageFileExt extPhoto){


		// Non-ORIG canvases are first resized to that canvas's size, so the mask has the
		// resolution of the requested type.
		CanvasDimensions imgSize = type.getCanvasDim();
		// Resize the image
		if( imgSize != CanvasDimensions.ORIG) {
			imgOrig = RvUtilImage.getResizedImageSmooth(imgOrig,imgSize.getWidthImage(), imgSize.getHeightImage());
		}
		// Apply some color transformations
		if (imgOrig.getType() == BufferedImage.TYPE_INT_ARGB && extPhoto == ImageFileExt.JPG) {
			if( type.getMode() == RvLocator.ImageMode.GRAY)
				imgOrig = LocatorHelper.createImage(type.setMode(RvLocator.ImageMode.GRAY), imgOrig, extPhoto);
			else
				imgOrig = RvUtilImage.convertToRGB(imgOrig);
		}
		// Create mask
		return createImageMask( imgOrig, db);

	}



	public BufferedImage createImageMask(LocImageType type, BufferedImage imgSource) {
		return createImageMask(type, imgSource, EXT_DEFAULT);
	}

	/**
	 * Create a mask for the given resolution.
	 *
	 * @param db, the db image which gives the intersection
	 * @param imgSource: the image of the resolution that will be used to determine the mask
	 */
	@Nullable
	protected static BufferedImage createImageMask(@Nullable BufferedImage imgSource, @Nullable RvDepthBufferPano db) {

		// Either input being null is logged and returns null, which saveImageMask reports as a
		// failure.
		if (db == null || imgSource == null){
			Rvlog.logger.error("createImageMask had null input! {}, {}", imgSource, db);
			return null;
		}
		int outWidth = imgSource.getWidth();
		int outHeight = imgSource.getHeight();

		//Define an array telling which points has to be keep. Others will be set to the mask color
		BitSet exisitingPoints = new BitSet(outWidth*outHeight);

		// A single pixel object is reused for every read from the depth buffer.
		RvDepthPixel p = new RvDepthPixel(db.version(),
				0.0);
		int depthWidth = db.getWidth();
		int depthHeight = db.getHeight();
		for (int irow = 0; irow < depthHeight ; irow++) {
			for (int icol = 0; icol < depthWidth ; icol++) {
				db.getPixel(icol, irow, p);
				// Only pixels whose quality passes the pickable filter mark output pixels as kept;
				// every other output pixel ends up with the mask colour.
				if (RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality.filter(p.getPointQuality())) {
					// The sub-pixel offsets are added to the pixel index before normalising, so
					// depth and output images of different sizes line up.
					double fCol = (p.getCA()+icol)/depthWidth; // ColA between 0 and 1
					double fRow = (p.getRA()+irow)/depthHeight;

					// Each kept depth pixel marks a 3x3 block in the output. Columns wrap around
					// the 360 image, while rows are clipped at the top and bottom edges; e.g. with
					// outWidth 1000 and c 0, cm1 is 999 and cp1 is 1.
					int c = (int) (fCol*outWidth);
					int cm1 = (c+outWidth-1)%outWidth;
					int cp1 = (c+1)%outWidth;
					int r = (int) (fRow*outHeight);
					int rm1 = r-1;
					int rp1 = r+1;
					if (rm1 >= 0) {
						exisitingPoints.set(rm1*outWidth+cm1);
						exisitingPoints.set(rm1*outWidth+c);
						exisitingPoints.set(rm1*outWidth+cp1);
					}
					exisitingPoints.set(r*outWidth+cm1);
					exisitingPoints.set(r*outWidth+c);
					exisitingPoints.set(r*outWidth+cp1);
					if (rp1 < outHeight) {
						exisitingPoints.set(rp1*outWidth+cm1);
						exisitingPoints.set(rp1*outWidth+c);
						exisitingPoints.set(rp1*outWidth+cp1);
					}

				}
			}
		}

		// Opaque white fills every output pixel that no depth point marked.
		int colorMask = 0xFFFFFFFF;

		// The output is built one row at a time, keeping source pixels whose bit is set and
		// overwriting the others.
		int[] data = new int[outWidth] ;
		// The output has the same type as the source, so the alpha handling chosen above carries
		// through to the saved mask.
		BufferedImage out = new BufferedImage(outWidth, outHeight, imgSource.getType());
		for (int irow = 0; irow < outHeight; irow++) {
			imgSource.getRGB(0, irow, outWidth, 1, data, 0, outWidth);
			int startIdx = irow*outWidth;
			for (int icol = 0; icol < outWidth; icol++) {
				if(!exisitingPoints.get(startIdx+icol)) data[icol] = colorMask;
			}
			out.setRGB(0, irow, outWidth, 1, data, 0, outWidth);
		}

		return out;

	}



	/**
	 * @return true if the images were properly written.
	 * @throws IOException
	 */
	public boolean saveImageMask(LocImageType type, BufferedImage imgOrig, RvDepthBufferPano db, ImageFileExt extPhoto, boolean bCache) throws IOException {

		// The mask is resized and its colours adjusted for the type before the save.
		BufferedImage imOutput = createImageMask(type, imgOrig, db, extPhoto);
		if(imOutput == null) {
			Rvlog.logger.error("Could not generate: "+type);
			return false;
		}
		else {
			ImageResource res = saveResource(type, imOutput, extPhoto, bCache); 
			// Success means the resource exists after the save, which a refused write or a
			// previously existing file can also produce.
			return res.exists();
		}
	}

	public boolean generateMaskImages(@NotNull IRvNotifProgress notif, BufferedImage imgRGBA, RvDepthBufferPano db, ImageFileExt extPhoto, @NotNull AtomicInteger prog, float totalImages,@NotNull AtomicInteger iRunning, boolean bCache) throws IOException {


		// Nothing is written unless the default depth format is FORMAT_V1.
		if(RvDepthBuffer.defaultDepthBufferFormat != RvDepthBuffer.DepthBufferVersion.FORMAT_V1) {
			return false; // Only handle FORMAT_V1
		}


		// Full_res Colored
		saveImageMask(LocImageType.HIGH_RES_COLOR_MASK, imgRGBA, db, extPhoto, bCache);
		// Progress is the shared counter over the total, e.g. a counter going from 3 to 4 with 8
		// images reports 0.5.
		notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog );
		// Work continues only while the shared running state equals 2; any other value stops
		// before the next mask.
		if(iRunning.get() != 2) return false;

		// Middle_res Colored
		saveImageMask(LocImageType.Z_RES_COLOR_MASK, imgRGBA, db, extPhoto, bCache);
		notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog );
		if (iRunning.get() != 2) return false;

		// Full_res GrayScale
		saveImageMask(LocImageType.HIGH_RES_BW_MASK, imgRGBA, db,  extPhoto, bCache);
		notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog );
		if (iRunning.get() != 2) return false;


		// Middle_res GrayScale
		saveImageMask(LocImageType.Z_RES_BW_MASK, imgRGBA, db, extPhoto, bCache);
		notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
		return true;
	}

	@Override
	public long getSizeOfTypeUncompressed(LocImageType type) {
		// Reports the resource's size in RAM without loading it.
		ImageResource depth = getResource(type, CacheOperation.NONE);
		return depth.sizeInRAM();
	}

	public final long getSizeUncompressed(LocImageType...aTypes) {
		// With no types given, the default Z-resolution types are summed.
		return Stream.of(defaultIfEmpty(aTypes)).mapToLong(this::getSizeOfTypeUncompressed).sum();
	}

	private LocImageType[] defaultIfEmpty(LocImageType...aTypes) {
		// A null or empty array is replaced by the shared default types.
		if(RvUtil.isNullOrEmpty(aTypes)) {
			aTypes = DEFAULT_LOC_TYPES;
		}

		return aTypes;
	}

	public final long getSizeFiles(LocImageType...aTypes) {
		return Stream.of(defaultIfEmpty(aTypes)).mapToLong(this::getFileSizeOfType).sum();
	}

	public long getFileSizeOfType(LocImageType type) {

		// Types without an existing resource count as zero bytes.
		ImageResource res = getResource(type, CacheOperation.NONE);
		if(res.exists()) {
			return res.getFileSize();
		}
		else
			return 0;
	}


	/**
	 * Flattens the scrubber cloud onto the alpha channel of the depth buffer and regenerates the derived images.
	 * @return true if the depth buffer was overwritten.
	 */
	public boolean overwriteImageQuality( Path scrubberRootPath, String scrubberSuffix, Consumer<String> callbackTextOut, int iBackup, float fBrushRadius) {

		// The depth buffer read and later overwritten is the file behind the high-resolution depth
		// resource, and the scrubber cloud is expected as locator name + suffix + .e57 in the
		// given folder.
		Path filePath = getExistingImagePath(LocImageType.HIGH_RES_DEPTH);
		Path scrubberPath = scrubberRootPath.resolve(getLocator().getName()+scrubberSuffix+".e57");

		String sFilePathNoExt = IRvFileExt.removeExt(filePath.toString());
		File fileDepthBuffer = filePath.toFile();
		String strExt = ImageFileExt.PNG.getDotExt();


		File fileScrubber = scrubberPath.toFile();

		String sError = "";

		BufferedImage imgDepthBuffer;



		try {

			// With iBackup above zero, a copy named with the _NOF suffix is ensured before
			// anything is read, so the unfiltered buffer survives the overwrite.
			if (iBackup > 0) {
				File copyName = new File (sFilePathNoExt + "_NOF" + strExt);
				RvUtilFile.ensureBackupExists(iBackup, fileDepthBuffer, copyName, callbackTextOut);
			}
			callbackTextOut.accept("Reading " + fileDepthBuffer.toString() + " ...");
			// ImageIO reads the file directly, bypassing the resource cache.
			imgDepthBuffer = ImageIO.read(fileDepthBuffer);
		} catch (Exception ex) {
			callbackTextOut.accept("ERROR: Failed to backup or load:");
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}

		E57Reader reader;


		try {

			callbackTextOut.accept("Reading scrubber: " + fileScrubber);

			// Errors while opening the E57 are reported through the callback and stop the method
			// before anything is written.
			reader = E57Reader.initReader(fileScrubber, true);
			reader.getDefaultPointsProto();

		} catch (Exception ex) {
			sError = "Failed to read scrubber file: " + fileScrubber;
			callbackTextOut.accept(sError);
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;

		}


		try {
			Collection<E57Reader.PointsPrototype> protoList = reader.getAllPointsProto();

			// Only clouds with exactly one prototype are accepted.
			if(protoList.size() != 1) {
				callbackTextOut.accept("Attempting to load an E57 with more than just 1 proto: "+protoList.size());
				return false;
			}

			// The same chunk size is given to the reader and to the GPU overwrite so both process
			// the cloud in matching chunks.
			final int iChunkSize = 1000000;

			IRvSpatialIndexingProvider indProvider = E57Converter.initReader(reader, s -> 0, iChunkSize);



			callbackTextOut.accept("Applying scrubber (flattening cloud) onto depth buffer...");


			// Converted to ARGB so the buffer has an alpha channel to receive the point quality.
			imgDepthBuffer = RvUtilImage.convertToARGB(imgDepthBuffer);
			// Points of the cloud set the alpha of the pixels they cover to the CLEANED quality,
			// within the brush radius.
			if( !RvUtilImage.overwriteOneChannelGPU(imgDepthBuffer, indProvider, iChunkSize, RvUtilImage.CHANNEL.ALPHA, RvDepthBuffer.DepthBufferPointQuality.CLEANED, fBrushRadius) ) {
				callbackTextOut.accept("Failed to overwrite buffer with points.");
				return false;
			}



			// Last step: save the overwritten buffer
			callbackTextOut.accept("Saving " + filePath);
			// The overwritten buffer replaces the original file, after which the Z and Z2 buffers
			// are rebuilt from it.
			RvUtilImage.saveImage(imgDepthBuffer, filePath, ImageFileExt.PNG);

			// Now we can update Z and Z2!
			callbackTextOut.accept("  Generating Z and Z2...");
			generateZZ2forLocator(imgDepthBuffer);
			RvDepthBufferPano db = RvDepthBufferPano.create(imgDepthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
			// Masks are regenerated from the new buffer, each first backed up with the _NOF
			// suffix.
			updateMaskImages(db, ImageFileExt.JPG, "_NOF");



			return true;


		} catch (Exception ex) {
			sError = "DBCleaner: Failed to save ouput.";
			callbackTextOut.accept(sError);
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}

	}

	@Override
	public ImageResource getResource(LocatorSourceDescriptor desc) {
		// Resolves the resource for the given descriptor directly through the manager.
		return m_manager.getImage(desc);


	}



	public final Stream<LocatorSourceDescriptor> existingDescriptors(LocImageType forType) {
		// Keeps only descriptors whose backing stream exists.
		return descriptors(forType).filter(this::backingExists);
	}

	public Stream<LocatorSourceDescriptor> streamResourceDescriptors() {
		// Gathers the existing descriptors of every view type into one stream.
		return LocImageType.streamViews().flatMap(this::existingDescriptors);
	}



	@Override
	public StreamResource obtain(ResourceManager manager, LocImageType type, Object...params) {
		// Requests coming from another manager are answered by the null source with an
		// explanation.
		if (manager != m_manager) {
			return ISource.NULL_SOURCE.obtain(manager, "locator can only work with its own manager");
		}

		// The source is created on first use, as stated in the constructor's note.
		if (!hasSource()) {
			createSource(null);
		}
		return getOrCreateSource().obtain(manager, type, params);
	}
	/** @return true if the folder of all resources of this locator are accessible
	 *  to the current user to be written to
	 */
	public boolean ensureWriteable() {
		Path imPath = getPath();
		// Creates the pack folder if needed; the result tells whether it exists afterwards.
		return RvUtilFile.ensureFolderExists(imPath);
	}

	@Override
	@Deprecated
	public int getFullResoImageWidth() {

		int imageWidth = 0;
		// UHD width is computed from the parameters, with no file read; other locators use the
		// width of the full-resolution black-and-white resource, margins included.
		if( getLocator().isUHD()) {
			imageWidth = (UHD_IMAGE_BLOCK_SIZE-2*getParams().imageMargin())*getParams().getNumCols();
		}
		else
		{
			ImageResource res = getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE);
			int imageWidthIncludingMargin = res.getWidth();
			imageWidth = imageWidthIncludingMargin;
		}
		return imageWidth;
	}

	public boolean applyRotationToImages() {
		try {
			double imageDeltaRotation = getLocator().imageDeltaRotation();
			// Negative angles are wrapped into [0, 2π), so the fraction stays between 0 and 1;
			// e.g. -π/2 becomes 3π/2, a fraction of 0.75.
			if( imageDeltaRotation < 0 )
				imageDeltaRotation = 2 * Math.PI + imageDeltaRotation;
			double rotationPercentage = imageDeltaRotation / (2*Math.PI);
			applyRotationToImages(rotationPercentage, getLocatorName());
			return true;				
		} catch (IOException e) {
			Rvlog.logger.error("error in correctImages for locator " + getLocatorName());
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Rotates the full-resolution colour, black-and-white and depth images horizontally by the
	 * given fraction and writes them back. It then rebuilds Z and Z2 from the rotated depth
	 * buffer, then the four masks from the rotated images, and finally the Z colour and Z
	 * black-and-white images by stepwise halving.
	 */
	protected boolean applyRotationToImages(double rotationPercentBetween0and1, String sName ) throws IOException {
		// Mask will be at the end
		LocImageType[] listMasks = {
				LocImageType.HIGH_RES_COLOR_MASK,
				LocImageType.Z_RES_COLOR_MASK,
				LocImageType.HIGH_RES_BW_MASK,
				LocImageType.Z_RES_BW_MASK
		};
		ImageFileExt imgType = ImageFileExt.JPG;

		File fileColorDest = generateImagePath(LocImageType.HIGH_RES_COLOR, imgType).toFile();
		File fileBWDest = generateImagePath(LocImageType.HIGH_RES_BW, imgType).toFile();

		File fileDBDest = generateImagePath(LocImageType.HIGH_RES_DEPTH, ImageFileExt.PNG).toFile();

		// All three sources are loaded synchronously and stay owned by this pack; each missing
		// image is skipped in the steps below.
		BufferedImage imageColor_Orig = getImageNow(LocImageType.HIGH_RES_COLOR);   
		BufferedImage imageBW_Orig = getImageNow(LocImageType.HIGH_RES_BW);  
		
		BufferedImage imageDB_Orig = getImageNow(LocImageType.HIGH_RES_DEPTH);	
		
		BufferedImage imageColor_Rotate = null;
		BufferedImage imageBW_Rotate = null;
		BufferedImage imageDB_Rotate = null;

		if( imageColor_Orig != null)
			imageColor_Rotate = RvUtilImage.createRotatedImageAtPosition(imageColor_Orig, rotationPercentBetween0and1);
		if( imageBW_Orig != null)
			imageBW_Rotate = RvUtilImage.createRotatedImageAtPosition(imageBW_Orig, rotationPercentBetween0and1);
		if( imageDB_Orig != null)
			imageDB_Rotate = RvUtilImage.createRotatedImageAtPosition(imageDB_Orig, rotationPercentBetween0and1);
		
		if( imageColor_Rotate != null)
			RvUtilImage.saveImage(imageColor_Rotate, fileColorDest, imgType);
		if( imageBW_Rotate != null)
			RvUtilImage.saveImage(imageBW_Rotate, fileBWDest, imgType);
		if( imageDB_Rotate != null) {
			RvUtilImage.saveImage(imageDB_Rotate, fileDBDest, ImageFileExt.PNG);
			// Z and Z2 are rebuilt only when a rotated depth buffer was written.
			generateZZ2forLocator( imageDB_Rotate );
		}
		

		BufferedImage image;

		BufferedImage srcImage;
		
		for(LocImageType type : listMasks) {
			
			// Gray masks come from the rotated black-and-white image and colour masks from the
			// rotated colour image; masks whose source is missing are skipped.
			srcImage = type.getMode() == RvLocator.ImageMode.GRAY ? imageBW_Rotate : imageColor_Rotate;
			if( srcImage != null ) {
				// The two-argument form reads the depth buffer of the mask's canvas synchronously,
				// then builds the mask against it.
				image = createImageMask(type,srcImage);
				Path pathExisting = getExistingImagePath(type);
				File dest = (pathExisting != null ? pathExisting : generateImagePath(type, imgType)).toFile();
				// The extension is taken from the existing file name, so each mask keeps its
				// current format on disk; a missing mask is written as the images are.
				if( RvUtilImage.saveImage(image, dest, ImageFileExt.find(dest)) == false ){
					// A failed mask write aborts the rest of the method with an IOException.
					throw new IOException("couldn't save "+  dest.toString());
				}
			}  
		}

		if(imageColor_Rotate != null) {
			fileColorDest = generateImagePath(LocImageType.Z_RES_COLOR, imgType).toFile();
			// Images wider than 8192 are first reduced to 8192x4096; the size is then halved twice
			// to reach 2048x1024, so each resize step shrinks by at most half.
			if(imageColor_Rotate.getWidth() > 8192) {
				imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 8192, 4096);
			}
			imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 4096, 2048);
			imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 2048, 1024);
			RvUtilImage.saveImage(imageColor_Rotate,fileColorDest, imgType);
		} else
			Rvlog.logger.error("no color for locator {}", sName);

		if(imageBW_Rotate != null) {
			fileBWDest = generateImagePath(LocImageType.Z_RES_BW, imgType).toFile();
			if(imageBW_Rotate.getWidth() > 8192) {
				imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 8192, 4096);
			}
			imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 4096, 2048);
			imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 2048, 1024);
			RvUtilImage.saveImage(imageBW_Rotate,fileBWDest, imgType);
		} else
			Rvlog.logger.error("no B&W for locator {}",sName);

		Rvlog.logger.info("Rotation done for locator {}", sName);
		return true;
	}


	public boolean updateMaskImages( ) throws IOException {
		// Works from the best existing depth buffer (ORIG, then Z, then Z2) and writes JPG masks
		// with no backup.
		ImageResource res = getBestDepthBufferRes(false);
		if( res == null)
			return false;
		RvDepthBufferPano db = RvDepthBufferPano.create( res.tryToLoadNow(), RvDepthBuffer.defaultDepthBufferFormat );
		if( db == null)
			return false;
		if( updateMaskImages(db, ImageFileExt.JPG, null) )
			return true;
		return false;
	}

	/**
	 *
	 * @param db
	 * @param extPhoto
	 * @param sBackupSuffix if null, no backup will be done.
	 * @return
	 * @throws IOException
	 */
	public boolean updateMaskImages(RvDepthBufferPano db, ImageFileExt extPhoto, String sBackupSuffix ) throws IOException {

		// Only FORMAT_V1 is handled, as in generateMaskImages.
		if(RvDepthBuffer.defaultDepthBufferFormat != RvDepthBuffer.DepthBufferVersion.FORMAT_V1) {
			return false; // Only handle FORMAT_V1
		}

		BufferedImage imageColor, imageBW;
		ImageResource resColor = getResource(LocImageType.HIGH_RES_COLOR);
		// Sources are loaded only if they exist; one missing source still lets the masks of the
		// other mode be built.
		imageColor = resColor.exists() ? resColor.tryToLoadNow() : null;
		ImageResource resBW = getResource(LocImageType.HIGH_RES_BW);
		imageBW = resBW.exists() ? resBW.tryToLoadNow() : null;


		// Mask will be at the end:
		if( imageBW == null && imageColor == null ) {
			Rvlog.logger.error("couldn't create masks, both BW and color source are missing");
			return false;
		}
		LocImageType[] listMasks = {
				LocImageType.HIGH_RES_COLOR_MASK,
				LocImageType.Z_RES_COLOR_MASK,
				LocImageType.HIGH_RES_BW_MASK,
				LocImageType.Z_RES_BW_MASK
		};

		for(LocImageType type : listMasks) {

			// With a non-empty suffix, each mask file is backed up before it is overwritten.
			if(!RvUtil.isNullOrEmpty(sBackupSuffix)) {
				ensureBackupExists(type, extPhoto, sBackupSuffix);
			}

			// A mask is built only when its source for that mode was loaded; masks in any other
			// mode are skipped.
			if( ( type.getMode() == RvLocator.ImageMode.GRAY && imageBW != null ) 
					|| ( type.getMode() == RvLocator.ImageMode.COLOR && imageColor != null ) ) {

				BufferedImage srcImage = type.getMode() == RvLocator.ImageMode.GRAY ? imageBW : imageColor;


				if( srcImage != null ) {
					// A failed mask is logged and the loop moves on, so the method still returns
					// true.
					if( saveImageMask(type, srcImage, db, extPhoto,true) == false ){
						Rvlog.logger.error("could not create mask for type {} for locator {}", type, getLocatorName());
					}
				} else {
					Rvlog.logger.error("couldn't load {} for locator : {}", type, getLocatorName());
				}
			}
		}
		Rvlog.logger.info("Updated mask Image done for locator {}", getLocatorName());
		return true;
	}

	private void ensureBackupExists(LocImageType type, ImageFileExt extPhoto, String sBackupSuffix) throws IOException {
		// The backup lives in getPath under the type's name with the suffix, and a single backup
		// is ensured.
		String sBackupName = getParams().generateImageFileName(type, sBackupSuffix, extPhoto);
		File fileOrig = generateImagePath(type, extPhoto).toFile();
		File fileBackup = getPath().resolve(sBackupName).toFile();
		RvUtilFile.ensureBackupExists(1, fileOrig, fileBackup, null);
	}


	public void correctImages( ) throws IOException {

		final ImageFileExt extImg = ImageFileExt.JPG;

		// One garbage-linked owner holds both full-resolution images, so the data stays loaded
		// through the mask update and the Z images that follow.
		IOwner<Object> owner = IOwner.garbageLinked(extImg);
		ImageResource resColorOrig = getResource(LocImageType.HIGH_RES_COLOR).addOwner(owner);


		ImageResource resGrayOrig = getResource(LocImageType.HIGH_RES_BW).addOwner(owner);

		// Masks are regenerated before the Z images are rewritten.
		updateMaskImages( );



		if( resColorOrig.exists() ) {
			saveImage(LocImageType.Z_RES_COLOR, resColorOrig.tryToLoadNow(), extImg);
		} else
			Rvlog.logger.error("no color for locator {}", getLocatorName());
		// Each image is released from the owner once its Z version is written, whether or not it
		// existed.
		resColorOrig.freeFrom(owner);		
		
		if( resGrayOrig.exists() ) {
			saveImage(LocImageType.Z_RES_BW, resGrayOrig.tryToLoadNow(), extImg);
		} else
			Rvlog.logger.error("no B&W for locator {}",getLocatorName());
		resGrayOrig.freeFrom(owner);


	}


	/** if the depth buffer is not available a default minimum is reported
	 * @return latitude in radians of the lowest pixel of the 360 photo (when it is an HDRI - with a value as 0 on the bottom of the pano's sphere
	 */
	double getLattitudeMinAngleRadian(final LocImageType type) {
		// The default lower limit is -π/2.5, about -1.257 rad.
		double lattitudeMinAngleInRadian = -Math.PI/2.5;

		// A user-defined limit takes precedence and is returned without looking at any image.
		if(getParams().isLimitLattitudeUserDefined()) {
			return getParams().getLimitLattitude();
		}

		/*  if the image is not yet loaded, accept the default value of -Math.PI/2.5 */
		BufferedImage imgPanoLR = getResource(type.setDim(CanvasDimensions.Z)).getIfReady();
		if (imgPanoLR == null){
			return lattitudeMinAngleInRadian;
		}
		lattitudeMinAngleInRadian = calculateLimitLattitudeAngleRadian(imgPanoLR);
		if( Double.isNaN(lattitudeMinAngleInRadian) ) {
			lattitudeMinAngleInRadian = getParams().getLimitLattitude();
		} else {
			// A computed value is clamped to [-π/2.5, -π/4] and stored as user-defined, so later
			// calls return it directly; e.g. -1.5 becomes -1.257, and -0.5 becomes -0.785.
			lattitudeMinAngleInRadian = Math.min(lattitudeMinAngleInRadian, -Math.PI/4);
			lattitudeMinAngleInRadian = Math.max(lattitudeMinAngleInRadian, -Math.PI/2.5);
			getParams().setUserDefinedLimitLatitude(lattitudeMinAngleInRadian);
		}
		return lattitudeMinAngleInRadian;
	}

	public String inspect() {

		final StringBuilder str = new StringBuilder();

		// Lists each type whose resource is not null, with one line per type in walk order.
		walkResources(locImageType -> {
			ImageResource res = getResource(locImageType);
			if(res != null) {
				str
				.append(locImageType)
				.append("\t")
				.append(res.toString())
				.append("\n");
			}
			return true;
		});
		return str.toString();
	}

	/**
	 * Finds the color (or gray) of the closest opaque (or depth) pixel in a given direction.
	 * This method is used as for a data source not representing points, to find the color of a 3D coordinate.
	 *
	 * @param rayDirection  the ray direction, as a unit vector coming from the locator's center in world coordinates.
	 * @param insideVolumes
	 * @param intersectMode	 whether points must be out  of the volumes or inside of it
	 * @param outsideVolumes implied outer boundary volume
	 * @param layerPredicate a predicate to filter the record
	 * @return the stored information if found or <code>null</code> if nothing was found.
	 */
	@Override
	@Nullable
	public IRvMutableSpatialIndexingRecord getRecord(Vectors.Vector3d rayDirection, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		// Precise picking uses the best ready depth buffer and the full-resolution images;
		// otherwise the picking depth type and the Z images are used.
		boolean bPrecisePicking = RvGraphicalSettings.isPrecisePicking();
		final RvDepthBufferPano db = bPrecisePicking ? getBestDepthBufferNow(true) : getDepthBufferNow(LocImageType.getDepthPicking());
		if (db == null) {
			Rvlog.logger.error("Depth resource not available!");
			return null;
		}

		Matrices.Mat4d matDataToDepth = getLocator().matDataToDepth();
		Matrices.Mat4d matDepthToData = getLocator().matDepthToData();
		
		// Take the larger bitmap if available (full resolution to make sure the image matches the DB
		ImageResource colorBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_COLOR : LocImageType.Z_RES_COLOR);
		BufferedImage srcImgBuffer = colorBuffer.getIfReady();
		if (srcImgBuffer == null) {
			ImageResource intensityBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_BW : LocImageType.Z_RES_BW);
			srcImgBuffer = intensityBuffer.getIfReady();
		}

		// The ray is copied so the transform to depth space does not change the caller's vector.
		Vectors.Vector3d dirLocal = new Vectors.Vector3d(rayDirection);

		if(matDataToDepth != null)
			matDataToDepth.transform(dirLocal);

		int depthW = db.getWidth();
		int depthH = db.getHeight();

		// Calculate coordinate on depth buffer
		Points.Point2d sphericalCoord = getLocator().getSphericalCoordinates(dirLocal, 0);
		// Get square angle in the spherical or pano image
		Points.Point2d depthBufferCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoord, depthW, depthH);
		// The fractional pixel position is truncated to the depth pixel that holds it.
		int iColDB = (int) depthBufferCoord.x;
		int iRowDB = (int) depthBufferCoord.y;

		// Browse pixels which could match the coordinates on depth buffer
		List<Points.Point3d> pointsFoundInThatDirection = db.getPoints(matDepthToData, iColDB, iRowDB, RvAppState.getCurrent().getCurrentRequestedPointQuality());

		if (RvUtil.isNullOrEmpty(pointsFoundInThatDirection)) {
			return null; // nothing to do.
		}

		java.util.function.Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideVolumes, outsideVolumes, intersectMode, layerPredicate, null);


		if(pointPredicate != null) {
			Rvlog.logger.debug("WARNING : predicate is not being processed yet");
		}
			
		// Among the candidates, the point angularly closest to the ray from the locator centre is
		// the one kept.
		Points.Point3d closestPointToAxis = RvUtilPointCloud.getAngularClosestPoint(pointsFoundInThatDirection,getLocator().getRelatedProject(), getLocator().getCenter(), RvUtilGeom.additionne(getLocator().getCenter(),rayDirection), getLocator().getRelatedProject());

		if(closestPointToAxis == null) return null;



		int argbToConsider = 0; // Transparent
		if (srcImgBuffer != null) {

			// The colour is sampled along the direction to the chosen point rather than the
			// original ray, so the colour matches the point that was returned.
			Vectors.Vector3d closestPointDirLocal = RvUtilGeom.vecteurUnitaire(getLocator().getCenter(),closestPointToAxis);
			if( matDataToDepth != null)
				matDataToDepth.transform(closestPointDirLocal);

			Points.Point2d closestPointSphericalCoord = getLocator().getSphericalCoordinates(closestPointDirLocal, 0);
			//Get image color ARGB value to apply on the point:
			int panoW = srcImgBuffer.getWidth();
			int panoH = srcImgBuffer.getHeight();
			Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(closestPointSphericalCoord, panoW, panoH);



			// The modulo keeps a coordinate equal to the width or height on the image by wrapping
			// it to 0.
			argbToConsider = srcImgBuffer.getRGB(((int) imageCoord.x) % panoW, ((int) imageCoord.y) % panoH); 
		}

		IRvMutableSpatialIndexingRecord closestRecord = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
		closestRecord.setCoord(closestPointToAxis);
		closestRecord.setColorRGB(argbToConsider);
		return closestRecord;
	}

	/**
	 * Same image choice as getRecord, but the ray is used as given, with no data-to-depth
	 * transform, and 0 is returned when no image is in RAM.
	 */
	public int getRGB(Vectors.Vector3d rayDirection, boolean bPrecisePicking) {
		// Take the larger bitmap if available (full resolution to make sure the image matches the DB
		ImageResource colorBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_COLOR : LocImageType.Z_RES_COLOR);
		BufferedImage srcImgBuffer = colorBuffer.getIfReady();
		if (srcImgBuffer == null) {
			ImageResource intensityBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_BW : LocImageType.Z_RES_BW);
			srcImgBuffer = intensityBuffer.getIfReady();
		}

		if(srcImgBuffer == null) return 0;


		//Calculate spherical coordinates of the direction
		Points.Point2d closestPointSphericalCoord = getLocator().getSphericalCoordinates(rayDirection, 0);

		int panoW = srcImgBuffer.getWidth();
		int panoH = srcImgBuffer.getHeight();
		//Calculate coordinate on the image
		Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(closestPointSphericalCoord, panoW, panoH);

		int argbToConsider = srcImgBuffer.getRGB(((int) imageCoord.x) % panoW, ((int) imageCoord.y) % panoH); 

		return argbToConsider;
	}



	@Override
	public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
		// Loads the given type synchronously; a null image makes the static overload throw.
		BufferedImage imgPano = getImageNow(bestImageTypeByMode);	
		return calculateLimitLattitudeAngleRadian(imgPano);
	}


	/**
	 * Scans rows from the bottom up and stops at the first row where more than 20% of pixels have
	 * a channel of 6 or more. That row plus one is the useful height; e.g. with H 1000, W 2000 and
	 * row 899 the first with over 400 such pixels, Hutil is 900. When no row qualifies, Hutil
	 * stays H.
	 */
	private static double calculateLimitLattitudeAngleRadian(BufferedImage imgPano) {
		if( imgPano == null)
			throw new IllegalArgumentException("input image buffer is null!");

		double lattitudeMinAngleRadian = -Math.PI/2.5;

		//	Hauteur de l'image, car le point le plus haut a y=0. 
		int W = imgPano.getWidth(); int H = imgPano.getHeight();
		int Hutil = H;
		boolean bStop = false;
		int nbRealInfoPixelsThisRow;
		int rgb, red, green, blue, alpha;
		for (int iRow = H-1; iRow>=0; iRow--){
			nbRealInfoPixelsThisRow = 0;
			for (int iCol = 0; iCol < W; iCol++){
				rgb = imgPano.getRGB(iCol, iRow);
				alpha = ((rgb >> 24) & 0xFF);
				red = ((rgb >> 16) & 0xFF);
				green = ((rgb >> 8) & 0xFF);
				blue = ((rgb >> 0) & 0xFF);
				if((red >= 6) || (green >= 6) || (blue >= 6) ){
					nbRealInfoPixelsThisRow++;
					if( nbRealInfoPixelsThisRow > W*0.2f) {
						bStop = true;
						break;
					}
				}
			}
			if(bStop) {
				Hutil = iRow+1;
				break;
			}
		}

		// The limit is derived by PanoLocParams from the full and useful heights.
		lattitudeMinAngleRadian = PanoLocParams.getLimitLattitude(H, Hutil);

		return lattitudeMinAngleRadian;
	}



	/**
	 * Filters the full-resolution depth buffer with the GPU skim kernel and an optional colour
	 * test, then writes the result under the regular name. The inputs are always the _NOF copies,
	 * so rerunning starts again from the unfiltered files. Afterwards it rebuilds the small depth
	 * buffers and the masks and records tags on the locator.
	 */
	@Override
	public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested, float distanceDeReference, float gradiantRatio, float gradiantThresholdPower, Consumer<String> textAreaLog, RvDepthBuffer.DepthBufferVersion depthBuffVersion, int colMin , int colMax) {

		boolean bSuccess = false;

		String imgDir = getParams().getImageDirectory(); // Not absolute
		Path filename = getPathLocFile();
		// Slice images for the rebuilt masks are written in the image folder next to the locator
		// file.
		Path dirFullIMG = filename.getParent().resolve(imgDir);

		String sName;
		sName= getParams().generateImageFileName(LocImageType.HIGH_RES_DEPTH, "_NOF",  ImageFileExt.PNG);
		Path pathImage = getPath();
		File depthFileNOF = pathImage.resolve(sName).toFile();
		File depthFile ;
		depthFile = generateImagePath(LocImageType.HIGH_RES_DEPTH, ImageFileExt.PNG).toFile();
		// rename 
		if( !depthFileNOF.exists()) {
			// The first run moves the current depth file to its _NOF name; later runs leave that
			// copy alone and read from it.
			depthFile.renameTo(depthFileNOF);
		}

		// Optional
		sName= getParams().generateImageFileName(LocImageType.HIGH_RES_COLOR_MASK, "_NOF",  ImageFileExt.JPG);
		File ColMaskfile_NOF = pathImage.resolve(sName).toFile();
		File ColMaskfile ;
		ColMaskfile = generateImagePath(LocImageType.HIGH_RES_COLOR_MASK, ImageFileExt.JPG).toFile();
		// rename colMask
		if( ColMaskfile.exists() && !ColMaskfile_NOF.exists()) {
			ColMaskfile.renameTo(ColMaskfile_NOF);
		}


		BufferedImage ColMaskBufferNOF = null;

		sName= getParams().generateImageFileName(LocImageType.HIGH_RES_BW_MASK, "_NOF",  ImageFileExt.JPG);
		File fileBWMaskNOF = pathImage.resolve(sName).toFile();		
		File fileBWMask = generateImagePath(LocImageType.HIGH_RES_BW_MASK, ImageFileExt.JPG).toFile();
		// rename 
		if( fileBWMask.exists() && !fileBWMaskNOF.exists()) {
			fileBWMask.renameTo(fileBWMaskNOF);
		}
		BufferedImage BWMaskBufferNOF = null;



		try {
			final String str = "filtering " + getLocator().name() + ": ";
			Rvlog.logger.debug(str);
			if(textAreaLog != null)
				textAreaLog.accept(str);
			long starttimeMilli = Calendar.getInstance().getTimeInMillis();


			BufferedImage imgDepth = ImageIO.read(depthFileNOF);
			BWMaskBufferNOF = ImageIO.read(fileBWMaskNOF);
			// A missing depth or black-and-white mask file is only logged; bSuccess is still
			// false, so the method returns false.
			if ( imgDepth == null || BWMaskBufferNOF == null) {
				if(imgDepth == null) Rvlog.logger.info("depth buffer does not exist ({})", depthFileNOF);
				if(BWMaskBufferNOF == null ) Rvlog.logger.info("Black and White image Mask does not exist ({})", fileBWMaskNOF);
			} else {



				// The raster must hold ints, since its data is copied below through a
				// DataBufferInt cast.
				if(imgDepth.getType() != BufferedImage.TYPE_INT_ARGB) 
					imgDepth = RvUtilImage.convertToARGB(imgDepth);
				// Filtering writes into a clone, so the loaded depth image stays as read.
				BufferedImage resultImgDepth = RvUtilImage.clone(imgDepth);


				if(BWMaskBufferNOF.getType() != BufferedImage.TYPE_INT_ARGB && BWMaskBufferNOF.getType() != BufferedImage.TYPE_INT_RGB) 
					BWMaskBufferNOF = RvUtilImage.convertToRGB(BWMaskBufferNOF);

				if( ColMaskfile_NOF.exists()) {
					ColMaskBufferNOF = ImageIO.read(ColMaskfile_NOF);
					if(ColMaskBufferNOF.getType() != BufferedImage.TYPE_INT_ARGB && ColMaskBufferNOF.getType() != BufferedImage.TYPE_INT_RGB) 
						ColMaskBufferNOF = RvUtilImage.convertToRGB(ColMaskBufferNOF);
				}

				int depthW = imgDepth.getWidth();
				int depthH = imgDepth.getHeight();

				int imageMargin = getParams().imageMargin();
				// Image-side flags are indexed with the black-and-white mask's size, margins
				// included.
				int imageWidthIncludingMargin = BWMaskBufferNOF.getWidth();
				int imageH = BWMaskBufferNOF.getHeight();

				//=============================================================== INITIALIZE GPU ==========================
				RvGPUManager hGPUManager = RvGPUManager.getInstance();
				CLProgram program = hGPUManager.compileProgram("EliminatePoints");
				// A program that fails to compile returns false before any GPU buffer is created.
				if (program == null ) return false;
				bSuccess = true;

				int globalWorkSize; // Must be a multiple of the localWorkgroup size.

				// One int flag per depth pixel and one per mask pixel, filled by the kernel and
				// the colour test.
				RvBuffer<IntBuffer> depthFlags = hGPUManager.createIntBuffer(depthW*depthH, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
				RvBuffer<IntBuffer> imgFlags = hGPUManager.createIntBuffer(imageWidthIncludingMargin*imageH, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
				// the kernel only sets flags, so both start cleared on the device
				hGPUManager.sendBuffer(depthFlags, true);
				hGPUManager.sendBuffer(imgFlags, true);


				//===========================================================================================================================
				//                                               First filtering iteration
				//===========================================================================================================================
				RvBuffer<IntBuffer> depthBuff =  hGPUManager.createIntBuffer(depthW*depthH, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
				DataBufferInt dataBuffInt = (DataBufferInt)(imgDepth.getRaster().getDataBuffer());
				depthBuff.getBuffer().position(0);
				depthBuff.getBuffer().put(dataBuffInt.getData());
				depthBuff.getBuffer().position(0);

				// Launch Iterations
				if( isSkimFilteringRequested) {
					RvKernel kernel = hGPUManager.getKernel("identifiePointsRasants_Col_Row");
					// The global size is adjusted by the manager so it suits the kernel's
					// work-group size.
					globalWorkSize = hGPUManager.correctGlobalSize(kernel, depthW*depthH);

					// one Iteration
					try{
						// Arguments are set in the order the kernel expects, after rewinding the
						// argument index.
						kernel.rewind();

						// First iteration and send buffers----------------------------------------------------------------
						kernel.putArg(depthBuff);
						kernel.putArg(depthFlags);
						kernel.putArg(imgFlags);
						kernel.putArg(depthW);
						kernel.putArg(depthH);
						kernel.putArg(imageWidthIncludingMargin);
						kernel.putArg(imageH);
						kernel.putArg(imageMargin);
						kernel.putArg(gradiantRatio);
						kernel.putArg(gradiantThresholdPower);
						kernel.putArg(distanceDeReference);

						if(hGPUManager.sendBuffer(depthBuff, true)==false)
							throw new Exception("sendBuffer depthBuff failed.");

						// Both flag buffers are read back before the host uses them; a failed
						// transfer is logged and clears bSuccess without stopping the method.
						kernel.runKernel(0, globalWorkSize, 0);
						if(hGPUManager.receiveBuffer(depthFlags, true)==false ||
								hGPUManager.receiveBuffer(imgFlags, true)==false)
							throw new Exception("receiveBuffer depthFlags failed.");

					} catch (Exception e) {
						Rvlog.logger.error("error in GPU Kernel iteration1 : ");
						Rvlog.logger.error(Rvlog.toString(e));
						bSuccess = false;
					}
					//==================== Update the depth based on the flags analysis of iteration1==========================================
					IntBuffer intBuff = depthFlags.getBuffer();
					// Pixels flagged by the first pass are zeroed in the upload buffer, so the
					// second pass sees them as empty; the clone that gets saved is not changed by
					// this.
					for(int ind=0;ind< (depthW*depthH);ind++){
						if( intBuff.get(ind) == 1 ) {
							depthBuff.getBuffer().position(ind);
							depthBuff.getBuffer().put(0); 	// the whole pixel, purity included, is set to 0
						}
					}
					depthBuff.getBuffer().rewind();
					//============= Second iteration ==================================================
					try{
						kernel.rewind();
						kernel.putArg(depthBuff);
						kernel.putArg(depthFlags);
						kernel.putArg(imgFlags);
						kernel.putArg(depthW);
						kernel.putArg(depthH);
						kernel.putArg(imageWidthIncludingMargin);
						kernel.putArg(imageH);
						kernel.putArg(imageMargin);   
						kernel.putArg(gradiantRatio);
						kernel.putArg(gradiantThresholdPower);
						kernel.putArg(distanceDeReference);
						hGPUManager.sendBuffer(depthBuff, true);
						kernel.runKernel(0, globalWorkSize, 0);
						kernel.finish();
						hGPUManager.receiveBuffer(depthFlags, true);
						hGPUManager.receiveBuffer(imgFlags, true);
					} catch (Exception e) {
						Rvlog.logger.error("error in GPU Kernel itération2 : ");
						Rvlog.logger.error(Rvlog.toString(e));
						bSuccess = false;// Iteration FAIL
					}
				}
				//==================================== Analyze position and color values ==========================================
				RvDepthBufferPano db = RvDepthBufferPano.create(resultImgDepth, RvDepthBuffer.defaultDepthBufferFormat);

				Points.Point3d P = new Points.Point3d();

				// Analyse pixel color to know if we want to filter the point:
				int nbpointsFiltered = 0;
				// Colour filtering runs only when the range is narrower than 0..255 and a colour mask
				// exists. A point is
				// flagged when all three channels are below colMin, or all three are above colMax.
				if((colMin > 0 || colMax < 255) && ColMaskBufferNOF != null) { // Only filter if the color filtering is required
					for( int i = 0; i< depthW*depthH; i++) {

						// Get the col row of the pixel (here depth buffer could be a bit larger in width by the margins)
						int iDepthRow = i/depthW;
						int iDepthCol = i-iDepthRow*depthW;
						if( db.getCoordinates(null,iDepthCol,iDepthRow,RvDepthBuffer.DepthBufferPointQuality.octreeFilterPointQuality, P) ) {
							Points.Point2i imgColRow = RvUtilPano.srcColRow2destColRow_Panoramic(iDepthCol,iDepthRow, 0, depthW, imageMargin, imageWidthIncludingMargin);
							int iCol = imgColRow.x;
							int iRow = imgColRow.y;
							int rgb = ColMaskBufferNOF.getRGB(iCol, iRow);
							int red = RvColorHelper.getRed(rgb);
							int green = RvColorHelper.getGreen(rgb);
							int blue = RvColorHelper.getBlue(rgb);
							if( ( red < colMin && green < colMin && blue < colMin) ||
									(  red > colMax && green > colMax && blue > colMax)
									) {
								nbpointsFiltered++;
								depthFlags.getBuffer().position(i);
								depthFlags.getBuffer().put(1); 										
								imgFlags.getBuffer().position(iRow*(imageWidthIncludingMargin)+iCol);
								imgFlags.getBuffer().put(1); 	
							}
						}
					}
				}

				//===============================Apply flags of iteration 1&2 is points with distance===================================
				IntBuffer intBuff = depthFlags.getBuffer();

				int compA, compR, compG, compB;  	// ARGB components
				int depthValueInt = 0;
				for( int i = 0; i< depthW*depthH; i++){

					int iRow = i/depthW;
					int iCol = i-iRow*depthW;

					depthValueInt = resultImgDepth.getRGB(iCol, iRow);

					compA = (depthValueInt >> 24) & 0xFF;
					compR = (depthValueInt >> 16) & 0xFF;
					compG = (depthValueInt >>  8) & 0xFF;
					compB = (depthValueInt >>  0) & 0xFF; 

					// Each pixel's alpha is rewritten to STANDARD, or to SKIM where flagged, for
					// the given format version; the RGB components are kept.
					int compACorr = RvDepthBuffer.DepthBufferPointQuality.STANDARD.getVal(depthBuffVersion);

					if(intBuff.get(i) == 1) { // check the flag filled by the surface filtering from gradient
						compACorr = RvDepthBuffer.DepthBufferPointQuality.SKIM.getVal(depthBuffVersion);
						nbpointsFiltered++;
					}

					resultImgDepth.setRGB(iCol, iRow, (compACorr << 24) | (compR << 16) | (compG << 8) | (compB) );
				}

				// The filtered buffer is written under the regular name, and the smaller depth
				// buffers are derived from the unfiltered clone passed in as db.
				RvUtilImage.saveImage(resultImgDepth, depthFile,ImageFileExt.PNG);
				RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db, getDepthBufferPath(null, RvLocator.ImageFormat.DEPTH, CanvasDimensions.ORIG));

				// Flagged mask pixels are painted red, and the masks are saved along with their Z
				// slices.
				generateMasks( imgFlags, BWMaskBufferNOF, ColMaskBufferNOF, fileBWMask, ColMaskfile, dirFullIMG);


				RvDepthBuffer.DepthBufferVersion depthBufferFormat = getParams().getDepthBufferFormat();
				// A locator without a format is tagged as UNDEFINED for its previous format.
				if( depthBufferFormat == null) 
					depthBufferFormat = RvDepthBuffer.DepthBufferVersion.UNDEFINED;
				getLocator().Update_Locator_Tag("PREVIOUSDEPTHBUFFERFORMAT", depthBufferFormat.toString());
				getLocator().Update_Locator_Tag("DEPTHBUFFERFORMAT", RvDepthBuffer.defaultDepthBufferFormat.toString());

				Date dt = new Date();
				// The filter tag records a timestamp, the count of filtered points and the three
				// gradient parameters.
				String fdt = new SimpleDateFormat ("yyyyMMdd_HHmmss" ).format (dt);
				String details = distanceDeReference + "/"+gradiantRatio  + "/" + gradiantThresholdPower;
				String strFilter = fdt +"; filtered "+nbpointsFiltered + "; ("+details+")";
				getLocator().Update_Locator_Tag("FILTERED_SKIM", strFilter);

				hGPUManager.release();
				final String timeSpanSeconds = RvUtilDate.getTimeSpan_seconds(starttimeMilli);
				Rvlog.logger.info("processed in {}",timeSpanSeconds);
				if(textAreaLog != null )
					textAreaLog.accept(" done in " + timeSpanSeconds);
				return bSuccess ;
			}

		} catch (Throwable e) {
			Rvlog.logger.error("error writing images : ");
			Rvlog.logger.error(Rvlog.toString(e));
			bSuccess = false; // Iteration FAIL
		}   
		return bSuccess ;
	}

	/**
	 * Paints every flagged image pixel pure red in both masks, then saves each mask as JPG at full
	 * size and as Z slices named with the slice prefix plus format suffixes; the colour mask is
	 * optional.
	 */
	private void generateMasks(RvBuffer<IntBuffer> imgFlags, BufferedImage BWMaskBufferNOF, BufferedImage ColMaskBufferNOF, File fileBWMask, File ColMaskfile, Path directory) {

		IntBuffer intBuff = imgFlags.getBuffer();

		int imageH = BWMaskBufferNOF.getHeight();
		int imageWidthIncludingMargin = BWMaskBufferNOF.getWidth();

		int iCol, iRow, ind;
		for(ind=0;ind< (imageWidthIncludingMargin*imageH);ind++){
			iRow = ind/imageWidthIncludingMargin;
			iCol = ind-iRow*imageWidthIncludingMargin;

			if( intBuff.get(ind) == 1 ){
				BWMaskBufferNOF.setRGB(iCol, iRow, 0xFF0000); // PURE RED
				if(ColMaskBufferNOF != null)
					ColMaskBufferNOF.setRGB(iCol, iRow, 0xFF0000); // PURE RED
			}

		}

		final String imagePrefix = getParams().getImageSlicePrefix();

		// re-Save grey mask
		Rvlog.logger.info("Saving BW mask images... ");
		RvUtilImage.saveImage(BWMaskBufferNOF,fileBWMask, ImageFileExt.JPG);
		String prefix = imagePrefix+RvLocator.ImageFormat.GRAY.getSuffix()+RvLocator.ImageFormat.MASK.getSuffix();
		RvUtilImage.createPanoramicImage_Z(BWMaskBufferNOF, directory, prefix, 0);


		if( ColMaskBufferNOF != null) {
			// re-Save color mask
			Rvlog.logger.info("Saving color mask images... ");
			RvUtilImage.saveImage(ColMaskBufferNOF,ColMaskfile, ImageFileExt.JPG);
			prefix = imagePrefix+RvLocator.ImageFormat.COLOR.getSuffix()+RvLocator.ImageFormat.MASK.getSuffix();
			RvUtilImage.createPanoramicImage_Z(ColMaskBufferNOF, directory, prefix, 0);
		}

	} 

	@Override
	public boolean hasDepthBuffer() {
		// The picking depth type is checked first, then the render depth type; either existing is
		// enough.
		ImageResource res = getResource(LocImageType.getDepthPicking(), CacheOperation.NONE);
		if(res != null) {
			if( res.exists()) {
				return true;
			}
		}
		res = getResource(LocImageType.getDepthRender(), CacheOperation.NONE);
		if(res != null) {
			if( res.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the path of the source, or null if there is no source
	 */
	@Override
	@Nullable
	public Path getPath() {
		// Without a source there is no path, so callers resolving against it must handle null.
		return m_source == null ? null : m_source.getPath();
	}

	@Override
	@Deprecated
	@Nullable
	public LocatorSourceDescriptor describe(@Nullable LocImageType locImageType) {
		if(locImageType == null) return null;

		LocatorSourceDescriptor base;
		RvProject project = RvUtil.defaultIfNull(getLocator(), RvLocator::getRelatedProject, null);
		// Projects that act as a locator data source describe the image themselves; every other
		// case uses the superclass description.
		if(project != null && project.isLocatorDataSource()) {
			base = project.describeSource(getLocator(), locImageType);
		} else
			base = super.describe(locImageType);

		// Mipmap types are wrapped further around the base descriptor.
		if(locImageType.isMipMap()) {
			return describeMipMap(locImageType, base);
		}
		return base;
	}

	@Deprecated
	private LocatorSourceDescriptor describeMipMap(@NotNull LocImageType locImageType, @NotNull LocatorSourceDescriptor base) {
		// A single sub-image gets a legacy descriptor carrying its column and row; the multi form
		// is described by the parameters.
		if(locImageType.isMipMapSub()) {

			return new MipmapLegacyDescriptor(
					this,
					base,
					locImageType.col(),
					locImageType.row());
		}
		return getParams().describeMipMap(base);
	}


	@Deprecated
	public ImageDescriptor describeCheckLarge(@Nullable LocImageType locImageType) {

		return describeCheckLarge(locImageType, locImageType.getModeRes());
	}

	@Deprecated
	public ImageDescriptor describeCheckLarge(@Nullable LocImageType locImageType, @NotNull ImageResource.AcceptedMode eMode) {
		// Check-large is decided per type, and the descriptor is created with the given accepted
		// mode.
		boolean bCheckLarge = needsToCheckLarge(locImageType);

		return ImageDescriptor.create(describe(locImageType), eMode, null, bCheckLarge);
	}


	public boolean needsToCheckLarge(@Nullable LocImageType locImageType) {
		// Only ORIG canvases can need the check.
		if(locImageType.getCanvasDim() != CanvasDimensions.ORIG)
			return false;

		RvLocator loc = getLocator(); 
		if(loc == null) return CHECK_LARGE;

		// A non-positive theoretical width means no check; only widths above 32768 need it, e.g.
		// 40000 does and 20000 does not.
		if(loc.theoricDepthBufferWidth() <= 0) return false;
		
		if(loc.theoricDepthBufferWidth() > 32768) return true;

		return false;
	}

	/**
	 * 
	 * @return the descriptors for this request; mipmap sub-images for a multi mipmap of a regular color type.
	 */
	@Override
	@Deprecated
	public Stream<LocatorSourceDescriptor> descriptors(@NotNull LocImageType forType) {

		// A multi mipmap gives one descriptor per block, and only for regular colour types; any
		// other type gives a single descriptor, or none if describe returns null.
		if(forType.isMipMapMulti()) {
			if(forType.isRegularColor()) return mipMaps(forType).filter(Objects::nonNull);
			else
				return Stream.empty();
		} else
			// the first descriptor found for an image type is retrieved.
			// We don't care whether exists or not.
			return Stream.of(describe(forType)).filter(Objects::nonNull);
	}

	@Deprecated
	private Stream<LocatorSourceDescriptor> mipMaps(@NotNull LocImageType forType) {

		// Non-UHD locators have no blocks, so the stream is empty.
		if( !isUHD() )
			return Stream.empty();


		int iCols = getParams().getNumCols();
		int iRows = getParams().getNumRows();
		// Blocks are numbered row by row, e.g. with 8 columns index 19 is column 3, row 2.
		IntFunction<LocatorSourceDescriptor> mapper = index -> describe(new LocImageType(forType,
				index % iCols,
				index / iCols));



		return IntStream.range(0, iCols * iRows
				).mapToObj(mapper);
	}

	@Override
	public boolean hasImage() {
		// UHD locators count as having an image when the Z colour exists; others need a
		// full-resolution colour or black-and-white image.
		if(isUHD()) {
			return hasImage(LocImageType.Z_RES_COLOR);
		}

		if(!hasImage(LocImageType.HIGH_RES_BW) && !hasImage(LocImageType.HIGH_RES_COLOR)) {
			return false;
		}


		return true;
	}


	//----------------------------------------FILE handing section -----------------------------------------

	public boolean hasImage(LocImageType type) {
		// Checks the backing stream through the manager, which loads no image data.
		return backingExists(describe(type));
	}

	private boolean backingExists(@Nullable LocatorSourceDescriptor desc) {
		return m_manager.getStream(desc).exists();
	}

	//--------------------------------- IRvProperty/Inspector section ---------------------

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return getLocator().getAllPropertiesStream();
	}

	@Override
	public String contextDependentType() {
		return "Pano Pack";
	}

	//----------------------------------------- Legacy EXISTING STUFF TO ORGANIZE ------------------------

	/**
	 *
	 * @return null on failure
	 */
	@Nullable
	public Path ensureFolderExists() {

		Path pathRes = getPath();

		if(pathRes != null) {
			// A folder that cannot be created turns the result into null.
			if(!RvUtilFile.ensureFolderExists(pathRes)) pathRes = null;
		}

		return pathRes;
	}



	/**
	 * For the locator, don't include a resolution, but give fallback to a color/gray version if need be.
	 * Returns null if none is good.
	 */
	@Nullable
	public LocImageType getExistingColorOrGray(@NotNull LocImageType type) {

		// The requested type is returned as is when it is available.
		if( typeIsAvailable( type) )
			return type;

		if( isUHD() ) {
			// UHD locators never fall back to the other colour; they use the UHD overrides or
			// nothing.
			return uhdOverrideType(type);
		}

		// HR_GREY_mask ?
		if(type.isMask() && typeIsAvailable(LocImageType.Z_RES_DEPTH)) {
			LocImageType noMaskImage = type.setMask(false);
			if(typeIsAvailable(noMaskImage)) {
				return type;
			} else {
				if(typeIsAvailable(noMaskImage.flipColor()))
					return type.flipColor();
			}

		}

		// HR_GREY ?
		type = type.flipColor();
		if( typeIsAvailable(type))
			return type;

		Rvlog.logger.error("Locator pack {} is trying to display non-existant image (COLOR nor GRAY): {}", this, type);

		return null;
	}

	private LocImageType uhdOverrideType(LocImageType type) {

		// Depth types have no UHD override.
		if(type.isDepth()) {
			return null;
		}


		// Reduced canvases map to the Z UHD type, while full resolution needs the mipmap to be
		// available and then maps to the plain high-resolution colour type.
		switch(type.getCanvasDim()) {
		case Z:
		case Z2:
		case TB:
			return typeIsAvailable(LocImageType.Z_RES_UHD) ? LocImageType.Z_RES_UHD : null;
		default:
			return typeIsAvailable(MIP_MAP) ? LocImageType.HIGH_RES_COLOR : null;
		}
	}



	public String baseFileName(LocImageType locImageType) {
		return this.getLocator().getParams().generateImageBaseName(locImageType);
	}

	public Path generateImagePath(LocImageType type) {
		// Uses the type's default extension for the path.
		ImageFileExt ext = type.getDefaultExtension();
		return generateImagePath(type, ext);
	}

}
