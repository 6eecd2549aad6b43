package pov;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import cache.LocatorFileDataSource;
import cache.StreamSource;

import event.RvContextMenuEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import notifications.RvNotificationsManager;

import octree.RvPointCloud;
import pov.panoramic.RvDemolisher;
import resource.MSLDataSource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvPickPointInfo;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;

public class RvLocator extends RvPointCloud {
	// LOCATOR FILE TAG
	public static final String IMAGE_ROTATION = "IMAGE ROTATION";
	@Nullable
	private RvAppState m_appState;
	@Nullable
	private WeakReference<RvDemolisher> m_currentDemolisher;
	@Nullable
	private Path m_pathLocFile;

	/**
	 * Retrieves all lines of the current locator's text file.
	 *
	 * @return A list of lines
	 */
	@NotNull
	public List<String> readLocLines() {
		List<String> vLines = new ArrayList<>();
		File fileLoc = getPathLocFile().toFile();
		// When the file is missing or empty, an empty list is returned and the error is only
		// logged.
		if (RvUtil.isNullOrEmpty(fileLoc)) {
			Rvlog.logger.error("Error in reading locator's file: " + this.toString());
			return vLines;
		}

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileLoc))) {
			String line;
			while ((line = bufferedReader.readLine()) != null)
				vLines.add(line);
		} catch (IOException ex) {
			Rvlog.logger.error("Error in reading file " + fileLoc + "\n" + Rvlog.toString(ex));
		}   // end reading
		return vLines;
	}

	/**
	 * Updates in the input list of lines the locator file's tags relative to rotation matrix and image rotation.
	 * The image rotation tag is replaced, or inserted before the pixel type tag, or appended.
	 *
	 * @param vLines             Lines read from a locator's file
	 * @param fullMatrixUpdate   True if the scanner position and x/y/z scanner axis tags are to be updated too
	 * @param imageDeltaRotation Image rotation value to write
	 */
	protected void writeDeltaRotationInLines(@NotNull List<String> vLines, boolean fullMatrixUpdate, double imageDeltaRotation) {
		int i = 0,
				indexImageRotationLine = -1,
				indexPixelTypeLine = -1;
		String[] tmpSplit;
		// Only set() is called while iterating, which does not change the list's size, so the
		// for-each loop is allowed. The insertion waits until after the loop.
		for (String aLine : vLines) {
			// The tag is the text before "::". Lines without "::" are skipped, and values are
			// written after ":: " with a leading space.
			tmpSplit = aLine.split("::");
			if (tmpSplit.length > 1) {
				switch (tmpSplit[0]) {
					case "SCANNER AXIS X":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER AXIS X" + ":: " + (-this.axisX().x) + " " + this.axisX().z + " " + this.axisX().y);
						break;
					case "SCANNER POSITION":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER POSITION" + ":: " + (-this.position().x) + " " + this.position().z + " " + this.position().y);
						break;
					case "SCANNER AXIS Y":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER AXIS Y" + ":: " + (-this.axisZ().x) + " " + this.axisZ().z + " " + this.axisZ().y);
						break;
					case "SCANNER AXIS Z":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER AXIS Z" + ":: " + (-this.axisY().x) + " " + this.axisY().z + " " + this.axisY().y);
						break;
					case IMAGE_ROTATION:
						// If the tag appears more than once, only the last occurrence is kept and
						// rewritten. The same holds for the pixel type line.
						indexImageRotationLine = i;
						break;
					case "PIXEL TYPE":
						indexPixelTypeLine = i;
						break;
					default:
						break;
				}
			}
			i++;
		}

		if (indexImageRotationLine == -1)
			if (indexPixelTypeLine == -1)
				vLines.add(IMAGE_ROTATION + ":: " + imageDeltaRotation);
			else
				vLines.add(indexPixelTypeLine, IMAGE_ROTATION + ":: " + imageDeltaRotation);
		else
			vLines.set(indexImageRotationLine, IMAGE_ROTATION + ":: " + imageDeltaRotation);
	}

	/**
	 * Writes the given lines to this locator's file, replacing its content.
	 *
	 * @param theLines Lines to write
	 */
	protected void writeLocLines(List<String> theLines) {
		File fileLoc = getPathLocFile().toFile();
		// FileWriter truncates the file on open. PrintWriter.println never throws IOException, so
		// this catch only covers failures while opening.
		try (PrintWriter outLocator = new PrintWriter(new FileWriter(fileLoc))) {
			for (String aLine : theLines)
				outLocator.println(aLine);
		} catch (IOException e) {
			Rvlog.logger.error("Error writing delta rotation to file:\n\t" + fileLoc + "\n" + Rvlog.toString(e));
		}
	}

	/**
	 * Edits the current locator's file and overwrites its image rotation value with the one given.
	 *
	 * @param imageDeltaRotation Image rotation value to write
	 * @param fullMatrixUpdate   True if the scanner position and axis tags are to be rewritten too
	 */
	public void overwriteDeltaRotationInFile(double imageDeltaRotation, boolean fullMatrixUpdate) {
		List<String> vLines = readLocLines();
		writeDeltaRotationInLines(vLines, fullMatrixUpdate, imageDeltaRotation);
		// The whole file is replaced by the edited lines. If reading gave an empty list, the file
		// ends up holding only the image rotation line.
		writeLocLines(vLines);
	}

	/**
	 * Parses the locator's related text file line by line and sets the matching tags on this instance.
	 * <p>
	 * Same tag values may appear many times during this process.
	 *
	 * @param sLocFile Text of the related locator's file
	 * @see #setLocatorTag(LocFileLine)
	 */
	protected void parseLocString(final String sLocFile) {
		try (Scanner sc = new Scanner(sLocFile)) {
			int linecounter = 0;
			while (sc.hasNextLine()) {
				String str = sc.nextLine();
				// Line numbers start at 0.
				LocFileLine lineInfo = new LocFileLine(str, linecounter++);
				setLocatorTag(lineInfo);
			}
		}
	}

	/**
	 * Folder of the current locator:
	 * <ul>
	 * <li>Relative to its project's data folder when it belongs to a project and is neither external nor virtual.
	 * <li>Otherwise the parent of the current locator's file.
	 * </ul>
	 *
	 * @return Folder of the current locator, or null if it is incomplete or its path cannot be relativized.
	 */
	@Nullable
	protected Path getPathFolderProjectRelative() {
		if (isIncomplete())
			return null;
		if (siteStructurePov() != null && getRelatedProject() != null && (!isExternal()) && (!isVirtual())) {
			try {
				// relativize throws IllegalArgumentException when the two paths cannot be related,
				// for example when they have different roots. In that case null is returned rather
				// than a wrong folder.
				return getRelatedProject().getFullPathToDataFolder().relativize(getPathRootDir());
			} catch (IllegalArgumentException e) {
				Rvlog.logger.warn("Cannot relativize external path " + getPathRootDir());
			}
			return null;
		}
		// This is the parent of the locator's file, or null when there is no file.
		return RvUtil.defaultIfNull(getPathLocFile(), Path::getParent, null);
	}

	/**
	 * Computes the north angle from a direction given in the data system: the direction is converted to the image
	 * system and the opposite of its first spherical coordinate is returned.
	 *
	 * @param dirData Picked direction, in data system.
	 * @return North angle matching the given direction
	 * @see #getCenter()
	 */
	public double getNorthAngleFromDir(@NotNull Vectors.Vector3d dirData) {
		Vectors.Vector3d dirUHD = fromDataToImageSystem(dirData);
		Points.Point2d pickedPointSpherical = RvLocatorHelper.getSphericalCoordinates(dirUHD, Math.PI / 2, null);
		// The sign is flipped so that the north angle runs opposite to the first spherical
		// coordinate.
		return -pickedPointSpherical.x;
	}

	/**
	 * @param obj Alternative object of direction from which to extract north angle, as follows:
	 *            <ul>
	 *            <li>A pick direction
	 *            <li>A picked point's coordinates (converted to data system)
	 *            </ul>
	 * @return True if north angle has been successfully updated from given object
	 * @see #getNorthAngleFromDir(Vectors.Vector3d)
	 * @see RvLocator#setNorthAngle(double)
	 */
	public boolean setNorthAngle(Object obj) {
		double fAngle;
		if (obj instanceof RvPickPointInfo) {
			RvPickPointInfo ptInfo = (RvPickPointInfo) obj;
			if (ptInfo.getPickRay() == null) {
				Rvlog.logger.error("Null pick ray for north direction!");
				return false;
			}
			fAngle = getNorthAngleFromDir(ptInfo.getPickRay().clickedDirection);
		} else if (obj instanceof Tuple3) {
			Points.Point3d ptCommon = ((Tuple3) obj).toPoint3d();
			// The picked point is converted to the data system so that it matches getCenter() and
			// the direction built from them.
			Points.Point3d ptData = RvProjectManager.getPoint(ptCommon, null, getRelatedProject());
			Points.Point3d ptEye = getCenter();
			Vectors.Vector3d vNorth = RvUtilGeom.vecteur(ptEye, ptData);
			fAngle = getNorthAngleFromDir(vNorth);
		} else
			return false;

		return setNorthAngle(fAngle);
	}

	/**
	 * Sets locator's north direction from the given angle, minus the rotation already held by the high resolution
	 * version's matrix. Only applies to UHD locators.
	 *
	 * @param imageRotation The angle to set
	 * @return True if north angle got updated correctly
	 * @see #updateImageRotTag()
	 */
	public boolean setNorthAngle(double imageRotation) {
		// Non-UHD locators are left untouched, and nothing is notified.
		if (!isUHD())
			return false;

		// Compensating the rotation of the high resolution version's matrix
		RvLocator locUHD = getPreferHighResoVersion();
		Matrices.Mat4d matUHD = locUHD.matDepthToData();
		double fAngleUHD = RvMatrixTransformation.getRotationAngle(matUHD, RvCartesianSystem.AxisIndex.V);
		// The rotation is stored relative to the high resolution version's own rotation about V.
		// With 1.0 asked and 0.25 already in that matrix, 0.75 is stored.
		imageRotation -= fAngleUHD;

		// Updating current matrix's image rotation
		boolean bRes = setValue(LocatorProperty.IMAGE_ROTATION, imageRotation, true);
		// Informing the application of the matrix change
		if (bRes && m_appState != null)
			m_appState.processChangeInApplication(RvAppState.OperationType.LOCATOR_MATRIX_MODIFIED, this);

		// m is null when setting failed. The message below only dereferences it under the same
		// bRes condition.
		RvMeasurement<?> m = bRes ? updateImageRotTag() : null;

		String sText = bRes ?
				RvTranslation.getString("ContextualMenuManager.ttc.pickedNorthDir", getName(), m.convertTo(UnitOfAngle.REV).prettyPrint(2)) :
				"Failed to set north direction";

		// The notification is posted on both success and failure.
		RvNotificationsManager.createNotif(sText, "UHD Rotation (\u0394Z-Axis)", null);
		return bRes;
	}

	/**
	 * Updates {@link #IMAGE_ROTATION} value via writing it in locator file.
	 *
	 * @return Value of "image rotation" measurement that got changed in locator file.
	 */
	public RvMeasurement<?> updateImageRotTag() {
		DecimalFormat df6 = new DecimalFormat("#.######");
		RvMeasurement<?> m = RvUtil.safeCastOrNull(getValue(LocatorProperty.IMAGE_ROTATION), RvMeasurement.class);

		// DecimalFormat follows the default locale, so the decimal separator may be a comma. It is
		// replaced so the file always holds a dot. At most six decimals are kept, for example
		// 1.2345678 becomes "1.234568".
		String dstr = df6.format(m);
		dstr = dstr.replace(",", ".");
		Update_Locator_Tag(IMAGE_ROTATION, dstr);
		return m;
	}

	/**
	 * Main method to know whether a locator is packed.
	 *
	 * @return True if calling this locator involves reading a pack source
	 */
	public boolean isPacked() {
		if (hasPack() && getPack().isPacked())
			return true;
		return false;
	}

	/**
	 * Shortcut to {@link #setPathLocFile(Path)} with the path given by {@link #calcPathLocFile()}.
	 */
	public void refreshLocPath() {
		setPathLocFile(calcPathLocFile());
	}

	/**
	 * Determines where the current locator's file is supposed to be, from {@link #calcPathLocFile()}.
	 *
	 * @return Either:
	 * <ul>
	 * <li>The path to move the current locator's file to
	 * <li>RvUtilFile#PATH_EMPTY if there is no need to move it
	 * <li>null if not detected anything
	 * </ul>
	 */
	@Nullable
	public Path needsToMoveTo() {
		Path pathLocDest = calcPathLocFile();
		if (pathLocDest == null)
			return null;
		// PATH_EMPTY means "already in place", while null means no destination was found. Callers
		// must tell the two apart.
		return pathLocDest.equals(getPathLocFile()) ? RvUtilFile.PATH_EMPTY : pathLocDest;
	}

	@Override
	public Object invoke(String name, String... params) {
		return null;
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		return null;
	}

	/**
	 * Tells whether a locator has a complete set of resources that can be leveraged at full resolution.
	 *
	 * @param type the type of resources to check
	 * @return true if this locator has all resources in Z and ORIG dimensions
	 */
	public boolean hasResourcesOrigZ(@NotNull LocImageType type) {
		return hasResourcesInDims(type, CanvasDimensions.Z, CanvasDimensions.ORIG);
	}

	/**
	 * @param type the type of resources to check
	 * @param dims the dimensions to check
	 * @return whether this locator has all resources in given LocImageType against given dimensions
	 */
	public boolean hasResourcesInDims(@NotNull LocImageType type, CanvasDimensions... dims) {
		// When no dimensions are given, the result is true.
		for (CanvasDimensions dim : dims) {
			if (!hasResource(type.setDim(dim)))
				return false;
		}
		return true;
	}

	public boolean isMSL() {
		Path mslFolder = getPathMslFolder();
		if (mslFolder != null && RvUtilFile.isExistingDirectory(mslFolder))
			return true;
		return false;
	}

	/**
	 * Gets the absolute path to the current locator's MSL folder from its file.
	 *
	 * @return The absolute path to the current locator's MSL folder to look for, or null if the locator has no file
	 */
	@Nullable
	public Path getPathMslFolder() {
		Path pathLocFile = getPathLocFile();
		if (pathLocFile == null)
			return null;
		Path pathLocRoot = pathLocFile.getParent();
		// MSL files are looked for in the "RES" folder next to the locator's file. This can differ
		// from getPathRootDir().
		Path mslFolder = pathLocRoot.resolve("RES");
		return mslFolder;
	}

	/**
	 * Retrieves all available MSL at current locator's resource folder.
	 *
	 * @param pathFolder Where to exactly take MSL from. If null, will default to {@link #getPathMslFolder()} method.
	 * @return A list of MSL files. May be empty
	 */
	@NotNull
	protected List<File> pathsToMSLs(@Nullable Path pathFolder) {
		if (pathFolder == null)
			pathFolder = getPathMslFolder();
		if (!RvUtilFile.isExistingDirectory(pathFolder))
			return new ArrayList<>();

		IRvFileExt.RvFileExt ext = RvLocatorResourcePack.getExtMSL(isUHD());
		return RvUtilFile.findFilesByExt(pathFolder.toFile(), ext, false);
	}

	@Nullable
	public Path getPathToFirstMSL(@Nullable Path pathFolder) {
		List<File> vFiles = pathsToMSLs(pathFolder);
		// "First" follows the order returned by findFilesByExt.
		return vFiles.isEmpty() ? null : vFiles.get(0).toPath();
	}

	/**
	 * Gives the local image format subfolder.
	 *
	 * @return The relative local image format subfolder: "IMG".
	 */
	public String imageDirectory() {
		return "IMG";
	}

	/**
	 * @return The absolute path to the current locator's 2d images folder ("IMG" under its root folder).<br>
	 * Returns null if its root folder cannot be determined.
	 */
	@Nullable
	public Path pathImageSlices() {
		Path pathLocRoot = getPathRootDir();
		if (pathLocRoot == null)
			return null;
		// This literal must stay equal to imageDirectory().
		return pathLocRoot.resolve("IMG");
	}

	/**
	 * Evaluates whether the given candidate name, coming from any wide source (text field, directory name, etc.) is
	 * matching the name of the current locator's high resolution or standard version.
	 *
	 * @param candidateName Probable locator name
	 * @return True if given name matches current locator
	 */
	public boolean hasSameName(String candidateName) {
		if (candidateName == null)
			return false;
		// A name matches if it equals either the high resolution name or the standard version's
		// name.
		if (!candidateName.equals(getPreferHighResoVersion().name()) && !candidateName.equals(getPreferStandardVersion().name()))
			return false;
		return true;
	}

	@Nullable
	public StreamSource<LocImageType> createSourceSansProject() {
		if (!isIncomplete()) {
			// An MSL file in the resource folder takes priority over the locator file source.
			// Unlike that source, it needs no valid ID.
			Path pathMSL = getPathToFirstMSL(null);
			if (pathMSL != null)
				return MSLDataSource.createAndRead(pathMSL, getPack());
		}

		if (!isIncomplete() && hasValidID())
			return new LocatorFileDataSource(getPack());

		return null;
	}

	/**
	 * Evaluates if the given demolisher is the one currently referenced by this locator.
	 *
	 * @param demo Demolisher to evaluate
	 * @return True if the given demolisher is the current demolisher of this locator.
	 */
	public boolean isMyDemolisher(RvDemolisher demo) {
		// refersTo compares the referent by identity. Once the reference is cleared, it matches
		// only null.
		if (m_currentDemolisher != null && m_currentDemolisher.refersTo(demo))
			return true;
		return false;
	}

	/**
	 * Tells whether the ID read from the locator's file differs from the current one.<br>
	 * Mind it can only be checked for a locator that knows its location file.
	 */
	public boolean idHasChanged() {
		int currId = id();
		// The stored file path is used here, not getPathLocFile(), so the check only makes sense
		// when that path is set.
		int locFileId = new RvLocator(m_pathLocFile).id();
		if (currId != locFileId) {
			return true;
		}
		return false;
	}
}
