package main;
import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import bibliothek.extension.gui.dock.theme.FlatTheme;
import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.ScreenDockStation;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.control.relocator.DockRelocatorEvent;
import bibliothek.gui.dock.control.relocator.VetoableDockRelocatorListener;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.title.DockTitleManager;
import bibliothek.gui.dock.title.DockTitleVersion;
import bibliothek.gui.dock.util.IconManager;
import bibliothek.gui.dock.util.Priority;
import bibliothek.gui.dock.util.PropertyKey;
import bibliothek.gui.dock.util.TextManager;
import components.toolbars.MainToolbarPanel;

import cysabex.DFClash;
import cysabex.DF_Background;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_PropertyView;
import cysabex.DF_Search;
import cysabex.DF_SiteLevelView;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import cysabex.CysaBex_PlaceholderStrategy;
import cysabex.titles.DockableTitleFactory;
import io.gen.ZipUtils;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

import object.misc.RvPovItem;

import org.apache.commons.io.FileUtils;
import preferences.ModelManagerDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;

import tasks.RvTask;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.pov.RvPanelPointOfView;

/**
 * Builds the main window: a docking frontend with a left panel stack and a center grid of views,
 * split by a JSplitPane, plus the toolbar strip at the top.
 */
public class MySurvey_Core implements ActionListener {

	@Deprecated
	@NotNull
	private MySurveyConfiguration mySurvey_Config;
	@NotNull
	private MySurveyAppState m_appState;

	
	private JSplitPane splitPane;
	private MainToolbarPanel m_pnlToolbars;

	protected Dimension screenSize;
	@NotNull
	private DockFrontend mainfrontend;
	private SplitDockStation rootRight;
	private SplitDockStation rootLeft;


	@Nullable
	private DF_PovView[] df_PovViews = null;

	@Nullable
	private DF_SiteLevelView m_dfSiteNode = null;
	@Nullable
	private DF_PropertyView m_dfPropertyView = null;
	@Nullable
	private DF_Demolition m_dfDemolition = null;

	@Nullable
	private DFClash m_dfClash = null;
	@Nullable
	private DF_Clipping m_dfClipping = null;
	@Nullable
	private DF_TreeGroupView m_dfTreeGroup = null;
	@Nullable
	private DF_Search m_dfSearch = null;
	@Nullable
	private DF_TreeSiteView m_dfTreeSite = null;

	/**
	 * Returns whether the model structure loaded; a failure is only logged here and left to the
	 * caller to handle.
	 */
	private boolean loadModel3dStruct(RvTask task) {
		Rvlog.logger.info("--> Chargement de 3D MODELES ");

		task.step(new RvTranslation("MySurvey_Core.ttc.12"));
		long timeStart = Rvlog.setStartTimeStamp();

		Path modelStructureFN = mySurvey_Config.get_MODELFOLDER_PATH();

		boolean bLoaded = m_appState.loadModelStructure(modelStructureFN);

		if (bLoaded) {
			Rvlog.doStamp("3D Model Structure loaded", timeStart);
		} else {
			Rvlog.doStamp("3D Model Structure NOT loaded", timeStart);
		}

		return bLoaded;
	}

	private void checkIfSiteStructureFileExists(MySurveyProject project) {
		// Tries the lookup with true first and falls back to false only when nothing was found.
		File siteStructureFile = RvSiteStructure
				.getExistingSiteStructureFile(project, true);

		if (siteStructureFile == null) {
			siteStructureFile = RvSiteStructure.getExistingSiteStructureFile(
					project, false);
		}

		// The application exits only when it is not in site mode and neither lookup found a file.
		if (!project.isSiteMode() && siteStructureFile == null) {
			showErrorDialog(Translation.getString("System.Errors.filenotFound1")
					+ siteStructureFile
					+ Translation.getString("System.Errors.filenotFoundClose"));
			System.exit(0);
		}
	}

	private void loadParamXML(String moduleName, String fileShortName,
									 RvConfigurationManager cfgMan) {

		Path pathConfig = mySurvey_Config.get_APPLICATION_DATAPATH().resolve(
				fileShortName);
		File fileConfig = pathConfig.toFile();
		// A missing file disables the module with an error dialog and skips readXML entirely.
		if (!fileConfig.exists()) {
			Rvlog.logger.error("file '" + fileShortName + "' not found ("
					+ pathConfig.toString() + ")");
			String msg = String.format(Translation
					.getString("System.Errors.filenotFound3"), fileConfig
					.getName());
			msg += "\n" + "(" + fileConfig.getAbsolutePath() + ")";
			msg += "\n" + "Module " + moduleName + " disabled";
			JOptionPane.showMessageDialog(getFrame(), msg,
					"Module " + moduleName + " disabled",
					JOptionPane.ERROR_MESSAGE);
		} else {
			URL url = null;
			try {
				url = fileConfig.toURI().toURL();
			} catch (MalformedURLException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (url == null) {
				Rvlog
						.logger
						.error(Translation
								.getString("System.Errors.filenotFound1")
								+ pathConfig.toString()
								+ Translation
										.getString("System.Errors.filenotFoundClose"));
			} else {
				Rvlog.logger
						.info("LORRANIX configuration from Application path : "
								+ pathConfig.toString());
			}
			cfgMan.readXML(url);
		}
	}


	/**
	 * Relative to the user data path, with a trailing slash.
	 */
	private String TransientFolder = "DATABASES/TRANSIENT/";

	private Container m_toolsPaneSplitter;

	private SubscriptionsManager m_subscriptionsManager;
	@Nullable
	private ModelManagerDialog m_dlgModelManager;
	@Nullable
	private SplitDockGrid m_leftAreaDockGrid;
	@Nullable
	private SplitDockGrid m_centerAreaDockGrid;

	private boolean m_isFullScreenForced;

	private void deleteTransientDatabase(Path userDataPath) {
		File folderToMove = userDataPath.resolve(TransientFolder).toFile();
		File folderToDestroy = userDataPath.resolve(
				"DATABASES/_TRANSIENT/").toFile();
		// File.delete removes a directory only when it is empty, so a non-empty _TRANSIENT stays
		// and the rename below can then fail.
		if (folderToDestroy.exists())
			folderToDestroy.delete();
		if (folderToMove.exists())
			folderToMove.renameTo(folderToDestroy);
	}

	/**
	 * Returns true if the database folder already exists; otherwise optionally
	 * creates it (from the previous transient copy or from the bundled model)
	 * and returns false.
	 */
	private boolean checkForDatabaseExistence(Path userDataPath, String databaseName, boolean createIfNot) {
		File dbfolder = userDataPath.resolve("DATABASES").resolve(databaseName).toFile();
		if (!dbfolder.exists()) {
			// Returns false even when a folder is created here, so callers can tell a fresh
			// database from an existing one. Copy errors are logged and swallowed.
			if (createIfNot) {
				File previous = userDataPath.resolve("_TRANSIENT").toFile();
				if (previous.exists()) {
					try {
						FileUtils.copyDirectory(previous, dbfolder);
					} catch (Throwable t) {
						Rvlog.logger.error(String.format("error copying transient :"));
						Rvlog.logger.error(Rvlog.toString(t));
					}
				} else {
					createDatabaseFromModel(userDataPath, databaseName);
				}
			}
			return false;
		}
		return true;
	}

	private boolean createDatabaseFromModel(Path userDataPath, String databaseName) {
		try {
			// Resource read from the classpath; a missing entry yields false rather than an
			// exception.
			InputStream model = getClass().getResourceAsStream("/PROGRAMDATA/RESOURCES/TRANSIENT.zip");
			Path outputFolder = userDataPath.resolve("DATABASES").resolve(databaseName);
			if (model == null) {
				return false;
			}
			return ZipUtils.unzipStream(model, outputFolder);
		} catch (Exception e) {
			Rvlog.logger.error(String.format("error uncompressing database :"));
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	private void extractTransientDatabase(String userDataPath) {
		Path transientfolder = Paths.get(userDataPath).resolve(TransientFolder);
		// Plain string concatenation, so the data path string must already end with a separator.
		File transientDBinResourcesFile = new File(mySurvey_Config
				.get_APPLICATION_DATAPATH_STRING()
				+ "RESOURCES", "TRANSIENT.zip");
		// When the archive is absent nothing is extracted and no error is reported.
		if (transientDBinResourcesFile.exists()) {
			ZipUtils.unzipFile(transientDBinResourcesFile, transientfolder, false);
		}

	}

	public void createDefaultApplicationGUI(@NotNull RvTask task, int dedicatedTaskProgression,
                                            String title) {
		// Headless or non-GUI states skip the whole construction.
		if(!appState().allowsGUI()){
			return;
		}
		if (task == null) {
			Rvlog.logger.error("Null task!");
			task = new RvTask();
		}
		// Any exception is logged and swallowed, which can leave a partly built window.
		try {
			long timeStart = Rvlog.setStartTimeStamp();
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.17"));
			
			DockController.disableCoreWarning();
			
			getFrame().setTitle(title);
	

			Toolkit toolkit = Toolkit.getDefaultToolkit();

			screenSize = toolkit.getScreenSize();

			setIconSize();
			// Example: on 1920x1080 this gives 1536x972 at (192,54). createDockRoots may override
			// these bounds.
			int fw = (int) Math.round(screenSize.width * 0.8);
			int fh = (int) Math.round(screenSize.height * 0.9);
			int fx = (screenSize.width - fw) / 2;
			int fy = (screenSize.height - fh) / 2;
			getFrame().setBounds(fx, fy, fw, fh);
			getFrame().setLocation(fx, fy);
			initNavigationSettings();

			createStatusBar();
			mainfrontend = new DockFrontend(getFrame());
			// Theme, icons, texts and the placeholder strategy are set on the controller before
			// any dockable or root exists, so they apply to everything added later.
			mainfrontend.getController().setTheme(
					new FlatTheme());

			/*
			 * Mise en place des icones et des textes sur la barre de titre
			 */
			mainfrontend.setShowHideAction(true);

			IconManager icons = mainfrontend.getController().getIcons();
			icons.setIconClient("split.maximize", RvIconHelper.setImageIcon(
					"icons/titlebars/s18/", "maximize", 18));
			icons.setIconClient("split.normalize", RvIconHelper.setImageIcon("icons/titlebars/s18/",
					"minimize", 18));
			icons.setIconClient("screen.maximize", RvIconHelper.setImageIcon("icons/titlebars/s18/",
					"maximize", 18));
			icons.setIconClient("screen.normalize", RvIconHelper.setImageIcon(
					"icons/titlebars/s18/", "minimize", 18));
			TextManager texts = mainfrontend.getController().getTexts();
			texts.put(Priority.CLIENT, "split.maximize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.maximize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "split.normalize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.normalize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));
			mainfrontend.getController().getProperties()
					.set(PropertyKey.DOCK_STATION_TITLE,
							Translation.getString("MySurvey_Core.ttc.25"));
			mainfrontend.getController().getProperties()
					.set(
							PlaceholderStrategy.PLACEHOLDER_STRATEGY,
							new CysaBex_PlaceholderStrategy());
			
			DockTitleManager titles = mainfrontend.getController()
					.getDockTitleManager();
			DockTitleVersion version = titles.getVersion("split", null);
			version.setFactory(new DockableTitleFactory(),
					Priority.CLIENT);

			// Must run before the panels are added, because it creates both SplitDockGrids that
			// organizePanels fills.
			createDockRoots(task);

			initializeSitePanel(task);
			initializeGroupPanel(task);
			initializeSearchPanel();
			
			initializeDemoDF();
			initializeClashDF();
			initializeClippingDF();
			initializePropertyPanel(task);

			createTopView(task);
			RvPovItem.initSelectors();
			createDockWindowsPOV(task);
			createDockWindows3D(task);
			
			// Must follow all initialize and create calls; it only places the panels those calls
			// have already assigned.
			organizePanels(task);

			ScreenDockStation screen = new ScreenDockStation(
					mainfrontend.getOwner());
			// Root names "split", "list" and "screen" identify the stations to the frontend and
			// must stay distinct.
			mainfrontend.addRoot("screen", screen);
			screen.setShowing(true);

			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rootLeft,
					rootRight);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			// Weight 0 sends all extra width to the right side, so the left panels keep their
			// width when the frame resizes.
			splitPane.setResizeWeight(0.0);
			splitPane.setDividerLocation(defaultLeftPanelWidth());
			splitPane.setEnabled(true);
			getFrame().getContentPane().add(splitPane, BorderLayout.CENTER);
			createMainToolbar(task);

			mainfrontend.getController().getRelocator()
			.addVetoableDockRelocatorListener(new VetoableDockRelocatorListener() {
						public void canceled(DockRelocatorEvent event) {
						}

						public void dragged(DockRelocatorEvent event) {
							// With the touch-screen feature on, every drag phase is canceled, so
							// panels can never be moved.
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void dragging(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void dropped(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void dropping(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void grabbed(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void grabbing(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
							Dockable dc = event.getDockable();
							// Independently of touch mode, a point-of-view panel whose child panel
							// has focus cannot be grabbed.
							if (event.getDockable() instanceof DF_PovView) {
								RvPanelPointOfView rvpanel = ((DF_PovView)dc).panel();
								if (rvpanel.isChildPanelFocused()) {
									event.cancel();
								}
							}
						}

						public void searched(DockRelocatorEvent event) {
						}
					});

			Rvlog.doStamp("Dockable created", timeStart);

			timeStart = Rvlog.setStartTimeStamp();
			Rvlog.logger.info("Assigning an empty DE");

			Rvlog.logger.info("Assigning root node to sitelevel view");
			if (m_dfSiteNode != null)
				m_dfSiteNode.getSiteNodeContainer().goToSiteLevel(null, null, null,
					true);

			task.step(null);
			task.setLabelText(Translation
					.getString("MySurvey_Core.ttc.36"));
		} catch (Exception e) {
			Rvlog.logger.error("error in creatingDefaultApplication : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	private void createMainToolbar(@Nullable RvTask task) {
		if (task != null)
			task.setLabelText(Translation
					.getString("MySurvey_Core.ttc.34"));

				// The toolbar panel is built only once; createToolbars below runs on every call.
				if (getToolBarsPanel() == null) {
			m_pnlToolbars = new MainToolbarPanel(this);

			m_toolsPaneSplitter = Box.createHorizontalBox();
			((Box) m_toolsPaneSplitter).setAlignmentY(Component.TOP_ALIGNMENT);
			m_toolsPaneSplitter.add(getToolBarsPanel());
			getFrame().getContentPane().add(m_toolsPaneSplitter,
					BorderLayout.NORTH);

			getToolBarsPanel().splitPaneInitializeComponents();
			getToolBarsPanel().setProject(RvProjectManager.getCurrent().getMainProject(RvProject.class));

		}

		getToolBarsPanel().createToolbars();
	}

	private void organizePanels(RvTask task) {
		List<DF_Background> docks = new ArrayList<DF_Background>();
		// When a SETTING flag is on, its panel field is expected to be initialized; this block
		// does not check it for null.
		if(RvAppState.SETTING_WITH_SITE_TREE_PANEL )
    		docks.add(m_dfTreeSite);
		if(RvAppState.SETTING_WITH_GROUP_TREE_PANEL )
			docks.add(m_dfTreeGroup);

    	if(m_dfSearch != null)
    		docks.add(m_dfSearch);
    	if(m_dfDemolition != null)
    		docks.add(m_dfDemolition);

    	if(m_dfClipping != null)
    		docks.add(m_dfClipping);
    	
    	if(m_dfClash != null)
    		docks.add(m_dfClash);

    	if(RvAppState.SETTING_WITH_PROPERTY_PANEL )
    		docks.add(m_dfPropertyView);

    	for(DF_Background d:docks) {
    		addLeftDock(d);
    	}
    	// Requires at least one left panel, because docks.get(0) throws on an empty list. The
    	// first panel added becomes the selected one in the shared cell.
    	m_leftAreaDockGrid.setSelected(0,0,1,3,docks.get(0));


    	if(df_PovViews != null) {
      		// Point-of-view views go in row 0, one column each. The 3D views all stack in cell
      		// (0,1) and the site-level view sits in (1,1). For example, with two POV views the
      		// grid is 2x2.
      		for(int i=0;i<df_PovViews.length;i++) {
      			if(df_PovViews[i] != null)
      				m_centerAreaDockGrid.addDockable(i, 0, 1, 1, df_PovViews[i]);
      		}
    	}


    	if(getViews3D() != null) {
    		for(int i=0;i<getViews3D().length;i++) {
        		m_centerAreaDockGrid.addDockable(0,1,1,1,getView3D(i));
    		}
    	}


    	if(m_dfSiteNode != null)
    		m_centerAreaDockGrid.addDockable(1,1,1,1,m_dfSiteNode);
	}

	protected void createDockRoots(@NotNull RvTask task) {
		task.setLabelText(Translation
				.getString("MySurvey_Core.ttc.33"));

		/**
		 * handling window size and extended mode, maximized or simple maximized
		 * if fullscreen force, set it, else get screenWidth, and compute
		 * preference, default, it is 80%
		 */
		if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_BOTH) {
			getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else if (mySurvey_Config != null
				&& mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_HORIZ) {
			getFrame().setExtendedState(JFrame.MAXIMIZED_HORIZ);
		} else if (mySurvey_Config != null
				&& mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_VERT) {
			getFrame().setExtendedState(JFrame.MAXIMIZED_VERT);
		} else {

			GraphicsDevice gd = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int width = gd.getDisplayMode().getWidth();
			int height = gd.getDisplayMode().getHeight();
			// Example: on a 1920x1080 display this gives 1536x864 at (192,54). The vertical margin
			// divides by 4, so the frame sits above center.
			int frameWidth = (int) (width * 0.8);
			int frameHeight = (int) (height * 0.8);
			int xmargin = (width - frameWidth) / 2;
			int ymargin = (height - frameHeight) / 4;
			getFrame().setBounds(xmargin, ymargin, frameWidth, frameHeight);
		}
		/**
		 * creating Center Top Area Dockable
		 */
		m_centerAreaDockGrid = new SplitDockGrid();
		
		rootRight = new SplitDockStation();
		rootRight.dropTree(m_centerAreaDockGrid.toTree());
		mainfrontend.addRoot("split", rootRight);
		
				/**
		 * creating Left Area Dockable.
		 */
		
		m_leftAreaDockGrid = new SplitDockGrid();

		rootLeft = new SplitDockStation();
		rootLeft.setSideSnapSize(50f);
		rootLeft.dropTree(m_leftAreaDockGrid.toTree());
		mainfrontend.addRoot("list", rootLeft);		

	}

	/**
	 * Every left panel goes into the same cell (0,0,1,3), so they stack on top of one another
	 * rather than splitting the area.
	 */
	protected void addLeftDock(@NotNull DF_Background d) {
		m_leftAreaDockGrid.addDockable(0,0,1,3, d);
	}	

}
