/*
 * Shows and runs a single window for browsing and importing "repères fonctionnels" (RF items) of
 * the active project. The constructor loads the RF structure of the project's DE, wraps it in a
 * filterable tree-table browser, publishes the pieces through RvTag.RFStructureManager, and adds a
 * toolbar. That toolbar is rebuilt each time the frame becomes visible. Two import paths, a folder
 * of CSV files loaded asynchronously and a single result CSV loaded on the calling thread, both
 * attach their items under the same TagElements system group. Static fields keep the last folder,
 * the pin state and the frame size across showings, and the class also filters key events for the
 * application while it has focus.
 */
package tags;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.notification.MySurveyNotificationsManager;
import components.notification.ProgressBarNotification;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.MySurveyAppState;

import quantum.RvQuantumCategories;
import quantum.RvTagRecord;

import tag.object.RvRFItem;
import tag.orga.RvTag;
import tag.view.RvRFBrowser;
import tag.view.RvRFStructure;

import tags.io.RvRFio;

import util.RvDebug;
import util.RvFileChooser;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.graphics.RvSVGImageHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

public class RFFrame implements IEventConsumer, Supplier<JFrame> {

	/**
	 * Starting folder for both file choosers; only the folder import updates it.
	 */
	private static File s_lastUsedFolder = null;
	/**
	 * Pin state shared by every toolbar rebuild, so the pin button and the frame agree after the
	 * frame is hidden and shown again.
	 */
	private static boolean s_isAlwaysOntop = false;

	/**
	 * Size applied when the frame is built, and overwritten with the current size whenever the
	 * frame is hidden, so reopening restores the last size.
	 */
	private static Dimension s_defaultFrameSize = new Dimension(1000, 800);

	/**
	 * Used only when RvTag supplies no filter configuration; a single condition that matches names
	 * containing the typed text.
	 */
	private static final String[] defaultFilterConditions = {
			"header: Nom, 					field: name,				operator: CONTAINS, 		valueType: STRING" };

	private MySurveyAppState m_appState = null;

	public MySurveyAppState getAppState() {
		return m_appState;
	}

	/**
	 * Tracks window focus through the listener added in the constructor; it drives both
	 * consumeKeyEvent and allowStealFocus.
	 */
	private boolean iscurrentDialogFocused = false;

	private JRadioButton m_btnStickFrameOnTop = null;

	private static RFFrame s_instance;

	/**
	 * Points to the frame only while it is visible and is set to null on hiding, so get() returns
	 * null when the window is not shown.
	 */
	private JFrame m_frame;

	/**
	 * Keeps the frame reference permanently, which is why show() uses this field instead of
	 * m_frame.
	 */
	private JFrame m_window;

	private RvRFio m_ioRF;

	private JToolBar m_toolbar;

	/**
	 * Read when a folder import runs; createToolBar resets it to false together with a new
	 * unchecked checkbox, so a rebuilt toolbar never shows a stale selection.
	 */
	private boolean m_adjustRotationForimageNorthCentered_and_notInMysurvey;

	/**
	 * Builds the window once and reuses it afterwards, so the appState argument only matters on
	 * the first call; later calls just show the existing frame again.
	 */
	public static void createAndShow(RvAppState appState) {
		if (s_instance == null) {
			s_instance = new RFFrame(appState);
		}
		s_instance.show();
	}

	/**
	 * Expects an active project and an appState that is a MySurveyAppState, because the value is
	 * cast below without a check.
	 */
	private RFFrame(RvAppState appState) {

		// Retrieving project data
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		activeProject.getGroupStructure();
		activeProject.getSiteStructure();

		JFrame parentFrame = appState.getApplicationFrame();

		// Both fields share one anonymous frame whose setVisible override ties registration to
		// visibility: showing rebuilds the toolbar, registers this object as an event consumer and
		// brings the frame forward; hiding records the size, clears m_frame and unregisters.
		m_frame = m_window = new JFrame() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setVisible(boolean b) {
				super.setVisible(b);
				if (b) {
					// Restores m_frame, which the hiding branch clears, before updateToolbar needs
					// it.
					m_frame = this;
					updateToolbar();
					RvAppState.getCurrent().pushConsumer(RFFrame.this);
					m_frame.toFront();
				} else {
					s_defaultFrameSize = getSize();
					m_frame = null;
					RvAppState.getCurrent().removeConsumer(RFFrame.this);
				}

			}
		};

		m_appState = (MySurveyAppState) appState;
		m_frame.addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent arg0) {
				iscurrentDialogFocused = true;

			}

			@Override
			public void windowLostFocus(WindowEvent arg0) {
				iscurrentDialogFocused = false;

			}

		});

		// RF reader and files
		m_ioRF = new RvRFio(m_appState, activeProject);

		// ICON

		URL iconUrl = Rv_Resourceloader.getResource("tags/rfitem.svg");

		// Same SVG rendered at six sizes from 10 to 20 so the platform can pick the closest match
		// for title bars and task lists.
		ArrayList<Image> icons = new ArrayList<>();
		icons.add(RvSVGImageHelper.createImageFromSVG(iconUrl, 10));
		icons.add(RvSVGImageHelper.createImageFromSVG(iconUrl, 12));
		icons.add(RvSVGImageHelper.createImageFromSVG(iconUrl, 14));
		icons.add(RvSVGImageHelper.createImageFromSVG(iconUrl, 16));
		icons.add(RvSVGImageHelper.createImageFromSVG(iconUrl, 18));
		icons.add(RvSVGImageHelper.createImageFromSVG(iconUrl, 20));

		m_frame.setIconImages(icons);

		String browserTitle = RvTranslation
				.getString("RvSystem.groups.tagImportGroup");
		String browserTip = "Table des repères fonctionnels";

		RvRFStructure struct = activeDE.getRFStructure();
		// Loads the structure before it is converted, so the tree model starts from current data.
		struct.load(true);

		RvTreeTableUserObjectStructure myDataTree = struct
				.toTreeTableUserObjectStructure();
		String[] tableStructure = RvTag.browserTableStructure();
		boolean bSortable = RvTag.browserTableIsSortable();
		int tableRowHeight = RvTag.browserTableRowHeight();
		RvTag.browserTableTypeFieldName();
		RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper
				.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager = RvTreeTableHelper
				.getColumnWidthManager(tableStructure);
		ArrayList<RvConfigurationManager> tableTitleRenderer = RvTag
				.browserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvTag
				.browserTableRendererManager();
		RvTreeTableModel model = new RvTreeTableModel(myDataTree,
				tableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());
		// The browser listens to selection changes, RF structure changes and the filter box below,
		// so it stays in step with the rest of the application without this class relaying events.
		RvRFBrowser browser = new RvRFBrowser(struct, model,
				RvTag.paramManager, bSortable, tableRowHeight,
				columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
		RvSelectionManager.getCurrent().addSelectionListener(browser);
		RvProjectManager.getCurrent().addRFStructureListener(browser);
		browser.initWithStandardIcons(m_appState.configurationManager());
		browser.setAutoCreateRowSorter(true);
		browser.setHorizontalScrollEnabled(true);
		browser.expandAll();

		String[] filterConditions = defaultFilterConditions;

		String browserTableFilterConditions = RvTag
				.browserTableFilterConditions();

		// A configured string replaces the default and is split on ";" into one condition per
		// segment; for example "a;b" gives two conditions.
		if (browserTableFilterConditions != null) {

			filterConditions = browserTableFilterConditions.split(";");

		}

		RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions);
		panelSearch.addListener(browser);
		JPanel viewer = new JPanel(new BorderLayout());
		viewer.add(panelSearch, BorderLayout.NORTH);
		viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

		// Bundles the structure, browser, viewer, title and tip under fixed keys and stores them
		// in a static field of RvTag, where other code can reach this browser.
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("STRUCTURE", struct);
		mgr.setConfigurationItem("BROWSER", browser);
		mgr.setConfigurationItem("VIEWER", viewer);
		mgr.setConfigurationItem("TITLE", browserTitle);
		mgr.setConfigurationItem("TIP", browserTip);

		RvTag.RFStructureManager = mgr;

		// Fired after the manager is published, so listeners reacting to the event can already
		// find it.
		struct.fireEventStructureModified(null);

		JToolBar toolbar = createToolBar();

		// Greys out the history button when no import has results yet; the button is found through
		// the name set in createToolBar.
		if (m_ioRF.getLatestRFChecks() == null) {

			Component[] components = toolbar.getComponents();
			for (Component comp : components) {

				if (comp.getName() == "lastImport") {
					comp.setEnabled(false);
				}
			}
		}

		m_toolbar = toolbar;
		m_frame.getContentPane().add(BorderLayout.NORTH, toolbar);
		m_frame.getContentPane().add(BorderLayout.CENTER, viewer);
		m_frame.setTitle(
				RvTranslation.getString("RvSystem.groups.tagImportGroup"));
		m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// pack lays out the components, then the size is replaced by the remembered one (1000 by
		// 800 the first time).
		m_frame.pack();
		m_frame.setSize(s_defaultFrameSize);
		m_frame.setLocationRelativeTo(parentFrame);
		m_frame.setAlwaysOnTop(s_isAlwaysOntop);
		m_frame.toFront();
	}

	/**
	 * Called on every showing; it swaps the old toolbar for a fresh one, so the button states and
	 * spinner values reflect current static values such as the pin state and zoom ratios.
	 */
	private void updateToolbar() {
		if (m_toolbar != null)
			m_frame.getContentPane().remove(m_toolbar);

		m_toolbar = createToolBar();
		m_frame.getContentPane().add(BorderLayout.NORTH, m_toolbar);
	}

	/**
	 * Uses m_window because m_frame is null while hidden; revalidate and repaint pick up the
	 * toolbar swapped in by setVisible.
	 */
	public void show() {
		m_window.setVisible(true);
		m_window.revalidate();
		m_window.repaint();

	}

	/**
	 * Builds a new toolbar each time; it also replaces m_btnStickFrameOnTop and resets the
	 * rotation option, so only the most recent toolbar's controls are live.
	 */
	private JToolBar createToolBar() {

		JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
		toolbar.setFloatable(false);

		String                iconPath 	 	 = "tags/";
		String                actionCmd		 = null;
		
		int iconSize = RvConfiguration.get_USERICONSIZE();
		// Falls back to 32 pixels when the configured icon size is zero or negative.
		if (iconSize <= 0)
			iconSize = 32;

		// -- Stick (Pin ontop)
		
		String                iconStd             = "unpin.png";
		String                iconSelected        = "pin.png";
		String                iconHovered         = "unpin.png";
		String                iconSelectedHovered = "pin.png";
		RvTranslation         tooltip		 	 = new RvTranslation("RvRFitemFrame.ttc.stickframe");
		Action                action               = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the button's new selection and stores it statically so later toolbar
				// rebuilds and frames start with the same pin state.
				s_isAlwaysOntop = m_btnStickFrameOnTop.isSelected();
				m_frame.setAlwaysOnTop(s_isAlwaysOntop);
			}		
		};
		
		m_btnStickFrameOnTop = ButtonFeatures
				.createRadioButton(RvTranslation.EMPTY,
						iconStd, iconSelected,
						iconHovered, iconSelectedHovered,
						iconPath,
						actionCmd,
						action,
						tooltip,
						iconSize);
		m_btnStickFrameOnTop.setSelected(s_isAlwaysOntop);
		toolbar.add(m_btnStickFrameOnTop);

		toolbar.add(getDefaultSeparator());

		// -- Import tag 
		
		 iconStd             = "import_albert.png";
		 iconSelected        = "import_albert_O.png";
		 iconHovered         = "import_albert_B.png";
		 iconSelectedHovered = "import_albert_B.png";
		 tooltip         	 = new RvTranslation("RvRFitemFrame.ttc.importCSVFiles");
		 action              = ButtonFeatures.simpleAction(this::importRFfromCSVfiles);

		 JButton btnImportCSV = ButtonFeatures.createButton(null,
				 iconStd,
				 iconSelected,
				 iconHovered,
				 iconSelectedHovered, 
				 iconPath,
				 actionCmd,
				 action,
				 tooltip, iconSize);

		toolbar.add(btnImportCSV);

		// The tag result import is only offered in debug or dev builds and reuses the CSV import
		// icons with a different tooltip.
		if (RvDebug.isDebugOrDev()) {
			
			
			tooltip     = new RvTranslation("import tag results");
			action      = ButtonFeatures.simpleAction(this::importRFfromTagfile);

			JButton btnImportTag = ButtonFeatures.createButton(null,
					 iconStd,
					 iconSelected,
					 iconHovered,
					 iconSelectedHovered, 
					 iconPath,
					 actionCmd,
					 action,
					 tooltip, iconSize);
			
			toolbar.add(btnImportTag);
		}

		
		toolbar.add(getDefaultSeparator());

		// -- Import history
		
		 iconStd             = "historique_albert.png";
		 iconSelected        = "historique_albert_O.png";
		 iconHovered         = "historique_albert_B.png";
		 iconSelectedHovered = "historique_albert_B.png";
		 tooltip             = new RvTranslation("RvRFitemFrame.ttc.history");
		 action              = ButtonFeatures.simpleAction(() -> {
			RFFrame_ImportResult fid = new RFFrame_ImportResult(m_frame, m_ioRF);
			fid.show();
		 	});

		JButton btnHistory = ButtonFeatures.createButton(null,
				 iconStd,
				 iconSelected,
				 iconHovered,
				 iconSelectedHovered, 
				 iconPath,
				 actionCmd,
				 action,
				 tooltip, iconSize);

		// The name is the key that the constructor and the folder import completion use to find
		// this button and change its enabled state.
		btnHistory.setName("lastImport");
		if (m_ioRF.getLatestRFChecks() == null) {
			btnHistory.setEnabled(false);

		}

		toolbar.add(btnHistory);
		
		// -- Import option: rotation adjustment of north-centered photos
		
		m_adjustRotationForimageNorthCentered_and_notInMysurvey = false;
		JCheckBox cbcomputeRotationOffset = new JCheckBox("Ajuster la rotation de photos centrées au nord");
		cbcomputeRotationOffset.addActionListener(e -> m_adjustRotationForimageNorthCentered_and_notInMysurvey = cbcomputeRotationOffset.isSelected());
		toolbar.add(cbcomputeRotationOffset);
		
		// -- Flexible filler

		toolbar.add(Box.createHorizontalGlue());

		// -- Outil de zoom

		double defaultval = RvRFItem.getRatioAngleInflate();

		// Min 1, max 10, step 1 around the current ratio; SpinnerNumberModel throws
		// IllegalArgumentException if that ratio lies outside the range.
		SpinnerNumberModel spinnerRFNumberModel = new SpinnerNumberModel(defaultval, 1, 10, 1);

		spinnerRFNumberModel.addChangeListener((ChangeEvent e) -> {
			// Values pass through their text form: a spinner value of 3.0 becomes "3.0" and parses
			// back to 3.0 for RvRFItem.
			updateRFZoomfactor(spinnerRFNumberModel.getValue().toString());

		});

		toolbar.add(new JLabel(" Facteur zoom sur sphère "));

		JSpinner spinnerRFZoomRatio = new JSpinner(spinnerRFNumberModel);
		spinnerRFZoomRatio.setMaximumSize(new Dimension(150, 25));

		toolbar.add(spinnerRFZoomRatio);

		defaultval = RvRFItem.getRatioAngleInflateTagElem();

		// Same scheme as the sphere spinner, with a maximum of 20 for the label ratio.
		SpinnerNumberModel spinnerTagNumberModel = new SpinnerNumberModel(defaultval, 1, 20, 1);

		spinnerTagNumberModel.addChangeListener((ChangeEvent e) -> {
			updateTagElementZoomfactor(spinnerTagNumberModel.getValue().toString());

		});

		toolbar.add(new JLabel("    Facteur zoom sur étiquette "));

		JSpinner spinnerTagZoomRatio = new JSpinner(spinnerTagNumberModel);
		spinnerTagZoomRatio.setMaximumSize(new Dimension(150, 25));
		toolbar.add(spinnerTagZoomRatio);
		
		// -- Aide

		iconStd             = "info_module_rf.png";
		iconSelected        = "info_module_rf.png";
		iconHovered         = "info_module_rf.png";
		iconSelectedHovered = "info_module_rf.png";
		tooltip             = new RvTranslation("RvRFitemFrame.ttc.help");
		
		JButton btnLegend = ButtonFeatures.createButton(RvTranslation.EMPTY,
				 iconStd,
				 iconSelected,
				 iconHovered,
				 iconSelectedHovered, 
				 iconPath,
				 actionCmd,
				 null,
				 tooltip, iconSize);

		toolbar.add(btnLegend);

		return toolbar;

	}

	/**
	 * Parses the spinner text and stores it as the static label zoom ratio; unparsable text is
	 * logged and the old ratio kept.
	 */
	private void updateTagElementZoomfactor(String stringvalue) {
		try {
			double d = Double.parseDouble(stringvalue);
			RvRFItem.setRatioAngleInflateTagElem(d);

		} catch (NumberFormatException nfe) {
			Rvlog.logger
					.error("updateTagElementZoomfactor: can't cast '" + stringvalue + "' into double");
		}

	}

	/**
	 * Same parsing as the label ratio, applied to the sphere zoom ratio; a bad value is logged and
	 * ignored.
	 */
	private void updateRFZoomfactor(String stringvalue) {

		try {
			double d = Double.parseDouble(stringvalue);
			RvRFItem.setRatioAngleInflate(d);

		} catch (NumberFormatException nfe) {
			Rvlog.logger.error("updateRFZoomfactor: can't cast '" + stringvalue + "' into double");
		}

	}

	private JToolBar.Separator getDefaultSeparator() {
		return new JToolBar.Separator(new Dimension(30, 10));
	}

	/**
	 * While this window has focus, arrow, Home and End keys are reported as consumed; all other
	 * keys, and every key when unfocused, return false.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent keyevent) {

		if (iscurrentDialogFocused == true) {
			switch (keyevent.getKeyCode()) {
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_END:
				return true;

			default:
				break;
			}
		}
		return false;
	}

	@Override
	public boolean allowStealFocus() {
		return (iscurrentDialogFocused == false);
	}

	@Override
	public JFrame get() {
		return m_frame;
	}

	
	
	/**
	 * Reads one result CSV synchronously on the calling thread, unlike the folder import, and does
	 * not update s_lastUsedFolder.
	 */
	private void importRFfromTagfile() {
		RvFileChooser fdialog = new RvFileChooser(s_lastUsedFolder);
		fdialog.setDialogTitle("Sélectionner un fichier");
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.addChoosableFileFilter(new FileNameExtensionFilter("CSV de résultats", "csv", "txt"));
		
		int returnValue = fdialog.showDialog(m_frame, "Importer des résultats d'imports de tags");
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			RvProject project = RvSelectionManager.getActiveProject();
			File file = fdialog.getSelectedFile();

			// Proceeds only for an existing regular file; otherwise the method returns silently.
			if ((file != null) && file.isFile() && file.exists()) {
				List<RvTagRecord> results   = RvTagRecord.parseResultCSV(file.toPath());
				if (!RvUtil.isNullOrEmpty(results)) {
					Map<RvQuantumCategories, List<RvRFItem>> map = new HashMap<>();
					RvGroupStructureNode fatherGroupNode = fatherGroupNode(project);
					List<String> misses = new ArrayList<>();
					int unparseable = 0;
					// Null records count as unparseable lines; records that addRfFromTag rejects
					// keep their tag number for the report below, while accepted ones are gathered
					// into the map by category.
					for (RvTagRecord tag : results) {
						if (tag != null) {
							if (!m_ioRF.addRfFromTag(tag, project, map))
								misses.add(tag.getTagNumber());
						} else {
							unparseable+=1;
						}
					}

					// Hands over one list per category value, including categories with no items,
					// for which map.get returns null.
					for (RvQuantumCategories cat : RvQuantumCategories.values()) {
						List<RvRFItem> list = map.get(cat);
						m_ioRF.addGroupToHold(cat, fatherGroupNode, list);
					}

					if (unparseable > 0) {
						Rvlog.logger.warn("" + unparseable + " lines in the csv could not be parsed");
					}

					int size = misses.size();
					if (size > 0) {
						Rvlog.logger.warn("" + size + " tags in the csv could not be converted to RF");
						// Reports at most five tag numbers; with 7 misses it logs the first five
						// followed by "... and 2 more.".
						String firstMisses = misses.stream().limit(5).collect(Collectors.joining(", "));
						if (size > 5) {
							Rvlog.logger.warn(RvUtil.sprintf(" >> %s ... and %d more.", firstMisses, size-5));
						} else {
							Rvlog.logger.warn(" >> " + firstMisses + ".");
						}
					}

					Rvlog.logger.info("end of conversion for file " + file.toString());

					RvGroupStructure structure = fatherGroupNode.structure();
					// Fires once after all groups are added, so listeners refresh the group
					// structure in one pass.
					structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, fatherGroupNode, false, null);

				} else {
					Rvlog.logger.error(RvUtil.sprintf("could not load tags from file %s.", file));
				}
			}
		}
	}

	/**
	 * Chooses a folder, then loads it in the background and shows the results on the Swing event
	 * thread; the progress notification is removed in both the success and the failure path.
	 */
	private void importRFfromCSVfiles() {

		RvFileChooser fdialog = new RvFileChooser(s_lastUsedFolder);
		fdialog.setDialogTitle("Sélectionner un répertoire");
		fdialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fdialog.setAcceptAllFileFilterUsed(false);

		int returnValue = fdialog.showDialog(m_frame, "Importer des repères fonctionnels");
		if (returnValue == JFileChooser.APPROVE_OPTION) {

			File folder = fdialog.getSelectedFile();

			if ((folder != null) && folder.isDirectory()) {

				// Retrieving data again
				RvProject activeProject = RvSelectionManager.getActiveProject();
				activeProject.getGroupStructure();
				activeProject.getSiteStructure();
				// Remembered only after a valid folder is chosen, so both choosers open there next
				// time.
				s_lastUsedFolder = folder;

				// Resolved on the calling thread before the background work starts, so the group
				// exists before load uses it.
				final RvGroupStructureNode fatherGroupNode = fatherGroupNode(activeProject);

				MySurveyNotificationsManager notificationManager = (MySurveyNotificationsManager) m_appState
						.getNotificationManager();

				ProgressBarNotification progressNotif = new ProgressBarNotification(notificationManager);
				progressNotif.setTitle(RvTranslation.getString("RFFrame.ttc.importNotification"));
				// Passed to load, which reports progress as a float percent; each call updates the
				// bar and resets its text.
				Consumer<Float> progressHandler = percent -> {
					progressNotif.setPercent(percent);
					progressNotif.setText(RvTranslation.getString("RFFrame.ttc.importingTags")); 
				};
				 if (m_ioRF != null) {
					 
					 notificationManager.addNotification(progressNotif);
					progressNotif.hover();

					// Asynchronously import the RF files. Then display the import
					// result windows and re-enable the history button.
					CompletableFuture
						.runAsync(() -> m_ioRF.load(folder, fatherGroupNode,
								m_adjustRotationForimageNorthCentered_and_notInMysurvey, progressHandler))
						.thenApplyAsync(res -> {

							RFFrame_ImportResult fid = new RFFrame_ImportResult(m_frame,
									m_ioRF);
							fid.show();

							m_ioRF.getLatestRFChecks().logAllErrors(
									m_ioRF.getlatestLogFile(),
									m_ioRF.getlatestLaunchDate(),
									m_ioRF.getImportedRFNumber()
							);

							// Enables the history button through its name, since this toolbar may
							// have been rebuilt after the button was created.
							for (Component comp : m_toolbar.getComponents()) {
								if ("lastImport".equals(comp.getName()) && !comp.isEnabled())
									comp.setEnabled(true);
							}

							progressNotif.setText(RvTranslation.getString("RFFrame.ttc.importingTagsEnded"));
							notificationManager.deleteNotification(progressNotif);
							
							return true; 
					}, SwingUtilities::invokeLater)
					.exceptionally(ex -> {
						Rvlog.logger.error("importRFfromCSVfiles: import failed: " + ex);
						SwingUtilities.invokeLater(() -> notificationManager.deleteNotification(progressNotif));
						return false;
					});
				}
			}
		}
	}

	/**
	 * Both import paths put their items under this node; the TagElements system group is fetched
	 * from the active DE or created with its fixed name, id, 0L and system capabilities.
	 */
	private RvGroupStructureNode fatherGroupNode(RvProject activeProject) {
		RvSystemDef.SystemGroup  systemGroupTagElements = RvSystemDef.SystemGroup.TagElements;
		RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(systemGroupTagElements);

		// Creates or gets an existing RF element group
		RvDE activeDE = activeProject.getDE();
		RvDEItemGroup tagElementsgroup = activeDE.getGroup_createIfNeeded(systemGroupTagElements.groupName(),
				systemGroupTagElements.id(), 0L, capabilities);

		return tagElementsgroup.getGroupStructureNode();
	}

	/**
	 * Builds the HTML legend for RF quality and positioning icons, using thresholds from RvTag and
	 * icon paths from getIconPathFromDescription.
	 */
	public String getPopupDescription() {

		String                title         = "Repères fonctionnels - Légende";
		String                iconSpacing  = "&nbsp;&nbsp;&nbsp;";
		String                emptyline     = iconSpacing + "<br><br>";

		String content = "<HTML>";

		// CSS
		content += "<head>";
		content += "<style type='text/css'>";
		content += ".title { margin-left: 5px; font-size: 11px; font-weight: bold}";
		content += ".tab { margin-left: 10px; font-size: 10px; }";

		content += "</style>";
		content += "</head>";

		// Title
		content += "<BODY>";
		content += "<H2><font color=\"black\">" + title + "</H2></font>";
		content += "<br>";

		// Positioning quality description
		content += "<p class='title'>";
		content += "Qualité du positionnement en 3D du volume 'repère fonctionnel' ";
		content += emptyline;
		content += "<p class='tab'>";

		// String.format uses the default locale, so a threshold of 0.5 is shown as "0.50", or
		// "0,50" under a French locale.
		String shortestdistanceString = String.format("%.2f", RvTag.getDistanceQualityHigh());
		String highestdistanceString = String.format("%.2f", RvTag.getDistanceQualityMed());
		String icondesc = getIconPathFromDescription("ICON_LOW");
		// LOW

		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += "\"LOW\":&nbsp Impossible de calculer la position 3D du RF (Aucun point 3D trouvé dans le nuage) ou ";
		content += "<br>les positions 3D des étiquettes RF sont distantes de plus de " + highestdistanceString + " m. ;";
		content += emptyline;

		// MED
		icondesc = getIconPathFromDescription("ICON_MED");
		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += "\"MEDIUM\":&nbsp Plusieurs UHD ont permis de calculer des positions acceptables ( entre "
				+ shortestdistanceString + " m. et moins de " + highestdistanceString + " m.);";
		content += "<br>ou seule une photo panoramique a permis de calculer la position 3D du RF.";
		content += emptyline;
		
		// OK

		icondesc = getIconPathFromDescription("ICON_OK");
		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += "\"HIGH\":&nbsp Plusieurs UHD ont permis de calculer des positions 3D fiables ( Distances &lt; "
				+ shortestdistanceString + " m).";
		content += emptyline;
		
		content += "</p>"; // tab
		content += "</p>"; // title

		// Auto/Manual
		content += "<br>";
		content += "<p class='title'>";
		content += "Nature du positionnement";
		content += emptyline;
		content += "<p class='tab'>";
		icondesc = getIconPathFromDescription("ICON_AUTO");
		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += "\"AUTO\" :&nbsp La position 3D du RF a été calculée automatiquement ;";
		content += emptyline;
		icondesc = getIconPathFromDescription("ICON_MANUAL");
		content += "<img src=\"" + icondesc + "\" width=\"20\" height=\"20\" >" + iconSpacing;
		content += "\"MANUEL\" :&nbsp La position 3D du RF a été modifiée par l'utilisateur.";
		content += emptyline;
		content += "</p>"; // tab
		content += "</p>"; // title

		// Filter hints for keys

		content += "<br>";
		content += "<p class='title'>";
		content += "Indication de filtre";
		content += "</p>";
		content += "<ul>Pour filtrer, utiliser les noms de champ entre guillemets ci-dessus.";
		content += emptyline;


		content += "  </BODY>";
		content += "</HTML>";
		return content;
	}

	/**
	 * Looks up the icon resource by key, loads it at 32 pixels and returns its description with
	 * ".svg" turned into ".png" for the HTML img tags; a missing description is logged and gives
	 * an empty path.
	 */
	private String getIconPathFromDescription(String iconName) {
		String iconResource = (String) RvTag.paramManager.getConfigurationItem(iconName);
		ImageIcon icon = RvIconHelper.setImageIcon("", iconResource, 32);
		String icondesc = icon.getDescription();
		if (icondesc != null) {
			icondesc = icondesc.replace(".svg", ".png");
		} else {
			Rvlog.logger.error("No icon found for " + iconName);
			icondesc = "";
		}
		return icondesc;
	}

}
