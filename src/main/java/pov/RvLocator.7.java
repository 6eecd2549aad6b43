package pov;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvEditableLocator;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import io.LocSourceType;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import octree.RvPointCloud;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import pov.panoramic.RvPanoResourcePack;
import preferences.Translation;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Tuple3;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;

public class RvLocator extends RvPointCloud
{

	private boolean m_bIsCalibrated = true;

	private VersionDate m_versiondate = VersionDate.DEFAULT;

	/**
	 * Root of the pseudo paths given to incomplete locators. getStatus tests for this prefix.
	 */
	public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");

	private String m_cubemapDirectory;

	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;

	@NotNull
	private HyperPath m_hyperPath = new HyperPath();

	/** Resource pack associated with this locator */
	@Nullable
	protected RvPanoResourcePack m_packResources;

	public enum ImageFormat
	{
		COLOR("_C"),
		GRAY("_G"),
		@Deprecated MASK("_MSK"),
		DEPTH(" DEPTH"),
		NORMAL(" NORMAL"),
		DUALNORMAL(" DUAL_NORMAL");

		private final String m_sSuffix;

		ImageFormat(String strSuffix)
		{
			m_sSuffix = strSuffix;
		}

		public String getSuffix()
		{
			return m_sSuffix;
		}
	}

	@Override
	public Object getValue(IProperty prop)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
				case NAME:
					return getName();
				case LOCKED:
					return isLocked();

				case DATE_MODIF:
				case PROP_MODIF:
					return getDateModifiedAsString();

				case USER_CREA:
					return getCreatorName();

				case COMMENTS:
					return comments();

				case CONTEXT_DEP_TYPE:
					return contextDependentType();

				case VERSION_SOFT:
					return "VERSION_SOFT";
				case VERSION_DATE:
					return "";

				case GLOB_ORIG:
				case LLA:
				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".getValue(").append(propBase).append(")").toString());
			}
			return null;
		}

		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch (propItem)
			{
				case TRANSL:
					return getCenter();
				case EULER:
					return getEulerAngles();

				case AXIS:
				case SCALE:
				case TRANSF:
				case CHECKED:
				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".getValue(").append(propItem).append(")").toString());
			}
			return null;
		}

		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov == null)
			return null;

		switch (propPov)
		{
			case DATECREATIONLONG:
				return m_versiondate.getDateStr();

			case STATION_TYPE:
				return getStationType();
			case STATION_STATUS:
				return getStatus();

			case LOC_PATH:
				return printLocType();
			case SOURCETYPE:
				return getSourceType();
			case SOURCEUHD:
				return getSourceUHD();
			case SOURCEFORMAT:
				return "IMG";
			case PATH_CUBEMAP_DIRECTORY:
				return m_cubemapDirectory;
			case CUBEMAP_FORMAT:
				return "PCS";
			case XTRACTFORMAT:
				return name();
			case COLOR_SUFFIX:
				return ImageFormat.GRAY.getSuffix();
			case C_SUFFIX:
				return ImageFormat.COLOR.getSuffix();
			case MASK_SUFFIX:
				return "_MSK";
			case Z_SUFFIX:
				return CanvasDimensions.Z.getSuffix();

			case ID:
				return id();
			case NAME:
				return name();

			case T_VECTOR:
				// Column 3 of the real in/out matrix is the translation, and columns 0 to 2 are
				// the U, V and W axes. Each is written as three tab-separated numbers.
				Matrices.Mat4d matT = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matT.m03).append("\t").append(matT.m13).append("\t").append(matT.m23).toString();
			case U_VECTOR:
				Matrices.Mat4d matU = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matU.m00).append("\t").append(matU.m10).append("\t").append(matU.m20).toString();
			case V_VECTOR:
				Matrices.Mat4d matV = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matV.m01).append("\t").append(matV.m11).append("\t").append(matV.m21).toString();
			case W_VECTOR:
				Matrices.Mat4d matW = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matW.m02).append("\t").append(matW.m12).append("\t").append(matW.m22).toString();

			case UHD_WIDTH:
				return getParams().getDimsOrig().width;
			case UHD_HEIGHT:
				return getParams().getDimsOrig().height;

			case CUBEMAP_WIDTH:
				return getParams().getDims().width;
			case CUBEMAP_HEIGHT:
				return getParams().getDims().height;

			case UHD_PROJ_LONGS:
				return getParams().getNumCols();

			case MARGIN:
				return getParams().imageMargin();
			case LATTITUDE:
				return getLimitLattitude();
			case BLOCKS_MODE:
				return getParams().imageBlockLoadMode();

			case IMAGE_DELTA_ROTATION:
				// Without a resource pack the rotation reads as 0 radians, converted to the
				// current angle unit. The setter below refuses instead.
				double dImageRotation = getPack() == null ? 0.0 : imageDeltaRotation();
				return new RvMeasurement<Double>(UnitOfAngle.RADIAN, dImageRotation).toCurrent();

			case BWINTENSITY_MIN:
				return get_BWINTENSITY_MIN();
			case BWINTENSITY_MED:
				return get_BWINTENSITY_MED();
			case BWINTENSITY_MAX:
				return get_BWINTENSITY_MAX();

			case HYPERLINK:
				// Yields an empty string instead of null when no hyperlink path is set.
				return RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");

			case CREATORID:
				return creatorId();
			case FOLDERPRODUCER:
				return getProducerName();
			case DATECREATION:
				return dateCreationString("dd.MM.yyyy HH:mm:ss");
			case PIXELTYPE:
				return getParams().getPixelType();

			case ISCALIBRATED:
				return m_bIsCalibrated ? "1" : "0";

			case DEPTHBUFFERFORMAT:
				return getParams().getDepthBufferFormat().toString();

			case INFILENAME:
				return getInFileName();

			case X:
				return 0.0;

			default:
				Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".getValue(").append(propPov).append(")").toString());
		}
		return null;
	}

	protected RvSiteStructurePov.PublicationStatus getStatus()
	{
		RvSiteStructurePov pov = siteStructurePov();
		if (pov == null)
		{
			// A locator with no site node counts as unconverted only if its path sits under
			// ROOT_INCOMPLETE. setIncompletePseudoPath is what places it there.
			if (getPathRootDir().startsWith(ROOT_INCOMPLETE))
				return RvSiteStructurePov.PublicationStatus.UNCONVERTED;
			return RvSiteStructurePov.PublicationStatus.UNKNOWN;
		}
		return pov.getStatus();
	}

	public double getLimitLattitude()
	{
		return getParams().getLimitLattitude();
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
				case NAME:
					if (newValue instanceof String)
						return setName((String) newValue);
					break;

				case USER_CREA:
					// The property is remapped and the switch breaks instead of returning. The
					// BaseProperty is then handled by the LocatorProperty switch below as
					// CREATORID, which also fires the change under that property.
					prop = LocatorProperty.CREATORID;
					break;

				case DATE_MODIF:
				case PROP_MODIF:
					// Both modification properties are written through DATECREATION by the same
					// fall-through as USER_CREA.
					prop = LocatorProperty.DATECREATION;
					break;

				case LOCKED:
					return false;
				case COMMENTS:
					return setComments(newValue);

				case CONTEXT_DEP_TYPE:
				case VERSION_DATE:
				case VERSION_SOFT:
					return false;

				case GLOB_ORIG:
				case LLA:
				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
					return false;
			}
		}

		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch (propItem)
			{
				case TRANSL:
					return setCenter((Tuple3) newValue);

				case EULER:
				case AXIS:
				case SCALE:
				case TRANSF:
				case CHECKED:
				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
					return false;
			}
		}

		boolean bChanged = false;
		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov != null)
		{
			switch (propPov)
			{
				case DATECREATIONLONG:
					break;

				case ID:
					bChanged = setId(RvUtilFrom.toInt(newValue, 0));
					break;

				case SOURCETYPE:
					bChanged = setSourceType(newValue);
					break;
				case SOURCEUHD:
					bChanged = setSourceUHD(newValue);
					break;

				case XTRACTFORMAT:
					return false;

				case BLOCKS_MODE:
					getParams().setImageBlockMode((String) newValue);
					bChanged = true;
					break;
				case LOC_PATH:
					return false;

				case NAME:
				case SOURCEFORMAT:
				case CUBEMAP_FORMAT:
				case PATH_CUBEMAP_DIRECTORY:
					return false;

				case PIXELTYPE:
					getParams().setPixelType(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;

				case STATION_TYPE:
					bChanged = setStationType(newValue);
					break;

				case STATION_STATUS:
					return false;

				case T_VECTOR:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.T, RvCartesianSystem.MatFormat.REAL);
					break;
				case U_VECTOR:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.U, RvCartesianSystem.MatFormat.REAL);
					break;
				case V_VECTOR:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.V, RvCartesianSystem.MatFormat.REAL);
					break;
				case W_VECTOR:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.W, RvCartesianSystem.MatFormat.REAL);
					break;

				case COLOR_SUFFIX:
				case C_SUFFIX:
				case MASK_SUFFIX:
				case Z_SUFFIX:
					return false;

				case UHD_WIDTH:
					// UHD sizes live in the original dimensions and cubemap sizes in the working
					// dimensions. A value that cannot be converted is stored as 0.
					getParams().getDimsOrig().width = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;
				case UHD_HEIGHT:
					getParams().getDimsOrig().height = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;

				case CUBEMAP_WIDTH:
					getParams().getDims().width = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;
				case CUBEMAP_HEIGHT:
					getParams().getDims().height = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;

				case UHD_PROJ_LONGS:
					getParams().setNbSubdivLong(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;

				case MARGIN:
					getParams().setImageMargin(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;
				case LATTITUDE:
					getParams().setLimitLattitude(RvUtilFrom.toDouble(newValue, 0.0));
					bChanged = true;
					break;

				case IMAGE_DELTA_ROTATION:
					// There is no rotation to store without a pack, so nothing changes and no
					// event is fired.
					if (getPack() == null)
						return false;
					setImageDeltaRotation(RvUtilFrom.toDouble(newValue, 0.0), bInformWorld);
					bChanged = true;
					break;

				case BWINTENSITY_MIN:
					set_BWINTENSITY_MIN(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;

				case BWINTENSITY_MED:
					// When conversion fails the defaults are 0 for min, 1 for med and 255 for max.
					set_BWINTENSITY_MED(RvUtilFrom.toInt(newValue, 1));
					bChanged = true;
					break;
				case BWINTENSITY_MAX:
					set_BWINTENSITY_MAX(RvUtilFrom.toInt(newValue, 255));
					bChanged = true;
					break;

				case HYPERLINK:
					setHyperlink(newValue);
					bChanged = true;
					break;

				case CREATORID:
					setCreatorId(newValue);
					bChanged = true;
					break;
				case FOLDERPRODUCER:
					setProducerName(newValue);
					bChanged = true;
					break;
				case DATECREATION:
					setDateCreation(newValue);
					bChanged = true;
					break;
				case ISCALIBRATED:
					// Only the integer 1 counts as calibrated. getValue writes it back as the
					// string "1" or "0".
					setIsCalibrated(RvUtilFrom.toInt(newValue, 0) == 1 ? true : false);
					bChanged = true;
					break;

				case DEPTHBUFFERFORMAT:
					getParams().setDepthBufferFormat(newValue);
					bChanged = true;
					break;

				case INFILENAME:
					setInFileName(newValue);
					bChanged = true;
					break;

				case X:
					// Accepted as changed without storing anything or firing an event. getValue
					// always returns 0.0 for X.
					return true;

				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
					return false;
			}
			// Only LocatorProperty changes are dispatched. The Base and Item branches above return
			// directly without firing a property change.
			if (bChanged)
				dispatchPropertyChange(propPov, null);
		}
		return bChanged;
	}

	public boolean setAxis(@NotNull Object obj, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys)
	{
		// Returns false, leaving the matrix untouched, when the value cannot be turned into a
		// vector.
		Vectors.Vector3d v = RvUtilFrom.toVector3d(obj);
		if (v == null)
			return false;
		return setAxis(v, ind, eSys);
	}

	/*
	 * Set display axis for this locator. Axis set needs to be specified (scene or real orientation).
	 */
	public boolean setAxis(@NotNull Vectors.Vector3d v, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys)
	{
		if (v == null || ind == null || eSys == null)
			return false;

		Matrices.Mat4d mtxDepthToData;

		// A REAL axis is edited in real in/out space and converted back. The stored transformation
		// is therefore always in motor in/out form, matching what getValue converts for T/U/V/W.
		if (eSys == RvCartesianSystem.MatFormat.REAL)  // input mat is realInOut
			mtxDepthToData = RvTransformations.motorInOutToRealInOut(matDepthToData());
		else
			mtxDepthToData = new Matrices.Mat4d(matDepthToData());  // input mat is motorInOut.

		RvMatrixTransformation.setAxis(mtxDepthToData, v, ind);

		if (eSys == RvCartesianSystem.MatFormat.REAL)  // convert back to motor inOut if necessary
			mtxDepthToData = RvTransformations.realInOutToMotorInOut(mtxDepthToData);

		setTransformationMatrices(mtxDepthToData);
		return true;
	}

	/************************************************************************************/
	/** STATIC UTILITY METHODS */

	public static boolean isValidSourceImage(Path path)
	{
		if (RvUtil.isNullOrEmpty(path))
			return false;
		if (ImageFileExt.find(path.toFile()) != ImageFileExt.UNKNOWN)
			return true;
		return false;
	}

	/** STATUS METHODS **/
	public RvSiteStructureNode getParent()
	{
		return m_siteStructurePov == null ? null : m_siteStructurePov.getParent();
	}

	public boolean isLocked()
	{
		// A locator with no site node is never locked.
		return m_siteStructurePov == null ? false : m_siteStructurePov.isLocked();
	}

	public boolean isEditable()
	{
		// Only an incomplete locator that is not locked can be edited.
		if (isIncomplete() && !isLocked())
			return true;
		return false;
	}

	public String printLocType()
	{
		if (getStationType() != StationType.UNDEFINED && !isIncomplete())
		{
			List<String> vTypes = new ArrayList<>();
			// Colour depth resolution wins over black and white, and only one of the two is
			// listed. With no resources present the result is an empty string.
			if (imageExists(LocImageType.Z_RES_COLOR))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.23"));
			}
			else if (imageExists(LocImageType.Z_RES_BW))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.24"));
			}
			if (isUHDAvailable())
				vTypes.add("UHD");
			if (hasDepthBuffer())
				vTypes.add("Depth");
			return String.join(" ", vTypes);
		}
		else
		{
			// Incomplete or undefined stations show only the station type name.
			return getStationType().name();
		}
	}

	/************************************************************************************/

	public static String getCreatorName(RvLocator locator)
	{
		if (locator != null)
			return locator.getCreatorName();
		// With no locator the current user's name is used, or an empty string when there is no app
		// state.
		return RvAppState.getCurrent() == null ? "" : RvAppState.getCurrent().userName();
	}

	public boolean appendXML(Document doc, Element xmlParent, RvSiteStructurePov nodePOV)
	{

		Element xmlEl = doc.createElement("locator");

		Path pathLoc;

		if (isIncomplete())
		{
			// nodePOV must be non-null here and in the external branch, because both dereference
			// it.
			Rvlog.logger.error(new StringBuilder().append("Incomplete locator being added incorrectly: ").append(nodePOV.name()).toString());
			return false;
		}
		else if (isExternal())
		{
			RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
			// The status attribute is written only for non-published nodes. A missing attribute
			// therefore stands for PUBLISHED.
			if (eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
				xmlEl.setAttribute("status", eStatus.toString());
			pathLoc = getPathLocFile();
		}
		else
		{
			pathLoc = getFilePathForXML(nodePOV);
		}

		xmlEl.appendChild(doc.createTextNode(pathLoc.toString()));

		// Plain locator elements are inserted before the first locatorUHD child, so standard
		// entries stay ahead of UHD ones whatever order they are appended in.
		NodeList theUHDS = xmlParent.getElementsByTagName("locatorUHD");
		if (theUHDS.getLength() > 0)
		{
			xmlParent.insertBefore(xmlEl, theUHDS.item(0));
		}
		else
		{
			xmlParent.appendChild(xmlEl);
		}
		return true;
	}

	/**
	 * Builds the element but does not attach it. The caller places it, and nodePOV must be
	 * non-null.
	 */
	public Element appendXMLUHD(Document doc, boolean bAddParentStr, RvSiteStructurePov nodePOV)
	{
		Element xmlEl = doc.createElement("locatorUHD");

		String str = getFilePathForXML(nodePOV).toString();
		xmlEl.setAttribute("UHDLocator", str);

		// An empty string is written when the parent is not requested or there is no standard
		// version.
		str = bAddParentStr && getStandardVersion() != null ? getStandardVersion().getFilePathForXML(nodePOV).toString() : "";
		xmlEl.setAttribute("parentLocator", str);

		RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
		if (eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
			xmlEl.setAttribute("status", eStatus.toString());

		xmlEl.setAttribute("name", name());
		return xmlEl;
	}

	@NotNull
	public Path getFilePathForXML(@Nullable RvSiteStructurePov nodePOV)
	{
		Path pathLoc = getPathLocFile();
		if (pathLoc == null)
			return RvUtilFile.PATH_EMPTY;

		// For Raw site, only return the given path
		if (nodePOV != null && nodePOV.isRaw())
			return pathLoc;

		return generatePathRelativeLoc(nodePOV == null ? RvSiteStructurePov.PublicationStatus.UNKNOWN : nodePOV.getStatus());
	}

	public Path generatePathRelativeLoc(RvSiteStructurePov.PublicationStatus eStatus)
	{
		return generatePathRelative(eStatus).resolve(getFileName());
	}

	public Path generatePathRelative(RvSiteStructurePov.PublicationStatus eStatus)
	{
		return RvUtilFile.getPath(getStationFolderName(eStatus), name());
	}

	public String getStationFolderName(@NotNull RvSiteStructurePov.PublicationStatus eStatus)
	{
		// UNKNOWN, DE and PATCH all yield null. generatePathRelative passes that null straight to
		// RvUtilFile.getPath.
		if (eStatus == RvSiteStructurePov.PublicationStatus.UNKNOWN || eStatus == RvSiteStructurePov.PublicationStatus.DE)
			return null;
		if (eStatus == RvSiteStructurePov.PublicationStatus.PATCH)
			return null;
		return isUHD() ? "PanosUHD" : "Stations";
	}

	/************************************************************************************/
	/** FACTORY METHODS */

	@NotNull
	public static RvLocator createLocator(@Nullable Path path, @Nullable RvProject proj, boolean bLoad)
	{
		RvLocator loc = new RvLocator(path, proj, bLoad);
		// Without a path the locator gets the INCOMPLETE pseudo path, so getStatus reports
		// UNCONVERTED instead of UNKNOWN.
		if (path == null)
			loc.setIncompletePseudoPath();
		return loc;
	}

	public static RvLocator createLocatorIncomplete(String sName)
	{
		return createLocatorIncomplete(sName, 0);
	}

	public static RvLocator createLocatorIncomplete(String sName, int id)
	{
		RvLocator loc = new RvEditableLocator(new RvLocator(sName));
		loc.setSourceType(LocSourceType.UHD);
		loc.setStationType(StationType.UHD);
		loc.setId(id);
		// The pseudo path is set last, after the name, id and types are in place, because it is
		// built from name() and isUHD().
		loc.setIncompletePseudoPath();
		return loc;
	}

	public Path setIncompletePseudoPath()
	{
		setPathLocFile(ROOT_INCOMPLETE.resolve(generatePathRelativeLoc(RvSiteStructurePov.PublicationStatus.UNCONVERTED)), false);
		return getPathLocFile();
	}

	public long getSizeUncompressed(LocImageType... aTypes)
	{
		return getOrCreatePack().getSizeUncompressed(aTypes);
	}

	public long getSizeFiles(LocImageType... aTypes)
	{
		return getOrCreatePack().getSizeFiles(aTypes);
	}

	public long getSizeFile(LocImageType type)
	{
		return getOrCreatePack().getFileSizeOfType(type);
	}

	public void setImageDeltaRotationPercent(double rotationInPercent, boolean bCompile)
	{
		// 0..100 percent maps to one full turn, starting at MIN_ROTATE
		final double MIN_ROTATE = -3.0 * Math.PI / 2.0;
		// Worked numbers: 0% gives -3π/2, 25% gives -π, 50% gives -π/2 and 100% gives π/2. Values
		// outside 0..100 are not clamped and go past one turn.
		final double rotationInRadians = 2.0 * Math.PI * rotationInPercent / 100.0 + MIN_ROTATE;
		setImageDeltaRotation(rotationInRadians, bCompile);

	}

	public boolean hasResource(LocImageType type)
	{
		// getOrCreatePack may create the pack as a side effect of this query.
		RvLocatorResourcePack pack = getOrCreatePack();
		if (pack != null && pack.typeIsAvailable(type))
			return true;
		return false;
	}

	public LocImageType patchIfNecessary(LocImageType type)
	{
		if (type.isPatch())
			return type;

		if (hasDemoOnDisk(false))
			return type;

		LocImageType patch = type.flipPatch();
		if (hasResource(patch))
			return patch;
		return type;
	}

	public IRvSpatialIndexingRecord getPointRecord(Vectors.Vector3d vec) {
		throw new UnsupportedOperationException();
	}

	public IRvSpatialIndexingRecord getPointRecord(double theta, double phi) {
		throw new UnsupportedOperationException();
	}

	public long getNumPointRecords(LocImageType imageType) {
		throw new UnsupportedOperationException();
	}

	public void generateDualNormalBuffer() {
		throw new UnsupportedOperationException();
	}

	@Nullable
	public RvPanoResourcePack getPack()
	{
		return m_packResources;
	}
}
