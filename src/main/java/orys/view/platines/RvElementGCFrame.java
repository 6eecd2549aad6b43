/*
 * Lists element GC items in five tabbed browsers and shows the selected item in a detail panel and
 * in a small 3D view, where the point cloud is clipped to the item's bounding box. It also runs
 * imports, detection, fitting, refresh and Excel export on those items. Construction builds the
 * toolbar, the tabs and the panels, and adds each tab's structure to RvDUS.elementGCStructures;
 * forAllItems and getItems later walk that list for every batch action. Batch actions pick items
 * with predicates and ask for confirmation when some items are locked. They then either fit the
 * items at once, or hand them to an RvAlgoDAC task whose progress returns through fireEvent and is
 * posted to the Swing thread. The static s_current holds the most recently constructed frame.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;

import orys.io.RvIoElementGC;
import orys.object.RvElementGCItem;
import orys.object.RvHoleItem;
import orys.orga.RvAlgoDAC;
import orys.orga.RvDUS;
import orys.view.RvDACOptionsDialog;

import pov.StationType;

import settings.RvGraphicalSettings;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.HyperPath;
import util.RvFileChooser;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.ButtonFeatures;
import util.components.FileDrop;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.components.dialogs.RvMultiCheckBoxDialog;
import util.components.dialogs.RvMultiSliderDialog;
import util.components.dialogs.RvResultDialog;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.threed.RvPanel3D;

/**
 * Acts as an RvTaskManagerListener to receive detection progress, and as an IEventConsumer so it
 * can swallow navigation keys. setVisible adds it to the consumer stack while the frame is shown
 * and removes it when hidden.
 */
@SuppressWarnings("serial")
public class RvElementGCFrame extends JFrame 
							  implements RvTaskManagerListener, IEventConsumer {

	/**
	 * Key for the rows of the auto-detection dialog that choose a family of items. Flag rows carry
	 * their own keys instead, so they can be found with keyLst.indexOf.
	 */
	private static final String PREDICATE_KEY = "predicate";

	/**
	 * Resource folder prefix and pixel size passed to ButtonFeatures.createButton for every
	 * toolbar icon.
	 */
	private static final String DAC_ICONS = "DAC/ICONS/";
	private static final int ICON_SIZE = 32;

	/**
	 * Custom key given to the mini 3D panel through setCustomKey, so the panel can be told apart
	 * from other registered 3D panels.
	 */
	public static final String key_elementGcView3D = "ELEMENTS_GC_3D_VIEW";

	public static final int neighborPointsIndexInMiscGroupTG = 0;
	
	/**
	 * Accepts an item whose detailedFamily is "PLATINE ANCRAGE" or "RAIL", so plates and rails are
	 * exported together. Trace for "RAIL": the first inequality is true and the second is false,
	 * so the guard fails and the method returns true.
	 */
	private final static Predicate<RvElementGCItem> filter_PLATINE_RAIL = (RvElementGCItem elem)->{ 
		if (!"PLATINE ANCRAGE".equals(elem.detailedFamily()) 
				&& !"RAIL".equals(elem.detailedFamily())) { 
			return false;
		}
		return true;
	};

	/**
	 * Tests family() rather than detailedFamily(). Both export paths use it for the "SLEEVE"
	 * selection.
	 */
	private final static Predicate<RvElementGCItem> filter_SLEEVE = (RvElementGCItem elem)->{ 
		return "SLEEVE".equals(elem.family());
	};
	
	private final static Predicate<RvElementGCItem> filter_PLATINE = (RvElementGCItem elem)->{ 
		return "PLATINE ANCRAGE".equals(elem.detailedFamily());
	};
	
	private final static Predicate<RvElementGCItem> filter_RAIL = (RvElementGCItem elem)->{ 
		return "RAIL".equals(elem.detailedFamily());
	};

	private final static Predicate<RvElementGCItem> filter_EARTHING_TERMINAL = (RvElementGCItem elem)->{ 
		return "EARTHING TERMINAL".equals(elem.detailedFamily());
	};

	/**
	 * Keys on the "GType" string metadata. A sleeve with no GType gives null, "GRID".equals(null)
	 * is false, and so it counts as not grid.
	 */
	private final static Predicate<RvElementGCItem> filter_SLEEVE_NOT_GRID = (RvElementGCItem elem)->{ 
		if ("SLEEVE".equals(elem.detailedFamily()) 
				&& !"GRID".equals(elem.getStringMetadata("GType"))) { 
			return true;
		}
		return false;
	};

	private final static Predicate<RvElementGCItem> filter_SLEEVE_GRID = (RvElementGCItem elem)->{ 
		if ("SLEEVE".equals(elem.detailedFamily()) 
				&& "GRID".equals(elem.getStringMetadata("GType"))) { 
			return true;
		}
		return false;
	};

	/**
	 * A sleeve goes to the fire-damper tab only when GType is exactly "HOLE". The next predicate
	 * is its exact complement among sleeves, so every sleeve lands in exactly one of the two
	 * sleeve tabs, including a sleeve with null GType.
	 */
	private final static Predicate<RvElementGCItem> filter_SLEEVE_FIRE_DAMPER = (RvElementGCItem elem)->{ 
		if ("SLEEVE".equals(elem.detailedFamily()) 
				&& "HOLE".equals(elem.getStringMetadata("GType"))) { 
			return true;
		}
		return false;
	};

	private final static Predicate<RvElementGCItem> filter_SLEEVE_NOT_FIRE_DAMPER = (RvElementGCItem elem)->{ 
		if ("SLEEVE".equals(elem.detailedFamily()) 
				&& !"HOLE".equals(elem.getStringMetadata("GType"))) { 
			return true;
		}
		return false;
	};

	/**
	 * Set by each constructor call. manageDroppedInputPath and createDefaultExportFolder use it as
	 * the parent of their dialogs.
	 */
	private static RvElementGCFrame s_current;
	public static RvElementGCFrame getCurrent() { return s_current; }

	private RvPanel3D m_panel3D;
	private RvDACOptionsDialog m_optionDialog;

	/**
	 * The XML filter is always offered on import. The "orys" filter is added only when the app
	 * state flags an old configuration file.
	 */
	private final static FileFilter filter_ORYS = new FileNameExtensionFilter("Eléments GC (TéléDUS)", "orys") ;
	private final static FileFilter filter_DAC = new FileNameExtensionFilter("Eléments GC (XML)", "xml") ;
	/**
	 * Default RvFilterBox conditions, used when RvDUS returns no conditions for a browser type.
	 * Each entry names a column header, the item field it filters, the operator and the value
	 * type.
	 */
	private final static String[] defaultFilterConditions = {
		"header: Nom, \t\t\t\t\t" + "field: name,\t\t\t\t" + "operator: CONTAINS, \t\t"  + "valueType: STRING",
		"header: Local, \t\t\t\t" + "field: localGEN,\t\t\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: Voile, \t\t\t\t" + "field: voile,\t\t\t\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: Equipement, \t\t\t" + "field: equipment,\t\t\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: Famille, \t\t\t\t" + "field: family,\t\t\t\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: Type,\t\t\t \t\t" + "field: typeGC,\t\t\t\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: Station, \t\t\t\t" + "field: sourceLocatorName,\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: C/NC, \t\t\t\t\t" + "field: isAllCompliantStr,\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
		"header: Position, \t\t\t\t" + "field: position,\t\t\t" + "operator: CONTAINS, \t\t" + "valueType: STRING",
	};

	private RvAppState m_appState = null;
	public RvAppState getAppState() { return m_appState; }
	
	private RvElementGCGenericPanel m_panelElementGCGeneric = null;
	/**
	 * Returns null until createPanelContent has built the generic panel, and while that panel
	 * shows no item.
	 */
	public RvElementGCItem getSelectedItem() {
		return  m_panelElementGCGeneric != null ? m_panelElementGCGeneric.getItem() : null;
	}

	private RvConfigurationManager m_cursorManager = null;
	/**
	 * Detection task started by processActions. Any previous task is deallocated before a new one
	 * replaces it.
	 */
	private RvTaskManager m_taskManagerDetection = null;

	/**
	 * Log shared by refresh, auto-fit, auto-detection, processActions and fireEvent. Each batch
	 * clears it first, and fireEvent shows its contents in the result dialog when the task ends.
	 */
	private RvMessageManager m_messageMgr = new RvMessageManager(); 

	/**
	 * Passed to RvAlgoDAC.createAutoDetectionTask to choose which scan the detection works on.
	 */
	private String m_acquisitionKey = "";
	/**
	 * Stays hidden until a detection task reports progress or processAutoAdjustFitting runs.
	 */
	private RvProgressBar m_globalProgressBar = new RvProgressBar();
	private RvElementGCInfoPanel m_infoPanel = null;
	private RvConfigurationManager m_paramManager = new RvConfigurationManager();
	
	public RvConfigurationManager getParamManager() {
		return m_paramManager;
	}

	/** the current key of the scan to process */
	public String acquisitionKey() { return m_acquisitionKey; }

	/** If the current ElementGCFrame is focused (needed for keyEvent interception) */
	private boolean iscurrentDialogFocused=false;

	private JRadioButton btn_StickFrameOnTop = null;

	/* Used to compute detection duration */
	private long m_AutoDetectionStartTime;

	/**
	 * Last export folder per project. getSuggestedExportFolder fills it on first use, and every
	 * approved save overwrites it with the parent of the chosen file.
	 */
	private Map<IRvProject, Path> m_lastUsedExportFolders = new HashMap<>();

	/**
	 * Le frame contient une barre d'outils, des onglets de navigation (un par famille d'éléments GC),
	 * un panel 3D, un panel de conformité et le panel de détail de l'élément sélectionné.
	 */
	public RvElementGCFrame(RvAppState appState, RvConfigurationManager cursorManager, String acquisitionKey, RvConfigurationManager paramManager) {
		// Assigned before any panel is built, so any code that reaches getCurrent() during
		// construction already sees this frame.
		s_current = this;
		m_paramManager = paramManager;
		this.setAlwaysOnTop(false);
		m_appState = appState;
		
		m_acquisitionKey = acquisitionKey;
		
		m_cursorManager = cursorManager;
		
		// Reactivating the window pushes the current selection back into both 3D views, so they
		// catch up with changes made while another window had focus.
		addWindowListener( 
				new WindowAdapter() {
					@Override
					public void windowActivated(WindowEvent e) {
						acknowledgeItemSelectionChanged();
					}					
				});
		
		// Keeps the flag that gates consumeKeyEvent, so navigation keys are swallowed only while
		// this frame holds focus.
		this.addWindowFocusListener(new WindowFocusListener() {
		
			@Override
			public void windowLostFocus(WindowEvent arg0) {
				iscurrentDialogFocused=false;	
			}
			
			@Override
			public void windowGainedFocus(WindowEvent arg0) {
				iscurrentDialogFocused=true;			
			}
		});		
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("DAC/ICONS/conformity.png")));		
	
		// The content has to exist before pack. The fixed setSize that follows then replaces the
		// packed size with 1300 by 800, and the frame is placed relative to the application frame.
		createPanelContent(appState);
		RvDUS.setMapCouplesElemsIsDirty();
		setTitle(determineTitle());
		// Closing the window hides it. JFrame does this through setVisible(false), so the override
		// below also removes this frame from the consumer stack. The frame and its listeners stay
		// alive.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		pack();
		setSize(1300, 800);
		setLocationRelativeTo(appState.getApplicationFrame());
	}

	/**
	 * The title uses Feature.isAllowed(), while the toolbar buttons are enabled with
	 * Feature.isAvailable().
	 */
	private String determineTitle() {
		if ((Feature.PLATINE_DETECTION.isAllowed())) {
			return RvTranslation.getString("RvElementGCFrame.ttc.title");
		}
		else {
			return RvTranslation.getString("RvElementGCFrame.ttc.title.viewerMode");
		}
	}

	/**
	 * Builds two nested splits. The left part holds the tabbed browsers. The right part puts the
	 * top tabs (3D view and conformity) above the detail panel. The detail panel has to exist
	 * before createTopTabbedPane, because the conformity panel is built with a reference to it.
	 */
	private void createPanelContent(RvAppState appState) {		

		JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));	

		m_panelElementGCGeneric = new RvElementGCGenericPanel(this, appState, true);
		m_panelElementGCGeneric.setMinimumSize(new Dimension(20, 20));

		/* Internal listeners */
		m_appState.addDEItemListener(m_panelElementGCGeneric);
		// The detail panel and its canvas scene graph both listen for DE item events, and the
		// panel also follows the global selection and detection events, so it updates without
		// calls from this frame.
		m_appState.addDEItemListener(m_panelElementGCGeneric.canvas().getSceneGraphManager());
		m_appState.registerPanel(m_panelElementGCGeneric);
		RvSelectionManager.getCurrent().addSelectionListener(m_panelElementGCGeneric);
		
		RvAlgoDAC.addDetectionListener(m_panelElementGCGeneric);

		// next splitPanes: ElementGC Viewer panes + 3D pane + information pane
		JSplitPane verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createTopTabbedPane(), m_panelElementGCGeneric);
		verticalSplitPane.setDividerLocation(0.3);
		verticalSplitPane.setOneTouchExpandable(true);
		// A resize weight of 0.25 gives the top tabs a quarter of any extra height; the horizontal
		// split below does the same for the browsers.
		verticalSplitPane.setResizeWeight(.25d);
		mainPanel.add(verticalSplitPane, BorderLayout.CENTER);

		RvProject activeProject = RvSelectionManager.getActiveProject();
		// Needs an active project at construction; every browser tab is loaded from this DE.
		RvDE activeDE = activeProject.getDE();
		// and add it to the main pane
		JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createTabGCViewers(activeDE), mainPanel);
		splitPane2.setOneTouchExpandable(true);
		splitPane2.setDividerLocation(0.6);
		splitPane2.setResizeWeight(.25d);

		getContentPane().add(BorderLayout.NORTH, createToolBar());
		getContentPane().add(BorderLayout.CENTER, splitPane2);

	}

	/**
	 * Crée un onglet de navigation (filtre + table) par famille d'éléments GC.
	 */
	private JTabbedPane createTabGCViewers(RvDE activeDE) {

		List<Predicate<RvElementGCItem>> predicates = new ArrayList<>();

		predicates.add(filter_PLATINE);
		predicates.add(filter_RAIL);
		predicates.add(filter_SLEEVE_NOT_FIRE_DAMPER);
		predicates.add(filter_SLEEVE_FIRE_DAMPER);
		predicates.add(filter_EARTHING_TERMINAL);

		List<String> browserTypes = new ArrayList<>();
		browserTypes.add("platineBrowser");
		browserTypes.add("platineBrowser");
		browserTypes.add("sleeveBrowser");
		browserTypes.add("sleeveBrowser");
		browserTypes.add("earthingTerminalBrowser");

		List<String> browserTitles = new ArrayList<>();
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.platines"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.rails"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeves"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.fireDamper"));
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.earthingTerminals"));

		List<String> browserTips = new ArrayList<>();
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.platineTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.railTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeveTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeveTable"));
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.earthingTerminalTable"));

		JTabbedPane elementGCViewers = new JTabbedPane();

		for(int i = 0; i < predicates.size(); i++) {

			Predicate<RvElementGCItem> predicate = predicates.get(i);
			String browserType = browserTypes.get(i);

			// Each structure holds only the items its predicate accepts. It follows DE item events
			// and group structure changes, so the tab stays current after this first load.
			RvElementGCStructure struct = new RvElementGCStructure(m_appState, this, predicate);

			m_appState.addDEItemListener(struct);

			/* Add the structure manually to the project manager as a GroupStructureListener */
			RvProjectManager.getCurrent().addGroupStructureListener(struct);

			// create the corresponding tree
			struct.load(activeDE);

			// The loaded structure becomes the tree model of the table. Columns, sorting, row
			// height, link renderers, widths, title renderers and cell renderers all come from
			// RvDUS, keyed by the browser type.
			RvTreeTableUserObjectStructure myDataTree = struct.toTreeTableUserObjectStructure();

			// 1. On utilise la structure de TableColumn par défaut associée au Browser
			String[] tableStructure = RvDUS.browserTableStructure(browserType); 

			// 2. Sortable table
			boolean bSortable = RvDUS.browserTableIsSortable(browserType);

			// 3. Hauteur des rangées de la table
			int tableRowHeight = RvDUS.browserTableRowHeight(browserType);

			// 4. LinkRenderer + ColumnWidth
			// Une table avec des LinkRenderer 
			RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
			// Une table avec des largeurs de colonnes particulières (passées en paramètre)
			RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);

			// 5. TableTitleRenderers
			ArrayList<RvConfigurationManager> tableTitleRenderer = RvDUS.browserTableTitleRenderer(browserType);

			// 6. RendererManagers for columns
			RvConfigurationManager rendererManager = RvDUS.browserTableRendererManager(browserType);

			RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
			model.addTreeModelListener(new RvTreeTableModelListener());
			
			RvElementGCBrowser browser = new RvElementGCBrowser(struct, model, 
					RvDUS.paramManager,
					bSortable, // 3ième paramètre
					tableRowHeight, // 4ième paramètre
					columnRendererLinkManager, // 5ième param
					columnWidthManager, // 6ième param
					tableTitleRenderer, // 7ième param
					rendererManager); // 8ième param

			// The browser listens to its structure and to the global selection, so both item
			// changes and selections made elsewhere show up in the table.
			struct.addListener(browser);

			RvSelectionManager.getCurrent().addSelectionListener(browser);
			browser.initWithStandardIcons(m_appState.configurationManager()); 
			browser.setAutoCreateRowSorter(true);

			// A non-null RvDUS string is split on ';' into entries and replaces the defaults
			// completely; otherwise the shared defaults apply.
			String[] filterConditions = defaultFilterConditions;
			String browserTableFilterConditions = RvDUS.browserTableFilterConditions(browserType);
			if (browserTableFilterConditions != null) {
				filterConditions = browserTableFilterConditions.split(";");
			}
			RvFilterBox panelSearchPlatinesRails = new RvFilterBox(m_appState, filterConditions);
			panelSearchPlatinesRails.addListener(browser);

			JPanel viewer = new JPanel(new BorderLayout());
			viewer.add(panelSearchPlatinesRails, BorderLayout.NORTH);
			viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

			// Registering the structure here makes its items visible to forAllItems, which every
			// batch action uses. The five predicates accept disjoint families, so among this
			// frame's structures an item matches at most one.
			RvDUS.elementGCStructures.add(struct);

			elementGCViewers.addTab(browserTitles.get(i), null, viewer, browserTips.get(i));
		}
		
		return elementGCViewers;

	}

	/**
	 * Builds the mini 3D panel and then the conformity panel, built with a null file name, and
	 * opens on the conformity tab at index 1.
	 */
	private JTabbedPane createTopTabbedPane() {

		JTabbedPane topTabbedPane = new JTabbedPane();

		createMiniPanel3D();

		topTabbedPane.addTab(RvTranslation.getString("RvElementGCFrame.ttc.3dview"), null, m_panel3D, RvTranslation.getString("RvElementGCFrame.ttc.3dviewTooltip"));

		/* CONFORMITE */
		String fn = null;
		m_infoPanel = new RvElementGCInfoPanel(fn, this, m_panelElementGCGeneric);
		topTabbedPane.addTab(RvTranslation.getString("RvElementGCFrame.ttc.conform"), null, new JScrollPane(m_infoPanel), RvTranslation.getString("RvElementGCFrame.ttc.conformTootltip"));

		// Afficher le panneau de conformité par défaut
		topTabbedPane.setSelectedIndex(1);

		return topTabbedPane;
	}
	
	/**
	 * The anonymous subclass replaces the manual display path. When called outside MANUAL content
	 * mode it does nothing. Otherwise it clears the scene graph, shows the given items, and, if
	 * the selected item has a valid bounding box, adds an octree context on the main campaign
	 * octree that isolates the points inside that box. The context field is replaced on each call.
	 */
	private	void createMiniPanel3D() {
		m_panel3D = new RvPanel3D(m_appState, RvAppState.PanelContentMode.MANUAL, true, null) {
			RvOctreeContext m_octreeContext;
			@Override
			public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject,
												 RvProject project,
												 boolean bAddToCurrentlyDisplayedItems) {
				if (RvAppState.PanelContentMode.MANUAL != m_contentMode) {
					return;
				}
				m_canvas.getSceneGraphManager().getScenegraph(project).removeAllItemsAndOctreeContextsLight();
				m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
				RvElementGCItem item = RvElementGCFrame.this.getItem();
				if (null != item) {
					RvGenericBoxItem boundingGeom = item.getBoundingGeometry();
					if (null != boundingGeom && boundingGeom.isValid()) {
						// mettre un clipping sur le nuage en fonction de la geomBoundingVolume de l'item
						RvPointCloudOctree mainCampaignOctree = project.getMainCampaignOctree();
						// Without a main campaign octree the method logs and returns early, which
						// also skips the autoAdjustLookAt call at its end.
						if (null == mainCampaignOctree) {
							Rvlog.logger.error("getMainCampaignOctree return null. We need an octree (imported or project).");
							return;
						}
						m_octreeContext = new RvOctreeContext(mainCampaignOctree, null, true, "context for DAC");
						m_octreeContext.addVolumeClipping(boundingGeom, RvClippingManager.ClippingState.ISOLATE); 
						m_canvas.getSceneGraphManager().getScenegraph(project).addOctreeContext(m_octreeContext, true);
					}
				}
				m_canvas.autoAdjustLookAt(false);
			}

			// Limits the navigation toolbar to the basic items.
			@Override
			protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
				return BASIC_NAV_ITEMS;
			}
		};
		m_panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY");

		// Hides every kind of point of view and the key plan. Items can be selected, but the
		// selection cannot be changed from this view, and the canvas uses an orthographic
		// projection with no automatic look-at for single items.
		m_panel3D.setEnableDisplayPointsOfView(false);
		m_panel3D.setShowPointsOfView(StationType.SCAN, false, true);
		m_panel3D.setShowPointsOfView(StationType.UHD, false, true);
		m_panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
		m_panel3D.setShowKeyPlan(false);
		m_panel3D.setWithDisplayedItemsInfo(false);
		m_panel3D.setAllowItemSelection(true);
		m_panel3D.setAllowItemSelectionChange(false);
		m_panel3D.setMinimumSize(new Dimension(20, 20));

		m_panel3D.setCustomKey(key_elementGcView3D);
		m_panel3D.setCustomName("VUE 3D ELEMENTS GC");
		m_panel3D.initializeNavigationToolbar(NavigationToolbar.VerticalPosition.TOP);
		
		// Registered with the app state as a DE item listener and as a panel, in the same way as
		// the detail panel.
		m_appState.addDEItemListener(m_panel3D);
		m_panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
		m_panel3D.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		m_panel3D.canvas().setAutoAdjustLookAtWhenSingleItemDisplayed(false);
		m_appState.addDEItemListener(m_panel3D.canvas().getSceneGraphManager());
		m_appState.registerPanel(m_panel3D);		
	}

	private RvElementGCItem getItem() {
		return m_panelElementGCGeneric != null ? m_panelElementGCGeneric.getItem() : null;
	}

	/**
	 * Loads the active project's group structure into the 3D panel only when the frame is shown.
	 * setVisible here runs the override, so the consumer stack follows the visibility too.
	 */
	public void setShown(boolean val) {
		RvProject activeProject = RvSelectionManager.getActiveProject();
		
		m_panel3D.setShown(val);
		if (val) m_panel3D.loadGroupStructure(activeProject);

		setVisible(val);

		if (m_panelElementGCGeneric != null) {
			m_panelElementGCGeneric.setShown(val);
		}
	}

	/**
	 * The toolbar holds, in order: pin, import, auto-detection, auto-fit, refresh, export and the
	 * progress bar. A label with a 200-pixel minimum width pushes the bar to the right.
	 */
	private JToolBar createToolBar() {

		int smallImageSize = 32;

		JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);

		/* <ADD STICKFRAMEBUTTON> */
		addStickFrameButton(toolbar);
		/* </ADD STICKFRAMEBUTTON> */

		Dimension dim = new Dimension(smallImageSize, smallImageSize);
		toolbar.addSeparator(dim);

		/* <ADD IMPORTBUTTON> */
		addImportButton(toolbar);
		/* </ADD IMPORTBUTTON> */

		toolbar.add(new JToolBar.Separator());

		/* <ADD AUTODETECTION BUTTON> */
		addAutoDetectionButton(toolbar);
		/* </ADD AUTODETECTION BUTTON> */

		toolbar.add(new JToolBar.Separator());

		/* <ADD AUTO ADJUST FIT BUTTON> */
		addAutoFitButton(toolbar);
		/* </ADD AUTO ADJUST FIT BUTTON> */

		toolbar.add(new JToolBar.Separator());

		/* <ADD REFRESH BUTTON> */
		addRefreshButton(toolbar);
		/* </ADD REFRESH BUTTON> */

		toolbar.add(new JToolBar.Separator());

		/* <ADD EXPORT BUTTON> */
		addExportButton(toolbar);
		/* </ADD EXPORT BUTTON> */

		toolbar.add(new JToolBar.Separator());

		/* <ADD PROGRESS BAR> */
		JLabel spacingLabel = new JLabel("");
		spacingLabel.setBorder(new EmptyBorder(0,20,0,10));
		spacingLabel.setMinimumSize(new Dimension(200, 30));
		toolbar.add(spacingLabel);
		toolbar.add(m_globalProgressBar);
		m_globalProgressBar.setVisible(false);
		/* </ADD PROGRESS BAR> */

		/* Drop target */
		String titleString = RvTranslation.getString("RvElementGCFrame.ttc.importGCElement");
		// Files dropped on the toolbar go to manageDroppedInputPath, and the toolbar shows a blue
		// titled border while a drag is over it.
		new FileDrop(toolbar, 
				RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString), 
				true,
				this::manageDroppedInputPath);
    
		return toolbar;
	}

	private void addExportButton(JToolBar toolbar) {
		RvTranslation btnTip = new RvTranslation("RvElementGCFrame.ttc.exportAnalysisIntoExcel");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed( final ActionEvent arg0 ) {
				doExportResults();
			}
		};
		List<String> btnExportIconStates = ButtonFeatures.createIconStates("exportPlatine.png");
		JButton btn_Export = ButtonFeatures.createButton(null, btnExportIconStates, DAC_ICONS, null, action, btnTip, ICON_SIZE);
		// The feature check runs once, when the toolbar is built, so the button does not follow
		// later changes in feature availability.
		btn_Export.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(btn_Export);
	}

	/**
	 * Refresh works in two passes. The first pass gathers each item that needs an update together
	 * with its action configuration. After one confirmation, and a second one only when locked
	 * items were skipped, processActions launches the work. Example: 10 items need updates and 2
	 * are locked, so 8 are kept and the second dialog reports 2.
	 */
	private void addRefreshButton(JToolBar toolbar) {
		RvTranslation tip = new RvTranslation("RvElementGCFrame.ttc.update");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed( final ActionEvent arg0 ) {
				m_messageMgr.clear();

				RvMutable.Int nbLockedElems = new RvMutable.Int();
				List<RvElementGCItem> concernedItems = new ArrayList<RvElementGCItem>();
				List<RvConfigurationManager> actionsToPerform = new ArrayList<RvConfigurationManager>();

				// Collects only items for which calculateTheoricDataUpdateAction returns a
				// configuration. Of those, items refused by allowsOperation(OPERATION_MODIFY_ME) are counted
				// as locked and left out. The locked count therefore covers only items that needed
				// an update.
				Consumer<RvElementGCItem> whatToDo = (RvElementGCItem elem) -> {

					boolean bAutodetect=false;
					RvConfigurationManager actionsToPerformForThisItem = elem.calculateTheoricDataUpdateAction(m_messageMgr);
					if (actionsToPerformForThisItem == null) return;

					if (!elem.allowsOperation(RvDEItem.OPERATION_MODIFY_ME)) {
						nbLockedElems.increment();
						return;
					}

					// These flags only build the debug message below. processActions reads the
					// same configuration again, so changing them here changes only the log.
					boolean bUpdateVisibility = actionsToPerformForThisItem.getBoolean("UPDATE VISIBILITY", false);
					boolean bOptimizeVisibility = actionsToPerformForThisItem.getBoolean("OPTIMIZE VISIBILITY", false);

					boolean bGenerateBoundingRectangleDataOneSided = false;
					boolean []bGenerateBoundingRectangleDataTwoSided = new boolean[2]; 
					for (int iSide = 0; iSide < 2; iSide++) bGenerateBoundingRectangleDataTwoSided[iSide] = false;

					if (elem.isTwoSided()) {
						for (int iSide = 0; iSide < 2; iSide++) {
							bGenerateBoundingRectangleDataTwoSided[iSide] = 
									actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA " + iSide, false);
						}
					}
					else {
						bGenerateBoundingRectangleDataOneSided = 
								actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
					}

					// Reported only for "PLATINE ANCRAGE" items; for other families the log shows
					// no autodetect even if the configuration sets it.
					bAutodetect = 
							"PLATINE ANCRAGE".equals(elem.detailedFamily()) ?
									actionsToPerformForThisItem.getBoolean("AUTODETECT", false) :
										false;

									// DEBUG
									String msg = "Actions to perform for " + elem.getName() + ": ";
									msg += bUpdateVisibility ? "update visibility; " : "";
									msg += bOptimizeVisibility ? "optimize visibility; " : "";
									if (elem.isTwoSided()) {
										msg += bGenerateBoundingRectangleDataTwoSided[0] ? "generate bounding data FRONT; " : "";
										msg += bGenerateBoundingRectangleDataTwoSided[1] ? "generate bounding data BACK; " : "";
									}
									else
										msg += bGenerateBoundingRectangleDataOneSided ? "generate bounding data; " : "";
									msg += bAutodetect ? "autodetect; " : "";
									m_messageMgr.logMessage(elem.detailedFamily(), msg);

									concernedItems.add(elem);
									actionsToPerform.add(actionsToPerformForThisItem);
				};

				forAllItems(whatToDo);

				// Answering no here returns without processing. Answering no in the
				// locked-elements dialog also stops everything.
				boolean actionConfirmed = askConfirm("Confirmer la mise à jour des objets", RvTranslation.getString("RvElementGCFrame.ttc.recalcDialog"));
				if (actionConfirmed) {
					if (nbLockedElems.get() > 0) {
						String dialogTitle = RvTranslation.getString("RvElementGCFrame.ttc.lockedElements");
						String msg = RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed.msg", nbLockedElems.intValue());
						actionConfirmed = askConfirm(dialogTitle, msg);
					}
				}
				else return;

				if (actionConfirmed) {
					processActions(concernedItems, actionsToPerform);
				}
			}
		};
		List<String> btnRefreshIconStates = ButtonFeatures.createIconStates("refreshPointcloud.png");
		JButton btn_Refresh = ButtonFeatures.createButton(null, btnRefreshIconStates, DAC_ICONS, null, action, tip, ICON_SIZE);
		btn_Refresh.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(btn_Refresh);
	}

	/**
	 * Fits only "PLATINE ANCRAGE" items that are not locked, and does so synchronously, with
	 * neither ignore flag set, so already detected and manually adjusted plates are fitted too.
	 */
	private void addAutoFitButton(JToolBar toolbar) {
		final RvTranslation btnTip = new RvTranslation("RvElementGCFrame.ttc.launchAutoAdjustFit");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed( final ActionEvent arg0 ) {

				Predicate<RvElementGCItem> predicate = (RvElementGCItem elem)->{ 
					return "PLATINE ANCRAGE".equals(elem.detailedFamily());
				};

				m_messageMgr.clear();

				RvMutable.Int nbLockedElems = new RvMutable.Int();
				List<RvElementGCItem> concernedItems = getItems(predicate, true, nbLockedElems);

				boolean bProcess = true;
				if (nbLockedElems.get() > 0) {
					bProcess = askConfirm(RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed"), RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed.msg", nbLockedElems.intValue()));
				}
				
				if (bProcess) {
					m_AutoDetectionStartTime = System.currentTimeMillis();
					processAutoAdjustFitting(concernedItems, false, false);
				}
			}
		};
		List<String> btnDetectIconStates = ButtonFeatures.createIconStates("cloudfitselect48.png");
		JButton btn_autofit = ButtonFeatures.createButton(null, btnDetectIconStates, DAC_ICONS, null, action, btnTip, ICON_SIZE);
		btn_autofit.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(btn_autofit);
	}

	/**
	 * The dialog rows are built in step with four lists. The first four rows choose families. The
	 * flag rows use predicates that always return false, so checking them adds no items. The debug
	 * row exists only in debug mode, which shifts the later rows, so flags are found by key rather
	 * than by position. The last row starts from RvDUS.bHighQuality.
	 */
	private void addAutoDetectionButton(JToolBar toolbar) {
		final RvTranslation btnTip = new RvTranslation("RvElementGCFrame.ttc.launchAutodetection");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed( final ActionEvent arg0 ) {

				RvMultiCheckBoxDialog optionsDlg = new RvMultiCheckBoxDialog(
						RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"),
						true, RvTranslation.getString("RvElementGCFrame.ttc.selectAction") + "\n",
						RvElementGCFrame.this);

				Predicate<RvElementGCItem> predicate;

				List<Predicate<RvElementGCItem>> predicateLst = new ArrayList<Predicate<RvElementGCItem>>();
				List<String> optionsLst = new ArrayList<String>();
				List<Boolean> checksLst = new ArrayList<Boolean>();
				List<String> keyLst = new ArrayList<String>();

				String keyRecalculateAlreadyDetected = "RECALCULATE ALREADY DETECTED";
				String keyRecalculateManuallyAdjusted = "RECALCULATE MANUALLY ADJUSTED";
				String keyAlgoModeDebug = "ALGO MODE DEBUG";
				String keyHighQ = "DETECT USING LOCATOR POINTS";

				predicate = (RvElementGCItem elem)->{ 
					return "PLATINE ANCRAGE".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyAndDetectPlatines"));
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY); // PREDICATE_KEY: cette option s'applique uniquement aux éléments d'un type donné (ici Platines)

				predicate = (RvElementGCItem elem)->{ 
					return "RAIL".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyRails"));
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY); // PREDICATE_KEY: cette option s'applique uniquement aux éléments d'un type donné (ici Rails)

				predicate = (RvElementGCItem elem)->{ 
					return "SLEEVE".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifySleevesGridFireDamper"));
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY); // PREDICATE_KEY: cette option s'applique uniquement aux éléments d'un type donné (ici Sleeves)

				predicate = (RvElementGCItem elem)->{ 
					return "EARTHING TERMINAL".equals(elem.detailedFamily());
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyEarthingTerminals"));
				checksLst.add(false);
				keyLst.add(PREDICATE_KEY); // PREDICATE_KEY: cette option s'applique uniquement aux éléments d'un type donné (ici Earthing Terminals)

				predicate = (RvElementGCItem elem)->{ 
					return false; // juste un label
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.recalculateAlreadyDetected"));
				checksLst.add(false);
				keyLst.add(keyRecalculateAlreadyDetected);

				predicate = (RvElementGCItem elem)->{ 
					return false; // juste un label
				};
				predicateLst.add(predicate);
				String msg = RvTranslation.getString("RvElementGCFrame.ttc.recalculateManuallyAdjusted");
				optionsLst.add(msg);
				checksLst.add(false);
				keyLst.add(keyRecalculateManuallyAdjusted);

				if (Feature.DebugMode.isAvailable()) {
					predicate = (RvElementGCItem elem)->{ 
						return false; // juste un label
					};
					predicateLst.add(predicate);
					optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.algoModeDebug"));
					checksLst.add(false);
					keyLst.add(keyAlgoModeDebug);
				}

				predicate = (RvElementGCItem elem)->{ 
					return false; // juste un label
				};
				predicateLst.add(predicate);
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.algousingLocators"));
				checksLst.add(RvDUS.bHighQuality);
				keyLst.add(keyHighQ);

				String[] options = new String[optionsLst.size()];
				optionsLst.toArray(options);

				Boolean[] checks = new Boolean[checksLst.size()];
				checksLst.toArray(checks);				

				Boolean[] userChecks = optionsDlg.show(options, checks);
				// A null result means the dialog was cancelled.
				if (userChecks == null) return;

				// ORs the predicates of the checked rows. Flag rows contribute false, so they
				// never widen the match. If no family is checked the predicate stays null,
				// getItems returns an empty list, and processAutoDetection still runs with no
				// items.
				Predicate<RvElementGCItem> globalPredicate = null; 

				for (int i = 0; i < predicateLst.size(); i++) {
					Predicate<RvElementGCItem> predic = predicateLst.get(i);
					if (predic != null) {
						if (userChecks[i]) {
							globalPredicate = globalPredicate == null ? predic : globalPredicate.or(predic);
						}
					}
				}
				
				m_messageMgr.clear();

				RvMutable.Int nbLockedElems = new RvMutable.Int();
				List<RvElementGCItem> concernedItems = getItems(globalPredicate, true, nbLockedElems);
				boolean bProcess = true;
				if (nbLockedElems.get() > 0) {
					bProcess = askConfirm(RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed"), RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed.msg", nbLockedElems.intValue()));
				}
				if (bProcess) {
					// A missing row gives -1. Example: outside debug mode the debug key is absent,
					// so saveIntermediaryResults becomes false. Checking "recalculate already
					// detected" sets bIgnoreIfAlreadyDetected to false, so detected plates are
					// processed again.
					int index = keyLst.indexOf(keyRecalculateAlreadyDetected);
					boolean bIgnoreIfAlreadyDetected = (index == -1) || !userChecks[index];
					index = keyLst.indexOf(keyRecalculateManuallyAdjusted);
					boolean bIgnoreIfManuallyAdjusted = (index == -1) || !userChecks[index];
					index = keyLst.indexOf(keyAlgoModeDebug);
					// These static RvDUS flags persist after this run, and the high-quality flag
					// also sets the default check of that row the next time the dialog opens.
					RvDUS.saveIntermediaryResults = !(index == -1) && userChecks[index];
					
					index = keyLst.indexOf(keyHighQ);
					RvDUS.bHighQuality = !(index == -1) && userChecks[index];				

					m_AutoDetectionStartTime = System.currentTimeMillis();
					processAutoDetection(concernedItems, bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted);
				}
			}
		};

		List<String> btnDetectIconStates = ButtonFeatures.createIconStates("auto.png");
		JButton btn_AutoDetect = ButtonFeatures.createButton(null, btnDetectIconStates, DAC_ICONS, null, action, btnTip, ICON_SIZE);
		btn_AutoDetect.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(btn_AutoDetect);
	}

	/**
	 * Only YES returns true. NO, or closing the dialog, returns false.
	 */
	private boolean askConfirm(String dialogTitle, String dialogMsg) {
		if ( JOptionPane.showConfirmDialog(
				this, 
				dialogMsg,
				dialogTitle,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			return true;
		}
		
		return false;
	}

	/**
	 * The active DE is read once, when the toolbar is built, and every later click imports into
	 * that DE.
	 */
	private void addImportButton(JToolBar toolbar) {
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		final RvTranslation btnTip = new RvTranslation("RvElementGCFrame.ttc.importGCElement");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed( final ActionEvent arg0 ) {
				RvFileChooser fdialog = new RvFileChooser();
				fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
				fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fdialog.setAcceptAllFileFilterUsed(false);
				fdialog.addChoosableFileFilter(filter_DAC);
				fdialog.setFileFilter(filter_DAC);
				// With an old configuration file the "orys" filter is added and becomes the
				// selected filter; XML can still be chosen.
				if(m_appState.isoldConfigOrysFile){
					fdialog.addChoosableFileFilter(filter_ORYS);
					fdialog.setFileFilter(filter_ORYS);
				}
				int returnValue = fdialog.showDialog(RvElementGCFrame.this, RvTranslation.getString("RvElementGCFrame.ttc.import"));
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fdialog.getSelectedFile();
					loadDacElementsXMLFile(activeDE, selectedFile);
				}
			}
		};

		List<String> btnImportIconStates = ButtonFeatures.createIconStates("import.png");
		JButton btn_Import = ButtonFeatures.createButton(null, btnImportIconStates, DAC_ICONS, null, action, btnTip, ICON_SIZE);
		btn_Import.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
		toolbar.add(btn_Import);
	}

	/**
	 * The pin is a radio button whose selection sets always-on-top. The constructor cleared
	 * always-on-top before building the toolbar, so the pin starts unselected.
	 */
	private void addStickFrameButton(JToolBar toolbar) {
		RvTranslation tt=new RvTranslation("RvElementGCFrame.ttc.stickframe");
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed( final ActionEvent ae ) {
				RvElementGCFrame.this.setAlwaysOnTop(btn_StickFrameOnTop.isSelected());
			}
		};
		List<String> btnStickFrameOnTopIconStates = ButtonFeatures.createIconStates("pin_gray.png", "pin_green.png");
		btn_StickFrameOnTop = ButtonFeatures.createRadioButton(null, btnStickFrameOnTopIconStates, DAC_ICONS, null, action, tt, ICON_SIZE);
		btn_StickFrameOnTop.setSelected(RvElementGCFrame.this.isAlwaysOnTop());
		toolbar.add(btn_StickFrameOnTop);
	}

	/**
	 * Asks for the families and the mode in an options dialog that is created once and reused. The
	 * template mode writes every selected family into a copy of a workbook the user picks. The
	 * other mode writes one new ".xlsx" file per family. If no family is chosen, the method
	 * returns before any file dialog.
	 */
	private void doExportResults() {

		RvProject activeProject = RvSelectionManager.getActiveProject();

		if (m_optionDialog == null) m_optionDialog = new RvDACOptionsDialog(this);
		if (m_optionDialog.showDialog(this) == JOptionPane.CANCEL_OPTION) {
			return;
		}		

		List<String> selectedFamiliesLst = new ArrayList<>();

		if (m_optionDialog.isFamilySelected("PLATINE ANCRAGE")) selectedFamiliesLst.add("PLATINE ANCRAGE");
		if (m_optionDialog.isFamilySelected("SLEEVE")) selectedFamiliesLst.add("SLEEVE");
		if (m_optionDialog.isFamilySelected("EARTHING TERMINAL")) selectedFamiliesLst.add("EARTHING TERMINAL");

		if (RvUtil.isNullOrEmpty(selectedFamiliesLst)) return;

		File fileToSave = null;

		Path suggestedExportFolder = getSuggestedExportFolder(activeProject);
		String suggestedFileName = activeProject.getName();
		// The default target is the project's name inside the suggested folder. Only the
		// separate-files mode preselects it in the chooser.
		fileToSave = suggestedExportFolder.resolve(suggestedFileName).toFile();
		RvFileChooser fileChooser = new RvFileChooser(suggestedExportFolder.toFile());
		fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.specifyFile"));
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		String errMsg = "";
		// The family predicates are ORed; "PLATINE ANCRAGE" brings in rails too through
		// filter_PLATINE_RAIL.
		if (m_optionDialog.isExportIntoExistingTemplate()) {
			Predicate<RvElementGCItem> globalPredicate = null; 

			for (String family : selectedFamiliesLst) {

				switch (family) {
				case "PLATINE ANCRAGE":
					globalPredicate = (globalPredicate == null) ? filter_PLATINE_RAIL : globalPredicate.or(filter_PLATINE_RAIL);
					break;
				case "SLEEVE":
					globalPredicate = (globalPredicate == null) ? filter_SLEEVE : globalPredicate.or(filter_SLEEVE);
					break;
				case "EARTHING TERMINAL":
					globalPredicate = (globalPredicate == null) ? filter_EARTHING_TERMINAL : globalPredicate.or(filter_EARTHING_TERMINAL);
					break;
				default:
					break;
				}
			}

			if (globalPredicate == null) return;
			
			fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.selectExistingFile"));
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			int retval = fileChooser.showSaveDialog(this);
			if (retval != JFileChooser.APPROVE_OPTION) return;
			fileToSave = fileChooser.getSelectedFile();			

			// Remembers the folder as soon as a file is chosen, before any export is attempted, so
			// a later failure still keeps the new folder suggestion.
			m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());

			List<RvElementGCItem> allItems = getItems(globalPredicate, false, null);

			if (RvUtil.isNullOrEmpty(allItems)) {
				JOptionPane.showMessageDialog(this, RvTranslation.getString("RvElementGCFrame.ttc.exportError"));
				return;
			}

			// The chosen workbook is the template. The output goes beside it under the same base
			// name, with an underscore and a "yyyyMMdd-HHmm" stamp before the extension, so
			// report.xlsx becomes report_ followed by the stamp and ".xlsx".
			String srcPathStr = fileToSave.getAbsolutePath();

			Date dt = new Date();
			String pattern = "yyyyMMdd-HHmm"; 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
			String fdt = simpleDateFormat.format(dt);

			String extension = FilenameUtils.getExtension(srcPathStr);
			String baseName = FilenameUtils.removeExtension(srcPathStr);
			String destPathStr = baseName + "_" + fdt + "." + extension;

			// Checks the destination before writing and tells the user to close it if it is
			// locked.
			if (!RvUtilFile.isAvailableForWriting(destPathStr)) {
				errMsg = "Unable to write in file " + destPathStr + ".\n";
				errMsg += "It seems this file is already open or locked...\n";
				errMsg += "Please unlock/close this file and try again";
				JOptionPane.showMessageDialog(this, errMsg);
				return;
			}

			// exportIntoTemplate returns a message only when something went wrong, and that
			// message is shown.
			errMsg = RvElementGCExporter.exportIntoTemplate(allItems, srcPathStr, destPathStr);
			if (errMsg != null) {
				JOptionPane.showMessageDialog(this, errMsg);
			}
		}
		else {
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setSelectedFile(fileToSave);
			int retval = fileChooser.showSaveDialog(this);
			if (retval == JFileChooser.APPROVE_OPTION) {
				fileToSave = fileChooser.getSelectedFile();							

				m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());
			} else { // They pressed Cancel, no point in going on
				return;
			}

			// A trailing ".xlsx" is stripped so that each family suffix can be appended. Example:
			// "Proj.xlsx" gives "Proj - PLATINES RAILS.xlsx" and "Proj - SLEEVES.xlsx". The test
			// is case-sensitive, so "Proj.XLSX" gives "Proj.XLSX - SLEEVES.xlsx".
			String fnPrefix = fileChooser.getSelectedFile().getAbsolutePath();
			String defaultextension = ".xlsx";

			String fn;
			if (fnPrefix.endsWith(defaultextension)) fnPrefix = fnPrefix.substring(0, fnPrefix.length() - defaultextension.length());

			for (int index=0;index<selectedFamiliesLst.size();index++) {
				
				fn = fnPrefix;
				String[] tableStructure = null;
				String sheetName = "RESULTS";
				Predicate<RvElementGCItem> predic = null;
				
				// Earthing terminals reuse the plate table structure, sleeves have their own, and
				// every file uses the sheet name "RESULTS".
				switch (selectedFamiliesLst.get(index)) {
				case "PLATINE ANCRAGE":
					fn += " - PLATINES RAILS";
					fn += defaultextension;
					tableStructure = RvDUS.exportTableStructure;
					predic = filter_PLATINE_RAIL;
					break;
				case "SLEEVE":
					fn += " - SLEEVES";
					fn += defaultextension;
					tableStructure = RvDUS.sleeveExportTableStructure;
					predic = filter_SLEEVE;
					break;
				case "EARTHING TERMINAL":
					fn += " - EARTHING TERMINALS";
					fn += defaultextension;
					tableStructure = RvDUS.exportTableStructure;
					predic = filter_EARTHING_TERMINAL;
					break;
				default:
					fn = "";
					break;

				}

				if (!fn.equals("")) {
					List<RvElementGCItem> allItems = getItems(predic, false, null);
					// The first failing family shows an error and stops, so families later in the
					// list are not written.
					if (!RvElementGCExporter.exportResults(allItems, tableStructure, fn, sheetName)) {
						errMsg = RvTranslation.getString("RvElementGCFrame.ttc.exportError");
						JOptionPane.showMessageDialog(this, errMsg);
						return;
					}
				}
			}
		}

		// Offers to open the parent folder of fileToSave. In the separate-files mode that is the
		// folder where the family files were written.
		if (fileToSave != null && RvUtil.isNullOrEmpty(errMsg)) {
			Rvlog.logger.info("[DAC EXPORT] Succesfully exported file '" + fileToSave);
			Path exportedLocation = fileToSave.toPath().getParent();

			String msg = RvTranslation.getString("RvElementGCFrame.ttc.exportEnded") + exportedLocation + "\n";
			msg += RvTranslation.getString("RvElementGCFrame.ttc.openFolder");
			int openFolder = JOptionPane.showConfirmDialog(this, msg, "OK", JOptionPane.YES_NO_OPTION);
			if (openFolder == JOptionPane.YES_OPTION) {
				HyperPath.open(exportedLocation);
			}

		}
		else {
			Rvlog.logger.fatal("[DAC EXPORT] An error occurred when exporting the file '");
		}
	}

	/**
	 * Returns the items of every registered structure that match predicate. A null predicate gives
	 * an empty list. When bCheckIfEditable is set, items refused by allowsOperation(OPERATION_MODIFY_ME) are
	 * left out and counted. nbLockedElems may be null, and when given it is reset to 0 first.
	 */
	private List<RvElementGCItem> getItems(Predicate<RvElementGCItem> predicate, boolean bCheckIfEditable, RvMutable.Int nbLockedElems) {

		List<RvElementGCItem> concernedItems = new ArrayList<RvElementGCItem>();

		if (nbLockedElems != null) nbLockedElems.set(0);

		Consumer<RvElementGCItem> whatToDo = (RvElementGCItem elem) -> {
			if (predicate != null) {
				if (predicate.test(elem)) {
					if (bCheckIfEditable && !elem.allowsOperation(RvDEItem.OPERATION_MODIFY_ME)) {
						if (nbLockedElems != null) nbLockedElems.increment(); // des éléments peuvent etre ignorés (not updated)
					}
					else {
						concernedItems.add(elem);
					}
				}
			}
		};

		// Items come back grouped by structure, in the order the tabs were registered.
		forAllItems(whatToDo);

		return concernedItems;
	}

	/**
	 * Walks the static RvDUS list rather than fields of this frame and skips null entries.
	 */
	private void forAllItems(Consumer<RvElementGCItem> whatToDo) {
		for (RvElementGCStructure struct : RvDUS.elementGCStructures) {

			if (struct == null) continue;

			struct.forAllItems(whatToDo);
		}
	}

	/***
	 * The Drop Target
	 * @param files
	 */
	private void manageDroppedInputPath(File[] files ) {
		int nbfilesLoaded=0;
		if( files.length > 0 ) {
			int result = 0;
			String confirmDialog = RvTranslation.getString("RvElementGCFrame.ttc.importWarning");
			String confirmDialogTitle = RvTranslation.getString("RvElementGCFrame.ttc.importWarningTitle");

			result = JOptionPane.showConfirmDialog(RvElementGCFrame.s_current,
					confirmDialog,
					confirmDialogTitle, 
					JOptionPane.YES_NO_OPTION);

			if (result == JOptionPane.YES_OPTION) {
				RvProject activeProject = RvSelectionManager.getActiveProject();
				RvDE activeDE = activeProject.getDE();
				
				for( File file : files ) {
					String filename = file.getAbsolutePath();
					String extension = FilenameUtils.getExtension(filename).toLowerCase();

					switch (extension) {
					case "xml":
						loadDacElementsXMLFile(activeDE, file);
						nbfilesLoaded++;
						break;
					}	
				}
			}
		}
	}
	
	/**
	 * computeIfAbsent creates and caches the default folder per project on first use. If the
	 * cached folder has since been deleted it is created again. When that fails, a warning is
	 * logged and the path is still returned.
	 */
	private Path getSuggestedExportFolder(IRvProject project) {
		RvConfiguration config = RvConfiguration.getcurrent();
		Path path = m_lastUsedExportFolders.computeIfAbsent(project, proj -> createDefaultExportFolder(project, config));
		File lastUsedFolderfile = path.toFile();
		if(!lastUsedFolderfile.exists() && !lastUsedFolderfile.mkdirs())
			Rvlog.logger.warn("error trying to export to " + path + " : folder couldn't be created" );
		return path;
	}

	/**
	 * When the configured export folder cannot be created, the user is warned and the computed
	 * user path is returned instead. computeIfAbsent caches that fallback, so the default folder
	 * is not tried again for this project.
	 */
	private Path createDefaultExportFolder(IRvProject project, RvConfiguration config) {
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();
		if(!defaultFolderfile.exists() && !defaultFolderfile.mkdirs())
		{
			String errorMessage = "Impossible de créer le dossier par défaut pour les Exports : " + defaultFolderfile.getAbsolutePath();
			Rvlog.logger.error(errorMessage);
			errorMessage = "Impossible de créer le dossier par défaut pour les Exports : \n" + defaultFolderfile.getAbsolutePath();
			JOptionPane.showMessageDialog( getCurrent(), errorMessage, "Création de dossier", JOptionPane.WARNING_MESSAGE );
			return config.get_COMPUTED_USER_PATH(project, false);
		}
		return defaultFolderfile.toPath();
	}
	
	/**
	 * @param activeDE
	 * @param selectedFile
	 */
	private void loadDacElementsXMLFile(RvDE activeDE, File selectedFile) {
		Rvlog.logger.info("Loading Element GC xml file : " + selectedFile.getName());
		RvMessageManager messageMgr = new RvMessageManager(); 
		String currentfilename = selectedFile.getName().trim();
		String extension = currentfilename.substring(currentfilename.lastIndexOf(".") + 1);
		extension = extension.toLowerCase();	

		switch (extension) {
		case "xml":
			break;
		case "orys":
			break;
		default: 
			return;
		}

		RvSystemDef.SystemGroup systemGroupDacElements = RvSystemDef.SystemGroup.DacElements;

		RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(systemGroupDacElements);
		RvDEItemGroup DacElementsgroup = activeDE.getGroup_createIfNeeded(
				systemGroupDacElements.groupName(), 
				systemGroupDacElements.id(), 
				0L, 
				capabilities);
		RvGroupStructureNode fatherGroupNode = DacElementsgroup.getGroupStructureNode();

		long newGroupId = DacElementsgroup.id();

		RvDEItemGroup group = null;
		RvIoElementGC io = new RvIoElementGC(m_appState, messageMgr);
		io.load(selectedFile.getAbsolutePath(), fatherGroupNode, group);
		RvResultDialog dialog = new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"), RvTranslation.getString("RvElementGCFrame.ttc.importFinished"), messageMgr.getAllMessagesAsString(), this);
		dialog.saveContentAsLog("Import_ElementsGC");
		dialog.setVisible(true);

	}
	
	@SuppressWarnings("unused")
	private void configureGradient() {
		/* Configuration de la colorimétrie intensities */
		String[] titles = {RvTranslation.getString("RvElementGCFrame.ttc.mediumIntensityDelta"), 
				RvTranslation.getString("RvElementGCFrame.ttc.localGapDelta")};
		Integer[] startValues = {RvDUS.colorDeltaAllowed, RvDUS.colorDeviationAllowed};
		Integer[] minValues = {0, 0};
		Integer[] maxValues = {100, 100};
		RvMultiSliderDialog multiSlide = new RvMultiSliderDialog(RvTranslation.getString("RvElementGCFrame.ttc.ConfigureDetectionParameters"), true, "", this);
		Integer[] returnValues = multiSlide.show(titles, startValues, minValues, maxValues);
		if (returnValues != null) {
			RvDUS.colorDeltaAllowed = returnValues[0].intValue();
			RvDUS.colorDeviationAllowed = returnValues[1].intValue();
		}

	}

	/**
	 * The views are refreshed only when the item reports that the initialisation changed
	 * something.
	 */
	public void initializeRealStructureFromTheoric(RvElementGCItem elementGC) {

		if (elementGC == null) return;

		boolean bSomethingWasDone = 
				elementGC.initializeRealStructureFromTheoric_DUM(); 

		if (bSomethingWasDone) updateWith(elementGC);
	}

	/**
	 * Same pattern as above: updateWith runs only when fitToPointCloud reports a change.
	 */
	public void fitToPointCloud(RvElementGCItem elementGC) {

		if (elementGC == null) return;

		boolean bSomethingWasDone = elementGC.fitToPointCloud();

		if (bSomethingWasDone) updateWith(elementGC);
	}

	/**
	 * Marks the shape obsolete, stamps the modification date and fires the data and shape events
	 * that reach listening panels. The detail panel is then refreshed only when it shows this
	 * item, or when both are null. The conformity panel is always refreshed.
	 */
	public void updateWith(RvElementGCItem elementGC) {

		if (elementGC != null) {
			elementGC.makeShapeObsolete();
			elementGC.setDateModified(new Date(), true);
			elementGC.fireEventSpecificDataModified(false);
			elementGC.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}		

		if (m_panelElementGCGeneric != null && m_panelElementGCGeneric.getItem() == elementGC) {
			m_panelElementGCGeneric.updateMe();
		}

		if (m_infoPanel != null) m_infoPanel.refresh();

	}

	/**
	 * The two lists are parallel and share one index. Visibility updates run at once, item by
	 * item, before the task is built. Messages logged before this call are cleared, so the final
	 * report starts here. When createAutoDetectionTask returns null, nothing starts and no warning
	 * text is set.
	 */
	public void processActions(List<RvElementGCItem> elementsGC, List<RvConfigurationManager> actionsToPerform) {

		if (m_messageMgr != null) {
			m_messageMgr.clear();
			m_messageMgr.logMessage("info", "Auto detection started at " + new Date().toString());
		}
		
		int ctr = 0;
		for(RvElementGCItem elem : elementsGC) {

			RvConfigurationManager actionsToPerformForThisItem = actionsToPerform.get(ctr);

			RvConfigurationManager visibilityManager = (RvConfigurationManager) actionsToPerformForThisItem.getConfigurationItem("VISIBILITY MANAGER");

			boolean bUpdateVisibility = actionsToPerformForThisItem.getBoolean("UPDATE VISIBILITY", false);
			if (bUpdateVisibility) {				
				elem.updateVisibilities(visibilityManager, bUpdateVisibility);
			}

			ctr++;
		}

		// Launch DAC process
		if (m_taskManagerDetection != null) m_taskManagerDetection.deallocate();

		m_taskManagerDetection = RvAlgoDAC.createAutoDetectionTask(elementsGC, actionsToPerform, m_acquisitionKey, m_paramManager, m_messageMgr);

		if (m_taskManagerDetection != null) {
			// The listener is attached before start so that no progress or end event is missed.
			m_taskManagerDetection.addListener(this);
			RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.detecting");
			m_appState.setWarningText(msg, 0, RvTranslation.EMPTY);
			// 	LAUNCH
			m_taskManagerDetection.start(); // progress is reported through fireEvent()
		}

	}

	/**
	 * Builds one configuration per kept item. It asks for no visibility update and for bounding
	 * rectangle data on every side: keys suffixed 0 and 1 for two-sided items, and the plain key
	 * otherwise. AUTODETECT is set only for "PLATINE ANCRAGE" items.
	 */
	public void processAutoDetection(List<RvElementGCItem> elementsGC, boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted) {

		List<RvElementGCItem> itemsToProcess = new ArrayList<RvElementGCItem>();
		List<RvConfigurationManager> actionsToPerform = new ArrayList<RvConfigurationManager>();

		for (RvElementGCItem item : elementsGC) {

			boolean bProcessThisItem = true;

			boolean bIsAlreadyDetected = item.isDetected();
			if (bIgnoreIfAlreadyDetected && bIsAlreadyDetected) continue;
			
			// Example: with bIgnoreIfManuallyAdjusted set, an item whose realDataCreationMode is 0
			// is skipped, unless it is an RvHoleItem, which is always kept.
			if (bIgnoreIfManuallyAdjusted) {
				if (item instanceof RvHoleItem) {
					bProcessThisItem = true; // TODO gérer ce cas
				}
				else if (item.realDataCreationMode() == 0) bProcessThisItem = false; // 0: données réelles ajustées manuellement
			}
			
			if (!bProcessThisItem) continue;

			itemsToProcess.add(item);

			RvConfigurationManager actionsToPerformForThisitem = new RvConfigurationManager();
			actionsToPerformForThisitem.setConfigurationItem("UPDATE VISIBILITY", false);
			actionsToPerformForThisitem.setConfigurationItem("OPTIMIZE VISIBILITY", false);
			if (item.isTwoSided()) {
				for (int iSide = 0; iSide < 2; iSide++) {
					actionsToPerformForThisitem.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA " + iSide, true);
				}
			}
			else
				actionsToPerformForThisitem.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA", true);

			actionsToPerformForThisitem.setConfigurationItem("AUTODETECT", "PLATINE ANCRAGE".equals(item.detailedFamily()));

			actionsToPerform.add(actionsToPerformForThisitem);
		}

		processActions(itemsToProcess, actionsToPerform);
	}

	/** Launches the auto detection on all the given items, whatever their current state */
	public void processAutoDetectionForced(List<RvElementGCItem> elementsGC) {
		// Resets the start time that fireEvent reads when the task ends. Without it the reported
		// duration would be counted from the previous run.
		m_AutoDetectionStartTime = System.currentTimeMillis();
		// Ignore les items pré-existant (tout processer)
		processAutoDetection(elementsGC, false, false);
	}

	/**
	 * Runs on the calling thread, one item at a time, with the same skip rules as
	 * processAutoDetection. Each item that actually changes is refreshed through updateWith and
	 * counted, and that count is shown in the final message.
	 */
	public void processAutoAdjustFitting(List<RvElementGCItem> elementsGC, boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted) {

		m_globalProgressBar.setVisible(true);
		m_globalProgressBar.setInfoLabel("Ajustement des platines sur le nuage en cours ");
		m_globalProgressBar.setInfoLabelVisible(true);
		Rvlog.logger.info("Adjust anchor plates to the pointcloud : Started");

		int nbelementsAdjusted = 0;

		for (RvElementGCItem item : elementsGC) {

			boolean bProcessThisItem = true;

			boolean bIsAlreadyDetected = item.isDetected();
			if (bIgnoreIfAlreadyDetected && bIsAlreadyDetected) continue;

			if (bIgnoreIfManuallyAdjusted) {
				if (item instanceof RvHoleItem) {
					bProcessThisItem = true; // TODO gérer ce cas
				}
				else if (item.realDataCreationMode() == 0) bProcessThisItem = false; // 0: données réelles ajustées manuellement
			}

			if (!bProcessThisItem) continue;

			boolean bSomethingWasDone = item.fitToPointCloud();

			if (bSomethingWasDone) {
				nbelementsAdjusted++;
				updateWith(item);
			}
		}

		// Called once after the loop, even though updateWith already refreshed the panel per
		// changed item; a run with no change still refreshes it here.
		m_infoPanel.refresh();
		
		Rvlog.logger.info("Adjust anchor plates to the pointcloud : Done");
		m_globalProgressBar.setVisible(false);
		m_globalProgressBar.setInfoLabel("");

		RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.fitresult", nbelementsAdjusted);
		JOptionPane.showMessageDialog(this, msg,
				RvTranslation.getString("RvElementGCFrame.ttc.fitresulttitle"), 
				JOptionPane.INFORMATION_MESSAGE); 

	}	

	/********************************
	 * RvTaskManagerListener events *
	 ********************************/

	// TODO: compléter et mettre à niveau
	@Override
	public void fireEvent(RvTaskManagerEvent e) {

		RvConfigurationManager dataMgr = e.dataManager();

		RvTaskManager taskManager = (RvTaskManager) dataMgr.getConfigurationItem("TASK MANAGER");
		int eventType = (int) dataMgr.getConfigurationItem("EVENT TYPE");
		int eventStatus = (int) dataMgr.getConfigurationItem("EVENT STATUS");
		int currentTaskIndex = (int) dataMgr.getConfigurationItem("MILESTONE INDEX");
		double globalProgress = (double) dataMgr.getConfigurationItem("GLOBAL PROGRESS");

		// Fin de la tâche globale: eventStatus == 3
		if (m_globalProgressBar != null) {
			if (eventStatus == 3) {
				// On completion the runnable hides the bar, sets the finished status and logs the
				// duration since the stored start time. It then shows the messages in a result
				// dialog, saves them as a log and forces the detail panel to redraw.
				SwingUtilities.invokeLater (new Runnable() {
					@Override
					public void run() {
						m_globalProgressBar.setVisible(false);
						RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.processingFinished");
						m_appState.InformationStateLabel().setWarningText(msg, 3, null);

						long duration = RvUtilDate.getTimeElapsedSeconds(m_AutoDetectionStartTime);
						String str = RvUtilDate.getTimeShortString(duration);

						m_messageMgr.logMessage("info", "Auto detection finished : " + str);
						Rvlog.logger.info("DAC Auto detection finished : " + str);

						m_messageMgr.logMessage("info", "(SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF= 3)");

						String details = m_messageMgr.getAllMessagesAsString();
						RvResultDialog dialog = new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), msg.toString(), details , RvElementGCFrame.this );
						dialog.saveContentAsLog("Detection_ElementsGC");
						dialog.setVisible( true );

						// Force l'affichage du panel RvElementGCGenericPanel
						if (m_panelElementGCGeneric != null) {
							m_panelElementGCGeneric.updateMeForced();
						}
					}
				});

				// invokeLater keeps posting order, so this refresh runs after the completion
				// runnable above.
				SwingUtilities.invokeLater (new Runnable() {
					@Override
					public void run() {
						m_infoPanel.refresh();
					}
				});

			}

			else {
				SwingUtilities.invokeLater (new Runnable() {
					@Override
					public void run() {
						// The first event that is not an end event reveals the bar and its label;
						// later events only move the value.
						if (!m_globalProgressBar.isVisible()) {
							m_globalProgressBar.setVisible(true);
							m_globalProgressBar.setInfoLabel("Détection en cours ");
							m_globalProgressBar.setInfoLabelVisible(true);
						}
					}
				});

				// Progress arrives as a fraction and is truncated to a percentage. Example: 0.375
				// gives 37.
				final int val = (int) (100*globalProgress);				
				SwingUtilities.invokeLater (new Runnable() {
					@Override
					public void run() {
						m_globalProgressBar.progressBar().setValue(val);
					}
				});
			}

		}

		dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);
	}

	/**
	 * Visibility decides whether the app state consults consumeKeyEvent, and the default close
	 * operation also goes through this override.
	 */
	@Override
	public void setVisible(boolean visible) {
		if(visible)
			RvAppState.getCurrent().pushConsumer(this);
		else
			RvAppState.getCurrent().removeConsumer(this);
		super.setVisible(visible);
	}

	/**
	 * Swallows navigation key events that were about to propagate to the 3D panel, when this frame is focused.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// While the frame has focus, End, Home and the four arrow keys are consumed. Any other
		// key, and every key while the frame has no focus, returns false.
		if(iscurrentDialogFocused){
			switch (e.getKeyCode()){
			case KeyEvent.VK_END:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_DOWN:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Builds a set holding the selected item, or an empty set when nothing is selected, which
	 * clears both views. The project comes from the item or, without one, from the active
	 * selection. The override above adds the clipping without moving the camera, and the call that
	 * follows then adjusts the look-at.
	 */
	public void acknowledgeItemSelectionChanged() {
		RvDEItem item = getItem();
		Set<RvDEItem> itemsToDisplay = new HashSet<>();
		if (null != item) {
			itemsToDisplay.add(item);
		}
		RvProject project = (null != item) ? item.getRelatedProject() : RvSelectionManager.getActiveProject();
		m_panel3D.setItemsToDisplayManual(itemsToDisplay, project, false);
		m_panel3D.canvas().autoAdjustLookAt(true);
		if (m_panelElementGCGeneric != null) {
			m_panelElementGCGeneric.setItemsToDisplayManual(itemsToDisplay, project, false);
		}
	}

	/**
	 * Pushes the modified item to both canvases with a LOOKAT redraw, so the mini view and the
	 * detail view show the new shape.
	 */
	public void acknowledgeItemShapeModified(RvElementGCItem item) {
		// send this into a G3D scenegraph. That way the item will be displayed
		m_panel3D.canvas().processSingleModification(item, null, true, RvGraphicalSettings.RedrawMethod.LOOKAT);
		if (m_panelElementGCGeneric != null) {
			m_panelElementGCGeneric.canvas().processSingleModification(item, null, true, RvGraphicalSettings.RedrawMethod.LOOKAT);
		}
	}



}
