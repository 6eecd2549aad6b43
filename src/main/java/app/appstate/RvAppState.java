package app.appstate;

import app.RvInterface;
import app.annotation.RvAnnotationStructure;
import app.de.RvDE;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.de.RvDEElement;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import clash.RvClashManager;

import deviation.RvElementDeviationOverlayContributor;

import io.project.IRvProject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import lorranix.RvGPUManListener;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.misc.RvSnapshotItem;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import org.jogamp.java3d.GraphicsConfigTemplate3D;

import plugin.PluginManager;

import pov.RvLocator;
import pov.RvPov;

import preferences.Quality;

import properties.PM_RvDEItemGroup;

import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.TextureResource;

import subscriptions.CollaborativeSystemManager;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import tasks.RvTask;

import trajectories.TrajectoryBrowser;
import trajectories.TrajectoryData;

import tuples.Col3f;
import tuples.Points;

import ui.edition.RvManipulator;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.cursor.RvCursor3D;
import util.cursor.RvCursorAnnotation;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvParamDraw2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.picking.IRvPointQualityFilter;

import view.gen.IEventConsumer;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.gen.RvPhotoPanel;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

import app.RvApplication;

/**
 * State of the running application: the current instance, its panels, listeners, event
 * consumers and display settings. The application kind (GUI, editor, headless) is a subclass,
 * which handles the operations sent through {@link #processChangeInApplication}.
 */
public abstract class RvAppState implements IEventConsumer, RvPanelListener
{
	/** kind of frame a panel shows */
	public enum FrameType { ALL, EXPLORE, GROUP_BROWSER, POV, TOP_VIEW, VIEW3D, UNKNOWN }

	/** display status of an element */
	public enum ElementStatus { UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED }

	/** operations handled by the application */
	public enum OperationType
	{
		APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, BEFORE_CLOSE_POV_WINDOW, BEFORE_DELETE_ITEMS,
		BEFORE_DELETE_ITEM_GROUP, BEFORE_DELETE_VERTEX, BEFORE_EXIT, CHANGE_LOCATOR_IN_CURRENT_WINDOW,
		CLOSE_POV_WINDOW, COORDINATE_SYSTEM_LIST_UPDATED, CREATE_ITEM, CREATE_POV_WINDOW,
		CREATE_POV_WINDOW_PANEL, CREATE_SITE_LEVEL_VIEW_PANEL, DELETE_ITEMS, DELETE_ITEM_GROUP,
		DELETE_VERTEX, FINISH_LOADING_DE, FORCE_SHOW_3DVIEW, GROUP_SHARED, LAUNCH_GUI,
		LOAD_GRAPHICAL_SETTINGS, LOAD_SITE_STRUCTURE, LOAD_TRANSIENT_DATA_READY, LOAD_TRANSIENT_DATA_START,
		LOCATOR_MATRIX_MODIFIED, MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
		MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, MOVE_VIEWER_IN_CURRENT_WINDOW, ON_UPDATE_GRAPHICAl_SETTINGS,
		PROPAGATE_ITEM_SELECTION_CHANGE, RELEASE_EDIT_CONSTRAINTS, SET_INDEX_DOC, SET_ITEM_CREATE_MODE_CLASS,
		SET_POV_PANEL, SHOW_POV_WINDOW, UPDATE_3DVIEW
	}

	/** whether a panel's content follows the application or is set by hand */
	public enum PanelContentMode { AUTOMATIC, MANUAL }

	/** kind of message shown to the user */
	public enum MessageTypes
	{
		ERROR(JOptionPane.ERROR_MESSAGE), WARNING(JOptionPane.WARNING_MESSAGE), QUESTION(JOptionPane.QUESTION_MESSAGE);

		private final int m_optionPaneType;

		MessageTypes(int optionPaneType) { m_optionPaneType = optionPaneType; }

		public int optionPaneType() { return m_optionPaneType; }
	}

	/** where an item is shown */
	public enum ItemShowMode
	{
		/** shown in every panel */
		GLOBAL,
		/** shown only in the panels of its source station */
		LOCAL,
		/** shown in the panels of its source station and in the 3D views */
		LOCAL_AND_3D,
		/** shown, and edited, only through its source station */
		SHOW_FOR_LOCATOR,
		/** shown everywhere but in the panels of its source station */
		SHOW_EXCEPT_LOCATOR;

		/** @return false when the show mode of the item keeps it out of the panel */
		public static boolean checkItemCanBeDisplayedIntoPanel(RvDEItem item, RvPanel panel)
		{
			RvPov pov = (panel.canvas() != null) ? panel.canvas().getPointOfView() : null;
			RvLocator locator = (pov != null) ? pov.usedLocator() : null;
			boolean bSourceStation = locator != null && item.srcLocatorName() != null && item.srcLocatorName().equals(locator.name());
			switch (item.showMode())
			{
				case LOCAL:					return bSourceStation;
				case LOCAL_AND_3D:			return bSourceStation || panel.frameType() == FrameType.VIEW3D;
				case SHOW_FOR_LOCATOR:		return bSourceStation;
				case SHOW_EXCEPT_LOCATOR:	return !bSourceStation;
				default:					return true;
			}
		}
	}

	/** how a shape is drawn */
	public enum DrawingStyle { FILLED, FILLED_AND_HEDGE }

	/** life cycle of the application state, in order */
	public enum Status
	{
		CREATED, INITIALIZED, READY, CLOSING;

		public boolean atLeast(Status other) { return ordinal() >= other.ordinal(); }
	}

	// settings read from the graphical settings
	public static boolean SETTING_LOG_TO_FILE = false;
	public static boolean SETTING_ANNOTATIONS_SINGLETEXTURE = true;
	public static boolean SETTING_CHANGE_LOCATOR_MULTITHREAD = true;
	public static boolean SETTING_DOWNSIZE_ANNOTATION = false;
	public static boolean SETTING_DOWNSIZE_FULLRESO = false;
	public static boolean SETTING_DRAW_OVERLAY = true;
	public static boolean SETTING_SHOW_SCAN = true;
	public static boolean SETTING_SHOW_STATIONS = true;
	public static boolean SETTING_SHOW_UHD = true;
	public static boolean SETTING_WITH_3DVIEW = true;
	public static boolean SETTING_WITH_CLASHMAP = true;
	public static boolean SETTING_WITH_COMPASS = true;
	public static boolean SETTING_WITH_CURTAIN = true;
	public static boolean SETTING_WITH_GAMMA_CORRECTION = false;
	public static boolean SETTING_WITH_GROUP_BROWSER = true;
	public static boolean SETTING_WITH_KEYPLAN = true;
	public static boolean SETTING_WITH_MODEL_BROWSER = true;
	public static boolean SETTING_WITH_SEARCH_PANEL = true;
	public static boolean SETTING_WITH_SITE_BROWSER = true;
	public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;
	public static boolean SETTING_WITH_TOPVIEW = true;
	public static boolean SETTING_WITH_GROUP_TREE_PANEL = true;
	public static boolean SETTING_WITH_PROPERTY_PANEL = true;
	public static boolean SETTING_WITH_SITE_TREE_PANEL = true;
	public static boolean POC_SETTING_USE_OCTREE_NORMALS = false;
	public static boolean POC_SETTING_USE_OCTREE_SEGMENTATION = false;
	public static boolean useJavaFxColorPicker = false;
	/** primitive types imported from RVM files; null imports all */
	public static List<Integer> DEBUG_primitive_list_RVM = null;

	private static RvAppState s_current;
	private static Level s_logLevel = Level.INFO;
	/** actions waiting for the application to be ready, with their names */
	private static final Map<Consumer<RvAppState>, RvTranslation> s_whenReady = new LinkedHashMap<>();
	/** connections whose commit waits for the next save */
	private static final Set<Connection> s_needSave = new LinkedHashSet<>();

	public boolean isoldConfigOrysFile = false;
	/** the system groups that every project has (created when its DE is loaded) */
	public static RvSystemDef.SystemGroup[] systemGroups = { RvSystemDef.SystemGroup.RecycleBin, RvSystemDef.SystemGroup.ImportedFiles,
			RvSystemDef.SystemGroup.AutoloadFiles, RvSystemDef.SystemGroup.Subscriptions };

	protected Status m_status = Status.CREATED;
	protected final RvConfigurationManager m_configurationManager = new RvConfigurationManager();
	protected final List<RvPanel> m_panels = new CopyOnWriteArrayList<>();
	protected final List<RvDEItemListener> m_deItemListeners = new CopyOnWriteArrayList<>();
	protected final List<RvAppStateListener> m_listeners = new CopyOnWriteArrayList<>();
	protected final List<RvGPUManListener> m_gpuManListeners = new CopyOnWriteArrayList<>();
	protected final Deque<IEventConsumer> m_consumers = new ArrayDeque<>();
	protected final Map<String, TextureResource> m_textures = new LinkedHashMap<>();
	protected RvNotificationsManager m_notificationManager;
	protected RvProgressBar m_mainProgressBar;
	protected PluginManager m_pluginManager = PluginManager.DEFAULT;
	protected SubscriptionsManager m_subscriptionMan;
	protected RvContextualMenuManager m_contextualMenuManager;
	protected RvAnnotationStructure m_annotationStructure;
	protected RvGroupBrowser m_groupBrowser;
	protected RvSiteBrowser m_siteBrowser;
	protected RvSiteNodeContainer m_siteNodeContainer;
	protected RvCursor3D m_cursor3D = new RvCursor3D();
	protected RvPanel m_activePanel;
	protected RvManipulator m_currentManipulator;
	protected RvDEItem m_createModeItem;
	protected String m_userName = "";
	protected boolean m_bEditorMode = false;
	protected boolean m_bDistanceEnabled = false;
	protected boolean m_bHookPOVs = false;
	protected boolean m_bForceForeignStationsDisplay = false;
	protected boolean m_bIgnoreKeyEvents = false;
	protected boolean m_bUseTrashBin = true;
	protected boolean m_bEmptyTrashBinOnExit = false;
	protected boolean m_bWireframe = false;
	protected boolean m_bShowPointsOfView = true;
	protected boolean m_bResetActiveGroupWhenLoadingDE = true;
	protected Quality m_allowableOctreeQuality = Quality.values()[Quality.values().length - 1];
	protected IRvPointQualityFilter m_pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD;
	/** ids of the main views, told apart from the -1 of the other panels */
	protected long m_view3D1Id = 1;
	protected long m_view3D2Id = 2;
	protected long m_redPovId = 3;
	protected long m_greenPovId = 4;
	protected String[] m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;

	// 3D display settings
	protected Color m_backgroundColorView3D = Color.BLACK;
	protected double m_annotationSizeIn3D = 1.;
	protected double m_stationSizeIn3D = 1.;
	protected double m_itemDisplayDistanceThreshold = Double.POSITIVE_INFINITY;
	protected double m_stationDisplayDistanceThreshold = Double.POSITIVE_INFINITY;
	protected double m_fovMinView3D = 5.;
	protected double m_fovMaxView3D = 120.;
	protected int m_mouseZoomSpeedInPanel = 1;
	protected int m_mouseZoomSpeedInPanel3D = 1;
	protected int m_pointCloudAntialiasing = 0;
	protected Col3f m_pointCloudBasisColor = new Col3f(1f, 1f, 1f);
	protected int m_pointCloudDegradeMode = 0;
	protected double m_pointCloudGammaCorrection = 1.;
	protected int m_pointCloudMaxDisplayedMillions = 10;
	protected float m_pointCloudPointSizeHR = 1f;
	protected double m_pointCloudPointSizeMR = 1.;
	protected double m_pointCloudPointSizeLR = 1.;
	/** values of the cursor, navigation sphere, triedre and item display settings by name */
	protected final Map<String, Object> m_displaySettings = new LinkedHashMap<>();

	protected RvAppState()
	{
		s_current = this;
	}

	/** the running application state; null before one is created */
	public static RvAppState getCurrent() { return s_current; }

	public static Optional<RvAppState> maybeCurrent() { return Optional.ofNullable(s_current); }

	/** applies the function on the current state, or gives the default when there is none */
	public static <T> T ifCurrent(Function<RvAppState, T> function, T defaultValue)
	{
		return (s_current == null) ? defaultValue : function.apply(s_current);
	}

	/** runs the action on the current state if there is one */
	public static void ifCurrent(Consumer<RvAppState> action)
	{
		if (s_current != null)
		{
			action.accept(s_current);
		}
	}

	/** false when there is no current state */
	public static boolean ifCurrentTest(Predicate<RvAppState> test)
	{
		return s_current != null && test.test(s_current);
	}

	/**
	 * Runs the action once the application is ready: at once if it already is, else when
	 * {@link #appReady} is called.
	 */
	public static void whenReady(Consumer<RvAppState> action, RvTranslation name)
	{
		RvAppState as = s_current;
		if (as != null && as.m_status.atLeast(Status.READY))
		{
			action.accept(as);
			return;
		}
		synchronized (s_whenReady)
		{
			s_whenReady.put(action, name);
		}
	}

	/** marks the application ready and runs the actions waiting for it */
	public void appReady(RvTask task)
	{
		m_status = Status.READY;
		List<Map.Entry<Consumer<RvAppState>, RvTranslation>> todo;
		synchronized (s_whenReady)
		{
			todo = new ArrayList<>(s_whenReady.entrySet());
			s_whenReady.clear();
		}
		for (Map.Entry<Consumer<RvAppState>, RvTranslation> entry : todo)
		{
			Rvlog.logger.debug("when ready: " + entry.getValue());
			try
			{
				entry.getKey().accept(this);
			}
			catch (RuntimeException e)
			{
				Rvlog.logger.error("when ready action '" + entry.getValue() + "' failed: " + Rvlog.toString(e));
			}
		}
	}

	public Status getStatus() { return m_status; }

	public static void setLogLevel(Level level)
	{
		s_logLevel = level;
		Configurator.setRootLevel(level);
	}

	public static Level getLoggingLevel() { return s_logLevel; }

	/** the connection is committed at the next {@link #saveWhatsNeeded} */
	public static void pushNeedSave(Connection conn)
	{
		synchronized (s_needSave)
		{
			s_needSave.add(conn);
		}
	}

	/** commits the connections that wait for a save */
	public void saveWhatsNeeded()
	{
		List<Connection> conns;
		synchronized (s_needSave)
		{
			conns = new ArrayList<>(s_needSave);
			s_needSave.clear();
		}
		for (Connection conn : conns)
		{
			try
			{
				if (!conn.isClosed())
				{
					conn.commit();
				}
			}
			catch (SQLException e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}

	public static String getMySurveyVersion() { return license.MySurvey_versionInfo.getMySurveyVersion(); }

	public static String getMySurveyVersionDate() { return license.MySurvey_versionInfo.getMySurveyVersionDate(); }

	// --------------------------------------------------------------------- the start

	/** prepares the look of the windows before the first dialog */
	public abstract void initGUIEnvironment();

	/** true when the state may show windows */
	public abstract boolean allowsGUI();

	/** the project given by the arguments or chosen by the user; null when none */
	public abstract RvProject findOrAskForProject(Map<String, String> args, MySurveyConfiguration config, MySurveyUser user);

	/** loads the project and shows the application */
	public abstract RvApplication.ExitCode launch(MySurveyConfiguration config, RvProject project, Map<String, String> args);

	/** handles an operation of the application and gives its result */
	public abstract Object processChangeInApplication(OperationType type, Object param);

	/** what follows an operation once it is done */
	public abstract void performAfterAction(OperationType type, Object param);

	public abstract JFrame getApplicationFrame();

	/** the sharing between users */
	public abstract CollaborativeSystemManager getCollaborativeSystemManager();

	/** shows the subscriptions of the user to the shares */
	public abstract void controlSubscriptions();

	public abstract boolean isInitJavaFX();

	/** the next click on the selected element inserts a vertex after its selected one */
	public abstract void activateInsertVertexMode();

	/** shows the current level of the key plan centred on the camera of the main 3D view */
	public abstract void locateCamera3DOnKeyPlan();

	/** the window of the conformity module; the state's own window where it has none */
	public JFrame getConformityFrame() { return getApplicationFrame(); }

	// --------------------------------------------------------------------- messages

	public void showMessageDialog(RvTranslation message, RvTranslation title, MessageTypes type, Icon icon)
	{
		Rvlog.logger.info(title + ": " + message);
		if (allowsGUI())
		{
			JOptionPane.showMessageDialog(getApplicationFrame(), message.toString(), title.toString(), type.optionPaneType(), icon);
		}
	}

	/** shows the message of a start that ends */
	public void showMessageBeforeClose(RvTranslation message, RvTranslation title, MessageTypes type, Icon icon)
	{
		showMessageDialog(message, title, type, icon);
	}

	/** asks a yes or no question; false without a GUI */
	public boolean askForConfirm(RvTranslation message, RvTranslation title, MessageTypes type)
	{
		if (!allowsGUI())
		{
			return false;
		}
		return JOptionPane.showConfirmDialog(getApplicationFrame(), message.toString(), title.toString(),
				JOptionPane.YES_NO_OPTION, type.optionPaneType()) == JOptionPane.YES_OPTION;
	}

	public void setWarningText(RvTranslation message, int level, RvTranslation details)
	{
		String text = message + ((details == null || !details.hasString()) ? "" : " (" + details + ")");
		if (level > 0)
		{
			Rvlog.logger.warn(text);
		}
		else
		{
			Rvlog.logger.info(text);
		}
	}

	/** the label showing the state messages; the state itself takes them */
	public RvAppState InformationStateLabel() { return this; }

	public void setApplicationWaitCursor(Component c) { setCursorOn(c, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); }

	public void setApplicationDefaultCursor(Component c) { setCursorOn(c, Cursor.getDefaultCursor()); }

	private void setCursorOn(Component c, Cursor cursor)
	{
		Component target = (c != null) ? c : getApplicationFrame();
		if (target != null)
		{
			target.setCursor(cursor);
		}
	}

	// --------------------------------------------------------------------- event consumers

	public void pushConsumer(IEventConsumer consumer)
	{
		synchronized (m_consumers)
		{
			m_consumers.remove(consumer);
			m_consumers.push(consumer);
		}
	}

	public void removeConsumer(IEventConsumer consumer)
	{
		synchronized (m_consumers)
		{
			m_consumers.remove(consumer);
		}
	}

	/** the last pushed consumer takes the key first */
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		if (m_bIgnoreKeyEvents)
		{
			return true;
		}
		IEventConsumer top;
		synchronized (m_consumers)
		{
			top = m_consumers.peek();
		}
		return top != null && top.consumeKeyEvent(e);
	}

	@Override
	public boolean allowStealFocus()
	{
		IEventConsumer top;
		synchronized (m_consumers)
		{
			top = m_consumers.peek();
		}
		return top == null || top.allowStealFocus();
	}

	public void ignoreApplicationKeyEvents() { m_bIgnoreKeyEvents = true; }

	public void manageApplicationKeyEvents() { m_bIgnoreKeyEvents = false; }

	// --------------------------------------------------------------------- panels and listeners

	/** the panel takes part in the application, and hears of its changes */
	public void registerPanel(RvPanel panel)
	{
		if (!m_panels.contains(panel))
		{
			m_panels.add(panel);
			addListener(panel);
		}
	}

	public List<RvPanel> panels() { return m_panels; }

	public RvPanel activePanel() { return m_activePanel; }

	public void setActivePanel(RvPanel panel) { m_activePanel = panel; }

	public Component activeComponent() { return m_activePanel; }

	/** the first registered 3D panel */
	public RvPanel3D getMainPanel3D()
	{
		for (RvPanel panel : m_panels)
		{
			if (panel instanceof RvPanel3D panel3D)
			{
				return panel3D;
			}
		}
		return null;
	}

	/** the panel whose custom key is the given one */
	public RvPanel getPanelByCustomKey(String key)
	{
		for (RvPanel panel : m_panels)
		{
			if (key != null && key.equals(panel.customKey()))
			{
				return panel;
			}
		}
		return null;
	}

	public boolean canDisplay3DPanel() { return allowsGUI() && SETTING_WITH_3DVIEW; }

	/** whether items of the class may be edited in the views of that type: the setting "EDIT RIGHT &lt;classId&gt; &lt;type&gt;", allowed when unset */
	public boolean getEditRight(int classId, FrameType type)
	{
		return m_configurationManager.getBoolean("EDIT RIGHT " + classId + " " + type, true);
	}

	/** the default look of the 2D overlays of the items of that status: outline white, thicker and coloured when selected or hovered,
	 * fill translucent, text in the default text attributes; null paints take the item's colour */
	public RvParamDraw2D paramDraw2DOverlayDefault(ElementStatus status)
	{
		Composite fill = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		Hashtable<TextAttribute, Object> text = RvDisplay3DManager.TEXT_ATTRIBUTES_DEFAULT;
		switch (status)
		{
			case SELECTED:			return new RvParamDraw2D(null, Color.YELLOW, new BasicStroke(1f), new BasicStroke(2f), fill, null, text);
			case SELECTED_VERTEX:	return new RvParamDraw2D(null, Color.ORANGE, new BasicStroke(1f), new BasicStroke(2f), fill, null, text);
			case HOVERED:			return new RvParamDraw2D(null, Color.CYAN, new BasicStroke(1f), new BasicStroke(1.5f), fill, null, text);
			default:				return new RvParamDraw2D(null, Color.WHITE, new BasicStroke(1f), new BasicStroke(1f), fill, null, text);
		}
	}

	/** the features of the button that shares the group */
	public ButtonFeatures getSharedButtonFeatures(RvDEItemGroup group, RvDEItemGroup.SharedStatus status)
	{
		return PM_RvDEItemGroup.getDefaultShareButtonFeatures(group);
	}

	/** shows or hides the point cloud of the main campaign of the project in the panels of that type */
	public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay, FrameType type)
	{
		List<IRvProject> projects = new ArrayList<>();
		projects.add(project);
		for (RvPanel panel : getPanelsForType(type))
		{
			panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
		}
		processChangeInApplication(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, project);
	}

	public void doDisplayAllProjectsMainCampaignPointClouds(boolean bDisplay, FrameType type)
	{
		for (RvPanel panel : getPanelsForType(type))
		{
			panel.doDisplayMainCampaignPointClouds(bDisplay);
		}
		processChangeInApplication(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, null);
	}

	/** applies (or lifts, while moving) the display quality on the point clouds of every panel */
	public void ensureApplyQualityOnAllDisplayedPointClouds(boolean bAskForQuality, boolean bFireEvent)
	{
		for (RvPanel panel : m_panels)
		{
			if (panel.canvas() != null && panel.canvas().getSceneGraphManager() != null)
			{
				panel.ensureApplyQualityOnDisplayedPointCloud(bAskForQuality, bFireEvent);
			}
		}
	}

	/**
	 * shows in the 3D views the point cloud of the main campaign of the project of the campaign once it is ready
	 * (of every loaded project for null)
	 * @return true if a 3D view shows it
	 */
	public boolean whenCampaignReady(RvAcquisitionCampaign campaign)
	{
		IRvProject project = (campaign != null) ? campaign.getRelatedProject() : null;
		if (project == null)
		{
			doDisplayAllProjectsMainCampaignPointClouds(true, FrameType.VIEW3D);
			return getPanelsForType(FrameType.VIEW3D).stream().anyMatch(RvPanel::isSomeMainCampaignPointCloudsDisplayed);
		}
		doDisplayMainCampaignPointCloud(project, true, FrameType.VIEW3D);
		return isMainCampaignPointCloudDisplayed(project, FrameType.VIEW3D);
	}

	/** true when a panel of that type shows the point cloud of the main campaign of the project */
	public boolean isMainCampaignPointCloudDisplayed(IRvProject project, FrameType type)
	{
		for (RvPanel panel : getPanelsForType(type))
		{
			if (panel.isMainCampaignPointCloudDisplayedIfExists(project))
			{
				return true;
			}
		}
		return false;
	}

	/** frames the 3D panel on the point cloud of the main campaign of the project */
	public void locateMainCampaignPointCloudOctreeOn3DView(IRvProject project, RvPanel3D panel)
	{
		if (panel == null || project == null || project.getMainOctreeContext() == null)
		{
			return;
		}
		panel.canvas().useSuggestedLookAt(project.getMainOctreeContext().getBoundingBox(), project, true);
	}

	/** tells that a detection can't start while another one waits or runs */
	public void showCannotLaunchDetectionDialog()
	{
		showMessageDialog(new RvTranslation("RvAppState.ttc.detectionRunning"), new RvTranslation("RvAppState.ttc.detectionRunning.title"), MessageTypes.WARNING, null);
	}

	/** the panels of that type, all of them for ALL */
	public List<RvPanel> getPanelsForType(FrameType type)
	{
		List<RvPanel> panels = new ArrayList<>();
		for (RvPanel panel : m_panels)
		{
			if (type == FrameType.ALL || panel.frameType() == type)
			{
				panels.add(panel);
			}
		}
		return panels;
	}

	/** @param bAlsoHidden false for the panels shown only */
	public void forAllPanels(Consumer<RvPanel> action, boolean bAlsoHidden)
	{
		for (RvPanel panel : m_panels)
		{
			if (bAlsoHidden || panel.isShowing())
			{
				action.accept(panel);
			}
		}
	}

	/** the name of the status in the keys of the appearances */
	public static String elementStatusTxt(ElementStatus status) { return status.name(); }

	/** the panels follow the new current coordinate system */
	public void onCurrentCoordinateSystemChanged()
	{
		processChangeInApplication(OperationType.COORDINATE_SYSTEM_LIST_UPDATED, null);
		forAllPanels(RvPanel::repaint, false);
	}

	// --------------------------------------------------------------------- cursor annotations

	protected final List<RvCursorAnnotation> m_cursorAnnotations = new CopyOnWriteArrayList<>();

	/** shows the annotation beside the cursor, over the former ones */
	public void annotateCursor(RvCursorAnnotation annotation)
	{
		m_cursorAnnotations.remove(annotation);
		m_cursorAnnotations.add(annotation);
		forAllPanels(RvPanel::repaint, false);
	}

	/** the annotation shown beside the cursor, null if none */
	public RvCursorAnnotation getCursorAnnotation() { return m_cursorAnnotations.isEmpty() ? null : m_cursorAnnotations.get(m_cursorAnnotations.size() - 1); }

	public void removeCursorAnnotation(RvCursorAnnotation annotation)
	{
		if (m_cursorAnnotations.remove(annotation))
		{
			forAllPanels(RvPanel::repaint, false);
		}
	}

	public void addDEItemListener(RvDEItemListener listener)
	{
		if (!m_deItemListeners.contains(listener))
		{
			m_deItemListeners.add(listener);
		}
	}

	public List<RvDEItemListener> getDEItemListeners() { return m_deItemListeners; }

	public void addListener(RvAppStateListener listener) { m_listeners.add(listener); }

	public void removeListener(RvAppStateListener listener) { m_listeners.remove(listener); }

	public List<RvGPUManListener> getGPUManListeners() { return m_gpuManListeners; }

	// --------------------------------------------------------------------- managers

	public RvConfigurationManager configurationManager() { return m_configurationManager; }

	public RvNotificationsManager getNotificationManager() { return m_notificationManager; }

	public RvProgressBar mainProgressBar() { return m_mainProgressBar; }

	public PluginManager getPluginManager() { return m_pluginManager; }

	public SubscriptionsManager getSubscriptionMan() { return m_subscriptionMan; }

	public RvContextualMenuManager contextualMenuManager() { return m_contextualMenuManager; }

	public RvAnnotationStructure annotationStructure() { return m_annotationStructure; }

	/** the tree table of the groups of the loaded projects, built on first use where the state has a GUI */
	public RvGroupBrowser groupBrowser()
	{
		if (m_groupBrowser == null && allowsGUI())
		{
			String[] structure = RvGroupBrowser.defaultGroupBrowserTableStructure;
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItems(RvGroupBrowser.defaultGroupBrowserTableParameters);
			RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE), structure);
			m_groupBrowser = new RvGroupBrowser(this, model, m_configurationManager, params.getBoolean("sortable", true), params.getInt("rowHeight", 20),
					RvTreeTableHelper.getColumnRendererLinkManager(structure), RvTreeTableHelper.getColumnWidthManager(structure),
					RvTreeTableHelper.getTableTitleRenderer(RvGroupBrowser.defaultGroupTableTitleRendererDescription), null);
			m_groupBrowser.initWithStandardIcons(m_configurationManager);
			RvProjectManager.getCurrent().addProjectListener(m_groupBrowser);
			RvProjectManager.getCurrent().addGroupStructureListener(m_groupBrowser);
			RvSelectionManager.getCurrent().addSelectionListener(m_groupBrowser);
		}
		return m_groupBrowser;
	}

	/** the tree table of the sites of the loaded projects (their levels and stations), built on first use where the state has a GUI */
	public RvSiteBrowser siteBrowser()
	{
		if (m_siteBrowser == null && allowsGUI())
		{
			String[] structure = { "header: Nom, field: name, width: 150" };
			RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE), structure);
			m_siteBrowser = new RvSiteBrowser(model, m_configurationManager, true, 20, RvTreeTableHelper.getColumnRendererLinkManager(structure),
					RvTreeTableHelper.getColumnWidthManager(structure), new ArrayList<>(), null);
			m_siteBrowser.initWithStandardIcons(m_configurationManager);
		}
		return m_siteBrowser;
	}

	public RvSiteNodeContainer siteNodeContainer() { return m_siteNodeContainer; }

	public RvCursor3D cursor3D() { return m_cursor3D; }

	public RvManipulator getCurrentManipulator() { return m_currentManipulator; }

	public void setCurrentManipulator(RvManipulator manipulator) { m_currentManipulator = manipulator; }

	public TextureResource getTextureResource(String key) { return m_textures.get(key); }

	public void setTextureResource(String key, ImageResource image) { m_textures.put(key, ResourceManager.DEFAULT.getTexture(image)); }

	// --------------------------------------------------------------------- user and modes

	public String userName() { return m_userName; }

	public void setUserName(String name) { m_userName = (name == null) ? "" : name; }

	public boolean getEditorMode() { return m_bEditorMode; }

	/** @return true while items are being created (after setItemCreateMode) */
	public boolean createMode() { return m_createModeItem != null; }

	/** starts the creation of items like the template */
	public void setItemCreateMode(RvDEItem templateItem)
	{
		m_createModeItem = templateItem;
		processChangeInApplication(OperationType.SET_ITEM_CREATE_MODE_CLASS, templateItem);
	}

	/**
	 * ends the creation mode in the canvas; an item that its clicks created, or began, is stored
	 * as they left it: what follows the mouse since the last click (its ghost) is let go first.
	 * One ended before it has any size is aborted and deleted.
	 */
	public void terminateCreateMode(RvCanvas3D canvas)
	{
		RvDEItem item = m_createModeItem;
		m_createModeItem = null;
		processChangeInApplication(OperationType.SET_ITEM_CREATE_MODE_CLASS, null);
		if (item != null && item.getGroup() != null)
		{
			item.resumeGhostMode();
			boolean bAborted = !item.isFullyCreated() && !item.isValid();
			item.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, bAborted);
			if (bAborted)
			{
				item.abortFullCreation();
			}
			else
			{
				item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
			}
		}
	}

	public boolean getDistanceEnabled() { return m_bDistanceEnabled; }

	public void setDistanceEnabled(boolean b) { m_bDistanceEnabled = b; }

	public boolean isHookPOVs() { return m_bHookPOVs; }

	public void enableHookPOVs(boolean b) { m_bHookPOVs = b; }

	public boolean forceForeignStationsDisplay() { return m_bForceForeignStationsDisplay; }

	public void setForceForeignStationsDisplay(boolean b, boolean bFireEvent)
	{
		m_bForceForeignStationsDisplay = b;
		if (bFireEvent)
		{
			performAfterAction(OperationType.UPDATE_3DVIEW, null);
		}
	}

	public boolean isWireframe() { return m_bWireframe; }

	public void setUseTrashBin(boolean b) { m_bUseTrashBin = b; }

	public boolean isUseTrashBin() { return m_bUseTrashBin; }

	public void setEmptyTrashBinOnExit(boolean b) { m_bEmptyTrashBinOnExit = b; }

	public boolean resetActiveGroupWhenLoadingDE() { return m_bResetActiveGroupWhenLoadingDE; }

	public Quality allowableOctreeQuality() { return m_allowableOctreeQuality; }

	public IRvPointQualityFilter getCurrentRequestedPointQuality() { return m_pointQuality; }

	public long getRedPovId() { return m_redPovId; }

	public long getGreenPovId() { return m_greenPovId; }

	public long getView3D1Id() { return m_view3D1Id; }

	public long getView3D2Id() { return m_view3D2Id; }

	public String[] getGroupBrowserFilterConditions() { return m_groupBrowserFilterConditions; }

	/** true when the item takes part in the 4D planning */
	public boolean isContributor4D(Object element) { return false; }

	// --------------------------------------------------------------------- deletions and copies

	/** asks before deleting the item */
	public void askToDeleteItem(RvDEItem item)
	{
		if (askForConfirm(new RvTranslation("RvAppState.ttc.deleteItem", item.name()), new RvTranslation("RvAppState.ttc.deleteItem.title"), MessageTypes.QUESTION))
		{
			deleteItemForced(item);
		}
	}

	public void askToDeleteElement(RvDEElement element)
	{
		if (element instanceof RvDEItem item)
		{
			askToDeleteItem(item);
		}
		else if (element instanceof RvDEItemGroup group)
		{
			callItemGroupDeletion(group, true, true);
		}
	}

	/** deletes the item without asking */
	public void deleteItemForced(RvDEItem item)
	{
		List<RvDEItem> items = new ArrayList<>();
		items.add(item);
		processChangeInApplication(OperationType.DELETE_ITEMS, items);
	}

	/** deletes the items listed under "ITEMS" in the parameters */
	@SuppressWarnings("unchecked")
	public void deleteItemsImmediate(RvConfigurationManager params)
	{
		Object items = params.getConfigurationItem("ITEMS");
		if (items instanceof List)
		{
			processChangeInApplication(OperationType.DELETE_ITEMS, new ArrayList<>((List<RvDEItem>) items));
		}
	}

	public void deleteWhateverIsSelected()
	{
		RvDEElement selected = RvSelectionManager.getSelectedElement();
		if (selected != null)
		{
			askToDeleteElement(selected);
		}
	}

	public void callSiteStructureNodeDeletion(RvSiteStructureNode node)
	{
		if (askForConfirm(new RvTranslation("RvAppState.ttc.deleteNode", node.userName()), new RvTranslation("RvAppState.ttc.deleteNode.title"), MessageTypes.QUESTION))
		{
			node.delete(new RvTask());
		}
	}

	/** deletes the items without asking, unless the application vetoes it */
	public void deleteItemSelection(List<RvDEItem> items)
	{
		if (items == null || items.isEmpty() || Boolean.FALSE.equals(processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, items)))
		{
			return;
		}
		for (RvDE de : relatedDEs(items))
		{
			de.processRemoveItems(items.stream().filter(item -> item.getRelatedDE() == de).toList());
		}
		processChangeInApplication(OperationType.DELETE_ITEMS, items);
	}

	public void deleteItemSelection(RvDEItem item)
	{
		List<RvDEItem> items = new ArrayList<>();
		items.add(item);
		deleteItemSelection(items);
	}

	private static Set<RvDE> relatedDEs(List<RvDEItem> items)
	{
		Set<RvDE> des = new LinkedHashSet<>();
		for (RvDEItem item : items)
		{
			if (item.getRelatedDE() != null)
			{
				des.add(item.getRelatedDE());
			}
		}
		return des;
	}

	/**
	 * deletes the group, or only its content
	 * @param bAsk asks the user first
	 * @param bGroupItself false to delete only the groups and items below it
	 * @return true if deleted
	 */
	public boolean callItemGroupDeletion(RvDEItemGroup group, boolean bAsk, boolean bGroupItself)
	{
		RvDE de = group.getDE();
		if (de == null || (bGroupItself && group.isDefaultGroup()))
		{
			return false;
		}
		if (bAsk && !askForConfirm(new RvTranslation("RvAppState.ttc.deleteItem", group.name()), new RvTranslation("RvAppState.ttc.deleteItem.title"), MessageTypes.QUESTION))
		{
			return false;
		}
		if (Boolean.FALSE.equals(processChangeInApplication(OperationType.BEFORE_DELETE_ITEM_GROUP, group)))
		{
			return false;
		}
		de.processRemoveGroup(group, bGroupItself);
		processChangeInApplication(OperationType.DELETE_ITEM_GROUP, group);
		return true;
	}

	/** deletes the group of "GROUP NODE"; "FORCE DELETION" deletes it even if its capabilities refuse it */
	public boolean deleteGroupImmediate(RvConfigurationManager params, IRvNotification notif)
	{
		Object node = params.getConfigurationItem("GROUP NODE");
		RvDEItemGroup group = node instanceof RvGroupStructureNode gsNode ? gsNode.getItemGroup() : null;
		if (group == null || (!Boolean.TRUE.equals(params.getConfigurationItem("FORCE DELETION")) && !group.allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME)))
		{
			return false;
		}
		boolean bDone = callItemGroupDeletion(group, false, true);
		if (!bDone && notif != null)
		{
			notif.addError(RvTranslation.getString("RvAppState.ttc.deleteItem.title") + " " + group.name());
		}
		return bDone;
	}

	/** What may be deleted of an element: itself (unless locked or refused by its group) and, for a group, its content. */
	public static class ElementDeletionRights
	{
		private final RvDEElement m_element;

		public ElementDeletionRights(RvDEElement element) { m_element = element; }

		/** the element if it may be deleted, else null */
		public RvDEElement getConcernedElementForDeletion()
		{
			if (m_element == null || m_element.isLocked())
			{
				return null;
			}
			if (m_element instanceof RvDEItem item)
			{
				return (item.getGroup() == null || item.getGroup().allowsOperation(RvDEItemGroup.OPERATION_DELETE_ITEM)) ? item : null;
			}
			if (m_element instanceof RvDEItemGroup group)
			{
				return (group.allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME) || allowDeleteContent()) ? group : null;
			}
			return null;
		}

		/** true for a group whose child groups and items may be deleted */
		public boolean allowDeleteContent()
		{
			return m_element instanceof RvDEItemGroup group && !group.isLocked()
					&& group.allowsOperation(RvDEItemGroup.OPERATION_DELETE_CHILD) && group.allowsOperation(RvDEItemGroup.OPERATION_DELETE_ITEM);
		}
	}

	/** metadata keeping where an element was before the recycle bin, relative to the default group */
	private static final String METADATA_RESTORE_PATH = "RESTOREPATH";

	private static RvGroupStructureNode recycleBinNode(RvDE de)
	{
		RvDEItemGroup bin = de.getSystemGroup_createIfNeeded(util.RvSystemDef.SystemGroup.RecycleBin);
		return bin != null ? bin.getGroupStructureNode() : null;
	}

	public void moveItemToTrash(RvDEItem item)
	{
		RvDE de = item.getRelatedDE();
		RvGroupStructureNode bin = (de != null) ? recycleBinNode(de) : null;
		if (bin == null || item.getGroup() == null || item.recycleBinDepth() > 0)
		{
			return;
		}
		item.addMetadata(METADATA_RESTORE_PATH, item.getGroup().getGroupStructureNode().pathRelativeToOperationalRoot(), true);
		RvDE.moveItem(item, bin);
	}

	public void moveGroupToTrash(RvDEItemGroup group)
	{
		RvDE de = group.getDE();
		RvGroupStructureNode bin = (de != null) ? recycleBinNode(de) : null;
		RvGroupStructureNode parent = group.getGroupStructureNode() != null ? group.getGroupStructureNode().parent() : null;
		if (bin == null || parent == null || group.isDefaultGroup() || group.isSystemGroup() || group.recycleBinDepth() > 0)
		{
			return;
		}
		group.addMetadata(METADATA_RESTORE_PATH, parent.pathRelativeToOperationalRoot(), true);
		de.getGroupStructure().moveGroupNode(group.getGroupStructureNode(), bin, false);
	}

	public void moveElementsToTrash(List<RvDEItem> items, List<RvDEItemGroup> groups)
	{
		new ArrayList<>(items).forEach(this::moveItemToTrash);
		new ArrayList<>(groups).forEach(this::moveGroupToTrash);
	}

	private static RvGroupStructureNode restoreNode(RvDE de, RvDEElement element)
	{
		RvDEItemGroup groupDefault = de.getDefaultGroup();
		String path = element.getStringMetadata(METADATA_RESTORE_PATH);
		RvGroupStructureNode node = de.ensurePathExists(groupDefault.getGroupStructureNode(), path);
		element.removeMetadata(METADATA_RESTORE_PATH, true);
		return node != null ? node : groupDefault.getGroupStructureNode();
	}

	/** puts the item back where it was before the recycle bin */
	public void restoreItemAndUpdatePM(RvDEItem item)
	{
		RvDE de = item.getRelatedDE();
		if (de == null || item.recycleBinDepth() == 0)
		{
			return;
		}
		RvDE.moveItem(item, restoreNode(de, item));
		RvSelectionManager.getCurrent().refreshPM();
	}

	/** puts the group back where it was before the recycle bin */
	public void restoreGroupAndUpdatePM(RvDEItemGroup group)
	{
		RvDE de = group.getDE();
		if (de == null || group.recycleBinDepth() == 0)
		{
			return;
		}
		de.getGroupStructure().moveGroupNode(group.getGroupStructureNode(), restoreNode(de, group), false);
		RvSelectionManager.getCurrent().refreshPM();
	}

	/** restores everything the recycle bin holds */
	public void restoreAllElements(RvDEItemGroup recycleBin)
	{
		new ArrayList<>(recycleBin.safeItemList()).forEach(this::restoreItemAndUpdatePM);
		List<RvDEItemGroup> groups = new ArrayList<>();
		recycleBin.forAllChildren(groups::add);
		groups.forEach(this::restoreGroupAndUpdatePM);
	}

	/** sets the publication status of the group and tells the panels of properties */
	public void setShareStatus(RvDEItemGroup group, RvDEItemGroup.SharedStatus status)
	{
		group.setSharedStatus(status, true);
		processChangeInApplication(OperationType.GROUP_SHARED, group);
	}

	/** shows the result of a batch process */
	public void showProcessResult(RvTranslation title, RvTranslation header, String result)
	{
		Rvlog.logger.info(header + "\n" + result);
		if (allowsGUI())
		{
			javax.swing.JTextArea area = new javax.swing.JTextArea(header + "\n\n" + result, 20, 60);
			area.setEditable(false);
			JOptionPane.showMessageDialog(getApplicationFrame(), new javax.swing.JScrollPane(area), title.toString(), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * shows the site level of the station on the key plan, centred on the station
	 * @param bSelect selects the station too
	 * @param bShowOrtho shows the plan view of the level
	 */
	public void locatePovOnKeyPlan(RvSiteStructurePov pov, boolean bSelect, boolean bShowOrtho)
	{
		RvSiteStructureNode node = pov.getParent();
		if (node == null || m_siteNodeContainer == null)
		{
			return;
		}
		Points.Point3d center = (pov.locator() != null) ? pov.locator().getCenter() : null;
		m_siteNodeContainer.goToSiteLevel(node, center, node.structure().getProject(), bShowOrtho);
		if (bSelect)
		{
			RvSelectionManager.getCurrent().setSelectedSiteStructurePov(pov);
		}
	}

	/** asks before deleting the station */
	public void callLocatorDeletion(RvSiteStructurePov pov)
	{
		if (askForConfirm(new RvTranslation("RvAppState.ttc.deleteNode", pov.userName()), new RvTranslation("RvAppState.ttc.deleteNode.title"), MessageTypes.QUESTION))
		{
			pov.deleteStation();
		}
	}

	public RvDEItemGroup copyGroup(RvGroupStructureNode src, RvGroupStructureNode dest, boolean bRecursive, String name, boolean bReadOnly, Object notif)
	{
		return RvDE.copyGroup(src, dest, bRecursive, name, bReadOnly, notif);
	}

	public RvDEItem copyItem(RvDEItem item, RvGroupStructureNode dest, String name)
	{
		return RvDE.copyItem(item, dest, name);
	}

	/** loads the files into the imported files of the main project, which keeps them for its next opening */
	public void askToImport(List<File> files)
	{
		RvProject project = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		for (File file : files)
		{
			project.loadTransientAsync(RvTransientDataManager.getOrCreateRegisteredData(file.toPath(), RvSystemDef.SystemGroup.ImportedFiles, project));
		}
	}

	public void showInterface(RvInterface rvInterface)
	{
		rvInterface.setVisible(true);
	}

	// --------------------------------------------------------------------- views

	public void setPovPanel(RvConfigurationManager params) { processChangeInApplication(OperationType.SET_POV_PANEL, params); }

	protected RvPhotoPanel m_photoPanel;

	/** the window that shows the photos, created on first use */
	public RvPhotoPanel getPhotoPanel()
	{
		if (m_photoPanel == null)
		{
			m_photoPanel = new RvPhotoPanel(getApplicationFrame());
		}
		return m_photoPanel;
	}

	/** shows the element in the current window from the station that sees it best (not the precise point of view) */
	public void locateToBasicClosestStation(RvDEElement element)
	{
		showElementInPov(element, null, false, false);
	}

	/** the graphics configuration of the 3D views: the best one of the screen, antialiased when asked */
	public GraphicsConfiguration getUniverseConfig()
	{
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		template.setSceneAntialiasing(m_pointCloudAntialiasing > 0 ? GraphicsConfigTemplate.PREFERRED : GraphicsConfigTemplate.UNNECESSARY);
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
	}

	/**
	 * shows the element, or the point, from the station that sees it best
	 * @param bPrecise the precise best station, else the closest one (the legacy calculation)
	 * @return that station, null when the element has none
	 */
	public RvLocator showElementInPov(RvDEElement element, Points.Point3d point, boolean bInNewWindow, boolean bPrecise)
	{
		RvLocator locator = (element != null) ? element.getBestVisibleLocator(true, !bPrecise, false) : null;
		if (locator == null)
		{
			return null;
		}
		RvConfigurationManager params = new RvConfigurationManager();
		if (bInNewWindow)
		{
			params.setConfigurationItem("COMPONENT", processChangeInApplication(OperationType.CREATE_POV_WINDOW, locator));
		}
		params.setConfigurationItem("LOCATOR", locator);
		params.setConfigurationItem("POINT AT", (point != null) ? point : element.getCenterCommonBB());
		params.setConfigurationItem("POINT AT REF PROJECT", element.getRelatedProject());
		params.setConfigurationItem("SMOOTH MODE", SETTING_WITH_SMOOTH_TRANSITION);
		processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
		return locator;
	}

	public void showElementsInPov(List<RvDEElement> elements, IRvProject project)
	{
		if (elements != null && !elements.isEmpty())
		{
			showElementInPov(elements.get(0), null, false, false);
		}
	}

	public void showElementInImposedPov(RvDEElement element, RvLocator locator, Points.Point3d point)
	{
		showElementInImposedPov(element, locator, point, null);
	}

	/** shows the element from the locator, in the given panel (its COMPONENT) when it shows points of view */
	private void showElementInImposedPov(RvDEElement element, RvLocator locator, Points.Point3d point, RvPanel panel)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("COMPONENT", panel);
		params.setConfigurationItem("ELEMENT", element);
		params.setConfigurationItem("LOCATOR", locator);
		params.setConfigurationItem("POINT AT", point);
		params.setConfigurationItem("POINT AT REF PROJECT", element.getRelatedProject());
		processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	public void showSnapshot(RvSnapshotItem snapshot, RvLocator locator, Points.Point3d point, RvPanel panel)
	{
		showElementInImposedPov(snapshot, locator != null ? locator : snapshot.getHookedLocator(), point, panel);
	}

	public void locateItemOn3DView(RvDEElement element, RvPanel3D panel, Points.Point3d point)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("ELEMENT", element);
		params.setConfigurationItem("PANEL", panel);
		params.setConfigurationItem("POINT", point);
		processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, params);
	}

	public void locateElementOn3DView(RvDEElement element, RvPanel3D panel, Points.Point3d point) { locateItemOn3DView(element, panel, point); }

	public void locateElementsOn3DView(RvPanel3D panel, List<RvDEElement> elements)
	{
		if (elements != null && !elements.isEmpty())
		{
			locateItemOn3DView(elements.get(0), panel, null);
		}
	}

	public void locateGroupItemsOn3DView(RvDEItemGroup group, RvPanel3D panel) { locateItemOn3DView(group, panel, null); }

	public void setPanoramicSettingIn3D(Points.Point3d center, Points.Point3d pointAt, Points.Point3d pivot, IRvProject project)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("CENTER", center);
		params.setConfigurationItem("POINT AT", pointAt);
		params.setConfigurationItem("PIVOT", pivot);
		params.setConfigurationItem("PROJECT", project);
		processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, params);
	}

	/** adds the element to the clash detection (under "ELEM", or "ITEM"), or takes it out when it is in */
	public void doClashDetection(RvConfigurationManager params)
	{
		RvDEElement element = (params.getConfigurationItem("ELEM") instanceof RvDEElement elem) ? elem : (RvDEElement) params.getConfigurationItem("ITEM");
		if (element == null)
		{
			return;
		}
		RvClashManager clashManager = RvClashManager.getInstance();
		boolean bAdd = !clashManager.isElementInList(element);
		if (bAdd)
		{
			clashManager.addClashElement(element, true);
		}
		else
		{
			clashManager.removeClashElement(element, true);
		}
		if (element instanceof RvDEItem item)
		{
			item.setIsClashContributor(bAdd);
		}
	}

	/** shows what the scene graph of the 3D panel holds */
	public void displayScenegraphDetails(RvPanel3D panel3D)
	{
		if (panel3D == null || panel3D.canvas() == null || panel3D.canvas().getSceneGraphManager() == null)
		{
			return;
		}
		RvTranslation title = new RvTranslation("ContextualMenuManager.infoScenegraph");
		showProcessResult(title, title, panel3D.canvas().getSceneGraphManager().getMyDescription(true, true, true, true));
	}

	/** opens the window of the trajectory of the element, its milestones one a line */
	public void initializeTrajectoryBrowser(RvDEElement element)
	{
		if (element == null)
		{
			return;
		}
		TrajectoryBrowser browser = TrajectoryBrowser.getCurrent();
		JDialog window = null;
		if (allowsGUI())
		{
			TrajectoryData data = browser.getTrajectoryData(element);
			DefaultListModel<String> milestones = new DefaultListModel<>();
			for (int i = 0; data != null && i < data.nbMilestones(); i++)
			{
				milestones.addElement((i + 1) + " " + data.getMilestoneStatus(i));
			}
			window = new JDialog(getApplicationFrame(), RvTranslation.getString("MySurvey_Core.ttc.moduleTrajectory.trajectoryEdition") + " " + element.name());
			window.getContentPane().add(new JScrollPane(new JList<>(milestones)));
			window.setSize(400, 300);
			window.setLocationRelativeTo(getApplicationFrame());
		}
		browser.show(element, window);
	}

	/** the 2D drawings that modules add over the 3D views */
	protected final List<RvElementDeviationOverlayContributor> m_overlayContributors = new CopyOnWriteArrayList<>();

	public void addOverlayContributor(RvElementDeviationOverlayContributor contributor)
	{
		if (!m_overlayContributors.contains(contributor))
		{
			m_overlayContributors.add(contributor);
		}
	}

	/** draws the overlays of the contributors over the canvas */
	public void drawOverlayContributors(RvCanvas3D canvas, Graphics2D draw)
	{
		for (RvElementDeviationOverlayContributor contributor : m_overlayContributors)
		{
			contributor.drawOverlay(canvas, draw);
		}
	}

	/**
	 * the method hooked on the key in the panels of that type: the setting "KEY HOOK &lt;keyCode&gt; &lt;type&gt;"
	 * (else "KEY HOOK &lt;keyCode&gt; ALL") names a method of the state that takes the panel; null when none
	 */
	public RvMethodHandler getKeyEventHookedMethodHandler(int keyCode, FrameType type)
	{
		String methodName = m_configurationManager.getString("KEY HOOK " + keyCode + " " + type,
				m_configurationManager.getString("KEY HOOK " + keyCode + " " + FrameType.ALL, null));
		return (methodName == null) ? null : new RvMethodHandler(methodName, this);
	}

	/** a panel that opens takes part in the application */
	@Override
	public void panelEventHappened(RvPanelEvent e)
	{
		if (e.getType() == RvPanelEvent.EventType.EVT_TYPE_OPEN)
		{
			registerPanel(e.source());
		}
	}

	// --------------------------------------------------------------------- 3D settings

	public Color getBackgroundColorView3D() { return m_backgroundColorView3D; }

	public void setBackgroundColorView3D(Color c, boolean bFireEvent) { m_backgroundColorView3D = c; fire3D(bFireEvent); }

	public void setAnnotationSizeIn3D(double v, boolean bFireEvent) { m_annotationSizeIn3D = v; fire3D(bFireEvent); }

	public double getAnnotationSizeIn3D() { return m_annotationSizeIn3D; }

	public void setStationSizeIn3D(double v, boolean bFireEvent) { m_stationSizeIn3D = v; fire3D(bFireEvent); }

	public double getStationSizeIn3D() { return m_stationSizeIn3D; }

	public void setItemDisplayDistanceThreshold(double v, boolean bFireEvent) { m_itemDisplayDistanceThreshold = v; fire3D(bFireEvent); }

	public double getItemDisplayDistanceThreshold() { return m_itemDisplayDistanceThreshold; }

	public void setStationDisplayDistanceThreshold(double v, boolean bFireEvent) { m_stationDisplayDistanceThreshold = v; fire3D(bFireEvent); }

	public double getStationDisplayDistanceThreshold() { return m_stationDisplayDistanceThreshold; }

	public void setFovMinView3D(double v, boolean bFireEvent) { m_fovMinView3D = v; fire3D(bFireEvent); }

	public void setFovMaxView3D(double v, boolean bFireEvent) { m_fovMaxView3D = v; fire3D(bFireEvent); }

	public void setMouseZoomDirectionSpeedInPanel(int v) { m_mouseZoomSpeedInPanel = v; }

	public void setMouseZoomDirectionSpeedInPanel3D(int v) { m_mouseZoomSpeedInPanel3D = v; }

	public void setPointCloudAntialiasing(int v, boolean bFireEvent) { m_pointCloudAntialiasing = v; fire3D(bFireEvent); }

	public void setPointCloudBasisColor(Col3f c, boolean bFireEvent) { m_pointCloudBasisColor = c; fire3D(bFireEvent); }

	/** true when the point clouds are degraded while moving */
	public boolean getPointCloudDegradeMode() { return m_pointCloudDegradeMode != 0; }

	public void setPointCloudDegradeMode(int v, boolean bFireEvent) { m_pointCloudDegradeMode = v; fire3D(bFireEvent); }

	public void setPointCloudGammaCorrection(double v, boolean bFireEvent) { m_pointCloudGammaCorrection = v; fire3D(bFireEvent); }

	public int getPointCloudMaxDisplayedMillions() { return m_pointCloudMaxDisplayedMillions; }

	/** the budget is kept in whole millions: the value is truncated */
	public void setPointCloudMaxDisplayedMillions(double v, boolean bFireEvent) { m_pointCloudMaxDisplayedMillions = (int) v; fire3D(bFireEvent); }

	public float getPointCloudPointSizeHR() { return m_pointCloudPointSizeHR; }

	public void setPointCloudPointSizeHR(float v, boolean bFireEvent) { m_pointCloudPointSizeHR = v; fire3D(bFireEvent); }

	public void setPointCloudPointSizeMR(double v, boolean bFireEvent) { m_pointCloudPointSizeMR = v; fire3D(bFireEvent); }

	public void setPointCloudPointSizeLR(double v, boolean bFireEvent) { m_pointCloudPointSizeLR = v; fire3D(bFireEvent); }

	/** a display setting stored by name, or null */
	public Object getDisplaySetting(String name) { return m_displaySettings.get(name); }

	public void setCursor3DColorCursor_DUM(Col3f c) { m_displaySettings.put("CURSOR3D COLOR CURSOR", c); }

	public void setCursor3DColorRay_DUM(Col3f c) { m_displaySettings.put("CURSOR3D COLOR RAY", c); }

	public void setCursor3DLineSizeRay_DUM(double v) { m_displaySettings.put("CURSOR3D LINE SIZE RAY", v); }

	public void setCursor3DRadiusCursor_DUM(double v) { m_displaySettings.put("CURSOR3D RADIUS CURSOR", v); }

	public void setCursor3DShininessCursor_DUM(double v) { m_displaySettings.put("CURSOR3D SHININESS CURSOR", v); }

	public void setCursor3DTransparencyCursor_DUM(double v) { m_displaySettings.put("CURSOR3D TRANSPARENCY CURSOR", v); }

	public void setItemMaterialShininessDefault_DUM(double v) { m_displaySettings.put("ITEM MATERIAL SHININESS", v); }

	public void setItemSelectedVertexTransparency_DUM(double v) { m_displaySettings.put("ITEM SELECTED VERTEX TRANSPARENCY", v); }

	public void setNavigationSphereColor_DUM(Col3f c) { m_displaySettings.put("NAVIGATION SPHERE COLOR", c); }

	public void setNavigationSphereRadius_DUM(double v) { m_displaySettings.put("NAVIGATION SPHERE RADIUS", v); }

	public void setNavigationSphereShininess_DUM(double v) { m_displaySettings.put("NAVIGATION SPHERE SHININESS", v); }

	public void setNavigationSphereTransparency_DUM(double v) { m_displaySettings.put("NAVIGATION SPHERE TRANSPARENCY", v); }

	public void setNavigationTriedreAxisLength_DUM(double v) { m_displaySettings.put("NAVIGATION TRIEDRE AXIS LENGTH", v); }

	public void setNavigationTriedreColorAxisX_DUM(Col3f c) { m_displaySettings.put("NAVIGATION TRIEDRE COLOR X", c); }

	public void setNavigationTriedreColorAxisY_DUM(Col3f c) { m_displaySettings.put("NAVIGATION TRIEDRE COLOR Y", c); }

	public void setNavigationTriedreColorAxisZ_DUM(Col3f c) { m_displaySettings.put("NAVIGATION TRIEDRE COLOR Z", c); }

	public void setNavigationTriedreLineSize_DUM(double v) { m_displaySettings.put("NAVIGATION TRIEDRE LINE SIZE", v); }

	private void fire3D(boolean bFireEvent)
	{
		if (bFireEvent)
		{
			performAfterAction(OperationType.UPDATE_3DVIEW, null);
		}
	}
}
