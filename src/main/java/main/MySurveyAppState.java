package main;

import app.RvApplication;
import app.RvEvent;
import app.annotation.RvAnnotationStructure;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvDEItemListener;
import app.model.RvModelStructureNode;
import app.group.RvGroupStructureNode;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;

import beltatra.ContextualMenuManager;

import campaign.RvAcquisitionCampaign;

import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import IO.video.Dialog_VideoRecording;

import io.project.IRvProject;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import main.launch.MySurveySplashScreen;
import main.launch.MySurveyTaskLoadApplication;
import main.launch.MySurvey_Application;

import notifications.IRvNotifProgress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

import pov.RvLocator;


import properties.MySurveyPropertyComponent;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import subscriptions.CollaborativeSystemManager;
import subscriptions.ExportResult;
import subscriptions.ShareGroupDialog;
import subscriptions.SubscriptionDialog;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import tasks.RvTask;

import tuples.Points;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;

import util.RvTranslation;
import util.gen.RvUtil;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteLevelContainer;
import view.sitelevel.RvSiteLevelMessage;
import view.threed.RvPanel3D;

/**
 * Application state of the desktop program: its windows are those of {@link MySurvey_Core}.
 */
public class MySurveyAppState extends RvAppState
{
	private static Dialog_VideoRecording s_videoRecordingDialog;

	private MySurvey_Core m_core;
	private MySurveyPropertyComponent m_propertyComponent;
	private RvMy4DModule m_my4DModule;
	private ContextualMenuManager m_contextualMenuManagerMS;
	private String m_configFileName;
	private String m_resourcePath;
	private String m_siteNodeDisplayType = "DISPLAY_ALL";
	private boolean m_bShowStationsSCAN = true;
	private boolean m_bShowStationsUHD = true;
	private boolean m_bShowCursor3DOnStationWindows = true;
	private boolean m_bMouseZoomInvertInPanel = false;
	private boolean m_bMouseZoomInvertInPanel3D = false;
	private boolean m_bQuickMode = false;
	private boolean m_bJavaFXStarted = false;
	private Map<String, String> m_args;
	private final List<RvModelStructureNode> m_modelStructure = new ArrayList<>();
	private CollaborativeSystemManager m_collaborativeSystemManager;
	private JRadioButton m_constraintButtonX;
	private JRadioButton m_constraintButtonY;
	private JRadioButton m_constraintButtonZ;
	private JTextField[] m_mouseCoordinateFields = new JTextField[0];
	private JLabel m_informationStateLabel;
	private String[] m_siteBrowserFilterConditions = {
		"header: Nom, field: name, operator: CONTAINS, valueType: STRING",
		"header: Commentaires, field: comments, operator: CONTAINS, valueType: STRING",
		"header: Type, field: type, operator: CONTAINS, valueType: STRING"
	};

	public MySurveyAppState()
	{
		super();
	}

	/** the current state when it is a MySurveyAppState, else null */
	public static MySurveyAppState getCurrent()
	{
		return (RvAppState.getCurrent() instanceof MySurveyAppState as) ? as : null;
	}

	public static void ifCurrentMS(Consumer<MySurveyAppState> action)
	{
		MySurveyAppState as = getCurrent();
		if (as != null)
		{
			action.accept(as);
		}
	}

	/** the dialog recording videos of the views, created on first use */
	public static Dialog_VideoRecording getVideoRecordingDialog()
	{
		if (s_videoRecordingDialog == null)
		{
			s_videoRecordingDialog = new Dialog_VideoRecording(RvAppState.getCurrent() != null ? RvAppState.getCurrent().getApplicationFrame() : null);
		}
		return s_videoRecordingDialog;
	}

	/** starts the JavaFX platform of the file choosers and color pickers: creating a JFXPanel starts it */
	private void startJavaFX()
	{
		try
		{
			new JFXPanel();
			Platform.setImplicitExit(false);
			m_bJavaFXStarted = true;
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.error("JavaFX could not start: " + e);
		}
	}

	/** stops the JavaFX platform started for the color pickers */
	public static void exitJavaFX()
	{
		try
		{
			Platform.exit();
		}
		catch (IllegalStateException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public MySurvey_Core getCore() { return m_core; }

	/** binds the core, then reads the settings of the project */
	public void init(MySurvey_Core core, String configFileName, String resourcePath, RvTask task)
	{
		m_core = core;
		m_configFileName = configFileName;
		m_resourcePath = resourcePath;
		try
		{
			configurationManager().readXML(new File(configFileName).toURI().toURL());
		}
		catch (IOException e)
		{
			Rvlog.logger.error("could not read configuration file " + configFileName + " : " + e);
		}
		m_notificationManager = components.notification.MySurveyNotificationsManager.get();
		if (RvConfiguration.getcurrent() != null)
		{
			m_subscriptionMan = new SubscriptionsManager(this, RvConfiguration.getcurrent());
		}
		startJavaFX();
		m_status = Status.INITIALIZED;
		MySurvey_Application.appStateCreated(this);
	}

	@Override
	public void initGUIEnvironment()
	{
		// runs before Translation.init: the look and feel (named through the translations) is applied later by the start
		System.setProperty("java.awt.headless", "false");
	}

	@Override
	public boolean allowsGUI() { return true; }

	@Override
	public JFrame getApplicationFrame() { return m_core != null ? m_core.getFrame() : null; }

	@Override
	public JFrame getConformityFrame() { return (m_core != null && m_core.getConformityFrame() != null) ? m_core.getConformityFrame() : super.getConformityFrame(); }

	@Override
	public RvProject findOrAskForProject(Map<String, String> args, MySurveyConfiguration config, MySurveyUser user)
	{
		String path = args.get(MySurvey_Application.PROJECT_ARG);
		if (path != null)
		{
			return MySurveyProject.readProjectAt(Path.of(path), true);
		}
		if (!allowsGUI())
		{
			return null;
		}
		// no project given: the user picks the project folder
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle(RvTranslation.getString("MySurveyAppState.ttc.chooseProject"));
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
		{
			return null;
		}
		File f = chooser.getSelectedFile();
		return MySurveyProject.readProjectAt(f.toPath(), true);
	}

	@Override
	public RvApplication.ExitCode launch(MySurveyConfiguration config, RvProject project, Map<String, String> args)
	{
		if (!(project instanceof MySurveyProject msProject))
		{
			return RvApplication.ExitCode.NO_PROJECT;
		}
		m_args = args;
		m_core = new MySurvey_Core(config);
		String title = config.get_ApplicationTitle(false);
		MySurveySplashScreen splash = new MySurveySplashScreen(config, title, msProject);
		splash.setVisible(true);
		new MySurveyTaskLoadApplication(config, m_core, splash, title, args, msProject).execute();
		return RvApplication.ExitCode.SUCCESS;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object processChangeInApplication(OperationType type, Object param)
	{
		Rvlog.logger.debug("operation " + type);
		switch (type)
		{
			case BEFORE_EXIT:
				return Boolean.valueOf(askForConfirm(new RvTranslation("MySurveyAppState.ttc.exit"), new RvTranslation("MySurveyAppState.ttc.exit.title"), MessageTypes.QUESTION));
			case BEFORE_DELETE_ITEMS:
			case BEFORE_DELETE_ITEM_GROUP:
			case BEFORE_DELETE_VERTEX:
			case BEFORE_CLOSE_POV_WINDOW:
				return Boolean.TRUE;
			case CREATE_SITE_LEVEL_VIEW_PANEL:
				DF_SiteLevelView dock = (m_core != null) ? m_core.getDockSiteNode() : null;
				m_siteNodeContainer = new RvSiteLevelContainer(this, (dock == null) ? null : () -> SwingUtilities.invokeLater(() -> {
					dock.updateCurrentPanel();
					dock.setTitleAccordingToCurrentUrl();
					dock.getComponent().revalidate();
					dock.getComponent().repaint();
				}));
				return m_siteNodeContainer;
			case CREATE_POV_WINDOW_PANEL:
				return createPovPanel(null);
			case CREATE_POV_WINDOW:
				return createPovWindow((RvLocator) param);
			case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
			case SET_POV_PANEL:
				return setDisplayedLocator((RvConfigurationManager) param);
			case DELETE_ITEMS:
				deleteItems((List<RvDEItem>) param);
				return null;
			case DELETE_ITEM_GROUP:
				// the group to delete comes in its parameters; a group alone tells that it is deleted
				if (param instanceof RvConfigurationManager params)
				{
					return deleteGroupImmediate(params, null);
				}
				return null;
			case DELETE_VERTEX:
				if (param instanceof RvDEItem item && item.selectedVertexIndex() != -1)
				{
					item.removeVertex(RvEditContextManager.getCurrent(), item.selectedVertexIndex(), true);
					// the database follows the removal
					item.fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED, false);
				}
				return null;
			case APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL:
				if (param instanceof RvSiteLevelMessage mess && mess.container instanceof RvSiteLevelContainer container)
				{
					container.showExternalPage(mess.pathExternalHTML);
				}
				return null;
			case MOVE_VIEWER_IN_CURRENT_WINDOW:
				// a panel whose viewer moved: the views showing its field of view follow
				if (param instanceof RvPanel panel)
				{
					panel.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE);
				}
				else if (param instanceof RvConfigurationManager params)
				{
					moveViewer3D(params);
				}
				return null;
			case SHOW_POV_WINDOW:
				updateCoreButtons();
				return null;
			case CLOSE_POV_WINDOW:
				closePovWindow(((RvConfigurationManager) param).getConfigurationItem("COMPONENT"));
				return null;
			case SET_ITEM_CREATE_MODE_CLASS:
				setCreateModeTemplate((RvDEItem) param);
				return null;
			case CREATE_ITEM:
				// the views draw the item created and their titles count it
				performAfterAction(OperationType.UPDATE_3DVIEW, param);
				return null;
			case PROPAGATE_ITEM_SELECTION_CHANGE:
				updateCoreButtons();
				return null;
			case RELEASE_EDIT_CONSTRAINTS:
				releaseEditConstraints();
				return null;
			case FINISH_LOADING_DE:
				if (((RvConfigurationManager) param).getConfigurationItem("SITE STRUCTURE") instanceof RvSiteStructure siteStructure)
				{
					siteStructure.reloadDE();
				}
				return null;
			case LOAD_SITE_STRUCTURE:
				reloadSiteStructure((RvConfigurationManager) param);
				return null;
			case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED:
				if (m_status.atLeast(Status.READY))
				{
					whenCampaignReady((RvAcquisitionCampaign) ((RvConfigurationManager) param).getConfigurationItem("campaign"));
				}
				return null;
			default:
				performAfterAction(type, param);
				return null;
		}
	}

	/**
	 * moves the camera of a 3D view (PANEL, else the main one): onto the ELEMENT, turned towards its
	 * POINT when given; or to CENTER, looking at POINT AT (else as now) and turning about PIVOT (else
	 * CENTER), these in the system of PROJECT
	 */
	private void moveViewer3D(RvConfigurationManager params)
	{
		RvPanel3D panel = (params.getConfigurationItem("PANEL") instanceof RvPanel3D panel3D) ? panel3D : getMainPanel3D();
		if (panel == null)
		{
			return;
		}
		RvCanvas3D canvas = panel.canvas();
		if (params.getConfigurationItem("ELEMENT") instanceof RvDEElement element)
		{
			canvas.tryToFitInFOV(element);
			if (params.getConfigurationItem("POINT") instanceof Points.Point3d point)
			{
				canvas.setLookAt(canvas.getCameraCoordinates(null), null, point, element.getRelatedProject(), true, true);
				canvas.setRotationPivot(point, element.getRelatedProject());
			}
		}
		else if (params.getConfigurationItem("CENTER") instanceof Points.Point3d center)
		{
			IRvProject project = (IRvProject) params.getConfigurationItem("PROJECT");
			Points.Point3d pointAt = (Points.Point3d) params.getConfigurationItem("POINT AT");
			Points.Point3d pivot = (Points.Point3d) params.getConfigurationItem("PIVOT");
			if (pointAt != null)
			{
				canvas.setLookAt(center, project, pointAt, project, true, true);
			}
			else
			{
				canvas.moveTo(center, project, true);
			}
			canvas.setRotationPivot(pivot != null ? pivot : center, project);
		}
		Rvlog.logger.info("3D view moved to " + canvas.getCameraCoordinates(null));
		panel.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE);
		panel.forcePanelToRedraw();
	}

	/**
	 * the toolbars show the state of the application again, once the sender (as the selection
	 * manager, which holds its lock the while) is done
	 */
	private void updateCoreButtons()
	{
		if (m_core != null)
		{
			SwingUtilities.invokeLater(() -> m_core.updateButtons(null));
		}
	}

	/** closes the dock of the point of view panel */
	private void closePovWindow(Object panel)
	{
		if (m_core == null || m_core.df_PovViews() == null)
		{
			return;
		}
		for (DF_PovView povView : m_core.df_PovViews())
		{
			if (povView != null && povView.panel() == panel)
			{
				povView.doClose();
			}
		}
		updateCoreButtons();
	}

	/**
	 * the panels create items like the template (the edit cursor shows it); none ends the creation
	 * and the item toolbar comes back to navigation
	 */
	private void setCreateModeTemplate(RvDEItem template)
	{
		RvEditContextManager.getCurrent().setTemplateItem(template);
		// clicks in the views create items while a template is set
		RvEditContextManager.getCurrent().setCreateModeIsOn(template != null);
		if (template != null)
		{
			RvEvent event = new RvEvent();
			event.setEventData("ITEM", template);
			m_listeners.forEach(listener -> listener.createModeActivated(event));
		}
		else if (m_core != null)
		{
			m_core.selectViewModeButton();
		}
	}

	/** lifts the constraints of an edit to one axis */
	private void releaseEditConstraints()
	{
		RvEditContextManager context = RvEditContextManager.getCurrent();
		context.setSuperConstraintOnAxisX(false);
		context.setSuperConstraintOnAxisY(false);
		context.setSuperConstraintOnAxisZ(false);
		for (JRadioButton button : new JRadioButton[] { m_constraintButtonX, m_constraintButtonY, m_constraintButtonZ })
		{
			if (button != null)
			{
				button.setSelected(false);
			}
		}
	}

	/** reads the site structure file of the "project" again; with "fireEvent" the views show the levels read */
	private void reloadSiteStructure(RvConfigurationManager params)
	{
		if (!(params.getConfigurationItem("project") instanceof RvProject project))
		{
			return;
		}
		project.loadSS((RvTask) params.getConfigurationItem("task"));
		if (Boolean.TRUE.equals(params.getConfigurationItem("fireEvent")))
		{
			// the site tree hears of it and shows the levels read
			project.getSiteStructure().fireEventStructureModified();
			if (m_siteNodeContainer != null)
			{
				m_siteNodeContainer.goToSiteLevel(null, null, null, true);
			}
		}
		if (params.getConfigurationItem("msgmgr") instanceof IRvNotifProgress notif)
		{
			notif.finish();
		}
	}

	/** removes the items still in a group from their data */
	private static void deleteItems(List<RvDEItem> items)
	{
		Map<RvDE, List<RvDEItem>> itemsPerDE = new LinkedHashMap<>();
		for (RvDEItem item : items)
		{
			if (item.getGroup() != null && item.getRelatedDE() != null)
			{
				itemsPerDE.computeIfAbsent(item.getRelatedDE(), de -> new ArrayList<>()).add(item);
			}
		}
		itemsPerDE.forEach(RvDE::processRemoveItems);
	}

	/** a point of view panel of the application, showing the locator when given (its UHD version where the licence allows it),
	 * plugged to the application so that it draws the items as they are added, changed or removed */
	private RvPanelPointOfView createPovPanel(RvLocator locator)
	{
		RvPanelPointOfView panel = new RvPanelPointOfView(locator, this, Feature.UHDMode.isAvailable(), SETTING_WITH_KEYPLAN);
		registerPanel(panel);
		panel.canvas().plugMeToApp();
		return panel;
	}

	/** a window of its own showing the locator */
	private RvPanelPointOfView createPovWindow(RvLocator locator)
	{
		RvPanelPointOfView panel = createPovPanel(locator);
		if (allowsGUI())
		{
			JFrame frame = new JFrame(locator != null ? locator.name() : "");
			frame.setIconImages(getApplicationFrame() != null ? getApplicationFrame().getIconImages() : List.of());
			frame.getContentPane().add(panel);
			frame.setSize(800, 600);
			frame.setLocationRelativeTo(getApplicationFrame());
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					panel.processClosureOperations();
					unregisterPanel(panel);
				}
			});
			frame.setVisible(true);
		}
		return panel;
	}

	/**
	 * shows the LOCATOR of the parameters in their COMPONENT, else in the point of view panel used
	 * last, looking at POINT AT (in the system of POINT AT REF PROJECT) with the field of view SET FOV
	 * when given
	 * @return the panel, null when there is none
	 */
	private RvPanelPointOfView setDisplayedLocator(RvConfigurationManager params)
	{
		RvPanelPointOfView panel = (params.getConfigurationItem("COMPONENT") instanceof RvPanelPointOfView pov) ? pov : RvPanelPointOfView.getLatestActive();
		RvLocator locator = (RvLocator) params.getConfigurationItem("LOCATOR");
		if (panel == null || locator == null)
		{
			return null;
		}
		panel.setDisplayedLocator(locator, (Points.Point3d) params.getConfigurationItem("POINT AT"), (IRvProject) params.getConfigurationItem("POINT AT REF PROJECT"),
				Boolean.TRUE.equals(params.getConfigurationItem("SMOOTH MODE")), (Double) params.getConfigurationItem("SET FOV"), null, true);
		// the view that shows the station comes to the front, a hidden one is opened
		if (m_core != null && m_core.df_PovViews() != null)
		{
			for (DF_PovView povView : m_core.df_PovViews())
			{
				if (povView != null && povView.panel() == panel)
				{
					SwingUtilities.invokeLater(() -> povView.doShow(false));
				}
			}
		}
		return panel;
	}

	@Override
	public void performAfterAction(OperationType type, Object param)
	{
		switch (type)
		{
			case UPDATE_3DVIEW:
			case LOAD_GRAPHICAL_SETTINGS:
			case ON_UPDATE_GRAPHICAl_SETTINGS:
				for (var panel : panels())
				{
					panel.repaint();
				}
				// the titles of the 3D views tell what they draw
				if (type == OperationType.UPDATE_3DVIEW && m_core != null && m_core.getViews3D() != null)
				{
					SwingUtilities.invokeLater(() -> {
						for (var view : m_core.getViews3D()) if (view != null) view.updateTitleText();
					});
				}
				break;
			case FORCE_SHOW_3DVIEW:
				if (m_core != null && !RvUtil.isNullOrEmpty(m_core.getViews3D()) && canDisplay3DPanel())
				{
					m_core.getView3D(0).bringToFront();
				}
				break;
			default:
				break;
		}
	}

	// ---------------------------------------------------------------- parameters of the start

	/** keeps the start arguments for the views; true when they could be read */
	public boolean AcceptParams(Map<String, String> args, RvConfigurationManager mgr)
	{
		if (args == null)
		{
			return false;
		}
		RvConfigurationManager target = (mgr != null) ? mgr : configurationManager();
		for (Map.Entry<String, String> e : args.entrySet())
		{
			target.setConfigurationItem(e.getKey(), e.getValue());
		}
		return true;
	}

	/** applies the settings read once all the parameters are known */
	public void finalizeParams(MySurveyConfiguration config)
	{
		new RvGraphicalSettings(this).load_ConfigurationGraphical(this);
	}

	public void readAllGraphicalSettings()
	{
		RvGraphicalSettings settings = new RvGraphicalSettings(this);
		settings.initialize_SystemVariables(this);
		settings.load_ConfigurationGraphical(this);
	}

	public void readAllAlgoSettings()
	{
		RvAlgoSettings settings = (RvAlgoSettings.getCurrent() != null) ? RvAlgoSettings.getCurrent() : new RvAlgoSettings();
		settings.load();
	}

	public void configureKeyEvents()
	{
		new MySurveyKeyEventManager(this);
	}

	public Image cursorIcon(String name)
	{
		URL url = Rv_Resourceloader.getResource("icons/cursors/" + name.toLowerCase().replace(' ', '_') + ".png");
		return (url == null) ? null : Toolkit.getDefaultToolkit().getImage(url);
	}

	// ---------------------------------------------------------------- structures

	public RvAnnotationStructure loadAnnotationStructure(Path root)
	{
		m_annotationStructure = new RvAnnotationStructure(this);
		m_annotationStructure.load_fromFolder(root);
		return m_annotationStructure;
	}

	/** the model files of the model folder, one node a file: dragged onto a 3D view, a node is imported */
	public boolean loadModelStructure(Path path)
	{
		m_modelStructure.clear();
		if (path == null || !Files.isDirectory(path))
		{
			return false;
		}
		try (Stream<Path> files = Files.list(path))
		{
			files.filter(Files::isRegularFile).sorted().map(RvModelStructureNode::new).forEach(m_modelStructure::add);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("could not read the model folder " + path + " : " + e);
			return false;
		}
	}

	/** the nodes read by loadModelStructure */
	public List<RvModelStructureNode> modelStructure() { return m_modelStructure; }

	public void readXML_SiteStructureTreeview(Element root) { m_siteNodeDisplayType = root.getAttribute("siteNodeDisplayType"); }

	public void readXML_GroupsTreeview(Element root) { }

	public void writeXML_SiteStructureTreeview(Document doc, Element root) { root.setAttribute("siteNodeDisplayType", m_siteNodeDisplayType); }

	public void writeXML_GroupsTreeview(Document doc, Element root) { }

	public void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(userName());
		out.writeBoolean(m_bShowStationsSCAN);
		out.writeBoolean(m_bShowStationsUHD);
	}

	public void setSiteNodeDisplayType(String type) { m_siteNodeDisplayType = type; }

	// ---------------------------------------------------------------- components

	public MySurveyPropertyComponent propertyComponent()
	{
		if (m_propertyComponent == null)
		{
			m_propertyComponent = new MySurveyPropertyComponent(this);
			// the selection is shown in it, and follows the items, groups, sites and projects
			RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
			selectionManager.setPropertyComponent(m_propertyComponent);
			addDEItemListener(selectionManager);
			RvProjectManager.getCurrent().addGroupStructureListener(selectionManager);
			RvProjectManager.getCurrent().addSiteStructureListener(selectionManager);
			RvProjectManager.getCurrent().addProjectListener(selectionManager);
		}
		return m_propertyComponent;
	}

	public void setContextualMenuManager(ContextualMenuManager manager)
	{
		m_contextualMenuManagerMS = manager;
		m_contextualMenuManager = manager;
	}

	public RvMy4DModule getMy4DModule() { return m_my4DModule; }

	public void setMy4DModule(RvMy4DModule module) { m_my4DModule = module; }

	/** the sharing between users, read from the configuration on first use */
	public CollaborativeSystemManager getCollaborativeSystemManager()
	{
		if (m_collaborativeSystemManager == null && RvConfiguration.getcurrent() != null)
		{
			m_collaborativeSystemManager = new CollaborativeSystemManager(RvConfiguration.getcurrent());
		}
		return m_collaborativeSystemManager;
	}

	/** true when the element is among the animated objects of the 4D planning */
	@Override
	public boolean isContributor4D(Object element)
	{
		RvMy4DPlanning planning = (m_my4DModule != null) ? m_my4DModule.getMy4DPlanning() : null;
		return planning != null && planning.getTransformableItemList().contains(element);
	}

	/** the first registered panel of the top view (the site level's plan), null when there is none */
	public RvPanel getMainPanelTopView()
	{
		for (RvPanel panel : panels())
		{
			if (panel.frameType() == FrameType.TOP_VIEW)
			{
				return panel;
			}
		}
		return null;
	}

	public JRadioButton getCoordinateConstraintButtonX() { return m_constraintButtonX; }

	public JRadioButton getCoordinateConstraintButtonY() { return m_constraintButtonY; }

	public JRadioButton getCoordinateConstraintButtonZ() { return m_constraintButtonZ; }

	/** the buttons of the status bar that constrain an edit to one axis */
	public void setCoordinateConstraintButtons(JRadioButton x, JRadioButton y, JRadioButton z)
	{
		m_constraintButtonX = x;
		m_constraintButtonY = y;
		m_constraintButtonZ = z;
	}

	/** the fields of the status bar showing the coordinates under the mouse and what the point is */
	public void setMouseCoordinateTextFields(JTextField x, JTextField y, JTextField z, JTextField pointInfo)
	{
		m_mouseCoordinateFields = new JTextField[] { x, y, z, pointInfo };
	}

	public void setMainProgressBar(RvProgressBar progressBar) { m_mainProgressBar = progressBar; }

	/** the label of the status bar that shows the state messages */
	public void setInformationStateLabel(JLabel label) { m_informationStateLabel = label; }

	@Override
	public MySurveyAppState InformationStateLabel() { return this; }

	/** logs the message and shows it in the status bar */
	@Override
	public void setWarningText(RvTranslation message, int level, RvTranslation details)
	{
		super.setWarningText(message, level, details);
		if (m_informationStateLabel != null)
		{
			setWarningText(message.toString(), level, details, null, null, null);
		}
	}

	/**
	 * shows the message in the status bar, in the colours when given
	 * @param details shown as the tooltip when given
	 */
	public void setWarningText(String message, int level, RvTranslation details, Color foreground, Color background, Icon icon)
	{
		if (m_informationStateLabel == null)
		{
			super.setWarningText(new RvTranslation(null, message), level, details);
			return;
		}
		JLabel label = m_informationStateLabel;
		SwingUtilities.invokeLater(() -> {
			label.setText(message);
			label.setToolTipText(details != null && details.hasString() ? details.toString() : null);
			label.setForeground(foreground != null ? foreground : UIManager.getColor("Label.foreground"));
			label.setOpaque(background != null);
			label.setBackground(background);
			label.setIcon(icon);
		});
	}

	// ---------------------------------------------------------------- display

	public boolean canDisplaySecondPovView() { return allowsGUI(); }

	public boolean getShowStationsSCAN() { return m_bShowStationsSCAN; }

	public void setShowStationsSCAN(boolean b) { m_bShowStationsSCAN = b; performAfterAction(OperationType.UPDATE_3DVIEW, null); }

	public boolean getShowStationsUHD() { return m_bShowStationsUHD; }

	public void setShowStationsUHD(boolean b) { m_bShowStationsUHD = b; performAfterAction(OperationType.UPDATE_3DVIEW, null); }

	public void setShowCursor3DOnStationWindows(boolean b) { m_bShowCursor3DOnStationWindows = b; }

	public void setShowPointsOfViewEnabled(boolean b) { m_bShowPointsOfView = b; performAfterAction(OperationType.UPDATE_3DVIEW, null); }

	public void setMouseZoomIsInvertInPanel(boolean b) { m_bMouseZoomInvertInPanel = b; }

	public void setMouseZoomIsInvertInPanel3D(boolean b) { m_bMouseZoomInvertInPanel3D = b; }

	public void toggleQuickmode() { m_bQuickMode = !m_bQuickMode; performAfterAction(OperationType.UPDATE_3DVIEW, null); }

	public boolean isQuickMode() { return m_bQuickMode; }

	public void setIsWireframe(boolean b) { m_bWireframe = b; performAfterAction(OperationType.UPDATE_3DVIEW, null); }

	/** the fields the site browser can be filtered on */
	public String[] getSiteBrowserFilterConditions() { return m_siteBrowserFilterConditions; }

	/** switches the edition (translation, rotation or none) and shows its manipulator on the selection */
	public void setCurrentActionType(RvEditMode.ActionType type)
	{
		RvEditContextManager.getCurrent().actionType = type;
		setCurrentManipulator(RvEditMode.isActionOfTypeMatrixTransform(type) ? new RvManipulator() : null);
		forAllPanels(panel -> {
			if (panel.canvas() != null && panel.canvas().getSceneGraphManager() != null)
			{
				panel.canvas().getSceneGraphManager().updateManipulatorWithCurrentSelection();
			}
			panel.repaint();
		}, false);
	}

	// ---------------------------------------------------------------- creation of items

	/** the template of the items being created, null when none is */
	public RvDEItem itemCreateModeClass() { return m_createModeItem; }

	/**
	 * starts the creation by hand of items of the class in the main project; a class that can't
	 * be created (as navigation's 0) ends the creation mode. Nothing stays selected, so that the
	 * next click creates an item rather than edits the one selected.
	 * @return true when the creation started
	 */
	public boolean tryStartItemManualCreation(int itemClassId, String itemClassParams)
	{
		RvProject project = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		RvDEItem template = (project != null && itemClassId > 0) ? RvDEItemLegacyManager.createItem(itemClassId, itemClassParams, this, project) : null;
		if (template == null)
		{
			terminateCreateMode(null);
			return false;
		}
		RvSelectionManager.getCurrent().deselectAllElements();
		setItemCreateMode(template);
		return true;
	}

	/** copies the group read from a transient file into grpDest, in the project's database */
	public boolean putTransientGroupInUserDatabase(RvGroupStructureNode transientGroupNode, RvDEItemGroup grpDest)
	{
		RvProject project = transientGroupNode.getRelatedProject();
		return project != null && project.putTransientGroupInUserDatabase(transientGroupNode, grpDest);
	}

	/** asks how to share the group and shares it; the panels of properties show its new state */
	public void shareGroup(RvDEItemGroup group)
	{
		ExportResult result = new ShareGroupDialog(getApplicationFrame(), MySurveyConfiguration.getcurrent(), group).doModal();
		if (result.getState() == RvDEItemGroup.SharedStatus.FILEOK)
		{
			group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.SHARE, null);
		}
	}

	/** shows the subscriptions of the user to the shares */
	public void controlSubscriptions() { SubscriptionDialog.doModal(this); }

	/** the arguments of another start of the program, handed on to this one: its window comes to the front */
	public void callWithArgs(String[] args)
	{
		Rvlog.logger.debug("arguments handed on: " + String.join(" ", args));
		if (getApplicationFrame() != null)
		{
			getApplicationFrame().toFront();
		}
	}

	// ---------------------------------------------------------------- key plan

	/** shows the station of the locator on the key plan */
	public void locatePovLocatorOnKeyPlan(RvLocator locator, boolean bSelect, boolean bShowOrtho)
	{
		RvSiteStructurePov pov = locator.siteStructurePov();
		if (pov != null)
		{
			locatePovOnKeyPlan(pov, bSelect, bShowOrtho);
		}
	}

	/** shows the current level of the key plan centred on the camera of the main 3D view */
	public void locateCamera3DOnKeyPlan()
	{
		RvPanel3D panel = getMainPanel3D();
		if (panel == null || m_siteNodeContainer == null)
		{
			return;
		}
		RvProject project = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		m_siteNodeContainer.goToSiteLevel(m_siteNodeContainer.siteStructureNode(), panel.canvas().getCameraCoordinates(project), project, true);
	}

	public void unregisterPanel(RvPanel panel)
	{
		m_panels.remove(panel);
		removeListener(panel);
	}

	public void removeDEItemListener(RvDEItemListener listener) { m_deItemListeners.remove(listener); }

	public Boolean toggleFullScreen() { return m_core != null ? m_core.toggleFullScreen() : Boolean.FALSE; }

	public boolean isInitJavaFX() { return m_bJavaFXStarted; }

	public void setPanoramicSettingInPOV(RvLocator locator, Points.Point3d pointAt, RvProject project, double fov)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("LOCATOR", locator);
		params.setConfigurationItem("POINT AT", pointAt);
		params.setConfigurationItem("POINT AT REF PROJECT", project);
		params.setConfigurationItem("SET FOV", fov);
		processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	/** leaves every edition mode */
	public void processPanicKey(Component c)
	{
		terminateCreateMode(null);
		processChangeInApplication(OperationType.RELEASE_EDIT_CONSTRAINTS, c);
	}

	/** the next click on the selected element inserts a vertex after its selected one */
	public void activateInsertVertexMode()
	{
		RvDEElement element = RvSelectionManager.getSelectedElement();
		if (element != null)
		{
			element.setInsertVertexMode(true);
		}
	}

	public void OptimizeAllPovs() { performAfterAction(OperationType.UPDATE_3DVIEW, null); }

	public void launchPivotManager(RvDEItem item, JFrame frame) { locateItemOn3DView(item, getMainPanel3D(), null); }

	public void launchGroupPivotManager(RvDEItemGroup group, JFrame frame) { locateGroupItemsOn3DView(group, getMainPanel3D()); }

	// ---------------------------------------------------------------- the end

	public void tryToShutDown()
	{
		if (m_core != null)
		{
			m_core.askToShutdown();
		}
	}

	public void stopUI()
	{
		m_status = Status.CLOSING;
		exitJavaFX();
	}

	public void shutdownDataBase()
	{
		saveWhatsNeeded();
		RvProjectManager.getCurrent().closeAllProjects();
	}
}
