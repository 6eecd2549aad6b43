package io.project;

import app.de.RvDE;
import app.de.RvTransientDataManager;
import app.group.RvGroupStructure;
import app.project.ForbiddenProjectError;
import app.project.IRvSiteProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import campaign.RvAcquisitionCampaign;

import io.files.RvCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import notifications.IRvNotifProgress;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.components.treeTable.IRvTableDisplayable;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.RvSpatialIndexingHelper;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * A project: its folders, its structures (site, DE, groups) and the coordinate systems that link
 * its data (motor) system to the native and common systems. "Real" systems are the motor systems
 * seen through RvTransformations.getMatMotor2Real(). A project is shown in the tables.
 */
public interface IRvProject extends IRvTableDisplayable
{
	/** Kind of project, its key opens the project IDs (see createProjectID). */
	enum ProjectType
	{
		MY_SURVEY("1"),
		VIRTUAL_SURVEY("V");

		private final String m_key;

		ProjectType(String key)
		{
			m_key = key;
		}

		public String key()
		{
			return m_key;
		}
	}

	/** Structures that the project manager shows in a tree table. */
	enum TreeTableType
	{
		GROUP_STRUCTURE,
		SITE_STRUCTURE
	}

	// ----------------------------------------------------------------------------------------------------
	// Identity and folders
	// ----------------------------------------------------------------------------------------------------

	String getName();

	String getKey();

	String getProjectID();

	String createProjectID(ProjectType projectType);

	String getDisplayName();

	String getProjectOwner();

	String getSiteowner();

	String getSitename();

	String getDescription();

	String getSurveyDate();

	String getSurveyorName();

	int getStations();

	int getCountUHD();

	RvMeasurement<UnitOfLength> getTripodHeight();

	String getCustomer();

	String getCustomerMail();

	String getProducer();

	String getProducerMail();

	Date getProductionDate();

	String getSiteAreaName();

	String getSitePalier();

	String getParentProjectID();

	String getVersion();

	boolean isSubProject();

	boolean isObfuscated();

	String getInitialKeyVersion();

	Path getPath();

	String getDataFolderName();

	Path getProjectDataDir(boolean bWorkspace);

	String getMainAcquisitionKey();

	RvProjectAccessConfiguration getAccessConfig();

	String solveVariablesFromLaunch(String strOrig);

	String invokeGetter(String fieldName);

	void invokeSetter(String fieldName, String param);

	/**
	 * @param bCreateIfMissing
	 *            a project without ID gets a fresh one (not stored: the caller sets it)
	 */
	default String getProjectID(boolean bCreateIfMissing)
	{
		String id = getProjectID();
		if (bCreateIfMissing && RvUtil.isNullOrEmpty(id))
		{
			return createProjectID(ProjectType.MY_SURVEY);
		}
		return id;
	}

	default String getPathAsString()
	{
		return getPath() == null ? null : getPath().toString();
	}

	/** The data folder, relative to the project folder. */
	default Path getPathData()
	{
		return getPath().resolve(getDataFolderName());
	}

	default Path getFullPathToDataFolder()
	{
		return getPathData().toAbsolutePath();
	}

	/** The folder of the user data (DE), or null before the DE is set. */
	default String getDEDirectory()
	{
		RvDE de = getDE();
		return de != null ? de.DEDirectory() : null;
	}

	static Path getProjectPathDE(@Nullable IRvProject project)
	{
		String dir = project != null ? project.getDEDirectory() : null;
		return dir != null ? Paths.get(dir) : null;
	}

	/** A project opened as a site, that lists other projects. */
	default boolean isSiteMode()
	{
		return this instanceof IRvSiteProject;
	}

	/** A project whose access rules refuse the current user. */
	default boolean isRestrictedAccess()
	{
		RvProjectAccessConfiguration accessConfig = getAccessConfig();
		RvProjectManager manager = RvProjectManager.getCurrent();
		return accessConfig != null && !accessConfig.isUserAllowed(manager.getUserName());
	}

	/** A project needs its folder. */
	default boolean isValid()
	{
		return getPath() != null && getPath().toFile().isDirectory();
	}

	boolean isReady();

	boolean isLoaded();

	boolean isCrypted();

	boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError;

	/** Plain projects read their files as they are. */
	default InputStream translateStream(InputStream stream) throws RvCryptoException
	{
		return stream;
	}

	// ----------------------------------------------------------------------------------------------------
	// Structures and loading
	// ----------------------------------------------------------------------------------------------------

	RvTransientDataManager getTransientDataManager();

	RvSiteStructure getSiteStructure();

	RvDE getDE();

	RvGroupStructure getGroupStructure();

	RvAcquisitionCampaign getMainAcquisitionCampaign();

	RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionCampaign);

	/** The display context of the main campaign's point cloud, null without one. */
	default RvOctreeContext getMainOctreeContext()
	{
		RvPointCloudOctree octree = getMainCampaignOctree();
		return octree != null ? octree.defaultContext() : null;
	}

	default RvPointCloudOctree getMainCampaignOctree()
	{
		RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
		return campaign != null ? campaign.getOctree() : null;
	}

	void connectToCurrentAppState();

	boolean assignSiteStructure(String opRootNameDefault, @Nullable RvTask task);

	void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression);

	void dehydrate(boolean bUnloadSiteStructure, boolean bUnloadSIOC, boolean bUnloadDE, RvTask task);

	boolean load(RvTask task, int dedicatedTaskProgression);

	boolean unload(RvTask task);

	boolean publish(RvTask task);

	/** The site structure file in use: the existing published one, else the plain one to write. */
	default File getSiteStructureFile()
	{
		File file = RvSiteStructure.getExistingSiteStructureFile(this, false);
		return file != null ? file : RvSiteStructure.getSiteStructurePlainFile(this, false);
	}

	/**
	 * Writes the site structure (after a backup of the existing file) into the workspace or the
	 * published folder. A crypted structure is not rewritten.
	 */
	default boolean saveSiteStructureFile(boolean bWorkspace, IRvNotifProgress notif) throws IOException
	{
		RvSiteStructure siteStructure = getSiteStructure();
		if (siteStructure == null)
		{
			return false;
		}
		if (isCrypted())
		{
			notif.addError("The site structure of " + getName() + " is crypted and can't be written.");
			return false;
		}
		siteStructure.createBackupSiteStructureFile(bWorkspace);
		return siteStructure.writeToFiles(RvSiteStructure.getSiteStructurePlainFile(this, bWorkspace), null, notif);
	}

	/** Deletes the site structure files (plain and crypted) of the workspace or the published folder. */
	default boolean deleteSiteStructureFile(boolean bWorkspace)
	{
		boolean bSuccess = true;
		for (File file : new File[] { RvSiteStructure.getSiteStructurePlainFile(this, bWorkspace), RvSiteStructure.getSiteStructureCryptedFile(this, bWorkspace) })
		{
			if (file.exists() && !file.delete())
			{
				bSuccess = false;
			}
		}
		return bSuccess;
	}

	// ----------------------------------------------------------------------------------------------------
	// Coordinate systems
	// ----------------------------------------------------------------------------------------------------

	List<IRvCoordinateSystem> getCommonToLocalCoordinateSystems();

	IRvCoordinateSystem getNativeToCommonCS();

	IRvCoordinateSystem getCoordinateSystemDataToNative();

	IRvCoordinateSystem getDefaultCS();

	void setNativeToCommonCS(IRvCoordinateSystem system);

	void setDataToNativeCS(IRvCoordinateSystem system);

	/** null when data and native coincide (and not in the real system) */
	Mat4d getMatDataToNative(boolean bOutputInRealSystem);

	Mat4d getMatNativeToData(boolean bInputInRealSystem);

	/** null when data and common coincide (and not in the real system) */
	Mat4d getMatDataToCommon(boolean bOutputInRealSystem);

	Mat4d getMatCommonToData(boolean bInputInRealSystem);

	boolean matrixDataToCommonExists();

	Mat4d getMatCommonToSystem(String name, boolean bOutputInRealSystem);

	Mat4d getMatSystemToCommon(String name, boolean bInputInRealSystem);

	Point3d common2Data(double x, double y, double z);

	Point3d data2Common(double x, double y, double z);

	Vector3d common2Data_Vector(double x, double y, double z);

	Vector3d data2Common_Vector(double x, double y, double z);

	default Point3d getDataToCommon(double x, double y, double z, boolean bOutputInRealSystem)
	{
		return transformed(new Point3d(x, y, z), getMatDataToCommon(bOutputInRealSystem));
	}

	default Point3d getCopyDataToCommon(Point3d p, boolean bOutputInRealSystem)
	{
		return transformed(new Point3d(p), getMatDataToCommon(bOutputInRealSystem));
	}

	/** Moves the given point from data to common, in place. */
	default Point3d dataToCommon(Point3d p, boolean bOutputInRealSystem)
	{
		return transformed(p, getMatDataToCommon(bOutputInRealSystem));
	}

	default Point3d getDataToNatif(double x, double y, double z, boolean bOutputInRealSystem)
	{
		return transformed(new Point3d(x, y, z), getMatDataToNative(bOutputInRealSystem));
	}

	default Point3d getNatifToData(double x, double y, double z, boolean bInputInRealSystem)
	{
		return transformed(new Point3d(x, y, z), getMatNativeToData(bInputInRealSystem));
	}

	default Point3d getCopyDataToNatif(Point3d p, boolean bOutputInRealSystem)
	{
		return transformed(new Point3d(p), getMatDataToNative(bOutputInRealSystem));
	}

	default Point3d getCopyDataToNatif(Point3f p, boolean bOutputInRealSystem)
	{
		return getCopyDataToNatif(new Point3d(p), bOutputInRealSystem);
	}

	default Vector3d getCopyDataToNatif(Vector3d v, boolean bOutputInRealSystem)
	{
		Vector3d copy = new Vector3d(v);
		Mat4d mat = getMatDataToNative(bOutputInRealSystem);
		if (mat != null)
		{
			mat.transform(copy);
		}
		return copy;
	}

	default Vector3d getCopyDataToNatif(Vector3f v, boolean bOutputInRealSystem)
	{
		return getCopyDataToNatif(new Vector3d(v), bOutputInRealSystem);
	}

	default Point3d getCopyNatifToData(Point3d p, boolean bInputInRealSystem)
	{
		return transformed(new Point3d(p), getMatNativeToData(bInputInRealSystem));
	}

	default Vector3d getCopyNatifToData(Vector3d v, boolean bInputInRealSystem)
	{
		Vector3d copy = new Vector3d(v);
		Mat4d mat = getMatNativeToData(bInputInRealSystem);
		if (mat != null)
		{
			mat.transform(copy);
		}
		return copy;
	}

	/** The point of this project's data, in the real coordinates of the given system (common if null). */
	default Point3d getDataToDestReal(double x, double y, double z, IRvCoordinateSystem csDest)
	{
		return fromProjectDataToDestReal(new Point3d(x, y, z), this, csDest);
	}

	/** Applies the matrix to the point in place; a null matrix is the identity. */
	private static Point3d transformed(Point3d p, Mat4d mat)
	{
		if (mat != null)
		{
			mat.transform(p);
		}
		return p;
	}

	// ----------------------------------------------------------------------------------------------------
	// Conversions between projects and systems. A null project has no matrices (identity); a null
	// system is the common system.
	// ----------------------------------------------------------------------------------------------------

	/** Moves the point from the project's data to the common system, in place. */
	static Point3d data2Common(Point3d p, @Nullable IRvProject project)
	{
		Mat4d mat = project != null ? project.getMatDataToCommon(false) : null;
		return transformed(p, mat);
	}

	/** The point of the project's data in the common system, in double precision (null for none); p is left as it is. */
	static Point3d data2Common(Point3f p, @Nullable IRvProject project)
	{
		return p != null ? data2Common(new Point3d(p), project) : null;
	}

	static Vector3d data2Common(Vector3d v, @Nullable IRvProject project)
	{
		Mat4d mat = project != null ? project.getMatDataToCommon(false) : null;
		if (mat != null)
		{
			mat.transform(v);
		}
		return v;
	}

	/** The vector of the project's data in the common system, in double precision; v is left as it is. */
	static Vector3d data2Common(Vector3f v, @Nullable IRvProject project)
	{
		return data2Common(new Vector3d(v), project);
	}

	/** Moves the point from the common system to the project's data, in place. */
	static Point3d common2Data(Point3d p, @Nullable IRvProject project)
	{
		Mat4d mat = project != null ? project.getMatCommonToData(false) : null;
		return transformed(p, mat);
	}

	static Vector3d common2Data(Vector3d v, @Nullable IRvProject project)
	{
		Mat4d mat = project != null ? project.getMatCommonToData(false) : null;
		if (mat != null)
		{
			mat.transform(v);
		}
		return v;
	}

	/** From the project's data to the inner system of cs (common if null), real or motor. */
	static Mat4d getMatDataToSystem(@Nullable IRvProject project, @Nullable IRvCoordinateSystem cs, boolean bOutputInRealSystem)
	{
		Mat4d matCommonToInner = cs != null ? cs.getCommonToInner() : null;
		Mat4d matDataToCommon = project != null ? project.getMatDataToCommon(false) : null;
		return RvMatrixTransformation.prod(bOutputInRealSystem ? RvTransformations.getMatMotor2Real() : null, matCommonToInner, matDataToCommon);
	}

	static Mat4d getMatSystemToData(@Nullable IRvCoordinateSystem cs, @Nullable IRvProject project, boolean bInputInRealSystem)
	{
		return RvMatrixTransformation.invert(getMatDataToSystem(project, cs, bInputInRealSystem));
	}

	static Point3d fromProjectDataToDestReal(Point3d pData, @Nullable IRvProject project, @Nullable IRvCoordinateSystem csDest)
	{
		Point3d p = new Point3d(pData);
		getMatDataToSystem(project, csDest, true).transform(p);
		return p;
	}

	static Vector3d fromProjectDataToSystemReal(Vector3d vData, @Nullable IRvProject project, @Nullable IRvCoordinateSystem csDest)
	{
		Vector3d v = new Vector3d(vData);
		getMatDataToSystem(project, csDest, true).transform(v);
		return v;
	}

	static Point3d fromSystemRealToProjectData(Point3d pReal, @Nullable IRvCoordinateSystem csSource, @Nullable IRvProject project)
	{
		Point3d p = new Point3d(pReal);
		getMatSystemToData(csSource, project, true).transform(p);
		return p;
	}

	static Point3d fromSystemRealToProjectData(double x, double y, double z, @Nullable IRvCoordinateSystem csSource, @Nullable IRvProject project)
	{
		return fromSystemRealToProjectData(new Point3d(x, y, z), csSource, project);
	}

	static Vector3d fromSystemRealToProjectData(Vector3d vReal, @Nullable IRvCoordinateSystem csSource, @Nullable IRvProject project)
	{
		Vector3d v = new Vector3d(vReal);
		getMatSystemToData(csSource, project, true).transform(v);
		return v;
	}

	/**
	 * Roll, pitch and yaw, in radians as the angles of the items, of an orientation given in the
	 * project's data, seen in the system cs, real or motor.
	 */
	static Vector3d getRollPitchYawFromDataToSystem(Vector3d rpyData, @Nullable IRvProject project, @Nullable IRvCoordinateSystem cs, boolean bOutputInRealSystem)
	{
		Mat4d matData = RvMatrixTransformation.createIdentityMatrix();
		matData.setRotation(RvMatrixTransformation.getRotationMatrix(rpyData));
		Mat4d matSystem = RvMatrixTransformation.prod(getMatDataToSystem(project, cs, bOutputInRealSystem), matData);
		matSystem.setTranslation(new Vector3d());
		return RvMatrixTransformation.getRollPitchYaw(matSystem);
	}

	/** The reverse of getRollPitchYawFromDataToSystem, in radians. */
	static Vector3d getRollPitchYawFromSystemToProjectData(Vector3d rpyReal, @Nullable IRvCoordinateSystem cs, @Nullable IRvProject project, boolean bInputInRealSystem)
	{
		Mat4d matSystem = RvMatrixTransformation.createIdentityMatrix();
		matSystem.setRotation(RvMatrixTransformation.getRotationMatrix(rpyReal));
		Mat4d matData = RvMatrixTransformation.prod(getMatSystemToData(cs, project, bInputInRealSystem), matSystem);
		matData.setTranslation(new Vector3d());
		return RvMatrixTransformation.getRollPitchYaw(matData);
	}
}
