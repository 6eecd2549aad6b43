/*
 * Shows a deviation-analysis window: a filterable tree-table browser of the active project's
 * elements, optionally beside a 3D view of the selected element, its deviation item and a clipped
 * point cloud. The constructor loads an RvElementDeviationStructure from the active project's DE
 * and builds a tree-table model from it. It then wires the browser to the structure, the selection
 * manager and a filter box. Selection changes from the selection manager or from window activation
 * go through acknowledgeItemSelectionChanged, and updateMySupport then rebuilds the 3D content
 * from the three show flags that the toolbar toggles. The toolbar also exports the structure's
 * flat item list as a semicolon-separated CSV, while task-manager events drive a progress bar and
 * a closing result dialog.
 */
package deviation;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.StationType;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.HyperPath;
import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.dialogs.RvResultDialog;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvScenegraphLight;
import view.threed.RvPanel3D;

/**
 * Window that listens to task-manager progress, key events routed by the application state, global
 * selection changes and structure events, all feeding one selected item and one 3D panel.
 */
public class RvElementDeviationFrame extends JFrame implements RvTaskManagerListener, IEventConsumer, RvSelectionListener, RvElementDeviationStructureListener{
	
	public static final double deviationLimit = 0.5 ;
	public static final String key_elementDeviationView3D = "ELEMENTS_DEVIATION_3D_VIEW";
	/**
	 * Only the constructor assigns this, so getCurrent returns the most recently constructed
	 * frame, or null before any is built.
	 */
	private static RvElementDeviationFrame s_current = null;
	
	public static final int neighborPointsIndexInMiscGroupTG = 0;
	
	public static RvElementDeviationFrame getCurrent()
	{
		return s_current;
	}
	
	private RvAppState m_appState = null;
	private RvPanel3D m_panel3D;
	/**
	 * Null unless the last acknowledged selection had a deviation analysis; updateMySupport and
	 * the point-cloud toggle read it.
	 */
	private RvDEItem m_item;
	/**
	 * Derived from m_item in acknowledgeItemSelectionChanged, so it is null whenever m_item is
	 * null.
	 */
	private RvDEItem m_deviationItem;
	
	public RvElementDeviationStructure m_struct;
	
	private RvMessageManager m_messageMgr = new RvMessageManager();
	
	private String m_acquisitionKey = "";
	
	private RvProgressBar m_globalProgressBar = new RvProgressBar();
	/**
	 * Set by the window focus listener; consumeKeyEvent swallows navigation keys only while this
	 * is true.
	 */
	private boolean iscurrentDialogFocused = false;
	/**
	 * fireEvent measures the elapsed seconds from this value when a task reports completion.
	 */
	private long m_AutoDetectionStartTime;
	private RvConfigurationManager m_paramManager = new RvConfigurationManager();
	private JRadioButton m_switchShowItemButton = null;
	private JRadioButton m_switchShowPointCloudButton = null;
	private JRadioButton m_switchShowVoxelGridButton = null;
	/**
	 * These three flags start true and are flipped by the toolbar buttons; updateMySupport and the
	 * 3D panel's display override read them.
	 */
	private boolean m_bItemShown = true;
	private boolean m_bShowPointCloud = true;
	private boolean m_bShowVoxelGrid = true;
	
	public RvDEItem getItem()
	{
		return m_item;
	}
	
	public RvAppState getAppState()
	{
		return m_appState;
	}
	
	public String acquisitionKey()
	{
		return m_acquisitionKey;
	}
	
	public boolean isItemShown()
	{
		return m_bItemShown;
	}
	
	public boolean isPointCloudShown()
	{
		return m_bShowPointCloud;
	}
	
	public boolean isVoxelGridShown()
	{
		return m_bShowVoxelGrid;
	}
	
	/**
	 * These setters change only the flag and do not refresh the view; the toolbar actions follow
	 * them with updateMySupport or with displayPointCloud/undisplayPointCloud.
	 */
	public void setIsItemShown_DUM(boolean val)
	{
		m_bItemShown = val;
	}
	
	public void setIsPointCloudShown_DUM(boolean val)
	{
		m_bShowPointCloud = val;
	}
	
	public void setIsVoxelGridShown_DUM(boolean val)
	{
		m_bShowVoxelGrid = val;
	}
	
	/**
	 * Order matters here: the structure is created, registered and loaded before its tree is
	 * converted for the model, and the 3D panel exists only when the configuration enables it.
	 */
	public RvElementDeviationFrame(RvAppState appState, RvConfigurationManager cursorManager, String acquisitionKey, RvConfigurationManager paramManager)
	{
		// The active project is dereferenced at once, so a project must be active when the frame
		// is built.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		
		Rvlog.logger.info("Creating RvElementDeviationFrame");
		
		s_current = this;
		setAlwaysOnTop( false );
		m_appState = appState;
		m_acquisitionKey = acquisitionKey;
		m_paramManager = paramManager;
		
		// Re-applies the current item whenever the window is activated, so the 3D view is rebuilt
		// and its look-at reset on return.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e)
			{
				acknowledgeItemSelectionChanged(getItem());
			}
		});
		
		addWindowFocusListener((new WindowFocusListener() {		
			@Override
			public void windowLostFocus(WindowEvent arg0) {
				iscurrentDialogFocused  = false;				
			}
			
			@Override
			public void windowGainedFocus(WindowEvent arg0) {
				iscurrentDialogFocused  = true;				
			}
		}));
		
		{
			URL im = Rv_Resourceloader.getResource("DAC/ICONS/conformity.png");	
			setIconImage(Toolkit.getDefaultToolkit().getImage(im));	
		}
		
		// The structure listens to DE item changes and group structure changes, so the browser's
		// data follows edits made elsewhere in the application.
		m_struct = new RvElementDeviationStructure(m_appState, this);
		m_appState.addDEItemListener(m_struct);
		RvProjectManager.getCurrent().addGroupStructureListener(m_struct);
		
		m_struct.addListener(this);
		
		// Must run before toTreeTableUserObjectStructure, or the tree would not reflect the active
		// DE.
		m_struct.load(activeDE);
		
		RvTreeTableUserObjectStructure myDataTree = m_struct.toTreeTableUserObjectStructure();
		
		String[] tableStructure = RvDeviationAnalysisConfig.browserTableStructure();
		
		// The column list is joined with newlines only for the log line; a null table structure
		// logs an empty string.
		String tableStructureStr = "";
		if(tableStructure != null)
			for(String column : tableStructure)
				tableStructureStr += column + "\n";
					
		Rvlog.logger.info(new StringBuilder("Loading Renderers : tableStructure=").append(tableStructureStr).toString());
		
		boolean bSortable = RvDeviationAnalysisConfig.browserTableIsSortable();
		int tableRowHeight = RvDeviationAnalysisConfig.browserTableRowHeight();
		
		RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);
		ArrayList<RvConfigurationManager> tableTitleRenderer = RvDeviationAnalysisConfig.browserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvDeviationAnalysisConfig.browserTableRendererManager();
		
		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());		
		
		// The browser listens both to the structure and to global selection, so it follows edits
		// and selections from other views.
		RvElementDeviationBrowser browser = new RvElementDeviationBrowser(m_struct, model, m_paramManager,
				bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		m_struct.addListener(browser);	
		RvSelectionManager.getCurrent().addSelectionListener(browser);
		
		browser.initWithStandardIcons(m_appState.configurationManager());
		browser.setAutoCreateRowSorter(true);
		
		// The application's filter conditions are the default; a configured string replaces them
		// after splitting on semicolons, so "a;b" gives the two conditions "a" and "b".
		String[] filterConditions = m_appState.getGroupBrowserFilterConditions();
		String browserTableFilterConditions = RvDeviationAnalysisConfig.browserTableFilterConditions();
		if( browserTableFilterConditions != null)
			filterConditions = browserTableFilterConditions.split(";");
		RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions); 
		panelSearch.addListener(browser);
		
		JPanel viewer = new JPanel(new BorderLayout());
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(browser), BorderLayout.CENTER);
		
		JToolBar toolbar = createToolBar();
		getContentPane().add(BorderLayout.NORTH, toolbar);
		
		// Without the 3D view m_panel3D stays null, and every method that touches it returns
		// early.
		if(RvDeviationAnalysisConfig.with3DView)
		{
			createPanel3D();
			JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewer, m_panel3D);
			splitPane2.setOneTouchExpandable(true);
			// The divider starts at 60% of the width, and the resize weight gives the browser side
			// 25% of any extra space.
			splitPane2.setDividerLocation(0.6);
			splitPane2.setResizeWeight(0.25);
			
			getContentPane().add(BorderLayout.CENTER, splitPane2);
		}
		else getContentPane().add(BorderLayout.CENTER, viewer);
		
		setTitle(RvTranslation.getString("RvElementDeviationFrame.deviationAnalysis"));
		// Closing only hides the frame, which goes through the setVisible override and unregisters
		// it as a key consumer while keeping its listeners.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		pack();
		// Applied after pack, so the frame opens at 1300 by 800 whatever the packed size was.
		setSize(1300, 800);
		setLocationRelativeTo(appState.getApplicationFrame());
	}
	
	/**
	 * Builds the 3D panel in manual content mode with a display override, so every redisplay also
	 * restores the clipped point cloud for the current item.
	 */
	private void createPanel3D()
	{
		m_panel3D = new RvPanel3D(m_appState, RvAppState.PanelContentMode.MANUAL, true, null)
		{
			@Override
			public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, RvProject project, boolean bAddToCurrentlyDisplayedItems)
			{
				if(m_contentMode != RvAppState.PanelContentMode.MANUAL)
					return;
				
				// Clears all items and octree contexts of the project's scenegraph first, so the
				// displayed set replaces the previous content instead of piling on it.
				m_canvas.getSceneGraphManager().getScenegraph(project).removeAllItemsAndOctreeContextsLight();
				m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
				
				RvDEItem item = RvElementDeviationFrame.this.getItem();
				// The point cloud is re-added after the canvas update because the clearing above
				// also removed its octree context.
				if(item != null && RvElementDeviationFrame.this.isPointCloudShown())
					RvElementDeviationFrame.this.displayPointCloud(item);
				
				m_canvas.autoAdjustLookAt(false);
			}
			
			@Override
			protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems()
			{
				return BASIC_NAV_ITEMS;
			}
		};
		
		// Hides points of view, the key plan and displayed-item info, leaving only the element,
		// its deviation item and the point cloud.
		m_panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY");
		m_panel3D.setEnableDisplayPointsOfView(false);
		m_panel3D.setShowPointsOfView( StationType.SCAN, false, true );
		m_panel3D.setShowPointsOfView( StationType.UHD, false, true );
		m_panel3D.setShowPointsOfView( StationType.SCANUHD, false, true );
		m_panel3D.setShowKeyPlan(false);
		m_panel3D.setWithDisplayedItemsInfo(false);
		
		// Items can be picked in the view, but picking cannot change the selection, so the browser
		// stays the source of selection.
		m_panel3D.setAllowItemSelection( true );
		m_panel3D.setAllowItemSelectionChange( false );
		m_panel3D.setMinimumSize( new Dimension( 20, 20 ) );
		m_panel3D.setCustomKey( key_elementDeviationView3D );
		m_panel3D.setCustomName( "VUE 3D ELEMENTS DEVIATION" );
		m_panel3D.initializeNavigationToolbar( NavigationToolbar.VerticalPosition.TOP );
		m_appState.addDEItemListener(m_panel3D);
		m_panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
		m_panel3D.canvas().setAutoAdjustLookAtWhenSingleItemDisplayed(false);
		
		// The scenegraph manager is registered separately from the panel so that DE item changes
		// also reach the scene content.
		m_appState.addDEItemListener(m_panel3D.canvas().getSceneGraphManager());
		m_appState.registerPanel(m_panel3D);
		
		RvElementDeviationOverlayContributor overlayContributor = new RvElementDeviationOverlayContributor(m_panel3D);
		RvAppState.getCurrent().addOverlayContributor(overlayContributor);
	}
	
	/**
	 * Removes every octree context from the item's project scenegraph; with no 3D panel, no item
	 * or no scenegraph it does nothing.
	 */
	private void undisplayPointCloud(RvDEItem item)
	{
		if(m_panel3D == null)
			return;
		
		if(item != null)
		{
			RvScenegraphLight scenegraph = m_panel3D.canvas().getSceneGraphManager().getScenegraph(item.getRelatedProject());
			if(scenegraph != null)scenegraph.removeAllOctreeContexts();
		}
	}
	
	/**
	 * Replaces the project's octree contexts with a single context on the main campaign octree,
	 * isolated to a box built from the item's bounding box after enhance(0.5).
	 */
	private void displayPointCloud(RvDEItem item)
	{
		if(m_panel3D == null)
			return;
		
		if(item != null)
		{	
			RvScenegraphLight scenegraph = m_panel3D.canvas().getSceneGraphManager().getScenegraph(item.getRelatedProject());
			if(scenegraph != null)
			{
				scenegraph.removeAllOctreeContexts();
				
				RvBoundingBox itemBB = item.getBoundingBox();
				// An invalid bounding box, or a box item that cannot be created or is not valid,
				// leaves the scenegraph without any point cloud.
				if (RvBoundingBox.isValid(itemBB))
				{
					itemBB.enhance(0.5);
					
					final RvGenericBoxItem boite = RvGenericBoxItem.createBox(itemBB, item.getRelatedProject());
					if (boite != null && boite.isValid())
					{
						RvOctreeContext octreeContext = new RvOctreeContext(item.getRelatedProject().getMainCampaignOctree(), null, true, "context for Deviation Analysis");
						octreeContext.addVolumeClipping(boite, RvClippingManager.ClippingState.ISOLATE);
						scenegraph.addOctreeContext(octreeContext, true);
					}
				}
			}
		}
	}
	
	/**
	 * Hands a newly loaded octree to the 3D panel; without the 3D view the call is ignored.
	 */
	public void acknowledgePointCloudOctreeLoaded(RvPointCloudOctree octree) {
		if(m_panel3D != null)
			m_panel3D.plugToPointCloudOctree(octree);
	}
	
	/**
	 * Showing also makes the 3D panel visible and reloads the active project's group structure
	 * before the frame appears; hiding only hides the frame.
	 */
	public void setShown( boolean val )
	{
		RvProject activeProject = RvSelectionManager.getActiveProject();
		
		if(val)
		{
			if(m_panel3D != null)
			{
				m_panel3D.setShown(val);
				m_panel3D.loadGroupStructure(activeProject);
			}
		}
		
		setVisible( val );
	}
	
	/**
	 * Builds two groups: three view toggles and one CSV export button, all with a 26-pixel icon
	 * size and no tooltip.
	 */
	private JToolBar createToolBar()
	{
		final JToolBar	toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);
		
		String iconPath = "DAC/ICONS/";
		RvTranslation tooltip = null;
		int iconSize = 26;
		
// Items to display/undisplay
		JToolBar viewButtonsBar = new JToolBar();
		viewButtonsBar.setBorder(BorderFactory.createCompoundBorder(
				new EtchedBorder(),
				new EmptyBorder(0, 1, 0, 1)));
		
		RvTranslation tr = RvTranslation.EMPTY;
		String iconStd = "square_gray.png";
		String iconSelected = "square_orange.png";
		// The item toggle uses the orange square for selected, hovered and selected-hovered states
		// alike.
		String iconHovered = iconSelected;
		String iconSelectedHovered = iconSelected;
		Action action = new AbstractAction( "" ) {
			public void actionPerformed( ActionEvent e ) {
				setIsItemShown_DUM(!isItemShown());
				// Passing false rebuilds the displayed set without moving the camera.
				updateMySupport(false);
			}
		};
		JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, null, action, tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowItemButton = radio;
		m_switchShowItemButton.setSelected(isItemShown());
		
		iconStd = "pointcloud.png";
		iconSelected = iconStd;
		iconHovered = iconStd;
		iconSelectedHovered = iconStd;
		action = new AbstractAction( "" ) {
			public void actionPerformed( ActionEvent e ) {
				setIsPointCloudShown_DUM(!isPointCloudShown());
				// The point-cloud toggle works on the clipping context directly instead of
				// rebuilding all displayed items.
				if(isPointCloudShown())
					displayPointCloud(m_item);
				else undisplayPointCloud(m_item);
			}
		};
		radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, null, action, tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowPointCloudButton = radio;
		m_switchShowPointCloudButton.setSelected(isPointCloudShown());
		
		iconStd = "clouddeviation.png";
		iconSelected = "clouddeviationselect.png";
		iconHovered = "clouddeviationselect.png";
		iconSelectedHovered = "clouddeviation.png";
		action = new AbstractAction( "" ) {
			public void actionPerformed( ActionEvent e ) {
				setIsVoxelGridShown_DUM(!isVoxelGridShown());
				updateMySupport(false);
			}
		};
		radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, null, action, tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowVoxelGridButton = radio;
		m_switchShowVoxelGridButton.setSelected(isVoxelGridShown());
		
		toolbar.add(viewButtonsBar);
		toolbar.addSeparator();

// Export
		JToolBar exportButtonsBar = new JToolBar();
		exportButtonsBar.setBorder(BorderFactory.createCompoundBorder(
				new EtchedBorder(),
				new EmptyBorder(0, 1, 0, 1)));
		
		action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if( m_struct == null )
					return;
				
				// A chosen path whose parent folder cannot be ensured is treated like a cancelled
				// dialog.
				Path pathOut = RvFileChooser.browse( RvTranslation.getString("PointCloud.ttc.ExportasCSV"), null, "exportTest", RvAppState.getCurrent().getApplicationFrame(), JFileChooser.OPEN_DIALOG, null, true );
				if(pathOut != null && ! RvUtilFile.ensureFolderExists(pathOut.getParent()))
					pathOut = null;
				
				if(pathOut == null)return;
				
				// Strips a trailing .csv before re-appending it, so "out/report.csv" and
				// "out/report" both give "out/report.csv".
				String fnPrefix = pathOut.toFile().getAbsolutePath();							
				String defaultextension = ".csv";
				if(fnPrefix.endsWith(defaultextension))
					fnPrefix = fnPrefix.substring(0,fnPrefix.length()-defaultextension.length());
				
				// A LinkedHashMap keeps insertion order, so the header columns match the order of
				// the values written per row; only the values are written.
				Map<String, String> vHeader = new LinkedHashMap<String, String>();
				vHeader.put("name", "Name");
				vHeader.put("getDeviationAnalysisRatioUnderTolerance", "% under tolerance");
				vHeader.put("getDeviationAnalysisRatioDeviants", "% deviants");
				vHeader.put("getDeviationAnalysisRatioOuterLimit", "% no match");
				vHeader.put("path", "Path");
				
				File fileCSV = new File(fnPrefix+defaultextension);

				// try-with-resources closes the writer even when a write fails.
				try (BufferedWriter writerCSV = new BufferedWriter(new FileWriter(fileCSV));)
				{
					String sHeader = String.join(";",vHeader.values());
					writerCSV.write(sHeader+"\n");
					
					List<RvDEItem> items = m_struct.getItemsFlatList();
					// A null or empty item list produces a file containing only the header line.
					if (!RvUtil.isNullOrEmpty(items)) {
						for(RvDEItem item : items)
						{
							List<String> lineAsList = new ArrayList<String>();
							String strVal = item.name();
							lineAsList.add( strVal != null ? strVal : "" );
							
							// Ratios become percentages with two decimals, so 0.4567 is written as
							// 45.67; String.format uses the default locale, so the decimal mark
							// may be a comma, which the semicolon separator leaves intact.
							strVal = String.format("%.2f",100.0*item.getDeviationAnalysisRatioUnderTolerance());
							lineAsList.add( strVal != null ? strVal : "" );
							strVal = String.format("%.2f",100.0*item.getDeviationAnalysisRatioDeviants());
							lineAsList.add( strVal != null ? strVal : "" );
							strVal = String.format("%.2f",100.0*item.getDeviationAnalysisRatioOuterLimit());
							lineAsList.add( strVal != null ? strVal : "" );
							strVal = item.getPath(false);
							lineAsList.add( strVal != null ? strVal : "" );
							
							writerCSV.write(String.join(";", lineAsList)+"\n");
						}
					}
				}
				catch (IOException ex)
				{
					// On a write error the failure is only logged and no confirmation is shown.
					Rvlog.logger.error(new StringBuilder("Error in export group CSV: ").append(Rvlog.toString(ex)).toString());
					return;
				}
				
				Rvlog.logger.info(new StringBuilder("Succesfully exported file '").append(fileCSV).toString());
				// The user is offered to open the folder holding the file, not the file itself.
				Path exportedLocation = fileCSV.toPath().getParent();
				final String msg = RvTranslation.getString("RvElementGCFrame.ttc.exportEnded")+exportedLocation+"\n"+RvTranslation.getString("RvElementGCFrame.ttc.openFolder");
				int openFolder = JOptionPane.showConfirmDialog(RvElementDeviationFrame.this, msg, "OK", JOptionPane.YES_NO_OPTION);
				
				if (openFolder == JOptionPane.YES_OPTION) 
				{
					HyperPath.open(exportedLocation);
				}
			}
		};
		
		List<String>  btnExportIconStates = ButtonFeatures.createIconStates("exportPlatine.png");
		JButton button = ButtonFeatures.createButton(null,btnExportIconStates, iconPath, null, action, tooltip, iconSize); 
		exportButtonsBar.add(button);
		  
		toolbar.add(exportButtonsBar);
		toolbar.addSeparator();

		toolbar.invalidate();
		return toolbar;
	}
	
	/**
	 * Reads the task state from the event's data manager; the casts unbox, so each entry read here
	 * must be present with the stated type.
	 */
	@Override
	public void fireEvent( RvTaskManagerEvent e )
	{
		RvConfigurationManager dataMgr = e.dataManager();

		RvTaskManager taskManager = (RvTaskManager )dataMgr.getConfigurationItem( "TASK MANAGER" );
		
		final int eTaskEventType    = (Integer)dataMgr.getConfigurationItem( "EVENT TYPE" );
		final int eTaskEventStatus	= (Integer)dataMgr.getConfigurationItem( "EVENT STATUS" );
		
		int monitoringIndex			= (Integer)dataMgr.getConfigurationItem( "MILESTONE INDEX" );
		double globalProgress		= (Double )dataMgr.getConfigurationItem( "GLOBAL PROGRESS" ) ;
		
		if(m_globalProgressBar != null)
		{
			// status 3: task finished
			if(eTaskEventStatus == RvTaskManager.FOLLOWUP_SUCCESSFULL_ALL_DONE)
			{
				// All Swing updates are queued with invokeLater, so they run on the event dispatch
				// thread whatever thread delivers the event.
				SwingUtilities.invokeLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								m_globalProgressBar.setVisible(false);
								RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.processingFinished");
								
								m_appState.InformationStateLabel().setWarningText(msg, 3, null);

								// Duration is measured from m_AutoDetectionStartTime, and the
								// collected messages are saved as a log and shown in a result
								// dialog.
								long duration =	RvUtilDate.getTimeElapsedSeconds(m_AutoDetectionStartTime);
								String durationText = RvUtilDate.getTimeShortString(duration);
								m_messageMgr.logMessage("info", "Auto detection finished : "+durationText);
								Rvlog.logger.info("Auto detection finished : "+durationText);
								
								String details = m_messageMgr.getAllMessagesAsString();
								RvResultDialog dialog = new RvResultDialog(RvTranslation.getString( "RvElementGCFrame.ttc.autoDetect" ), msg.toString(), details, RvElementDeviationFrame.this);
								dialog.saveContentAsLog("Detection_ElementsGC");
								dialog.setVisible(true);
							}
						});
			}
			else
			{
				SwingUtilities.invokeLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								// The label is set only when the bar first becomes visible, so
								// repeated progress events do not reset it.
								if(!m_globalProgressBar.isVisible())
								{
									m_globalProgressBar.setVisible(true);
									m_globalProgressBar.setInfoLabel( "Détection en cours " );
									m_globalProgressBar.setInfoLabelVisible( true );
								}
							}
						});
				
				// The fraction becomes a truncated percentage, so 0.375 gives 37; it is computed
				// before posting so that the runnable captures a final value.
				final int val = (int)(100.0 * globalProgress);
				SwingUtilities.invokeLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								m_globalProgressBar.progressBar().setValue(val);
							}
						});
			}
		}

		// Writes the progress value read above back into the data manager unchanged.
		dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);		
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		// Registered as an event consumer only while visible, so consumeKeyEvent is offered key
		// events only while the frame is shown.
		if(visible)RvAppState.getCurrent().pushConsumer(this);
		else RvAppState.getCurrent().removeConsumer(this);

		super.setVisible(visible);
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		// Arrow, Home and End keys are swallowed only while this window has focus; every other
		// key, or any key while unfocused, returns false.
		if (iscurrentDialogFocused)
		{
			switch( e.getKeyCode() ) {
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_END:
				case KeyEvent.VK_HOME:
					return true;	//don't forward the event anywhere
			}
		}
		return false;
	}
	
	/**
	 * Items without a deviation analysis are treated like no selection, which empties the 3D view;
	 * the look-at is reset afterwards.
	 */
	public void acknowledgeItemSelectionChanged(RvDEItem item)
	{
		m_item = item == null || ! item.hasDeviationAnalysis() ?
				null : item;
		m_deviationItem = m_item != null ?
				m_item.getDeviationItem() : null;
		
		updateMySupport(true);
	}
	
	/**
	 * Builds the displayed set from the current item and the flags: the item when shown, and its
	 * deviation item when the voxel grid is shown.
	 */
	public void updateMySupport(boolean bResetLookAt) {
		
		if(m_panel3D == null)
			return;
		
		Set<RvDEItem> itemsToDisplay = new HashSet<RvDEItem>();
		if( m_item != null )
		{
			if( m_bItemShown )
				itemsToDisplay.add(m_item);
			
			if(m_bShowVoxelGrid && m_deviationItem != null)
				itemsToDisplay.add(m_deviationItem);
		}
		
		// With no item, the active project is used, so the empty set clears that project's
		// displayed content.
		RvProject project = m_item != null ?
				m_item.getRelatedProject() :
					RvSelectionManager.getActiveProject();
		
		// False replaces the displayed items instead of adding to them.
		m_panel3D.setItemsToDisplayManual(itemsToDisplay, project, false);
		
		if(bResetLookAt)
			m_panel3D.canvas().autoAdjustLookAt(true);
	}
	
	@Override
	public void onEventSelection( RvSelectionEvent event )
	{
		RvSelectionEvent.SelectionEventType type = event.type();
		switch( type )
		{
			case SELECTION_CHANGED: {
				// Only the first item of the current selection is used; other event types are
				// ignored.
				RvDEItem selectedItem = RvUtil.getFirst(event.getCurrentItems());
				acknowledgeItemSelectionChanged(selectedItem);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * The frame takes no action on structure events; the browser, registered separately on the
	 * structure, receives them as well.
	 */
	@Override
    public void structureModified(RvElementDeviationStructureEvent e)
	{}

	@Override
    public void structureModifiedLight(RvElementDeviationStructureEvent e)
    {}

	@Override
    public void elementDeviationModified(RvElementDeviationStructureEvent e)
    {}

	@Override
    public void elementDeviationAdded(RvElementDeviationStructureEvent e)
	{}

	@Override
    public void elementDeviationRemoved(RvElementDeviationStructureEvent e)
	{}

}
