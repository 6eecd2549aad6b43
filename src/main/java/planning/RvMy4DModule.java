/*
 * Builds and runs the single my4D window: a JFrame that turns the planning data held by an
 * RvMy4DPlanning into tabbed tree-table browsers, two timeline panels and a toolbar of import,
 * export and editing actions. The constructor claims the static s_current slot, connects the
 * planning to the app state and the project manager, builds each browser from its planning
 * structure, then creates the animation manager and registers the panels with it. Toolbar actions
 * read or write files through the planning object and then call compile so the timeline layout is
 * rebuilt. Project activation and import events come back through the listener callbacks, which
 * load my4d.msz and resize the planning panel.
 */
package planning;

import algo.IRvElement4D;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import clash.RvClashManager;

import components.notification.MySurveyNotificationsManager;

import event.RvProjectEvent;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;

import octree.RvPointCloudOctree;

import planning.IHM.RvDateTimePicker;
import planning.IHM.kinematic.My4DKinematicEditionPanel;
import planning.IHM.scenario.My4DScenarioEdition_Dialog;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectBrowser;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityBrowser;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyBrowser;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.kinematics.RvMy4DKinematicBrowser;
import planning.my4DElement.kinematics.RvMy4DKinematicStructure;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictBrowser;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictStructure;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectBrowser;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectStructure;
import planning.my4DElement.scenario.RvMy4DynScenarioBrowser;
import planning.my4DElement.scenario.RvMy4DynScenarioStructure;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DTaskBrowser;
import planning.my4DElement.tasks.RvMy4DTaskStructure;
import planning.my4DElement.volumes.RvMy4DVolumeBrowser;
import planning.my4DElement.volumes.RvMy4DVolumeStructure;

import rv3D.NotNull;

import trajectories.TrajectoryBrowser;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

/**
 * MY4D UI panel
 * 
 * @see RvMy4D
 * @see RvPanelTaskPlanning
 * @see RvMy4DPlanning
 * 
 *
 */
public class RvMy4DModule extends JFrame implements RvMy4DPlanningListener, RvProjectListener {
	public static final boolean SETTING_LEGACY_4D = true;

	/**
	 * Name of the binary planning file that loadMy4DWhenExists looks for inside the project's DE
	 * directory. Changing it changes which file is picked up when a project becomes active.
	 */
	public static final String MY4D_FILENAME = "my4d.msz";

	/**
	 * value for the "JScrollPane.setUnitIncrement", this is the vertical scroll
	 * speed.
	 */
	public static int verticalScrollUnitIncrement = 30;

	// File extensions filter. These are file namer extension filter for the file
	// manager
	public static final FileFilter filter_My4DPlanning = new FileNameExtensionFilter("Planning My4D", "txt");
	/**
	 * Accepts both .txt and .cin files. filter_My4DPlanning also accepts .txt, so each import
	 * dialog installs only its own filter and turns off the all-files option to keep the two kinds
	 * of text file apart.
	 */
	public static final FileFilter filter_kinematic = new FileNameExtensionFilter("Cinématique My4D", "txt", "cin");
	public static final FileFilter filter_My4DData = new FileNameExtensionFilter("My4D Data", "my4D");
	public static final FileFilter filter_Scenario = new FileNameExtensionFilter("Scenario", "scn");
	/**
	 * The export actions choose the file extension by comparing the selected filter's description
	 * with the literal "CSV". This description and that comparison must change together; with any
	 * other selected filter the export gets ".txt".
	 */
	public static final FileFilter filter_ExportCSV = new FileNameExtensionFilter("CSV", "csv");
	public static final FileFilter filter_ExportTxt = new FileNameExtensionFilter("Txt", "txt");

	/**
	 * Each string is one filter condition handed to RvFilterBox, written as comma-separated key:
	 * value pairs for header, field, operator and valueType. These two defaults are replaced as a
	 * whole when the planningCoActivityBrowserTableFilterConditions configuration item is set.
	 */
	protected static final String defaultCoactivityBrowserFilterConditions[] = {
			"header: Id, \t\t\t\t\t" +
					"field: getAttributeString#getId,\t\t\t\t" +
					"operator: CONTAINS, \t\t" +
					"valueType: STRING",
			"header: Nom, \t\t\t\t\t" +
					"field: getAttributeString#getName,\t\t\t\t" +
					"operator: CONTAINS, \t\t" +
					"valueType: STRING", };
	/**
	 * Single name-contains condition used as the default by every browser built in the constructor
	 * except the coactivity one. Each browser can replace it with its own configuration item.
	 */
	protected static final String defaultVolumeBrowserFilterConditions[] = {
			"header: Nom, \t\t\t\t\t" +
					"field: getAttributeString#getName,\t\t\t\t" +
					"operator: CONTAINS, \t\t" +
					"valueType: STRING" };

	/**
	 * Task timeline panel, created in the constructor only after all browsers exist. The binary
	 * import actions and loadMy4DWhenExists check it for null and skip reading when it is absent,
	 * while the planning event handlers use it without a check.
	 */
	private RvPanelTaskPlanning m_panelPlanning = null;

	public RvPanelTaskPlanning getPanelPlanning() {
		return m_panelPlanning;
	}

	/**
	 * App state passed to the constructor; the planning object is built from it and every filter
	 * box receives it.
	 */
	private MySurveyAppState m_appState = null;

	public MySurveyAppState getAppState() {
		return m_appState;
	}

	/**
	 * My 4D planning data
	 */
	private RvMy4DPlanning m_my4DPlanning = null;

	/**
	 * Gets the 4d planning.
	 *
	 * @return the 4d planning
	 */
	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	/**
	 * Radio button created in createToolBar. Its action reads the button's own selected state,
	 * which works because the field is assigned as soon as the action object has been created and
	 * before the button can be clicked.
	 */
	private JRadioButton btn_StickFrameOnTop = null;
	/**
	 * Starts as an empty manager and is replaced by the constructor argument. getIconName and
	 * getIconPath read icon locations from it, so every icon key used by the toolbar and the
	 * animation manager must be present in it.
	 */
	private RvConfigurationManager m_paramManager = new RvConfigurationManager();

	/**
	 * Merges a spatial planning panel into a scroll pane.
	 */
	private JScrollPane m_panelPlanningScrollPane;

	public JScrollPane getScrollPane() {
		return m_panelPlanningScrollPane;
	}

	/**
	 * Result of the most recent load that reached the planning: the text planning import, a binary
	 * read, or the last kinematic or scenario file import that returned. When a load throws, the
	 * exception is logged and this flag keeps its previous value.
	 */
	private boolean m_bIsPlanningLoaded = false;

	private JTabbedPane m_tabbedPanes;

	/**
	 * Maps a tab title to the index it received when added. Tabs are added only when their feature
	 * flag is on, so an index depends on the flags. getPopupDescription looks tabs up here by
	 * title rather than by fixed number, and its keys must match the titles added in the
	 * constructor exactly.
	 */
	private HashMap<String, Integer> m_tabbedPaneIdHashMap = new HashMap<String, Integer>();

	/**
	 * Browsers kept in fields are exposed through getters. The coactivity browser exists only as a
	 * constructor local and is reached through its tab.
	 */
	private RvMy4DVolumeBrowser m_volumeBrowser;
	private RvMy4DInconsistencyBrowser m_inconsistencyBrowser;
	private RvMy4DMoveConflictBrowser m_moveConflictBrowser;
	private RvMy4DynScenarioBrowser m_scenarioBrowser;

	private RvMy4DTaskBrowser m_taskBrowser;

	public HashMap<String, Integer> getTabbedPaneIdHashMap() {
		return m_tabbedPaneIdHashMap;
	}

	public RvMy4DVolumeBrowser getVolumeBrowser() {
		return m_volumeBrowser;
	}

	public RvMy4DInconsistencyBrowser getInconsistencyBrowser() {
		return m_inconsistencyBrowser;
	}

	public RvMy4DynScenarioBrowser getScenarioBrowser() {
		return m_scenarioBrowser;
	}

	public RvMy4DTaskBrowser getTaskBrowser() {
		return m_taskBrowser;
	}

	/**
	 * all My4D object RvPanelScenarioPlanning
	 */
	private RvPanelScenarioPlanning panelScenarioPlanning = null;

	/**
	 * animation manager responsible for managing the play bar for a temporal
	 * visualization of any represented data in my4D
	 */
	private RvAnimationManager m_animationManager;
	private RvTreeTableModel m_moveConflictModel;
	private RvMy4DKinematicBrowser m_kinematicBrowser;
	private RvMy4DAnimatedObjectBrowser m_animatedObjectBrowser;
	private RvMy4DRemoteControlObjectBrowser m_remoteControlObjectBrowser;
	/**
	 * Icon button whose tooltip carries the help text for the selected tab. The tab change
	 * listener rewrites the tooltip on each switch.
	 */
	private JButton m_helpButton;

	public RvPanelScenarioPlanning getPanelScenarioPlanning() {
		return this.panelScenarioPlanning;
	}

	public RvAnimationManager getAnimationManager() {
		return m_animationManager;
	}

	public RvMy4DAnimatedObjectBrowser getAnimatedObjectBrowser() {
		return m_animatedObjectBrowser;
	}

	public RvMy4DRemoteControlObjectBrowser getRemoteControlObjectBrowser() {
		return m_remoteControlObjectBrowser;
	}

	/**
	 * Delay between two animation frames, in nanoseconds
	 */
	private long m_timeDelay = 16666667L;

	/**
	 * Holds the one live module. The constructor sets it inside a class-level lock as its first
	 * step, so getCurrent already returns the frame for objects built during construction, and it
	 * is the guard that refuses a second instance.
	 */
	private static RvMy4DModule s_current;

	public JTabbedPane getTabPane() {
		return m_tabbedPanes;
	}

	/**
	 * Reports m_bIsPlanningLoaded; see that field for which actions set it.
	 */
	public boolean getIsPlanningLoaded() {
		return m_bIsPlanningLoaded;
	}

	/**
	 * Clamps the rate to 0.1..60 frames per second and stores the period in nanoseconds. For 30
	 * fps: 1/30 × 1e9 is about 33.3 million ns. The 60 fps ceiling gives about 16.7 million ns,
	 * and the 0.1 floor gives 10 billion ns, which still fits in the long. The constructor later
	 * divides this by 1,000,000 to give the animation manager a delay in milliseconds.
	 */
	private void setFrameRate(float fps) {
		fps = RvUtil.clamp(fps, 0.1f, 60f);
		m_timeDelay = (long) ((1.f / fps) * 1e9f);
	}

	/**
	 * Method to get a filename from it path
	 * 
	 * Example:
	 * 
	 * String y = getIconName("ICON_CLOCK"); will return the filename of the ICON
	 * that sixt in the m_paramManager map as the key "ICON_CLOCK".
	 * 
	 * in this example : y will be "clock.png" if m_paramManager looks like {
	 * "ICON_CLOCK" -> "PROGRAMDATA/RESOURCES/icons/clock.png" }
	 *
	 * @param iconKey : key of the the Icon Map
	 * @return a String corresponding to the filename without the path
	 */
	public String getIconName(String iconKey) {
		// Returns an empty string when no manager is set. Otherwise the key must map to a String,
		// because the cast result is dereferenced directly.
		if (m_paramManager == null)
			return "";
		// Backslashes become slashes first, so Windows-style and forward-slash paths split the
		// same way. For example, "PROGRAMDATA\RESOURCES\icons\clock.png" becomes four parts and
		// the last one, "clock.png", is returned.
		String iconSubPath = ((String) m_paramManager.getConfigurationItem(iconKey)).replace("\\", "/");
		String[] split = iconSubPath.split("\\/");

		// Filename is the last element in the path
		String iconName = split[split.length - 1];

		return iconName;
	}

	/**
	 * Method to get the path to directory containing an icon from its key
	 * 
	 * @see RvMy4DModule#getIconName
	 *
	 * @param iconKey : key in the configuration icon HashMap
	 * @return a String of the dirent path
	 */
	public String getIconPath(String iconKey) {
		String iconPath = "";
		if (m_paramManager == null)
			return "";
		// Same normalisation and split as getIconName, so the two methods agree on where the file
		// name begins.
		String iconSubPath = ((String) m_paramManager.getConfigurationItem(iconKey)).replace("\\", "/");
		String[] split = iconSubPath.split("\\/");
		// Rebuilds the directory from every part but the last, joined with '/', then adds a
		// trailing '/'. For "PROGRAMDATA/RESOURCES/icons/clock.png" the parts are PROGRAMDATA,
		// RESOURCES, icons and clock.png, giving "PROGRAMDATA/RESOURCES/icons/". The toolbar
		// passes this and getIconName's result separately to ButtonFeatures, and concatenated they
		// give back the full path.
		iconPath = split[0];
		for (int i = 1; i < split.length - 1; i++) {
			iconPath += "/" + split[i];
		}
		iconPath += "/"; // Finally we append a "/" at the end of the path
		return iconPath;
	}

	/**
	 * Returns null until a module has been constructed.
	 */
	public static RvMy4DModule getCurrent() {
		return s_current;
	}

	public RvMy4DModule(final MySurveyAppState appState, RvConfigurationManager paramManager) {

		// The null test and the assignment share one lock on the class, so two threads cannot both
		// pass the test. A second construction while s_current is set throws before any listener
		// is registered or any field is touched.
		synchronized (RvMy4DModule.class) {
			if (s_current != null) {
				throw new IllegalStateException("there can be only one RvMy4DModule at the same time");
			}
			s_current = this;
		}

		m_paramManager = paramManager;

		m_appState = appState;

		// The planning object is created first because every browser, panel and listener below
		// reads its structures. It subscribes to DE item changes and group structure changes, and
		// this frame subscribes to both project events and planning events.
		m_my4DPlanning = new RvMy4DPlanning(m_appState);
		m_appState.addDEItemListener(m_my4DPlanning);
		RvProjectManager.getCurrent().addGroupStructureListener(m_my4DPlanning);
		RvProjectManager.getCurrent().addProjectListener(this);
		m_my4DPlanning.addListener(this);

		// Fixed 1000×1000 starting bounds. The scroll pane sizes computed further down read
		// getWidth and getHeight, so they see these values.
		setBounds(0, 0, 1000, 1000);
		setTitle("my4D");
		URL iconUrl = Rv_Resourceloader.getResource("planning/ICONS/conformity.png");

		setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));
		// Closing disposes only this frame; the rest of the application keeps running.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Sets the animation period to 30 fps before the animation manager reads m_timeDelay near
		// the end of the constructor.
		setFrameRate(30);

		/**
		 * all My4D object RvMy4DCoActivityBrowser
		 */
		// Create a tree table for the data first
		RvMy4DCoActivityStructure coactivityStructure = m_my4DPlanning.getCoActivityStructure();
		// Every browser below is built with the same steps. Its planning structure is converted
		// into a tree-table user-object tree, and the column layout, sort flag and row height are
		// read from RvMy4D. Per-column renderer links and widths are derived from the column list,
		// then an RvTreeTableModel is built and wrapped in a browser table.
		RvTreeTableUserObjectStructure myDataTree = coactivityStructure.toTreeTableUserObjectStructure();

		String[] tableStructure = RvMy4D.coactivityBrowserTableStructure();
		boolean bSortable = RvMy4D.coactivityBrowserTableIsSortable();
		int tableRowHeight = RvMy4D.coactivityBrowserTableRowHeight();

		RvMy4D.coactivityBrowserTableTypeFieldName();

		RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);

		ArrayList<RvConfigurationManager> tableTitleRenderer = RvMy4D.coactivityBrowserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		RvMy4DCoActivityBrowser browser = new RvMy4DCoActivityBrowser(coactivityStructure, model, tableStructure,
				RvMy4D.paramManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
		// taskProgressColumnIndex returns -1 when the column layout has no progress column;
		// otherwise that column gets a progress-bar renderer. If installing it throws, the error
		// is logged at debug level and the column keeps the renderer it already had.
		int taskProgressColInd = browser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(browser);
			try {
				browser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		// The coactivity browser listens to the planning directly. The volume, scenario, task,
		// kinematic, animated-object and remote-control browsers listen to their structure
		// instead, and each structure listens to the planning.
		m_my4DPlanning.addListener(browser);
		// Tree expand and collapse icons come from the app configuration keys EXPANDED and
		// COLLAPSED, scaled to 20 pixels; each browser uses the same pair.
		browser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		browser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		// Clicking a column header sorts the rows through the automatically created row sorter.
		browser.setAutoCreateRowSorter(true);

		// Additional filter conditions initialization
		String filterConditions[] = defaultCoactivityBrowserFilterConditions;
		// A configured value replaces the defaults entirely and is split on ';', one condition per
		// segment. For example, "header: Id, ...;header: Nom, ..." yields two conditions. A single
		// condition therefore cannot contain a semicolon.
		String browserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningCoActivityBrowserTableFilterConditions");
		if (browserTableFilterConditions != null)
			filterConditions = browserTableFilterConditions.split(";");
		// The filter box notifies the browser attached to it. It sits above the scrolling table in
		// a BorderLayout panel that becomes the CoActivités tab.
		RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions);
		panelSearch.addListener(browser);
		JPanel viewer = new JPanel(new BorderLayout());
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

		/**
		 * all MY4D object RvMy4DMoveConflictBrowser
		 */
		// Create a tree table for the data first
		RvMy4DMoveConflictStructure moveConflictStructure = m_my4DPlanning.getMoveConflictStructure();
		// Move conflicts follow the same steps. Their filter defaults come from the volume
		// defaults, and the browser receives no title renderer and no renderer manager.
		RvTreeTableUserObjectStructure myMoveConflictDataTree = moveConflictStructure.toTreeTableUserObjectStructure();

		String[] moveConflictTableStructure = RvMy4D.moveConflictBrowserTableStructure();
		boolean bMoveConflictSortable = RvMy4D.moveConflictBrowserTableIsSortable();
		int moveConflictTableRowHeight = RvMy4D.moveConflictBrowserTableRowHeight();

		RvMy4D.moveConflictBrowserTableTypeFieldName();

		RvConfigurationManager moveConflictColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(moveConflictTableStructure);
		RvConfigurationManager moveConflictColumnWidthManager = RvTreeTableHelper
				.getColumnWidthManager(moveConflictTableStructure);

		RvMy4D.moveConflictBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		m_moveConflictModel = new RvTreeTableModel(myMoveConflictDataTree, moveConflictTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The move conflict browser gets the conflict structure, so its own notifications come
		// from the planning listener registration a few steps below.
		m_moveConflictBrowser = new RvMy4DMoveConflictBrowser(moveConflictStructure, m_moveConflictModel,
				moveConflictTableStructure, RvMy4D.paramManager, bMoveConflictSortable, moveConflictTableRowHeight,
				moveConflictColumnRendererLinkManager, moveConflictColumnWidthManager, null, null);
		taskProgressColInd = m_moveConflictBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_moveConflictBrowser);
			try {
				m_moveConflictBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		m_my4DPlanning.addListener(m_moveConflictBrowser);
		m_moveConflictBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_moveConflictBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_moveConflictBrowser.setAutoCreateRowSorter(true);

		// Filter additional initialization
		String moveConflictFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String moveConflictBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningMoveConflictBrowserTableFilterConditions");
		if (moveConflictBrowserTableFilterConditions != null)
			moveConflictFilterConditions = moveConflictBrowserTableFilterConditions.split(";");
		RvFilterBox moveConflictPanelSearch = new RvFilterBox(m_appState, moveConflictFilterConditions);
		moveConflictPanelSearch.addListener(m_moveConflictBrowser);
		JPanel moveConflictViewer = new JPanel(new BorderLayout());
		moveConflictViewer.add(moveConflictPanelSearch, BorderLayout.NORTH);
		moveConflictViewer.add(new JScrollPane(m_moveConflictBrowser), BorderLayout.CENTER);

		/***************************************************************************************/
		/***************************************************************************************/
		/**
		 * all My4D object RvMy4DInconsistencyBrowser
		 */
		// Create a tree table for the data first
		RvMy4DInconsistencyStructure inconsistencyStructure = m_my4DPlanning.getInconsistencyStructure();
		// Inconsistencies follow the same steps, with their column layout, sort flag and row
		// height read from the inconsistency settings.
		RvTreeTableUserObjectStructure myInconsistencyDataTree = inconsistencyStructure.toTreeTableUserObjectStructure();

		String[] inconsistencyTableStructure = RvMy4D.inconsistencyBrowserTableStructure();
		boolean bInconsistencySortable = RvMy4D.inconsistencyBrowserTableIsSortable();
		int inconsistencyTableRowHeight = RvMy4D.inconsistencyBrowserTableRowHeight();

		RvMy4D.inconsistencyBrowserTableTypeFieldName();

		RvConfigurationManager inconsistencyColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(inconsistencyTableStructure);
		RvConfigurationManager inconsistencyColumnWidthManager = RvTreeTableHelper
				.getColumnWidthManager(inconsistencyTableStructure);

		RvMy4D.moveConflictBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		m_moveConflictModel = new RvTreeTableModel(myInconsistencyDataTree, inconsistencyTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// Like the move conflict browser, the inconsistency browser is built with no title
		// renderer and no renderer manager.
		m_inconsistencyBrowser = new RvMy4DInconsistencyBrowser(inconsistencyStructure, m_moveConflictModel,
				inconsistencyTableStructure, RvMy4D.paramManager, bInconsistencySortable, inconsistencyTableRowHeight,
				inconsistencyColumnRendererLinkManager, inconsistencyColumnWidthManager, null, null);
		taskProgressColInd = m_inconsistencyBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_inconsistencyBrowser);
			try {
				m_inconsistencyBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		m_my4DPlanning.addListener(m_inconsistencyBrowser);
		m_inconsistencyBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_inconsistencyBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_inconsistencyBrowser.setAutoCreateRowSorter(true);

		// Filter additional initialization
		String inconsistencyFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String inconsistencyBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningInconsistencyBrowserTableFilterConditions");
		if (inconsistencyBrowserTableFilterConditions != null)
			inconsistencyFilterConditions = inconsistencyBrowserTableFilterConditions.split(";");
		RvFilterBox inconsistencyPanelSearch = new RvFilterBox(m_appState, inconsistencyFilterConditions);
		inconsistencyPanelSearch.addListener(m_inconsistencyBrowser);
		JPanel inconsistencyViewer = new JPanel(new BorderLayout());
		inconsistencyViewer.add(inconsistencyPanelSearch, BorderLayout.NORTH);
		inconsistencyViewer.add(new JScrollPane(m_inconsistencyBrowser), BorderLayout.CENTER);
		/***************************************************************************************/
		/***************************************************************************************/


		/**
		 * all My4D object RvMy4DVolumeBrowser
		 */
		// Create a tree table for the data first
		RvMy4DVolumeStructure volumeStructure = m_my4DPlanning.getVolumeStructure();
		// The volume structure is registered as a planning listener before its tree is taken, and
		// its browser listens to the structure further down. The same two-level chain is repeated
		// for scenarios, tasks, kinematics, animated objects and remote-control objects.
		m_my4DPlanning.addListener(volumeStructure);
		RvTreeTableUserObjectStructure myVolumeDataTree = volumeStructure.toTreeTableUserObjectStructure();

		// Create the tree table model
		String[] volumeTableStructure = RvMy4D.volumeBrowserTableStructure();
		boolean bVolumeSortable = RvMy4D.volumeBrowserTableIsSortable();
		int volumeTableRowHeight = RvMy4D.volumeBrowserTableRowHeight();

		RvMy4D.volumeBrowserTableTypeFieldName();

		RvConfigurationManager volumeColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(volumeTableStructure);
		RvConfigurationManager volumeColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(volumeTableStructure);

		ArrayList<RvConfigurationManager> volumeTableTitleRenderer = RvMy4D.volumeBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel volumeModel = new RvTreeTableModel(myVolumeDataTree, volumeTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The volume browser gets a title renderer list but no renderer manager.
		m_volumeBrowser = new RvMy4DVolumeBrowser(volumeStructure, volumeModel, volumeTableStructure, RvMy4D.paramManager,
				bVolumeSortable, volumeTableRowHeight, volumeColumnRendererLinkManager, volumeColumnWidthManager,
				volumeTableTitleRenderer, null);

		taskProgressColInd = m_volumeBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_volumeBrowser);
			try {
				m_volumeBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		volumeStructure.addListener(m_volumeBrowser);
		m_volumeBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_volumeBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_volumeBrowser.setAutoCreateRowSorter(true);

		// Additional filter conditions initialization
		String volumeFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String volumeBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningVolumeBrowserTableFilterConditions");
		if (volumeBrowserTableFilterConditions != null)
			volumeFilterConditions = volumeBrowserTableFilterConditions.split(";");
		RvFilterBox volumePanelSearch = new RvFilterBox(m_appState, volumeFilterConditions);
		volumePanelSearch.addListener(m_volumeBrowser);
		JPanel volumeViewer = new JPanel(new BorderLayout());
		volumeViewer.add(volumePanelSearch, BorderLayout.NORTH);
		volumeViewer.add(new JScrollPane(m_volumeBrowser), BorderLayout.CENTER);
		/***************************************************************************************/
		/***************************************************************************************/


		/**
		 * all MY4D object RvMy4DynScenarioBrowser
		 */
		// Create a tree table for the data first
		RvMy4DynScenarioStructure scenarioStructure = m_my4DPlanning.getScenarioStructure();
		// Scenarios get both a title renderer list and their own renderer manager from RvMy4D.
		m_my4DPlanning.addListener(scenarioStructure);
		RvTreeTableUserObjectStructure myScenarioDataTree = scenarioStructure.toTreeTableUserObjectStructure();

		// Create the tree table model
		String[] scenarioTableStructure = RvMy4D.scenarioBrowserTableStructure();
		boolean bScenarioSortable = RvMy4D.scenarioBrowserTableIsSortable();
		int scenarioTableRowHeight = RvMy4D.scenarioBrowserTableRowHeight();

		RvMy4D.scenarioBrowserTableTypeFieldName();

		RvConfigurationManager scenarioColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(scenarioTableStructure);
		RvConfigurationManager scenarioColumnWidthManager = RvTreeTableHelper
				.getColumnWidthManager(scenarioTableStructure);

		ArrayList<RvConfigurationManager> scenarioTableTitleRenderer = RvMy4D.scenarioBrowserTableTitleRenderer();
		RvConfigurationManager scenarioRendererManager = RvMy4D.scenarioObjectBrowserTableRendererManager();

		RvTreeTableModel scenarioModel = new RvTreeTableModel(myScenarioDataTree, scenarioTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The scenario browser receives the scenario renderer manager read above, unlike the task,
		// kinematic and volume browsers, which are given null.
		m_scenarioBrowser = new RvMy4DynScenarioBrowser(scenarioStructure, scenarioModel, scenarioTableStructure,
				RvMy4D.paramManager, bScenarioSortable, scenarioTableRowHeight, scenarioColumnRendererLinkManager,
				scenarioColumnWidthManager, scenarioTableTitleRenderer, scenarioRendererManager);

		taskProgressColInd = m_scenarioBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_scenarioBrowser);
			try {
				m_scenarioBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		scenarioStructure.addListener(m_scenarioBrowser);
		m_scenarioBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_scenarioBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_scenarioBrowser.setAutoCreateRowSorter(true);

		// Additional filter conditions initialization
		String scenarioFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String scenarioBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningScenarioBrowserTableFilterConditions");
		if (scenarioBrowserTableFilterConditions != null)
			scenarioFilterConditions = scenarioBrowserTableFilterConditions.split(";");
		RvFilterBox scenarioPanelSearch = new RvFilterBox(m_appState, scenarioFilterConditions);
		scenarioPanelSearch.addListener(m_scenarioBrowser);
		JPanel scenarioViewer = new JPanel(new BorderLayout());
		scenarioViewer.add(scenarioPanelSearch, BorderLayout.NORTH);
		scenarioViewer.add(new JScrollPane(m_scenarioBrowser), BorderLayout.CENTER);
		/***************************************************************************************/
		/***************************************************************************************/

		/**
		 * all MY4D object : RvMy4DTaskBrowser
		 */
		// Create a tree table for the data first
		RvMy4DTaskStructure taskStructure = m_my4DPlanning.getTaskStructure();
		// The task structure joins the planning listeners first, so its tree reflects planning
		// changes before the task browser, which listens to the structure, redraws.
		m_my4DPlanning.addListener(taskStructure);
		RvTreeTableUserObjectStructure myTaskDataTree = taskStructure.toTreeTableUserObjectStructure();

		// Create the tree table model
		String[] taskTableStructure = RvMy4D.taskBrowserTableStructure();
		boolean bTaskSortable = RvMy4D.taskBrowserTableIsSortable();
		int taskTableRowHeight = RvMy4D.taskBrowserTableRowHeight();

		RvMy4D.taskBrowserTableTypeFieldName();

		RvConfigurationManager taskColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(taskTableStructure);
		RvConfigurationManager taskColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(taskTableStructure);

		ArrayList<RvConfigurationManager> taskTableTitleRenderer = RvMy4D.taskBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel taskModel = new RvTreeTableModel(myTaskDataTree, taskTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		m_taskBrowser = new RvMy4DTaskBrowser(taskStructure, taskModel, taskTableStructure, RvMy4D.paramManager, bTaskSortable,
				taskTableRowHeight, taskColumnRendererLinkManager, taskColumnWidthManager, taskTableTitleRenderer, null);

		taskProgressColInd = m_taskBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_taskBrowser);
			try {
				m_taskBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		taskStructure.addListener(m_taskBrowser);
		m_taskBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_taskBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_taskBrowser.setAutoCreateRowSorter(true);

		// Additional filter conditions initialization
		String taskFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String taskBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningTaskBrowserTableFilterConditions");
		if (taskBrowserTableFilterConditions != null)
			taskFilterConditions = taskBrowserTableFilterConditions.split(";");
		RvFilterBox taskPanelSearch = new RvFilterBox(m_appState, taskFilterConditions);
		taskPanelSearch.addListener(m_taskBrowser);
		JPanel taskViewer = new JPanel(new BorderLayout());
		taskViewer.add(taskPanelSearch, BorderLayout.NORTH);
		taskViewer.add(new JScrollPane(m_taskBrowser), BorderLayout.CENTER);

		/***************************************************************************************/
		/***************************************************************************************/
		/**
		 * all My4D object RvMy4DKinematicBrowser
		 */
		// Create a tree table for the data first
		RvMy4DKinematicStructure kinematic = m_my4DPlanning.getKinematicStructure();
		// The kinematic structure is chained the same way: planning, then structure, then browser.
		m_my4DPlanning.addListener(kinematic);
		RvTreeTableUserObjectStructure myKinematicDataTree = kinematic.toTreeTableUserObjectStructure();

		// Create the tree table model
		String[] kinematicTableStructure = RvMy4D.kinematicBrowserTableStructure();
		boolean bKinematicSortable = RvMy4D.kinematicBrowserTableIsSortable();
		int kinematicTableRowHeight = RvMy4D.kinematicBrowserTableRowHeight();

		RvMy4D.kinematicBrowserTableTypeFieldName();

		RvConfigurationManager kinematicColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(kinematicTableStructure);
		RvConfigurationManager kinematicColumnWidthManager = RvTreeTableHelper
				.getColumnWidthManager(kinematicTableStructure);

		ArrayList<RvConfigurationManager> kinematicTableTitleRenderer = RvMy4D.kinematicBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel kinematicModel = new RvTreeTableModel(myKinematicDataTree, kinematicTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		m_kinematicBrowser = new RvMy4DKinematicBrowser(kinematic, kinematicModel, kinematicTableStructure,
				RvMy4D.paramManager, bKinematicSortable, kinematicTableRowHeight, kinematicColumnRendererLinkManager,
				kinematicColumnWidthManager, kinematicTableTitleRenderer, null);
		taskProgressColInd = m_kinematicBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_kinematicBrowser);
			try {
				m_kinematicBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		kinematic.addListener(m_kinematicBrowser);
		m_kinematicBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_kinematicBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_kinematicBrowser.setAutoCreateRowSorter(true);

		// Filter conditions initialization
		String kinematicFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String kinematicBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningKinematicBrowserTableFilterConditions");
		if (kinematicBrowserTableFilterConditions != null)
			kinematicFilterConditions = kinematicBrowserTableFilterConditions.split(";");
		RvFilterBox kinematickPanelSearch = new RvFilterBox(m_appState, kinematicFilterConditions);
		kinematickPanelSearch.addListener(m_kinematicBrowser);
		JPanel kinematicViewer = new JPanel(new BorderLayout());
		kinematicViewer.add(kinematickPanelSearch, BorderLayout.NORTH);
		kinematicViewer.add(new JScrollPane(m_kinematicBrowser), BorderLayout.CENTER);
		/***************************************************************************************/
		/***************************************************************************************/

		/**
		 * all My4D object RvMy4DAnimatedObjectBrowser
		 */
		// Create a tree table for the data first
		RvMy4DAnimatedObjectStructure animatedObject = m_my4DPlanning.getAnimatedObjectStructure();
		// The animated-object structure is chained the same way: planning, then structure, then
		// browser.
		m_my4DPlanning.addListener(animatedObject);
		RvTreeTableUserObjectStructure myAnimatedObjectDataTree = animatedObject.toTreeTableUserObjectStructure();

		// Create the tree table model
		String[] animatedObjectTableStructure = RvMy4D.animatedObjectBrowserTableStructure();
		RvMy4D.animatedObjectBrowserTableIsSortable();
		int animatedObjectTableRowHeight = RvMy4D.animatedObjectBrowserTableRowHeight();

		RvMy4D.animatedObjectBrowserTableTypeFieldName();

		RvConfigurationManager animatedObjectColumnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(animatedObjectTableStructure);
		RvConfigurationManager animatedObjectColumnWidthManager = RvTreeTableHelper
				.getColumnWidthManager(animatedObjectTableStructure);

		ArrayList<RvConfigurationManager> animatedObjectTableTitleRenderer = RvMy4D
				.animatedObjectBrowserTableTitleRenderer();
		RvConfigurationManager animatedObjectRendererManager = RvMy4D.animatedObjectBrowserTableRendererManager();

		RvTreeTableModel animatedObjectModel = new RvTreeTableModel(myAnimatedObjectDataTree, animatedObjectTableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());

		m_animatedObjectBrowser = new RvMy4DAnimatedObjectBrowser(animatedObject, animatedObjectModel,
				animatedObjectTableStructure, RvMy4D.paramManager, bKinematicSortable, animatedObjectTableRowHeight,
				animatedObjectColumnRendererLinkManager, animatedObjectColumnWidthManager, animatedObjectTableTitleRenderer,
				animatedObjectRendererManager);
		taskProgressColInd = m_animatedObjectBrowser.taskProgressColumnIndex();
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_animatedObjectBrowser);
			try {
				m_animatedObjectBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}
		}

		animatedObject.addListener(m_animatedObjectBrowser);
		m_animatedObjectBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")),
				20));
		m_animatedObjectBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
				Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
				20));
		m_animatedObjectBrowser.setAutoCreateRowSorter(true);
		// Only the animated-object browser turns on horizontal scrolling.
		m_animatedObjectBrowser.setHorizontalScrollEnabled(true);

		// Additional filter conditions initialization
		String animatedObjectFilterConditions[] = defaultVolumeBrowserFilterConditions;
		String animatedObjectBrowserTableFilterConditions = (String) RvMy4D.paramManager
				.getConfigurationItem("planningAnimatedObjectBrowserTableFilterConditions");
		if (animatedObjectBrowserTableFilterConditions != null)
			animatedObjectFilterConditions = animatedObjectBrowserTableFilterConditions.split(";");
		RvFilterBox animatedObjectPanelSearch = new RvFilterBox(m_appState, animatedObjectFilterConditions);
		animatedObjectPanelSearch.addListener(m_animatedObjectBrowser);
		JPanel animatedObjectViewer = new JPanel(new BorderLayout());
		animatedObjectViewer.add(animatedObjectPanelSearch, BorderLayout.NORTH);
		animatedObjectViewer.add(new JScrollPane(m_animatedObjectBrowser), BorderLayout.CENTER);
		/**
		 * all MY4D object RvMy4DRemoteControlObjectBrowser
		 */
		JPanel remoteControlObjectViewer = null;
		// Remote-control objects exist only with the extended feature. When it is off,
		// m_remoteControlObjectBrowser stays null and getRemoteControlObjectBrowser returns null.
		if (RvFunctionManager.isSetMy4DExtended()) {
			// Create a tree table for the data first
			RvMy4DRemoteControlObjectStructure remoteControlObject = m_my4DPlanning.getRemoteControlObjectStructure();
			m_my4DPlanning.addListener(remoteControlObject);
			RvTreeTableUserObjectStructure myRemoteControlObjectDataTree = remoteControlObject
					.toTreeTableUserObjectStructure();

			// Create the tree table model
			String[] remoteControlObjectTableStructure = RvMy4D.remoteControlObjectBrowserTableStructure();
			RvMy4D.remoteControlObjectBrowserTableIsSortable();
			int remoteControlObjectTableRowHeight = RvMy4D.remoteControlObjectBrowserTableRowHeight();

			RvMy4D.remoteControlObjectBrowserTableTypeFieldName();

			RvConfigurationManager remoteControlObjectColumnRendererLinkManager = RvTreeTableHelper
					.getColumnRendererLinkManager(remoteControlObjectTableStructure);
			RvConfigurationManager remoteControlObjectColumnWidthManager = RvTreeTableHelper
					.getColumnWidthManager(remoteControlObjectTableStructure);

			ArrayList<RvConfigurationManager> remoteControlObjectTableTitleRenderer = RvMy4D
					.animatedObjectBrowserTableTitleRenderer();
			RvConfigurationManager remoteControlObjectRendererManager = RvMy4D.remoteControlObjectBrowserTableRendererManager();

			RvTreeTableModel remoteControlObjectModel = new RvTreeTableModel(myRemoteControlObjectDataTree,
					remoteControlObjectTableStructure);
			model.addTreeModelListener(new RvTreeTableModelListener());

			m_remoteControlObjectBrowser = new RvMy4DRemoteControlObjectBrowser(remoteControlObject, remoteControlObjectModel,
					remoteControlObjectTableStructure, RvMy4D.paramManager, bKinematicSortable, remoteControlObjectTableRowHeight,
					remoteControlObjectColumnRendererLinkManager, remoteControlObjectColumnWidthManager,
					remoteControlObjectTableTitleRenderer, remoteControlObjectRendererManager);
			taskProgressColInd = m_remoteControlObjectBrowser.taskProgressColumnIndex();
			if (taskProgressColInd != -1) {
				RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_remoteControlObjectBrowser);
				try {
					m_remoteControlObjectBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
				} catch (Exception ex) {
					Rvlog.logger.debug(Rvlog.toString(ex));
				}
			}

			remoteControlObject.addListener(m_remoteControlObjectBrowser);
			m_remoteControlObjectBrowser.setExpandedIcon(RvUtilJava2D.getIcon(
					Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
			m_remoteControlObjectBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(
					Rv_Resourceloader.getResource((String) appState.configurationManager().getConfigurationItem("COLLAPSED")),
					20));
			m_remoteControlObjectBrowser.setAutoCreateRowSorter(true);

			// Additional filter conditions initialization
			String remoteControlObjectFilterConditions[] = defaultVolumeBrowserFilterConditions;
			String remoteControlObjectBrowserTableFilterConditions = (String) RvMy4D.paramManager
					.getConfigurationItem("planningRemoteControlObjectBrowserTableFilterConditions");
			if (remoteControlObjectBrowserTableFilterConditions != null)
				remoteControlObjectFilterConditions = remoteControlObjectBrowserTableFilterConditions.split(";");
			RvFilterBox remoteControlObjectPanelSearch = new RvFilterBox(m_appState, remoteControlObjectFilterConditions);
			remoteControlObjectPanelSearch.addListener(m_remoteControlObjectBrowser);
			remoteControlObjectViewer = new JPanel(new BorderLayout());
			remoteControlObjectViewer.add(remoteControlObjectPanelSearch, BorderLayout.NORTH);
			remoteControlObjectViewer.add(new JScrollPane(m_remoteControlObjectBrowser), BorderLayout.CENTER);
		}
		/***************************************************************************************/
		/***************************************************************************************/
		// Main planning panel
		m_panelPlanning = new RvPanelTaskPlanning(this);
		JPanel mainPanelPlanning = new JPanel();
		// MigLayout with one growing column and three rows: row 0 holds the planning scroll pane
		// and row 1 holds the toggle toolbar.
		mainPanelPlanning.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

		// l'élément contenant le panel du planning
		m_panelPlanningScrollPane = new JScrollPane(m_panelPlanning);
		// The vertical bar is always shown and the horizontal one never, so the panel width
		// follows the viewport. setScrollPane hands the pane back to the panel.
		m_panelPlanningScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_panelPlanningScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		m_panelPlanning.setScrollPane(m_panelPlanningScrollPane);
		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();

		// Uses the frame's 1000-pixel starting size as the first preferred size; the full planning
		// height is applied when a planning is imported.
		Dimension dim = new Dimension(this.getWidth(), this.getHeight());
		// One scroll step moves the planning 30 pixels.
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanningScrollPane.setSize(dim);
		mainPanelPlanning.add(m_panelPlanningScrollPane, "cell 0 0,grow");

		JToolBar panelPlanningBar = new JToolBar();
		panelPlanningBar.setFloatable(false);

		// The button text names what the next click will do, so it starts by offering to show only
		// My4D tasks.
		JButton button = new JButton("Afficher uniquement les tâches My4D");
		// Switches between showing all tasks and only the My4D ones. It then recompiles the layout
		// with the panel's header and line-size constants and resizes the panel to the new full
		// height, so the scroll range matches what is drawn.
		button.addActionListener(e -> {
			if (getMy4DPlanning().getDislayAllTaskStatus()) {
				getMy4DPlanning().setDislayAllTaskStatus(false);
				button.setText("Afficher toutes les tâches");
			} else {
				getMy4DPlanning().setDislayAllTaskStatus(true);
				button.setText("Afficher uniquement les tâches My4D");
			}
			m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS,
					RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
					RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE,
					RvPanelTaskPlanning.ICONE_SIZE);

			// The height is read only after compile because the number of rows changes with the
			// display mode.
			int updatedHeight = m_panelPlanning.getPlanningFullHeight();
			Dimension updatedDim = new Dimension(this.getWidth(), updatedHeight);
			m_panelPlanning.setPreferredSize(updatedDim);
			this.repaint();
		});
		panelPlanningBar.add(button);

		mainPanelPlanning.add(panelPlanningBar, "cell 0 1,grow");

		m_panelPlanning.setPreferredSize(dim);

		panelScenarioPlanning = null;
		// Scenario y positions are recomputed before the scenario panel is created and asked for
		// its full height below.
		m_my4DPlanning.updateScenarioYPosition(null);
		panelScenarioPlanning = new RvPanelScenarioPlanning(this, null);

		// On ajoute une scrollBar
		JScrollPane panelScenarioPlanningScrollPane = new JScrollPane(panelScenarioPlanning);
		// Same scroll bar policy and step as the task planning pane, with the pane handed back to
		// the panel.
		panelScenarioPlanningScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panelScenarioPlanningScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panelScenarioPlanning.setScrollPane(panelScenarioPlanningScrollPane);
		planningFullHeight = panelScenarioPlanning.getPlanningFullHeight();

		// Unlike the task panel, the scenario panel takes its computed full height as its
		// preferred height from the start.
		dim = new Dimension(this.getWidth(), planningFullHeight);
		panelScenarioPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		panelScenarioPlanning.setPreferredSize(dim);

		// The toolbar's actions read the panel and planning fields when clicked, not when the
		// toolbar is built.
		JToolBar toolbar = createToolBar();
		JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		centerPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_tabbedPanes = new JTabbedPane();

		int indexTab = 0;

		// Tabs are added only under their feature flags, and indexTab counts only the tabs
		// actually added. With the static feature on and extended off the indices are Planning 0,
		// CoActivités 1, Incohérences 2, Volumes 3, Tâches 4, Objets Animés 5, Cinématiques 6,
		// Scénarios 7, Conflits de Mouvement 8. With extended on and static off, Objets Animés is
		// 0 and Conflits de Mouvement is 5.
		if (RvFunctionManager.isSetMy4DStatic()) {
			m_tabbedPanes.addTab("Planning", null, mainPanelPlanning, "planning tip");
			m_tabbedPaneIdHashMap.put("Planning", indexTab++);
		}

		if (RvFunctionManager.isSetMy4DStatic()) {
			m_tabbedPanes.addTab("CoActivités", null, viewer, "coactivité tip");
			m_tabbedPaneIdHashMap.put("CoActivités", indexTab++);
		}

		if (RvFunctionManager.isSetMy4DStatic()) {
			m_tabbedPanes.addTab("Incohérences", null, inconsistencyViewer, "incohérences tip");
			m_tabbedPaneIdHashMap.put("Incohérences", indexTab++);

			m_tabbedPanes.addTab("Volumes", null, volumeViewer, "volumes tip");
			m_tabbedPaneIdHashMap.put("Volumes", indexTab++);

			m_tabbedPanes.addTab("Tâches", null, taskViewer, "tâches tip");
			m_tabbedPaneIdHashMap.put("Tâches", indexTab++);
		}

		// Animated objects, kinematics, scenarios and move conflicts are added under every flag
		// combination.
		m_tabbedPanes.addTab("Objets Animés", null, animatedObjectViewer, "Objets Animés tip");
		m_tabbedPaneIdHashMap.put("Objets Animés", indexTab++);

		if (RvFunctionManager.isSetMy4DExtended()) {
			m_tabbedPanes.addTab("Objets Pilotés", null, remoteControlObjectViewer, "Objets Pilotés tip");
			m_tabbedPaneIdHashMap.put("Objets Pilotés", indexTab++);
		}

		m_tabbedPanes.addTab("Cinématiques", null, kinematicViewer, "cinématiques tip");
		m_tabbedPaneIdHashMap.put("Cinématiques", indexTab++);

		m_tabbedPanes.addTab("Scénarios", null, scenarioViewer, "scénarios tip");
		m_tabbedPaneIdHashMap.put("Scénarios", indexTab++);

		if (RvFunctionManager.isSetMy4DExtended()) {
			m_tabbedPanes.addTab("scenarioPlanning", null, panelScenarioPlanningScrollPane, "planning tip");
			m_tabbedPaneIdHashMap.put("scenarioPlanning", indexTab++);
		}

		m_tabbedPanes.addTab("Conflits de Mouvement", null, moveConflictViewer, "conflits de mouvement tip");
		m_tabbedPaneIdHashMap.put("Conflits de Mouvement", indexTab++);

		// The listener is added after all tabs exist. It reads m_helpButton, which is assigned
		// below, and no tab change is triggered in between.
		m_tabbedPanes.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Update the tooltip text each time the user switch tab panes
				m_helpButton.setToolTipText(getPopupDescription());
			}

		});

		centerPanel.add(m_tabbedPanes, "cell 0 0,grow");

		// Filename of the ICON to display
		String iconName = "";
		// Path to the directory containing the ICON
		String iconPath = "";
		// Icon size
		int iconSize = 32;
		// The help icon uses a fixed file name and directory instead of a configuration key.
		iconName = "infos.png";
		iconPath = "PROGRAMDATA/RESOURCES/icons/";

		String iconStd = iconName, iconSelected = iconName;
		String iconHovered = iconName, iconSelectedHovered = iconName;
		// Name of the action to perform by the button at hand
		String actionCmd = null;
		// aide contenu d'une bulle d'aide d'un bouton
		RvTranslation tooltip = new RvTranslation(null, getPopupDescription());
		// Action to perform by the button
		Action action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				return;
			}
		};

		// Its first tooltip is the help text for whichever tab was selected when the tooltip was
		// built.
		m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
				actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);

		centerPanel.add(m_helpButton, "cell 0 1,grow");

		// The animation manager receives the play-bar icons as two maps with the same keys, one
		// holding file names and one holding directories, both split from the same configuration
		// entries.
		Map<String, String> mapIconNames = new HashMap<String, String>();
		mapIconNames.put("ICON_PLAY", getIconName("ICON_PLAY"));
		mapIconNames.put("ICON_PAUSE", getIconName("ICON_PAUSE"));
		mapIconNames.put("ICON_STOP", getIconName("ICON_STOP"));
		mapIconNames.put("ICON_BACKWARD", getIconName("ICON_BACKWARD"));
		mapIconNames.put("ICON_FORWARD", getIconName("ICON_FORWARD"));
		mapIconNames.put("ICON_CLOCK", getIconName("ICON_CLOCK"));

		Map<String, String> mapIconPaths = new HashMap<String, String>();
		mapIconPaths.put("ICON_PLAY", getIconPath("ICON_PLAY"));
		mapIconPaths.put("ICON_PAUSE", getIconPath("ICON_PAUSE"));
		mapIconPaths.put("ICON_STOP", getIconPath("ICON_STOP"));
		mapIconPaths.put("ICON_BACKWARD", getIconPath("ICON_BACKWARD"));
		mapIconPaths.put("ICON_FORWARD", getIconPath("ICON_FORWARD"));
		mapIconPaths.put("ICON_CLOCK", getIconPath("ICON_CLOCK"));

		// frame delay in milliseconds
		long dt = m_timeDelay / 1000000L;
		m_animationManager = new RvAnimationManager(dt, mapIconNames, mapIconPaths);

		// Animation bounds come from the active scenarios and the first start and last end dates.
		// The play button refreshes them because scenarios can change after construction.
		m_animationManager.setAnimationManagerBounds(getMy4DPlanning().getActifScenarios(),
				getMy4DPlanning().getFirstScenarioStartDate(), getMy4DPlanning().getLastScenarioEndDate());

		// register the m_panelPlanning
		m_animationManager.register(getPanelPlanning());

		// register the panelScenarioPlanning
		m_animationManager.register(getPanelScenarioPlanning());

		// Expects an active project. The clash manager is registered for animation only when that
		// project has a main campaign octree, while the trajectory browser is registered in every
		// case.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
		if (octree != null) {
			RvClashManager rvClashManager = RvClashManager.getInstance();
			// register the rvClashManager
			m_animationManager.register(rvClashManager);
		}
		m_animationManager.register(TrajectoryBrowser.getCurrent());

		// finish the panel
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		// The string constraints "North" and "Center" are the BorderLayout region names: the
		// toolbar goes on top, and the tabs and help button fill the rest.
		pane.add("North", toolbar);
		pane.add("Center", centerPanel);
		setContentPane(pane);

		m_tabbedPanes.getSelectedIndex();

		dim = new Dimension(this.getWidth(), 4000);

		setPreferredSize(dim);
		setFocusable(true);
		requestFocusInWindow();

	}

	/**
	 * Method to get a description of the MY4D GUI interactions for the popup help
	 * button
	 *
	 * @return String containing the formatted description
	 */
	private String getPopupDescription() {
		// Builds HTML for the help tooltip: a fixed "Aide" heading, then a block of instructions
		// chosen by which tab is selected.
		String title = "Aide";
		String str = "<HTML>";
		str += "  <BODY>";

		if (title != null) {
			str += "<H2><font color=\"black\">" + title + "</H2></font>";
		}

		// containsKey is checked before get because a tab absent under the current feature flags
		// has no entry, and comparing the int index with a null Integer would throw. When no
		// branch matches, for example when no tab is selected and the index is -1, only the
		// heading is returned.
		if (this.m_tabbedPaneIdHashMap.containsKey("Planning")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Planning")) {
			str += "<p>Pour changer de granularité:</p>";
			str += "<p>- Ctrl + roulette souris.</p>";
			str += "<p></p>";
			str += "<p>Pour changer de granularité autour d'une position:</p>";
			str += "<p>- Double Clic au niveau de la position.</p>";
			str += "<p>- Ctrl + roulette souris.</p>";
			str += "<p></p>";
			str += "<p>Pour changer de granularité autour d'une activité:</p>";
			str += "<p>- Sélectionner l'activité (Clic Gauche).</p>";
			str += "<p>- Ctrl + roulette souris.</p>";
			str += "<p></p>";
			str += "<p>Pour sélectionner une activité:</p>";
			str += "<p>- Clic Gauche sur l'activité.</p>";
			str += "<p>- Si présent, ses sucesseurs (trait discontinus) et prédecesseurs (traits continus) seront dessiner via des flèches.</p>";
			str += "<p></p>";
			str += "<p>Pour localiser et centrer la section d'une activité:</p>";
			str += "<p>- Double clic Gauche sur l'activité.</p>";
			str += "<p></p>";
			str += "<p>Pour avoir des informations sur une activité:</p>";
			str += "<p>- Survoler l'activité.</p>";
			str += "<p>- Une bulle-info doit apparaître avec des informations sur l'activité.</p>";
			str += "<p></p>";
		} else if (this.m_tabbedPaneIdHashMap.containsKey("scenarioPlanning")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("scenarioPlanning")) {
			// The scenario planning help mirrors the task planning help but zooms around scenario
			// elements instead of activities.
			str += "<p>Pour changer de granularité:</p>";
			str += "<p>- Ctrl + roulette souris.</p>";
			str += "<p></p>";
			str += "<p>Pour changer de granularité autour d'une position:</p>";
			str += "<p>- Double Clic au niveau de la position.</p>";
			str += "<p>- Ctrl + roulette souris.</p>";
			str += "<p></p>";
			str += "<p>Pour changer de granularité autour d'un scénario Element:</p>";
			str += "<p>- Sélectionner le scénario Element (Clic Gauche)</p>";
			str += "<p>- Ctrl + roulette souris</p>";
			str += "<p></p>";
			str += "<p>Pour localiser et centrer la section d'un scénario ou scénario Element:</p>";
			str += "<p>- Double clic Gauche sur le scénario ou scénario Element</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("CoActivités")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("CoActivités")) {
			// The browser help texts describe context menus opened by right-clicking specific
			// cells or rows of the selected table.
			str += "<p>Possibilité d'avoir accès au menu contextuel des activités impliquées dans une coactivité :</p>";
			str += "<p>- Clic Droit sur la cellule d'une \"activité1\" ou d'une \"activité2\".</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des volumes impliqués dans une coactivité :</p>";
			str += "<p>- Clic Droit sur la cellule d'un \"volume1\" ou d'un \"volume2\".</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Conflits de Mouvement")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Conflits de Mouvement")) {
			str += "<p>Possibilité d'avoir accès au menu contextuel des scénarios impliqués dans un conflit de mouvement :</p>";
			str += "<p>- Clic Droit sur la cellule d'une \"scénario1\" ou d'une \"scénario2\".</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des scénarioElement impliquées dans un conflit de mouvement :</p>";
			str += "<p>- Clic Droit sur la cellule d'un \"scénarioElement1\" ou d'un \"scénarioElement2\".</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Incohérences")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Incohérences")) {
			str += "<p>Possibilité d'avoir accès au menu contextuel des activités impliquées dans une incohérence :</p>";
			str += "<p>- Clic Droit sur la cellule d'un \"nom Source\".</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Volumes")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Volumes")) {

			str += "<p>Possibilité d'avoir accès au menu contextuel des volumes/Items:</p>";
			str += "<p>- Clic Droit sur une ligne d'un volume.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux volumes:</p>";
			str += "<p>- Clic Droit sur une ligne d'une activité.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des coactivités liées à des activités:</p>";
			str += "<p>- Clic Droit sur une ligne d'une coactivité.</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Tâches")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Tâches")) {
			str += "<p>Possibilité d'avoir accès au menu contextuel des Affaires:</p>";
			str += "<p>- Clic Droit sur une ligne d'une affaire.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux affaires:</p>";
			str += "<p>- Clic Droit sur une ligne d'une activité.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des scénarios attachés à des activités:</p>";
			str += "<p>- Clic Droit sur une ligne d'un scénario.</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Scénarios")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Scénarios")) {
			str += "<p>Possibilité d'avoir accès au menu contextuel des scénarios:</p>";
			str += "<p>- Clic Droit sur la cellule \"Nom\" d'un scénario.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux scénarios:</p>";
			str += "<p>- Clic Droit sur la cellule \"Tâche\" d'un scénario.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des scénarioElements attachés aux scénarios:</p>";
			str += "<p>- Clic Droit sur la cellule \"Nom\" d'un scénarioElement.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des objets animés attachés aux scénarioElements:</p>";
			str += "<p>- Clic Droit sur la cellule \"Objet Animé\" d'un scénarioElement.</p>";
			str += "<p></p>";
			str += "<p>Possibilité d'avoir accès au menu contextuel des cinématiques attachées aux scénarioElements:</p>";
			str += "<p>- Clic Droit sur la cellule \"Cinématique\" d'un scénarioElement.</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Cinématiques")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Cinématiques")) {
			str += "<p>Possibilité d'avoir accès au menu contextuel des cinématiques:</p>";
			str += "<p>- Clic Droit sur une ligne d'une cinématique.</p>";
			str += "<p></p>";
		} else if (m_tabbedPaneIdHashMap.containsKey("Objets Animés")
				&& m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Objets Animés")) {
			str += "<p>Possibilité d'avoir accès au menu contextuel des objets animés/Items:</p>";
			str += "<p>- Clic Droit sur une ligne d'un objet animé.</p>";
			str += "<p></p>";
		}

		// Closing tags are appended in every case, so the tooltip is always a complete HTML
		// document.
		str += "  </BODY>";
		str += "</HTML>";

		return str;
	}

	// no need to set up a modele view controller, since it's just a standard
	// toolbar
	private JToolBar createToolBar() {
		// Builds the toolbar from left to right. Every button reuses the same local icon, tooltip
		// and action variables, which are overwritten before each createButton call, so a new
		// button must set all of them before it is created.
		JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);

		// setFloatable(false) keeps the toolbar fixed to the frame.
		toolbar.setFloatable(false);

		// thisFrame lets the anonymous actions reach the frame, because inside them this refers to
		// the action.
		RvMy4DModule thisFrame = this;

		Action action;
		JButton btn;

		// Filename of the ICON to display
		String iconName = "";
		// Path to the directory containing the ICON
		String iconPath = "DAC/ICONS/";
		// Icon size
		int iconSize = 32;

		// The pin button has distinct gray and green icons for the unselected and selected states;
		// each other button uses one icon for all four states.
		String iconStd = "pin_gray.png", iconSelected = "pin_green.png";
		String iconHovered = "pin_gray.png", iconSelectedHovered = "pin_green.png";
		// Name of the action to perform by the button at hand
		String actionCmd = null;
		// set the tooltip text of the button at hand
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.stickframe");

		// Action to perform by the button
		action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				thisFrame.setAlwaysOnTop(btn_StickFrameOnTop.isSelected());

			}
		};
		// create the button of interest
		btn_StickFrameOnTop = ButtonFeatures.createRadioButton(null, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		// The radio button starts out matching the frame's current always-on-top state, and its
		// action copies the selection back to the frame.
		btn_StickFrameOnTop.setSelected(thisFrame.isAlwaysOnTop());
		toolbar.add(btn_StickFrameOnTop);

		// Disabled button with empty icons, used as a spacer between the pin and the file actions.
		JButton boutonVide = ButtonFeatures.createButton(RvTranslation.EMPTY, "", "", "", "", "", "", null, null, iconSize);
		boutonVide.setEnabled(false);
		toolbar.add(boutonVide);

		// Feature flags decide which buttons appear. With static on: text planning import, delta
		// export, error export, date picker and the first kinematic import. With simple off:
		// binary import, binary export and VR export. With extended on: the second kinematic
		// import and scenario import. The kinematic editor, the scenario editor and the play
		// button are added in every case.
		if (RvFunctionManager.isSetMy4DStatic()) {
			// Filename of the ICON to display
			iconName = this.getIconName("ICON_IMPORT");
			// Path to the directory containing the ICON
			iconPath = this.getIconPath("ICON_IMPORT");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.planningImport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {

					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);

					// Only the planning text filter is offered and the all-files option is off, so
					// the dialog lists only .txt files.
					fdialog.addChoosableFileFilter(filter_My4DPlanning);
					fdialog.setFileFilter(filter_My4DPlanning);

					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));

					if (returnValue == JFileChooser.APPROVE_OPTION) {
						// Only an approved choice loads; loadPlanning's result goes into
						// m_bIsPlanningLoaded, and the frame is shown again with setVisible(true).
						m_bIsPlanningLoaded = loadPlanning(fdialog.getSelectedFile().getAbsolutePath());
						thisFrame.setVisible(true);
					}

				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);
		}

		if (!RvFunctionManager.isSetMy4DSimple()) {
			// Filename of the ICON to display
			iconName = getIconName("ICON_IMPORT_MY4D");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_IMPORT_MY4D");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.dataImport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					// The active site structure is read before the dialog opens and passed to
					// readBinary.
					RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveSiteStructure();
					{
						RvFileChooser fdialog = new RvFileChooser();
						fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
						fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fdialog.setAcceptAllFileFilterUsed(false);

						fdialog.addChoosableFileFilter(filter_My4DData);
						fdialog.setFileFilter(filter_My4DData);

						int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));

						if (returnValue == JFileChooser.APPROVE_OPTION) {
							String filePath = fdialog.getSelectedFile().getAbsolutePath();

							// try-with-resources closes the file stream when the block ends,
							// whether the read succeeds or throws.
							try (FileInputStream fis = new FileInputStream(filePath)) {
								CountingDataInputStream data_in = new CountingDataInputStream(fis);

								// Reading happens only when the planning panel exists. The
								// notification is posted before readBinary because the read can
								// take minutes, and compile afterwards rebuilds the layout for the
								// new data. An exception is logged and leaves m_bIsPlanningLoaded
								// unchanged.
								if (m_panelPlanning != null) {
									MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager
											.get();
									IRvNotification maNotif = mySurveyNotificationsManager
											.createAndAddNotification("Import MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
									mySurveyNotificationsManager.makeNotificationHover(maNotif);
									m_bIsPlanningLoaded = m_my4DPlanning.readBinary(data_in, null, activeSiteStructure);
									m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS,
											RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
											RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE,
											RvPanelTaskPlanning.ICONE_SIZE);
								}
							} catch (Exception ex) {
								Rvlog.logger.error("Error in importing planning 4D : " + Rvlog.toString(ex));
							}
							thisFrame.setVisible(true);
						}
					}
				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);
		}

		// L'export des fichiers deltas à l'origine
		if (RvFunctionManager.isSetMy4DStatic()) {
			// Filename of the ICON to display
			iconName = getIconName("ICON_EXPORT");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_EXPORT");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.deltaExport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);

					// Both CSV and Txt filters are offered with CSV preselected; the selected one
					// decides the extension appended below.
					fdialog.addChoosableFileFilter(filter_ExportCSV);
					fdialog.addChoosableFileFilter(filter_ExportTxt);
					fdialog.setFileFilter(filter_ExportCSV);

					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));

					if (returnValue == JFileChooser.APPROVE_OPTION) {
						// An extension chosen by filter description is always appended to the
						// chosen name. Choosing "report" with the CSV filter writes "report.csv";
						// with the Txt filter it writes "report.txt".
						String filePath = fdialog.getSelectedFile().getAbsolutePath() + "."
								+ (fdialog.getFileFilter().getDescription().equals("CSV") ? "csv" : "txt");
						try (FileOutputStream fos = new FileOutputStream(filePath)) {
							DataOutputStream data_out = new DataOutputStream(fos);
							// Writes a header row from the planning's column names, then one row
							// per task in the order the task map iterates.
							RvMy4DHelper.csvFileWriter(data_out, m_my4DPlanning.getColumnNames());

							for (Map.Entry<String, My4DTask> mapentry : m_my4DPlanning.getTaskHashMap().entrySet()) {
								String key = mapentry.getKey();
								My4DTask task = mapentry.getValue();
								task.csvFileWriter(data_out);
							}
							// The success notification is posted only after the data is flushed
							// and closed; an exception anywhere in the block skips it and is
							// logged instead.
							data_out.flush();
							data_out.close();
							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif = mySurveyNotificationsManager
									.createAndAddNotification("Export delta avec le planning initial done");
							mySurveyNotificationsManager.makeNotificationHover(maNotif);
						} catch (Exception ex) {
							Rvlog.logger
							.error("Error in: Exporter le delta avec le planning 4D initial : " + Rvlog.toString(ex));
						}

						thisFrame.setVisible(true);
					}
				}
			};

			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);

		}
		// Export of the inconsistencies
		if (RvFunctionManager.isSetMy4DStatic()) {
			// Filename of the ICON to display
			iconName = getIconName("ICON_ERROR_EXPORT");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_ERROR_EXPORT");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.errorsExport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);

					fdialog.addChoosableFileFilter(filter_ExportCSV);
					fdialog.addChoosableFileFilter(filter_ExportTxt);
					fdialog.setFileFilter(filter_ExportCSV);

					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));

					if (returnValue == JFileChooser.APPROVE_OPTION) {
						String filePath = fdialog.getSelectedFile().getAbsolutePath() + "."
								+ (fdialog.getFileFilter().getDescription().equals("CSV") ? "csv" : "txt");
						try (FileOutputStream fos = new FileOutputStream(filePath)) {
							DataOutputStream data_out = new DataOutputStream(fos);
							// The header row comes from RvMy4DHelper.inconsistencyExport, followed
							// by one row per inconsistency in list order.
							RvMy4DHelper.inconsistencyExport(data_out);

							ArrayList<RvMy4DInconsistencyElement> inconsistencyList = m_my4DPlanning.getInconsistencyStructure()
									.getInconsistencyList();
							for (RvMy4DInconsistencyElement inconsistency : inconsistencyList) {
								inconsistency.csvFileWriter(data_out);
							}
							data_out.flush();
							data_out.close();
							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif = mySurveyNotificationsManager
									.createAndAddNotification("Export des erreurs done");
							mySurveyNotificationsManager.makeNotificationHover(maNotif);
						} catch (Exception ex) {
							Rvlog.logger.error("Error in exporting 4D errors: " + Rvlog.toString(ex));
						}
						thisFrame.setVisible(true);
					}
				}
			};

			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);

			toolbar.add(btn);
		}
		// Exporting the 4D planning here
		if (!RvFunctionManager.isSetMy4DSimple()) {
			// Filename of the ICON to display
			iconName = getIconName("ICON_EXPORT_MY4D");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_EXPORT_MY4D");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// Name of the action to perform by the button at hand
			actionCmd = null;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.dataExport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {

					{
						RvFileChooser fdialog = new RvFileChooser();
						fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
						fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fdialog.setAcceptAllFileFilterUsed(false);

						fdialog.addChoosableFileFilter(filter_My4DData);
						fdialog.setFileFilter(filter_My4DData);

						int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));

						if (returnValue == JFileChooser.APPROVE_OPTION) {
							// ".my4D" is appended to the chosen name, so "site" becomes
							// "site.my4D".
							String filePath = fdialog.getSelectedFile().getAbsolutePath() + ".my4D";

							try (FileOutputStream fos = new FileOutputStream(filePath)) {
								CountingDataOutputStream data_out = new CountingDataOutputStream(fos);

								MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification maNotif = mySurveyNotificationsManager
										.createAndAddNotification("Export MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
								mySurveyNotificationsManager.makeNotificationHover(maNotif);
								// writeBinary is given two version strings plus null and false
								// options. The done notification is posted only if it returns
								// without throwing, and the stream is closed by try-with-resources
								// afterwards.
								m_my4DPlanning.writeBinary(data_out, "v1.2", "v1.4", null, false, null, null);
								Rvlog.logger.info("Export MY4D done");
								// notification information
								MySurveyNotificationsManager doneNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification doneNotif = doneNotificationsManager.createAndAddNotification("Export MY4D done");
								doneNotificationsManager.makeNotificationHover(doneNotif);
							} catch (Exception ex) {
								Rvlog.logger.error("Error in exporting planning 4D : " + Rvlog.toString(ex));
							}
							thisFrame.setVisible(true);
						}
					}
				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);
		}
		if (RvFunctionManager.isSetMy4DStatic()) {
			// Filename of the ICON to display
			iconName = getIconName("ICON_CLOCK");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_CLOCK");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// Name of the action to perform by the button at hand
			actionCmd = null;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.date");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					// The picked date moves both the task planning and the scenario planning
					// panels to the same calendar, then the frame repaints.
					RvDateTimePicker dateTimePicker = new RvDateTimePicker(2);
					m_panelPlanning.setCalendar(dateTimePicker.getDate());
					panelScenarioPlanning.setCalendar(dateTimePicker.getDate());
					thisFrame.repaint();
				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);

			// Kinematic import panel
			// Filename of the ICON to display
			iconName = getIconName("ICON_KINEMATIC");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_KINEMATIC");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicImport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					RvFileChooser fdialog = new RvFileChooser();
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fdialog.setAcceptAllFileFilterUsed(false);
					// Several files can be chosen at once, and each one is imported in turn.
					fdialog.setMultiSelectionEnabled(true);

					fdialog.addChoosableFileFilter(filter_kinematic);
					fdialog.setFileFilter(filter_kinematic);

					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));

					if (returnValue == JFileChooser.APPROVE_OPTION) {
						// Each selected file is imported on its own and posts its own
						// notification, so selecting three files gives three notifications.
						for (File file : fdialog.getSelectedFiles()) {
							m_my4DPlanning.importKinematic(file.getAbsolutePath());
							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif = mySurveyNotificationsManager
									.createAndAddNotification("Import Cinématique done");
							mySurveyNotificationsManager.makeNotificationHover(maNotif);
						}
						thisFrame.setVisible(true);
					}
				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);
		}

		if (RvFunctionManager.isSetMy4DExtended()) {
			// Kinematic import panel
			// Filename of the ICON to display
			iconName = getIconName("ICON_KINEMATIC");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_KINEMATIC");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// Name of the action to perform by the button at hand
			actionCmd = null;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicImport2");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {

					{
						RvFileChooser fdialog = new RvFileChooser();
						fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
						fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fdialog.setAcceptAllFileFilterUsed(false);
						fdialog.setMultiSelectionEnabled(true);

						fdialog.addChoosableFileFilter(filter_kinematic);
						fdialog.setFileFilter(filter_kinematic);

						int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));

						if (returnValue == JFileChooser.APPROVE_OPTION) {
							for (File file : fdialog.getSelectedFiles()) {
								String filePath = file.getAbsolutePath();

								// Each file opens in its own try block, so a failure on one is
								// logged and the loop continues with the next. m_bIsPlanningLoaded
								// ends up with the result of the last import that returned.
								try (FileInputStream fis = new FileInputStream(filePath)) {
									CountingDataInputStream data_in = new CountingDataInputStream(fis);

									if (m_panelPlanning != null) {
										m_bIsPlanningLoaded = m_my4DPlanning.importKinematic(data_in, null);
										MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
										IRvNotification maNotif = mySurveyNotificationsManager
												.createAndAddNotification("Import Cinématique done");
										mySurveyNotificationsManager.makeNotificationHover(maNotif);
									}
								} catch (Exception ex) {
									Rvlog.logger.error("Error in importing kinematic 4D : " + Rvlog.toString(ex));
								}
							}
							thisFrame.setVisible(true);
						}
					}
				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);

			// Scenario import panel
			// Filename of the ICON to display
			iconName = getIconName("ICON_KINEMATIC");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_KINEMATIC");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// Name of the action to perform by the button at hand
			actionCmd = null;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.scenarioImport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {

					{
						RvFileChooser fdialog = new RvFileChooser();
						fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
						fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fdialog.setAcceptAllFileFilterUsed(false);
						fdialog.setMultiSelectionEnabled(true);

						fdialog.addChoosableFileFilter(filter_Scenario);
						fdialog.setFileFilter(filter_Scenario);

						int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));

						if (returnValue == JFileChooser.APPROVE_OPTION) {
							for (File file : fdialog.getSelectedFiles()) {
								String filePath = file.getAbsolutePath();

								// Scenario files are imported one at a time like kinematic files,
								// each with its own error handling and notification.
								try (FileInputStream fis = new FileInputStream(filePath)) {
									CountingDataInputStream data_in = new CountingDataInputStream(fis);

									if (m_panelPlanning != null) {
										m_bIsPlanningLoaded = m_my4DPlanning.importScenario(data_in, null);
										MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
										IRvNotification maNotif = mySurveyNotificationsManager
												.createAndAddNotification("Import scénario done");
										mySurveyNotificationsManager.makeNotificationHover(maNotif);
									}
								} catch (Exception ex) {
									Rvlog.logger.error("Error in: Import d'un scénario : " + Rvlog.toString(ex));
								}
							}
							thisFrame.setVisible(true);
						}
					}
				}
			};

			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);
		}

		// kinematic edition
		// Filename of the ICON to display
		iconName = getIconName("ICON_KINEMATIC_EDITION");
		// Path to the directory containing the ICON
		iconPath = getIconPath("ICON_KINEMATIC_EDITION");

		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		// Name of the action to perform by the button at hand
		actionCmd = null;
		// set the tooltip text of the button at hand
		tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicCreation");

		// Action to perform by the button
		action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				// Opens a kinematic editor on the planning; it is made visible before pack, so it
				// is sized after it has been shown.
				My4DKinematicEditionPanel panel = new My4DKinematicEditionPanel(m_my4DPlanning, null);
				panel.setVisible(true);
				panel.pack();
				thisFrame.repaint();
			}
		};
		// create the button of interest
		btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		toolbar.add(btn);
		// end

		// scenario edition
		// Filename of the ICON to display
		iconName = getIconName("ICON_SCENARIO");
		// Path to the directory containing the ICON
		iconPath = getIconPath("ICON_SCENARIO");

		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		// Name of the action to perform by the button at hand
		actionCmd = null;
		// set the tooltip text of the button at hand
		tooltip = new RvTranslation("RvMy4DModule.toolbar.scenarioCreation");

		// Action to perform by the button
		action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {

				// A scenario needs at least one animated object (transformable item) and at least
				// one kinematic. If either list is empty, the user gets a single message naming
				// each missing part; when both are empty it holds two sentences on separate lines.
				if (m_my4DPlanning.getTransformableItemList().size() == 0 || m_my4DPlanning.getKinematics().size() == 0) {
					new JOptionPane();
					String txt = "";
					if (m_my4DPlanning.getTransformableItemList().size() == 0) {
						txt += "Aucun objet animé n'a été défini, veuillez en définir avant de créer un scénario.";
					}
					if (m_my4DPlanning.getKinematics().size() == 0) {
						txt += "\nAucune cinématique n'a été crée, veuillez en créer avant de créer un scénario.";
					}
					JOptionPane.showMessageDialog(thisFrame, txt, "Information", JOptionPane.INFORMATION_MESSAGE);
				} else {
					My4DScenarioEdition_Dialog panel = new My4DScenarioEdition_Dialog("Créer un scénario", thisFrame, null);
					// The dialog is registered as a planning listener before it is shown, so it
					// receives planning events while open.
					m_my4DPlanning.addListener(panel);
					panel.setVisible(true);
					panel.pack();
					thisFrame.repaint();
				}
			}
		};
		// create the button of interest
		btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		toolbar.add(btn);
		// end

		if (!RvFunctionManager.isSetMy4DSimple()) {
			// Filename of the ICON to display
			iconName = getIconName("ICON_VR");
			// Path to the directory containing the ICON
			iconPath = getIconPath("ICON_VR");

			iconStd = iconName;
			iconSelected = iconName;
			iconHovered = iconName;
			iconSelectedHovered = iconName;
			// Name of the action to perform by the button at hand
			actionCmd = null;
			// set the tooltip text of the button at hand
			tooltip = new RvTranslation("RvMy4DModule.toolbar.vrExport");

			// Action to perform by the button
			action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					// The VR export runs inside the planning object, with this frame passed as
					// parent.
					m_my4DPlanning.exportScenarioVR_NOT_WORKING_ON_GROUP(thisFrame);
				}
			};
			// create the button of interest
			btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
					iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(btn);
		}

		// lecture playBar

		// Filename of the ICON to display
		iconName = getIconName("ICON_PLAY");
		// Path to the directory containing the ICON
		iconPath = getIconPath("ICON_PLAY");

		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		// Name of the action to perform by the button at hand
		actionCmd = null;
		// set the tooltip text of the button at hand
		tooltip = new RvTranslation("RvMy4DModule.toolbar.mediaPlayer");

		// Action to perform by the button
		action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				// The media player is shown first, then its bounds are refreshed from the current
				// active scenarios and date range, so scenarios created after construction are
				// covered.
				m_animationManager.showMediaPlayer();
				m_animationManager.setAnimationManagerBounds(getMy4DPlanning().getActifScenarios(),
						getMy4DPlanning().getFirstScenarioStartDate(), getMy4DPlanning().getLastScenarioEndDate());
				thisFrame.repaint();
			}
		};
		// create the button of interest
		btn = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		toolbar.add(btn);

		// end
		return toolbar;
	}

	@SuppressWarnings("unused")
	private static JButton createButton(String text, String help, ActionListener handler) {
		JButton b = new JButton(text);
		b.setToolTipText(help);
		b.addActionListener(handler);
		return b;
	}

	/**
	 * Imports a text planning through importPlanning2 and returns its result. compile runs only
	 * when the task planning panel exists, and it runs even when the import reports false.
	 */
	private boolean loadPlanning(String fileName) {
		boolean res = false;
		res = m_my4DPlanning.importPlanning2(fileName);
		if (m_panelPlanning != null) {
			m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS,
					RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
					RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE,
					RvPanelTaskPlanning.ICONE_SIZE);
		}

		return res;
	}

	public boolean loadMy4DWhenExists(@NotNull IRvProject project) {
		// Looks for my4d.msz in the project's DE directory.
		Path filePath = Paths.get(project.getDEDirectory(), MY4D_FILENAME);
		File file = filePath.toFile();
		// A missing file returns false after a debug log. An exception while opening or reading is
		// logged and also returns false.
		if (!file.exists()) {
			Rvlog.logger.debug(
					"No 4D data available : " + "Didn't find file " + file.getAbsolutePath());
			return false;
		}
		try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
			CountingDataInputStream data_in = new CountingDataInputStream(fis);
			// Reads the binary planning against the project's own site structure rather than the
			// active one, then compiles. The method returns true once the file is open; the read
			// result is stored in m_bIsPlanningLoaded instead.
			if (m_panelPlanning != null) {
				// si le fichier PlanningBinaire existe a l'ouverture du projet il se charge en
				// memoire...
				MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
				IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification(
						"Import MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
				mySurveyNotificationsManager.makeNotificationHover(maNotif);
				m_bIsPlanningLoaded = m_my4DPlanning.readBinary(data_in, null, project.getSiteStructure());
				m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS,
						RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
						RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE,
						RvPanelTaskPlanning.ICONE_SIZE);
			}
			return true;
		} catch (Exception ex) {
			Rvlog.logger.error("Error in importing planning 4D : " + Rvlog.toString(ex));
			return false;
		}
	}

	@Override
	public void planningImported(RvMy4DPlanningEvent e_) {
		// Copies year, month, day, hour, minute and second from the planning start into the
		// panel's calendar. Calendar months are zero-based on both sides, so the value passes
		// through unchanged, and milliseconds keep their previous value. Unlike my4DDataImported,
		// this handler has no fallback when getDateStart is null.
		Calendar planningStartDate = m_my4DPlanning.getDateStart();
		int hour = planningStartDate.get(Calendar.HOUR_OF_DAY);
		int minute = planningStartDate.get(Calendar.MINUTE);
		int second = planningStartDate.get(Calendar.SECOND);
		int year = planningStartDate.get(Calendar.YEAR);
		int month = planningStartDate.get(Calendar.MONTH);
		int day = planningStartDate.get(Calendar.DAY_OF_MONTH);
		Calendar planningCal = m_panelPlanning.getCalendar();
		planningCal.set(year, month, day, hour, minute, second);

		// Taille préférée du panneau ajustée à la hauteur totale du planning.
		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(this.getWidth(), planningFullHeight);
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanning.setPreferredSize(dim);

		m_panelPlanning.revalidate();
	}

	/**
	 * Of the planning callbacks, this frame reacts only to planningImported and my4DDataImported;
	 * the others are left empty.
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e_) {
		// Falls back to the current date and time when the planning has no start date, so the
		// panel calendar is always set.
		Calendar planningStartDate = m_my4DPlanning.getDateStart();
		if (planningStartDate == null) {
			planningStartDate = Calendar.getInstance();
		}
		int hour = planningStartDate.get(Calendar.HOUR_OF_DAY);
		int minute = planningStartDate.get(Calendar.MINUTE);
		int second = planningStartDate.get(Calendar.SECOND);
		int year = planningStartDate.get(Calendar.YEAR);
		int month = planningStartDate.get(Calendar.MONTH);
		int day = planningStartDate.get(Calendar.DAY_OF_MONTH);
		Calendar planningCal = m_panelPlanning.getCalendar();
		planningCal.set(year, month, day, hour, minute, second);

		// Taille préférée du panneau ajustée à la hauteur totale du planning.
		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(this.getWidth(), planningFullHeight);
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanning.setPreferredSize(dim);

		m_panelPlanning.revalidate();
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void itemModified(RvMy4DPlanningEvent rvMy4DPlanningItemEvent) {

	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e_) {

	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {

	}

	/**
	 * Of the project events, only projectIsActiveModified does anything.
	 */
	@Override
	public void projectAdded(RvEvent e_) {

	}

	@Override
	public void projectRemoved(RvEvent e_) {

	}

	@Override
	public void projectUpdated(RvGenericEvent e_) {

	}

	@Override
	public void projectUnloaded(RvProjectEvent e_) {
	}

	@Override
	public void projectIsActiveModified(RvGenericEvent e_) {
		// The event's data manager carries the project under "PROJECT". Without a project nothing
		// happens; otherwise the project's my4d.msz is loaded if present.
		RvConfigurationManager mgr = e_.dataManager();
		IRvProject project = (IRvProject) mgr.getConfigurationItem("PROJECT");
		if (project == null) {
			return;
		}
		loadMy4DWhenExists(project);
	}

	@Override
	public void projectsLoaded(RvGenericEvent e_) {

	}

	/**
	 * Centres the views on an animated object. A single DE item is moved to its closest basic
	 * station and, when a main 3D panel exists, located on it; a group is only located on the 3D
	 * panel. Any other IRvElement4D, or a missing current app state, does nothing.
	 */
	public static void locateAnimatedObjectOnViews(IRvElement4D animatedObject) {
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return;
		if (animatedObject instanceof RvDEItem) {
			appState.locateToBasicClosestStation((RvDEElement) animatedObject);
			if (appState.getMainPanel3D() != null) {
				appState.locateItemOn3DView((RvDEItem) animatedObject, appState.getMainPanel3D(), null);
			}
		} else if (animatedObject instanceof RvDEItemGroup) {
			if (appState.getMainPanel3D() != null) {
				appState.locateGroupItemsOn3DView((RvDEItemGroup) animatedObject, appState.getMainPanel3D());
			}
		}
	}

}
