package main;

import app.RvApplication;
import app.annotation.RvAnnotationStructure;
import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import beltatra.ContextualMenuManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JFileChooser;

import IO.video.Dialog_VideoRecording;

import javafx.application.Platform;

import main.launch.MySurveySplashScreen;
import main.launch.MySurveyTaskLoadApplication;
import main.launch.MySurvey_Application;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import planning.RvMy4DModule;

import pov.RvLocator;

import preferences.LookAndFeel;

import properties.MySurveyPropertyComponent;

import settings.RvGraphicalSettings;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import tasks.RvTask;

import tuples.Points;

import util.RvTranslation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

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
		m_notificationManager = components.notification.MySurveyNotificationsManager.get();
		m_status = Status.INITIALIZED;
		MySurvey_Application.appStateCreated(this);
	}

	@Override
	public void initGUIEnvironment()
	{
		LookAndFeel.setLookAndFeel_byName(LookAndFeel.getLookAndFeelName());
	}

	@Override
	public boolean allowsGUI() { return true; }

	@Override
	public Frame getApplicationFrame() { return m_core != null ? m_core.getFrame() : null; }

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
			default:
				performAfterAction(type, param);
				return null;
		}
	}

	@Override
	public void performAfterAction(OperationType type, Object param)
	{
		if (type == OperationType.UPDATE_3DVIEW)
		{
			for (var panel : panels())
			{
				panel.repaint();
			}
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
		Rvlog.logger.debug("algo settings are read from " + m_configFileName);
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

	public boolean loadModelStructure(Path path)
	{
		return path != null && path.toFile().exists();
	}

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

	public Object getCollaborativeSystemManager() { return null; }

	@Override
	public boolean isContributor4D(Object element)
	{
		return m_my4DModule != null && (element instanceof RvDEItem || element instanceof RvDEItemGroup);
	}

	public RvPanel3D getMainPanelTopView() { return null; }

	public JRadioButton getCoordinateConstraintButtonX() { return null; }

	public JRadioButton getCoordinateConstraintButtonY() { return null; }

	public JRadioButton getCoordinateConstraintButtonZ() { return null; }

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

	public Boolean toggleFullScreen() { return m_core != null ? m_core.toggleFullScreen() : Boolean.FALSE; }

	public boolean isInitJavaFX() { return m_bJavaFXStarted; }

	public void setPanoramicSettingInPOV(RvLocator locator, Points.Point3d pointAt, RvProject project, double fov)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("LOCATOR", locator);
		params.setConfigurationItem("POINT AT", pointAt);
		params.setConfigurationItem("PROJECT", project);
		params.setConfigurationItem("FOV", fov);
		processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	/** leaves every edition mode */
	public void processPanicKey(Component c)
	{
		terminateCreateMode(null);
		processChangeInApplication(OperationType.RELEASE_EDIT_CONSTRAINTS, c);
	}

	public void activateInsertVertexMode() { processChangeInApplication(OperationType.BEFORE_DELETE_VERTEX, null); }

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
