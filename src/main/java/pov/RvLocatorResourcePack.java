/*
 * Links one locator to the sources its images are read from, and picks the image type to use when
 * the requested one is missing. It keeps two source slots. One is a deprecated ISource, filled by
 * createSource during construction. The other is a StreamSource, built lazily from the locator's
 * project or, if there is no project, from the locator itself. hasSource, isPacked, isLegacy and
 * toString consult both slots. Type selection tries the request as given, then mode, mask and
 * patch variants, then other sizes. Subclasses supply availability checks, record lookup,
 * filtering and cache operations. Property access is forwarded to the locator.
 */
package pov;

import algo.IRvRegion;

import app.project.RvProject;

import cache.CacheManager;
import cache.LocatorFileDataSource;
import cache.StreamSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.CacheOperation;
import resource.ISource;
import resource.IWatcher;
import resource.ImageResource;
import resource.LegacyLocSource;
import resource.MSLDataSource;
import resource.MSLSource;
import resource.Resource;
import resource.ResourceManagerSystem;
import resource.RvDepthBuffer;
import resource.StreamDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Vectors;

import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

import lorranix.RegionContainer;

public abstract class RvLocatorResourcePack implements ISource<LocImageType>, IWatcher<Object>, IRvPropertyProvider
{
	private static final ISource<LocImageType> NULL_SOURCE = ISource.CreateNullSource();
	
	/**
	 * Ordered from largest to smallest canvas. getBestImageTypeBySize walks it forwards or
	 * backwards depending on bLargestFirst, so reordering it changes which size wins.
	 */
	protected static final CanvasDimensions[] DESCENDING_DIMS = new CanvasDimensions[] {
        			 		CanvasDimensions.ORIG, CanvasDimensions.Z, CanvasDimensions.Z2};
	
	/**
	 * The mode search starts at the requested mode and only moves toward later entries. A COLOR
	 * request can therefore fall back to GRAY, but a GRAY request never falls back to COLOR.
	 */
	protected static final RvLocator.ImageMode[] DESCENDING_MODES = new RvLocator.ImageMode[] {
	 								RvLocator.ImageMode.COLOR, RvLocator.ImageMode.GRAY};
	
	public boolean isReadOnly() { return m_bReadOnly; }
	
	 @NotNull
	 protected RvLocator m_locator;
	 
	 @Deprecated @Nullable
	 protected ISource<LocImageType> m_source;
	
	 @Nullable
	 protected StreamSource<LocImageType> m_sourceData;
	 
	 @Deprecated
	 @NotNull
	 protected ResourceManagerSystem m_manager = ResourceManagerSystem.DEFAULT;
	 
	 @NotNull
	 private final CacheManager m_managerCache = CacheManager.DEFAULT;
	
	 final protected boolean m_bReadOnly;
	 
	 /**
	  * createSource is invoked from this constructor before any subclass field initializers have
	  * run, so overrides must not rely on subclass fields.
	  */
	 protected RvLocatorResourcePack(final @NotNull RvLocator loc, final @Nullable Path pathRes, final boolean bReadOnly)
	 {
		 m_locator =  Objects.requireNonNull(loc);
		 m_bReadOnly = bReadOnly;
		 setSource(pathRes);
	 }
	 
	 @Deprecated @Nullable
	 protected abstract ISource<LocImageType> createSource(final @Nullable Path pathRes);
	 
	 @Nullable //see hasSource
	 protected StreamSource<LocImageType> createSourceData() {
		 final RvProject proj = getLocator().getProject();
		 if (proj != null) {
			 return proj.createSource(getLocator());
		 } else {
			 return m_locator.createSourceSansProject();
		 }
	 }
	 
	 /**
	  * Calls createSource
	  */
	 public boolean setSource(final @Nullable Path pathRes) {
		 // Overwrites the deprecated slot even with null, but leaves the data source alone. The
		 // result can still be true when createSource returned null if a data source is already
		 // set.
		 setSource(createSource(pathRes));
		 return hasSource();//i.e. not null
	 }
	 
	 @NotNull
	 public RvLocator getLocator() { return m_locator; }
	 
	 @Deprecated @NotNull
	 public ISource<LocImageType> getOrCreateSource() {
		 // Creates the source with a null path on first use and caches it. A null result is not
		 // remembered, so later calls try createSource again.
		 if (m_source != null) {
			return m_source;
		 }
		 m_source = createSource(null);
		 return m_source; 
	 }
	 
	 public StreamSource<LocImageType> getOrCreateDataSource() {
		 // Same lazy caching as getOrCreateSource, applied to the stream slot. A null from
		 // createSourceData leads to another attempt on the next call.
		 if (m_sourceData != null) {
			 return m_sourceData;
		 }
		 m_sourceData = createSourceData();
		 return m_sourceData;
	 }
	 
	 
	 @Deprecated @Nullable 
	 protected ISource<LocImageType> getSource() { return m_source; }
	 
	 @Nullable
	 protected StreamSource<LocImageType> getDataSource() { return m_sourceData; }
	 
	 @Deprecated
	 @Nullable //Will return a non-null reference if the source is an MSLSource
	 public MSLSource getOrCreateSourceMSL() 
	 {
		 // Only the deprecated slot is inspected; the kind of stream source is ignored here.
		 final ISource sourceGen = this.getOrCreateSource();
		 if (sourceGen instanceof MSLSource) {
			 return (MSLSource)sourceGen;
		 }
		 return null;
	
	 }//getOrCreateSourceMSL
	 
	 
	 
	 @Deprecated
	 protected void setSource(@Nullable ISource<LocImageType> source) {
		 m_source = source;
	 }
	 
	 public boolean isPacked() {//TODO: merge these two methods
		 // True if either slot holds an MSL-format source, even when the other slot holds
		 // something else.
		 if(getSource() instanceof MSLSource || getDataSource() instanceof MSLDataSource) {
			 return true;
		 }
		 return false;
	 }
	 
	 public boolean isLegacy() {//TODO: merge these two methods
		 if(getSource() instanceof LegacyLocSource || getDataSource() instanceof LocatorFileDataSource) {
			 return true;
		 }
		 return false;
	 }
	 
	 public boolean hasSource() {
		 // False only when both slots are empty.
		 if(getSource() == null && getDataSource() == null) {
			 return false;
		 }
		 return true;
	 }
	 
	 protected abstract long getSizeOfTypeUncompressed(final LocImageType type);
	 
	 public abstract void applyAll(final CacheOperation operation);
	 
	 @Deprecated
	 public abstract void applyOperation(final CacheOperation operation, final LocImageType... types);
	 
	 public abstract void freeAll();//free the buffered resources (like frees the space of images)
	 
	 public final LocImageType getFirstType(LocImageType... types) {
		 // Checks the arguments in order and returns the first one typeIsAvailable accepts.
		 // Returns null if none qualify or no types are passed.
		 return Stream.of(types).filter(this::typeIsAvailable).findFirst().orElse(null);
	 }
	 
	 public abstract boolean isTypeReady(final LocImageType type);

	 protected abstract boolean walkResources(Predicate<LocImageType> ifc);

	public abstract boolean typeIsAvailable(final LocImageType type);
	 
	public Path getPathLocFile() { return m_locator.getPathLocFile(); }

	public Path getPathRootDir() { return m_locator.getPathRootDir(); }

	public final String getLocatorName() { return getLocator().name(); }

	public boolean isUHD() {
		// Only the deprecated slot can override the locator's own UHD flag, and only when it is an
		// MSLSource.
		ISource source = getSource();
		if (source instanceof MSLSource) {
			MSLSource src = (MSLSource)source;
			return src.isUHD();
		}
		return getLocator().isUHD();
	}
	
	@Deprecated
	public abstract int getFullResoImageWidth();

	/**
	 * Get the best image type matching "typeRequested".
	 * @param bLargestFirst  'true' gets the biggest one of the same orientation, largest to smallest.
	 * @return   the determined best type from 'typeRequested', possible result includes: solicitedType, swapMask, changeMode order and changeSize
	 */
	protected LocImageType getBestImageType(final LocImageType typeRequested, //TODO: rename to: getTypeClosestBestBySameOrientation
			final boolean bLargestFirst)
	{
		// These two early exits ignore the request entirely. UHD returns HIGH_RES_COLOR without
		// checking whether it is available.
		if (getLocator().isIncomplete()) { return null; }//There is never any resources

		if (getLocator().isUHD()) { return LocImageType.HIGH_RES_COLOR; }

		//-- Z buffer wouldn't have matched yet
		if (typeRequested != null && typeRequested.isMask() && hasDepthBuffer()) {
			// A mask request is returned unchecked whenever the pack has a depth buffer.
			return typeRequested;//depth buffers from different resolution aren't the same them anyway, so use it
		}
		
		//-- If requested type is available, return it.
		if (typeRequested != null && typeIsAvailable(typeRequested)) {
			return typeRequested;
		}
		
		//-- Uses best by mode (swaps Mask, Patch and Mode)
		LocImageType typeBestMode = (typeRequested == null) ? LocImageType.HIGH_RES_COLOR : typeRequested;
		// DEPTH is not in DESCENDING_MODES, so depth types go straight to the size search instead
		// of reaching the error below.
		if (typeBestMode.getMode() == RvLocator.ImageMode.DEPTH) {
			return getBestImageTypeBySize(typeBestMode, bLargestFirst);
		}
		
		int iStart = -1;
		for (int i = 0; i < DESCENDING_MODES.length; i++) {
			if (DESCENDING_MODES[i] == typeBestMode.getMode()) {
				iStart = i;
				break;
			}
		}
		// Reached only for a mode missing from DESCENDING_MODES. The error is logged and null is
		// returned.
		if (iStart == -1) {
			Rvlog.logger.error("getBestImageTypeByMode didn't find the starting mode" + typeBestMode);
			return null;
		}
		
		// For each mode from the requested one onward, four variants are tried at the requested
		// size. The order is: the type as given, mask flipped, patch flipped, then both flipped.
		// For example, a COLOR request checks four COLOR variants, then four GRAY variants, before
		// the size fallback.
		for (int i = iStart; i < DESCENDING_MODES.length; i++) {
			LocImageType typeBest = typeBestMode.setMode(DESCENDING_MODES[i]);
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					if (typeIsAvailable(typeBest)) {
						return typeBest;
					}
					typeBest = typeBest.flipMask();
				}
				typeBest = typeBest.flipPatch();
			}
		}
		// The size fallback starts again from the requested mode, mask and patch; the variants
		// tried above are not carried over.
		return getBestImageTypeBySize(typeBestMode, bLargestFirst);
	}


	public LocImageType getBestImageTypeBySize(
			LocImageType askedImageType, final boolean bLargestFirst) {		
        // With three dimensions and bLargestFirst false, start is 2 and the step is -1, so Z2, Z,
        // ORIG are checked in that order. The bounds test covers both directions. Only the
        // dimension changes; returns null if no size is available.
        final int sizes = DESCENDING_DIMS.length;
        final int start = bLargestFirst ? 0 : sizes - 1;
        final int iterator = bLargestFirst ? 1 : -1;
        
        for (int i = start; i >= 0 && i < sizes; i += iterator) {
			final LocImageType type = askedImageType.setDim(DESCENDING_DIMS[i]);
			if (typeIsAvailable(type)) {
				return type;
			}
		}
        return null;
	}


	public abstract IRvMutableSpatialIndexingRecord getRecord(
			final Vectors.Vector3d ptEyePointRV3D_CS,
			final List<RegionContainer> listContainers, 
			final IRvRegion.IntersectMode intersectMode,
			final List<RegionContainer> listForbidenPack,
			final Predicate<IRvSpatialIndexingRecord> filterPackToApply);

	public abstract double calculateLimitLattitudeAngleRadian(final LocImageType typeRequested);

	public abstract boolean filtrerPointsRasantsOuLimiteCouleur(
			final boolean bLimitColor,
			final float fMinAngle,
			final float fMaxAngle,
			final float fThreshold,
			final Consumer<String> statusReporting,
			final RvDepthBuffer.DepthBufferVersion depthBufferCurrentVersion,
			final int iWidthImageGrille, final int iHeightImageGrille);
	
	/**
	 * Needed to specialize the filtering method for panoramics.
	 * return true if the current locator resource pack has a depth buffer
	 */
	public abstract boolean hasDepthBuffer();
	
	/**
	 * Allows to apply complex overriding to the project in order to merge panoramics.
	 */
	public void overwriteFrom(final RvLocatorResourcePack source) {}

	@Override
	@Deprecated
	public boolean stillNeedsData(final Resource<? extends Object> resource) {
		// The resource argument is ignored; the answer comes from the locator alone.
		return getLocator().isStillNeeded();
	}
	
	/**
	 * Create a descriptor for the data source from this resource to describe the given ImageType.
	 * @param type
	 */
	public LocatorSourceDescriptor describe(final LocImageType type) {
		//-- Head descriptor
		final StreamDescriptor<LocImageType> descrHead = new StreamDescriptor<>(this, type);
		// Pairs this pack, as stream owner for the given type, with the locator.
		return new LocatorSourceDescriptor(descrHead, m_locator);
	}
	
	protected abstract Stream<LocatorSourceDescriptor> descriptors(final LocImageType type);
	
	public abstract boolean hasImage();
	
	//------------property stuff-------------
	@Override
	public Object getValue(final IProperty prop) {
		// Property reads and writes go straight to the locator, so the pack holds no property
		// state of its own.
		return m_locator.getValue(prop);
	}

	@Override
	public boolean setValue(final IProperty prop, final Object newValue,
			final boolean bInformWorld) {
		return m_locator.setValue(prop, newValue, bInformWorld);
	}
	
	@Deprecated
	public ImageResource getResource(LocatorSourceDescriptor desc) {
		// Uses the default manager unless setManager has replaced it.
		return m_manager.getImage(desc);
	}
	
	public IRvFileExt.RvFileExt getExtMSL() 
	{ 
		return getExtMSL(this.isUHD()); 
	}
	
	protected static IRvFileExt.RvFileExt getExtMSL(boolean uhd)
	{
		// UHD selects the .msl extension and anything else the .mss extension.
		return (uhd ? RvLocatorSerializer.EXT_MSL: RvLocatorSerializer.EXT_MSS);
	}
	
	/**
	 * Current name of the file from which m_source is created, ex.: full.mss or full.msl.
	 */
	public Path createMSLFileName(boolean bWriting) {
		// When writing, a fresh name is built from the locator name and the current UHD extension.
		// When reading, the locator's first existing MSL path is used instead.
		return (bWriting ? RvLocatorResourcePack.createMSLFileName(isUHD(), getLocatorName()) :
							getLocator().getPathToFirstMSL(null));
	}
	
	/**
	 * The non-existing file name for an associated .msl or .mss for the current UHD property of the locator.
	 * @see isUHD
	 * @param uhd
	 */
	protected static Path createMSLFileName(final boolean uhd, final String locatorName)
	{
		// A bare relative file name: the locator name followed by the dotted extension, with no
		// directory.
		return Paths.get(locatorName + getExtMSL(uhd).getDotExt());
	}
	
	public static boolean makeThumb(@NotNull final Path pathImage, @NotNull final RvLocator locator)
			throws OutOfMemoryError, IOException
	{
		return makeThumb(pathImage, locator, null);
	}
	
	public static boolean makeThumb(@NotNull final Path pathImage, @NotNull final RvLocator locator,
			@Nullable final ImageFileExt format) throws OutOfMemoryError, IOException 
	{
		// Both checks throw IllegalArgumentException before anything is loaded. The locator must
		// have a panoramic pack and a Z_RES_COLOR image.
		final RvPanoResourcePack packPano = locator.getPack();
		if (packPano == null) {
			throw new IllegalArgumentException("Locator isn't a panoramic " + locator.name());
		}
		if (locator.hasResource(LocImageType.Z_RES_COLOR) == false) {
			throw new IllegalArgumentException("Locator " + locator.name()  + " doesn't have an image for " + LocImageType.Z_RES_COLOR.toString());
		}
		//-- Loading the resource, resizing to thumbnail size and saving it to disk
		final BufferedImage image = packPano.getResource(LocImageType.Z_RES_COLOR).loadNow();
		return writeThumb(pathImage, image, format);
	}
	
	public static boolean writeThumb(@NotNull final Path pathImage, 
			@NotNull final BufferedImage image) throws OutOfMemoryError, IOException 
	{
		return writeThumb(pathImage, image, null);
	}
	
	public static boolean writeThumb(@NotNull final Path pathImage, 
			@NotNull final BufferedImage image, @Nullable final ImageFileExt format)
	{
		// With a format, ensureAppend makes sure the path carries that extension. Without one, the
		// path is used unchanged and saveImage receives a null format.
		final Path pathFile = ((format == null) ? pathImage : format.ensureAppend(pathImage, true));
		// Scaled to the thumbnail canvas dimensions whatever the source image size.
		final BufferedImage imgTB = RvUtilImage.getResizedImage(image, CanvasDimensions.TB.getWidthImage(), CanvasDimensions.TB.getHeightImage());
		return (RvUtilImage.saveImage(imgTB, pathFile, format));
	}
	
	@Override
	public String toString() {
		// When both slots are set, the deprecated source is the one shown.
		return (hasSource() ? String.valueOf(getSource() != null ? getSource() : getDataSource()) : "No Source");
	}

	public abstract PanoLocParams getParams();
	
	void setManager(final @NotNull ResourceManagerSystem manager) {
		// Package-private hook that rejects null, so m_manager is never left null.
		m_manager =  Objects.requireNonNull(manager);
	}

}
