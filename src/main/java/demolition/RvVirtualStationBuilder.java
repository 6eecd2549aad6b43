/*
 * Builds a panoramic station locator from a view of a project, then fills it with images and
 * registers it in the site structure. The constructor assigns a locator id, picks a name
 * (optionally prefixed with the detected level), sets up the resource pack and sets the locator
 * file path. calculate() asynchronously asks the demo manager for a projection result, and
 * saveStation() asynchronously writes images and the locator file and adds the station under a
 * site node. The atomic running counter is shared by these steps: it is 0 when idle, 1 while
 * calculating and 2 while saving. saveStation refuses to start while it is above zero, and
 * writeImages stops after any save once the counter is no longer 2.
 */
package demolition;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import converter.pano.PanoConverter;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.ErrorCodes;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.site.RvSiteStructureHelper;

public final class RvVirtualStationBuilder {
	/**
	 * The locator being built, created incomplete in the constructor; the name, id, source type
	 * and file-path accessors of this class all delegate to it.
	 */
	@NotNull RvLocator m_locator;
	/**
	 * Set by writeImages from the requested height, and read by createStationLocatorFile for the
	 * image dimensions, so for default source types the images must be written before the locator
	 * file; it stays 0 until then.
	 */
	private int m_iNumBlocks = 0;
	/** The subdirectory location for storing the virtual station. */
	public static final Path VIRTUAL_SUBDIR = Paths.get("VIRTUAL_STATIONS");
	/** The subdirectory where non-virtual locators go. */
	public static final Path BRUTS_SUBDIR = Paths.get("LOCATORS_BRUTS");
	// region PRIVATE FIELDS
	private AtomicInteger m_iRunning = new AtomicInteger(0);
	/**
	 * Always held without line breaks, because setComment replaces them with '#'.
	 */
	private String m_valueComment = "";
	private String m_valueHyperlink = "";
	/**
	 * Defaulted in populateFields during construction if still null; create() then overwrites it
	 * with the requested size.
	 */
	protected RvDepthBuffer.ImageSize m_sizeImage;
	/**
	 * Read by getMatrixToApply inside the constructor, when the initializer value true already
	 * applies, so setZenith after construction does not change the projector matrix.
	 */
	boolean m_bZenith = true;
	private RvDemoManager m_hDemoMan;
	/**
	 * UNKNOWN until locatorDone records SUCCESS or UNPREPARED at the end of a save started through
	 * saveStation with a valid result.
	 */
	private ErrorCodes m_eResult = ErrorCodes.UNKNOWN;
	/**
	 * Set first by autoDetectLevel during construction, and replaced by the node passed to
	 * saveStation.
	 */
	@Nullable private RvSiteStructureNode m_nodeParent;
	@NotNull private final RvVirtualProjector m_projector;
	/**
	 * The pack whose path is the IMG image directory; its parent is the station directory that
	 * holds the locator file.
	 */
	@NotNull private RvPanoResourcePack m_packDest;
	// endregion PRIVATE FIELDS
	private int getLocatorID() { return getLocator().id(); }

	public int getRunning() { return m_iRunning.get(); }

	@Nullable public RvSiteStructureNode getNodeParent() { return m_nodeParent; }

	protected void setNodeParent(@Nullable final RvSiteStructureNode nodeParent) { m_nodeParent = nodeParent; }

	@Nullable public Path getlocatorFilePath() { return getLocator().getPathLocFile(); }
	public boolean setlocatorFilePath(final Path path) { return getLocator().setPathLocFile(path, false); }

	/** @return the level node where the image was acquired */
	@Nullable protected RvSiteStructureNode autoDetectLevel() {
		// The translation part of the frustum-to-common matrix is the station position; it is
		// converted to common coordinates so that its Z can be matched against level heights.
		Points.Point3d pos = RvMatrixTransformation.getTranslation(m_projector.getMatFrustumToCommon());
		RvProject project = m_projector.getRelatedProject();
		pos = IRvProject.data2Common(pos, project); // Here we have vertical positions in common position including Z
		RvSiteStructureNode nodeParent = RvSiteStructureHelper.autoDetectLevel(pos, project);
		// If no level matches, the fallback goes two levels down, to the first child of the root's
		// first child; this is still null when the structure has no such nodes.
		if (nodeParent == null) {
			nodeParent = project.getSiteStructure().getFirstChild();
			if (nodeParent != null) {
				nodeParent = nodeParent.getFirstChild();
			}
		}
		setNodeParent(nodeParent);
		return nodeParent;
	}
	public RvVirtualStationBuilder setSourceType(@NotNull final LocSourceType locSourceType) {
		getLocator().setSourceType(locSourceType);
		return this;
	}
	public LocSourceType getSourceType() { return getLocator().getSourceType(); }
	/**
	 * True only for the VIRTUAL source type; UHD, POI and other types are not virtual.
	 */
	public boolean isVirtual() { if (getSourceType() == LocSourceType.VIRTUAL) { return true; } return false; }
	public void setName(String baseName) { getLocator().setName(baseName); }
	public String getName() { return getLocator().getName(); }

	/**
	 * Falls back to the generated name when the locator name is null or empty, for example
	 * "VIRTUAL_0007" for id 7.
	 */
	public String getNameSafe() {
		final String sName = getLocator().getName();
		return RvUtil.isNullOrEmpty(sName) ? guessName() : sName;
	}
	@NotNull public final RvLocator getLocator() { return m_locator; }

	@Nullable public final RvVirtualProjector getProjector() { return m_projector; }

	/**
	 * Newlines become '#' so the comment stays on one line, for example "a\nb" becomes "a#b"; a
	 * null argument throws NullPointerException.
	 */
	public RvVirtualStationBuilder setComment(final String valueComment) { m_valueComment = valueComment.replace("\n", "#"); return this; }

	public RvVirtualStationBuilder setHyperlink(final String sHyperlink) { m_valueHyperlink = sHyperlink; return this; }

	public RvVirtualStationBuilder setSize(final RvDepthBuffer.ImageSize sizeImage) { m_sizeImage = sizeImage; return this; }
	public RvDepthBuffer.ImageSize getSize() { return m_sizeImage; }
	public RvVirtualStationBuilder setZenith(final boolean bZenith) { m_bZenith = bZenith; return this; }
	public RvDemoManager getDemoMan() { return m_hDemoMan; }
	public ErrorCodes getErrorResult() { return m_eResult; }
	@NotNull public static RvVirtualStationBuilder create(@NotNull final RvProject project, @Nullable final Matrices.Mat4d matFrustumToCommon
			, @NotNull final LocSourceType locSourceType, @NotNull final RvDepthBuffer.ImageSize size, @Nullable final String sNamePreferred, final boolean bNameLevel) {
		final RvAppState as = RvAppState.getCurrent();
		// With no current app state, the creator name is empty.
		String sUserName = as == null ? "" : as.userName();
		final RvVirtualStationBuilder vsBuilder = new RvVirtualStationBuilder(matFrustumToCommon, sUserName, locSourceType, sNamePreferred, project, bNameLevel);
		// Applied after construction, so it replaces the default size that populateFields set.
		vsBuilder.setSize(size);
		return vsBuilder;
	}
	public RvVirtualStationBuilder(@Nullable final Matrices.Mat4d matFrustumToCommon, @NotNull final String sCreator, @NotNull final LocSourceType locSourceType,
			@Nullable final String sNamePreferred, @NotNull final RvProject project, final boolean bNameLevel) {
		final RvSiteStructure ss = Objects.requireNonNull(project.getSiteStructure(), "Null site-structure for virtual station builder");
		m_hDemoMan = RvDemoManager.getInstance();
		m_locator = RvLocator.createIncompletePanoLoc();
		final RvLocator loc = m_locator;
		loc.setProducerName(sCreator);
		loc.setSourceType(locSourceType);
		loc.setStationType(StationType.SCAN);
		// A null matrix becomes the identity, and the zenith adjustment is applied before the
		// projector stores it.
		m_projector = new RvVirtualProjector(getMatrixToApply(matFrustumToCommon), project);
		if (isVirtual()) {
			// Virtual stations are not tied to an existing station index, so the projector is
			// given -1.
			m_projector.setStationIndex(-1);
		}
		// The order of these calls matters: the id must exist before setupName can generate
		// "VIRTUAL_####", and m_packDest must exist before setupPath and populateFields read
		// getPathDest.
		setupStructure(ss);
		setupName(sNamePreferred, bNameLevel);
		setupPack(project);
		setupPath();
		populateFields();
	}

	public void setupPack(final RvProject project) {
		// Images go to <virtual dir>/IMG, and the parent of this path is the station directory
		// used by setupPath and makeDirs.
		final Path pathRes = m_locator.generateVirtualDir(project).resolve("IMG");
		m_packDest = new RvPanoResourcePack(m_locator, pathRes, false);
	}

	private void setupName(@Nullable String sNamePreferred, final boolean bNameLevel) {
		// Example: with an empty preferred name and id 7, the name is "VIRTUAL_0007"; if level
		// "L1" is detected and bNameLevel is set, it becomes "L1 - VIRTUAL_0007", and the site
		// structure may then alter it to make it unique. With no level node, the name is used
		// unchanged.
		String sName = RvUtil.isNullOrEmpty(sNamePreferred) ? guessName() : sNamePreferred;
		autoDetectLevel();
		if (getNodeParent() != null) {
			if (bNameLevel) {
				sName = getNodeParent().getName() + " - " + sName;
			}
			sName = getNodeParent().getRelatedSiteStructure().getUniqueNamePOV(sName);
		}
		setName(sName);
	}

	public void setupPath() {
		// Only virtual stations get a locator file path here; it lies in the station directory,
		// next to the IMG folder, and is named after the station with the locator extension.
		if (isVirtual() && getProjector() != null) {
			String sName = getName();
			final Path pathLoc = getPathDest().getParent().resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(sName, true));
			getLocator().setPathLocFile(pathLoc, false);
			getLocator().getPack().getOrCreateSource();
		}
	}

	private Matrices.Mat4d getMatrixToApply(@Nullable Matrices.Mat4d mat) {
		if (mat == null) {
			mat = RvMatrixTransformation.createIdentityMatrix();
		}
		// When m_bZenith is set, the matrix is adjusted by standVerticalInMotor; otherwise it is
		// returned as given.
		return m_bZenith ? RvMatrixTransformation.standVerticalInMotor(mat) : mat;
	}

	private void setupStructure(@NotNull final RvSiteStructure siteStructure) {
		this.getLocator().setId(siteStructure.getNewLocatorID());
	}

	@NotNull public List<Path> getAllSiteNodesPathFlatList() {
		final List<RvSiteStructureNode> siteNodes = getSiteNodeFlatList();
		final List<Path> allSiteNodesPathFlatList = new ArrayList<>();
		for (final RvSiteStructureNode ssnode : siteNodes) {
			final Path pathRel = ssnode.pathRelatedToRootNode();
			// Nodes whose path relative to the root is null or empty are left out, so the list can
			// be shorter than getSiteNodeFlatList.
			if (!RvUtil.isNullOrEmpty(pathRel)) {
				allSiteNodesPathFlatList.add(pathRel);
			}
		}
		return allSiteNodesPathFlatList;
	}
	@NotNull public List<RvSiteStructureNode> getSiteNodeFlatList() {
		final RvSiteStructure siteStructure = m_projector.getRelatedProject().getSiteStructure();
		final List<RvSiteStructureNode> list;
		// An empty list is returned when the project has no site structure.
		if (siteStructure != null) {
			list = siteStructure.operationalRoot().allSiteNodesFlatList(false);
		} else {
			list = new ArrayList<>();
		}
		return list;
	}

	public void setRunning(int iRunning) { m_iRunning.set(iRunning); }

	private RvDepthBuffer.ImageSize getSelectedSize() {
		return m_sizeImage;
	}

	/** STEP 0 : initializing */
	public CompletableFuture<RvProjector.ProjectionResult> calculate() {
		// Marks the builder as calculating. Exceptions are turned into a null result, and calcDone
		// resets the counter before the returned future completes, so callers must check for null.
		setRunning(1);
		return CompletableFuture.supplyAsync(this::calculateNow)
				.exceptionally(t -> null)
				.thenApplyAsync(this::calcDone)
		;
	}

	public RvProjector.ProjectionResult calculateNow() {
		// Opens a progress notification at 0 whose title includes the station name, then does the
		// projection synchronously on the calling thread.
		IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", RvTranslation.getString("RvDemoManager.calculatingVirtualStation", getName()), 0.f);
		return calculateNow(notif);
	}
	@NotNull public RvProjector.ProjectionResult calculateNow(final IRvNotifProgress notif) { return getDemoMan().createVirtualStationHere(getProjector(), getSize(), notif); }

	private RvProjector.ProjectionResult calcDone(RvProjector.ProjectionResult passMeOn) {
		// Passes the result through unchanged, null included, after marking the builder idle.
		setRunning(0);
		return passMeOn;
	}
	private void populateFields() {
		String sName = getName();
		// Without bCreateToo, makeDirs only records the name and the locator file path; no
		// directory is created at construction.
		makeDirs(false, sName);
		if (m_sizeImage == null) { m_sizeImage = RvDepthBuffer.ImageSize.defaultDim; }
	}

	private String guessName() {
		// The id is zero-padded to four digits, for example 42 gives "VIRTUAL_0042"; ids above
		// 9999 simply print more digits.
		return String.format("%s_%04d", "VIRTUAL", getLocatorID());
	}

	/**
	 * Accepts only an exact 2:1 width to height ratio, for example 4096x2048 is true and 4000x2048
	 * is false; a null image gives false.
	 */
	public static boolean hasCorrectAspectRatio(BufferedImage buff) { if (buff == null) { return false; } int nWidth = buff.getWidth(); int nHeight = buff.getHeight(); return (nWidth % nHeight == 0 && nWidth / nHeight == 2); }

	public CompletableFuture<Void> saveStation(@NotNull final RvProjector.ProjectionResult result, @Nullable final File fileSourceImg, @NotNull final RvSiteStructureNode nodeParent, final boolean bValid, @NotNull final IRvNotifProgress notif) {
		// When the result is not valid, the demo manager is told to abort and the counter is
		// reset, which also makes any running writeImages stop at its next check; null is
		// returned.
		if (!bValid) {
			if (getDemoMan() != null) { getDemoMan().abort(); }
			if (m_iRunning.get() != 0) { m_iRunning.set(0); }
		} else {
			if (nodeParent != null) {
				// Only one save may run at a time; a busy builder reports an error and returns
				// null instead of a future.
				if (m_iRunning.get() > 0) { notif.addError("Error: A task is already running."); return null; }
				setRunning(2);
				return saveStation(result, fileSourceImg, nodeParent, this::locatorDone, notif);
			} else { Rvlog.logger.error("Missing parent node to create station for."); }
		}
		return null;
	}
	public CompletableFuture<Void> saveStation(@NotNull final RvProjector.ProjectionResult result, @Nullable final File fileSourceImg, @NotNull final RvSiteStructureNode nodeParent
			, @NotNull final Consumer<Boolean> runAfterComplete, @NotNull final IRvNotifProgress notif) {
		// The parent is stored before the task starts because createVirtualLocator reads it
		// through getNodeParent.
		setNodeParent(Objects.requireNonNull(nodeParent));
		// Any exception thrown by the locator creation is reported on the notification and
		// converted to false, so runAfterComplete always receives a Boolean.
		return CompletableFuture.supplyAsync(() -> createVirtualLocator(result, fileSourceImg, notif))
				.exceptionally(t -> { notif.addError("Error during createLocator:\n" + Rvlog.toString(t)); return false; })
				.thenAcceptAsync(runAfterComplete);
	}
	private void locatorDone(boolean bSucceeded) {
		// Marks the builder idle and turns the boolean outcome into the error code returned by
		// getErrorResult.
		setRunning(0);
		if (!bSucceeded) {
			m_eResult = ErrorCodes.UNPREPARED;
		} else {
			m_eResult = ErrorCodes.SUCCESS;
		}
	}

	public boolean createVirtualLocator(@NotNull final RvProjector.ProjectionResult result, @NotNull final IRvNotifProgress notif) { return createVirtualLocator(result, null, notif); }
	public boolean createVirtualLocator(@NotNull final RvProjector.ProjectionResult result, @Nullable final File fileSourceImg, @NotNull final IRvNotifProgress notif) {
		// The steps run in order: parent check, name uniqueness, then writing files, then
		// registering. A failure at any step returns false before the later steps run.
		if (getNodeParent() == null) { notif.addError("Parent node has not been set!"); return false; }
		if (!isNameUnique(notif)) { return false; }
		// Set here as well so that direct callers, not only saveStation, pass the running checks
		// in writeImages.
		setRunning(2);
		if (!writeLocator(result, fileSourceImg, notif)) { return false; }
		return addVirtualLocToSite(getNodeParent(), notif);
	}
	protected boolean isNameUnique(final IRvNotifProgress notif) {
		// A duplicate name gives a warning and false, before any files are written.
		if (!getNodeParent().getRelatedSiteStructure().canAddLocatorName(getName())) {
			notif.addWarning("The station name \"" + getName() + "\" already exists in the site structure. "
					+ "Please rename/delete the existing/new virtual station and try again.");
			return false;
		}
		return true;
	}

	private boolean addVirtualLocToSite(RvSiteStructureNode nodeParent, @NotNull final IRvNotifProgress notif) {
		if (nodeParent == null) { notif.addError("Error: Site Parent Node required to add POV:" + getlocatorFilePath()); return false; }
		try {
			final RvSiteStructure siteStructure = nodeParent.getRelatedSiteStructure();
			final RvLocator locator = getLocator();
			if (locator == null) { return false; }
			// The locator is added to the site structure first, then recorded in the database when
			// the project's DE has a database manager, and finally every 3D view refreshes its
			// station display.
			siteStructure.addLocatorNew(locator, nodeParent, true, notif);
			final RvDE concernedDE = siteStructure.getProject() != null ? siteStructure.getProject().getDE() : null;
			if (concernedDE != null && concernedDE.databaseManager() != null) { 
				concernedDE.databaseManager().addVirtualLocatorToDB(locator);
			} // Add to DB
			RvAppState as = RvAppState.getCurrent();
			if (as != null) {
				as.getPanelsForType(RvAppState.FrameType.VIEW3D).forEach(p -> p.updateStationDisplay());
			}
			return true;
		} catch (final Exception e) { notif.fail(Rvlog.toString(e)); return false; }
	}

	public boolean writeLocator(@NotNull final RvProjector.ProjectionResult result, @Nullable final File fileSourceImg, @NotNull final IRvNotifProgress notif) {
		notif.setTitle(RvTranslation.getString("RvLocatorDemolitionInfo.savingImages", getName()));
		try {
			RvTask task = new RvTask(); task.setNotif(notif);
			String filename = RvLocator.EXT_LOCATORPLAIN.ensureAppend(getName(), true);
			// With bCreateToo, makeDirs makes sure the image directory exists and is empty, and it
			// fails if it cannot.
			if (!makeDirs(true, getName())) { return false; }
			boolean bSuccess = false;
			switch (getSourceType()) {
				// UHD stations are converted from the given source image, which is recorded as the
				// hyperlink; no projected images are used.
				case UHD: {
					if (fileSourceImg == null) { notif.addError("A UHD locater requires the source image file to be spliced!"); return false; }
					final RvLocator loc = getLocator();
					loc.setProducerName(getUserName());
					loc.setHyperlink(new HyperPath(fileSourceImg));
					bSuccess = PanoConverter.convertPANORAMICImage(loc, task) != null;	break;
				}
				// POI stations get only the locator file; no images are written.
				case POI: bSuccess = createStationLocatorFile(notif, filename); break;
				default:
				{
				// Other types write the images first, because createStationLocatorFile takes its
				// dimensions from the block count set by writeImages.
				bSuccess = writeImages(result, notif);
				if (bSuccess) { bSuccess = createStationLocatorFile(notif, filename); }
				break;
				}
			}
			if (!bSuccess) {
				// On any failure the whole pack directory is removed so that no partial station is
				// left behind.
				if (!RvUtilFile.deleteDirNotSymLinks(getPathDest(), true)) {
					notif.fail("Failed to delete locator folder at " + this.getPathDest());
				}
				return false;
			}
		} catch (final Exception ex) { notif.fail(Rvlog.toString(ex)); return false; }
		notif.accept(100.f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));
		return true;
	}

	/** Create the station locator file */
	private boolean createStationLocatorFile(@NotNull final IRvNotifProgress notif, String filename) {
		notif.accept(98.f, RvTranslation.getString("RvLocatorDemolitionInfo.finalizing"));
		// The project comes from the active site structure in the selection manager, not from the
		// projector's project.
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		Matrices.Mat4d matFrustum2DataMotor = getMatrixForOutput(project, false);

		RvLocator scanLoc = null;
		if (getSourceType() != LocSourceType.UHD) {
			scanLoc = getLocator();
		} else { notif.addError("Creating a SCAN loc file from a UHD locator!"); return false; }
		final RvLocator loc = scanLoc;
		loc.setTransformationMatrices(matFrustum2DataMotor);
		if (getSourceType() != LocSourceType.POI) {
			PanoLocParams params = loc.getParams();
			// The size is a 2:1 panorama of 512-pixel blocks, for example 4 blocks give 4096x2048
			// and 8 longitude subdivisions.
			Dimension dims = new Dimension(2 * 512 * m_iNumBlocks, 512 * m_iNumBlocks);
			params.setDimsOrig(dims);
			params.setDims(dims);
			params.setNbSubdivLong(m_iNumBlocks * 2);
			params.setImageMargin(0);
			params.setLimitLattitude(-Math.PI / 2);
			params.setPixelType(BufferedImage.TYPE_INT_RGB);
			params.setImageBlockMode("FROM RAM");
		}
		loc.setIsCalibrated(false);
		loc.set_BWINTENSITY_MIN(0);
		loc.set_BWINTENSITY_MED(1);
		loc.set_BWINTENSITY_MAX(255);
		loc.setComments(m_valueComment);
		loc.setHyperlink(new HyperPath(m_valueHyperlink, java.nio.file.Path.class));
		loc.setCreatorId(0);
		loc.setDateCreation(new Date());
		loc.setInFileName(filename);
		loc.getMetadataSet().addMetadata("Georef", "FINAL");
		// Writes the locator file named by setInFileName and returns whether the write succeeded.
		return loc.writeFile(false);
	}
	public String getUserName() { return RvLocator.getCreatorName(getLocator()); }

	private Matrices.Mat4d getMatrixForOutput(IRvProject project, boolean bRealOut) {
		// The output matrix is built from the projector's current frustum-to-common matrix, so
		// updateMatrix calls made before saving are reflected in the file.
		Matrices.Mat4d matFrustumToCommon = this.getProjector().getMatFrustumToCommon();
		return RvLocatorHelper.getMatrixForOutput(project, matFrustumToCommon, bRealOut);
	}

	public boolean makeDirs(final boolean bCreateToo, final String nameStation) {
		setName(nameStation);
		final Path m_pathImgDir = getPathDest();
		final Path m_pathStationDir = m_pathImgDir.getParent();
		// The locator file is <station dir>/<name>.loc, where the station directory is the parent
		// of the IMG directory.
		setlocatorFilePath(Paths.get(m_pathStationDir.toString(), nameStation + ".loc"));
		if (bCreateToo && !RvUtilFile.ensureEmptyDirectory(m_pathImgDir, false)) {
			String mess = String.format("Could not create directory: %s", m_pathImgDir);
			Rvlog.logger.error("ensureEmptyDirectory: " + mess);
			// A failure is logged and also shown in a modal dialog, which blocks the calling
			// thread until it is dismissed.
			JOptionPane.showMessageDialog(null, mess);
			return false;
		}
		return true;
	}

	@Nullable public Path getPathDest() { return m_packDest.getPath(); }

	/**
	 * This pack belongs to the locator and is where writeImages saves; m_packDest only supplies
	 * the directory paths.
	 */
	@Nullable public RvPanoResourcePack getLocatorPack() { return m_locator.getPack(); }

	/** Resizes the projected images and saves them into the locator pack */
	public boolean writeImages(@NotNull final RvProjector.ProjectionResult result, @NotNull final IRvNotifProgress notif) {
		int hTheo = getSize().getHeight();
		// The height is rounded to whole 512-pixel blocks, for example 1800 gives round(3.52) = 4,
		// so the images become 4096x2048.
		m_iNumBlocks = Math.round(hTheo / 512.0f);
		int hDest = 512 * m_iNumBlocks; int wDest = 2 * hDest;
		BufferedImage db = result.depth();
		final ImageFileExt extDepth = ImageFileExt.PNG;
		final ImageFileExt extPhoto = ImageFileExt.JPG;
		try {
			// Without a colour image nothing is saved and false is returned.
			if (result.irgb() != null) {
				final BufferedImage resizedImage = RvUtilImage.getResizedImageSmooth(result.irgb(), wDest, hDest);
				boolean bCache = false;
				final RvPanoResourcePack packPano = getLocatorPack();
				AtomicInteger prog = new AtomicInteger(1);
				float totalImages = 0.13f;
				packPano.saveImage(LocImageType.HIGH_RES_COLOR, resizedImage, extPhoto, bCache);
				notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
				// After each save the counter is checked, and the method stops with false once it
				// is no longer 2, for example after saveStation was called with an invalid result.
				if (m_iRunning.get() != 2) { return false; }
				packPano.saveImage(LocImageType.Z_RES_COLOR, resizedImage, extPhoto, bCache);
				notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
				if (m_iRunning.get() != 2) { return false; }
				// Non-virtual sources keep only the two colour images.
				if (!isVirtual()) { return true; }
				db = result.depth();
				// Depth images are written only when the result has a depth buffer.
				if (db != null) {
					packPano.saveImage(LocImageType.HIGH_RES_DEPTH, db, extDepth, bCache);
					notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
					if (m_iRunning.get() != 2) { return false; }
					packPano.saveImage(LocImageType.Z_RES_DEPTH, db, extDepth, bCache);
					notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
					if (m_iRunning.get() != 2) { return false; }
					packPano.saveImage(LocImageType.Z2_RES_DEPTH, db, extDepth, bCache);
					notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
					if (m_iRunning.get() != 2) { return false; }
				}
				// The black-and-white image types are filled from the same resized colour image.
				packPano.saveImage(LocImageType.HIGH_RES_BW, resizedImage, extPhoto, bCache);
				notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
				if (m_iRunning.get() != 2) { return false; }
				packPano.saveImage(LocImageType.Z_RES_BW, resizedImage, extPhoto, bCache);
				notif.accept( prog.incrementAndGet() / totalImages, "Image " + prog);
				if (m_iRunning.get() != 2) { return false; }
				final RvDepthBufferPano dbPano = RvDepthBufferPano.create(db, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
				// The mask images continue the same progress counter and watch the same running
				// counter, so they can also be interrupted.
				packPano.generateMaskImages(notif, resizedImage, dbPano, extPhoto, prog, totalImages, m_iRunning, bCache);
				return true;
			}
		} catch (final IOException e) { Rvlog.logger.error(Rvlog.toString(e)); }
		return false;
	}

	// region PUBLIC STATICS
	/** @param bDelete true to delete, false only to hide
	 * @param item the item to delete or hide
	 * @return true if no error found */
	public static boolean deleteOrHideItem(@Nullable final RvDEItem item, final boolean bDelete) {
		// A null item counts as an error.
		if (item == null) { return false; }
		final RvAppState as = RvAppState.getCurrent();
		// Deletion happens only when requested and an app state exists; otherwise the item is
		// hidden, even when deletion was asked for.
		if (bDelete && as != null) {
			as.deleteItemForced(item);
		} else {
			item.setDrawnAll(false, true);
		}
		return true;
	}
	// endregion PUBLIC STATICS

	public void updateMatrix(Matrices.Mat4d newMat) {
		// The new matrix is stored as given, without the zenith adjustment the constructor
		// applies, and is used by later projections and by the locator file output.
		m_projector.setMatFrustumToCommon(newMat);
	}
}
