/*
 * A Swing window that runs one of three batch jobs over panoramic "locators" found under a chosen
 * root folder: filtering depth points, cleaning points against matching E57 "scrubber" files, or
 * restoring the files that were saved before filtering. Picking a folder by typing, browsing or
 * drag-and-drop starts a background search whose result lands in m_locatorsList, and that list
 * gates the option panels and the launch button. An optional name-prefix filter narrows the list
 * into m_filteredLocators. Launching submits one task per locator to a single-thread pool. A
 * separate thread then polls the futures to drive the progress bar and the log area. main must run
 * before the Browse buttons are used, because it creates the shared file chooser only after the
 * frame is built.
 */
package IO;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import resource.RvUtilDepthBufferPano;

import rv3D.NotNull;

import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvUtilDate;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

public class MySurvey_LocatorCleaner extends JFrame {
	private static final long		serialVersionUID	= 1L;
	/**
	 * Assigned only in main; askFolder and the Quit button go through it, so both need a frame
	 * created by main.
	 */
	private static MySurvey_LocatorCleaner	s_mainFrame;
	/**
	 * Replaced by doneSearchingFolders each time a folder search finishes; it stays null until the
	 * first search ends, which checkLocatorsForDBClean treats as "nothing to match".
	 */
	private List<RvLocator>			m_locatorsList		= null;
	/**
	 * Subset of m_locatorsList whose names start with the validated prefix; the launch button uses
	 * it only while the filter box is ticked and the Validate button is disabled.
	 */
	private List<RvLocator>			m_filteredLocators	= null;
	private final static String		s_applicationTitle	= "MySurvey - Locator Cleaner 27/01/2022";
	/**
	 * Start folder for the next Browse dialog; set both by the background search and by
	 * doneSearchingFolders.
	 */
	private File					m_lastUsedFolder	= null;
	static String					s_cellPrefix		= "cell";
	/**
	 * Number of locators handed to the current run; waitForAllFutures measures progress against
	 * it, not against the number of futures actually submitted.
	 */
	private int						m_sizeBefore		= 0;

	private JButton					m_btnParcourir;
	private JButton					m_btnBrowseScrubber;
	private JButton					m_btnClearText;
	private JButton					m_btnLaunchProcess;
	private JButton					m_btnQuitter;
	private JProgressBar			m_progressBar;
	private JTextField				m_tfLocatorsFolder;
	private JTextField				m_tfE57rootFolder;
	private JTextField				m_tfSuffix;
	/**
	 * Created in main after the constructor returns, so chooseFolder, chooseScrubber and askFolder
	 * cannot run before main finishes.
	 */
	private static RvFileChooser	s_filechooser;
	private JLabel					m_lblMm;
	private JLabel					m_lblBrushRadius;
	private JLabel					m_lblState;
	private JPanel					m_plFolder;
	private JRadioButton			m_rbVoilesdemariee;
	private JRadioButton			m_rbCleaner;
	private JRadioButton			m_rbRestoreInitialData;
	private JLabel					m_lbLocatorList;
	private JLabel					m_lblDistance;
	private JLabel					m_lblQuantitDePoints;
	private JSpinner				m_spinnerCoef;
	private JCheckBox				m_cbBackupScans;
	private JCheckBox				m_cbOverwriteBackups;
	private JCheckBox				m_cbOverwriteZZ2;
	private JScrollPane				m_scrollPane;
	private JTextArea				m_textAreaLog;
	private JPanel					m_paneloptions;
	private JPanel					m_panel3;
	private JPanel					m_panel4;
	private JPanel					m_panel5;
	private final ButtonGroup		m_buttonGroup		= new ButtonGroup();
	private JPanel					m_panelLog;
	private JPanel					m_panelInputFolder;

	private JCheckBox				m_cbScanFilter;
	private JTextField				m_tfScanFilter;
	private JButton					m_btnScanFilterValidate;
	private JLabel					m_lbScanFiltered;
	private JLabel					m_lbScanFilterLabel;
	private JLabel					m_lblLimiteNoireMax;
	private JLabel					m_lblScrubberRoot;
	private JLabel					m_lblBrushSize;
	private JSpinner				m_spinnerGap;
	private JSpinner				m_spinnerRefdistance;
	private JSpinner				m_spinnerBrushRadius;
	private JLabel					m_lblMm1;

	/**
	 * Set true while a folder search or a processing run is in progress and cleared when it ends.
	 */
	private boolean					m_bRunning			= false;

	/**
	 * Accepts folders and .e57 files.
	 */
	private final static FileFilter	scrubberFilter		= new FileFilter() {
															@Override
															public boolean accept(File pathname) {
																return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".e57");
															}
														};

	/**
	 * A single worker thread, so submitted locator tasks run one at a time in submission order;
	 * main shuts it down when the window closes.
	 */
	private static final ExecutorService	fixedPool		= Executors.newFixedThreadPool(1);
	/**
	 * Handed to every worker task so that its progress messages reach the log area through
	 * displayText.
	 */
	Consumer<String>						callbackTextOut	= (value) -> displayText(value);
	private JPanel							m_panel;
	private JCheckBox						m_cbFilterbyColor;
	private JSpinner						m_spinner_minColor;
	private JLabel							m_label_1;
	private JLabel							m_label_2;
	private JSpinner						m_spinner_maxColor;
	private JPanel							m_panel_1;
	private JCheckBox						m_cbFilterSkimPoints;

	public MySurvey_LocatorCleaner() {

		setIconImage(Toolkit.getDefaultToolkit().getImage(MySurvey_LocatorCleaner.class.getResource("/IO/logo.png")));

		Properties props = new Properties();
		props.put("logoString", "");
		props.put("drawSquareButtons", "on");
		props.put("centerWindowTitle", "on");
		props.put("textAntiAliasing", "on");
		props.put("textAntiAliasingMode", "hrgb");
		props.put("windowDecoration", "off");
		props.put("dynamicLayout", "off");
		// The Aluminium theme properties are set before the Graphite look and feel is installed;
		// if either step throws, the exception is only logged at debug level and the window keeps
		// the default look.
		try {
			AluminiumLookAndFeel.setTheme(props);
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		setTitle(s_applicationTitle);
		// main later replaces this with DISPOSE_ON_CLOSE, so closing the window shuts the pool
		// down instead of ending the JVM at once.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		getContentPane().setLayout(new MigLayout("", "[grow]", "[][][][][grow][]"));

		// LIGNE 1 --> root folder
		{
			m_panelInputFolder = new JPanel();

			m_panelInputFolder.setLayout(new MigLayout("", "[286px][grow][]", "[][][][][]"));
			// Drops are accepted both on the whole input panel and on the path field, and both go
			// to manageDroppedFile.
			new FileDrop(m_panelInputFolder, new FileDrop.Listener() {
				@Override
				public void filesDropped(File[] files) {
					manageDroppedFile(files);
				}
			});

			getContentPane().add(m_panelInputFolder, "cell 0 0,grow");

			{ // m_labeldossierspatialIndex
				JLabel lblDossierspatialIndex = new JLabel("Root folder containing the 'locators': ");
				m_panelInputFolder.add(lblDossierspatialIndex, "flowx,cell 0 0");
			}
			{ // m_lbLocatorList
				m_lbLocatorList = new JLabel("(no folder selected)");
				m_panelInputFolder.add(m_lbLocatorList, "cell 1 0");
				m_lbLocatorList.setHorizontalAlignment(SwingConstants.LEFT);
				m_lbLocatorList.setFont(new Font("Tahoma", Font.BOLD, 12));
				m_lbLocatorList.setForeground(Color.DARK_GRAY);
			}
			{ // m_tfLocatorsFolder
				m_tfLocatorsFolder = new JTextField();
				m_panelInputFolder.add(m_tfLocatorsFolder, "flowx,cell 0 1 2 1,growx");
				m_tfLocatorsFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
				m_tfLocatorsFolder.addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent e) {
						// Each key release starts a fresh background search of the typed path, so
						// partial paths briefly show "Invalid root folder" while typing.
						okToLaunch(1);
					}
				});
				m_tfLocatorsFolder.setColumns(10);
				new FileDrop(m_tfLocatorsFolder, new FileDrop.Listener() {
					@Override
					public void filesDropped(File[] files) {
						manageDroppedFile(files);
					}
				});
			}
			{ // m_btnParcourir
				m_btnParcourir = new JButton("Browse...");

				m_btnParcourir.addActionListener((e) -> {
					chooseFolder();
				});

				m_panelInputFolder.add(m_btnParcourir, "cell 2 1,alignx right");
			}
			{ // m_cbScanFilter
				m_cbScanFilter = new JCheckBox("Locator name filter");
				// The prefix field, its label, the Validate button and the result label are shown
				// only while the filter box is ticked.
				m_cbScanFilter.addActionListener((arg0) -> {
					m_tfScanFilter.setVisible(m_cbScanFilter.isSelected());
					m_btnScanFilterValidate.setVisible(m_cbScanFilter.isSelected());
					m_lbScanFiltered.setVisible(m_cbScanFilter.isSelected());
					m_lbScanFilterLabel.setVisible(m_cbScanFilter.isSelected());
				});
				m_panelInputFolder.add(m_cbScanFilter, "flowx,cell 0 2");
			}
			{ // m_lbScanFilter
				m_lbScanFilterLabel = new JLabel("Locator names starting with: ");
				m_panelInputFolder.add(m_lbScanFilterLabel, "flowx,cell 0 3");
			}
			{ // m_cbBackupScans
				m_cbBackupScans = new JCheckBox("Backup initial scans");
				m_panelInputFolder.add(m_cbBackupScans, "flowx,cell 0 4");
				m_cbBackupScans.setSelected(true);
				// Turning backups off also disables the overwrite option, and each toggle clears
				// it, so the overwrite option cannot stay on without backups.
				m_cbBackupScans.addActionListener((arg0) -> {
					m_cbOverwriteBackups.setEnabled(m_cbBackupScans.isSelected());
					m_cbOverwriteBackups.setSelected(false);
				});
			}
			{ // m_cbOverwriteBackups
				m_cbOverwriteBackups = new JCheckBox("Overwrite any existing backups before process");
				m_panelInputFolder.add(m_cbOverwriteBackups, "flowx,cell 1 4");
				m_cbOverwriteBackups.setEnabled(true);
				m_cbOverwriteBackups.setSelected(false);
			}
			{ // m_tfScanFilter
				m_tfScanFilter = new JTextField();
				m_tfScanFilter.addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent arg0) {
						// Any edit makes the validated filter stale: the Validate button is
						// re-enabled, and an enabled button is how the launch action knows not to
						// use m_filteredLocators.
						m_btnScanFilterValidate.setEnabled(true);
						m_lbScanFiltered.setText(" no filter enabled");
						m_lbScanFiltered.setFont(new Font("Tahoma", Font.PLAIN, 11));
					}
				});
				m_tfScanFilter.setFont(new Font("Tahoma", Font.BOLD, 12));
				m_tfScanFilter.setHorizontalAlignment(SwingConstants.CENTER);
				m_panelInputFolder.add(m_tfScanFilter, "cell 0 3");
				m_tfScanFilter.setColumns(10);
			}
			{ // m_lbScanFiltered
				m_lbScanFiltered = new JLabel(" no filter enabled");
				m_lbScanFiltered.setFont(new Font("Tahoma", Font.PLAIN, 11));
				m_panelInputFolder.add(m_lbScanFiltered, "cell 0 2,alignx center");
			}
			{ // m_btnScanFilterValidate
				m_btnScanFilterValidate = new JButton("Validate filter");
				m_btnScanFilterValidate.addActionListener((e) -> {
					// Both the filter and the locator names are upper-cased, so the prefix match
					// ignores case; an empty prefix keeps every locator. Disabling the button
					// marks the filter as current.
					m_filteredLocators = getFilteredLocators(m_locatorsList, m_tfScanFilter.getText().toUpperCase());
					m_btnScanFilterValidate.setEnabled(false);
					m_lbScanFiltered.setText("Filtered locators to process: " + m_filteredLocators.size());
					m_lbScanFiltered.setFont(new Font("Tahoma", Font.BOLD, 11));
				});
				m_panelInputFolder.add(m_btnScanFilterValidate, "cell 1 3,aligny baseline");
			}

			// Applies the same visibility rule once at start-up, since the checkbox listener only
			// runs on a click.
			m_btnScanFilterValidate.setVisible(m_cbScanFilter.isSelected());
			m_lbScanFiltered.setVisible(m_cbScanFilter.isSelected());
			m_tfScanFilter.setVisible(m_cbScanFilter.isSelected());
			m_lbScanFilterLabel.setVisible(m_cbScanFilter.isSelected());

		}

		// LIGNE 2 --> mode selection, options & possible RIs to process
		{
			m_plFolder = new JPanel();
			getContentPane().add(m_plFolder, "cell 0 1,grow");
			m_plFolder.setLayout(new MigLayout("", "[181.00,grow]", "[][][]"));
			// All four arguments widen to double, so the spinner holds Double values;
			// processLocators reads them through toString and parseFloat.
			SpinnerNumberModel modelPointsRatio = new SpinnerNumberModel(1.1f, 0.1d, 2.0d, 0.1f);
			{ // Filtrage de points

				m_panel3 = new JPanel();
				m_panel3.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				m_plFolder.add(m_panel3, "cell 0 0,grow");

				m_panel3.setLayout(new MigLayout("ins 0", "[20px:n][][grow]", "[][62.00,grow]"));

				m_rbVoilesdemariee = new JRadioButton("Filter points");
				// Selecting a mode enables only that mode's option panel and re-checks whether
				// launching is possible; the same pair of calls is wired to the other two radio
				// buttons.
				m_rbVoilesdemariee.addActionListener((e) -> {
					disenableRadio(true);
					okToLaunch(0);
				});

				m_buttonGroup.add(m_rbVoilesdemariee);
				m_panel3.add(m_rbVoilesdemariee, "cell 0 0 2 1");

				m_paneloptions = new JPanel();

				m_panel3.add(m_paneloptions, "flowx,cell 1 1,growy");

				m_paneloptions.setLayout(new MigLayout("", "[138.00][82.00,grow][37.00]", "[][][][][]"));
				{
					m_cbFilterSkimPoints = new JCheckBox("Remove skim points");
					m_cbFilterSkimPoints.setSelected(true);
					m_paneloptions.add(m_cbFilterSkimPoints, "cell 0 0");
				}
				{ // Reference Distance
					m_lblDistance = new JLabel("Reference distance");
					m_paneloptions.add(m_lblDistance, "cell 0 1,alignx left");
				}
				{ // SpinnerRefDistance
					m_spinnerRefdistance = new JSpinner();
					// Reference distance is in metres, from 1 to 50.
					m_spinnerRefdistance.setModel(new SpinnerNumberModel(1, 1, 50, 1));
					m_spinnerRefdistance.setToolTipText("Limit dark intensity adjustment");
					m_paneloptions.add(m_spinnerRefdistance, "cell 1 1,growx");
				}
				{ // m_lblMm (m)
					m_lblMm = new JLabel("m");
					m_paneloptions.add(m_lblMm, "cell 2 1");

				}
				{ // Limite de la noirceur maximum, (Donc de combien on augmente l'intensité
					// max)
					m_lblLimiteNoireMax = new JLabel("Gap ");
					m_paneloptions.add(m_lblLimiteNoireMax, "cell 0 2");
				}
				{ // SpinnerGap
					m_spinnerGap = new JSpinner();
					m_spinnerGap.setToolTipText("Limit dark intensity adjustment");
					// The gap is entered in millimetres; processLocators divides it by 1000, so
					// the default 4 becomes 0.004 m.
					m_spinnerGap.setModel(new SpinnerNumberModel(4, 1, 50, 1));
					m_paneloptions.add(m_spinnerGap, "cell 1 2,growx");
				}
				{ // m_lblMm (mm)
					m_lblMm1 = new JLabel("mm");
					m_paneloptions.add(m_lblMm1, "cell 2 2");

				}
				{ // Coeff to apply to reference distance
					m_lblQuantitDePoints = new JLabel("Coefficient ");
					m_paneloptions.add(m_lblQuantitDePoints, "cell 0 3");
				}
				{ // m_spinnerCoef
					m_spinnerCoef = new JSpinner();
					m_paneloptions.add(m_spinnerCoef, "flowx,cell 1 3,growx");
					m_spinnerCoef.setModel(modelPointsRatio);
				}
			}
			{ // Map Cleaner
				m_panel4 = new JPanel();
				m_panel4.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				m_plFolder.add(m_panel4, "cell 0 1,grow");

				m_rbCleaner = new JRadioButton("Clean points from E57");

				m_rbCleaner.addActionListener((e) -> {
					disenableRadio(true);
					okToLaunch(0);
				});

				m_panel4.setLayout(new MigLayout("ins 0", "[239.00][][grow][]", "[23px][]"));
				m_buttonGroup.add(m_rbCleaner);
				m_panel4.add(m_rbCleaner, "cell 0 0,alignx left,aligny top");

				m_lblScrubberRoot = new JLabel("Scrubber root folder: ");

				m_panel4.add(m_lblScrubberRoot, "cell 1 0,alignx right");

				{
					m_tfE57rootFolder = new JTextField("");
					m_panel4.add(m_tfE57rootFolder, "flowx,cell 2 0,growx");
				}
				{
					m_btnBrowseScrubber = new JButton("Browse...");
					m_btnBrowseScrubber.addActionListener((e) -> {
						chooseScrubber();
					});
					m_tfE57rootFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
					// Editing the scrubber folder re-runs okToLaunch(0), which in cleaning mode
					// re-matches scrubbers and enables launch only when at least one matches.
					m_tfE57rootFolder.addKeyListener(new KeyAdapter() {
						@Override
						public void keyReleased(KeyEvent e) {
							okToLaunch(0);
						}
					});
					m_panel4.add(m_btnBrowseScrubber, "cell 3 0");
				}
				{
					m_lblBrushSize = new JLabel("      Brush radius: ");
					m_panel4.add(m_lblBrushSize, "flowx,cell 0 1,alignx center");
				}
				{
					JLabel lblSuffix = new JLabel("Suffix on scrubbers: ");
					m_panel4.add(lblSuffix, "cell 1 1,alignx right");
				}
				{
					// Scrubber files must be named locator name plus this suffix; see
					// checkLocatorsForDBClean.
					m_tfSuffix = new JTextField("_TRASH");
					m_panel4.add(m_tfSuffix, "flowx,cell 2 1,growx,alignx left");
					m_tfSuffix.setFont(new Font("Tahoma", Font.PLAIN, 10));
				}
				{
					m_cbOverwriteZZ2 = new JCheckBox("Overwrite Z/Z2 buffers");
					m_panel4.add(m_cbOverwriteZZ2, "flowx,cell 3 1");
					m_cbOverwriteZZ2.setSelected(true);
				}
				{
					m_spinnerBrushRadius = new JSpinner();
					// The radius is entered in millimetres; processLocators divides it by 1000
					// before passing it to the cleaning task.
					m_spinnerBrushRadius.setModel(new SpinnerNumberModel(1.0, 0.0, 20.0, 1.0));
					m_spinnerBrushRadius.setToolTipText("Set the scrub angle size in rad.");
					m_panel4.add(m_spinnerBrushRadius, "cell 0 1,alignx right");
				}
				{
					m_lblBrushRadius = new JLabel("mm");
					m_panel4.add(m_lblBrushRadius, "cell 0 1");
				}
			}
			{ // restore to no filter
				m_panel5 = new JPanel();
				m_panel5.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				m_plFolder.add(m_panel5, "cell 0 2,grow");

				m_rbRestoreInitialData = new JRadioButton("Restore data from backups");
				m_rbRestoreInitialData.addActionListener((e) -> {
					disenableRadio(true);
					okToLaunch(0);
				});

				m_panel5.setLayout(new MigLayout("ins 0", "[285px]", "[23px]"));
				m_buttonGroup.add(m_rbRestoreInitialData);
				m_panel5.add(m_rbRestoreInitialData, "cell 0 0,alignx left,aligny top");
			}
		}

		// LIGNE 3 --> processing
		{
			JPanel panel_processing = new JPanel();
			getContentPane().add(panel_processing, "cell 0 3,grow");
			panel_processing.setLayout(new MigLayout("", "[grow]", "[][20px:n]"));
			m_lblState = new JLabel("");
			panel_processing.add(m_lblState, "cell 0 0");
			m_progressBar = new JProgressBar();
			panel_processing.add(m_progressBar, "cell 0 1,grow");
		}

		// LIGNE 4 --> log window
		{
			m_panelLog = new JPanel();
			getContentPane().add(m_panelLog, "cell 0 4,grow");
			m_panelLog.setLayout(new MigLayout("ins 0", "[106px,grow]", "[93.00px,grow]"));
			m_textAreaLog = new JTextArea();
			m_textAreaLog.setFont(new Font("Monospaced", Font.PLAIN, 11));
			m_textAreaLog.setLineWrap(true);
			DefaultCaret caret = (DefaultCaret) m_textAreaLog.getCaret();
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

			m_scrollPane = new JScrollPane(m_textAreaLog);
			m_panelLog.add(m_scrollPane, "cell 0 0,grow");
		}

		// LIGNE 5 --> boutons
		{
			JPanel panel_buttons = new JPanel();
			getContentPane().add(panel_buttons, "cell 0 5,grow");
			panel_buttons.setLayout(new MigLayout("ins 0", "[grow]", "[46.00]"));

			m_btnClearText = new JButton("Clear text");
			m_btnClearText.addActionListener((e) -> {
				clearTextArea();
			});

			panel_buttons.add(m_btnClearText, "cell 0 0,alignx left,growy");

			m_btnLaunchProcess = new JButton("    Process locators    ");
			m_btnLaunchProcess.addActionListener((e) -> {
				// The filtered list is used only when the filter is ticked and validated (Validate
				// disabled); otherwise the full list found by the last search is processed.
				if (m_cbScanFilter.isSelected() && !m_btnScanFilterValidate.isEnabled()) {
					processLocators(m_filteredLocators);
				}
				else {
					processLocators(m_locatorsList);
				}
			});
			panel_buttons.add(m_btnLaunchProcess, "cell 1 0,alignx center,growy");

			m_btnQuitter = new JButton("Quit");
			// Ends the JVM directly, so queued pool tasks do not get to run.
			m_btnQuitter.addActionListener((e) -> {
				s_mainFrame.setVisible(false);
				s_mainFrame.dispose();
				System.exit(0);
			});
			panel_buttons.add(m_btnQuitter, "cell 2 0,alignx right, growy");
		}

		pack();
		setLocationRelativeTo(null);
		// The option panels stay disabled until a folder search has found locators.
		RvUtilComponent.setEnabledPropagate(m_plFolder, false, null);

		// Point filtering is the default mode; setSelected does not fire the action listener, so
		// its option panel is not enabled here.
		m_rbVoilesdemariee.setSelected(true);
		{
			m_panel = new JPanel();
			m_panel3.add(m_panel, "cell 2 1,grow");
			m_panel.setLayout(new MigLayout("", "[grow]", "[][]"));
			{
				m_cbFilterbyColor = new JCheckBox("Filter by color limits");
				m_panel.add(m_cbFilterbyColor, "cell 0 0");
			}
			{
				m_panel_1 = new JPanel();
				m_panel.add(m_panel_1, "cell 0 1,grow");
				m_panel_1.setLayout(new MigLayout("", "[grow][grow]", "[][]"));
				{
					m_label_1 = new JLabel("Lowest color value");
					m_panel_1.add(m_label_1, "cell 0 0");
				}
				{
					m_spinner_minColor = new JSpinner();
					m_panel_1.add(m_spinner_minColor, "cell 1 0,growx");
					// With "Filter by color limits" off, processLocators ignores both spinners and
					// uses the full range 0 to 255.
					m_spinner_minColor.setModel(new SpinnerNumberModel(0, 0, 255, 1));
				}
				{
					m_label_2 = new JLabel("Highest color value");
					m_panel_1.add(m_label_2, "cell 0 1");
				}
				{
					m_spinner_maxColor = new JSpinner();
					m_panel_1.add(m_spinner_maxColor, "cell 1 1,growx");
					m_spinner_maxColor.setModel(new SpinnerNumberModel(245, 0, 255, 1));
				}
			}
		}
		setVisible(true);
		// Runs a first search on the still-empty path field; new File("") is not a directory, so
		// the log shows "Invalid root folder".
		okToLaunch(1);
	}

	/**
	 * iMain 1 means the locator folder changed: it starts a new search, enables the option panels
	 * and the launch button at once, and leaves the final button state to doneSearchingFolders
	 * when the search ends. iMain 0 means the mode or the scrubber folder changed, and the
	 * selected mode decides.
	 */
	private void okToLaunch(int iMain) {
		boolean bAllow = false;
		if (m_bRunning) {
		}

		if (iMain == 0) {
			// In point-filtering mode the folder is searched again; searchLocatorsinFolder returns
			// true before the search ends, and doneSearchingFolders sets the real button state
			// later.
			if (m_rbVoilesdemariee.isSelected()) {
				bAllow = searchLocatorsinFolder();
			}
			else if (m_rbCleaner.isSelected()) {
				// Cleaning mode needs at least one locator with a matching scrubber; this matching
				// runs on the calling thread and logs every pairing.
				bAllow = checkLocatorsForDBClean() > 0;
			}
			else if (m_rbRestoreInitialData.isSelected()) {
				bAllow = true;
			}
			else {
				RvUtilComponent.setEnabledPropagate(m_plFolder, false, null);
			}
		}
		else {
			bAllow = true;
			searchLocatorsinFolder();
			RvUtilComponent.setEnabledPropagate(m_plFolder, bAllow, null);
			disenableRadio(bAllow);
		}
		m_btnLaunchProcess.setEnabled(bAllow);
	}

	/**
	 * Only the option panel of the selected mode is enabled; the restore panel has no options and
	 * is not touched here.
	 */
	private void disenableRadio(boolean bShowOverride) {
		RvUtilComponent.setEnabledPropagate(m_panel3, m_rbVoilesdemariee.isSelected() && bShowOverride, JRadioButton.class);
		RvUtilComponent.setEnabledPropagate(m_panel4, m_rbCleaner.isSelected() && bShowOverride, JRadioButton.class);
	}

	/**
	 * Disabling switches off the whole options area, while enabling also re-applies the per-mode
	 * rule from disenableRadio.
	 */
	private void disenablePanels(boolean bShow) {
		RvUtilComponent.setEnabledPropagate(m_plFolder, bShow, null);
		if (bShow) {
			disenableRadio(bShow);
		}
	}

	/**
	 * Called at the end of each background search. It publishes the found list, re-enables the
	 * input panel, and enables launch only when the list is not empty.
	 */
	private boolean doneSearchingFolders(ArrayList<RvLocator> loclist, File pathFile) {
		m_locatorsList = loclist;
		m_lastUsedFolder = pathFile;
		RvUtilComponent.setEnabledPropagate(m_panelInputFolder, true, null);
		m_btnLaunchProcess.setEnabled(!m_locatorsList.isEmpty());
		if (m_locatorsList.isEmpty()) {
			return false;
		}
		RvUtilComponent.setEnabledPropagate(m_plFolder, true, null);
		disenableRadio(true);
		// If a filter was already validated, it is re-applied to the new list, so
		// m_filteredLocators never refers to locators from an earlier folder.
		if (m_cbScanFilter.isSelected() && !m_btnScanFilterValidate.isEnabled()) {
			m_filteredLocators = getFilteredLocators(m_locatorsList, m_tfScanFilter.getText().toUpperCase());
		}
		return true;
	}

	/**
	 * Reads the path field on the calling thread and then scans the folder on a new thread, so the
	 * window stays responsive during the scan. The input panel is disabled for the whole scan.
	 */
	private boolean searchLocatorsinFolder() {
		String pathName = m_tfLocatorsFolder.getText();
		File folder = new File(pathName);
		ArrayList<RvLocator> locList = new ArrayList<>();
		m_lbLocatorList.setText(" (Searching for locators in the selected folder...) ");
		m_lbLocatorList.setFont(new Font("Tahoma", Font.BOLD, 12));
		m_lbLocatorList.setForeground(Color.ORANGE);
		RvUtilComponent.setEnabledPropagate(m_panelInputFolder, false, null);
		m_bRunning = true;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				boolean bValid = false;
				String out;
				Color col;
				// A missing path or a plain file gives "Invalid root folder"; a folder with no
				// locators gives "No locators found". Only a non-empty result enables the option
				// panels.
				if (folder.isDirectory()) {
					m_lastUsedFolder = folder;
					LocatorHelper.findLocators(folder, locList);
					if (!locList.isEmpty()) {
						out = String.valueOf(locList.size()) + " locator(s) found";
						col = new Color(0, 120, 0);
						bValid = true;
					}
					else {
						out = "No locators found";
						col = Color.RED;
					}
				}
				else {
					out = "Invalid root folder";
					col = Color.RED;
				}
				disenablePanels(bValid);

				displayText(out + " at '" + folder.toString() + "'");

				m_lbLocatorList.setText(out);
				m_lbLocatorList.setFont(new Font("Tahoma", Font.BOLD, 12));
				m_lbLocatorList.setForeground(col);
				m_bRunning = false;
				// Runs last, so the label and log are already updated when the list and the button
				// state are published.
				doneSearchingFolders(locList, folder);
			}
		};
		new Thread(r).start();

		// Always returns true at once, without waiting for the scan.
		return true;
	}

	/**
	 * Pairs each locator with at most one scrubber and each scrubber with at most one locator,
	 * logs the unmatched locators, and returns the number of pairs.
	 */
	private int checkLocatorsForDBClean() {
		if (m_locatorsList == null) {
			return 0;
		}
		int iFound = 0;
		String pathName = m_tfE57rootFolder.getText();
		ArrayList<File> scrubbers = new ArrayList<>();
		File pathFile = new File(pathName);
		displayText("\nSearching for scrubbers at " + pathFile + " that match locators at "
						+ m_tfLocatorsFolder.getText());
		findScrubbers(pathFile, scrubbers);
		// A working copy is used, so the locators still left after matching can be listed without
		// altering m_locatorsList.
		List<RvLocator> locators = new ArrayList<>(m_locatorsList);
		locs: for (RvLocator loc : m_locatorsList) {
			for (File scrubber : scrubbers) {
				String sName = FilenameUtils.getBaseName(scrubber.getName());
				// getBaseName drops the extension: locator "ST01" with suffix "_TRASH" matches
				// "ST01_TRASH.e57" but not "ST01.e57".
				if (sName.equals(loc.getName() + m_tfSuffix.getText())) { // only the first matching e57 is used
					displayText("  " + scrubber.getAbsolutePath() + " matched with " + loc.getPathLocFile());
					iFound++;
					locators.remove(loc);
					// The inner loop is left right after this removal, so its iterator is never
					// advanced over the changed list; removing the scrubber keeps it from matching
					// a second locator.
					scrubbers.remove(scrubber);
					continue locs;
				}
			}
		}
		displayText("Matched " + iFound + "/" + m_locatorsList.size() + " scrubber(s) to their locator(s):");
		for (RvLocator loc : locators) {
			displayText("  No scrubber found for locator " + loc.getName() + ".");
		}
		return iFound;
	}

	/**
	 * Keeps locators whose upper-cased name starts with strFilter; callers pass an upper-cased
	 * filter. A null list gives an empty result.
	 */
	private static List<RvLocator> getFilteredLocators(List<RvLocator> loclist, String strFilter) {
		List<RvLocator> filteredloc = new ArrayList<RvLocator>();
		if (loclist != null) {
			for (RvLocator loc : loclist) {
				String locprefix = loc.name().toUpperCase();
				if (locprefix.startsWith(strFilter)) {
					filteredloc.add(loc);
				}
			}
		}
		return filteredloc;
	}

	/**
	 * Only the first dropped item is used, and its path fills both the locator and the scrubber
	 * fields. The folder is searched again even if the item does not exist, and that search then
	 * reports an invalid root.
	 */
	private void manageDroppedFile(File[] files) {
		if (files.length > 0) {
			final File file = files[0];
			if (file.exists()) {
				String filename = file.getAbsolutePath();
				m_tfLocatorsFolder.setText(filename);
				m_tfE57rootFolder.setText(filename);
				disenablePanels(true);
			}
			okToLaunch(1);
		}
	}

	/**
	 * Opens the dialog in the last used folder. A chosen folder fills both path fields, and the
	 * search runs even when the dialog is cancelled.
	 */
	private void chooseFolder() {
		if (m_lastUsedFolder != null) {
			s_filechooser.setCurrentDirectory(m_lastUsedFolder);
		}
		s_filechooser.setDialogTitle("Select root folder for locators");
		s_filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		File choice = askFolder(s_filechooser);
		if (choice != null) {
			m_tfLocatorsFolder.setText(choice.getAbsolutePath());
			m_tfE57rootFolder.setText(choice.getAbsolutePath());
		}
		okToLaunch(1);
	}

	/**
	 * Sets only the scrubber field. Unlike chooseFolder it does not call okToLaunch, so the launch
	 * state is re-evaluated only on a later key release or mode change.
	 */
	private void chooseScrubber() {
		s_filechooser.setDialogTitle("Select root folder for scrubber files");
		s_filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		RvFileChooser.set_defaultFolder(new File(m_tfLocatorsFolder.getText()));

		File choice = askFolder(s_filechooser);
		if (choice != null) {
			m_tfE57rootFolder.setText(choice.getAbsolutePath());
		}
	}

	/**
	 * Returns null on cancel or on an empty selection. A typed name that does not exist falls back
	 * to its parent folder, for example a missing "D:/scans/new" gives "D:/scans".
	 */
	private File askFolder(RvFileChooser fileChooser) {
		File choice = null;
		final int v = fileChooser.showOpenDialog(s_mainFrame);
		s_mainFrame.requestFocus();
		switch (v) {
			case JFileChooser.APPROVE_OPTION:
				if (fileChooser.getSelectedFile() != null) {
					if (s_filechooser.getSelectedFile().exists()) {
						choice = fileChooser.getSelectedFile();
					}
					else {
						final File parentFile = new File(fileChooser.getSelectedFile().getParent());
						choice = parentFile;
					}
				}
				break;
			default:
				break;
		}

		return choice;
	}

	/**
	 * Walks the tree depth-first and collects every .e57 file. listFiles returns null for a path
	 * that is not a readable directory, and then nothing is added.
	 */
	private void findScrubbers(File folder, ArrayList<File> scrubbers) {
		final File[] files = folder.listFiles(scrubberFilter);
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory()) {
					// Folders whose name contains "PanosUHD" and everything below them are
					// skipped.
					if (!file.getName().contains("PanosUHD")) {
						findScrubbers(file, scrubbers);
					}
				}
				else {
					final File scrubber = file;
					scrubbers.add(scrubber);
				}
			}
			return;
		}
	}

	/**
	 * Runs the selected job on a new thread. That thread submits one task per locator to the
	 * single-thread pool, then blocks in waitForAllFutures and re-enables the launch button when
	 * every task has finished.
	 */
	private void processLocators(List<RvLocator> locatorsToProcess) {
		m_btnLaunchProcess.setEnabled(false);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int minCint = 0;
				int maxCint = 255;
				// The spinners are read only when the color filter is ticked; the values are
				// copied into effectively-final locals so the task lambdas can capture them.
				if (m_cbFilterbyColor.isSelected()) {
					minCint = (Integer) m_spinner_minColor.getValue();
					maxCint = (Integer) m_spinner_maxColor.getValue();
				}
				int minColor = minCint;
				int maxColor = maxCint;

				m_bRunning = true;

				Future<Boolean> future;
				clearTextArea();
				m_progressBar.setValue(0);

				List<Future<Boolean>> futures = new ArrayList<>();

				m_lblState.setText("generating... (0/" + locatorsToProcess.size() + ")");
				// Counts every locator passed in, including those later skipped, which
				// waitForAllFutures therefore reports as done from the start.
				m_sizeBefore = locatorsToProcess.size();

				for (RvLocator loc : locatorsToProcess) {
					future = null;

					// The mode and all option values are read again for each locator, while the
					// loop runs.
					if (m_rbVoilesdemariee.isSelected()) {
						float refDistance = Float.parseFloat(m_spinnerRefdistance.getValue().toString());
						float gapAtRefDistanceInMeters = Float.parseFloat(m_spinnerGap.getValue().toString()) / 1000f;
						float distanceCoef = Float.parseFloat(m_spinnerCoef.getValue().toString());
						future = fixedPool.submit(() -> loc
							.filtrerPointsRasantsOuLimiteCouleur(m_cbFilterSkimPoints.isSelected(), refDistance,
									gapAtRefDistanceInMeters, distanceCoef, callbackTextOut,
									RvDepthBuffer.defaultDepthBufferFormat, minColor, maxColor));
					}
					else if (m_rbCleaner.isSelected()) {
						// CHECK ZZ2
						if (!m_cbOverwriteZZ2.isSelected() && LocatorHelper.checkZZ2Exist(loc)) {
							callbackTextOut.accept("Skipping locator " + loc.getName()
													+ ", its Z and Z2 buffers already exist.");
							// A skipped locator gets no future and is never counted as failed.
							continue;
						}

						// 0 = no backup, 1 = back up the scans, 2 = back up and overwrite existing
						// backups.
						int iBackup = m_cbBackupScans.isSelected()
										? m_cbOverwriteBackups.isSelected() ? 2
																			: 1
										: 0;
						// For example, 1.0 mm becomes 0.001 and is passed on as a float.
						double fBrushRadius = (double) m_spinnerBrushRadius.getValue() / 1000;

						final File pathFile = new File(m_tfE57rootFolder.getText());
						final RvPanoResourcePack packPano = loc.getPack();
						// Locators without a panoramic resource pack are only logged, so no task
						// is submitted for them.
						if (packPano == null) {
							Rvlog.logger.error("Only supports pano!");
						}
						else {
							future = fixedPool.submit(() -> packPano.overwriteImageQuality(pathFile.toPath(),
									m_tfSuffix.getText(), callbackTextOut, iBackup, (float) fBrushRadius));
						}
					}
					else if (m_rbRestoreInitialData.isSelected()) {
						// The restore task runs the static resetImagesToNoFilter below, one
						// locator at a time.
						future = fixedPool.submit(() -> resetImagesToNoFilter(loc, callbackTextOut));
					}

					// Every submitted task enters the wait list, so its result is read there.
					if (future != null) {
						futures.add(future);
					}
				}

				waitForAllFutures(futures);

				// Runs only after waitForAllFutures has drained the list.
				m_btnLaunchProcess.setEnabled(true);
			}

		};
		new Thread(r).start();
	}

	private void clearTextArea() {
		m_textAreaLog.setText(null);
	}

	/**
	 * Polls every 500 ms on the calling thread. Each pass removes finished futures, counts failed
	 * ones, and shows progress as done = m_sizeBefore minus the futures still pending. The loop
	 * body runs at least once, even for an empty list.
	 */
	private void waitForAllFutures(List<Future<Boolean>> futures) {
		final int[] failures = { 0 };
		do {
			// futureSucceeded is called only on futures that are already done, so its get()
			// returns without blocking.
			futures.removeIf(fut -> {
				if (!fut.isDone()) {
					return false;
				}
				if (!futureSucceeded(fut)) {
					failures[0]++;
				}
				return true;
			});

			// For example, 8 locators with 3 futures pending give done = 5 and val = 62. With
			// m_sizeBefore 0, 0/0 is NaN, the cast gives 0, and no completion message is printed.
			final int done = m_sizeBefore - futures.size();
			final int val = (int) (done * 100f / m_sizeBefore);
			m_lblState.setText(String.format("done %d of %d", done, m_sizeBefore));
			m_progressBar.setValue(val);

			// val reaches 100 only when no future is left, so the summary is printed once, on the
			// last pass.
			if (val >= 100) {
				if (failures[0] == 0) {
					displayText("Data processing complete.");
				}
				else {
					displayText("Data processing complete, " + failures[0] + " locator(s) failed.");
				}
			}

			try {
				Thread.sleep(500);
			}
			catch (InterruptedException ex) {
				Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
				Thread.currentThread().interrupt();
				displayText("ERROR: Process was interrupted.");
			}
		} while (!futures.isEmpty());
		// The bar is set to 100 again after the loop, which also covers the case where
		// m_sizeBefore was 0.
		m_progressBar.setValue(100);
		m_bRunning = false;
	}

	/**
	 * A result of FALSE or null counts as a failure, as does an exception thrown by the task,
	 * which is logged.
	 */
	private static boolean futureSucceeded(Future<Boolean> fut) {
		try {
			return Boolean.TRUE.equals(fut.get());
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
		catch (ExecutionException | RuntimeException ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
	}

	/**
	 * Puts back the "_NOF" files saved before filtering: for each group the current file is
	 * deleted and its "_NOF" copy renamed into place. Missing reduced-size copies are rebuilt from
	 * the restored full-size image. Nothing happens unless the high-resolution depth "_NOF" file
	 * exists; that case returns true. Any exception returns false.
	 */
	public static boolean resetImagesToNoFilter(@NotNull RvLocator locator, Consumer<String> textAreaLog) {
		long starttime = Calendar.getInstance().getTimeInMillis();
		boolean bSuccess = true;
		final PanoLocParams params = locator.getParams();
		final RvPanoResourcePack packPano = locator.getPack();
		if (packPano == null) {
			Rvlog.logger.error("Invalid resource pack for locator " + locator.name());
			return false;
		}
		String imgDir = params.getImageDirectory();
		Path filename = locator.getPathLocFile();
		// Image folder relative to the locator file; used only as the output folder for
		// regenerated Z mask images.
		Path directory = filename.getParent().resolve(imgDir);
		String imageSlicePrefix = params.getImageSlicePrefix();

		final String station = locator.name();
		try {
			RvDepthBuffer.DepthBufferVersion depthBufferFormatPrevious = params.getDepthBufferFormatPrevious();
			// A locator with no recorded previous format is rebuilt and re-tagged as UNDEFINED.
			if (depthBufferFormatPrevious == null) {
				depthBufferFormatPrevious = RvDepthBuffer.DepthBufferVersion.UNDEFINED;
			}
			// Filtered file -> Restored
			String sName = params.generateImageFileName(LocImageType.HIGH_RES_DEPTH, "_NOF", ImageFileExt.PNG);
			// The "_NOF" names are resolved against the pack folder, which is also where the
			// current files are looked up.
			final Path parent = packPano.getPath();

			final File depthFileNOF = parent.resolve(sName).toFile();
			final File depthFile = packPano.getExistingImagePath(LocImageType.HIGH_RES_DEPTH).toFile();
			if (depthFileNOF.exists()) {
				/*
				 * If filtered exists if there is also another, original, then the original is
				 * deleted
				 */
				if (depthFileNOF.exists() && depthFile.exists()) {
					// The current file is removed first so that the rename does not collide with
					// an existing target.
					Files.delete(depthFile.toPath());
				}
				// Filtered can be restored instead...
				boolean bResult = depthFileNOF.renameTo(depthFile);

				sName = params.generateImageFileName(LocImageType.Z_RES_DEPTH, "_NOF", ImageFileExt.PNG);
				final File fileDepthZNOF = parent.resolve(sName).toFile();
				final File filedepthZ = packPano.getExistingImagePath(LocImageType.Z_RES_DEPTH).toFile();
				if (fileDepthZNOF.exists() && filedepthZ.exists()) {
					Files.delete(filedepthZ.toPath());
				}
				if (fileDepthZNOF.exists()) {

					// The Z2 copy is restored only inside this branch, that is, only when a Z
					// "_NOF" copy was found.
					bResult = fileDepthZNOF.renameTo(filedepthZ);

					sName = params.generateImageFileName(LocImageType.Z2_RES_DEPTH, "_NOF", ImageFileExt.PNG);
					final File fileDepthZ2NOF = parent.resolve(sName).toFile();
					final File fileDepthZ2 = packPano.getExistingImagePath(LocImageType.Z2_RES_DEPTH).toFile();
					if (fileDepthZ2NOF.exists() && fileDepthZ2.exists()) {
						Files.delete(fileDepthZ2.toPath());
					}
					if (fileDepthZ2NOF.exists()) {
						bResult = fileDepthZ2NOF.renameTo(fileDepthZ2);
					}
				}
				else {
					// MUST RECALCULATE...
					final BufferedImage imgDepth = ImageIO.read(depthFile);
					// Without a saved Z copy, the reduced depth buffers are recomputed from the
					// depth image just restored, decoded with the previous format.
					final RvDepthBufferPano db = RvDepthBufferPano.create(imgDepth, depthBufferFormatPrevious);
					final Path path = packPano.getDepthBufferPath(null, RvLocator.ImageFormat.DEPTH, CanvasDimensions.ORIG);
					RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db, path);
				}

				// Filtered mask file -> Restored
				sName = params.generateImageFileName(LocImageType.HIGH_RES_BW_MASK, "_NOF", ImageFileExt.JPG);
				// The grey-scale mask is handled only when its own "_NOF" copy exists; its Z copy
				// is then renamed or, if missing, regenerated.
				final File fileBWMaskNOF = parent.resolve(sName).toFile();
				final File fileBWMask = packPano.getExistingImagePath(LocImageType.HIGH_RES_BW_MASK).toFile();
				if (fileBWMaskNOF.exists() && fileBWMask.exists()) {
					Files.delete(fileBWMask.toPath());
				}
				if (fileBWMaskNOF.exists()) {
					// If filtered exists if there is also another, original, then the original is
					// deleted
					// Filtered can be restored instead...
					bResult = fileBWMaskNOF.renameTo(fileBWMask);

					sName = params.generateImageFileName(LocImageType.Z_RES_BW_MASK, "_NOF", ImageFileExt.JPG);
					final File BWMaskfileZ_NOF = parent.resolve(sName).toFile();
					final File BWMaskfileZ = packPano.getExistingImagePath(LocImageType.Z_RES_BW_MASK).toFile();

					if (BWMaskfileZ_NOF.exists() && BWMaskfileZ.exists()) {
						Files.delete(BWMaskfileZ.toPath());
					}

					if (BWMaskfileZ_NOF.exists()) {
						bResult = BWMaskfileZ_NOF.renameTo(BWMaskfileZ);
					}
					else {
						// MUST RECALCULATE...
						final BufferedImage BWMaskBuffer = ImageIO.read(fileBWMask);

						// Regenerates the Z mask from the restored full-size mask, under the slice
						// prefix plus "_G_MSK".
						RvUtilImage
							.createPanoramicImage_Z(BWMaskBuffer, directory, imageSlicePrefix + "_G_MSK", 0);
					}
				}

				// Filtered color mask file -> Restored
				sName = params.generateImageFileName(LocImageType.HIGH_RES_COLOR_MASK, "_NOF", ImageFileExt.JPG);
				// The color mask follows the same steps as the grey-scale mask, with the "_C_MSK"
				// prefix when regenerating.
				final File fileColMaskNOF = parent.resolve(sName).toFile();
				final File fileColMask = packPano.getExistingImagePath(LocImageType.HIGH_RES_COLOR_MASK).toFile();
				if (fileColMaskNOF.exists() && fileColMask.exists()) {
					Files.delete(fileColMask.toPath());
				}
				if (fileColMaskNOF.exists()) {
					// If filtered exists if there is also another, original, then the original is
					// deleted
					// Filtered can be restored instead...
					bResult = fileColMaskNOF.renameTo(fileColMask);

					sName = params.generateImageFileName(LocImageType.Z_RES_COLOR_MASK, "_NOF", ImageFileExt.JPG);
					final File ColMaskfileZ_NOF = parent.resolve(sName).toFile();
					final File ColMaskfileZ = packPano.getExistingImagePath(LocImageType.Z_RES_COLOR_MASK).toFile();

					if (ColMaskfileZ_NOF.exists() && ColMaskfileZ.exists()) {
						Files.delete(ColMaskfileZ.toPath());
					}

					if (ColMaskfileZ_NOF.exists()) {
						bResult = ColMaskfileZ_NOF.renameTo(ColMaskfileZ);
					}
					else {
						// MUST RECALCULATE...
						final BufferedImage ColMaskBuffer = ImageIO.read(fileColMask);

						RvUtilImage
							.createPanoramicImage_Z(ColMaskBuffer, directory, imageSlicePrefix + "_C_MSK", 0);
					}
				}

				// The two format tags are swapped, so the current format becomes "previous" and
				// the previous format becomes current again. The skim-filter tag is reset to NONE.
				locator.Update_Locator_Tag("PREVIOUSDEPTHBUFFERFORMAT", params.getDepthBufferFormat().toString());
				locator.Update_Locator_Tag("DEPTHBUFFERFORMAT", depthBufferFormatPrevious.toString());
				locator.Update_Locator_Tag("FILTERED_SKIM", "NONE");
				String dstr = station + " initialized to No Filter in " + RvUtilDate.getTimeSpan_seconds(starttime)
								+ " ";
				Rvlog.logger.debug(dstr);
				if (textAreaLog != null) {
					textAreaLog.accept(dstr);
				}
			}
			else {
				// Nothing was saved before filtering, so the locator is left as it is and counts
				// as a success.
				String dstr = station + " no need to initialize locator to No Filter";
				Rvlog.logger.debug(dstr);
				if (textAreaLog != null) {
					textAreaLog.accept(dstr);
				}
			}
		}
		catch (Exception e) {
			// Any failure, including a delete or a read error midway, stops the restore of this
			// locator, so earlier steps stay applied.
			Rvlog.logger.error("error reseting filtering for " + station + " : ");
			Rvlog.logger.error(e.getStackTrace());
			bSuccess = false;
		}
		return bSuccess;
	}

	/**
	 * Falls back to the logger when the log area does not exist yet; worker threads also call this
	 * through callbackTextOut.
	 */
	void displayText(String text) {
		if (m_textAreaLog != null) {
			m_textAreaLog.append(text + "\n");
			m_textAreaLog.repaint();
		}
		else {
			Rvlog.logger.info(text);
		}
	}

	/**
	 * Builds the frame, which is already visible and has run its first search, and then switches
	 * to dispose-on-close so the pool can be shut down. The chooser is created last, so the Browse
	 * buttons work only after this returns.
	 */
	public static void main(String[] args) {
		s_mainFrame = new MySurvey_LocatorCleaner();
		s_mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		s_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Lets the pool thread end once queued tasks finish; shutdown does not cancel
				// them.
				fixedPool.shutdown();
			}
		});
		s_mainFrame.setVisible(true);
		s_filechooser = new RvFileChooser();
	}
}
