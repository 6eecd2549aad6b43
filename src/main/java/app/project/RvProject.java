/*
 * Represents one survey project on disk and drives its life cycle. Construction sets the name,
 * path and access configuration. initialize builds the site structure, the DE and the coordinate
 * systems, and the DE steps of hydrate and load depend on the DE it creates. hydrate and dehydrate
 * then load or release the site structure, the DE database with its transient imports, and the
 * SIOC point-cloud octree. Coordinate systems from the coordinate-systems file are compiled into
 * data, native, common and per-system matrices, which the conversion methods use. Transient
 * imports are filtered on the calling thread and read by a background task that reports through
 * app-state events.
 */
package app.project;

import static util.gen.RvUtil.isNullOrEmpty;

import app.RvInterface;
import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEBase.BaseProperty;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.site.RvSiteMap;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvSiteStructurePov.PublicationStatus;
import app.site.RvTransformations;

import cache.DataSource;
import cache.StreamSource;

import campaign.RvAcquisitionCampaign;

import database.IRvDatabaseManager;
import database.RvDatabaseDE;
import database.RvDatabaseDEGroup;
import database.RvDatabaseManager;

import demolition.RvVirtualStationBuilder;

import event.RvContextMenuEvent;

import io.RVIO;
import io.files.RvImportOperation;
import io.files.RvImportOperation.LoadException;
import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import octree.RvPointCloudOctree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.panoramic.RvDemolisher;

import preferences.Quality;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.TypeField;

import resource.ISource;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.StreamDescriptor;
import resource.StreamResource;
import resource.StringDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import subscriptions.SubscriptionObject;

import tag.view.RvRFStructure;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvSystemDef.SystemGroup;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuTitleItem;
import util.components.popup.RvPopupMenu.Separator;
import util.components.popup.Toggle;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilExceptions;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.IRvCoordinateSystem.CoordinateSystemType;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.RvUtilImage;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.ortho.RvPanelOrtho;

/**
 * Serves as the root DE node of its own project and as a path-keyed resource source through
 * obtain, which resolves relative keys against the data folder.
 */
public class RvProject extends RvDENode implements IRvProject, ISource<Path>
{
	/**
	 * Suffix appended, possibly more than once, by controlAndAdjustLocalSystemName until a local
	 * coordinate-system name is unique.
	 */
	public static final String NAME_COPY_APPEND = " (copy)";

	/**
	 * Properties exposed to the generic property editor; each constant carries the TypeField that
	 * decides how its value is shown and edited. getValue, setValueDirect and isPropertyEditable
	 * switch on these constants, so a new constant needs a case in each or it falls into their
	 * default branches.
	 */
	public enum ProjectProperty implements IProperty
	{
		ID(TypeField.STRING),
		ID_PARENT(TypeField.STRING),
		OWNER_PROJECT(TypeField.STRING),
		PATH_FULL(TypeField.PATH),
		DATA_DIR(TypeField.STRING),
		CUSTOMER(TypeField.STRING),
		CREATOR_EMAIL(TypeField.STRING),
		DATE_SURVEY(TypeField.STRING),
		NAME_SITE(TypeField.STRING),
		DISPLAY_NAME(TypeField.STRING),
		OWNER_SITE(TypeField.STRING),
		AREA_SITE(TypeField.STRING),
		PALIER(TypeField.STRING),
		SURVEYOR(TypeField.STRING),
		CUSTOMER_EMAIL(TypeField.STRING),
		NUM_STATIONS(TypeField.INTEGER),
		NUM_UHD(TypeField.INTEGER),
		
		// html
		INFO(TypeField.STRING),
		PRODUCER_LOGO(TypeField.PATH),
		CUSTOMER_LOGO(TypeField.PATH),
		SCENIC_IMAGE(TypeField.PATH),
		HTML_OWNER_SITE(TypeField.STRING),
		HTML_NAME_SITE(TypeField.STRING),

		/**
		 * Button-typed entries: getValue reports true for them and setValueDirect refuses them, so
		 * they carry no stored value.
		 */
		GENERATE_HTML(TypeField.BUTTON),
		SAVE(TypeField.BUTTON),
		TRIPOD_HEIGHT(TypeField.LENGTH),

		/**
		 * Status flags computed from state rather than stored: IS_LOADED reads m_bLoaded and
		 * IS_ACTIVE compares this instance with the selection manager's active project.
		 */
		IS_LOADED(TypeField.BOOLEAN),
		IS_ACTIVE(TypeField.BOOLEAN),
		COLOR(TypeField.COLOR);


		private TypeField m_typeField;

		ProjectProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}

	/**
	 * Shown name when non-empty; getDisplayName falls back to name() otherwise.
	 */
	protected String displayname = "";

	protected String projectOwner = "";

	protected String sitename = "";
	protected String siteowner = "";
	protected String siteAreaName = "";
	protected String sitePalier = "";

	/**
	 * Copied by copyTo; isSubProject() derives its answer from parentProjectID instead of reading
	 * this field.
	 */
	protected boolean isSubProject = false;
	protected String parentProjectID = "";

	protected String description = "";
	protected String m_dateSurveyed = "";
	protected String surveyorName = "";
	/**
	 * Holds the HTML-page fields (text, logos, scenic image, site name and owner) that the INFO,
	 * logo and HTML_* properties read and write directly; setSiteName and setSiteOwner also mirror
	 * their values into it.
	 */
	@NotNull
	protected final RvCreateProjectHTML m_html;

	protected int m_iCountStations = 0;
	protected int m_iCountUHD = 0;
	/**
	 * Starts at zero metres; setTripodHeight(Object) converts other inputs with metre as the unit.
	 */
	@NotNull
	private RvMeasurement<UnitOfLength> m_fTripodHeight = new RvMeasurement<>(UnitOfLength.METRE, 0);

	protected String customer = "";
	protected String customerMail = "";

	protected String producer = "";
	protected String producerMail = "";
	/**
	 * Starts at the epoch; setProductionDate, setDateCreated and createBarebones replace it, and
	 * createProjectID encodes it as ddMMyy.
	 */
	protected Date m_dateProduction = new Date(0);

	protected Date m_dateModified = new Date(0);

	@NotNull
	private String m_modifiedOrigin = "";

	/**
	 * Never null after construction, because setPath rejects null with a NullPointerException.
	 */
	@NotNull
	protected Path m_path; // project/site folder

	/**
	 * Name of the data sub-folder under m_path; getConfFile builds
	 * <m_path>/<dataFolder>/project.conf from it.
	 */
	@NotNull
	protected String dataFolder = "DATA";

	protected String version = "";
	protected boolean isObfuscated = false;

	/**
	 * First underscore-separated segment of a parsed project key; the key-based constructor
	 * decodes the remaining segments only when it is "1".
	 */
	protected String projectKeyInitialVersion = null;

	protected String m_name = "";
	protected String m_projectKey = null;
	protected String m_projectId = null;

	/**
	 * Created by initialize, or on demand by assignSiteStructure, and filled by loadSS; unloadSS
	 * clears its content but keeps the instance.
	 */
	protected RvSiteStructure m_siteStructure;
	/**
	 * Null until initialize creates it; isReady reports whether it exists, and the database,
	 * transient and deletion paths read it.
	 */
	protected RvDE m_de;
	/**
	 * Owns the list of transient imports; it is created in the constructor before the name and
	 * path are set.
	 */
	@NotNull
	protected final RvTransientDataManager m_transientDataManager;

	/**
	 * Acquisition campaigns keyed by acquisition key, with a null key stored as the empty string;
	 * the main campaign sits under m_mainAcquisitionKey, which also defaults to the empty string.
	 */
	protected RvConfigurationManager m_acquisitionCampaignManager = new RvConfigurationManager();



	/**
	 * Set after the first missing-octree warning so getMainCampaignOctreeSerializer logs it only
	 * once.
	 */
	protected boolean m_warnOnMissingOctree = false;
	/**
	 * Per site-structure-node display settings keyed by node name; each value is a nested
	 * configuration manager holding FORMAT, SCREEN_SCALE, CENTER, TRANSFORM or CURRENT_ALTITUDE
	 * entries, written and read by the XML methods below.
	 */
	protected RvConfigurationManager m_siteStructureNodeDisplayManager = new RvConfigurationManager();

	// some default values that may be use if project structure is not set
	protected String m_operationnalSiteRootName;
	/**
	 * Passed to the DE load together with m_systemGroups; connectToCurrentAppState refills the
	 * system groups from the app state.
	 */
	protected String m_groupRootName;
	protected SystemGroup[] m_systemGroups;

	/**
	 * Per-system matrices keyed by coordinate-system name, rebuilt by calcCoordinateSystemTable on
	 * every compile; the Real maps include the motor-to-real transform.
	 */
	protected Map<String, Mat4d> m_mapMatricesCommonToSystem = new HashMap<>();
	protected Map<String, Mat4d> m_mapMatricesSystemToCommon = new HashMap<>();
	protected Map<String, Mat4d> m_mapMatricesCommonToSystemReal = new HashMap<>();
	protected Map<String, Mat4d> m_mapMatricesSystemRealToCommon = new HashMap<>();

	/**
	 * Local systems, meaning every type other than NATIVE and COMMON, including user-defined ones;
	 * controlAndAdjustLocalSystemName keeps their names unique, ignoring case.
	 */
	protected List<IRvCoordinateSystem> m_listCommonToLocalCS = new ArrayList<>();
	/**
	 * Native-to-common transform; identity until the coordinate-systems file supplies a COMMON
	 * system, after which m_isCsNativeToCommonSpecified is set and moveNativeCS compensates it.
	 */
	protected IRvCoordinateSystem m_csNativeToCommon = new RvCoordinateSystem(this, CoordinateSystemType.COMMON);
	protected boolean m_isCsNativeToCommonSpecified = false;
	/**
	 * Data-to-native transform; identity until a NATIVE system is read from the file.
	 */
	protected IRvCoordinateSystem m_csDataToNative = new RvCoordinateSystem(this, CoordinateSystemType.NATIVE);
	protected boolean m_isCsDataToNativeSpecified = false;

	/**
	 * Last listed system whose name equals the file's default name; left unchanged when no system
	 * matches.
	 */
	protected IRvCoordinateSystem m_csDefault = null;
	/**
	 * Derived by createMatrices. m_matDataToCommon and m_matCommonToData stay null when both
	 * transforms are identity, which the conversion methods read as no conversion.
	 */
	protected Mat4d m_matDataToCommon = null;
	protected Mat4d m_matDataToCommonReal = null;
	protected Mat4d m_matCommonToData = null;
	protected Mat4d m_matCommonRealToData = null;
	protected Mat4d m_matDataToNative = null;
	protected Mat4d m_matNativeToData = null;
	protected Mat4d m_matDataToNativeReal = null;
	protected Mat4d m_matNativeRealToData = null;

	/**
	 * Hydration flags are set by the load steps and cleared by the matching unload steps;
	 * m_bLoaded is set only by load and cleared by unload.
	 */
	protected boolean m_bHydratedSiteStructure;
	protected boolean m_bHydratedSIOC;
	protected boolean m_bHydratedDE;
	protected boolean m_bLoaded;
	/**
	 * True only once the transient list is complete; writeTransientData writes nothing while it is
	 * false.
	 */
	protected boolean m_bAllTransientLoaded;

	/**
	 * Folder holding the user data; it stays null unless a configuration or createFrom supplies
	 * it, and getTransientDataConfigFileName then returns null.
	 */
	protected Path m_userRootDirectory = null;
	protected Path m_siteLocalAreaStructurePath;
	protected Path m_LocalAreaMszFilePath;
	protected String m_mainAcquisitionKey = "";

	@Override
	public @NotNull RvTransientDataManager getTransientDataManager()
	{
		return m_transientDataManager;
	}

	public String getOperationnalSiteRootName()
	{
		return m_operationnalSiteRootName;
	}

	public String getGroupRootName()
	{
		return m_groupRootName;
	}

	public SystemGroup[] getSystemGroups()
	{
		return m_systemGroups;
	}

	public void setOperationnalSiteRootName_DUM(String str)
	{
		m_operationnalSiteRootName = str;
	}

	public void setGroupRootName_DUM(String str)
	{
		m_groupRootName = str;
	}

	public void setSystemGroups_DUM(SystemGroup[] systemGroups)
	{
		m_systemGroups = systemGroups;
	}

	@Override
	public String type()
	{
		return "Project";
	}

	@Override
	public String contextDependentType()
	{
		return type();
	}

	public RvAppState getAppState()
	{
		return RvAppState.getCurrent();
	}

	@Override
	public List<IRvCoordinateSystem> getCommonToLocalCoordinateSystems()
	{
		return m_listCommonToLocalCS;
	}

	@Override
	public IRvCoordinateSystem getNativeToCommonCS()
	{
		return m_csNativeToCommon;
	}

	public boolean isCsNativeToCommonSpecified()
	{
		return m_isCsNativeToCommonSpecified;
	}

	@Override
	public IRvCoordinateSystem getCoordinateSystemDataToNative()
	{
		return m_csDataToNative;
	}

	public boolean isCsDataToNativeSpecified()
	{
		return m_isCsDataToNativeSpecified;
	}

	@Override
	public IRvCoordinateSystem getDefaultCS()
	{
		return m_csDefault;
	}

	/**
	 * Returns the real-system variant when asked; the plain data-to-native matrix is null when
	 * that transform is identity.
	 */
	@Override
	public Mat4d getMatDataToNative(boolean bOutputInRealSystem)
	{
		return bOutputInRealSystem ? m_matDataToNativeReal : m_matDataToNative;
	}

	@Override
	public Mat4d getMatNativeToData(boolean bInputInRealSystem)
	{
		return bInputInRealSystem ? m_matNativeRealToData : m_matNativeToData;
	}

	@Override
	public Mat4d getMatDataToCommon(boolean bOutputInRealSystem)
	{
		return bOutputInRealSystem ? m_matDataToCommonReal : m_matDataToCommon;
	}

	@Override
	public Mat4d getMatCommonToData(boolean bInputInRealSystem)
	{
		return bInputInRealSystem ? m_matCommonRealToData : m_matCommonToData;
	}

	/**
	 * Data-to-common conversion is skipped whenever this is false, which happens when both
	 * native-to-common and data-to-native are identity.
	 */
	@Override
	public boolean matrixDataToCommonExists()
	{
		if (m_matDataToCommon != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Enables writeTransientData; startLoadingTransientData clears the flag again at the start of
	 * each load.
	 */
	public void acknowledgeTransientDataLoaded()
	{
		m_bAllTransientLoaded = true;
	}

	public boolean areTransientDataLoaded()
	{
		return m_bAllTransientLoaded;
	}

	public boolean isHydrateSiteStructure()
	{
		return m_bHydratedSiteStructure;
	}

	/**
	 * Projects have no name overlay: the getter always reports false and the setter does nothing.
	 */
	@Override
	public boolean isNameOverlayShown()
	{
		return false;
	}

	@Override
	public void setNameOverlayShown(boolean bShow, boolean bInformWorld)
	{
	}

	/**
	 * A project is never removed from the DE through this path.
	 */
	@Override
	protected boolean removeFromDE()
	{
		return false;
	}

	/**
	 * Base properties NAME, CREATOR and DATE_CREATED follow the mode-dependent state, and other
	 * base properties defer to the parent class. Descriptive project fields and the buttons follow
	 * the same state. Load and active flags are always enabled, and the rest are read-only.
	 */
	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context)
	{
		// In viewer mode every mode-dependent property is READ_ONLY; in editor mode it follows the
		// node's own editable state.
		EditableState editable = RvAppState.getCurrent().getEditorMode() ? getEditable() : EditableState.READ_ONLY;
		BaseProperty propBase = prop.as(BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
				case NAME:
				case CREATOR:
				case DATE_CREATED:
					return editable;
				default:
					return super.isPropertyEditable(propBase, context);
			}
		}
		ProjectProperty propProj = prop.as(ProjectProperty.class);
		if (propProj == null)
		{
			return super.isPropertyEditable(prop, context);
		}
		switch (propProj)
		{
			case OWNER_PROJECT:
			case CUSTOMER:
			case CREATOR_EMAIL:
			case DATE_SURVEY:
			case NAME_SITE:
			case DISPLAY_NAME:
			case OWNER_SITE:
			case AREA_SITE:
			case PALIER:
			case SURVEYOR:
			case CUSTOMER_EMAIL:
			case NUM_STATIONS:
			case NUM_UHD:
			case INFO:
			case PRODUCER_LOGO:
			case CUSTOMER_LOGO:
			case SCENIC_IMAGE:
			case HTML_OWNER_SITE:
			case HTML_NAME_SITE:
			case GENERATE_HTML:
			case SAVE:
			case TRIPOD_HEIGHT:
				return editable;

			// The load and active toggles stay ENABLED in every mode; ID, ID_PARENT, PATH_FULL,
			// DATA_DIR and COLOR reach default and are read-only.
			case IS_LOADED:
			case IS_ACTIVE:
				return EditableState.ENABLED;
			default:
				return EditableState.READ_ONLY;
		}
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Base properties come first, then every ProjectProperty in declaration order.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ProjectProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop)
	{
		ProjectProperty propProj = prop.as(ProjectProperty.class);
		if (propProj == null)
		{
			return super.getValue(prop);
		}
		switch (propProj)
		{
			case ID:
				return getProjectID();
			case ID_PARENT:
				return getParentProjectID();
			case OWNER_PROJECT:
				return getProjectOwner();
			case PATH_FULL:
				return getPath();
			case DATA_DIR:
				return getDataFolderName();
			case CUSTOMER:
				return getCustomer();
			case CREATOR_EMAIL:
				return getProducerMail();
			case DATE_SURVEY:
				return getSurveyDate();
			case NAME_SITE:
				return getSitename();
			case DISPLAY_NAME:
				return getDisplayName();
			case OWNER_SITE:
				return getSiteowner();
			case AREA_SITE:
				return getSiteAreaName();
			case PALIER:
				return getSitePalier();
			case SURVEYOR:
				return getSurveyorName();
			case CUSTOMER_EMAIL:
				return getCustomerMail();
			case NUM_STATIONS:
				return getStations();
			case NUM_UHD:
				return getCountUHD();
			case INFO:
				return m_html.m_sTextInfo;
			case PRODUCER_LOGO:
				return m_html.m_pathLogoProducer;
			case CUSTOMER_LOGO:
				return m_html.m_pathLogoCustomer;
			case SCENIC_IMAGE:
				return m_html.m_pathImageScenic;
			case HTML_OWNER_SITE:
				return m_html.m_siteOwner;
			case HTML_NAME_SITE:
				return m_html.m_siteName;
			// Buttons have no stored value and report true so that editors show them as available.
			case GENERATE_HTML:
			case SAVE:
				return true;

			case TRIPOD_HEIGHT:
				return getTripodHeight();
			case IS_LOADED:
				return isLoaded();
			// Active means the same instance as the selection manager's active project; it is not
			// a comparison of names.
			case IS_ACTIVE:
				if (RvSelectionManager.getActiveProject() == this)
					return true;
				return false;
			case COLOR:
				return getProjectColor();
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

	public Color getProjectColor()
	{
		return m_color;
	}

	/**
	 * Routes each property to its Object setter, which converts the value with toString, toInt,
	 * toPath or toMeasurement before storing it. Returns false for PATH_FULL, for the buttons, and
	 * for properties without a case (IS_LOADED, IS_ACTIVE, COLOR), which are only logged.
	 */
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
	{
		ProjectProperty propProj = prop.as(ProjectProperty.class);
		if (propProj == null)
		{
			return super.setValueDirect(prop, newValue, bInformWorld);
		}
		switch (propProj)
		{
			case ID:
				return setProjectID(newValue);
			case ID_PARENT:
				return setParentProjectID(newValue);
			case OWNER_PROJECT:
				return setProjectOwner(newValue);
			// The path cannot be changed through the property editor; setPath is the only route.
			case PATH_FULL: // can't change path here
			case GENERATE_HTML:
			case SAVE:
				return false;

			case DATA_DIR:
				return setDataFolder(newValue);
			case CUSTOMER:
				return setCustomer(newValue);
			case CREATOR_EMAIL:
				return setProducerMail(newValue);
			case DATE_SURVEY:
				return setSurveyDate(newValue);
			case NAME_SITE:
				return setSiteName(newValue);
			// Only a String value is accepted; any other type makes setDisplayName(Object) return
			// false.
			case DISPLAY_NAME:
				return setDisplayName(newValue);
			case OWNER_SITE:
				return setSiteOwner(newValue);
			case AREA_SITE:
				return setSiteAreaName(newValue);
			case PALIER:
				return setSitePalier(newValue);
			case SURVEYOR:
				return setSurveyorName(newValue);
			case CUSTOMER_EMAIL:
				return setCustomerMail(newValue);
			case NUM_STATIONS:
				return setStations(newValue);
			case NUM_UHD:
				return setCountUHD(newValue);

			case INFO:
				// The HTML fields are written straight into m_html and have no separate setter.
				m_html.m_sTextInfo = RvUtilFrom.toString(newValue);
				return true;
			case PRODUCER_LOGO:
				m_html.m_pathLogoProducer = RvUtilFrom.toPath(newValue);
				return true;
			case CUSTOMER_LOGO:
				m_html.m_pathLogoCustomer = RvUtilFrom.toPath(newValue);
				return true;
			case SCENIC_IMAGE:
				m_html.m_pathImageScenic = RvUtilFrom.toPath(newValue);
				return true;
			case HTML_OWNER_SITE:
				m_html.m_siteOwner = RvUtilFrom.toString(newValue);
				return true;
			case HTML_NAME_SITE:
				m_html.m_siteName = RvUtilFrom.toString(newValue);
				return true;

			case TRIPOD_HEIGHT:
				return setTripodHeight(newValue);
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return false;
		}
	}

	@Override
	public RvProjectAccessConfiguration getAccessConfig()
	{
		return m_accessConfig;
	}

	/**
	 * Cache for getDemoCampPath; null means the access configuration has not been asked yet.
	 */
	private Path m_pathDemoCamp = null;
	/**
	 * Null when a subclass makes doesHaveAccessConfig return false; getDemoCampPath,
	 * getSpatialIndexRootFolder and shouldProcess test for that.
	 */
	private final RvProjectAccessConfiguration m_accessConfig;
	/**
	 * Cleared by initialize when validation or setup fails; isValid combines it with the interface
	 * check.
	 */
	private boolean m_isValid = true;

	/**
	 * Ready as soon as initialize has created the DE, even before its database is loaded.
	 */
	@Override
	public boolean isReady()
	{
		if (m_de != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Demo camp folder given by the access configuration, or an empty path when none is set.
	 */
	public Path getDemoCampPath()
	{
		// The first call caches the answer, and a missing folder is cached as PATH_EMPTY so the
		// access configuration is queried only once. With no access configuration nothing is
		// cached and null is returned.
		RvProjectAccessConfiguration accessConfig = getAccessConfig();
		if (m_pathDemoCamp == null && accessConfig != null)
		{
			Path demoCampFolder = accessConfig.getDemoCampFolder(this);
			if (demoCampFolder == null)
			{
				m_pathDemoCamp = RvUtilFile.PATH_EMPTY;
			}
			else
			{
				m_pathDemoCamp = demoCampFolder;
			}
		}
		return m_pathDemoCamp;
	}

	/** Unique camera PC root folder where Spatial Indexing is casted. */
	@NotNull
	public Path getSpatialIndexRootFolder()
	{
		// Default original 3DPV folder residency :
		Path path = getPathData();
		// Default sub-folder under getPathData(), e.g. with data path /proj/DATA the root is
		// /proj/DATA/SIOC unless the access configuration names another folder.
		String siocPathStr = "SIOC";

		// But surveyed project can change this :
		RvProjectAccessConfiguration accessConfig = getAccessConfig();
		if (accessConfig != null)
		{
			siocPathStr = accessConfig.getPointCloudFolder(this);
		}

		return path.resolve(siocPathStr);
	}

	@Override
	public String getMainAcquisitionKey()
	{
		return m_mainAcquisitionKey;
	}

	public Path userRootDirectory()
	{
		return m_userRootDirectory;
	}

	/**
	 * Returns the Data folder.
	 */
	@NotNull
	public Path siteDataDirectory()
	{
		return getPathData();
	}

	@Override
	public RvSiteStructure getSiteStructure()
	{
		return m_siteStructure;
	}

	@Override
	public RvDE getDE()
	{
		return m_de;
	}

	@Override
	public RvGroupStructure getGroupStructure()
	{
		return m_de != null ? m_de.getGroupStructure() : null;
	}

	public RvRFStructure getRFStructure()
	{
		return m_de != null ? m_de.getRFStructure() : null;
	}

	@Override
	public RvAcquisitionCampaign getMainAcquisitionCampaign()
	{
		return acquisitionCampaign(m_mainAcquisitionKey);
	}

	/**
	 * Sets the user directory, where the user data (DE, imports, user-defined coordinate systems) are stored.
	 */
	private void setUserRootDirectory(Path path)
	{
		m_userRootDirectory = path;
	}

	public void setSiteLocalAreaStructureFile(Path path)
	{
		m_siteLocalAreaStructurePath = path;
	}

	public void setLocalAreaMszFilePath(Path path)
	{
		m_LocalAreaMszFilePath = path;
	}

	/**
	 * unloadSIOC always returns true, so the load always follows the unload.
	 */
	public boolean reloadSIOC(@NotNull RvTask task)
	{
		if (!unloadSIOC(task))
		{
			return false;
		}

		return loadSIOC(task);
	}

	/**
	 * Registers a new main campaign built on the spatial-index root with a null acquisition key,
	 * which addAcquisitionCampaign stores under the empty key. Returns true whenever the folder
	 * exists, even if campaign creation reported an error. A missing folder adds an info
	 * notification and returns false.
	 */
	protected boolean loadSIOC(@NotNull RvTask task)
	{
		final Path spatialIndexRootFolder = getSpatialIndexRootFolder();
		Rvlog.logger.info(RvUtil.sprintf("Getting spatial index data from SIOC folder %s.", spatialIndexRootFolder));
		RvAcquisitionCampaign mainCampaign = null;
		try
		{
			final boolean exists = spatialIndexExists();
			if (exists)
			{
				try
				{
					mainCampaign = new RvAcquisitionCampaign(this, null, spatialIndexRootFolder);
				}
				catch (Exception e)
				{
					task.getNotif().addError("[SIOC] Unable to create default campaign.\n" + Rvlog.toString(e));
				}
				addAcquisitionCampaign(mainCampaign);

				return true;
			}
			task.getNotif().addInfo("[SIOC] Spatial indexing folder not found : " + spatialIndexRootFolder);
		}
		catch (Exception e)
		{
			task.getNotif().addError("[SIOC] Unable to find spatial index : " + spatialIndexRootFolder);
		}
		return false;
	}

	public boolean spatialIndexExists()
	{
		return RvUtilFile.isExistingDirectory(getSpatialIndexRootFolder());
	}

	/**
	 * if using this constructor then initialize must be called after
	 */
	public RvProject(@Nullable String name, @NotNull Path rootPath)
	{
		// Delegates with readConfig true, so the access configuration is loaded immediately.
		this(name, rootPath, true);
	}

	/**
	 * Order matters: m_project points to this instance and the transient manager exists before
	 * setNameOrFromPath and setPath run, and the access configuration is created only after the
	 * name and path are set. With readConfig false the configuration object exists but is not
	 * loaded. The site name starts as the project name, and placeholder survey date and owner are
	 * set before m_html is built.
	 */
	public RvProject(@Nullable String name, @NotNull Path rootPath, boolean readConfig)
	{
		super(null);
		m_project = this;
		m_transientDataManager = new RvTransientDataManager(this);

		setNameOrFromPath(name, rootPath);
		setPath(rootPath);
		m_accessConfig = createAccessConfig();
		if (readConfig)
		{
			m_accessConfig.load(false);
		}
		m_bLoaded = false;

		m_dateSurveyed = "[DATE]";
		siteowner = "[OWNER]";
		sitename = name();
		m_html = new RvCreateProjectHTML(this);
	}

	/**
	 * Uses the given name, or else the last path element, e.g. null with /surveys/SiteA gives
	 * SiteA. For a root path with no file name it falls back to the root string after its last
	 * separator. An empty result throws IllegalArgumentException, so a project never gets an empty
	 * name.
	 */
	public final void setNameOrFromPath(@Nullable String name, @NotNull Path rootPath)
	{
		String sName;
		if (RvUtil.isNullOrEmpty(name))
		{
			Path path = rootPath.getFileName();
			if (RvUtil.isNullOrEmpty(path))
			{
				sName = RvUtilText.trimBeforeLast(rootPath.getRoot().toString(), File.separatorChar);
				sName = sName.substring(sName.lastIndexOf(File.separator) + 1); // lazy work !
			}
			else
			{
				sName = path.toString();
			}
		}
		else
		{
			sName = name;
		}

		if (RvUtil.isNullOrEmpty(sName))
		{
			throw new IllegalArgumentException("The path is invalid: " + rootPath);
		}

		setName(sName);
	}

	/**
	 * Returns null when a subclass opts out through doesHaveAccessConfig.
	 */
	private RvProjectAccessConfiguration createAccessConfig()
	{
		if (doesHaveAccessConfig())
		{
			return new RvProjectAccessConfiguration(this);
		}
		return null;
	}

	/**
	 * Tells whether this project uses an access configuration.
	 *
	 * @return Return true accordingly.
	 */
	protected boolean doesHaveAccessConfig()
	{
		// Subclasses override this to run without an access configuration.
		return true;
	}

	/**
	 * @param deDirectorySuffix
	 *            : directory suffix containing the exploitation data.
	 * @param dbDirectorySuffix
	 *            : path suffix containing the .db file.
	 * @param dbName
	 *            : .db file name.
	 * @param appState
	 *            : linked appstate. Needed in order to be unitary testable.
	 * @param config
	 *            : configuration object used for Unit Testing.</br>
	 *            It should be null in normal mode, while values needed to configure the project is extracted from program back-end.
	 */
	public boolean initialize(@Nullable String deDirectorySuffix, @Nullable String dbDirectorySuffix, @Nullable String dbName, @Nullable RvAppState appState, @Nullable RvConfiguration config)
	{
		// hydrate initialization is made in a different function hydrate.
		RvTask task = null;
		// Resets every hydration flag and marks the project valid, so the check below depends only
		// on the interface test. An invalid project gets its name wrapped in exclamation marks,
		// e.g. /surveys/SiteA becomes !SiteA!, and nothing else is built.
		m_bHydratedSIOC = false;
		m_bHydratedDE = false;
		m_bHydratedSiteStructure = false;
		m_bLoaded = false;
		m_isValid = true;
		if (!isValid())
		{
			if (getPath() != null)
				setName("!" + getPath().getFileName().toString() + "!");
			else
				setName("!UNKNOWN_NAME!");
			m_isValid = false;
		}
		else
		{
			// Any exception in the steps below marks the project invalid, after which hydrate and
			// load refuse to run; isValid is returned so callers see the outcome.
			try
			{
				// 1 > site structure
				m_siteStructure = new RvSiteStructure(this);

				// 2 > Paths
				// if config is null : configuration manager get user path settings from the program back-end. (make suppose that the method is called in non unit
				// testing mode.)
				// otherwise get config user path settings from *this* config variable.

				if (config != null)
				{
					// Without a configuration the user root keeps whatever was set earlier, which
					// createFrom(Path, Path) relies on.
					setUserRootDirectory(config.get_COMPUTED_USER_PATH(this, false));
				}
				Rvlog.logger.debug("initializing project " + m_name + " in userfolder " + userRootDirectory());

				// SpatialIndex :
				if (RvGraphicalSettings.INIT_SIOC_ONSTART)
				{
					// This task is marked done at the end of initialize whether or not the load
					// succeeded.
					task = new RvTask();
					loadSIOC(task);
				}
				else
				{
					Rvlog.logger.info("[SIOC] Spatial index data of project " + getName() + " skipped because of graphical setting (INIT_SIOC_ONSTART is false).");
				}

				// DE and its database manager :
				m_de = new RvDE(appState, this);

				// DE Path
				Path userpath = userRootDirectory();

				// The DE directory and database are configured only when suffixes are given. Both
				// are resolved against the user root and made absolute, and the database manager
				// is set only when both the name and the directory exist.
				if (deDirectorySuffix != null)
				{
					Path deDirectory = userpath.resolve(deDirectorySuffix).toAbsolutePath();
					m_de.setDEDirectory(deDirectory);
					String dbDirectory = dbDirectorySuffix != null ? userpath.resolve(dbDirectorySuffix).toAbsolutePath().toString() : null;
					if (dbName != null && dbDirectory != null)
					{
						m_de.setDatabaseManager(dbName, dbDirectory);
					}

				}

				// An optional local-area MSZ file named by the access configuration is stored as a
				// path under the data folder; assignSiteStructure checks and reads it later.
				Path LocalAreaMSZFile = getAccessConfig().getLocalAreaMszFileName(this);
				if (LocalAreaMSZFile != null)
				{
					setLocalAreaMszFilePath(getFullPathToDataFolder().resolve(LocalAreaMSZFile));
				}

				// Coordinate systems are read last, after the DE exists, and loadCoordinateSystems
				// ends with a compile of all matrices.
				loadCoordinateSystems();
				m_isValid = true;
			}
			catch (Exception e)
			{
				Rvlog.logger.error("error in RvProject.initialize");
				Rvlog.logger.error(Rvlog.toString(e));
				m_isValid = false;
			}
		}
		if (task != null)
		{
			task.done();
		}
		return isValid();
	}

	/**
	 * Clears all systems to identity first, so a missing or empty file leaves identity transforms
	 * and no local systems. NATIVE is handled first so that the COMMON pass can compose with the
	 * new data-to-native inverse. Every other type is then added as a local system without
	 * compiling, and a single compile at the end builds all matrices.
	 */
	private boolean loadCoordinateSystems()
	{
		clearCoordSystems(false);

		File f = RvSiteStructure.getCoordinateSystemsPlainFile(this);
		if (!f.exists())
		{
			// A missing file only logs a warning; loading continues.
			Rvlog.logger.warn("Couldn't find coordinate systems file : " + f.getAbsolutePath());
		}

		// Will contain the list of coordinate systems read inside the config file
		// We'll first pick the NATIVE one, then the COMMON one to set the NativeToCommon matrix
		// Then we'll pick the other (local) systems so that they can be compiled with that NativeToCommon transform
		IRvCoordinateSystem defaultCS = null;
		CoordinateSystemSet csSet = IRvCoordinateSystem.load(f, this);
		if (csSet != null)
		{
			List<IRvCoordinateSystem> list = csSet.list();
			if (!RvUtil.isNullOrEmpty(list))
			{
				// 1 > native
				for (IRvCoordinateSystem coordSys : list)
				{
					switch (coordSys.getType())
					{
						case NATIVE:
							setDataToNativeCS(coordSys, false);
							m_isCsDataToNativeSpecified = true;
							break;
						default:
							break;
					}

					if (coordSys.getSystemName() != null && coordSys.getSystemName().equals(csSet.nameDefaultCS()))
					{
						defaultCS = coordSys;
					}
				}

				// 2 > common
				for (IRvCoordinateSystem coordSys : list)
				{
					switch (coordSys.getType())
					{
						case COMMON:
							// The file's COMMON matrix maps data to common; multiplying it by
							// native-to-data turns it into the native-to-common transform that
							// m_csNativeToCommon stores.
							Mat4d matDataToCommon = coordSys.getTransformInnerToParent();
							Mat4d matNativeToData = m_csDataToNative != null ? m_csDataToNative.getTransformParentToInner() : null;
							Mat4d matNativeToCommon =
									RvMatrixTransformation.prod(new Mat4d[] { matDataToCommon, matNativeToData });
							m_csNativeToCommon = new RvCoordinateSystem(coordSys);
							m_csNativeToCommon.setMatInnerToParentCS(matNativeToCommon);
							m_isCsNativeToCommonSpecified = true;
							break;

						default:
							break;
					}

					if (coordSys.getSystemName() != null && coordSys.getSystemName().equals(csSet.nameDefaultCS()))
					{
						defaultCS = coordSys;
					}
				}

				// 3 > local
				for (IRvCoordinateSystem coordSys : list)
				{
					switch (coordSys.getType())
					{
						case COMMON:
						case NATIVE:
							break;
						default:
							// Added without compiling; the single compile after the loops covers
							// every local system.
							addLocalCoordinateSystem(coordSys, false, false);
					}

					if (coordSys.getSystemName() != null && coordSys.getSystemName().equals(csSet.nameDefaultCS()))
					{
						defaultCS = coordSys;
					}
				}
			}
		}
		if (defaultCS != null)
		{
			m_csDefault = defaultCS;
		}

		compile(true);
		return true;
	}

	/**
	 * Appends NAME_COPY_APPEND until no other local system has the same name, ignoring case, e.g.
	 * Grid clashing with grid and Grid (copy) becomes Grid (copy) (copy). Two nameless systems
	 * also count as a clash, and a null name then becomes "null (copy)". The system itself is
	 * skipped by identity, and nothing changes when the list is empty.
	 */
	public void controlAndAdjustLocalSystemName(IRvCoordinateSystem system)
	{
		List<IRvCoordinateSystem> localSystems = getCommonToLocalCoordinateSystems();
		if (!RvUtil.isNullOrEmpty(localSystems) && system != null)
		{
			String acceptedName = system.getSystemName();

			boolean bDone = false;
			boolean bMustAdjustName = false;

			while (!bDone)
			{
				IRvCoordinateSystem systemWithSameNameAlreadyListed = null;
				for (IRvCoordinateSystem sys : localSystems)
				{
					if (system != sys)
					{
						if ((acceptedName == null && sys.getSystemName() == null) || (acceptedName != null && acceptedName.equalsIgnoreCase(sys.getSystemName())))
						{
							systemWithSameNameAlreadyListed = sys;
							break;
						}
					}
				}

				if (systemWithSameNameAlreadyListed != null)
				{
					Rvlog.logger.error("A system already exists with this name");
					acceptedName = acceptedName + NAME_COPY_APPEND;
					bMustAdjustName = true;
				}
				else
				{
					bDone = true;
				}
			}

			if (bMustAdjustName)
			{
				system.setSystemName(acceptedName);
			}
		}
	}

	/**
	 * @return 1 if successful, 2 if fails due to null objects, 3 if system already there.
	 */
	public int addLocalCoordinateSystem(IRvCoordinateSystem system, boolean bWriteUserDefinedSystemFile, boolean bCompile)
	{
		if (m_listCommonToLocalCS == null || system == null)
		{
			return 2;
		}

		// Duplicates are detected with List.contains, so an already listed system is rejected with
		// 3 before any renaming.
		if (m_listCommonToLocalCS.contains(system))
		{
			return 3;
		}

		// The name is made unique before the system joins the list; with bCompile false the matrix
		// tables are not rebuilt until a later compile.
		controlAndAdjustLocalSystemName(system);

		m_listCommonToLocalCS.add(system);

		if (bCompile)
		{
			compile(true);
		}
		return 1;
	}

	/**
	 * Accepts only a USER_DEFINED system that is already in the list. It re-checks the name, tells
	 * the selection manager the system changed and optionally recompiles. Returns false for null,
	 * for other types and for unknown systems.
	 */
	public boolean updateUserDefinedCoordinateSystem(IRvCoordinateSystem system, boolean bWriteUserDefinedSystemFile, boolean bCompile)
	{
		if (m_listCommonToLocalCS == null || system == null)
		{
			return false;
		}

		if (system.getType() != CoordinateSystemType.USER_DEFINED)
		{
			return false;
		}

		if (!m_listCommonToLocalCS.contains(system))
		{
			return false;
		}

		controlAndAdjustLocalSystemName(system);

		RvSelectionManager.getCurrent().acknowledgeCoordinateSystemModified(system);

		if (bCompile)
		{
			compile(true);
		}

		return true;
	}

	/**
	 * Only USER_DEFINED systems are removed. Null, other types and an empty list return silently,
	 * and a compile runs only when something was actually removed.
	 */
	public void removeUserDefinedCoordinateSystem(IRvCoordinateSystem coordSys, boolean bWriteUserDefinedSystemFile, boolean bCompile)
	{
		if (coordSys != null)
		{
			if (coordSys.getType() != CoordinateSystemType.USER_DEFINED)
			{
				return;
			}
		}
		else
		{
			return;
		}

		if (RvUtil.isNullOrEmpty(m_listCommonToLocalCS))
		{
			return;
		}

		if (m_listCommonToLocalCS.remove(coordSys))
		{
			if (bCompile)
			{
				compile(true);
			}
		}
	}

	/**
	 * Translate the native (raw data) reference point without impacting the common reference point.
	 */
	public void translateNativeCS(@NotNull Point3d newOrigin, boolean bCompile)
	{
		// Will receive the new origin of the native CS in the previous CS
		Mat4d matDeltaOnNative = RvMatrixTransformation.createIdentityMatrix();
		// The delta is a pure translation by newOrigin, e.g. (10, 0, 0) shifts the native origin
		// ten units along x before moveNativeCS applies it.
		matDeltaOnNative.setTranslation(new Vector3d(newOrigin));

		moveNativeCS(matDeltaOnNative, bCompile);
	}

	/**
	 * Move the native (raw data), without impacting the common reference point.
	 */
	public void moveNativeCS(@NotNull Mat4d matDelta, boolean bCompile)
	{
		// Set new data to native matrix
		m_csDataToNative.setSystemName(m_csDataToNative.getSystemName() + "*");
		// Each move appends an asterisk to the native system's name, e.g. NAT becomes NAT* and
		// then NAT**. The new data-to-native matrix is the delta times the old one.
		Mat4d matDataToNative =
				RvMatrixTransformation.prod(new Mat4d[] { matDelta, m_csDataToNative.getTransformInnerToParent() });
		m_csDataToNative.setMatInnerToParentCS(matDataToNative);

		// set new native to common matrix, if not specified yet, it should be an Identity matrix
		if (m_isCsNativeToCommonSpecified)
		{
			// Native-to-common C is multiplied by the inverse delta d, so data-to-common stays
			// fixed: (C·inv(d))·(d·N) = C·N. Without a specified COMMON system the common side
			// stays identity, and data-to-common moves with the delta.
			Mat4d matNativeToCommon =
					RvMatrixTransformation.prod(new Mat4d[] { m_csNativeToCommon.getTransformInnerToParent(), RvMatrixTransformation.invert(matDelta) });
			m_csNativeToCommon.setMatInnerToParentCS(matNativeToCommon);
		}

		if (bCompile)
		{
			compile(true);
		}
	}

	/**
	 * Rebuilds the derived matrices in dependency order: this project's data, native and common
	 * matrices, then the per-system tables, then the project manager's cross-project tables that
	 * read them. The COORDINATE_SYSTEM_LIST_UPDATED event is sent only when requested and when an
	 * app state exists.
	 */
	private void compile(boolean bInformWorld)
	{
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		createMatrices();
		calcCoordinateSystemTable();
		projectManager.calcTransitionTable();
		projectManager.calcCommonToFloat();

		RvAppState current = RvAppState.getCurrent();
		if (bInformWorld && current != null)
		{
			// should be perfect as it is related to projects and project manager, but this class is used in Unit Testing and may result -
			// if not controlled - in null pointer exceptions.
			RvAppState.maybeCurrent().ifPresent((as) ->
				as.processChangeInApplication(RvAppState.OperationType.COORDINATE_SYSTEM_LIST_UPDATED, null));
		}
	}

	/** Create the file matrices or calculate them from Transform Maps */
	private void createMatrices()
	{
		// Each transform counts as identity when it matches identity within 0.000001.
		Mat4d matNatifToCommun = m_csNativeToCommon.getTransformInnerToParent();
		Mat4d matDataToNatif = m_csDataToNative.getTransformInnerToParent();

		boolean bIsIdentityCommun = matNatifToCommun.epsilonEquals(RvMatrixTransformation.getIdentity4dByRef(), 0.000001);
		boolean bIsIdentityNatif = matDataToNatif.epsilonEquals(RvMatrixTransformation.getIdentity4dByRef(), 0.000001);

		// When both transforms are identity the data-to-common pair is null, which turns
		// data2Common and the other conversions into plain copies.
		if (bIsIdentityCommun && bIsIdentityNatif)
		{
			m_matCommonToData = null;
			m_matDataToCommon = null;
		}
		else
		{
			// create matDataToCommuns
			m_matDataToCommon = RvMatrixTransformation.prod(new Mat4d[] { matNatifToCommun, matDataToNatif });
			m_matCommonToData = RvMatrixTransformation.invert(m_matDataToCommon);
		}

		// create matDataToNativ
		m_matDataToNative = bIsIdentityNatif ? null : matDataToNatif;
		m_matNativeToData = RvMatrixTransformation.invert(m_matDataToNative);

		// create matDataToNativReal
		m_matDataToNativeReal = RvMatrixTransformation.prod(new Mat4d[] { RvTransformations.getMatMotor2Real(), m_matDataToNative });

		// create matDataToCommunRea
		m_matDataToCommonReal = RvMatrixTransformation.prod(new Mat4d[] { RvTransformations.getMatMotor2Real(), m_matDataToCommon });

		// The real-system variants prepend the motor-to-real matrix, and their inverses convert
		// back to data.
		m_matNativeRealToData = RvMatrixTransformation.invert(m_matDataToNativeReal);
		m_matCommonRealToData = RvMatrixTransformation.invert(m_matDataToCommonReal);
	}

	/**
	 * Resets both project transforms to identity and drops every local system and derived matrix,
	 * then compiles so the tables match the cleared state.
	 */
	private void clearCoordSystems(boolean bInformWorld)
	{
		m_listCommonToLocalCS.clear();
		m_csNativeToCommon.setIdentity();
		m_csDataToNative.setIdentity();

		m_matCommonToData = null;
		m_matDataToCommon = null;
		m_matCommonRealToData = null;
		m_matDataToCommonReal = null;
		m_matNativeToData = null;
		m_matDataToNative = null;
		m_matNativeRealToData = null;
		m_matDataToNativeReal = null;
		compile(bInformWorld);
	}

	/**
	 * Writes the app-level part of the project XML, which here consists of the per-node display
	 * settings.
	 */
	public void writeXML_APP(Element elParent)
	{
		writeSSNodeDisplayManagers(elParent);
	}

	/**
	 * Emits one siteStructureNodeDisplayParam element per stored node setting. ORTHO stores the
	 * screen scale and the camera centre reordered as -x z y, e.g. centre (1, 2, 3) is written
	 * -1.0 3.0 2.0. Other formats store the 2D transform's x scale and translation, and an entry
	 * with no transform gets empty scale and translation text.
	 */
	private void writeSSNodeDisplayManagers(Element parentElem)
	{
		Document doc = parentElem.getOwnerDocument();

		for (int i = 0; i < m_siteStructureNodeDisplayManager.nbConfigurationItems(); i++)
		{
			String nodeName = (String) m_siteStructureNodeDisplayManager.configurationItemKey(i);
			RvConfigurationManager displayMgr = (RvConfigurationManager) m_siteStructureNodeDisplayManager.getConfigurationItem(nodeName);
			if (displayMgr != null)
			{
				// A missing FORMAT counts as 2D.
				String format = displayMgr.getString("FORMAT", "2D");

				Element xml_displayparam = doc.createElement("siteStructureNodeDisplayParam");
				parentElem.appendChild(xml_displayparam);

				String scaleStr = "";
				String translationStr = "";
				switch (format)
				{
					case "ORTHO":
						double scale = (Double) displayMgr.getConfigurationItem("SCREEN_SCALE");
						scaleStr = String.valueOf(scale);
						Point3d c = (Point3d) displayMgr.getConfigurationItem("CENTER");
						translationStr = String.valueOf(-c.x) + " " + String.valueOf(c.z) + " " + String.valueOf(c.y);
						break;
					default:
						AffineTransform transform = (AffineTransform) displayMgr.getConfigurationItem("TRANSFORM");
						if (transform == null)
						{
							break;
						}
						scale = transform.getScaleX();
						scaleStr = String.valueOf(scale);
						double tx = transform.getTranslateX();
						double ty = transform.getTranslateY();
						translationStr = String.valueOf(tx) + " " + String.valueOf(ty);
						break;
				}

				// 2D is not written because readSSNodeDisplayManagers treats a missing format as
				// 2D.
				if (!format.equals("2D"))
				{
					Element xml_format = doc.createElement("format");
					xml_displayparam.appendChild(xml_format);
					xml_format.appendChild(doc.createTextNode(format));
				}
				else
				{
					// no worries, it will be the default anyway
				}

				Element xml_nodeName = doc.createElement("nodeName");
				xml_displayparam.appendChild(xml_nodeName);
				xml_nodeName.appendChild(doc.createTextNode(nodeName));

				Element xml_scale = doc.createElement("scale");
				xml_displayparam.appendChild(xml_scale);
				xml_scale.appendChild(doc.createTextNode(scaleStr));

				Element xml_translation = doc.createElement("translation");
				xml_displayparam.appendChild(xml_translation);
				xml_translation.appendChild(doc.createTextNode(translationStr));

				// Altitude and top-view settings are written only for nodes that still exist in
				// the site structure.
				RvSiteStructureNode ssnode = getSiteStructure().getNodeByName(nodeName);
				if (ssnode != null)
				{
					Element xml_currentAlti = doc.createElement("altitudeCurrent");
					xml_displayparam.appendChild(xml_currentAlti);
					xml_currentAlti.appendChild(doc.createTextNode(String.valueOf(ssnode.getCurrentAltitudeInDataSystem())));
				}

				if (ssnode != null)
				{
					RvDisplayManagerTopView2D displayMgrTopView = ssnode.displayManagerTopView2D();
					if (displayMgrTopView != null)
					{
						displayMgrTopView.buildXML(xml_displayparam, "siteStructureNodeDisplayManagerTopView2D");
					}
				}
			}
		}
	}

	/**
	 * Any exception while reading, such as unparsable translation text, is logged at debug level
	 * and returns false; entries read before the failure stay stored.
	 */
	public boolean readAppXml(Element docEle)
	{
		try
		{
			readSSNodeDisplayManagers(docEle);
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * A null node is ignored; otherwise the settings replace any already stored under the node's
	 * name.
	 */
	public void setSSNodeDisplayParameters(RvSiteStructureNode hookedNode, RvConfigurationManager nodeDisplayParams)
	{
		if (hookedNode == null)
		{
			return;
		}

		m_siteStructureNodeDisplayManager.setConfigurationItem(hookedNode.name(), nodeDisplayParams);
	}

	/**
	 * Remember the type of display and configuration used for the given node
	 *
	 * @param hookedNode
	 * @param canvas
	 */
	public void updateSSNodeDisplayParameters(RvSiteStructureNode hookedNode, RvCanvas3D canvas)
	{
		// Creates and registers an empty entry on first use. A canvas switches the entry to ORTHO
		// with its current scale and camera centre; without one only the altitude is refreshed and
		// the earlier format is kept.
		RvConfigurationManager nodeDisplayParams = getSSNodeDisplayParameters(hookedNode);
		if (nodeDisplayParams == null)
		{
			nodeDisplayParams = new RvConfigurationManager();
			setSSNodeDisplayParameters(hookedNode, nodeDisplayParams);
		}
		if (canvas != null)
		{
			nodeDisplayParams.setConfigurationItem("FORMAT", "ORTHO");
			nodeDisplayParams.setConfigurationItem("SCREEN_SCALE", canvas.getParallelProjectionScreenScale());
			nodeDisplayParams.setConfigurationItem("CENTER", canvas.getCameraCoordinates(null));
		}
		nodeDisplayParams.setConfigurationItem("CURRENT_ALTITUDE", hookedNode.getCurrentAltitudeInDataSystem());
	}

	/**
	 * Get the former type of display and configuration previously stored after usage
	 *
	 * @param hookedNode
	 */
	public RvConfigurationManager getSSNodeDisplayParameters(RvSiteStructureNode hookedNode)
	{
		// Lookup is by node name, so nodes that share a name share settings.
		if (hookedNode == null)
		{
			return null;
		}

		return (RvConfigurationManager) m_siteStructureNodeDisplayManager.getConfigurationItem(hookedNode.name());
	}

	/**
	 * Rebuilds each node's settings from the XML, and restores its altitude and top-view state
	 * when the node exists; entries for unknown nodes are still stored under their name.
	 */
	private void readSSNodeDisplayManagers(Element docEle)
	{
		NodeList siteStructureNodeDisplayParamNodes = docEle.getElementsByTagName("siteStructureNodeDisplayParam");

		if (siteStructureNodeDisplayParamNodes != null && siteStructureNodeDisplayParamNodes.getLength() > 0)
		{
			RvConfigurationManager displayMgr = null;
			Element el;
			String nodeName;
			RvSiteStructureNode ssnode;
			double tx, ty, tz;
			for (int i = 0; i < siteStructureNodeDisplayParamNodes.getLength(); i++)
			{
				el = (Element) siteStructureNodeDisplayParamNodes.item(i);
				nodeName = RvXmlHelper.getTextValue(el, "nodeName");
				ssnode = m_siteStructure.getNodeByName(nodeName);

				// The scale is parsed with 1.0 as the fallback value.
				float scale = RvUtilParsing.string2Number(RvXmlHelper.getTextValue(el, "scale"), 1.0f).floatValue();
				String format = RvXmlHelper.getTextValue(el, "format");
				if (format == null)
				{
					format = "2D";
				}
				String translationTxt = RvXmlHelper.getTextValue(el, "translation");
				tx = ty = tz = 0.0;
				if (translationTxt != null)
				{
					// The translation is two or three space-separated values parsed as float; the
					// writer adds a third value only for ORTHO, so otherwise tz stays 0.
					String[] tmpSplit = translationTxt.split(" ");
					tx = Float.parseFloat(tmpSplit[0].trim());
					ty = Float.parseFloat(tmpSplit[1].trim());
					tz = tmpSplit.length == 3 ? Float.parseFloat(tmpSplit[2].trim()) : 0.0;
				}

				displayMgr = new RvConfigurationManager();
				switch (format)
				{
					case "ORTHO":
						displayMgr.setConfigurationItem("FORMAT", "ORTHO");
						displayMgr.setConfigurationItem("SCREEN_SCALE", Double.valueOf(scale));
						// Undoes the writer's reordering: text -1.0 3.0 2.0 gives tx=-1, ty=3 and
						// tz=2, and so centre (1, 2, 3).
						displayMgr.setConfigurationItem("CENTER", new Point3d(-tx, tz, ty));
						break;

					default:
						AffineTransform transform = new AffineTransform();
						// Rebuilt with a uniform scale and no shear, since only the x scale was
						// written.
						transform.setTransform(scale, 0, 0, scale, tx, ty);
						displayMgr.setConfigurationItem("TRANSFORM", transform);
						break;
				}

				double currentAltitude = RvXmlHelper.getDoubleValue(el, "altitudeCurrent", Double.NaN);
				// NaN, which stands for a missing element, and zero are both treated as no stored
				// altitude.
				if (Double.isFinite(currentAltitude) && 0.0 != currentAltitude)
				{
					displayMgr.setConfigurationItem("CURRENT_ALTITUDE", currentAltitude);
					if (ssnode != null)
					{
						ssnode.setCurrentAltitudeInDataSystem(currentAltitude, false);
					}
				}

				m_siteStructureNodeDisplayManager.setConfigurationItem(nodeName, displayMgr);

				if (ssnode != null)
				{
					RvDisplayManagerTopView2D displayMgrTopView = ssnode.displayManagerTopView2D();
					if (displayMgrTopView != null)
					{
						displayMgrTopView.readXML(el, "siteStructureNodeDisplayManagerTopView2D");
					}
				}
			}
		}
	}

	/**
	 * Restores the system groups from the app state before the DE reconnects, because loading the
	 * DE passes m_systemGroups on.
	 */
	@Override
	public void connectToCurrentAppState()
	{
		setSystemGroups_DUM(RvAppState.systemGroups); // Danger : restore default values needed by editor
		if (m_de != null)
		{
			m_de.connectToCurrentAppState();
		}
	}

	/** assignation function of the site structure, readed from XML */
	@Override
	public boolean assignSiteStructure(String opRootNameDefault, @Nullable RvTask task)
	{
		// Creates the site structure if initialize did not. A load exception is logged and leaves
		// m_bHydratedSiteStructure at its previous value.
		if (m_siteStructure == null)
		{
			m_siteStructure = new RvSiteStructure(this);
		}
		try
		{
			// assignation function of the site structure, readed from XML
			m_bHydratedSiteStructure = m_siteStructure.load(opRootNameDefault, task);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}

		// The optional local-area file must exist and have the msz extension, compared in lower
		// case; otherwise an error is logged and the site structure is used without it.
		if (!isNullOrEmpty(m_LocalAreaMszFilePath))
		{
			File LocalAreaMSZFile = m_LocalAreaMszFilePath.toFile();
			String ext = FilenameUtils.getExtension(LocalAreaMSZFile.getName()).toLowerCase();

			if (!LocalAreaMSZFile.exists())
			{
				Rvlog.logger.error("the 'LOCAL_AREA_MSZFILE' defined in {} does not exist: {}", "project.conf", m_LocalAreaMszFilePath.toString());
			}
			else if (!"msz".equals(ext))
			{
				Rvlog.logger.error("the 'LOCAL_AREA_MSZFILE' defined in {} has to be an MSZ file: {}", "project.conf", m_LocalAreaMszFilePath.toString());
			}
			else
			{
				/// add LocalAreaMszFile to Sitestucture.
				Rvlog.logger.info("Reading file 'LOCAL_AREA_MSZFILE' : " + m_LocalAreaMszFilePath.toString());
				RvImportOperation fileloader = RVIO.loaderFor(LocalAreaMSZFile.toPath());
				RvDEItemGroup fatherGroupNode = null;
				try
				{
					// The loaded group becomes the root of the local-area structure attached to
					// the site structure; a LoadException is only logged.
					fatherGroupNode = fileloader.load();
					RvSiteLocalAreaStructure areaStructure = new RvSiteLocalAreaStructure(this, fatherGroupNode);
					m_siteStructure.setSiteLocalAreaStructure(areaStructure);

				}
				catch (LoadException e)
				{
					Rvlog.logger.error("Error while reading 'LOCAL_AREA_MSZFILE': " + Rvlog.toString(e));
				}

			}
		}

		return m_bHydratedSiteStructure;
	}

	/**
	 * File where the paths of user imports are stored.
	 */
	@Nullable
	private File getTransientDataConfigFileName()
	{
		// Null without a user root, which shouldProcess treats as nothing to load.
		if (m_userRootDirectory == null)
		{
			return null;
		}
		return m_userRootDirectory.resolve(RvSystemDef.get_TransientData_ConfFileName()).toFile();
	}

	/**
	 * Loads SIOC once if there is no main campaign yet. When the campaign becomes ready, the top
	 * of its octree is loaded into memory, but only with an octree helper and an allowed quality
	 * better than VERY_LOW. Only then are m_bHydratedSIOC set and
	 * MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED sent with the campaign.
	 */
	private void prepareMainCampaignOctreeForImmediateUse(@NotNull RvTask task)
	{
		RvAcquisitionCampaign mainCampaign = getMainAcquisitionCampaign();
		if (mainCampaign == null)
		{
			RvTask notNullTask = (task != null ? task : RvTask.NULL());
			loadSIOC(notNullTask);
			mainCampaign = getMainAcquisitionCampaign(); // Should be found now.
			if (mainCampaign == null)
			{
				return;
			}
		}

		mainCampaign.whenReady((RvAcquisitionCampaign campaign) ->
		{
			RvAppState appState = RvAppState.getCurrent();
			RvSpatialIndexingHelper spatialIndexingHelper = campaign.spatialIndexingHelper();
			// Any other spatial-index helper makes the callback return false without loading.
			if (!(spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)) // Only supported for octree spatial indexing helper now.
			{
				return false;
			}
			RvPointCloudOctree octree = spatialIndexingHelper.getOctree();

			if (octree != null && appState.allowableOctreeQuality().isBetterThan(Quality.VERY_LOW))
			{
				Rvlog.logger.info("[SIOC] Loading Top of the octree in RAM ...");
				octree.loadOctreePointCloudAccordingToStartDepthOfFileConcatanation();
				Rvlog.logger.debug("Done.");
				m_bHydratedSIOC = true;
				RvConfigurationManager concernedData = new RvConfigurationManager();
				concernedData.setConfigurationItem("campaign", campaign);
				appState.processChangeInApplication(RvAppState.OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);
			}
			return true;
		});
	}

	/**
	 * Remove from the DE every item and group having metadata that match one of the provided {@code keys}.
	 *
	 * @param keys:
	 *            a collection of one or more pre-defined key for the meta data.
	 */
	public void removeAllItemsAndGroupsContainingMetadata(List<String> keys)
	{
		// Hydrates only the DE when it is not loaded, and dehydrates it again at the end, so the
		// project's load state is the same afterwards.
		boolean bMustDehydrateDE = false;
		if (!m_bHydratedDE)
		{
			hydrate(false, false, true, null, 0);
			bMustDehydrateDE = true;
		}
		RvAppState appState = RvAppState.getCurrent();

		// Items are collected during the walk and deleted afterwards in one immediate, forced
		// call.
		List<RvDEItem> itemsToRemove = new ArrayList<>();
		if (m_de.getGroupStructure() != null)
		{
			m_de.getGroupStructure().forAllItems((RvDEItem item) ->
			{
				if (item.getMetadataSet() != null && !item.getMetadataSet().isEmpty())
				{
					for (String key : keys)
					{
						if (item.getMetadata(key) != null)
						{
							itemsToRemove.add(item);
							break;
						}
					}
				}
			});
		}

		RvConfigurationManager param = new RvConfigurationManager();
		param.setConfigurationItem("ITEMS", itemsToRemove);
		param.setConfigurationItem("FORCE DELETION", true);
		appState.deleteItemsImmediate(param);

		// Groups are found by a recursive walk from the root and deleted one by one through forced
		// DELETE_ITEM_GROUP operations.
		List<RvGroupStructureNode> nodesToRemove = new ArrayList<>();
		getNodesContainingMetadata(getGroupStructure().root(), keys, nodesToRemove);

		for (RvGroupStructureNode gsnode : nodesToRemove)
		{
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("GROUP NODE", gsnode);
			mgr.setConfigurationItem("FORCE DELETION", true);
			appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
		}

		if (bMustDehydrateDE)
		{
			dehydrate(false, false, true, RvTask.NULL());
		}
	}

	/**
	 * Depth-first, parent before children. A node is added once even when several keys match, and
	 * its children are still visited.
	 */
	private static void getNodesContainingMetadata(RvGroupStructureNode currNode, List<String> keys, List<RvGroupStructureNode> retainedNodes)
	{
		RvDEItemGroup group = currNode.getItemGroup();

		if (group != null)
		{
			for (String key : keys)
			{
				if (group.getMetadata(key) != null)
				{
					retainedNodes.add(currNode);
					break;
				}
			}
		}

		if (currNode.children() != null)
		{
			for (RvGroupStructureNode child : currNode.children())
			{
				getNodesContainingMetadata(child, keys, retainedNodes);
			}
		}
	}

	/**
	 * Returns -1 when there is no database manager or the connection cannot be opened. Otherwise
	 * it returns the active group id to restore, which is 0 when none is stored or when the app
	 * state asks for a reset.
	 */
	int openDBConnectionAndAssignDE(RvTask task, int dedicatedTaskProgression)
	{
		RvDatabaseManager DBManager = m_de.databaseManager();
		if (DBManager == null)
		{
			return -1;
		}

		RvAppState appState = RvAppState.getCurrent();

		// create or open db connection
		String msg = RvTranslation.getString("RvProject.connectingToDB") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);
		if (!m_de.establishDBConnection()) // open or if missing create db
		{
			Rvlog.logger.error("Unable to establish connection with DB " + m_de.DBDirectory() + "/" + m_de.DBName());
			return -1;
		}

		int activeGroupId = 0;
		String DBName = m_de.DBName();
		List<RvConfigurationManager> DErecords = RvDatabaseDE.getContentDETable(DBManager, DBName, true);
		// The last DE record is taken as the current one.
		RvConfigurationManager DErecord = DErecords.get(DErecords.size() - 1); // take last de of db
		int idde = DErecord.getInt("ID", -1);

		msg = RvTranslation.getString("RvProject.readingGroups") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);
		List<RvConfigurationManager> groupNodes = RvDatabaseDEGroup.getGroups(DBManager, DBName, idde);

		// create migration de === use list that is ordoned by id
		if (idde == 1 || RvUtil.isNullOrEmpty(groupNodes))
		{
			// When the last DE has id 1 or has no groups, a copy of DE 1 is created and the
			// records and groups are read again, so loading continues on the newest record.
			DBManager.createCopyDE(DBName, 1, "Dossier d'exploitation", m_de.DEDirectory());
			DErecords = RvDatabaseDE.getContentDETable(DBManager, DBName, true);
			DErecord = DErecords.get(DErecords.size() - 1); // take last de of db
			idde = DErecord.getInt("ID", -1);
			groupNodes = RvDatabaseDEGroup.getGroups(DBManager, DBName, idde);
		}
		if (task != null)
			task.setLabelText("Loading DE");

		// Update of the DE while the DE still has information in the Database
		Rvlog.logger.info("[LOAD PROJECT] Found groupe nodes in DB : " + (groupNodes != null ? groupNodes.size() : 0));

		// The in-memory DE is cleared before its id and name are taken from the record.
		m_de.clear_DUM();
		m_de.setId(idde);
		m_de.name((String) DErecord.getConfigurationItem("NAME"));
		if (!appState.resetActiveGroupWhenLoadingDE())
		{
			activeGroupId = DErecord.getInt("ACTIVEGROUPID", 0);
		}

		// ====== DE ITEMS
		msg = RvTranslation.getString("RvProject.readingItems") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);
		// Items are read first and use the DE share of the task progress.
		List<RvDEItem> itemLst = DBManager.getAllItems(m_de.id(), task, dedicatedTaskProgression);

		// User Locators
		msg = RvTranslation.getString("RvProject.readingVirtualStations") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);
		loadUserDefinedStations(DBManager);
		if (task != null)
			task.setLabelText("Loaded Virtual Stations");

		// Creation of m_grptructure. => it need to be loaded at last.
		msg = RvTranslation.getString("RvProject.creatingGroupStructure") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);
		// The group structure is built last because it needs the groups, the items and the
		// user-defined stations attached above.
		m_de.load(groupNodes, itemLst, m_groupRootName, m_systemGroups, activeGroupId);
		if (task != null)
			task.setLabelText("Created Group Structure");

		return activeGroupId;
	}

	/**
	 * Load user-defined locators into the site structure, the node parent of a Locator object must be reachable through the navigation in the site structure.
	 */
	private boolean loadUserDefinedStations(RvDatabaseManager DBManager)
	{
		// Each record describes a locator by name, file, site-node path, comments, hyperlink,
		// creator and creation timestamp; with no records there is nothing to do.
		List<RvConfigurationManager> records = DBManager.getUserDefinedLocatorRecords();

		if (isNullOrEmpty(records))
		{
			return true; // Nothing to do.
		}

		for (RvConfigurationManager currentRecord : records)
		{
			String locname = (String) currentRecord.getConfigurationItem("NAME");
			Path locfilePath = Paths.get((String) currentRecord.getConfigurationItem("FILENAME"));
			String shortpath = (String) currentRecord.getConfigurationItem("SHORTPATH");
			String parentSiteNodePathRelatedToRoot = (String) currentRecord.getConfigurationItem("SITENODE");
			String comments = (String) currentRecord.getConfigurationItem("COMMENTS");
			HyperPath hyperlink = new HyperPath((String) currentRecord.getConfigurationItem("HYPERLINK"), URI.class);
			int creatorId = (Integer) currentRecord.getConfigurationItem("CREATORID");
			Timestamp timestamp = (Timestamp) currentRecord.getConfigurationItem("DATECREATIONTS");
			Date creationDate = null;
			if (timestamp != null)
			{
				long milliseconds = timestamp.getTime();
				creationDate = new Date(milliseconds);
			}
			RvMetadataSet metadataSet = new RvMetadataSet();
			String metadata = (String) currentRecord.getConfigurationItem("METADATA");
			if (metadata != null)
			{
				metadataSet.fromString(metadata);
			}

			// Load or create locator with location name & location filename
			RvLocator relatedLocator = m_siteStructure.getLocator(locname);
			if (relatedLocator == null)
			{
				// => locator does not exist, we can create it.
				String trueRootPath = parentSiteNodePathRelatedToRoot;
				// the path right here is starting at the right of the name of the root, while the actual parent node needs the operational root node to
				// be in the path.

				if (trueRootPath.startsWith("STRUCTURE"))
				{
					// Record paths start with STRUCTURE rather than the operational root's name,
					// e.g. STRUCTURE/B1/L2 becomes /B1/L2, which is appended to the operational
					// root path.
					trueRootPath = trueRootPath.substring("STRUCTURE".length());
				}

				RvSiteStructureNode parentNode = m_siteStructure.getNodeByPathWithoutFileName(m_siteStructure.operationalRoot().pathAsString() + trueRootPath);
				if (parentNode == null)
				{
					Rvlog.logger.error("Error when getting the parentNode of the locator:" + trueRootPath + "/" + shortpath + "/" + locname);
				}
				else
				{
					// Now that we have the parent, we can create the locator and assign it to the site node.
					relatedLocator = m_siteStructure.initializeLocatorFromFile(parentNode, locfilePath, null);

					// An unreadable locator file removes both the site node and the database row
					// for that locator.
					if (relatedLocator == null)
					{
						// we could not read a locator file, we must erase the stale database record.
						removeUserDefinedLocatorFromDB(locname, locfilePath, true);
					}
				}
			}

			// Either way, if we have a locator, we can update its properties
			if (relatedLocator != null)
			{
				// Whether it already existed or was just created, the locator takes the record's
				// name, comments, hyperlink, creator and date; its file path is filled only when
				// it has none.
				Rvlog.logger.error("Overriding existing SiteStructure locator from DE: " + locname);
				relatedLocator.setName(locname);
				if (isNullOrEmpty(relatedLocator.getPathLocFile()))
				{
					relatedLocator.setPathLocFile(locfilePath);
				}

				relatedLocator.setComments(comments);
				relatedLocator.setHyperlink(hyperlink);
				relatedLocator.setCreatorId(creatorId);
				relatedLocator.setDateCreation(creationDate);
			}

		}

		// Recompile the site structure now that the user-defined locators are attached to their parent nodes.
		m_siteStructure.compile(true);
		return true;
	}

	private void removeUserDefinedLocatorFromDB(String sNameLoc, Path pathLoc, boolean bInformWorld)
	{
		// Removes the node named sNameLoc from the site structure, then deletes the database row
		// using a placeholder locator built from the path and the name.
		Rvlog.logger.info("Deleting stale entry from site-structure: " + pathLoc);

		RvSiteStructurePov nodePOV = m_siteStructure.getPovNodeByName(sNameLoc);
		m_siteStructure.removeNode(nodePOV, null, bInformWorld);

		if (m_de != null && m_de.databaseManager() != null)
		{
			RvLocator locDummy = new RvLocator(pathLoc);
			locDummy.setDefaults(sNameLoc);
			if (!m_de.databaseManager().removeVirtualLocatorFromDB(locDummy, m_project))
			{
				Rvlog.logger.error("Error when deleting DB entry for locator:" + sNameLoc);
			}
		}
	}
	// ----------------------------------------------------------------------------------------------------

	void startLoadingTransientData(@Nullable RvTask task, int dedicatedTaskProgression)
	{
		RvAppState appState = RvAppState.getCurrent();
		// The all-loaded flag is cleared before anything is read, so writeTransientData cannot
		// write a partial list while loading is under way.
		m_bAllTransientLoaded = false;
		if (appState != null)
		{
			appState.processChangeInApplication(OperationType.LOAD_TRANSIENT_DATA_START, this);
		}
		loadAllTransientDataFiles(task, dedicatedTaskProgression);
	}

	void finalizeLoadDE(int activeGroupId)
	{
		// Marks the DE hydrated and broadcasts FINISH_LOADING_DE with the project, its site
		// structure and the active group id to restore.
		m_bHydratedDE = true;

		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("PROJECT", this);
		mgr.setConfigurationItem("SITE STRUCTURE", m_siteStructure);
		mgr.setConfigurationItem("ACTIVE GROUP ID", activeGroupId);

		RvAppState appState = RvAppState.getCurrent();
		if (appState != null)
		{
			appState.processChangeInApplication(OperationType.FINISH_LOADING_DE, mgr);
		}
		Rvlog.logger.info("[LOAD PROJECT] project loaded : " + m_name);
	}

// ----------------------------------------------------------------------------------------------------
// Load/Open/Save/Close project
// ----------------------------------------------------------------------------------------------------

	public void hydrate(@Nullable RvAppState appState, @NotNull RvConfiguration configuration)
	{
		// Initializes without DE or database suffixes, then hydrates only the site structure.
		initialize(null, null, null, appState, configuration);
		hydrate(true, false, false, null, 0);
	}

	/**
	 * Called when "hydrating" a project. SS, DE, OCTREE SIOC
	 *
	 * @param task
	 */
	@Override
	public void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression)
	{
		// Splits dedicatedTaskProgression between reading DE items and loading transients, e.g.
		// 100 gives 50 for items and 40 for transients.
		final double ratioDE = 0.5;
		final double ratioTransient = 0.4;
		final int taskProgressAtStart = ((task != null) ? task.getProgress() : 0);

		// An invalid project, such as one whose initialize failed, is never hydrated.
		if (!isValid())
		{
			Rvlog.logger.error("couldn't hydrate project " + getName());
			return;
		}

		// The order is site structure, then DE, which attaches user stations to the structure,
		// then SIOC.
		if (bLoadSiteStructure)
		{
			loadSS(task);
		}
		if (task != null)
		{
			task.setLabelText("Loaded Site-Structure");
		}

		// ============================================================================
		if (bLoadDE)
		{
			loadDE(task, dedicatedTaskProgression, ratioDE, ratioTransient);
		}
		if (task != null)
		{
			task.setLabelText("Loaded DE");
		}
		// ============================================================================

		if (bLoadSIOC)
		{
			hydrateSIOC(task);
		}

		if (task != null)
		{
			String msg = RvTranslation.getString("RvProject.doneLoading") + " " + m_name;
			Rvlog.logger.info("[LOAD PROJECT] " + msg);
			task.setLabelText(msg);
		}
	}

	public boolean loadSS(RvTask task)
	{
		String msg = RvTranslation.getString("RvProject.loadingSiteStructure") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);

		// The main project names its operational root with the configured default; other projects
		// use their own name.
		boolean isDefault = RvProjectManager.getCurrent().getMainProject() == this;
		return assignSiteStructure(isDefault ? m_operationnalSiteRootName : getName(), null);
	}

	public void loadDE(RvTask task, int dedicatedTaskProgression, double ratioDE, double ratioTransient)
	{
		String msg = RvTranslation.getString("RvProject.loadingDE") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);

		// ============================================================================
		int activeGroupId = openDBConnectionAndAssignDE(task, (int) (ratioDE * dedicatedTaskProgression));

		// Now the database of the DE exist, so a user can exist.
		// we create a User (since there is none yet) and assign some neutral accesses to it.
		getDE().createUserIfNeeded(RvProjectManager.getCurrent().getUserName());
		// Now there is a user and an associated metadataSet, we can add some metadata and then they can be saved into the DB.

		// ============================================================================
		int testint = (int) (ratioTransient * dedicatedTaskProgression);
		// Transient loading starts only after the DE and its user exist, since the imported root
		// groups are created in the DE's group structure.
		startLoadingTransientData(task, testint);

		// FINISH_LOADING_DE is sent right after the transient load starts, while transient files
		// may still be loading in the background task.
		finalizeLoadDE(activeGroupId);
	}

	public void hydrateSIOC(RvTask task)
	{
		String msg = RvTranslation.getString("RvProject.preparingSIOC") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] " + msg);
		if (task != null)
			task.setLabelText(msg);
		// Any SIOC data already loaded is released before the octree is prepared again.
		dehydrate(false, true, false, task);

		prepareMainCampaignOctreeForImmediateUse(task);
	}

	/**
	 * Called when "de-hydrating" a project. SS, DE, OCTREE SIOC
	 */
	@Override
	public void dehydrate(boolean bUnloadSiteStructure, boolean bUnloadSIOC, boolean bUnloadDE, @NotNull final RvTask task)
	{
		// Unloads in the order SIOC, site structure, DE, then marks the task done.
		if (bUnloadSIOC)
		{
			unloadSIOC(task);
		}

		if (bUnloadSiteStructure)
		{
			unloadSS();
		}

		if (bUnloadDE)
		{
			unloadDE();
		}

		if (task != null)
			task.done();
	}

	/**
	 * Unload Spatial Indexing Octree Cache.
	 *
	 * @param task
	 */
	public boolean unloadSIOC(@NotNull RvTask task)
	{
		// Hides the main campaign's point cloud in the 3D view before clearing the campaign and
		// calling releaseAllRAFS on its octree. Always returns true, even when there is no
		// campaign.
		RvAcquisitionCampaign mainCampaign = getMainAcquisitionCampaign();
		if (mainCampaign != null)
		{
			// Toggle point clouds off when unloading:
			RvAppState.getCurrent().doDisplayMainCampaignPointCloud(this, false, RvAppState.FrameType.VIEW3D);

			mainCampaign.clear();
			if (mainCampaign.getOctree() != null)
			{
				mainCampaign.getOctree().releaseAllRAFS();
			}
		}

		m_bHydratedSIOC = false;
		return true;
	}

	public void unloadSS()
	{
		m_siteStructure.clear();
		m_bHydratedSiteStructure = false;
	}

	public void unloadDE()
	{
		closeDBConnectionAndUnassignDE();
		m_bHydratedDE = false;
	}

	public void closeDBConnectionAndUnassignDE()
	{
		// Transients are written while their list still exists, because removeAllTransientData
		// then discards it.
		writeTransientData();
		m_de.clear_DUM();
		m_de.shutdownDataBase(m_de.DBName());
		removeAllTransientData();
	}

	public void writeImportedTransients()
	{
		m_transientDataManager.writeImportedTransients();
	}

	/**
	 * Removes all transient data corresponding to the selected group and THE SUBTREE under it.
	 */
	public void removeAllTransientData(List<RvDEItemGroup> groupsToDelete)
	{
		m_transientDataManager.removeAllRelatedTransientData(groupsToDelete);
	}

	public void removeAllTransientData()
	{
		m_transientDataManager.clear();
	}

	public void writeTransientData()
	{
		// Writing is skipped until the transient list is fully loaded, so a half-read list cannot
		// overwrite the file.
		if (m_bAllTransientLoaded)
		{
			m_transientDataManager.writeImportedTransients();
		}
	}

	/**
	 * Fichier contenant les systèmes de coordonnées de l'utilisateur.
	 */
	public void writeUserDefinedCoordinateSystemFile()
	{
		// Rewrites the user coordinate-system file from scratch with only the USER_DEFINED local
		// systems. Each one gets type USER, its name, an optional description, author and date,
		// and its matrix. The old file is deleted first, so an error while writing leaves the
		// destination without its previous content.
		Path destinationPath = userRootDirectory().resolve(RvSystemDef.get_UserDefinedCoordinateSystem_ConfFileName());

		String destinationFilename = destinationPath.toFile().getPath();
		Rvlog.logger.debug("writing user defined coordinate system file " + destinationFilename);
		FileUtils.deleteQuietly(destinationPath.toFile());
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element rootNode = doc.createElement("CoordinateSystems");
			doc.appendChild(rootNode);

			Element coordSystemNode;
			String str;
			Date date;
			for (IRvCoordinateSystem coordSys : m_listCommonToLocalCS)
			{
				if (coordSys.getType() != CoordinateSystemType.USER_DEFINED)
				{
					continue;
				}

				coordSystemNode = RvXmlHelper.appendChildWithNodeName(rootNode, "CoordSys");
				RvXmlHelper.appendChild(coordSystemNode, "type", "USER");
				RvXmlHelper.appendChild(coordSystemNode, "name", coordSys.getSystemName());
				str = coordSys.getStringMetadata("description");
				if (str != null)
					RvXmlHelper.appendChild(coordSystemNode, "description", str);
				str = coordSys.getStringMetadata("author");
				if (str != null)
					RvXmlHelper.appendChild(coordSystemNode, "author", str);
				date = (Date) coordSys.getMetadata("date");
				if (date != null)
					RvXmlHelper.appendChild(coordSystemNode, "date", date.toString());
				Element matrixEl = RvXmlHelper.appendChildWithNodeName(coordSystemNode, "Matrix");
				matrixEl.setAttribute("type", "matrix");
				IRvCoordinateSystem.writeInnerToParentXML(coordSys, matrixEl);
			}

			RvXmlHelper.deleteNullNode(doc);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
			// initialize StreamResult with File object to save to file
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(destinationPath.toFile());
			transformer.transform(source, result);
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error while writing the xml file : " + destinationPath);
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	public boolean putTransientGroupInUserDatabase(RvGroupStructureNode transientGroupNode, RvDEItemGroup grpDest)
	{
		return m_transientDataManager.putTransientGroupInUserDatabase(transientGroupNode, grpDest);
	}

	public RvOctreeSerializer<RvPointCloudOctree> getMainCampaignOctreeSerializer()
	{
		// Null until a main campaign exists; the warning is logged only the first time.
		RvAcquisitionCampaign camp = getMainAcquisitionCampaign();
		if (camp == null)
		{
			if (!m_warnOnMissingOctree)
			{
				Rvlog.logger.warn("No octree loaded");
			}
			m_warnOnMissingOctree = true;
			return null; // Avoids NullPointer exception if we try to store the result before all data are loaded (not a good pattern, though...)
		}

		return camp.getSerializer();
	}

	/**
	 * A null acquisition key is stored as the empty string, matching the lookup in
	 * acquisitionCampaign, and a campaign with the same key replaces the earlier one. Campaigns
	 * that are not ready yet get the app state's whenCampaignReady callback.
	 */
	public void addAcquisitionCampaign(RvAcquisitionCampaign campaign)
	{
		String key = campaign.acquisitionKey();
		if (key == null)
		{
			key = "";
		}
		m_acquisitionCampaignManager.setConfigurationItem(key, campaign);
		RvAppState appState = RvAppState.getCurrent();
		if (!campaign.isReady() && appState != null)
		{
			campaign.whenReady(appState::whenCampaignReady);
		}
	}

	/**
	 * Null and empty keys look up the same entry; an unknown key returns null.
	 */
	public RvAcquisitionCampaign acquisitionCampaign(String acquisitionKey)
	{
		String key = acquisitionKey;
		if (key == null)
		{
			key = "";
		}
		if (m_acquisitionCampaignManager.containsConfigurationItem(key))
		{
			return (RvAcquisitionCampaign) m_acquisitionCampaignManager.getConfigurationItem(key);
		}

		return null;
	}

	@Override
	public RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionCampaign)
	{
		RvAcquisitionCampaign campaign = acquisitionCampaign(acquisitionCampaign);
		return campaign != null ? campaign.spatialIndexingHelper() : null;
	}

	public boolean isVisitingModeAvailable(String acquisitionKey)
	{
		RvAcquisitionCampaign campaign = acquisitionCampaign(acquisitionKey);
		return campaign != null ? campaign.isVisitingModeAvailable() : false;
	}

// ----------------------------------------------------------------------------------------------------
// Transient data
// ----------------------------------------------------------------------------------------------------

	/**
	 * Crypted RvProjects are not supported.
	 */
	@Override
	public boolean isCrypted()
	{
		return false;
	}

	/**
	 * Without a task nothing is loaded and no ready event is sent. Without a user root or an
	 * access configuration, LOAD_TRANSIENT_DATA_READY is sent at once, so listeners are told
	 * loading is over.
	 */
	void loadAllTransientDataFiles(@Nullable RvTask task, int dedicatedTaskProgression)
	{
		if (task == null)
		{
			Rvlog.logger.error("[LOAD PROJECT] the transientData load task is null.");
			return;
		}
		String msg = RvTranslation.getString("RvProject.loadingTransiant") + " " + m_name;
		Rvlog.logger.info("[LOAD PROJECT] {}", msg);
		task.setLabelText(msg);

		File fileConfImport = getTransientDataConfigFileName();

		if (shouldProcess(fileConfImport))
		{
			gatherThenLoadTransients(task, dedicatedTaskProgression, fileConfImport);
		}
		else
		{
			flagProjectAsDoneLoadingTransient();
		}

	}

	private boolean shouldProcess(@Nullable File fileConfImport)
	{
		boolean bProcessLoad = true;
		if (fileConfImport == null || getAccessConfig() == null)
		{
			bProcessLoad = false;
			Rvlog.logger.warn("[LOAD PROJECT] An error occured when reading the file {} or with the RvProjectAccessConfiguration object.", fileConfImport);
		}
		return bProcessLoad;
	}

	private void flagProjectAsDoneLoadingTransient()
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null)
		{
			appState.processChangeInApplication(OperationType.LOAD_TRANSIENT_DATA_READY, this); // notify project ready
		}
	}

	/**
	 * Builds the transient list in order: imported files from the user config file, autoloads when
	 * that feature is on, then active subscriptions. Missing files are reported once, and
	 * everything is then loaded by a single background task.
	 */
	private void gatherThenLoadTransients(@Nullable RvTask task, int dedicatedTaskProgression, @Nullable File fileImportsConf)
	{
		IRvNotification notif = task.getNotif();

		Rvlog.logger.info("[LOAD PROJECT] Checking IMPORTS to be loaded.");
		RvTransientDataManager man = getTransientDataManager();
		man.parseTransientFile(fileImportsConf, SystemGroup.ImportedFiles);

		if (Feature.ImportAutoload.isAvailable())
		{
			gatherAutoloads(notif);
		}

		// Subscriptions
		man.gatherActiveSubscriptions();
		checkAllSubscriptions(notif);

		// check that all files previously loaded still exist.
		int anyMissing = checkForMissing(notif, RvTranslation.getString("RvProject.missingPreviousLoad"));
		if (anyMissing > 0)
		{
			String title = RvTranslation.getString("RvProject.missingLoad");
			String text = RvTranslation.getString("RvProject.missingFiles", anyMissing);
			notif.addError(title + text);
		}

		int iNum = man.getNumTransients();
		// Per-file progress uses integer division before widening, e.g. 40 over 3 files gives 13.0
		// each; no transients gives 0.
		double progressIncr = iNum == 0 ? 0 : (dedicatedTaskProgression / iNum);

		loadTransientDataFilesAsync(getTransientDataManager().getAllTransients(), true, progressIncr, task);
	}

	/**
	 * Counts transients whose file is absent and posts a single warning listing their absolute
	 * paths, e.g. "2 <label> : /a.msz, /b.msz". Returns the count, or 0 with no warning when every
	 * file exists.
	 */
	private int checkForMissing(IRvNotification notif, String string)
	{
		List<Path> missing = new ArrayList<>();
		getTransientDataManager().forEach((RvTransientData data) ->
		{
			Path pathFull = data.getPathFull();
			if (!pathFull.toFile().exists())
			{
				missing.add(pathFull.toAbsolutePath());
			}
		});

		if (missing.isEmpty())
		{
			return 0;
		}
		String warn = missing.stream().map(Path::toString).collect(Collectors.joining(", "));
		notif.addWarning(RvUtil.sprintf("%d " + string + " : %s", missing.size(), warn));
		return missing.size();
	}

	/**
	 * Loads a single transient data asynchronously.
	 * 
	 * @param transientDataToImport
	 */
	public void loadTransientAsync(RvTransientData transientDataToImport)
	{
		List<RvTransientData> vList = new ArrayList<>();
		vList.add(transientDataToImport);
		transientDataToImport.refreshGroupFromType(m_de);
		// Loads without a task, so no notification is attached; the tree gets one
		// STRUCTURE_MODIFIED after the load instead of one per file.
		loadTransientDataFilesAsync(vList, false, 100, null);
	}

	/**
	 *
	 * @param notif
	 *            : for warnings
	 */
	private void gatherAutoloads(@NotNull IRvNotification notif)
	{
		Rvlog.logger.info("[LOAD PROJECT] Checking autoload entries");
		// A missing autoload only warns. It still gets a format and a subscription, and
		// filterLoadable later skips it because its file does not exist.
		getTransientDataManager().forEach(SystemGroup.AutoloadFiles, transientData ->
		{
			File f = transientData.getPathFull().toFile();

			if (!f.exists())
			{
				notif.addWarning("Autoload file not found: " + transientData.getPathFull());
			}

			// if format is null at this point it's because doe not exist User Database
			// still in case it's a default autoload file, set the format as msz to force loading
			if (transientData.format == null)
				transientData.format = "msz";

			// msz autoloads are forced read-only and their group is refreshed from the type.
			if (transientData.format.equals("msz"))
			{
				Rvlog.logger.info(" -> Autoload detected : {}", transientData.getPathFull());
				transientData.bReadOnly = true; // Autoloads are always readonly
				transientData.refreshGroupFromType(m_de);
			}

			// Every autoload gets a subscription registered to this project, whatever its format.
			SubscriptionObject sub = transientData.getOrCreateSubscription();
			sub.register(m_project);
		});
	}

	private void checkAllSubscriptions(@NotNull IRvNotification notif)
	{
		// Only reports problems: a missing file is an error, a null format becomes msz and any
		// other format gives a warning. No entry is removed here.
		getTransientDataManager().forEach(SystemGroup.Subscriptions, (RvTransientData data) ->
		{
			Path p = data.getPathFull();
			Rvlog.logger.info(" -> Subscription detected: {}", p);

			if ((p == null) || !(p.toFile().exists()))
			{
				notif.addError("Subscription: " + RvTranslation.getString("RvAppState.ttc.importFileError1") + "\n\t" + p);
				return;
			}

			if (data.format == null)
			{
				data.format = "msz";
			}
			else if (!"msz".equals(data.format))
			{
				notif.addWarning("Subscription is wrong format:\n\t" + p);
				return;
			}
			// OK...
		});
	}

	/**
	 *
	 * @param dataToCheck
	 * @param bUpdateOnTheFly
	 * @param progressIncr
	 * @param task
	 * @see RvProject#loadTransientAsync(RvTransientData)
	 * @see #startLoadingTransientData(RvTask, int)
	 */
	private void loadTransientDataFilesAsync(@NotNull Collection<RvTransientData> dataToCheck, final boolean bUpdateOnTheFly, final double progressIncr, @Nullable RvTask task)
	{
		Rvlog.logger.info("[LOAD PROJECT] start loading MSZ files...");
		// Filtering runs on the calling thread; it creates each file's root group and fires
		// GROUP_ADDED before the background task starts, so the groups appear before their
		// content.
		final List<RvTransientData> dataToLoad = filterLoadable(dataToCheck);

		RvTask taskLoad = new RvTask()
		{
			private boolean bSomethingWasDone;

			@Override
			public Integer doInBackground()
			{
				// Files load one after another, and the shared progress bar shows the share of
				// files started, e.g. with 4 files it shows 0, 25, 50 and 75 percent.
				super.doInBackground();
				try
				{
					bSomethingWasDone = false;
					int nbFiles = dataToLoad.size();
					int ctr = -1;
					for (RvTransientData data : dataToLoad)
					{
						ctr++;
						RvDEItemGroup highestLevelGroup = data.getRootGroup();
						Rvlog.logger.info("[LOAD PROJECT] start loading {}", data.getPathFull());

						// display joint progress bar:
						RvAppState appState = RvAppState.getCurrent();
						if (appState != null)
						{
							RvProgressBar progressBar = appState.mainProgressBar();
							if (progressBar != null)
							{
								progressBar.setIndeterminate(false);
								RvProgressBar.prepareAndDisplay(progressBar, new RvTranslation("RvProject.loadingFiles").toString(), 0);
								progressBar.setProgress(Math.min((100 * ctr) / nbFiles, 100));
							}
						}

						// A file without a root group is skipped and the remaining files continue.
						if (highestLevelGroup == null)
						{
							Rvlog.logger.error("[LOAD PROJECT] Could not create a 'root' group to load transient: {}", data.getPathFull());
							continue;
						}
						prepareTransientFileImport(data, highestLevelGroup);

						// This anonymous task is passed on as the progress task, so per-file
						// progress and labels go to it.
						boolean bSomethingWasDoneForThisData = loadTransientData(data, highestLevelGroup, this, progressIncr, bUpdateOnTheFly);
						if (bSomethingWasDoneForThisData)
						{
							// trying to make sure the groups and data link correctly
							if (highestLevelGroup.relatedTransientData() != data)
							{
								Rvlog.logger.error("The group does not link to the proper transient data: {}", data.getPathFull());
							}
							finalizeTransientFileImport(data, highestLevelGroup);
							bSomethingWasDone = true;
						}
					}
				}
				catch (Exception e)
				{
					// An exception is logged and ends the loop; the remaining files are not
					// loaded.
					Rvlog.logger.error("[LOAD PROJECT] error on loading MSZ ! {} ", Rvlog.toString(e));
				}
				return null;

			}

			@Override
			public void then()
			{
				// Closes the progress bar and sends LOAD_TRANSIENT_DATA_READY. When files were not
				// refreshed one by one, it fires a single STRUCTURE_MODIFIED for the whole batch.
				RvAppState appState = RvAppState.getCurrent();
				if (appState != null)
				{
					RvProgressBar.undisplay(appState.mainProgressBar()); // close window handling joint progress bar.
					appState.processChangeInApplication(OperationType.LOAD_TRANSIENT_DATA_READY, RvProject.this); // notify data load done
				}

				if (bSomethingWasDone && !bUpdateOnTheFly)
				{
					getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
				}
				Rvlog.logger.info("[LOAD PROJECT] DONE loading MSZ files...");
			}
		};
		// Messages from the loading task go to the caller's notification.
		if (task != null)
			taskLoad.setNotif(task.getNotif());

		taskLoad.execute();
	}

	private List<RvTransientData> filterLoadable(@NotNull Collection<RvTransientData> transientDataToImport)
	{
		List<RvTransientData> listToLoad = new ArrayList<>();

		for (RvTransientData data : transientDataToImport)
		{
			addIfLoadable(data, listToLoad);
		}
		return listToLoad;
	}

	/**
	 * Skips ignored subscriptions, transients with no system group and files that do not exist.
	 * For an existing file it creates a root group under the system group, named after the file
	 * without its last extension, e.g. survey.v2.msz gives survey.v2. The group and the transient
	 * are then linked to each other.
	 */
	private boolean addIfLoadable(@NotNull RvTransientData data, @NotNull List<RvTransientData> listToLoad)
	{
		RvGroupStructure groupStructure = getGroupStructure();
		RvAppState appState = RvAppState.getCurrent();

		data.refreshGroupFromType(m_de);

		SubscriptionObject sub = data.getSubscription();
		if (sub != null && sub.isIgnored())
		{
			return false;
		}

		RvDEItemGroup systemGroup = data.getSystemGroup();
		if (systemGroup == null)
		{
			Rvlog.logger.error("No parent group for transient: {}", data);
			return false;
		}
		RvGroupStructureNode systemNode = systemGroup.getGroupStructureNode();

		Date now = new Date();
		File file = (data.getPathFull() != null ? data.getPathFull().toFile() : null);
		if (file != null && file.exists())
		{
			String rootGroupName = file.getName();
			if (rootGroupName.contains("."))
			{
				rootGroupName = rootGroupName.substring(0, rootGroupName.lastIndexOf("."));
			}
			RvGroupStructureNode rootGroupNode = RvGroupStructureNode.createGroup(appState, rootGroupName, systemNode, true, false, now);
			RvDEItemGroup rootGroup = rootGroupNode.getItemGroup(); // FirstChild...
			data.setRootGroup(rootGroup);
			rootGroup.setRelatedTransientData(data);

			listToLoad.add(data);
			groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, rootGroupNode, false);
			return true;
		}

		return false;
	}

	/** Some transient imports require extra preparation and checks before actual processing of the file happens. */
	protected void prepareTransientFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup)
	{
	}

	/** Some transient imports require extra finalization that can only happen when all the data was loaded and all the items were created. */
	protected void finalizeTransientFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup)
	{
	}

	/**
	 * @param data
	 * @param highestLevelGroup
	 *            : HIGHEST Group of the Transient Data
	 * @param task
	 * @param progressIncr
	 * @param bUpdateOnTheFly
	 */
	public boolean loadTransientData(RvTransientData data, RvDEItemGroup highestLevelGroup, @Nullable RvTask task, double progressIncr, boolean bUpdateOnTheFly)
	{
		// A null transient loads nothing and returns false.
		if (data == null)
		{
			return false;
		}

		if (data.getType() == SystemGroup.AutoloadFiles)
		{
			// Always start with fresh config, as the user will always go back to the original autoloaded content:
			data.removeAllCustomSettings();
		}

		File testfile = data.getPathFull().toFile();
		// A missing file reports an error through the task's notification, or only to the log
		// without a task, and returns false.
		if (!testfile.exists())
		{
			return handleNonExistingTestFile(task, testfile);
		}

		boolean bResult = startLoadingData(data, highestLevelGroup, task, testfile);

		// contextual demand loading, update progress bar:
		if (task != null)
		{
			// Adds progressIncr to the task's current progress and truncates the sum to an int.
			task.setPercent((int) (task.getProgress() + progressIncr));
		}

		// On-the-fly updates refresh the tree after each successful file; batch loads leave the
		// refresh to the caller.
		if (bResult && bUpdateOnTheFly)
		{
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED);
		}

		return bResult;
	}

	/**
	 * Logs, labels the task and reads the file into highestLevelGroup; returns what data.load
	 * reports.
	 */
	protected boolean startLoadingData(RvTransientData data, RvDEItemGroup highestLevelGroup, RvTask task, File testfile)
	{
		String msg = RvTranslation.getString("RvProject.loadingFile") + ": " + testfile;

		Rvlog.logger.info("[LOAD PROJECT] {}", msg);
		if (task != null)
			task.setLabelText(msg);
		data.refreshGroupFromType(m_de);
		boolean bResult = data.load(this, highestLevelGroup, false, false, task);
		Rvlog.logger.info("[LOAD PROJECT] done reading {}", testfile.getName());
		return bResult;
	}

	/**
	 * The event carries the active group structure's root, or null, but is fired on this project's
	 * own group structure.
	 */
	protected void fireEvent(RvDEItemEvent.Type type)
	{
		RvGroupStructure activeGroupStructure = RvSelectionManager.getActiveGroupStructure();
		RvGroupStructureNode gsnodeSafe = (activeGroupStructure != null ? activeGroupStructure.root() : null);
		RvGroupStructureEvent event = new RvGroupStructureEvent(type, false).setNode(gsnodeSafe);
		getGroupStructure().fireEvent(event);
	}

	protected boolean handleNonExistingTestFile(RvTask task, File testfile)
	{
		// if doesn't exist
		// notification
		Rvlog.logger.error("Loading file Error (file not found): {}", testfile);
		String msg = RvTranslation.getString("RvAppState.ttc.importFileError1") + "\n" + testfile;
		// Without a task, NullNotification takes the error, so it only reaches the log written
		// above.
		IRvNotification notif = (task == null) ? NullNotification.NULL : task.getNotif();
		notif.addError(msg);
		return false;
	}

	protected RvProject(String projectKeyParam)
	{
		// Builds the project with an empty path and without loading the configuration, then
		// decodes the key. A key without an underscore is rejected after logging, and it stays
		// both the key and the name.
		this(projectKeyParam, RvUtilFile.PATH_EMPTY, false);
		try
		{
			setKey(projectKeyParam);
			String key = getKey();
			if (!key.contains("_"))
			{
				Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
				return;
			}
			if (!key.equals(""))
			{
				setName(key); // If the project ID is not setted we have to check it before
				String[] tmpSplit = key.split(Pattern.quote("_"));
				if (tmpSplit.length > 0)
				{
					// A version 1 key reads version_name_owner_packed, where the packed part holds
					// a four-character creator, a six-character date and the station count. For
					// example, 1_SiteA_Owner_ABCD0103245 gives name SiteA, owner Owner, date text
					// 010324 and 5 stations. The creator part is read but not stored.
					setInitialKeyVersion(tmpSplit[0]);
					if (getInitialKeyVersion().equals("1"))
					{
						setName(tmpSplit[1]);
						setProjectOwner(tmpSplit[2]);
						String creatorDateStation = tmpSplit[3];

						// Narrow part
						String creator = creatorDateStation.length() > 3 ? creatorDateStation.substring(0, 4) : creatorDateStation;
						String prodDate = creatorDateStation.length() > 9 ? creatorDateStation.substring(4, 10) : "";
						String stations = creatorDateStation.length() > 10 ? creatorDateStation.substring(10, creatorDateStation.length()) : "0";
						setProductionDate(prodDate);
						setStations(stations);
					}
				}
				else
				{
					Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
				}
			}
		}
		catch (Exception e)
		{
			// Missing segments, such as a version 1 key with fewer than four parts, raise an index
			// error that is caught and logged here.
			Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + getKey() + ")");
		}
	}

// ----------------------------------------------------------------------------------------------------
// Miscellaneous / Tools
// ----------------------------------------------------------------------------------------------------

	/**
	 * Copy the configurations of the current project to the given.<br>
	 * Keep in mind that the configurations can be changed over time.
	 *
	 * @param p
	 *            the destination project.
	 * @param includeID
	 *            set the project ID or not from the destination project.
	 * @param includePath
	 *            set the path or not from the destination project.
	 */
	public void copyTo(RvProject p, boolean includeID, boolean includePath)
	{
		// Copies field references, so the Date and measurement objects end up shared by both
		// projects. Coordinate systems, site structure, DE, colour and hydration state are not
		// copied.
		p.setName(getName());
		p.displayname = displayname;
		p.setKey(getKey());
		if (includeID)
		{
			p.setProjectID(getProjectID());
		}
		if (includePath)
		{
			p.m_path = m_path;
		}
		p.projectOwner = projectOwner;
		p.sitename = sitename;
		p.siteowner = siteowner;
		p.siteAreaName = siteAreaName;
		p.sitePalier = sitePalier;

		p.m_iCountUHD = m_iCountUHD;
		p.isSubProject = isSubProject;
		p.parentProjectID = parentProjectID;
		p.description = description;

		p.m_dateSurveyed = m_dateSurveyed;
		p.surveyorName = surveyorName;
		p.m_iCountStations = m_iCountStations;
		p.m_fTripodHeight = m_fTripodHeight;
		p.customer = customer;
		p.customerMail = customerMail;
		p.producer = producer;
		p.producerMail = producerMail;
		p.m_dateProduction = m_dateProduction;
		p.dataFolder = dataFolder;
		p.version = version;
		p.isObfuscated = isObfuscated;
		p.projectKeyInitialVersion = projectKeyInitialVersion;
	}

	/**
	 * Check the equality of the name projects. If the names are equal then the projects are equal.
	 *
	 * @param other
	 *            tne other object be of the class RvProject.
	 */
	@Override
	public boolean equals(Object other)
	{
		RvProject cast = other instanceof RvProject ? (RvProject) other : null;

		if (cast != null)
		{
			return this.getName().equals(cast.getName());
		}

		return false;
	}

	/**
	 * Use by the xml manager
	 */
	@Override
	public String invokeGetter(String fieldName)
	{
		// Unknown field names give an empty string. Counts become text and the production date is
		// formatted dd/MM/yyyy, the pattern setProductionDate parses, so the date round-trips at
		// day precision.
		switch (fieldName)
		{
			case "Name":
				return getName();
			case "ProjectID":
				return getProjectID();
			case "ProjectOwner":
				return getProjectOwner();
			case "Path":
				return getPathAsString();
			case "ParentProjectID":
				return getParentProjectID();
			case "Description":
				return getDescription();
			case "SurveyDate":
				return getSurveyDate();
			case "SurveyorName":
				return getSurveyorName();
			case "Stations":
				return Objects.toString(getStations());
			case "PhotosUHD":
				return Objects.toString(getCountUHD());
			case "ProductionDate":
				return RvUtilDate.getDateTimeString(getProductionDate(), "dd/MM/yyyy");
			case "Producer":
				return getProducer();
			case "Sitename":
				return getSitename();
			case "Siteowner":
				return getSiteowner();
			case "SiteAreaName":
				return getSiteAreaName();
			case "SitePalier":
				return getSitePalier();
			default:
				return "";
		}

	}

	@Override
	public void invokeSetter(String fieldName, String param)
	{
		// Each field is accepted under its bare name and under the set-prefixed name. Counts that
		// fail to parse become 0, and unknown names are ignored.
		switch (fieldName)
		{
			case "Name":
			case "setName":
				setName(param);
				break;
			case "ProjectID":
			case "setProjectID":
				setProjectID(param);
				break;
			case "ProjectOwner":
			case "setProjectOwner":
				setProjectOwner(param);
				break;
			case "Path":
			case "setPath":
				setPathAsString(param);
				break;
			case "ParentProjectID":
			case "setParentProjectID":
				setParentProjectID(param);
				break;
			case "Description":
			case "setDescription":
				setDescription(param);
				break;
			case "SurveyDate":
			case "setSurveyDate":
				setSurveyDate(param);
				break;
			case "SurveyorName":
			case "setSurveyorName":
				setSurveyorName(param);
				break;
			case "Stations":
			case "setStations":
				setStations(RvUtilFrom.toInt(param, 0));
				break;
			case "PhotosUHD":
			case "setPhotosUHD":
				setCountUHD(RvUtilFrom.toInt(param, 0));
				break;
			case "ProductionDate":
			case "setProductionDate":
				setProductionDate(param);
				break;
			case "Producer":
			case "setProducer":
				setProducer(param);
				break;
			case "Sitename":
			case "setSitename":
				setSiteName(param);
				break;
			case "Siteowner":
			case "setSiteowner":
				setSiteOwner(param);
				break;
			case "SiteAreaName":
			case "setSiteAreaName":
				setSiteAreaName(param);
				break;
			case "SitePalier":
			case "setSitePalier":
				setSitePalier(param);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isValid()
	{
		// Valid only if initialize did not fail and the interface's own check passes.
		if (m_isValid && IRvProject.super.isValid())
		{
			return true;
		}

		return false;
	}

	@Override
	public String getComments()
	{
		return getDescription();
	}

	@Override
	public boolean setComments(String sComments, boolean bInformWorld)
	{
		return setDescription(sComments);
	}

	@Override
	public boolean isCommentShown()
	{
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld)
	{
		return false;
	}

	public boolean setProjectOwner(String projectOwner)
	{
		this.projectOwner = projectOwner;
		return true;
	}

	public boolean setSiteOwner(String siteowner)
	{
		this.siteowner = siteowner;
		// Also copied into the HTML fields, so the generated page follows the site owner until
		// HTML_OWNER_SITE is edited on its own.
		m_html.m_siteOwner = siteowner;
		return true;
	}

	public boolean setSiteName(String sitename)
	{
		this.sitename = sitename;
		// Mirrors the site name into the HTML fields in the same way.
		m_html.m_siteName = sitename;
		return true;
	}

	public boolean setDescription(String description)
	{
		this.description = description;
		return true;
	}

	public boolean setSurveyDate(String s)
	{
		m_dateSurveyed = s;
		return true;
	}

	public boolean setSurveyorName(String s)
	{
		surveyorName = s;
		return true;
	}

	public boolean setStations(int iStations)
	{
		m_iCountStations = iStations;
		return true;
	}

	public boolean setCustomer(String customer)
	{
		this.customer = customer;
		return true;
	}

	public boolean setCustomerMail(String customerMail)
	{
		this.customerMail = customerMail;
		return true;
	}

	public boolean setProducer(String producer)
	{
		this.producer = producer;
		return true;
	}

	/**
	 * A project's creator is its producer; getCreatorName reads the same field.
	 */
	@Override
	public boolean setCreatorName(String newValue)
	{
		return setProducer(newValue);
	}

	public boolean setProducerMail(String producerMail)
	{
		this.producerMail = producerMail;
		return true;
	}

	/**
	 * Expects dd/MM/yyyy text, the format that invokeGetter writes.
	 */
	public boolean setProductionDate(String dateProduction)
	{
		m_dateProduction = RvUtilDate.getFromString(dateProduction, "dd/MM/yyyy");
		return true;
	}

	public void setDataFolder(String dataFolder)
	{
		this.dataFolder = dataFolder;
	}

	public void setSiteAreaName(String siteAreaName)
	{
		this.siteAreaName = siteAreaName;
	}

	public void setSitePalier(String sitePalier)
	{
		this.sitePalier = sitePalier;
	}

	public boolean setCountUHD(int iCountUHD)
	{
		m_iCountUHD = iCountUHD;
		return true;
	}

	public boolean setTripodHeight(RvMeasurement<UnitOfLength> tripodHeight)
	{
		m_fTripodHeight = tripodHeight;
		return true;
	}

	public void setParentProjectID(String parentProjectID)
	{
		this.parentProjectID = parentProjectID;
	}

	public void setVersion(String v)
	{
		version = v;
	}

	public void setObfuscated(boolean isObfuscated)
	{
		this.isObfuscated = isObfuscated;
	}

	@Override
	public boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError
	{
		return true;
	}

	/**
	 * Project keys have changed several times. If we are reading a project in an older format, we can use this to find out what version it is.
	 *
	 * @param s
	 *            : Version
	 */
	public void setInitialKeyVersion(String s)
	{
		projectKeyInitialVersion = s;
	}

	public final void setKey(String key)
	{
		m_projectKey = key;
	}

	public final void setProjectID(String id)
	{
		m_projectId = id;
	}

	public final boolean setName(String name)
	{
		m_name = name;
		return true;
	}

	// reflection setter functions

	public boolean setProjectID(Object o)
	{
		// These Object overloads serve setValueDirect and convert with Objects.toString, so a null
		// value is stored as the text "null".
		setProjectID(Objects.toString(o));
		return true;
	}

	public boolean setParentProjectID(Object o)
	{
		setParentProjectID(Objects.toString(o));
		return true;
	}

	public boolean setProjectOwner(Object o)
	{
		return setProjectOwner(Objects.toString(o));
	}

	public boolean setName(Object o)
	{
		return setName(Objects.toString(o));
	}

	public boolean setPath(Object o)
	{
		return setPath(RvUtilFrom.toPath(o));
	}

	public boolean setDataFolder(Object o)
	{
		setDataFolder(Objects.toString(o));
		return true;
	}

	public boolean setCustomer(Object o)
	{
		return setCustomer(Objects.toString(o));
	}

	public boolean setProducer(Object o)
	{
		return setProducer(Objects.toString(o));
	}

	public boolean setProducerMail(Object o)
	{
		return setProducerMail(Objects.toString(o));
	}

	public boolean setSurveyDate(Object o)
	{
		return setSurveyDate(Objects.toString(o));
	}

	public boolean setSiteName(Object o)
	{
		return setSiteName(Objects.toString(o));
	}

	public boolean setSiteOwner(Object o)
	{
		return setSiteOwner(Objects.toString(o));
	}

	public boolean setSiteAreaName(Object o)
	{
		setSiteAreaName(Objects.toString(o));
		return true;
	}

	public boolean setSitePalier(Object o)
	{
		setSitePalier(Objects.toString(o));
		return true;
	}

	public boolean setSurveyorName(Object o)
	{
		return setSurveyorName(Objects.toString(o));
	}

	public boolean setCustomerMail(Object o)
	{
		return setCustomerMail(Objects.toString(o));
	}

	public boolean setStations(Object o)
	{
		// Counts that cannot be parsed become 0.
		return setStations(RvUtilFrom.toInt(o, 0));
	}

	public boolean setCountUHD(Object o)
	{
		return setCountUHD(RvUtilFrom.toInt(o, 0));
	}

	public boolean setTripodHeight(Object o)
	{
		// Converts with metre as the unit.
		return setTripodHeight(RvMeasurement.toMeasurement(o, UnitOfLength.METRE));
	}

	public boolean setProductionDate(Object o)
	{
		return setProductionDate(Objects.toString(o));
	}

	/**
	 * Returned by getProjectColor and the COLOR property; null until setColor is called.
	 */
	private Color m_color;

	public void setColor(Color color)
	{
		this.m_color = color;
	}

	@Deprecated
	public final void setPathAsString(String path)
	{
		// A null string reaches setPath, which throws NullPointerException with its explanatory
		// message.
		setPath(path == null ? null : Paths.get(path));
	}

	public final boolean setPath(@NotNull Path path)
	{
		Objects.requireNonNull(path, "Invalid project path (null).");
		m_path = path;
		return true;
	}

	@Override
	public boolean load(RvTask task, int dedicatedTaskProgression)
	{
		// Loads the DE and SIOC but not the site structure, which loadSS handles; m_bLoaded is set
		// once hydration returns.
		if (!isValid())
		{
			Rvlog.logger.error("couldn't load project " + getName());
			return false;
		}
		hydrate(false, true, true, task, dedicatedTaskProgression);
		m_bLoaded = true;
		return true;
	}

	@Override
	public boolean unload(@NotNull RvTask task)
	{
		// Selection in this project is cleared before the DE and SIOC data are released.
		RvSelectionManager.getCurrent().deselectAllElements(this);
		dehydrate(false, true, true, task);
		m_bLoaded = false;
		return true;
	}

	@Override
	public boolean isLoaded()
	{
		return m_bLoaded;
	}

	@Override
	public String getKey()
	{
		return m_projectKey;
	}

	@Override
	public String getProjectID()
	{
		return m_projectId;
	}

	@Override
	public final String name()
	{
		return m_name;
	}

	@Override
	public String getDisplayName()
	{
		// Falls back to the project name when no display name is set.
		return RvUtil.isNullOrEmpty(displayname) ? name() : displayname;
	}

	/**
	 * Only String values are stored; other types and null return false.
	 */
	public boolean setDisplayName(@Nullable Object displayName)
	{
		if (displayName instanceof String)
		{
			String s = (String) displayName;
			if (setDisplayName(s))
			{
				return true;
			}
		}
		return false;
	}

	public boolean setDisplayName(@Nullable String displayName)
	{
		displayname = displayName;
		return true;
	}

	@Override
	public String getProjectOwner()
	{
		return projectOwner;
	}

	@Override
	public String getSiteowner()
	{
		return siteowner;
	}

	@Override
	public String getSitename()
	{
		return sitename;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getSurveyDate()
	{
		return m_dateSurveyed;
	}

	@Override
	public Date getDateModified()
	{
		return m_dateModified;
	}

	@Override
	public boolean setDateModified(Date dateMod)
	{
		m_dateModified = dateMod;
		return true;
	}

	@Override
	protected boolean setDateCreated(Date date)
	{
		m_dateProduction = date;
		return true;
	}

	@Override
	public Date getDateCreated()
	{
		return getProductionDate();
	}

	@Override
	public String getModifiedOrigin()
	{
		return m_modifiedOrigin;
	}

	@Override
	public boolean setModifiedOrigin(@NotNull String modifiedOrigin)
	{
		m_modifiedOrigin = modifiedOrigin;
		return true;
	}

	@Override
	public String getSurveyorName()
	{
		return surveyorName;
	}

	@Override
	public int getStations()
	{
		return m_iCountStations;
	}

	@Override
	public int getCountUHD()
	{
		return m_iCountUHD;
	}

	@Override
	@NotNull
	public RvMeasurement<UnitOfLength> getTripodHeight()
	{
		return m_fTripodHeight;
	}

	@Override
	public String getCustomer()
	{
		return customer;
	}

	@Override
	public String getCustomerMail()
	{
		return customerMail;
	}

	@Override
	public String getProducer()
	{
		return producer;
	}

	@Override
	public String getProducerMail()
	{
		return producerMail;
	}

	@Override
	public Date getProductionDate()
	{
		return m_dateProduction;
	}

	@Override
	@NotNull
	public final Path getPath()
	{
		return m_path;
	}

	@Override
	@NotNull
	public String getDataFolderName()
	{
		return dataFolder;
	}

	@Override
	public String getSiteAreaName()
	{
		return siteAreaName;
	}

	@Override
	public String getSitePalier()
	{
		return sitePalier;
	}

	@Override
	public String getParentProjectID()
	{
		return parentProjectID;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public boolean isSubProject()
	{
		// Derived from the parent project ID: any non-empty ID makes this a sub-project.
		return !parentProjectID.equals("");
	}

	@Override
	public boolean isObfuscated()
	{
		return isObfuscated;
	}

	@Override
	public String getInitialKeyVersion()
	{
		return projectKeyInitialVersion;
	}

	@Override
	@Deprecated
	public void setNativeToCommonCS(IRvCoordinateSystem system)
	{
		setNativeToCommonCS(system, true);
	}

	/**
	 * Stores a new RvCoordinateSystem built from the given one and recompiles when asked.
	 */
	private void setNativeToCommonCS(@NotNull IRvCoordinateSystem system, boolean bCompile)
	{
		m_csNativeToCommon = new RvCoordinateSystem(system);
		if (bCompile)
		{
			compile(true);
		}
	}

	@Override
	public void setDataToNativeCS(IRvCoordinateSystem system)
	{
		setDataToNativeCS(system, true);
	}

	/**
	 * loadCoordinateSystems calls this without compiling and compiles once at the end.
	 */
	public void setDataToNativeCS(@NotNull IRvCoordinateSystem system, boolean bCompile)
	{
		m_csDataToNative = new RvCoordinateSystem(system);
		if (bCompile)
		{
			compile(true);
		}
	}

	@Override
	public Point3d common2Data(double x, double y, double z)
	{
		// Always returns a new point; without a data-to-common matrix the input coordinates come
		// back unchanged.
		Point3d pointInDataSyst = new Point3d(x, y, z);
		if (!matrixDataToCommonExists())
		{
			return pointInDataSyst;
		}
		m_matCommonToData.transform(pointInDataSyst);
		return pointInDataSyst;
	}

	@Override
	public Point3d data2Common(double x, double y, double z)
	{
		Point3d ptData = new Point3d(x, y, z);
		if (!matrixDataToCommonExists())
		{
			return ptData;
		}
		m_matDataToCommon.transform(ptData);
		return ptData;
	}

	@Override
	public Vector3d common2Data_Vector(double x, double y, double z)
	{
		Vector3d vInDataSyst = new Vector3d(x, y, z);
		if (!matrixDataToCommonExists())
		{
			return vInDataSyst;
		}
		m_matCommonToData.transform(vInDataSyst);
		return vInDataSyst;
	}

	@Override
	public Vector3d data2Common_Vector(double x, double y, double z)
	{
		Vector3d vInCommonSyst = new Vector3d(x, y, z);
		if (!matrixDataToCommonExists())
		{
			return vInCommonSyst;
		}
		m_matDataToCommon.transform(vInCommonSyst);
		return vInCommonSyst;
	}

	/**
	 * No launch variables are substituted for this project type: the given String is returned unchanged.
	 *
	 * @param strOrig
	 *            the given String.
	 * @return the given String.
	 */
	@Override
	public String solveVariablesFromLaunch(String strOrig)
	{
		String strModifiable = strOrig;

		return strModifiable;
	}

	/**
	 * Starts from motor-to-real for the real variant, or identity otherwise, then multiplies by
	 * the system's common-to-inner matrix when it has one.
	 */
	private Mat4d calculateMatCommon2system(IRvCoordinateSystem cs, boolean bOutputInRealSystem)
	{
		Mat4d matCommonToInner = cs != null ? cs.getCommonToInner() : null;

		Mat4d mtx = new Mat4d(bOutputInRealSystem ? RvTransformations.getMatMotor2Real() : RvMatrixTransformation.getIdentity4dByRef());
		if (matCommonToInner != null)
		{
			mtx.mul(matCommonToInner);
		}

		return mtx;
	}

	/**
	 * For every system, native-to-common included, stores the common-to-system matrix and its
	 * inverse in both real and plain form. Keys are system names, so a later system with the same
	 * name overwrites an earlier one.
	 */
	private void calcCoordinateSystemTable()
	{
		m_mapMatricesCommonToSystemReal.clear();
		m_mapMatricesSystemRealToCommon.clear();
		m_mapMatricesCommonToSystem.clear();
		m_mapMatricesSystemToCommon.clear();

		Mat4d mtx, mtxInv;
		for (IRvCoordinateSystem cs : getCoordinateSystems(true))
		{
			mtx = calculateMatCommon2system(cs, true);
			m_mapMatricesCommonToSystemReal.put(cs.getSystemName(), mtx);

			mtxInv = new Mat4d(mtx);
			mtxInv.invert();
			m_mapMatricesSystemRealToCommon.put(cs.getSystemName(), mtxInv);

			mtx = calculateMatCommon2system(cs, false);
			m_mapMatricesCommonToSystem.put(cs.getSystemName(), mtx);

			mtxInv = new Mat4d(mtx);
			mtxInv.invert();
			m_mapMatricesSystemToCommon.put(cs.getSystemName(), mtxInv);
		}
	}

	/**
	 * The order is native-to-common when requested, then data-to-native, then the local systems.
	 */
	protected List<IRvCoordinateSystem> getCoordinateSystems(boolean bWithCommon)
	{
		List<IRvCoordinateSystem> allSystems = new ArrayList<>();
		if (bWithCommon)
		{
			allSystems.add(getNativeToCommonCS());
		}
		allSystems.add(getCoordinateSystemDataToNative());
		List<IRvCoordinateSystem> systems = getCommonToLocalCoordinateSystems();
		if (systems != null)
		{
			allSystems.addAll(systems);
		}
		return allSystems;
	}

	/**
	 * Adds data-to-native and the local systems but never native-to-common; with bAvoidDuplicates
	 * each one goes through the project manager's duplicate check.
	 */
	public void addProjectCoordinateSystemsToList(boolean bAvoidDuplicates, List<IRvCoordinateSystem> listFull)
	{
		List<IRvCoordinateSystem> vProjectCS = getCoordinateSystems(false);
		// here we are sure elements were created with the same Project (this) so no need to iterate through their project
		if (!isNullOrEmpty(vProjectCS))
		{
			if (bAvoidDuplicates)
			{
				for (IRvCoordinateSystem cs : vProjectCS)
				{
					RvProjectManager.addAvoidingDuplication(listFull, cs);
				}

			}
			else
			{
				listFull.addAll(vProjectCS);
			}
		}
	}

	/**
	 * Returns the first coordinate system of this project, or null if there is none.
	 */
	public IRvCoordinateSystem getFirstSystem()
	{
		// Normally the data-to-native system, since it comes first in getCoordinateSystems(false).
		List<IRvCoordinateSystem> listProjCS = new ArrayList<>();
		addProjectCoordinateSystemsToList(true, listProjCS);

		IRvCoordinateSystem csCur = null;
		if (!RvUtil.isNullOrEmpty(listProjCS))
		{
			csCur = listProjCS.get(0);
		}

		return csCur;
	}

	@Override
	public Mat4d getMatCommonToSystem(String name, boolean bOutputInRealSystem)
	{
		return bOutputInRealSystem ? m_mapMatricesCommonToSystemReal.get(name) : m_mapMatricesCommonToSystem.get(name);
	}

	@Override
	public Mat4d getMatSystemToCommon(String name, boolean bInputInRealSystem)
	{
		return bInputInRealSystem ? m_mapMatricesSystemRealToCommon.get(name) : m_mapMatricesSystemToCommon.get(name);
	}

	public boolean hasOctree()
	{
		RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
		if (campaign == null)
		{
			return false;
		}
		else if (!campaign.hasOctree())
		{
			return false;
		}
		return true;
	}

	public RvOctreeSerializer<RvPointCloudOctree> getSerializer()
	{
		RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
		return campaign.getSerializer();
	}

	public File getConfFile()
	{
		// E.g. path /proj with data folder DATA gives /proj/DATA/project.conf.
		return getPath().resolve(getDataFolderName()).resolve("project.conf").toFile();
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String printType()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setName(String sName, boolean bInformWorld)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLocked()
	{
		// Locked whenever the app is not in editor mode, including when no app state exists.
		return !RvAppState.ifCurrent(RvAppState::getEditorMode, false);
	}

	@Override
	public String getCreatorName()
	{
		return getProducer();
	}

	@Override
	@Nullable
	protected RvMetadataSet getMetadataSet()
	{
		return null;
	}

	@Override
	public void addMetadata(String sKey, Object value, boolean bFireEvent)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected HyperPath getHyperlink()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public RvDENode getParent()
	{
		return null;
	}

	@Override
	public boolean setParent(RvDENode node)
	{
		return false;
	}

	@Override
	public long id()
	{
		return 0;
	}

	@Override
	public final String createProjectID(ProjectType projectType)
	{
		// A null type gives an empty ID. The layout is type_name_owner_ followed directly by the
		// producer (width 4), the ddMMyy date and the station count. For example, key K, name
		// SiteA, owner Owner, producer ABCD, date 05/03/2024 and 5 stations give
		// K_SiteA_Owner_ABCD0503245 when cleanAndFormat leaves these values unchanged.
		if (projectType == null)
		{
			return "";
		}

		Date projectDate = getProductionDate();
		if (RvUtil.isNullOrEmpty(projectDate))
		{
			Rvlog.logger.warn(MessageFormat.format("project {0} did not have a production date. setting to now.", getName()));
			projectDate = new Date();
		}
		String projectDateStr = RvUtilDate.getDateTimeString(projectDate, "ddMMyy");
		String prod = RvUtil.cleanAndFormat(getProducer(), 4);

		// <type>_<name>_<owner>_<producer><date><stations>
		StringBuilder builder = new StringBuilder();
		builder.append(projectType.key());
		builder.append("_");
		builder.append(RvUtil.cleanAndFormat(getName(), 20));
		builder.append("_");
		builder.append(RvUtil.cleanAndFormat(getProjectOwner(), 20));
		builder.append("_");
		builder.append(prod);
		builder.append(projectDateStr);
		builder.append(RvUtil.cleanAndFormat(Objects.toString(getStations()), 20));
		return builder.toString();
	}

	@Override
	protected boolean addChild(RvDENode rvDENode)
	{
		return false;
	}

	@Override
	protected boolean removeChild(RvDENode nodeChild)
	{
		// Children live on the site-structure node that has the project's name; when there is no
		// such node nothing is removed.
		RvSiteStructureNode nodeProject = getRelatedSiteStructure().getNodeByName(m_name);
		if (nodeProject != null)
		{
			return nodeProject.removeChild_DUM(nodeChild);
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean publish(@NotNull RvTask task)
	{
		// step 1
		if (!m_siteStructure.batchConvertNodes(task))
		{
			// now all errors are converted eagerly.
			return false;
		}
		// step 2
		boolean bSuccess = m_siteStructure.batchPublishNodes(task);
		// Station and UHD counts are refreshed even when publishing failed.
		postPublish();

		// save or delete the site-structure file
		try
		{
			// The structure file is first saved with false, and a failed save ends with false.
			// After a successful publish the file saved with true is deleted; after a failed one
			// it is saved with true.
			if (!saveSiteStructureFile(false, task.getNotif()))
			{
				// message should be stored in the RvTask
				return false;
			}
			else if (bSuccess)
			{
				deleteSiteStructureFile(true);
			}
			else
			{
				saveSiteStructureFile(true, task.getNotif());
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			// An IOException is logged and reported, but the method still returns true.
			task.getNotif().addError(e.getMessage());
		}

		RvSelectionManager.getCurrent().refreshPM();
		return true;
	}

	private void postPublish()
	{
		// Stations are the locators counted without UHD, and UHD is the difference from the full
		// list, e.g. 12 in total and 10 plain gives 2.
		int numStations = getSiteStructure().allLocatorsFlatList(false).size();
		setStations(numStations);

		int numUHD = getSiteStructure().allLocatorsFlatList(true).size() - numStations;
		setCountUHD(numUHD);
	}

	@Nullable
	public Path getWorkspaceFolder(boolean bUserDE, @NotNull Path pathRelative)
	{
		// An empty relative path gives null. User-DE folders resolve under the DE directory, or
		// give null when it is unset; the others resolve under the data folder.
		if (RvUtil.isNullOrEmpty(pathRelative))
		{
			return null;
		}

		if (bUserDE)
		{
			return RvUtil.defaultIfNull(getDEDirectory(), dir -> Paths.get(dir).resolve(pathRelative), null);
		}

		return getFullPathToDataFolder().resolve(pathRelative);
	}

	/** Find the best place to create a file for given locator */
	public Path generateProjectDirForLoc(PublicationStatus eStatus)
	{
		// Raw locators go to the BRUTS sub-folder of the data folder, DE locators and patches to
		// sub-folders of the DE directory, and anything else to the data folder itself.
		switch (eStatus)
		{
			case LOC_RAW: // We're currently storing this Locator in BRUTS folder
				return getWorkspaceFolder(false, RvVirtualStationBuilder.BRUTS_SUBDIR);

			case DE: // We can only find this locator in the overlay folder
				return getWorkspaceFolder(true, RvVirtualStationBuilder.VIRTUAL_SUBDIR);

			case PATCH: // DE is where patches are stored just as overlays are...
				return getWorkspaceFolder(true, RvDemolisher.PATCH_SUBDIR);

			default:
				// otherwise, the main data directory:
				return getFullPathToDataFolder();
		}
	}

	/**
	 * Project Data Directory where loading/saving/place directories are located (DATA_DIR)
	 *
	 * @param bWorkspace
	 *            : Indicate to the workspace (TMP folders) or to the normal folders (Original files).
	 */
	@Override
	@NotNull
	public Path getProjectDataDir(boolean bWorkspace)
	{
		// The workspace is the BRUTS sub-folder, the same folder used for raw locators.
		Path path = getFullPathToDataFolder();
		if (!bWorkspace)
		{
			return path;
		}

		return path.resolve(RvVirtualStationBuilder.BRUTS_SUBDIR);
	}

	private ImporterCSV m_csvImporter;

	/**
	 * Synchronized, so concurrent callers share the one importer created on first use.
	 */
	public synchronized RvInterface getOrCreateCSVImporter()
	{
		if (m_csvImporter == null)
		{
			m_csvImporter = new LocatorImporterCSV(this);
		}
		return m_csvImporter;
	}

	public boolean deleteStation(@NotNull RvSiteStructurePov povNode, boolean bInformWorld)
	{
		// Every step runs even after a failure, because results are combined with &=; the result
		// is true only if all steps succeed.
		boolean bSuccess = true;

		RvLocator loc = povNode.locator();
		if (loc == null)
		{
			return false;
		}

		// locators to delete
		List<RvLocator> vLocs = RvUtil.listOf(loc);

		// delete from DE
		bSuccess &= deleteStationsFromDE(vLocs);

		// delete from disk
		if (!loc.isIncomplete())
		{
			// Incomplete locators skip disk deletion.
			bSuccess &= deleteStationsFromDisk(vLocs);
		}

		// delete the tree node
		bSuccess &= !deleteStationFromStructure(povNode, bInformWorld).isEmpty();
		return bSuccess;
	}

	/**
	 * removes the given Locator from this project's Development Environment Database.
	 *
	 * @param vLocs
	 *            the locator to be removed.
	 * @return false if there is no DE database, true otherwise.
	 */
	public boolean deleteStationsFromDE(RvLocator... vLocs)
	{
		return deleteStationsFromDE(RvUtil.listOf(vLocs));
	}

	/**
	 * Returns false only when there is no database manager; the outcome of each row removal is not
	 * checked.
	 */
	private boolean deleteStationsFromDE(List<RvLocator> vLocs)
	{
		RvDE relatedDE = getDE();
		IRvDatabaseManager dbMan = relatedDE != null ? relatedDE.databaseManager() : null;
		if (dbMan == null)
		{
			return false;
		}
		for (RvLocator locToDel : vLocs)
		{
			dbMan.removeVirtualLocatorFromDB(locToDel, locToDel.getRelatedProject());
		}
		return true;
	}

	/**
	 * @param vLocs
	 * @return true if all files were successfully deleted from disk (vacuously true if no file exists for any given Locator)
	 */
	public boolean deleteStationsFromDisk(RvLocator... vLocs)
	{
		return deleteStationsFromDisk(RvUtil.listOf(vLocs));
	}

	private boolean deleteStationsFromDisk(List<RvLocator> vLocs)
	{
		boolean bSuccess = true;
		for (RvLocator locToDel : vLocs)
		{
			bSuccess &= locToDel.deleteSelfFromDisk();
		}
		return bSuccess;
	}

	/**
	 * Returns the removed locators. Without a structure the locator is returned as though removed.
	 * Otherwise the removal must yield exactly this locator, and any other result is logged and
	 * replaced by an empty list, which deleteStation counts as a failure.
	 */
	private List<RvLocator> deleteStationFromStructure(RvSiteStructurePov nodePOV, boolean bInformWorld)
	{
		RvLocator loc = nodePOV.locator();
		List<RvLocator> vLocs = new ArrayList<>();
		if (loc == null)
		{
			return vLocs;
		}
		RvSiteStructure siteStructure = nodePOV.structure();
		if (siteStructure == null)
		{
			vLocs.add(loc);
		}
		else
		{
			vLocs = siteStructure.removeNode(nodePOV, NullNotification.NULL, bInformWorld);
			if (vLocs.size() != 1 || vLocs.get(0) != loc)
			{

				Rvlog.logger.error("DELETE_LOCATOR failed?");
				vLocs.clear();
			}
		}

		return vLocs;
	}

	// *******************************
	// overlay & projections management

	public LocatorSourceDescriptor describeSource(RvLocator locator, LocImageType type)
	{
		// No source description is given at this level; always null.
		return null;
	}

	public StreamDescriptor describe(@NotNull RvSiteMap level, boolean bMiniature)
	{
		return level.describe(bMiniature);
	}

	@Nullable
	public Dimension getFullFloorDimensions(@Nullable Path pathMapImage)
	{
		if (pathMapImage == null)
		{
			return null;
		}

		return RvUtilImage.getImageSize(pathMapImage.toFile());
	}

	@Override
	public StreamResource obtain(@NotNull ResourceManager manager, @NotNull Path key, Object... params)
	{
		Path pathAbs;
		Path pathRel = key;

		if (!isNullOrEmpty(params))
		{
			Rvlog.logger.warn("unused params while getting project resource (%s) : %s", pathRel, params);
		}

		// Absolute keys are used as they are, and relative keys resolve under the data folder;
		// extra params are only logged.
		if (pathRel.isAbsolute())
		{
			pathAbs = pathRel;
		}
		else
		{
			pathAbs = getFullPathToDataFolder().resolve(pathRel);
		}

		return StreamResource.Source.GENERIC.obtain(manager, pathAbs, params);
	}

	/**
	 * This overload never changes the date and returns false; setDateModified(Date) is the one
	 * that stores it.
	 */
	@Override
	public boolean setDateModified(Date date, boolean bInformWorld)
	{
		return false;
	}

	public boolean saveLaunchFile()
	{
		return false;
	}

	/**
	 * Makes an html file
	 *
	 * @see RvCreateProjectHTML
	 */
	public void createHTML()
	{
		m_html.createHTML();
	}

	/**
	 * @param pathFolder
	 *            : Path of an EMPTY folder. If missing, it will be created.
	 * @param clzProj
	 *            : Project Type
	 */
	@Nullable
	public static <T extends RvProject> T createNewProject(@Nullable Path pathFolder, @NotNull Class<T> clzProj, @NotNull Path pathTemplate)
	{
		// Each step must succeed: an empty or newly created folder, the template unzipped into it,
		// and a bare project built by reflection. Any failure returns null, and the folder name
		// becomes the project name.
		if (!RvUtilFile.ensureEmptyDirectory(pathFolder, true))
		{
			return null;
		}

		if (!unZipEmptyProject(pathFolder, pathTemplate))
		{
			return null;
		}

		String name = pathFolder.getFileName().toString();
		T projectBare = createBarebones(name, pathFolder, clzProj);
		if (projectBare == null)
		{
			return null;
		}

		// The base writeProject only logs and returns false, and its result is not checked here.
		projectBare.writeProject();
		return projectBare;
	}

	/**
	 * The way project is saved depends on the project type; subclasses define it.
	 */
	public boolean writeProject()
	{
		Rvlog.logger.error("Didn't define writeProject " + name());
		return false;
	}

	@Nullable
	public static <T extends RvProject> T createBarebones(@NotNull String name, @NotNull Path folder, @Nullable Class<T> clzProj)
	{
		// Requires a (String, Path) constructor. The new project gets a MY_SURVEY ID, editing
		// enabled, the current time as modified date and today's production date. Exceptions are
		// logged, and if one happens after construction the partly set-up project is still
		// returned.
		if (clzProj == null)
		{
			return null;
		}

		T projectBare = null;
		try
		{
			Constructor<T> cons = clzProj.getDeclaredConstructor(String.class, Path.class);
			projectBare = cons.newInstance(name, folder);

			String sID = projectBare.createProjectID(ProjectType.MY_SURVEY);
			Rvlog.logger.info("Generated a new project ID: " + sID);
			projectBare.setProjectID(sID);

			projectBare.setEditable(EditableState.ENABLED);
			projectBare.setDateModified(new Date());
			projectBare.setProductionDate(RvUtilDate.getDateShortNoHoursFR());
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return projectBare;
	}

	/**
	 * Creates an empty (base) RvProject files composition at the given targetPath, using a ZIP template
	 *
	 * @param targetPath
	 *            : destination RvProjet Path
	 * @param pathTemplate
	 *            : ZIP template path inside the application package
	 */
	protected static boolean unZipEmptyProject(@NotNull Path targetPath, @NotNull Path pathTemplate)
	{
		// Template entries are resolved under targetPath, directories are created when absent and
		// files are overwritten. A file that fails to copy is logged and the next entry follows;
		// only IO errors on the zip stream itself return false.
		try (ZipInputStream template = new ZipInputStream(StreamResource.read(StreamResource.Source.APP_PACKAGE, pathTemplate)))
		{
			ZipEntry ze = template.getNextEntry();
			while (ze != null)
			{
				String entryName = ze.getName();
				Path destPath = targetPath.resolve(entryName);
				if (ze.isDirectory())
				{
					if (!destPath.toFile().exists())
					{
						if (!RvUtilFile.ensureEmptyDirectory(destPath, false)) // Create the directory out of each subdirectory of this target directory.
						{
							Rvlog.logger.error(destPath + " could not be emptied while unzipping!");
						}
					}
				}
				else
				{
					File file = destPath.toFile();
					RvUtilFile.ensureEmptyFile(file); // Ensure parent folder existence
					try (FileOutputStream fileOutputStream = new FileOutputStream(file, false))
					{
						// Copies only the current entry, since the zip stream ends each entry's
						// data at its boundary.
						IOUtils.copy(template, fileOutputStream);
					}
					catch (Exception e)
					{
						Rvlog.logger.error(Rvlog.toString(e));
					}
				}
				ze = template.getNextEntry();
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("unZipEmptyProject - Error during unzip project template");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/** Tells if the project can be a data source, and then if it can write locatorIds */
	public boolean isLocatorDataSource()
	{
		return false;
	}

	public int saveLocIdList()
	{
		// Writes every locator of the operational root to locatorIds.txt in the spatial-index
		// folder and returns what RvLocatorHelper reports.
		File file = getSpatialIndexRootFolder().resolve("locatorIds.txt").toFile();
		List<RvLocator> vLocs = m_siteStructure.operationalRoot().allLocatorsFlatList();
		return RvLocatorHelper.writeLocatorIds(vLocs, file, true, null);
	}

	/**
	 * When called, clears the point cloud cache to reload it from the current version.
	 * @return true if the reload was successful.
	 */
	public boolean reloadPointCloud()
	{
		RvAppState as = RvAppState.getCurrent();
		// An app state is needed for the progress notification; without one the method returns
		// false.
		if (as == null)
		{
			return false;
		}
		RvNotificationsManager notifManager = as.getNotificationManager();
		RvTask task = new RvTask();

		String tr = RvTranslation.getString("RvProject.loadingPointCloud");
		IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(tr, 0);
		notif.setTitle(tr);
		task.setNotif(notif);
		boolean bSuccess = reloadSIOC(task);
		if (bSuccess)
		{
			// On success the projects-loaded event is queued on the Swing event thread and sent
			// after a 500 ms pause. The task is marked done whether or not the reload worked.
			RvProjectManager manProj = RvProjectManager.getCurrent();
			// Delay the event so that listeners are notified once loading has ended.
			SwingUtilities.invokeLater(() ->
				{
					try
					{
						Thread.sleep(500);
						manProj.fireEventProjectsLoaded(null, true, true, true);
					}
					catch (Exception e)
					{
						Rvlog.logger.error(Rvlog.toString(e));
					}
				});
		}
		task.done();
		return bSuccess;
	}

	// ----------------------------------------------------------------------------------------------------
	// Click on project
	// ----------------------------------------------------------------------------------------------------

	@Override
	public Object invoke(String name, String... params)
	{
		// Unknown names give an empty string. getAttribute forwards its parameters as a new call,
		// e.g. invoke("getAttribute", "type") becomes invoke("type") and returns Project.
		switch (name)
		{
			case "name":
			case "getName":
			case "getTranslatedName":
			case "getGroupName":
				return name();
			case "comments":
				return getComments();
			case "type":
				return type();
			case "contextDependentType":
				return contextDependentType();
			case "getAttributeString":
			case "getAttribute":
				if (params.length > 0)
				{
					return invoke(params);
				}
				return "";
			case "dateCreationString":
				// Dates use the pattern YYYY/MM/DD when no pattern is given.
				return getDateCreatedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
			case "dateLastModifiedString":
				return getDateModifiedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
			case "userName":
				return name();
			default:
				return "";
		}
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		// The generic context menu uses the project menu without a header or a site node.
		List<IRvMenuItem> vEntries = getProjectContextualMenu(false, null);

		int iNum = vEntries.size();
		// Separator is added only if any item is already present
		if (iNum != vEntries.size())
		{
			vEntries.add(new Separator());
		}

		return vEntries;
	}

	public List<IRvMenuItem> getProjectContextualMenu(boolean withHeader, RvSiteStructureNode siteNode)
	{
		List<IRvMenuItem> vEntries = new ArrayList<>();

		RvProjectManager projectManager = RvProjectManager.getCurrent();

		// The count is taken before the header, so a header or any later entry leads to a closing
		// separator.
		int iNum = vEntries.size();
		if (withHeader)
		{
			addHeaderEntry(vEntries);
		}

		// An invalid project and restricted access each produce a single disabled item and nothing
		// else.
		if (!isValid())
		{
			RvMenuItem menuItem = new RvMenuItem("ContextualMenuManager.accessImpossible", null);
			menuItem.disable();
			vEntries.add(menuItem);

			return vEntries;
		}

		// Si le projet est sous accréditation et si cet utilisateur n'a pas accès
		boolean restrictedAccess = isRestrictedAccess();
		if (restrictedAccess)
		{
			RvMenuItem menuItem = new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			vEntries.add(menuItem);
			menuItem.disable();

			return vEntries;
		}

		// Entry order: set active, unload, reload, octree reload, editor entries, load, then
		// plugin entries.
		addActiveEntry(vEntries, projectManager);
		addUnloadEntry(vEntries, projectManager);
		addReloadEntry(vEntries);
		RvPointCloudOctree.addEntryReload(vEntries, this);
		addGeneratorEntries(siteNode, vEntries, projectManager, getAppState());
		addLoadEntry(vEntries, projectManager);
		getAppState().getPluginManager().appendContextualMenu(this, vEntries);

		if (iNum != vEntries.size())
		{
			vEntries.add(new Separator());
		}
		return vEntries;
	}

	protected void addActiveEntry(List<IRvMenuItem> contextualMenuItems, RvProjectManager projectManager)
	{
		// The active project gets neither a set-active entry nor its separator.
		if (RvSelectionManager.getActiveProject() == this)
		{
			return;
		}

		String itemText = "ContextualMenuManager.ttc.setActiveProject";
		IRvMenuItem menuItem = new RvMenuItem(itemText, true, "icons/contextmenu/check.png", () -> projectManager.setActiveProject(this, null, 0, true));

		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());

	}

	/**
	 * Adds a menu item to start loading a project.
	 */
	protected void addLoadEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager)
	{
		// Loaded projects get no load entry; loading goes through the project manager's
		// reloadProject.
		if (isLoaded())
		{
			return;
		}

		String itemText = "Project.ttc.load";
		IRvMenuItem menuItem = new RvMenuItem(itemText, true, "icons/contextmenu/loadProject", () -> projectManager.reloadProject(this, null, 0, true));
		vEntries.add(menuItem);
	}

	protected void addUnloadEntry(List<IRvMenuItem> contextualMenuItems, RvProjectManager projectManager)
	{
		// Case of projects that do a preloadDE
		if (!isLoaded())
		{
			return;
		}

		// Neither the active project nor the main project can be unloaded from this menu.
		if (RvSelectionManager.getActiveProject() == this)
		{
			return;
		}

		if (this == RvProjectManager.getCurrent().getMainProject(RvProject.class))
		{
			return;
		}

		String itemText = "Project.ttc.unload";
		IRvMenuItem menuItem = new RvMenuItem(itemText, true, "icons/contextmenu/unloadProject", () -> projectManager.unloadProject(this, true, RvTask.NULL()));
		contextualMenuItems.add(menuItem);
	}

	/**
	 * Adds a "Save {projectName} site structure" option to the contextual menu.
	 *
	 * @param vEntries
	 *            the list of the menu items.
	 * @param projectManager
	 */
	private void addSaveEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager)
	{
		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerSaveSiteStructure");
		IRvMenuItem menuItem = new RvMenuItem(tText, false, "icons/toolbar/managerSave", () -> projectManager.saveSiteTask(this, tText));
		vEntries.add(menuItem);
	}

// ----------------------------------------------------------------------------------------------------
// Level
// ----------------------------------------------------------------------------------------------------

	/**
	 * adds a menu entry to appState's contextual menu, that triggers the interface that allows importing multiple UHD locators, via a .CSV file.
	 *
	 * @param vEntries
	 *            the list of contextual menu entries.
	 * @param appState
	 *            the appstate.
	 */
	private void addImportMultipleUHDEntry(List<IRvMenuItem> vEntries, RvAppState appState)
	{
		RvTranslation itemText = new RvTranslation("Project.CSVImporter.contextMenuEntry");
		String iconPath = "icons/toolbar/managerImportCSV";
		RvInterface importer = this.getOrCreateCSVImporter();
		IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath, () -> appState.showInterface(importer));
		vEntries.add(menuItem);
	}

	/**
	 * add the Publish project action in the contextual menu.
	 *
	 * @param vEntries
	 *            the list of the menu items.
	 * @param projectManager
	 */
	private void addPublishEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager)
	{
		// Publishing runs on a new thread started from the menu action, not on the thread that
		// handles the click.
		Runnable r = () -> projectManager.publishTask(this);

		RvTranslation tText = new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH");
		IRvMenuItem menuItem = new RvMenuItem(tText, false, "icons/toolbar/managerImportFolder", (new Thread(r))::start);
		vEntries.add(menuItem);
	}

	private void addGeneratorEntries(RvSiteStructureNode siteNode, List<IRvMenuItem> vEntries, RvProjectManager projectManager, RvAppState appState)
	{
		// These entries appear only in editor mode and only for a loaded project.
		if (!appState.getEditorMode() || !isLoaded())
		{
			return;
		}
		addImportMultipleUHDEntry(vEntries, appState);
		addNewLevelEntry(vEntries, siteNode);

		addSaveEntry(vEntries, projectManager);

		addPublishEntry(vEntries, projectManager);

		// add a toggle DND
		addToggleDND(vEntries);
	}

	/**
	 * add a header entry that is a title to the menu.
	 *
	 * @param contextualMenuItems
	 *            the list of the menu entries.
	 */
	protected void addHeaderEntry(List<IRvMenuItem> contextualMenuItems)
	{
		IRvMenuItem menuItem = new RvMenuTitleItem(new RvNonTranslation(getName()));
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Adds a menu item to reload this SiteStructure.
	 *
	 * @param contextualMenuItems
	 *            the list of the menu items.
	 */
	protected void addReloadEntry(List<IRvMenuItem> contextualMenuItems)
	{
		// Shown in editor mode or when the MSCREATOR feature is available.
		if (!RvAppState.ifCurrent(RvAppState::getEditorMode, false) && !Feature.MSCREATOR.isAvailable())
		{
			return;
		}

		Runnable r = () -> RvSiteStructureNode.reloadSiteStructureFile(this);
		String itemText = "ContextualMenuManager.ttc.reloadSiteStructure";
		RvMenuItem menuItem = new RvMenuItem(new RvTranslation(itemText), "icons/toolbar/refresh_structure.png", r);
		contextualMenuItems.add(menuItem);
	}

	/**
	 * adds a menu item to toggle "drag n drop"
	 *
	 * @param vEntries
	 *            the list of the menu items.
	 */
	private static void addToggleDND(List<IRvMenuItem> vEntries)
	{
		// The toggle reads and writes the ortho panel's drag-and-drop flag.
		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerToggleDND");
		Consumer<Boolean> whatToDoWhenToggled = (Boolean bNewValue) -> RvPanelOrtho.toggleDND(bNewValue);
		Supplier<Boolean> howToGetCurrentStatus = () -> RvPanelOrtho.getToggleDND();
		IRvMenuItem menuItem = Toggle.createToggle(tText, tText, whatToDoWhenToggled, howToGetCurrentStatus);
		vEntries.add(menuItem);
	}

	/**
	 * add the new level adding option in the menu.
	 *
	 * @param contextualMenuItems
	 *            the list of the menu items.
	 * @param siteNode
	 *            the SiteStructure node.
	 */
	public static void addNewLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode)
	{
		// Needs a site node and editor mode; otherwise no entry is added.
		if (siteNode == null)
		{
			return;
		}

		if (!RvAppState.ifCurrent(RvAppState::getEditorMode, false))
		{
			return;
		}

		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyLevel");
		IRvMenuItem menuEntry = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> siteNode.addNewNodeLevel(true));
		contextualMenuItems.add(menuEntry);
	}

	/**
	 * Makes the String done from the current project.
	 *
	 * @param str
	 *            the initial string.
	 * @return String
	 */
	public String addNameSuffix(String str)
	{
		// E.g. Export with project SiteA gives "Export - SiteA"; a null or empty name leaves the
		// text unchanged.
		String resStr = str;
		String projectName = name() != null ? name() : "";

		if (!projectName.equals(""))
		{
			resStr += " - " + projectName;
		}

		return resStr;
	}

	@NotNull
	public static RvProject createFrom(@NotNull Path pathProj)
	{
		// The constructor loads the access configuration; hydrate then initializes with a default
		// configuration and loads only the site structure.
		RvProject proj = new RvProject(null, pathProj);
		proj.hydrate(null, new RvConfiguration());
		return proj;
	}

	/**
	 * For purposes of unit testing
	 */
	@NotNull
	public static RvProject createFrom(@NotNull Path pathProj, @NotNull Path pathDE)
	{
		RvProject proj = new RvProject(null, pathProj);
		// The user root is set before initialize, which keeps it because no configuration is
		// passed; the DE lives in the DE sub-folder and no database is configured.
		proj.setUserRootDirectory(pathDE);
		proj.initialize("DE", null, null, null, null);
		proj.hydrate(true, false, false, null, 0);
		return proj;
	}

	public static String addNameSuffix(final String str, RvProject project)
	{
		return project != null ? project.addNameSuffix(str) : str;
	}

	/**
	 * Creates the {@link ImageResource} for the base or miniature map of the project
	 *
	 * @param bUseMiniature
	 *            :
	 *            <ul>
	 *            <li/>true = load/create a miniature for the image map</li>
	 *            <li/>false = load the base image map</li>
	 *            </ul>
	 * @return Returns A {@link Resource} attached to an {@link ImageResource}.
	 */
	public ImageResource computeSiteMapResource(RvSiteMap rvSiteMap, boolean bUseMiniature)
	{
		// A null map gives the error image instead of null.
		if (rvSiteMap == null)
		{
			return ImageResource.GetError();
		}

		StreamDescriptor<?> source = rvSiteMap.describe(bUseMiniature);
		return ResourceManager.DEFAULT.getImage(source);
	}

	/**
	 * Not implemented for this project type.
	 */
	public DataSource<RvMapGeoRef, BufferedImage> createSource(@NotNull RvMapGeoRef geo)
	{
		// Always throws; this project type provides no geo-referenced map source.
		throw new RvUtilExceptions.NotImplementedException("TODO");
	}

	/**
	 * @return the image source of the given locator, independent of the project.
	 */
	@Nullable
	public StreamSource<LocImageType> createSource(@NotNull RvLocator loc)
	{
		return loc.createSourceSansProject();
	}

	public String readWarnConf(String fileName)
	{
		// Reads the named file through the default resource manager with this project as the
		// source; returns null when it does not exist.
		StringDescriptor mySource = StringDescriptor.create(this, Paths.get(fileName));

		Resource<String> s = ResourceManager.DEFAULT.getString(mySource);
		if (s.exists())
		{
			return s.tryToLoadNow();
		}
		return null;
	}

	// ----------------------------------------------------------------------------------------------------

	public record CoordinateSystemSet(List<IRvCoordinateSystem> list, String nameDefaultCS)
	{
	}
}
