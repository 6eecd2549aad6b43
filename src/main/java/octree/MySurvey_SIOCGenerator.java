/*
 * Swing front end that builds a point-cloud octree from a folder of scan locators, or from the E57
 * files found there when no locator exists. It first writes a "flat" octree into a temporary
 * folder, then optionally concatenates it into a final folder. Choosing an input path starts a
 * background search whose results fill the statistics labels, estimate the disk space each output
 * needs, and choose between the locator and E57 branches. The launch button stays disabled until
 * the input flag and both output-space flags hold. Launching runs setup, builds
 * SpatialIndexingParams for the branch, wraps a serializer in a creation work order, and
 * createThenConcat chains the asynchronous flat build with the concatenation while a scheduled
 * task polls progress.
 */
package octree;

import algo.octree.RvModel3DOctree;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.site.RvSiteStructure;

import converter.MySurveyImportParameters;

import io.RVIO;
import io.files.E57Reader;
import io.files.RvImportOperation;
import io.octree.RvBiProgressReporter;
import io.octree.RvPointCloudIndexingOctree;
import io.util.RvUtilFormat;
import io.workorder.MachineGunByteWorker;
import io.workorder.RvOctreeConcatWorkOrder;
import io.workorder.RvOctreeCreationWorkOrder;
import io.workorder.SourceType;
import io.workorder.WriteJob;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import license.MySurveyLicenceUtility;

import net.miginfocom.swing.MigLayout;

import object.obj3d.volumes.RvGenericBoxItem;

import org.apache.commons.io.FilenameUtils;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.RvLocatorHelper;

import preferences.Translation;

import resource.ResourceManager;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tuples.Points;

import util.RvMutable;
import util.RvUtilFile;
import util.Rv_DefaultColors;
import util.browser.JFXFileChooser;
import util.components.FileDrop;
import util.components.RvComponentsFB;
import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilParsing;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * Application creating the SIOC point cloud from a folder of locators or E57 files
 */
public class MySurvey_SIOCGenerator extends JFrame {

	private static final long serialVersionUID = 1L;

	public static final String ICONS_MENUS_PATH = "icons/msimport/"; //$NON-NLS-N$

	/** enable E57 import */
	private static final boolean EnableE57Import = true;

	// main Form
	private static MySurvey_SIOCGenerator s_mainFrame;
	
	// searchedfiles
	private SearchedFiles m_searchedLocatorsList = null;
	
	/**
	 * defaultFont is used for the path and name text fields, boldFont for the option spinners and
	 * their units, and bigboldFont for status and disk-space labels, so recoloured warnings stand
	 * out from ordinary text.
	 */
	private static final Font defaultFont = new Font("Tahoma", Font.PLAIN, 10); //$NON-NLS-1$
	private static final Font boldFont = new Font("Tahoma", Font.BOLD, 11); //$NON-NLS-1$
	private static final Font bigboldFont = new Font("Tahoma", Font.BOLD, 12); //$NON-NLS-1$

	/**
	 * In the E57 branch the flat id list is written under this name instead of locatorIds.txt;
	 * createThenConcat still copies it into the concat folder as locatorIds.txt, whichever name
	 * the flat file has.
	 */
	private static final String e57IdFileName = "sourceE57Ids.txt"; //$NON-NLS-1$

	/**
	 * These folder names are appended to a chosen or dropped output folder, and checkPath strips
	 * them again, so disk space is measured on an existing parent folder rather than on a
	 * subfolder that may not exist yet.
	 */
	static final String OUTPUT_FLAT_DEFAULTFOLDERNAME = "SIOC_FLAT";  //$NON-NLS-1$
	static final String OUTPUT_CONCAT_DEFAULTFOLDERNAME = "SIOC";  //$NON-NLS-1$

	// UI
	private JButton m_btn_BrowseInputPath;
	private JButton m_btn_launchProcess;
	private JButton m_btn_Quitter;

	private RvProgressBar m_progressBar_LocatorReading;
	private RvProgressBar m_progressBar_NodeWriting;
	private RvProgressBar m_progressBar_Flat;
	private RvProgressBar m_progressBar_Concat;
	private RvProgressBar m_progressBar_Global;

	private JTextField m_tf_locatorsFolder;

	private JPanel m_panel_Options;

	private JLabel m_lb_LocatorList;

	private JScrollPane m_scrollPane;

	private RvComponentsFB.MyTextArea m_textAreaLog;
	private JPanel m_panelLog;

	private JPanel m_panel_inputFolder;

	private JLabel m_lb_FlatProgress;
	private JLabel m_lb_ConcatProgress;
	private JLabel m_lb_GlobalProgress;

	private JSpinner m_spinner_maxDistanceInLocator;
	private JLabel m_lb_unitDistMax;
	private JCheckBox m_cb_ExcludeAlreadyIndexedLocators;

	private JSpinner m_spinner_Xmin;
	private JSpinner m_spinner_Ymin;
	private JSpinner m_spinner_Zmin;
	private JSpinner m_spinner_Xmax;
	private JSpinner m_spinner_Ymax;
	private JSpinner m_spinner_Zmax;
	private JCheckBox m_cb_borderlocatorsMaxDistance;
	private JSpinner m_spinner_maxDistanceOnBorder;

	private JPanel m_panel_locatorBounding;
	private JTextField m_tf_outputPathFlat;
	private JLabel m_lb_OutFolder;
	private JLabel m_lb_availableSpace;
	private JLabel m_lb_requiredSpace;
	private JButton m_btn_BrowseOutputPath;

	private JTextField m_tf_outputPathConcat;

	private JLabel m_lb_availableSpaceConcat;
	private JLabel m_lb_requiredSpaceConcat;
	private JButton m_btnBrowseOutputPathConcat;

	private JPanel m_panelInputFolderStatistics;
	private RvProgressBar m_inputFolderProgressBar;

	private RvComponentsFB.StatisticLabel m_lb_statLocatorsTotal;
	private RvComponentsFB.StatisticLabel m_lb_StatLocatorsDuplicateId;
	private RvComponentsFB.StatisticLabel m_lb_StatLocatorsGeoreferenced;
	private RvComponentsFB.StatisticLabel m_lb_StatLocatorsNotIndexed;
	private RvComponentsFB.StatisticLabel m_lb_StatLocatorswithColor;
	private RvComponentsFB.StatisticLabel m_lb_StatLocatorsDEPTHBuffers;
	private RvComponentsFB.StatisticLabel m_lb_statLocatorsInvalid;

	private JCheckBox m_cb_computeLocatorIds;

	/**
	 * canLaunch requires all three flags; the input flag comes from checkInputPath and the search
	 * worker, and the two output flags are recomputed by checkPath whenever a path field changes
	 * or the required space is updated.
	 */
	private boolean m_inputPathisOk = false;
	private boolean m_outputPathFlatisOK = false;
	private boolean m_outputPathConcatIsOk = false;
	/**
	 * Required byte counts are zero until the search worker sums the locators' depth-buffer sizes;
	 * until then any existing output disk passes the space check.
	 */
	private long m_outputPathFlatRequiredSpace = 0;
	private long m_outputPathConcatRequiredSpace = 0;
	/**
	 * The required space for each output is the summed depth-buffer size times its ratio; for
	 * example 10 GB of depth files requires 30 GB for the flat folder and 18 GB for the concat
	 * folder.
	 */
	private float m_ratioDepthSizeFlat = 3.0f;  // coefficient multiplicateur pour tenir compte de la taille des differents fichiers + split 
	private float m_ratioDepthSizeConcat = 1.8f; // Pas d'ecart -> surestime pour etre certain de ne pa s > 100% (et parfois creusera ) 
	/**
	 * Set while a search or an octree run is active; the launch button ignores clicks while it is
	 * true, and closeDialog asks for confirmation before exiting.
	 */
	private boolean m_workInProgress = false;

	/**
	 * Set by the first call to workInProgress and never cleared here, so from then on
	 * updateAllCheckBoxes keeps the decimation spinner and its unit disabled.
	 */
	private boolean m_bLaunched = false;
	/**
	 * Written twice: first by the search worker (next free locator id minus one), then by the
	 * value writeLocatorIds returns at launch; it sizes the station-id field of the record format
	 * and must fit in a short.
	 */
	private short m_iMaxStationID;
	private JToggleButton m_btnVerfboseLogs;
	private JCheckBox m_checkBoxNormals;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton m_rdbtnIntensity;

	private JRadioButton m_radioIRGB;
	private JRadioButton m_radioRGB;
	private JCheckBox m_checkBoxQuality;
	private JCheckBox m_checkBoxConcentric;
	private JLabel lblPrecision;
	private JLabel lblMaxFileSize;

	private RvComponentsFB.StatisticLabel m_lb_StatLocators_DuplicateNames;

	private JSpinner spinner_LocatorDecimation;
	private JLabel lb_unitDecimation;
	private JCheckBox cb_decimateLocator;
	private JCheckBox cb_MaxDistanceInLocator;

	private JPanel m_panelParams;
	private JPanel panel_Outfolder;
	private JPanel panel_OutfolderConcat;

	private JCheckBox cb_ConcatCloud;
	private JTextField m_tfCurrentReadingLocatorName;
	private JTextField m_tfCurrentWritingLocatorName;

	// reports
	private RvOctreeCreationWorkOrder m_workOrder;

	private RvOctreeConcatWorkOrder m_concatWorkOrder;

	private TimePanel m_PanelTimeElapsed;

	private OctreeSupervisionDialog m_supervisionIhm;

	private TimePanel m_PanelTimeRemaining;

	private JLabel m_lblAttention; // Warning 

	private JPanel panel;

	private JToggleButton m_btn_supervision;

	private JToggleButton m_btn_lockLogs;

	private Color m_defaultButtonColor;

	private JSpinner m_spinnerPrecision;

	private JSpinner m_spinnerFileSizeLimit;

	private JLabel m_lbUnitPrecision;

	private JLabel m_lbUnitFileSize;
	/**
	 * 2^20 bytes; the file-size spinner's maximum of 2048 MB converts to 2147483648 bytes, which
	 * is exactly the cap applied in both parameter builders.
	 */
	private static final long BYTES_PER_MB = 1048576L;
	private JCheckBox cb_LocatorPrefixDoubleMaxDistance;
	private JTextField tf_prefixLocatorDoubleDistance;

	private JComboBox<String> m_combogridSize;

	/**
	 * True only when the search found no locator but at least one E57 file; checkInputPath resets
	 * it on every path change.
	 */
	private boolean m_bImportE57;

	private List<File> m_searchedE57List;

	/**
	 * False when an output folder was passed on the command line; the concat checkbox, field and
	 * browse button are then locked and updateConcatState treats the concat path as valid.
	 */
	private boolean m_enableEditOutputPath = true;

	private static final MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();

	private Path m_projectRootFolder;
	private Path m_flatIndexFolderPath;
	private Path m_concatIndexFolderPath;

	/**
	 * The two reporters are rebuilt by setup on each launch and passed to the work orders; they
	 * must exist before any step message is sent.
	 */
	private Consumer<Float> m_progressConcatReporter;
	private Consumer<String> m_stepReport;
	/**
	 * Values in metres and bytes derived by setup from the option spinners, which show millimetres
	 * and megabytes.
	 */
	private float m_limitGranularity;
	private float m_fPosPrecision;
	private long m_iMaxFileSize;

	@NotNull
	private SpatialIndexingParams m_params;

	/**
	 * Id list file written into the flat folder at launch and copied into the concat folder once
	 * the flat build succeeds.
	 */
	private File m_locatoriDlistFileNameFlat;

	private int m_maxDistance;

	private String m_prefixLocatorDoubleDistance;

	private List<RvLocator> m_filteredLocators;

	/**
	 * Handle of the periodic progress task; createThenConcat cancels it when the run ends or
	 * fails.
	 */
	private ScheduledFuture<?> m_reportLoop;

	private RvBiProgressReporter m_progressReporter;
	private JCheckBox m_cb_UseBoundingBoxSetting;
	/**
	 * Open E57 readers created while computing the bounding box and later passed as the E57 source
	 * list of the flat parameters.
	 */
	private List<E57Reader> m_E57listToProcess;
	private JPanel m_panel_locatorsInfos;

	/**
	 * return the work order for creation
	 * 
	 * @return
	 */
	public RvOctreeCreationWorkOrder getOctreeCreationWorkOrder() {
		return m_workOrder;
	}

	public JToggleButton get_btn_supervision() {
		return m_btn_supervision;
	}

	/**
	 * Create the application.
	 * @param params 
	 */
	public MySurvey_SIOCGenerator(Map<MySurveyImportParameters, String> params) {
		// All setup happens in initialize, so when the constructor returns the frame is fully
		// built, or the process has already exited for lack of a license.
		initialize(params);
	}

	/**
	 * initialize controler / parameters / UI
	 * 
	 * @param params
	 */
	private void initialize(Map<MySurveyImportParameters, String> params) {
		// Logging goes to a "logs" folder under the working directory, and configuration paths and
		// translations are initialised before the license check reads the configuration.
		final Path currentFolder = Paths.get(System.getProperty("user.dir"), "logs"); //$NON-NLS-1$ //$NON-NLS-2$
		Rvlog.initialize(currentFolder, "SIOCGen_"); //$NON-NLS-1$
		mySurveyConfig.initialize_ApplicationPaths(MySurvey_SIOCGenerator.class);
		preferences.Translation.init();

		// Without the scan-creator feature the user sees a warning and the JVM exits with status
		// 0, so no window is built.
		if (!MySurveyLicenceUtility.featureAllowedbyLicense(mySurveyConfig, Feature.MSCREATOR_SCAN)) {
			JOptionPane.showMessageDialog(this,
					"Vous ne disposez pas de licence valide,\nle programme ne peut être exécuté.\n", //$NON-NLS-1$
					"MySurvey-SIOCGenerator - erreur de licence", //$NON-NLS-1$
					JOptionPane.WARNING_MESSAGE);
			System.exit(0);
		}

		initializeGUI(params);
	}

	/**
	 * Initialize the contents of the frame.
	 * 
	 * @param params parameters passes to application
	 */
	private void initializeGUI(Map<MySurveyImportParameters, String> params) {

		String inputFolder = null;
		String outputFolder = null;

		// Only the input and output folder keys are used; other keys are ignored, and a missing
		// key leaves its folder null.
		for (var entry : params.entrySet()) {
			switch (entry.getKey()) {
				case FOLDER_INPUT_PATH:
					inputFolder = entry.getValue();
					break;
				case FOLDER_OUTPUT_PATH:
					outputFolder = entry.getValue();
					break;
				default:
			}
		}
 
		// Supplying an output folder on the command line locks the concat destination; with no
		// output argument both destinations stay editable.
		m_enableEditOutputPath = (RvUtil.isNullOrEmpty(outputFolder));

		// The initial font highlighting and enabling run once the window opens, after every panel
		// and button created below exists.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				updateAllComponents(getContentPane());
				setEnabledPropagateCheckTip(m_panel_locatorBounding, m_cb_borderlocatorsMaxDistance.isSelected());
				setEnabledPropagateCheckTip(m_panel_Options, m_inputPathisOk);
			}

			@Override
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});

		 
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(MySurvey_SIOCGenerator.class.getResource("/IO/import_cloud.png"))); //$NON-NLS-1$
		setTitle("MySurvey - Création du nuage de points (SIOC MSO) - (03/02/2025)"); //$NON-NLS-1$
		// Closing the window does nothing by itself; windowClosing routes it through closeDialog,
		// which may ask for confirmation.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new MigLayout("hidemode 3", "[][grow][300px:n]", "[][][grow][34.00]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The panels are built before checkInputPath and updaterequiredSpace run, because those
		// checks use the options panel, the progress bars and the launch button created by the
		// later calls.
		initializeInputPanel(inputFolder);

		initializePointCloudParamPanel(outputFolder);

		// logs
		m_panelLog = new JPanel();
		getContentPane().add(m_panelLog, "cell 0 2 2 1,grow");
		m_panelLog.setLayout(new MigLayout("ins 0", "[grow]", "[93.00px,grow]")); //$NON-NLS-1$ //$NON-NLS-2$

		m_textAreaLog = new RvComponentsFB.MyTextArea();
		m_textAreaLog.setFont(new Font("Monospaced", Font.PLAIN, 11)); //$NON-NLS-1$
		m_textAreaLog.setLineWrap(true);
		m_scrollPane = new JScrollPane(m_textAreaLog);

		m_panelLog.add(m_scrollPane, "cell 0 0,grow"); //$NON-NLS-1$

		initializeProgressingPanel();
		initializeBottomButtons();

		// The search bar stays hidden until the search worker's first published chunk makes it
		// visible and indeterminate.
		m_inputFolderProgressBar.setVisible(false);

		// The geographic-limits checkbox starts unchecked, so the bounds panel starts disabled.
		setEnabledPropagateCheckTip(m_panel_locatorBounding, m_cb_UseBoundingBoxSetting.isSelected());
		
		// The input field receives its command-line text before its document listener is attached,
		// so no edit event fires and the search has to be started explicitly here.
		if (!RvUtil.isNullOrEmpty(inputFolder)) {
			checkInputPath();
		}
		// Likewise, a command-line output folder is set before any listener exists, so the
		// disk-space labels and flags are computed here once.
		if (!RvUtil.isNullOrEmpty(outputFolder)) {
			updaterequiredSpace();
		}
	}

	/**
	 * Builds the output-folder rows (flat and concat), then the options and geographic sub-panels;
	 * dropping a folder on the panel fills both output paths.
	 */
	private void initializePointCloudParamPanel(String outputFolder) {
		m_panel_Options = new JPanel();

		JLabel lb_OutputOptionsTitle = new JLabel("Paramètres du nuage de points"); //$NON-NLS-1$
		lb_OutputOptionsTitle.setOpaque(true);
		lb_OutputOptionsTitle.setFont(lb_OutputOptionsTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC));
		TitleBorderComponent titleborder2 = new TitleBorderComponent(lb_OutputOptionsTitle, m_panel_Options,
				BorderFactory.createEtchedBorder());
		m_panel_Options.setBorder(titleborder2);

		new FileDrop( m_panel_Options
				, RvUtilComponent.createTitledColorBorder(Color.BLUE, lb_OutputOptionsTitle.getText())
				, true
				, files -> { manageDroppedOutputPath(files); }); //$NON-NLS-1$

		getContentPane().add(m_panel_Options, "cell 0 1 3 1,grow"); //$NON-NLS-1$
		m_panel_Options.setLayout(new MigLayout("", "[250px:n][grow][]", "[][][][38.00]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// FLAT output path
		panel_Outfolder = new JPanel();
		m_panel_Options.add(panel_Outfolder, "cell 0 0 3 1,grow");
		panel_Outfolder.setLayout(new MigLayout("", "[300.00px:n][75.00,grow][][][]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$
		m_lb_OutFolder = new JLabel("Dossier de sortie (temporaire) : privilégier un disque SSD "); //$NON-NLS-1$
		panel_Outfolder.add(m_lb_OutFolder, "cell 0 0"); //$NON-NLS-1$

		m_lb_availableSpace = new JLabel("Espace disque: %d "); //$NON-NLS-1$
		panel_Outfolder.add(m_lb_availableSpace, "cell 1 0,alignx right"); //$NON-NLS-1$

		m_lb_requiredSpace = new JLabel("Espace requis : %d"); //$NON-NLS-1$
		panel_Outfolder.add(m_lb_requiredSpace, "cell 3 0,alignx right"); //$NON-NLS-1$

		m_tf_outputPathFlat = new JTextField();
		panel_Outfolder.add(m_tf_outputPathFlat, "cell 0 1 4 1,grow");
		m_tf_outputPathFlat.setFont(defaultFont);
		m_tf_outputPathFlat.setColumns(10);

		m_btn_BrowseOutputPath = new JButton("Parcourir"); //$NON-NLS-1$
		panel_Outfolder.add(m_btn_BrowseOutputPath, "cell 4 1"); //$NON-NLS-1$
		m_btn_BrowseOutputPath.addActionListener( e ->
			browseForPath(m_tf_outputPathFlat, null, "Selection du dossier destination", OUTPUT_FLAT_DEFAULTFOLDERNAME) ); //$NON-NLS-1$
		
		// Every edit of the flat path re-runs the space check, with nothing subtracted from the
		// available space, and then refreshes the launch button.
		m_tf_outputPathFlat.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				updatePath();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updatePath();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updatePath();
			}

			public void updatePath() {
				m_outputPathFlatisOK = checkPath(OUTPUT_FLAT_DEFAULTFOLDERNAME, m_tf_outputPathFlat.getText(), m_outputPathFlatRequiredSpace, 0, m_lb_availableSpace, m_lb_requiredSpace);
				m_btn_launchProcess.setEnabled(canLaunch());
			}
		});

		// CONCAT output path
		panel_OutfolderConcat = new JPanel();
		m_panel_Options.add(panel_OutfolderConcat, "cell 0 1 3 1,grow"); //$NON-NLS-1$
		panel_OutfolderConcat.setLayout(new MigLayout("", "[300px:n][grow][][][]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Concatenation is on by default; when the destination is locked the checkbox also cannot
		// take focus.
		cb_ConcatCloud = new JCheckBox("Concaténer le nuage dans le dossier :"); //$NON-NLS-1$
		cb_ConcatCloud.setSelected(true);
		cb_ConcatCloud.setEnabled(m_enableEditOutputPath);
		cb_ConcatCloud.setFocusable(m_enableEditOutputPath);
		
		panel_OutfolderConcat.add(cb_ConcatCloud, "flowx,cell 0 0");	 //$NON-NLS-1$

		m_lb_availableSpaceConcat = new JLabel("Espace disque: %d "); //$NON-NLS-1$
		panel_OutfolderConcat.add(m_lb_availableSpaceConcat, "cell 1 0,alignx right"); //$NON-NLS-1$

		m_lb_requiredSpaceConcat = new JLabel("Espace requis : %d"); //$NON-NLS-1$
		panel_OutfolderConcat.add(m_lb_requiredSpaceConcat, "cell 3 0,alignx right"); //$NON-NLS-1$
		
		m_tf_outputPathConcat = new JTextField( outputFolder );
		m_tf_outputPathConcat.setEditable(m_enableEditOutputPath);
		panel_OutfolderConcat.add(m_tf_outputPathConcat, "cell 0 1 4 1,grow"); //$NON-NLS-1$
		m_tf_outputPathConcat.setFont(defaultFont);
		m_tf_outputPathConcat.setColumns(10);

		m_btnBrowseOutputPathConcat = new JButton("Parcourir"); //$NON-NLS-1$
		panel_OutfolderConcat.add(m_btnBrowseOutputPathConcat, "cell 4 1"); //$NON-NLS-1$
		m_btnBrowseOutputPathConcat.setEnabled(m_enableEditOutputPath);
		
		// With a locked destination, removing the checkbox's mouse listeners makes clicks do
		// nothing, and the listeners in the other branch are never attached.
		if (!m_enableEditOutputPath) {
			for (var fancyGlassPane : cb_ConcatCloud.getListeners(MouseListener.class)) {
				cb_ConcatCloud.removeMouseListener(fancyGlassPane);
			}
		} else {
			// Both listeners fire on a toggle; updateAllCheckBoxes also calls updateConcatState
			// for this sender, so the concat check runs twice per click.
			cb_ConcatCloud.addActionListener( event -> updateConcatState() );

			cb_ConcatCloud.addActionListener( e -> updateAllCheckBoxes(cb_ConcatCloud) );

			m_btnBrowseOutputPathConcat.addActionListener( e -> 
				browseForPath(m_tf_outputPathConcat, null, "Selection du dossier destination", OUTPUT_CONCAT_DEFAULTFOLDERNAME) ); //$NON-NLS-1$
	
			// Each edit of the concat path re-runs the concat space check, which subtracts the
			// flat requirement when both folders share a disk.
			m_tf_outputPathConcat.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					updatePath();
				}
	
				@Override
				public void removeUpdate(DocumentEvent e) {
					updatePath();
				}
	
				@Override
				public void insertUpdate(DocumentEvent e) {
					updatePath();
				}
	
				public void updatePath() {
					updateConcatState();
				}
			});
		}

		initializeOptionsSubPanel();

		initializeGeographicLimitSubPanel();
	}

	
	/**
	 * Returns true only when the input folder exists and holds usable files and both output disks
	 * have enough space; a concat check counts as passed when concatenation is off or the path is
	 * locked.
	 */
	public boolean canLaunch() {
		if (m_inputPathisOk && m_outputPathFlatisOK && m_outputPathConcatIsOk) { 
			return true;
		}
		return false;
	}

	/**
	 * The bounds spinners are read only in the E57 branch and only when the checkbox is ticked;
	 * the change listener enables or disables the whole bounds panel to match.
	 */
	private void initializeGeographicLimitSubPanel() {

		m_cb_UseBoundingBoxSetting = new JCheckBox("Activer les limites géographiques");
		m_cb_UseBoundingBoxSetting.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				AbstractButton absB = (AbstractButton) changeEvent.getSource();
				ButtonModel bMod = absB.getModel();
				boolean selected = bMod.isSelected();
				
				setEnabledPropagateCheckTip(m_panel_locatorBounding, selected);
			}
		});

		m_panel_Options.add(m_cb_UseBoundingBoxSetting, "cell 2 2");

		m_panel_locatorBounding = new JPanel();
		m_panel_locatorBounding.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
				"Limites géographiques", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0))); //$NON-NLS-1$
		m_panel_Options.add(m_panel_locatorBounding, "cell 2 3,grow");
		m_panel_locatorBounding.setLayout(new MigLayout("", "[][120px:120.00][44.00][][120.00:120.00]", "[][::15.00][][][]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		m_panel_locatorBounding.setToolTipText("Non disponible"); //$NON-NLS-1$

		JPanel panel = new JPanel();
		m_panel_locatorBounding.add(panel, "cell 0 0 5 1,growx,aligny top");
		panel.setLayout(new MigLayout("ins 0", "[251px,grow]", "[20px]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		m_cb_borderlocatorsMaxDistance = new JCheckBox("Distance max autour des stations en bordure de site"); //$NON-NLS-1$
		panel.add(m_cb_borderlocatorsMaxDistance, "flowx,cell 0 0,alignx left,aligny center"); //$NON-NLS-1$

		m_cb_borderlocatorsMaxDistance.setEnabled(true);

		JLabel label = new JLabel("m"); //$NON-NLS-1$
		m_panel_locatorBounding.add(label, "flowx,cell 1 2");

		// Each bound spinner is an unbounded double in metres with a step of 1.0 and a default of
		// 0.0.
		m_spinner_Xmin = new JSpinner();
		m_spinner_Xmin.setModel(new SpinnerNumberModel(new Double(0.0), null, null, new Double(1.0)));
		m_spinner_Xmin.setMinimumSize(new Dimension(50, 20));
		m_panel_locatorBounding.add(m_spinner_Xmin, "cell 1 2,growx"); //$NON-NLS-1$

		JLabel lb_XMin = new JLabel("X Min"); //$NON-NLS-1$
		m_panel_locatorBounding.add(lb_XMin, "cell 0 2"); //$NON-NLS-1$

		JLabel lb_XMax = new JLabel("X Max"); //$NON-NLS-1$
		m_panel_locatorBounding.add(lb_XMax, "cell 3 2"); //$NON-NLS-1$

		JLabel lb_YMin = new JLabel("Y Min"); //$NON-NLS-1$
		m_panel_locatorBounding.add(lb_YMin, "cell 0 3"); //$NON-NLS-1$

		JLabel lb_YMax = new JLabel("Y Max"); //$NON-NLS-1$
		m_panel_locatorBounding.add(lb_YMax, "cell 3 3"); //$NON-NLS-1$

		JLabel lb_ZMin = new JLabel("Z Min"); //$NON-NLS-1$
		m_panel_locatorBounding.add(lb_ZMin, "cell 0 4"); //$NON-NLS-1$

		JLabel label_1 = new JLabel("m"); //$NON-NLS-1$
		m_panel_locatorBounding.add(label_1, "cell 1 3"); //$NON-NLS-1$

		JLabel label_2 = new JLabel("m"); //$NON-NLS-1$
		m_panel_locatorBounding.add(label_2, "cell 1 4"); //$NON-NLS-1$

		m_spinner_Ymin = new JSpinner();
		m_panel_locatorBounding.add(m_spinner_Ymin, "flowx,cell 1 3,growx"); //$NON-NLS-1$
		m_spinner_Ymin.setModel(new SpinnerNumberModel(new Double(0.0), null, null, new Double(1.0)));
		m_spinner_Ymin.setMinimumSize(new Dimension(50, 20));

		m_spinner_Zmin = new JSpinner();
		m_panel_locatorBounding.add(m_spinner_Zmin, "flowx,cell 1 4,growx"); //$NON-NLS-1$

		m_spinner_Zmin.setModel(new SpinnerNumberModel(new Double(0.0), null, null, new Double(1.0)));
		m_spinner_Zmin.setMinimumSize(new Dimension(50, 20));

		m_spinner_Xmax = new JSpinner();
		m_panel_locatorBounding.add(m_spinner_Xmax, "flowx,cell 4 2,growx"); //$NON-NLS-1$

		m_spinner_Xmax.setModel(new SpinnerNumberModel(new Double(0.0), null, null, new Double(1.0)));
		m_spinner_Xmax.setMinimumSize(new Dimension(50, 20));

		m_spinner_Ymax = new JSpinner();
		m_panel_locatorBounding.add(m_spinner_Ymax, "flowx,cell 4 3,growx"); //$NON-NLS-1$

		m_spinner_Ymax.setModel(new SpinnerNumberModel(new Double(0.0), null, null, new Double(1.0)));
		m_spinner_Ymax.setMinimumSize(new Dimension(50, 20));

		JLabel lb_ZMax = new JLabel("Z Max"); //$NON-NLS-1$
		m_panel_locatorBounding.add(lb_ZMax, "cell 3 4"); //$NON-NLS-1$

		m_spinner_Zmax = new JSpinner();
		m_panel_locatorBounding.add(m_spinner_Zmax, "flowx,cell 4 4,growx"); //$NON-NLS-1$

		m_spinner_Zmax.setModel(new SpinnerNumberModel(new Double(0.0), null, null, new Double(1.0)));
		m_spinner_Zmax.setMinimumSize(new Dimension(50, 20));

		JLabel label_3 = new JLabel("m"); //$NON-NLS-1$
		m_panel_locatorBounding.add(label_3, "cell 4 2");

		JLabel label_4 = new JLabel("m");
		m_panel_locatorBounding.add(label_4, "cell 4 3");

		JLabel label_5 = new JLabel("m");
		m_panel_locatorBounding.add(label_5, "cell 4 4");

		m_spinner_maxDistanceOnBorder = new JSpinner();
		panel.add(m_spinner_maxDistanceOnBorder, "cell 0 0,growx,aligny top");
		m_spinner_maxDistanceOnBorder.setMinimumSize(new Dimension(50, 20));

		JLabel label_8 = new JLabel("m");
		panel.add(label_8, "cell 0 0,alignx left,aligny center");
	}

	private void initializeOptionsSubPanel() {
		m_panelParams = new JPanel();
		m_panelParams.setBorder(new TitledBorder(null, "Options", TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
		m_panel_Options.add(m_panelParams, "cell 0 2 1 2,grow"); //$NON-NLS-1$

		m_panelParams.setLayout(new MigLayout("", "[][85.00,grow][77.00][]", "[][][][][][][][]")); //$NON-NLS-1$ //$NON-NLS-2$

		// When this box is unticked the locator branch uses a fixed 130 m instead of the spinner
		// value.
		cb_MaxDistanceInLocator = new JCheckBox("Distance max dans les locators");
		cb_MaxDistanceInLocator.addActionListener( e -> updateAllCheckBoxes( cb_MaxDistanceInLocator) );
		m_panelParams.add(cb_MaxDistanceInLocator, "cell 0 0 2 1"); //$NON-NLS-1$
		cb_MaxDistanceInLocator.setSelected(true);

		m_spinner_maxDistanceInLocator = new JSpinner();
		m_spinner_maxDistanceInLocator.setFont(boldFont);
		m_panelParams.add(m_spinner_maxDistanceInLocator, "cell 2 0,growx"); //$NON-NLS-1$
		m_spinner_maxDistanceInLocator.setMinimumSize(new Dimension(50, 20));
		// Default maximum distance of 40 m; createFlatSpatialIndex parses the spinner value as an
		// integer.
		m_spinner_maxDistanceInLocator.setValue(40);
		
		m_lb_unitDistMax = new JLabel("m");
		m_lb_unitDistMax.setFont(boldFont);
		m_panelParams.add(m_lb_unitDistMax, "cell 3 0"); //$NON-NLS-1$

		// When ticked, the prefix text is passed to the parameters with twice the maximum
		// distance, e.g. 80 m for a 40 m limit.
		cb_LocatorPrefixDoubleMaxDistance = new JCheckBox("Préfixe de locator doublant la distance max");
		cb_LocatorPrefixDoubleMaxDistance.addActionListener( e -> updateAllCheckBoxes( cb_LocatorPrefixDoubleMaxDistance) );
		m_panelParams.add(cb_LocatorPrefixDoubleMaxDistance, "cell 0 1 2 1");
		cb_LocatorPrefixDoubleMaxDistance.setSelected(false);

		tf_prefixLocatorDoubleDistance = new JTextField("EXT");
		tf_prefixLocatorDoubleDistance.setFont(new Font("Tahoma", Font.BOLD, 11));
		tf_prefixLocatorDoubleDistance.setHorizontalAlignment(SwingConstants.CENTER);
		m_panelParams.add(tf_prefixLocatorDoubleDistance, "cell 2 1,growx");

		cb_decimateLocator = new JCheckBox("Custom granularity limit");
		cb_decimateLocator.setSelected(true);
		cb_decimateLocator.addActionListener( e -> updateAllCheckBoxes(cb_decimateLocator) );

		m_checkBoxConcentric = new JCheckBox("Concentric");
		m_panelParams.add(m_checkBoxConcentric, "cell 0 2"); //$NON-NLS-1$
		m_checkBoxConcentric.setFont(boldFont);
		m_checkBoxConcentric.setSelected(false);
		

		m_panelParams.add(cb_decimateLocator, "cell 0 3"); //$NON-NLS-1$

		spinner_LocatorDecimation = new JSpinner();
		spinner_LocatorDecimation.setFont(boldFont);
		m_panelParams.add(spinner_LocatorDecimation, "cell 2 3,growx"); //$NON-NLS-1$

		// Granularity in millimetres from 1 to 50, default 3; setup divides by 1000, so 3 gives
		// 0.003 m.
		spinner_LocatorDecimation.setModel(new SpinnerNumberModel(3.0, 1.0, 50.0, 1.0));
		spinner_LocatorDecimation.setMinimumSize(new Dimension(50, 20));

		lb_unitDecimation = new JLabel("mm"); //$NON-NLS-1$
		lb_unitDecimation.setFont(boldFont);
		m_panelParams.add(lb_unitDecimation, "cell 3 3"); //$NON-NLS-1$

		lblPrecision = new JLabel("Best Precision"); //$NON-NLS-1$
		m_panelParams.add(lblPrecision, "cell 1 4,alignx right"); //$NON-NLS-1$

		m_spinnerPrecision = new JSpinner();
		m_spinnerPrecision.setFont(boldFont);
		// Precision in millimetres from 0.001 to 50, default 1, converted by setup to 0.001 m.
		m_spinnerPrecision.setModel(new SpinnerNumberModel(1.0, 0.001, 50.0, 1.0));
		m_spinnerPrecision.setMinimumSize(new Dimension(50, 20));
		m_panelParams.add(m_spinnerPrecision, "cell 2 4,growx"); //$NON-NLS-1$

		m_lbUnitPrecision = new JLabel("mm");
		m_lbUnitPrecision.setFont(boldFont);
		m_panelParams.add(m_lbUnitPrecision, "cell 3 4");

		lblMaxFileSize = new JLabel("File Size Limit"); //$NON-NLS-1$
		m_panelParams.add(lblMaxFileSize, "cell 1 5,alignx right"); //$NON-NLS-1$

		// Size limit in MB from 10 to 2048 in steps of 10; setup multiplies it by BYTES_PER_MB.
		m_spinnerFileSizeLimit = new JSpinner(new SpinnerNumberModel(2048.0, 10.0, 2048.0, 10.0));
		m_spinnerFileSizeLimit.setFont(boldFont);
		m_spinnerFileSizeLimit.setMinimumSize(new Dimension(50, 20));
		m_panelParams.add(m_spinnerFileSizeLimit, "cell 2 5,growx"); //$NON-NLS-1$

		m_lbUnitFileSize = new JLabel("MB");
		m_lbUnitFileSize.setFont(boldFont);
		m_panelParams.add(m_lbUnitFileSize, "cell 3 5");

		JLabel lbl = new JLabel("Grid size"); //$NON-NLS-1$
		m_panelParams.add(lbl, "cell 1 6,alignx right"); //$NON-NLS-1$

		m_combogridSize = new JComboBox<>();
		m_combogridSize.setFont(new Font("Tahoma", Font.BOLD, 11)); //$NON-NLS-1$
		// Each entry must parse as an integer because both parameter builders call
		// Integer.parseInt on the selection; index 3 selects "128".
		m_combogridSize.setModel(new DefaultComboBoxModel<>(new String[] {"32", "64", "100", "128", "150", "200", "256", "512", "1024"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		m_combogridSize.setSelectedIndex(3);
		((JLabel)m_combogridSize.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
		m_panelParams.add(m_combogridSize, "cell 2 6,growx"); //$NON-NLS-1$

		// Together with the two buttons below, this group chooses the colour channel count
		// returned by getNumColors; IRGB is the default.
		m_radioIRGB = new JRadioButton("IRGB");
		m_panelParams.add(m_radioIRGB, "flowx,cell 0 7");
		buttonGroup.add(m_radioIRGB);
		m_radioIRGB.setSelected(true);

		m_radioRGB = new JRadioButton("RGB");
		m_panelParams.add(m_radioRGB, "cell 0 7");
		buttonGroup.add(m_radioRGB);

		m_rdbtnIntensity = new JRadioButton("Intensity");
		m_panelParams.add(m_rdbtnIntensity, "cell 0 7");
		buttonGroup.add(m_rdbtnIntensity);

		m_checkBoxNormals = new JCheckBox("Normals");
		m_panelParams.add(m_checkBoxNormals, "cell 1 7");

		m_checkBoxQuality = new JCheckBox("Quality");
		m_panelParams.add(m_checkBoxQuality, "cell 2 7");
		m_checkBoxQuality.setSelected(true);
	}

	private void initializeBottomButtons() {
		m_btnVerfboseLogs = new JToggleButton("Logs détaillés"); //$NON-NLS-1$
		// The original background is captured before any toggle so updatebuttonColor can restore
		// it when a toggle is released.
		m_defaultButtonColor = m_btnVerfboseLogs.getBackground();
		m_btnVerfboseLogs.addActionListener( e -> updatebuttonColor(m_btnVerfboseLogs) );
		getContentPane().add(m_btnVerfboseLogs, "flowx,cell 0 3,growy");

		
		m_btn_lockLogs = new JToggleButton("figer le défilement"); //$NON-NLS-1$
		m_btn_lockLogs.addActionListener( e -> updatebuttonColor(m_btn_lockLogs) );
		getContentPane().add(m_btn_lockLogs, "cell 0 3,grow");

		panel = new JPanel();
		getContentPane().add(panel, "cell 1 3 2 1,alignx center,growy"); //$NON-NLS-1$
		panel.setLayout(new MigLayout("ins 0", "[grow][][][]", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$
		m_btn_supervision = new JToggleButton("Supervision mémoire");
		m_btn_supervision.setIcon(RvIconHelper.setImageIcon(ICONS_MENUS_PATH, "config.png", 24));
		m_btn_supervision.setEnabled(false);
		// Disabled until a run starts; toggling it shows or hides the memory supervision dialog
		// beside the main window.
		m_btn_supervision.addActionListener( e -> setSupervisionButton(m_btn_supervision.isSelected()) );
		
		panel.add(m_btn_supervision, "cell 1 0,growy"); //$NON-NLS-1$

		m_btn_launchProcess = new JButton("    Exécuter l'indexation    "); //$NON-NLS-1$
		m_btn_launchProcess.setIcon(RvIconHelper.setImageIcon(ICONS_MENUS_PATH, "play.png", 24));
		panel.add(m_btn_launchProcess, "flowx,cell 2 0,alignx center,growy");
		m_btn_launchProcess.setEnabled(false);
		// A click while a run is active is ignored; createThenConcat is called only when
		// createFlatSpatialIndex prepared a new flat build, and not when the user chose to
		// concatenate an existing flat folder.
		m_btn_launchProcess.addActionListener( e ->  {
			if (! m_workInProgress) {
				if (createFlatSpatialIndex()) {
					createThenConcat(m_flatIndexFolderPath, m_concatIndexFolderPath, m_locatoriDlistFileNameFlat, isConcatCloud(), m_progressReporter, m_stepReport, m_progressConcatReporter, m_reportLoop);
				}
			}
		});
		m_btn_launchProcess.setEnabled(false);

		m_btn_Quitter = new JButton("Quitter"); //$NON-NLS-1$
		m_btn_Quitter.setIcon(RvIconHelper.setImageIcon(ICONS_MENUS_PATH, "cancel.png", 24));
		panel.add(m_btn_Quitter, "cell 3 0,alignx right,growy"); //$NON-NLS-1$
		m_btn_Quitter.addActionListener( e -> closeDialog() );
	}

	/**
	 * Builds the five progress bars (reading, writing, flat, concat, global) and the elapsed and
	 * remaining time panels, all filled by progressMethod.
	 */
	private void initializeProgressingPanel() {

		// progression
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new MigLayout("", "[]", "[][grow]")); //$NON-NLS-1$ //$NON-NLS-2$
		progressPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Progression", TitledBorder.CENTER, TitledBorder.TOP, null, null)); //$NON-NLS-1$
		
		getContentPane().add(progressPanel, "cell 2 2,alignx right,growy"); //$NON-NLS-1$

		JPanel panelFlat1 = new JPanel();
		progressPanel.add(panelFlat1, "cell 0 0"); //$NON-NLS-1$
		panelFlat1.setLayout(new MigLayout("", "[][120px:n][]", "[][][][][]")); //$NON-NLS-1$ //$NON-NLS-2$

		JLabel lb_LocatorReadingProgress = new JLabel("Lecture "); //$NON-NLS-1$
		panelFlat1.add(lb_LocatorReadingProgress, "cell 0 0"); //$NON-NLS-1$
		m_tfCurrentReadingLocatorName = new JTextField();
		panelFlat1.add(m_tfCurrentReadingLocatorName, "cell 1 0,grow"); //$NON-NLS-1$
		m_tfCurrentReadingLocatorName.setFont(defaultFont);
		m_tfCurrentReadingLocatorName.setColumns(10);
		m_tfCurrentReadingLocatorName.setEditable(false);
		m_progressBar_LocatorReading = new RvProgressBar();
		m_progressBar_LocatorReading.progressBar().setForeground(Rv_DefaultColors.Green);
		panelFlat1.add(m_progressBar_LocatorReading, "cell 2 0,grow"); //$NON-NLS-1$

		JLabel lbNodeWritingProgress = new JLabel("Ecriture "); //$NON-NLS-1$
		panelFlat1.add(lbNodeWritingProgress, "cell 0 1"); //$NON-NLS-1$
		m_tfCurrentWritingLocatorName = new JTextField();
		panelFlat1.add(m_tfCurrentWritingLocatorName, "cell 1 1,grow");
		m_tfCurrentWritingLocatorName.setFont(defaultFont);
		m_tfCurrentWritingLocatorName.setColumns(10);
		m_tfCurrentWritingLocatorName.setEditable(false);
		m_progressBar_NodeWriting = new RvProgressBar();
		m_progressBar_NodeWriting.progressBar().setForeground(Rv_DefaultColors.Green);
		panelFlat1.add(m_progressBar_NodeWriting, "cell 2 1,growx"); //$NON-NLS-1$

		m_lb_FlatProgress = new JLabel("Indexation"); //$NON-NLS-1$
		panelFlat1.add(m_lb_FlatProgress, "cell 0 2"); //$NON-NLS-1$
		m_progressBar_Flat = new RvProgressBar();
		m_progressBar_Flat.progressBar().setForeground(Rv_DefaultColors.Green);
		panelFlat1.add(m_progressBar_Flat, "cell 1 2 2 1,growx"); //$NON-NLS-1$

		m_lb_ConcatProgress = new JLabel("Concat"); //$NON-NLS-1$
		panelFlat1.add(m_lb_ConcatProgress, "cell 0 3"); //$NON-NLS-1$
		m_progressBar_Concat = new RvProgressBar();
		panelFlat1.add(m_progressBar_Concat, "cell 1 3 2 1,growx"); //$NON-NLS-1$

		m_lb_GlobalProgress = new JLabel("Globale"); //$NON-NLS-1$
		panelFlat1.add(m_lb_GlobalProgress, "cell 0 4"); //$NON-NLS-1$
		m_progressBar_Global = new RvProgressBar();
		panelFlat1.add(m_progressBar_Global, "cell 1 4 2 1,growx"); //$NON-NLS-1$
		m_progressBar_Global.progressBar().setForeground(Rv_DefaultColors.Green);
		m_progressBar_Concat.progressBar().setForeground(Rv_DefaultColors.Green);

		JPanel timerPanel = new JPanel();
		progressPanel.add(timerPanel, "cell 0 1,grow"); //$NON-NLS-1$

		JLabel lbElapsedTime = new JLabel("Temps passé: "); //$NON-NLS-1$
		lbElapsedTime.setFont(new Font("Tahoma", Font.PLAIN, 12));
		timerPanel.add(lbElapsedTime, "growy"); //$NON-NLS-1$
		timerPanel.setLayout(new MigLayout("", "[grow]", "[grow][grow,fill]")); //$NON-NLS-1$ //$NON-NLS-2$
		m_PanelTimeElapsed = new TimePanel();
		timerPanel.add(m_PanelTimeElapsed, "cell 1 0"); //$NON-NLS-1$

		JLabel m_lbEstimatedTime = new JLabel("Temps restant: "); //$NON-NLS-1$
		m_lbEstimatedTime.setFont(new Font("Tahoma", Font.PLAIN, 12));
		timerPanel.add(m_lbEstimatedTime, "cell 0 1,growy"); //$NON-NLS-1$
		m_PanelTimeRemaining = new TimePanel();
		timerPanel.add(m_PanelTimeRemaining, "cell 1 1"); //$NON-NLS-1$
	}

	private void initializeInputPanel(String inputFolder) {

		// fx trick to init JavaFX usage in this context .....
		new JFXPanel();

		// input path panel
		m_panel_inputFolder = new JPanel();
		String m_title = "Données d'entrée";//$NON-NLS-N$
		TitledBorder titleborder1 = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null)
			,  m_title
			,  TitledBorder.LEADING
			,  TitledBorder.TOP
			,  null,  new Color(0, 0, 0)
			);
		titleborder1.setTitleFont(titleborder1.getTitleFont().deriveFont(Font.BOLD | Font.ITALIC));
		m_panel_inputFolder.setBorder(titleborder1);

		getContentPane().add(m_panel_inputFolder, "hidemode 3,cell 0 0 3 1,grow"); //$NON-NLS-1$
		m_panel_inputFolder.setLayout(new MigLayout("", "[309.00][grow][]", "[][][85.00,grow]"));
		
		// Dropping a file or folder on the panel or on the text field puts the first dropped
		// item's absolute path in the field, which triggers the input check.
		new FileDrop( m_panel_inputFolder
				    , RvUtilComponent.createTitledColorBorder(Color.BLUE, m_title)
					, true
				    , files -> { manageDroppedInputPath(files); });

		JLabel lblDossierspatialIndex = new JLabel("Dossier contenant les locators: "); //$NON-NLS-1$
		lblDossierspatialIndex.setText("Dossier contenant les locators ou fichiers E57: "); //$NON-NLS-1$
		m_panel_inputFolder.add(lblDossierspatialIndex, "flowx,cell 0 0"); //$NON-NLS-1$

		m_inputFolderProgressBar = new RvProgressBar();
		m_panel_inputFolder.add(m_inputFolderProgressBar, "flowx,cell 1 0 2 1,growx"); //$NON-NLS-1$

		// left column : input folder
		m_tf_locatorsFolder = new JTextField( inputFolder );
		m_panel_inputFolder.add(m_tf_locatorsFolder, "flowx,cell 0 1 2 1,grow"); //$NON-NLS-1$
		m_tf_locatorsFolder.setFont(defaultFont);
		m_tf_locatorsFolder.setColumns(10);
		new FileDrop(m_tf_locatorsFolder, (File[] files) -> {
			manageDroppedInputPath(files);
		});

		m_btn_BrowseInputPath = new JButton("Parcourir"); //$NON-NLS-1$
		m_panel_inputFolder.add(m_btn_BrowseInputPath, "cell 2 1,grow"); //$NON-NLS-1$
		m_btn_BrowseInputPath.addActionListener( e -> 
			browseForPath(m_tf_locatorsFolder, null, "Selection du dossier contenant des locators", null) ); //$NON-NLS-1$

		// Each edit of the input path re-runs checkInputPath, so every keystroke that forms an
		// existing path starts a new folder search.
		m_tf_locatorsFolder.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				updatePath();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updatePath();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updatePath();
			}

			public void updatePath() {
				checkInputPath();
			}
		});
		

		// This panel of counts and id options stays hidden until the search worker finds at least
		// one locator.
		m_panel_locatorsInfos = new JPanel();
		m_panel_inputFolder.add(m_panel_locatorsInfos, "cell 0 2 3 1,grow");
		m_panel_locatorsInfos.setLayout(new MigLayout("", "[965px]", "[27px][26.00][]"));
		m_panel_locatorsInfos.setVisible(false);
		
		m_panelInputFolderStatistics = new JPanel();
		m_panel_locatorsInfos.add(m_panelInputFolderStatistics, "cell 0 0,grow");
		m_panelInputFolderStatistics.setBorder(new LineBorder(Color.LIGHT_GRAY));	
		
		m_lb_statLocatorsTotal = new RvComponentsFB.StatisticLabel("locators"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_statLocatorsTotal, "alignx left,aligny top"); //$NON-NLS-1$

		m_lb_statLocatorsInvalid = new RvComponentsFB.StatisticLabel("Non valides");
		m_panelInputFolderStatistics.add(m_lb_statLocatorsInvalid, "alignx left,aligny top"); //$NON-NLS-1$
		
		m_lb_StatLocators_DuplicateNames = new RvComponentsFB.StatisticLabel("Noms en doublon"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_StatLocators_DuplicateNames, "alignx left,aligny top"); //$NON-NLS-1$
		
		m_lb_StatLocatorsDuplicateId = new RvComponentsFB.StatisticLabel("ID en doublon"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_StatLocatorsDuplicateId, "alignx left,aligny top"); //$NON-NLS-1$

		m_lb_StatLocatorsGeoreferenced = new RvComponentsFB.StatisticLabel("Calés"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_StatLocatorsGeoreferenced, "alignx left,aligny top"); //$NON-NLS-1$

		m_lb_StatLocatorsNotIndexed = new RvComponentsFB.StatisticLabel("Non indéxés"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_StatLocatorsNotIndexed, "alignx left,aligny top"); //$NON-NLS-1$

		m_lb_StatLocatorswithColor = new RvComponentsFB.StatisticLabel("En couleur"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_StatLocatorswithColor, "alignx left,aligny top"); //$NON-NLS-1$

		m_lb_StatLocatorsDEPTHBuffers = new RvComponentsFB.StatisticLabel("Depth buffers"); //$NON-NLS-1$
		m_panelInputFolderStatistics.add(m_lb_StatLocatorsDEPTHBuffers, "alignx left,aligny top"); //$NON-NLS-1$
		m_panelInputFolderStatistics.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5)); 

		// warn about locator management : option drawn if id conflict
		m_cb_computeLocatorIds = new JCheckBox("Recalculer les \"id\" de Locator");
		m_panel_locatorsInfos.add(m_cb_computeLocatorIds, "flowx,cell 0 1"); //$NON-NLS-1$
		
		m_cb_ExcludeAlreadyIndexedLocators = new JCheckBox("Uniquement les locators non déjà indéxés");
		m_panel_locatorsInfos.add(m_cb_ExcludeAlreadyIndexedLocators, "cell 0 1");
		m_cb_ExcludeAlreadyIndexedLocators.setEnabled(false);
		
		m_lblAttention = new JLabel("! Attention ! : les fichiers Locators seront mis à jour avec de nouveaux ID.");
		m_panel_locatorsInfos.add(m_lblAttention, "cell 0 1,alignx center,growy");
		m_lblAttention.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 12));
		m_lblAttention.setForeground(Color.RED);
		m_lblAttention.setVisible(false);

		m_cb_ExcludeAlreadyIndexedLocators.addActionListener( e -> updateAllCheckBoxes(m_cb_ExcludeAlreadyIndexedLocators) );
		m_cb_computeLocatorIds.addActionListener( e -> updateAllCheckBoxes(m_cb_computeLocatorIds) );
		

		m_lb_LocatorList = new JLabel("( Aucun fichier à traiter )"); //$NON-NLS-0$
		m_panel_inputFolder.add(m_lb_LocatorList, "cell 0 0,alignx right"); //$NON-NLS-1$
		m_lb_LocatorList.setHorizontalAlignment(SwingConstants.LEFT);
	}


	/**
	 * Create the application.
	 */
	public MySurvey_SIOCGenerator() {
		// Builds the window with no command-line parameters, so both paths start empty and
		// editable.
		this(new HashMap<MySurveyImportParameters, String>());
	}

	/**
	 * update color of specified button
	 * @param sender
	 */
	protected
	void updatebuttonColor(AbstractButton sender) {
		// Selected toggles turn green and released ones get the background captured in
		// initializeBottomButtons.
		if (sender.isSelected()) {
			sender.setBackground(Rv_DefaultColors.Green);
		} else {
			sender.setBackground(m_defaultButtonColor);
		}
	}
	
	/**
	 * Update required space
	 */
	protected
	void updaterequiredSpace() {
		// Re-checks both output disks after the required sizes change. When flat and concat paths
		// share a root, the flat requirement is taken from the concat disk's free space: with 500
		// GB free and 300 GB needed for flat, the concat check sees 200 GB.
		m_outputPathFlatisOK = checkPath(OUTPUT_FLAT_DEFAULTFOLDERNAME, m_tf_outputPathFlat.getText(), m_outputPathFlatRequiredSpace, 0, m_lb_availableSpace, m_lb_requiredSpace);
		if (cb_ConcatCloud.isSelected()) {
			Path rootFlat = (new File(m_tf_outputPathFlat.getText())).toPath().getRoot();
			Path rootConcat = (new File(m_tf_outputPathConcat.getText())).toPath().getRoot();
			long removeFromAvailableSpace = 0;
			if ((rootFlat != null) && (rootFlat.equals(rootConcat)) ) {
				removeFromAvailableSpace = m_outputPathFlatRequiredSpace;
			}
			m_outputPathConcatIsOk = checkPath(OUTPUT_CONCAT_DEFAULTFOLDERNAME, m_tf_outputPathConcat.getText(), m_outputPathConcatRequiredSpace, removeFromAvailableSpace, m_lb_availableSpaceConcat, m_lb_requiredSpaceConcat);
		} else {
			// With concatenation off no concat space is needed, so the flag is forced true.
			m_outputPathConcatIsOk = true;
		}
		m_btn_launchProcess.setEnabled(canLaunch());
		updateConcatState();
	}

	/**
	 * Update the concat components and the concat path state
	 */
	protected
	void updateConcatState() {

		// The concat labels, field, button and progress widgets follow the checkbox only when the
		// destination is editable; a locked destination keeps its fixed state.
		if (m_enableEditOutputPath) {
			m_lb_availableSpaceConcat.setEnabled(cb_ConcatCloud.isSelected());
			m_lb_requiredSpaceConcat.setEnabled(cb_ConcatCloud.isSelected());
			m_tf_outputPathConcat.setEnabled(cb_ConcatCloud.isSelected());
			m_btnBrowseOutputPathConcat.setEnabled(cb_ConcatCloud.isSelected());
			m_progressBar_Concat.setEnabled(cb_ConcatCloud.isSelected());
			m_lb_ConcatProgress.setEnabled(cb_ConcatCloud.isSelected());
		}

		// Repeats the shared-disk subtraction from updaterequiredSpace, but resolves the paths
		// through RvUtilFile.getPath.
		if (m_enableEditOutputPath && cb_ConcatCloud.isSelected()) {
			Path rootFlat = RvUtilFile.getPath(m_tf_outputPathFlat.getText()).getRoot();
			Path rootConcat = RvUtilFile.getPath(m_tf_outputPathConcat.getText()).getRoot();
			long removeFromAvailableSpace = 0;
			if ((rootFlat != null) && (rootFlat.equals(rootConcat)) ) {
				removeFromAvailableSpace = m_outputPathFlatRequiredSpace;
			}

			m_outputPathConcatIsOk = checkPath(OUTPUT_CONCAT_DEFAULTFOLDERNAME, m_tf_outputPathConcat.getText(), m_outputPathConcatRequiredSpace, removeFromAvailableSpace, m_lb_availableSpaceConcat, m_lb_requiredSpaceConcat);
		} else {
			m_outputPathConcatIsOk = true;
		}
		m_btn_launchProcess.setEnabled(canLaunch());
	}

	private void closeDialog() {
		// During a run the user must confirm; answering YES (0) exits. Either way the process
		// exits with status 2 and nothing is cleaned up.
		if (m_workInProgress) {
			String confirmDialog = "Une opération est en cours, voulez-vous vraiment quitter l'application ?"; //$NON-NLS-1$
			int result = JOptionPane.showConfirmDialog(s_mainFrame, confirmDialog,
					"Quitter l'application ?", JOptionPane.YES_NO_OPTION); //$NON-NLS-1$

			if (result == 0) {
				this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				System.exit(2);
			}
		} else {
			System.exit(2);
		}
	}

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		Properties props = new Properties();

		props.put("logoString", ""); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("drawSquareButtons", "on"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("centerWindowTitle", "on"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("textAntiAliasing", "on"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("textAntiAliasingMode", "hrgb"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("windowDecoration", "off"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("dynamicLayout", "off"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// If the look and feel cannot be set, the default one stays and the error is only
			// logged at debug level.
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel"); //$NON-NLS-1$
			 
		} catch (Exception e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}

		// Command-line arguments become the parameter map that initializeGUI reads for the input
		// and output folders.
		Map<MySurveyImportParameters, String> params = MySurveyImportParameters.parseArguments(args);

		// The static frame reference is also the parent of the quit and finish dialogs, so it is
		// set before the window is shown.
		s_mainFrame = new MySurvey_SIOCGenerator(params);
		s_mainFrame.pack();
		s_mainFrame.setLocationRelativeTo(null);
		s_mainFrame.setVisible(true);
	}

	
	private void updateAllCheckBoxes(AbstractButton cbSender) {
		
		// cbSender may be null when only the dependent widgets need refreshing; updateButton skips
		// a null sender.
		updateButton(cbSender);
		

		// max distance
		spinner_LocatorDecimation.setEnabled(!m_bLaunched && cb_decimateLocator.isSelected() && m_inputPathisOk);
		if (!cb_decimateLocator.isSelected()) {
			spinner_LocatorDecimation.setValue(3.0f);
		}
		lb_unitDecimation.setEnabled(!m_bLaunched && cb_decimateLocator.isSelected() && m_inputPathisOk);

		// display decimation params
		m_spinner_maxDistanceInLocator.setVisible(cb_MaxDistanceInLocator.isSelected());
		m_lb_unitDistMax.setVisible(cb_MaxDistanceInLocator.isSelected());
		
		// Warning labels :
		m_lblAttention.setVisible(m_cb_computeLocatorIds.isSelected());

		tf_prefixLocatorDoubleDistance.setEnabled(cb_LocatorPrefixDoubleMaxDistance.isSelected());
		
		// Only the concat checkbox triggers the concat path check, so other toggles do not
		// recompute disk space.
		if (cbSender == cb_ConcatCloud) {
			updateConcatState();
		}
	}

	/**
	 * Apply the highlighted font to the selected buttons of the container, recursively,
	 * then reset the progress display
	 */
	public void updateAllComponents(Container aContainer) {

		// Walks the whole component tree, so every nested checkbox and toggle gets its highlighted
		// or normal font.
		for (Component comp : aContainer.getComponents()) {
			if (comp instanceof AbstractButton) {
				updateButton((AbstractButton) comp);
			}

			if (comp instanceof Container) {
				updateAllComponents((Container) comp);
			}
		}
		// Resets every bar and the timers to zero before any work order exists.
		progressMethod(true, 0.0F, 0.0F, 0.0F);
	}

	/**
	 * @param cbSender
	 */
	private
	void updateButton(AbstractButton cbSender) {
		if (cbSender != null) {
			if (cbSender.isSelected()) {
				cbSender.setFont(RvComponentsFB.highlitedFont);
			} else {
				cbSender.setFont(RvComponentsFB.defaultFont);
			}
		}
	}

	/**
	 * Check if the input path exists and start searching for locators in it
	 * 
	 * @return true if the input path exists
	 */
	private boolean checkInputPath() {
	
		// reset state
		m_bImportE57 = false;
		// All state from the previous path is cleared first, so a path that no longer exists
		// leaves the options disabled and the launch button off.
		m_inputPathisOk = false;
		m_lb_LocatorList.setText(" (Aucun fichier à traiter)"); //$NON-NLS-1$
		m_panel_locatorsInfos.setVisible(false);
		m_lb_LocatorList.setForeground(Color.black);
		
		// is path valid 
		Path folderpath = RvUtilFile.getPath(m_tf_locatorsFolder.getText());
		// A path that RvUtilFile cannot resolve, or that does not exist on disk, keeps the input
		// flag false.
		File pathFile = (RvUtil.isNullOrEmpty(folderpath) ? null : folderpath.toFile());
		if (pathFile != null && pathFile.exists()) {
			m_inputPathisOk = true;
			
			// search for locators
			m_searchedLocatorsList = new SearchedFiles(pathFile, m_lb_LocatorList, m_inputFolderProgressBar);
			m_searchedLocatorsList.updateLocatorListFromFolder(pathFile);

			// default output Path
			Path outputPath = RvUtilFile.getTempDir().resolve(OUTPUT_FLAT_DEFAULTFOLDERNAME);
			m_tf_outputPathFlat.setText(outputPath.toString());
			// The concat default sits beside the input folder: an input of D:\scans\site gives
			// D:\scans\SIOC. A root input with no parent gets SIOC inside it.
			Path parentFolder = folderpath.toAbsolutePath().getParent();
			outputPath = (parentFolder != null ? parentFolder : folderpath).resolve(OUTPUT_CONCAT_DEFAULTFOLDERNAME);
			if (m_enableEditOutputPath)
			{
				m_tf_outputPathConcat.setText(outputPath.toString());
			}
		}
	
		// Enabling the options panel also refreshes the checkboxes and the launch button; pack
		// resizes the frame for labels that changed.
		setEnabledPropagateCheckTip(m_panel_Options, m_inputPathisOk );		
		pack();
		return m_inputPathisOk;
	}
	
	        
	/**
	 * @param listOfE57files
	 */
	private
	void getBoundingBoxFromE57files(List<File> listOfE57files) {
		
		// Reads the m_searchedE57List field, not its parameter, and does nothing when no E57
		// search has run.
		if (m_searchedE57List == null) {
			return;
		}
		// Each E57 file gets an open reader, created in parallel; the readers are kept so the flat
		// parameters can reuse them without reopening the files.
		m_E57listToProcess = m_searchedE57List.parallelStream()
				 								   .map(f -> E57Reader.initReader(f, true))
				 								   .collect(Collectors.toList());

		RvBoundingBox bb = RvOctreeSpatialIndexingHelper.getGlobalBoundingBoxFromE57(m_E57listToProcess);

		// A valid global extent is copied into the bound spinners as is; an invalid one zeroes all
		// six.
		if (RvBoundingBox.isValid(bb)) {
			m_spinner_Xmin.setValue(bb.min().x);
			m_spinner_Ymin.setValue(bb.min().y);
			m_spinner_Zmin.setValue(bb.min().z);
			
			m_spinner_Xmax.setValue(bb.max().x);
			m_spinner_Ymax.setValue(bb.max().y);
			m_spinner_Zmax.setValue(bb.max().z);
		} else {
			m_spinner_Xmin.setValue(0);
			m_spinner_Ymin.setValue(0);
			m_spinner_Zmin.setValue(0);
			
			m_spinner_Xmax.setValue(0);
			m_spinner_Ymax.setValue(0);
			m_spinner_Zmax.setValue(0);
		}
		// The checkbox follows the box's validity, so a valid E57 extent switches the limits on
		// and enables their panel.
		m_cb_UseBoundingBoxSetting.setSelected(bb.isValid());
		setEnabledPropagateCheckTip(m_panel_locatorBounding, bb.isValid());

	}

	
	/**
	 * Check if the specified output path has enough disk space
	 * 
	 * @param defaultFolderName default folder name ending the path
	 * @param pathName the path
	 * @return true if the path is set and its disk has enough space
	 */
	private
	boolean checkPath(String defaultFolderName, String pathName, long requiredSpace, long removeFromAvailableSpace, JLabel availableSpaceLabel, JLabel requiredSpaceLabel) {

		// null elements
		if (RvUtil.isNullOrEmpty(pathName) || pathName.isBlank()) {
			// An empty or blank path, or one RvUtilFile cannot turn into a Path, fails without
			// touching the labels.
			return false;
		}
		
		Path pathFile = RvUtilFile.getPath(pathName);
		if (pathFile == null) { 
			return false;
		}
		
		// The comparison is upper-case, so "d:\out\sioc" with default "SIOC" is measured on
		// d:\out; a path without the default name is measured as given.
		if (pathName.toUpperCase().endsWith(defaultFolderName)) {
			pathFile = pathFile.getParent();
		}
		return checkRequiredSpace(pathFile, requiredSpace, removeFromAvailableSpace, availableSpaceLabel, requiredSpaceLabel);
	}
	

	/**
	 * Integer division to whole megabytes happens before the float division, so fractions below 1
	 * MB are dropped: 1610612736 bytes gives 1536 MB, then 1.5 GB.
	 */
	private
	float getGigaFromBytes(long bytes) {
		long Kbyte = bytes / 1024L;
		long Mbyte = Kbyte / 1024L;
		float Gbyte = Mbyte / 1024.f;
		return Gbyte;
	}

	/**
	 * Writes the available and required sizes into the two labels and colours both red or green,
	 * returning whether the required size fits.
	 */
	private boolean checkRequiredSpace(@Nullable Path pathToCheck, long requiredSpace, long removeFromAvailableSpace, JLabel availableSpaceLabel, JLabel requiredSpaceLabel)
	{
		long usableSpace = 0;
		if (pathToCheck != null) {
			// Free space is read from the root of the path, so any folder on the same drive gives
			// the same figure; a null path counts as zero free space.
			usableSpace = pathToCheck.getRoot().toFile().getUsableSpace() - removeFromAvailableSpace;
		}

		float gbyteUsable = getGigaFromBytes(usableSpace);
		String tex = new StringBuilder("Espace disque: ").append(String.format("%.2f", gbyteUsable)) //$NON-NLS-1$
					.append(" Gb").toString(); //$NON-NLS-1$
		availableSpaceLabel.setText(tex);

		float gbyteRequired = getGigaFromBytes(requiredSpace);
		tex = new StringBuilder("Espace requis: ").append(String.format("%.2f", gbyteRequired)) //$NON-NLS-1$
		        .append(" Gb").toString();	 //$NON-NLS-1$
		requiredSpaceLabel.setText(tex);

		// A 0.1% tolerance is allowed: with 100 GB usable, up to 100.1 GB required still passes.
		if (requiredSpace > usableSpace * 1.001) {
			availableSpaceLabel.setForeground(Color.RED);
			availableSpaceLabel.setFont(bigboldFont);
			requiredSpaceLabel.setForeground(Color.RED);
			requiredSpaceLabel.setFont(bigboldFont);
			return false;
		} else {
			availableSpaceLabel.setForeground(RvComponentsFB.greenColor);
			availableSpaceLabel.setFont(bigboldFont);
			requiredSpaceLabel.setForeground(RvComponentsFB.greenColor);
			requiredSpaceLabel.setFont(bigboldFont);
			return true;
		}
	}
		
	/**
	 * Manage the droped input path
	 * @param files
	 */
	private void manageDroppedInputPath(File[] files) {
		// Only the first dropped item is used, and only if it exists; setting the field starts the
		// input check.
		if (RvUtil.isNullOrEmpty(files)) {
			return;
		}
		
		File file = files[0];
		if (file.exists()) {
			m_tf_locatorsFolder.setText(file.getAbsolutePath());
		}
	}
	
	/**
	 * Manage the droped output path
	 * @param files
	 */
	private void manageDroppedOutputPath(File[] files) {
		// The dropped folder receives both default subfolders: dropping D:\work gives
		// D:\work\SIOC_FLAT and, if editable, D:\work\SIOC.
		File file = files[0];
		if (file != null && file.exists()) {
			Path path = file.toPath().toAbsolutePath();
			m_tf_outputPathFlat.setText(path.resolve(OUTPUT_FLAT_DEFAULTFOLDERNAME).toString());
			if (m_enableEditOutputPath) {
				m_tf_outputPathConcat.setText(path.resolve(OUTPUT_CONCAT_DEFAULTFOLDERNAME).toString());
			}
		}
	}
	
	/**
	 * Browse for a path
	 * 
	 * @param pathTextField
	 * @param initialFolderPath
	 * @param title
	 * @param defaultSubFolder
	 * @return the choosen path
	 */
	private Path browseForPath(JTextField pathTextField, Path initialFolderPath, String title, String defaultSubFolder) {
		// A JavaFX directory chooser wrapped by JFXFileChooser; cancelling returns null and leaves
		// the field as it was.
		final DirectoryChooser ch = new DirectoryChooser();
		ch.setTitle(title == null ? "" : title); //$NON-NLS-1$
		if (initialFolderPath != null) {
			ch.setInitialDirectory(initialFolderPath.toFile());
		}

		JFXFileChooser chooser = new JFXFileChooser( ch );
		File dir = chooser.showOpenDialog();
		if (dir != null) {
			Path path = dir.toPath();
			// The default subfolder, when given, is appended to the chosen folder; the input
			// browse passes null, so the chosen folder is used as is.
			if (!RvUtil.isNullOrEmpty(defaultSubFolder)) {
				path = path.resolve(defaultSubFolder);
			}
		    // Setting the text fires the field's document listener, which re-runs the matching
		    // path check.
		    pathTextField.setText(path.toString());
		    return path;
		}
		return null;
	}

	/**
	 * Set the enabled state of all children inside the container,
	 * then refresh the checkboxes and the launch button.
	 *
	 * @param aContainer The container propagate children enabled.
	 * @param enabled    The enabled state to apply to the container children.
	 */
	public void setEnabledPropagateCheckTip(Container aContainer, boolean enabled) {
		// Every call also re-applies the checkbox rules and recomputes the launch button, so
		// enabling a panel cannot re-enable launch while any path check fails.
		RvUtilComponent.setEnabledPropagateCheckTip(aContainer, enabled);
		updateAllCheckBoxes(null);
		// Sets the launch button from the input flag and the disk-space flags.
		m_btn_launchProcess.setEnabled(canLaunch());
	}


	/**
	 * clear folder
	 * 
	 * @param path the path to clear
	 * @param bAsk ask flag passed to {@link RvUtilFile#ensureEmptyDirectory}
	 * @return true if no error occurs
	 */
    private
	boolean cleanDir(Path path, boolean bAsk) {
		// The folder being emptied is logged first; the boolean result of RvUtilFile is returned
		// unchanged.
		m_textAreaLog.add("suppression du contenu du dossier : " + path.toString()); //$NON-NLS-1$
		return  RvUtilFile.ensureEmptyDirectory(path, bAsk);
	}

    /**
     * @return true if combining with the 'concat' step is enabled
     */
	protected 
	boolean isConcatCloud() {
		return cb_ConcatCloud.isSelected(); 
	}
	
	/**
	 * @return true if the octree is concentric
	 */
	protected
	boolean isConcentric() {
		return m_checkBoxConcentric.isSelected();
	}
    
	/**
	 * @return true if the flat octree creation is prepared and can be launched
	 */
	public boolean createFlatSpatialIndex() {
		
		// The bars are reset before setup, which may show dialogs and return early.
		progressMethod(isConcatCloud(), 0.0F, 0.0F, 0.0F);
	
		// setup reads the paths and spinners, creates the reporters and prepares the folders; when
		// it fails, or chooses to concatenate an existing flat folder, no new build starts.
		if ( !setup() ) {
			return false;
		}
		pack();

		// ------------
		// parameters
		// ------------
		if (m_bImportE57) {
			
			// The E57 branch needs no locator ids, distances or exclusion volumes; only the
			// bounding-box option is added to its parameters.
			m_params = createFlatParamsE57(m_projectRootFolder
					, m_flatIndexFolderPath
					, m_limitGranularity
					, m_fPosPrecision
					, m_iMaxFileSize
					);

			m_locatoriDlistFileNameFlat = m_flatIndexFolderPath.resolve(e57IdFileName).toFile();
			
			// option bounding box
			if (m_cb_UseBoundingBoxSetting.isSelected())
			{
				// User bounds are converted to the internal axes by negating X and swapping Y and
				// Z: Xmin 10, Ymin 20, Zmin 5 becomes the corner (-10, 5, 20).
				RvBoundingBox userBB = new RvBoundingBox();
				
				double xval = ((Number) m_spinner_Xmin.getValue()).doubleValue();
				double yval = ((Number) m_spinner_Ymin.getValue()).doubleValue();
				double zval = ((Number) m_spinner_Zmin.getValue()).doubleValue();
				userBB.add(-1.0 * xval, zval, yval);
	
				xval = ((Number) m_spinner_Xmax.getValue()).doubleValue();
				yval = ((Number) m_spinner_Ymax.getValue()).doubleValue();
				zval = ((Number) m_spinner_Zmax.getValue()).doubleValue();
				userBB.add(-1.0 * xval, zval, yval);
				
				m_params.imposedBoundingBox = userBB ; 
			}
			
		} else {
			// Snapshot of the list found by the last search; displayParams later reports its size.
			m_filteredLocators = m_searchedLocatorsList.getlocatorList(); 

			// assemble a collection of exclusion volumes for retrieving points during import
			final int classId = 3431;
			// Registered before getItemsExcluded loads the exclusion files below.
			RvDEItemLegacyManager.registerLive(classId, RvGenericBoxItem.class);

			FilenameFilter namefilter = (File folder, String fileName) -> fileName.toLowerCase().endsWith(".msz"); //$NON-NLS-1$

			// Exclusion volumes are the .msz files in an EXCLUSION_VOLUMES folder under the input
			// folder; when the folder is missing, listFiles returns null and getItemsExcluded
			// returns an empty list.
			File[] mszToExclude = m_projectRootFolder.resolve("EXCLUSION_VOLUMES").toFile().listFiles(namefilter); //$NON-NLS-1$
			List<IRvOctreeComponent> vItemsExcluded = getItemsExcluded(mszToExclude);

			m_locatoriDlistFileNameFlat = m_flatIndexFolderPath.resolve("locatorIds.txt").toFile(); //$NON-NLS-1$
			
			// locator Id management: ask for locator Update ?
			StringBuilder sNotif = new StringBuilder();
			// Writes the locator id list to the flat folder; with the recompute box ticked new ids
			// are assigned. The returned maximum must fit in a signed short.
			final int maxId = RvLocatorHelper.writeLocatorIds(m_filteredLocators, m_locatoriDlistFileNameFlat, m_cb_computeLocatorIds.isSelected(), sNotif);
			m_textAreaLog.add(sNotif.toString());
			// Any maximum above 32767 stops the launch with a dialog, since the id is stored as a
			// short below.
			if (maxId > Short.MAX_VALUE) {
				String msg = "le calcul des ID de locator renvoie une valeur trop élevée:\n" + //$NON-NLS-1$
							 "L'indexation ne peut pas commencer.\n" + //$NON-NLS-1$
							 "Relancer en autorisant le calcul de nouveaux ID.\n"; //$NON-NLS-1$
				m_stepReport.accept(msg);
				JOptionPane.showMessageDialog(MySurvey_SIOCGenerator.this, msg,
						"Erreur de calcul des ID de locator", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				return false;
			}
			m_iMaxStationID = (short) maxId; 

			// 130 m is used when the max-distance box is unticked; otherwise the spinner value in
			// whole metres.
			m_maxDistance = 130;
			if (cb_MaxDistanceInLocator.isSelected())
			{
				m_maxDistance = Integer.parseInt(m_spinner_maxDistanceInLocator.getValue().toString());
			}
			
			// An empty prefix is passed when the prefix option is off.
			m_prefixLocatorDoubleDistance = "";
			if (cb_LocatorPrefixDoubleMaxDistance.isSelected())
			{ 
				m_prefixLocatorDoubleDistance = tf_prefixLocatorDoubleDistance.getText();
			}

			// Called after the locator list, maximum id and distance are known, since it logs
			// them.
			displayParams();
		
			ResourceManager.DEFAULT.deactivate();
		
			boolean bHasFlags = false; // flags are a POC feature, not ready for production
			// Flags stay off in this branch; grid size, quality, normals and colour channels come
			// straight from the option widgets.
			m_params = createFlatParamsLocators(m_projectRootFolder
					, m_flatIndexFolderPath
					, m_maxDistance
					, m_prefixLocatorDoubleDistance
					, m_limitGranularity
					, m_fPosPrecision
					, m_iMaxFileSize
					, isConcentric()
					, Integer.parseInt((String) m_combogridSize.getSelectedItem())
					, bHasFlags
					, m_checkBoxQuality.isSelected()
					, m_checkBoxNormals.isSelected()
					, m_iMaxStationID
					, getNumColors()
					);
			
			// Installs the exclusion filter on the parameters built just above, so it must run
			// after createFlatParamsLocators.
			if (!createFilter(vItemsExcluded)) {
				return false;
			}
		}

		// ---------------
		//  create octree
		// ---------------
		workInProgress(true);
		RvOctreeSerializer<RvPointCloudIndexingOctree> serWriteFlatOctree = 
				new  RvOctreeSerializer<RvPointCloudIndexingOctree>(RvPointCloudIndexingOctree.class
					, null
					, m_params
					);

		// Only the locator branch hands its locators to the serializer; the E57 readers are
		// already in the parameters.
		if (! m_bImportE57) {
			serWriteFlatOctree.setLocators(m_searchedLocatorsList.getlocatorList());
		}
		m_workOrder = new RvOctreeCreationWorkOrder(serWriteFlatOctree);
		createProgress();

		// The supervision dialog is created after the work order exists and is shown at once
		// beside the main window.
		m_supervisionIhm = new OctreeSupervisionDialog(this);
		setSupervisionButton(true);
		return true;
	}

	/**
	 * create the progress reporter and the periodic progress refresh
	 * 
	 * @return
	 */
	private RvBiProgressReporter createProgress() {
		// A new reporter is made per run and shared with the work order through createThenConcat.
		m_progressReporter = new RvBiProgressReporter();

		Runnable r = () -> {
			try {
				// Until the reporter has started, each tick does nothing; afterwards it refreshes
				// the bars, the supervision figures and the current reader and writer names.
				if (m_progressReporter.started()) {
					progressMethod(isConcatCloud()
							, m_workOrder.getReadProgress()
							, m_workOrder.getWriteProgress()
							, (m_concatWorkOrder != null) ? m_concatWorkOrder.getProgress() : 0.f);
					preparePool();
					setLocatorName(m_progressReporter);
				}
			} catch(Exception e) {
				Rvlog.logger.error(e.getMessage());
				Throwable t = new Throwable();
				StackTraceElement[] se = t.getStackTrace();
				Rvlog.logger.error(se[1].toString());
				Rvlog.logger.error(se[2].toString());
				System.err.println(e.getStackTrace());
			}
		};
		// A single-thread scheduler runs the first tick 10 s after launch and then one every 100
		// ms until the loop is cancelled.
		m_reportLoop = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(r, 10000, 100, TimeUnit.MILLISECONDS);
		return m_progressReporter;
	}
	
	/**
	 * display params in panel
	 */
	private void displayParams() {
		// Shows "N/A" as the concat folder when concatenation is off; the file size is shown back
		// in MB, e.g. 2147483648 bytes as 2048 MB.
		String strConcat = (isConcatCloud() ? m_concatIndexFolderPath.toString() : "N/A"); //$NON-NLS-1$
		m_textAreaLog.add("---------------------------------------------------------"); //$NON-NLS-1$
		m_textAreaLog.add("paramètres : "); //$NON-NLS-1$
		m_textAreaLog.add("Dossier temporaire (flat)...: " + m_flatIndexFolderPath); //$NON-NLS-1$
		m_textAreaLog.add("Dossier final (concat)......: " + strConcat); //$NON-NLS-1$
		m_textAreaLog.add("Nombre de locators..........: " + m_filteredLocators.size()); //$NON-NLS-1$
		m_textAreaLog.add("Locator max ID..............: " + m_iMaxStationID); //$NON-NLS-1$
		m_textAreaLog.add("Distance max dans locators..: " + m_maxDistance + " m."); //$NON-NLS-1$
		m_textAreaLog.add("Ecart minimal entre points..: " + m_limitGranularity + " m."); //$NON-NLS-1$ //$NON-NLS-2$
		m_textAreaLog.add("Best precision..............: " + m_fPosPrecision + " m."); //$NON-NLS-1$ //$NON-NLS-2$
		m_textAreaLog.add("Max File Size...............: " + (m_iMaxFileSize / BYTES_PER_MB) + " MB."); //$NON-NLS-1$ //$NON-NLS-2$
		m_textAreaLog.add("Concentric..................: " + isConcentric()); //$NON-NLS-1$
		m_textAreaLog.add("---------------------------------------------------------"); //$NON-NLS-1$
	}

	/**
	 * Setup internal values
	 * @return
	 */
	private boolean setup() {

		// project files
		m_projectRootFolder = Paths.get(m_tf_locatorsFolder.getText()); //$NON-NLS-1$

		// Output temporary folder
		m_flatIndexFolderPath = Paths.get(m_tf_outputPathFlat.getText()); //$NON-NLS-1$
		// All three paths are taken from the text fields at launch time; later edits do not affect
		// a running job.
		m_concatIndexFolderPath = Paths.get(m_tf_outputPathConcat.getText()); //$NON-NLS-1$

		// reporting
		m_progressConcatReporter = new Consumer<Float>() {
			@Override
			public void accept(Float t) {
				m_progressBar_Concat.setProgress(t);
			}
		};

		// Messages starting with "-" reach the log area only with verbose logs on; all messages
		// are printed to standard output.
		m_stepReport = t -> { 
			if (m_btnVerfboseLogs.isSelected() || !t.startsWith("-")) { //$NON-NLS-1$
				m_textAreaLog.add(t + '\r', !m_btn_lockLogs.isSelected()); 
			}
			System.out.print(t + '\r');
		};

		// clean concat folder
		if (isConcatCloud()) {
			// The concat folder is emptied before any work, and a failure stops the launch with a
			// dialog.
			if (! cleanDir(m_concatIndexFolderPath, true) ) {

				JOptionPane.showMessageDialog(MySurvey_SIOCGenerator.this, "Could NOT create/clean the folder:\n" + m_concatIndexFolderPath, //$NON-NLS-1$
						"", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				return false;
			}
		}

		// A false result here also covers the case where an existing flat octree is being
		// concatenated in the background.
		if (! setupDirectories()) {
			return false;
		}

		// creation log
		Path logPath = isConcatCloud() ? m_concatIndexFolderPath : m_flatIndexFolderPath;
		// Per-run log goes to a "log" folder inside the concat folder, or inside the flat folder
		// when concatenation is off.
		Rvlog.initialize(logPath.resolve("log"));

		// --------------------
		// en metre
		if (cb_decimateLocator.isSelected())
		{
			// Granularity in metres: the spinner's 3 mm gives 0.003; with the option off, 0.003 m
			// is used anyway.
			m_limitGranularity = Float.parseFloat(spinner_LocatorDecimation.getValue().toString()) / 1000.0F;
		} else {
			m_limitGranularity = 3.0f / 1000.0F;
		}
		
		double dFail=  Double.NaN;
		double fParsed = RvUtilParsing.string2Number(m_spinnerPrecision.getValue().toString(), dFail).doubleValue();
		if (fParsed == dFail) {
			String msg = "Invalid precision granularity.";
			m_stepReport.accept(msg);
			JOptionPane.showMessageDialog(MySurvey_SIOCGenerator.this, msg,
					"Input parsing error", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// Precision in metres: 1 mm gives 0.001.
		m_fPosPrecision = (float) fParsed / 1000.0F;

		fParsed = RvUtilParsing.string2Number(m_spinnerFileSizeLimit.getValue().toString(), dFail).doubleValue();
		if (fParsed == dFail) {
			String msg = "Invalid file size limit.";
			m_stepReport.accept(msg);
			JOptionPane.showMessageDialog(MySurvey_SIOCGenerator.this, msg
								, "Input parsing error"
								, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// MB to bytes, e.g. 2048 becomes 2147483648.
		m_iMaxFileSize = (long) (fParsed * BYTES_PER_MB);
		
		return true;
	}

	/**
	 * @param mszToExclude
	 * @return all items of the exclusion volume files
	 */
	private List<IRvOctreeComponent> getItemsExcluded(File[] mszToExclude) {
		// An empty list, never null, is returned when there are no files.
		final List<IRvOctreeComponent> allItems = new ArrayList<IRvOctreeComponent>();
	
		if (mszToExclude != null) {
			for (File f : mszToExclude) {
				// Each file goes through the generic loader; files that fail to load give null and
				// are skipped, and every item of each loaded group, at any depth, is collected.
				RvImportOperation importer = RVIO.loaderFor(f.toPath());
				RvDEItemGroup highestLevelGroup = importer.tryLoad();
				if (highestLevelGroup != null) {
					highestLevelGroup.forAllItemsRecursive(item -> allItems.add(item));
				}
			}
			return allItems;
		} else {
			return allItems;
		}
	}
	
	/**
	 * @param vItemsExcluded
	 * @return
	 */
	private boolean createFilter(List<IRvOctreeComponent> vItemsExcluded) {
	
		double leafSize = 1; // since the POC will be very slow and we have to go far down to avoid missing intersections
		// With no exclusion items, no octree is built and the parameters keep their default filter
		// that only drops id -1 points.
		final RvModel3DOctree exclusionVolumesOctree = (!RvUtil.isNullOrEmpty(vItemsExcluded)) ? new RvModel3DOctree(vItemsExcluded, leafSize, null) :  null;
	
		if (exclusionVolumesOctree == null) {
			return true;  // no exclusion volume
	
		}
		
		// The filter returns true to keep a point. Only volumes in the octree nodes around the
		// point are tested, and the first volume containing it makes the point rejected.
		m_params.filter = rec -> {
			if (rec.getId() == -1) {
				return false; // ignore points with id -1
			}
			List<RvOctreeNode> nodes = exclusionVolumesOctree.getConcernedNodes(rec.getX(),rec.getY(),rec.getZ());
			if (!RvUtil.isNullOrEmpty(nodes)) {
				
				// Volumes shared by several nodes are tested once per point; the mutable flag lets
				// the lambda record a hit and skip later tests.
				Set<RvDEItem> alreadyTreatedItems = new HashSet<RvDEItem>(); 
				RvMutable.Boolean bDidntFindEmbeddingItem = new RvMutable.Boolean(); 
				bDidntFindEmbeddingItem.set(true);
				
				for (RvOctreeNode node : nodes) {
					node.forAllModels(comp -> {
						if (comp instanceof  RvDEItem) {
							RvDEItem item = (RvDEItem )comp;
							if (    !alreadyTreatedItems.contains(item)  
								&&  bDidntFindEmbeddingItem.get()) {
	
								if (item.contains_raw(rec.getXD(), rec.getYD(), rec.getZD())) {
									bDidntFindEmbeddingItem.set(false);
								} else {
									alreadyTreatedItems.add(item);
								}
							}
						}
					});
				}
				// points inside an exclusion volume are dropped
				return bDidntFindEmbeddingItem.get();
			}
			return true;  		
		};
		
		return true;
	}
	
	/**
	 * informe l'IHM de la supervision si elle est activee
	 */
	private
	void preparePool() {
		// Both the supervision dialog and the work order must exist; before launch this does
		// nothing.
		if (m_supervisionIhm == null || m_workOrder == null) {
			return;
		}
		ArrayList<WriteJob> pool = m_workOrder.getPool();
		int poolSize = m_workOrder.getPoolSize();
		// Each queue is shown as a count and as a whole-number percentage of the pool size: 30
		// jobs in a pool of 120 gives 25. A pool size of 0 throws, and the error is logged by the
		// tick's catch.
		int poolRatio = pool.size() * 100 / poolSize;
		m_supervisionIhm.setPoolValue(pool.size(), poolRatio);
		Queue<WriteJob> sortableQueue = m_workOrder.getReadQueue();
		int sortableQueueRatio = sortableQueue.size() * 100 / poolSize;
		m_supervisionIhm.setSortableValue(sortableQueue.size(), sortableQueueRatio);
		Queue<WriteJob> writableQueue = m_workOrder.getWriteQueue();
		int writableQueueRatio = writableQueue.size() * 100 / poolSize;
		m_supervisionIhm.setWritableQueueValue(writableQueue.size(), writableQueueRatio);
		long maxMemory = Runtime.getRuntime().maxMemory();
		Runtime run = Runtime.getRuntime();
		// After the next line the value is total heap minus free heap, i.e. memory in use; with 8
		// GB max and 2 GB in use the ratio is 25.
		long freeMemory = run.freeMemory() + maxMemory - run.totalMemory();
		freeMemory = maxMemory - freeMemory;
		long freeMemoryRatio = freeMemory * 100 / maxMemory;
		// bytes to gigabytes
		m_supervisionIhm.setRamValue(freeMemory / 1_000_000_000, (int) (freeMemoryRatio));
		m_supervisionIhm.setPoolSystemSize(poolSize);		
		MachineGunByteWorker machineGunByteWorker = m_workOrder.getMachineGunByteWorker();
		// Compression time is converted from milliseconds to minutes, e.g. 90000 ms gives 1.5.
		float zipDuration = (float)(machineGunByteWorker.getZipDuration()) / 60_000f;
		m_supervisionIhm.setUnzipDurationValue(zipDuration);
	}
	
	/**
	 * indique dans la barre de progression la locator en cours de traitement
	 */
	private void setLocatorName(RvBiProgressReporter progressReporter)
	{
		// The "locator " label prefix is removed so only the name fits in the narrow field; a null
		// name clears the field.
		String str = progressReporter.getReader();
		if (str != null) {
			str = str.replace("locator ", "");
		}
		m_tfCurrentReadingLocatorName.setText(str);

		str = progressReporter.getWriter();
		if (str != null) {
			str = str.replace("locator ", "");
		}
		m_tfCurrentWritingLocatorName.setText(str);
	}

	/**
	 * @return false if the process should stop
	 */
	private boolean setupDirectories() {
		
		// A missing or empty flat folder is simply created; a non-empty one makes the user choose
		// between rebuilding and reusing it.
		if (m_flatIndexFolderPath.toFile().exists() && !RvUtilFile.isDirEmpty(m_flatIndexFolderPath)) {
	
			int res = JOptionPane.showConfirmDialog(null,"Directory \"" + m_flatIndexFolderPath + "\" already contains a flat octree, but its integrity is unknown.\n"
					+ "Press YES to delete the contents of this folder now and perform a new octree generation.\n"
					+ "Press NO to skip generation and concatenate this existing flat octree now.\n"
					,"Delete existing flat octree?",  JOptionPane.YES_NO_OPTION);
	
			// Answering NO, or closing the dialog, reuses the existing flat octree: it is reloaded
			// and concatenated on a background thread, and false is returned so no new build
			// starts.
			if (res != JOptionPane.YES_OPTION) {
				workInProgress(true);
				try {
					RvOctreeSerializer<RvPointCloudIndexingOctree> serOctSrcFlat = 
							new  RvOctreeSerializer<RvPointCloudIndexingOctree>(RvPointCloudIndexingOctree.class, m_flatIndexFolderPath);
					serOctSrcFlat.buildOctreeFromFolder();
					RvOctreeConcatWorkOrder rvOctreeConcatWorkOrder = new RvOctreeConcatWorkOrder(serOctSrcFlat, m_concatIndexFolderPath);
					// Any failure during the concat is logged and yields false;
					// workInProgress(false) runs either way once the future completes.
					CompletableFuture.supplyAsync(() -> {
							rvOctreeConcatWorkOrder.runConcat(m_progressConcatReporter, m_stepReport);
							return true;
						}).exceptionally(t -> { Rvlog.logger.error(Rvlog.toString(t));
							return false;
						}).thenRun(() -> workInProgress(false));
				} catch (IOException e) {
					Rvlog.logger.error(Rvlog.toString(e));
					workInProgress(false);
				}
				return false;
			} else {
	
				m_stepReport.accept("Clearing dir: " + m_flatIndexFolderPath);
				// Answering YES empties the flat folder without asking again; a failure aborts the
				// launch.
				if (! cleanDir(m_flatIndexFolderPath, false) ) {
					m_stepReport.accept("Clearing dir: " + m_flatIndexFolderPath);
					JOptionPane.showMessageDialog(MySurvey_SIOCGenerator.this, "Could NOT create/clean the folder:\n" + m_flatIndexFolderPath, //$NON-NLS-1$
							"", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
					return false;
				}
			}
		} else {
			m_flatIndexFolderPath.toFile().mkdirs();
		}
		return true;
	}

	/**
	 * @param bRunning
	 */
	private void workInProgress(boolean bRunning) {

		// Called with true at start and false at the end; both calls disable the input and option
		// panels and the launch button, and nothing here enables them again.
		m_bLaunched = true;
		
		m_workInProgress = bRunning;
		
		m_btn_supervision.setEnabled(bRunning);
		m_btn_launchProcess.setEnabled(false);
		
		setEnabledPropagateCheckTip(m_panel_inputFolder, false);
		setEnabledPropagateCheckTip(m_panel_Options, false);
	}

	/**
	 * create Octree Spatial Indexing params for E57 files
	 * 
	 * @return the created params
	 */
	private SpatialIndexingParams createFlatParamsE57(Path projectRootFolder
													, Path flatIndexFolderPath
													, float limitGranularity
													, float fPosPrecision
													, long iMaxFileSize
													) {

		// E57 sources get fixed values: no max distance or prefix, no concentric processing, and a
		// station id taken from the field.
		SpatialIndexingParams params = new SpatialIndexingParams();
		// src files
		params.readerListE57 = m_E57listToProcess;

		// path destination dir
		params.indexationDir = flatIndexFolderPath;
		params.acquisitionKey = "";
		params.locatorSourcePath = projectRootFolder;
		params.origin = new Points.Point2d(0.0, 0.0);
		params.pointSpacingInMeter = 0.;
		params.limitGranularity = limitGranularity;
		params.fPosPrecision = fPosPrecision;
		params.endDepthOfTopConcat = 4;
		params.concatenateStep = 2;
		params.concatenationMethodTypeInt = 1;
		
		params.bDecimation = true;
		
		params.writeMin = 200;

		String gridsize = (String) m_combogridSize.getSelectedItem();
		params.gridSize = Integer.parseInt(gridsize);
		
		params.useSimplifiedLocatorBB = true;
		// Leaves two cores free with a minimum of one: 8 cores give 6 threads, 2 cores give 1.
		params.parallelThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
		params.filter = p -> { return p.getId() != -1; }; // ignore points with id -1
		// color
		params.m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat;
		// The record format depends on quality, normals, colour count and the station-id range, so
		// those options must be final before this call.
		params.m_rangedMeta = RvSpatialIndexingPointFormats.createFastRangedMeta(m_checkBoxQuality.isSelected(), m_iMaxStationID,  m_checkBoxNormals.isSelected(), getNumColors());
		// The root record format is the first entry of the flattened metadata at level 0.
		params.m_rootRecordFormat = RvPointCloudOctree.flattenRecordMeta(params.m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass) [0];
		// others
		params.m_iMaxStationID = m_iMaxStationID;
		params.m_sourceType = SourceType.SourceTypeImport.E57;
		params.m_dateCreated = new Date();
		params.treatLocatorsConcentrically = false;
		params.dynamicallyCutGranularity = false;
		// The byte limit is capped at 2 GiB (2147483648), so larger values passed in are clamped.
		params.m_iMaxFileSize = Math.min(iMaxFileSize, 2147483648L);

		return params;
	}

	/**
	 * create Octree Spatial Indexing params for locators
	 * 
	 * @return the created params
	 */
	public static SpatialIndexingParams createFlatParamsLocators(Path projectRootFolder
																, Path flatIndexFolderPath
																, int maxDistance
																, String prefixLocatorDoubleDistance
																, float limitGranularity
																, float fPosPrecision
																, long iMaxFileSize
																, boolean bConcentric
																, int iGridSize
																, boolean bHasFlags
																, boolean bQuality
																, boolean bNormals
																, short iMaxStationID
																, byte iNumColors)
	{

		// Static and independent of the window, so it can build locator parameters from plain
		// values; the E57 reader list stays null.
		SpatialIndexingParams params = new SpatialIndexingParams();
		
		// src files
		params.readerListE57 = null;

		// path destination dir
		params.indexationDir = flatIndexFolderPath;
		params.acquisitionKey = "";
		params.locatorSourcePath = projectRootFolder;
		params.origin = new Points.Point2d(0.0, 0.0);
		
		// Locators whose names match the prefix get twice the default distance: 40 m becomes 80 m.
		params.setDefaultMaxDistance(maxDistance);
		params.setMaxDistanceForPrefix(prefixLocatorDoubleDistance, maxDistance * 2);
		
		params.pointSpacingInMeter = 0;
		
		params.limitGranularity = limitGranularity;
		params.fPosPrecision = fPosPrecision;
		params.endDepthOfTopConcat = 4;
		params.concatenateStep = 2;
		params.concatenationMethodTypeInt = 1;
		
		params.bDecimation = true;
		
		params.writeMin = 200;

		params.gridSize = iGridSize;
		
		params.useSimplifiedLocatorBB = true;
		
		params.parallelThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
		params.filter = p -> { return p.getId() != -1; }; // ignore points with id -1

		// color
		params.m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat;
		if (bHasFlags) {
			Rvlog.logger.error("WARNING : bHasFlags = true, THIS IS A POC FEATURE!!!!");
		}
		params.m_rangedMeta = RvSpatialIndexingPointFormats.createFastRangedMeta(bQuality, iMaxStationID,  bNormals, bHasFlags, iNumColors);
		params.m_rootRecordFormat = RvPointCloudOctree.flattenRecordMeta(params.m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass) [0];

		// others
		params.m_iMaxStationID = iMaxStationID;
		params.m_sourceType = SourceType.SourceTypeImport.LOCATORS;
		params.m_dateCreated = new Date();

		// Concentric processing also turns on dynamic granularity cutting; both stay off
		// otherwise.
		params.treatLocatorsConcentrically = bConcentric;
		
		params.dynamicallyCutGranularity = bConcentric; 

		params.m_iMaxFileSize = Math.min(iMaxFileSize, 2147483648L);

		return params;
	}
	
	/**
	 * Create the flat octree, then concatenate it if requested
	 */
	private void createThenConcat(Path pathSourceFlat
								, Path pathOutputConcat
								, File locatoriDlistFileNameFlat
								, boolean isConcatOctree
								, RvBiProgressReporter progressReporter
								, Consumer<String> stepReport
								, Consumer<Float> progressConcatReporter
								, ScheduledFuture<?> reportLoop) 
	{

		// Runs the flat build asynchronously, then in the follow-up stage optionally runs the
		// concat synchronously and finishes with the completion dialogs; exceptions from either
		// stage end in the failure handler.
		CountDownLatch isDone = new CountDownLatch(1);
		m_workOrder.doAsync(progressReporter, stepReport)
				.thenAcceptAsync((bSuccess) -> {
					// doAsync completes with the exception that stopped the indexing, null on success
					if (bSuccess != null) {
						Rvlog.logger.error(Rvlog.toString(bSuccess));
						reportLoop.cancel(false);
						m_textAreaLog.add("Echec de l'indexation !"); //$NON-NLS-1$
						workInProgress(false);
						return;
					}
					RvOctreeSerializer<RvPointCloudIndexingOctree> serLoadFlatOctree =
							m_workOrder.getFlatSerializer();
					
					// The serializer is pointed at the flat folder so it can be rebuilt from disk
					// for the concat.
					serLoadFlatOctree.setPathTopDir(pathSourceFlat, false);
					isDone.countDown();
					
					progressMethod(isConcatOctree,
							m_workOrder.getReadProgress(), 
							m_workOrder.getWriteProgress(), 
							(m_concatWorkOrder != null) ? m_concatWorkOrder.getProgress() : 0.f);
		
					// Elapsed times are appended to the "log" file in the flat indexation folder.
					String flatFinalTime = RvUtilDate.getTimeElapsedString(m_workOrder.getStartTime());
					RvOctreeCreationWorkOrder.writeLog(serLoadFlatOctree.m_params.indexationDir.toString(), "log", "Flat Final Time: " + flatFinalTime + "\n");
					
					if (isConcatOctree) {
						stepReport.accept("------------------------------------\nStarting concatenation in folder : " + pathOutputConcat);
						Path locatoriDlistFileNameConcat = (pathOutputConcat.resolve("locatorIds.txt"));
						// A failed id list copy is logged and shown, but the concatenation still
						// runs.
						try {
							Files.copy(locatoriDlistFileNameFlat.toPath(), locatoriDlistFileNameConcat, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e2) {
							Rvlog.logger.error(e2.getMessage());
							m_textAreaLog.add(e2.getMessage());
						}
		
						try {
							// The skipped-point count from the byte worker is stored on the
							// serializer before it reloads the flat folder and is handed to a new
							// concat work order.
							serLoadFlatOctree.m_iDiscardedPoints = m_workOrder.getMachineGunByteWorker().calcNumSkippedPoints();
							serLoadFlatOctree.buildOctreeFromFolder();
							m_concatWorkOrder = new RvOctreeConcatWorkOrder(serLoadFlatOctree, pathOutputConcat);
	
							m_concatWorkOrder.runConcat(progressConcatReporter
													  , stepReport);
	
							progressMethod(isConcatOctree,
									m_workOrder.getReadProgress(), 
									m_workOrder.getWriteProgress(), 
									m_concatWorkOrder.getProgress());
		
							String concatFinalTime = RvUtilDate.getTimeElapsedString(m_concatWorkOrder.getStartTime());
							RvOctreeCreationWorkOrder.writeLog(serLoadFlatOctree.m_params.indexationDir.toString(), "log", "Concat Final Time: " + concatFinalTime + "\n");
						} catch (Exception e) {
							Rvlog.logger.error(Rvlog.toString(e));
						}
					}
		
						
					// The polling task stops before the final messages, so the bars keep the last
					// values set above.
					reportLoop.cancel(false);
					stepReport.accept("------------------------------------\nConcatenation done.\n");
					String globalFinalTime = RvUtilDate.getTimeElapsedString(m_workOrder.getStartTime());
					RvOctreeCreationWorkOrder.writeLog(serLoadFlatOctree.m_params.indexationDir.toString(), "log", "Global Final Time: " + globalFinalTime + "\n");
					
					m_textAreaLog.add(""); //$NON-NLS-1$
					m_textAreaLog.add("Indexation terminée !"); //$NON-NLS-1$
					workInProgress(false);
					JOptionPane.showMessageDialog(MySurvey_SIOCGenerator.this, "L'indexation spatiale est terminée.",
							"Traitement terminé", JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
					// The flat folder is read again from its text field; YES deletes it, skipping
					// symbolic links as the helper's name says.
					Path tempFolder = Paths.get(m_tf_outputPathFlat.getText());
					if (JOptionPane.showConfirmDialog(s_mainFrame, "Would you like to delete the temporary 'flat' folder:\n" + tempFolder.toString(),
					        "Delete the temporary folder", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
					{
						RvUtilFile.deleteDirNotSymLinks(tempFolder, true);
						m_textAreaLog.add("Dossier effacé!"); //$NON-NLS-1$
					}
					m_textAreaLog.add("Fin du traitement!"); //$NON-NLS-1$
			}).exceptionally(t -> {
					Rvlog.logger.error(Rvlog.toString(t));
					reportLoop.cancel(false);
					m_textAreaLog.add("Echec de l'indexation !"); //$NON-NLS-1$
					workInProgress(false);
					return null;
			});
	}

	/**
	 * @return the number of color channels selected
	 */
	private byte getNumColors() {
		// Intensity gives 1 channel, RGB 3, IRGB 4; 0 only if no button is selected.
		if (m_rdbtnIntensity.isSelected()) {
			return 1;
		}
		if (m_radioRGB.isSelected()) {
			return 3;
		}
		if (m_radioIRGB.isSelected()) {
			return 4;
		}
		
		return 0;
	}

	/**
	 * 
	 * @param selected
	 */
	public void setSupervisionButton(boolean selected) {
		// The dialog is placed 10 px right of the main window with bottom edges aligned: a frame
		// at x 100 and 1200 px wide puts it at x 1310.
		m_btn_supervision.setSelected(selected);
		if (m_supervisionIhm != null) {
			if (selected) {
				Point locationOnScreen = this.getLocationOnScreen();
				java.awt.Dimension size = this.getSize();
				int left = (int) (locationOnScreen.x + size.getWidth() + 10.d);
				int top = (int) (locationOnScreen.y + size.getHeight() - m_supervisionIhm.getHeight());
				m_supervisionIhm.setLocation(left, top);
			}
			m_supervisionIhm.setVisible(selected);
		}
		updatebuttonColor(m_btn_supervision);
		
	}

	private
	void progressMethod(boolean isConcatOctree, float readingProgress, float writingProgress, float concatProgress) {
		// Receives progress on a 0 to 100 scale, fills all bars, and estimates the remaining time
		// from the global progress.
		float flatOctreeProgress = 0.f;
		float globalOctreeProgress = 0.f;
		long timeElapsed = 0;
		long currenttimeElapsedSecond = 0;
		long globalEstimatedTime = 0;
			m_progressBar_LocatorReading.setProgress(readingProgress);
			m_progressBar_NodeWriting.setProgress(writingProgress);
			// Flat progress weights reading 60% and writing 40%: reading 50 and writing 25 give
			// 40.
			flatOctreeProgress = readingProgress * 0.6f + writingProgress * 0.4f;
			m_progressBar_Flat.setProgress(flatOctreeProgress);
	
			globalOctreeProgress = 0.f;
			if (isConcatOctree) {
				// With concatenation the flat build counts for 88% and the concat for 12%: flat 50
				// and concat 0 give 44.
				globalOctreeProgress = flatOctreeProgress * 0.88f 
												+ concatProgress * 0.12f;
			} else {
				globalOctreeProgress = flatOctreeProgress;
			}
	
			m_progressBar_Concat.setProgress(concatProgress);
			m_progressBar_Global.setProgress(globalOctreeProgress);
	
	
			if (m_workOrder != null) {
				// Elapsed seconds stay 0 until a work order exists.
				timeElapsed = RvUtilDate.getTimeElapsedSeconds(m_workOrder.getStartTime());
				currenttimeElapsedSecond = RvUtilDate.getTimeElapsedSeconds(m_workOrder.getStartTime());
			}
	
			m_PanelTimeElapsed.setTime(timeElapsed);
			// Total time is extrapolated linearly: 440 s at 44% gives 1000 s, so 560 s remain.
			globalEstimatedTime = (long) (currenttimeElapsedSecond * 100 / globalOctreeProgress);
			m_PanelTimeRemaining.setTime(globalEstimatedTime - timeElapsed);
	}
	
	/**
	 * Panel d'affichage du temps
	 */
	private final class TimePanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		private JLabel m_lb_time;
	
		/**
		 * Constructeur
		 */
		public TimePanel() {
			// A single bold label; setTime formats the seconds with RvUtilDate.
			setLayout(new MigLayout("", "", ""));
	
			m_lb_time = new JLabel("");
			m_lb_time.setFont(bigboldFont);
			add(m_lb_time, "cell 3 0");
		}
	
		/**
		 * set Time : Sets the elapsed time in seconds.
		 * 
		 * @param seconds the elapsed time in seconds
		 */
		public void setTime(long seconds) {
			String tstr = RvUtilDate.getTimeShortString(seconds);
			m_lb_time.setText(tstr);
		}
	
	}
	
	public int getPoolSize() {
		// 0 before any run, which also keeps callers from reading a missing work order.
		return m_workOrder != null ? m_workOrder.getPoolSize() : 0;
	}

	/**
	 * Locators found in the input folder, sorted into status lists
	 */
	public class SearchedFiles {
		/**
		 * Holds the locators found by one search; updateInternalLists rebuilds every list below
		 * from it.
		 */
		private List<RvLocator> m_locatorList = null; 
		/**
		 * Name and id occurrence counts used to fill the two duplicate lists.
		 */
		private HashMap<String, Integer> m_locatorList_Names = new HashMap<String, Integer>();
		private List<RvLocator> m_locatorList_DuplicateNames = new ArrayList<RvLocator>();
		
		private List<RvLocator> m_locatorList_Invalid = new ArrayList<RvLocator>();
		private List<RvLocator> m_locatorList_Georeferenced = new ArrayList<RvLocator>();
		private List<RvLocator> m_locatorList_FreeStation = new ArrayList<RvLocator>();
		
		private List<RvLocator> m_locatorList_AlreadyIndexed = new ArrayList<RvLocator>();
		private List<RvLocator> m_locatorList_NotAlreadyIndexed = new ArrayList<RvLocator>();

		private List<RvLocator> m_locatorList_Color = new ArrayList<RvLocator>();
		private List<RvLocator> m_locatorList_BWOnly = new ArrayList<RvLocator>();
		private List<RvLocator> m_locatorList_DEPTHbuffer = new ArrayList<RvLocator>();
		private List<RvLocator> m_locatorList_DATFile = new ArrayList<RvLocator>();

		private HashMap<Integer, Integer> m_locatorList_Ids = new HashMap<Integer, Integer>();
		private List<RvLocator> m_locatorList_DuplicateIds = new ArrayList<RvLocator>();

		public void setlocatorList(List<RvLocator> loclist) { m_locatorList = loclist; };
		public List<RvLocator> getlocatorList() { return m_locatorList; };

		private JLabel m_labelInfo = null;
		private RvProgressBar m_progressbar = null;

		// KPIs
		private long m_totalSizeDepthFilesSize = 0;

		public SearchedFiles(File baseFolder, JLabel labelInfo, RvProgressBar progressbar) {
			// The base folder is not stored; the search folder is passed again to
			// updateLocatorListFromFolder.
			m_labelInfo = labelInfo;
			m_progressbar = progressbar;
			m_locatorList = new ArrayList<RvLocator>();
		}

		/**
		 * @param folder
		 * @return
		 */
		private List<RvLocator> findLocators(File folder, List<RvLocator> locList, BiConsumer<Float, Integer> watcher) {

			// Recursive search: a null watcher or list is replaced by a no-op or a new list, and
			// found locators are added to the shared list.
			if (watcher == null) {
				watcher = (percent, count) -> {};
			}
			if (locList == null) {
				locList = new ArrayList<RvLocator>();
			}

			File[] files = null;
			if (folder != null && folder.isDirectory()) {
				// Only entries accepted by the locator filter are visited, directories included.
				files = folder.listFiles(LocatorHelper.locFilter);

				int ctr = 0;
				int total = files.length;
				for (File file : files) {
					ctr++;
					if (file.isDirectory()) {
						// Subfolders whose lower-case name contains "panosuhd" are not searched.
						if (file.getName().toLowerCase().contains("panosuhd") == false) {
							findLocators(file, locList, watcher);
						}
					}
					else {
						RvLocator loc = new RvLocator(file.toPath(), null);
						locList.add(loc);		
						System.out.println("Locators in folder : " + locList.size());
						// The fraction is per folder level: the third of four entries reports 0.75
						// even inside a subfolder.
						watcher.accept((float) ctr / total, locList.size());
					}
				}
				return locList;
			}
			return locList;
		}

		@Nullable
		private static List<Path> SearchE57(File pathFile)  {
			// Walks the whole tree and keeps files with an .e57 extension in any letter case; an
			// I/O error is logged and null returned.
			try {
				Stream<Path> filter = Files.walk(pathFile.toPath())
						.filter(p -> FilenameUtils.isExtension(p.getFileName().toString().toLowerCase(), "e57"));
				return filter.collect(Collectors.toList());
			} catch (IOException e) {
				Rvlog.logger.error("error in SearchedE57"); //$NON-NLS-1$
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
		}
		

		public class MyWorker extends SwingWorker<Object, String> {

			/** m_folderPath */
			private File m_folderPath;

			/** loclist */
			private List<RvLocator> m_locatorListinWorker = null; 

			/**
			 * 
			 * @param locList
			 * @param folder
			 */
			public MyWorker(List<RvLocator> locList, File folder) {
				// Only the folder is kept; the worker builds its own list.
				m_folderPath = folder;
			}

			/**
			 * @see javax.swing.SwingWorker#doInBackground()
			 */
			@Override
			protected Object doInBackground() throws Exception {
				// The first published chunk makes process show the indeterminate bar.
				publish(new String[] { "Start"}); //$NON-NLS-1$
				m_locatorListinWorker = findLocators(m_folderPath, null, this::onProgress);
				// The highest id is one below the next free id RvSiteStructure computes for the
				// found locators.
				m_iMaxStationID = (short) (RvSiteStructure.getNewLocatorID(m_locatorListinWorker) - 1);
				return m_locatorListinWorker;
			}

			/**
			 * @param chunks
			 * @see javax.swing.SwingWorker#process(java.util.List)
			 */
			@Override
			protected void process(List<String> chunks) {
				System.out.println("set progressBar visible ");
				m_progressbar.setVisible(true);
				m_progressbar.setIndeterminate(true);
			}

			
			private void onProgress(Float percent, Integer totalLOC) {
				// Fractions from findLocators become percentages and the count of locators found
				// so far is shown.
				m_progressbar.setProgress(percent * 100);
				m_lb_LocatorList.setText(totalLOC + " locators à traiter");
			}
			
			/**
			 * Done
			 * 
			 * @see javax.swing.SwingWorker#done()
			 */
			@Override
			protected void done() {
				// Runs on the Swing thread after the search; it stores the result, picks the E57
				// branch when no locator was found, then fills the statistics.
				m_progressbar.setVisible(false);
				
				setlocatorList(m_locatorListinWorker);
				if (RvUtil.isNullOrEmpty(m_locatorListinWorker)) {
					m_labelInfo.setText("aucun locator à traiter");
					m_labelInfo.setFont(bigboldFont);
					m_labelInfo.setForeground(Color.RED);


					m_panel_locatorsInfos.setVisible(false);


					// nothing in locators list, search for e57 : 
					m_searchedE57List = RvUtilFile.findFilesByExt(m_folderPath, RvUtilFormat.EXT_E57, true);
					if (RvUtil.isNullOrEmpty(m_searchedE57List))
					{
						m_inputPathisOk = false;
					}
					else
					{
						// E57 files get their global bounding box loaded into the limit spinners
						// and their readers opened before the count is shown.
						getBoundingBoxFromE57files(m_searchedE57List);

						m_lb_LocatorList.setText("( " + m_searchedE57List.size() + " fichiers E57 à traiter )"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						m_lb_LocatorList.setForeground(RvComponentsFB.greenColor);
						m_lb_LocatorList.setFont(bigboldFont);

						m_bImportE57 = true;
					}


				} else {
					m_labelInfo.setText(m_locatorListinWorker.size() + " locators à traiter");
					m_labelInfo.setFont(bigboldFont);
					m_labelInfo.setForeground(RvComponentsFB.greenColor);
					m_panel_locatorsInfos.setVisible(true);
				}

				// Runs in both branches; an empty locator list gives zero counts.
				updateInternalLists();
				m_lb_statLocatorsTotal.setValue("Locators", m_locatorList.size());
				
				m_lb_statLocatorsTotal.setstate(!m_locatorList.isEmpty(), true, m_locatorList);
				
				m_lb_statLocatorsInvalid.setValue("Locators non valides", m_locatorList_Invalid.size());
				m_lb_statLocatorsInvalid.setstate(m_locatorList_Invalid.isEmpty(), true, m_locatorList_Invalid);
				
				m_lb_StatLocators_DuplicateNames.setValue("Noms en doublon", m_locatorList_DuplicateNames.size());
				m_lb_StatLocators_DuplicateNames.setstate(m_locatorList_DuplicateNames.isEmpty(), true, m_locatorList_DuplicateNames);

				m_lb_StatLocatorsDuplicateId.setValue("ID en doublon", m_locatorList_DuplicateIds.size());
				m_lb_StatLocatorsDuplicateId.setstate(m_locatorList_DuplicateIds.isEmpty(), true, m_locatorList_DuplicateIds);

				// If any locator is a free station the label shows the free-station count as a
				// warning, otherwise the georeferenced count as fine.
				if (m_locatorList_FreeStation.isEmpty()) { 
					m_lb_StatLocatorsGeoreferenced.setValue("Calés", m_locatorList_Georeferenced.size());
					m_lb_StatLocatorsGeoreferenced.setstate(true, true, m_locatorList_Georeferenced);
				} else { 
					m_lb_StatLocatorsGeoreferenced.setValue("Non calés", m_locatorList_FreeStation.size());
					m_lb_StatLocatorsGeoreferenced.setstate(false, true, m_locatorList_FreeStation);
				}
				
				m_lb_StatLocatorsNotIndexed.setValue("Non déjà indéxés", m_locatorList_NotAlreadyIndexed.size());
				m_lb_StatLocatorsNotIndexed.setstate(m_locatorList_NotAlreadyIndexed.isEmpty(), true, m_locatorList_NotAlreadyIndexed);

				m_lb_StatLocatorswithColor.setText("Couleur/NB:  " + m_locatorList_Color.size() + "/" + m_locatorList_BWOnly.size());
				// Colour state is fine only when every locator has colour, or every one has B/W:
				// with 10 locators, 10 colour and 7 B/W, the B/W part fails.
				if ( ((m_locatorList_Color.isEmpty() == false) && (m_locatorList_Color.size() != m_locatorList.size())) 
						|| ((m_locatorList_BWOnly.isEmpty() == false) && (m_locatorList_BWOnly.size() != m_locatorList.size()))
						|| (m_locatorList_Color.isEmpty() && m_locatorList_BWOnly.isEmpty())) {
					m_lb_StatLocatorswithColor.setstate(false, false, null);
				} else {
					m_lb_StatLocatorswithColor.setstate(true, false, null);
				}
				
				m_lb_StatLocatorsDEPTHBuffers.setValue( "Depth buffers", m_locatorList_DEPTHbuffer.size());
				// Depth buffers count as fine only when every locator has one.
				m_lb_StatLocatorsDEPTHBuffers.setstate(m_locatorList_DEPTHbuffer.size() == m_locatorList.size(), true, m_locatorList_DEPTHbuffer);
			
				// set size KPIS
				System.out.println("Total DEPTH size : " + getGigaFromBytes(m_totalSizeDepthFilesSize) + " Gb.");
				// Required sizes come from the summed depth-buffer size and the two ratios; E57
				// inputs sum to zero.
				m_outputPathFlatRequiredSpace = (long) ((double) m_totalSizeDepthFilesSize * m_ratioDepthSizeFlat);
				m_outputPathConcatRequiredSpace = (long) ((double) m_totalSizeDepthFilesSize * m_ratioDepthSizeConcat);
				
				System.out.println("ratio size FLAT : " + m_ratioDepthSizeFlat);
				System.out.println("ratio size CONCAT : " + m_ratioDepthSizeConcat);
				
				System.out.println("Required size FLAT : " + m_outputPathFlatRequiredSpace);
				System.out.println("Required size CONCAT: " + m_outputPathConcatRequiredSpace);
				
				System.out.println("Required size FLAT : " + getGigaFromBytes(m_outputPathFlatRequiredSpace) + " Gb.");
				System.out.println("Required size CONCAT : " + getGigaFromBytes(m_outputPathConcatRequiredSpace) + " Gb.");

				// job done
				m_workInProgress = false;
				updaterequiredSpace();
				pack();
			}
		}

		public void updateLocatorListFromFolder(File folder) {
			// Shows an orange searching message before the worker starts.
			m_labelInfo.setText(" ( Recherche des locators dans le dossier sélectionné... )");
			m_labelInfo.setFont(bigboldFont);
			m_labelInfo.setForeground(Color.ORANGE);
			
			// A null input, or a file that is neither a directory nor an E57 file, ends at once
			// with the red message and no worker.
			if (folder == null || (!folder.isDirectory() && !RvUtilFormat.EXT_E57.isFileExtension(folder))) {
				m_labelInfo.setText("aucun locator à traiter");
				m_labelInfo.setFont(bigboldFont);
				m_labelInfo.setForeground(Color.RED);
			} else {
				// The worker runs on a background thread and reports back through done.
				SearchedFiles.MyWorker searchWorker = new SearchedFiles.MyWorker(m_locatorList, folder);
				searchWorker.execute();
				searchWorker = null;
			}
		}

        /**
         * Update internal cache : creation of internal lists
         */
        public void updateInternalLists()
        {
        	// Every list and counter is cleared first, so calling it again on the same list gives
        	// the same result.
        	if (m_locatorList == null) {
        		return;
        	}
        	m_locatorList_Invalid.clear();
        	m_locatorList_Georeferenced.clear();
        	m_locatorList_FreeStation.clear();
        	m_locatorList_AlreadyIndexed.clear();
        	m_locatorList_NotAlreadyIndexed.clear();

        	m_locatorList_Color.clear();
        	m_locatorList_BWOnly.clear();
        	m_locatorList_DEPTHbuffer.clear();
        	m_locatorList_DATFile.clear();
        	
        	m_locatorList_Names.clear();
        	m_locatorList_DuplicateNames.clear();

        	m_locatorList_Ids.clear();
        	m_locatorList_DuplicateIds.clear();

        	m_totalSizeDepthFilesSize = 0;
        	
        	StringBuilder locatorErrorlist = new StringBuilder();
        	
        	for (RvLocator loc : m_locatorList) {
        		
        		// A locator without a name is invalid, is left out of every other list, and its
        		// path is added to the error dialog.
        		if (loc.name() == null) {
        			Rvlog.logger.error("Locator file is not usable ? locator name is null !  " + loc.getPathLocFile());
        			locatorErrorlist.append(loc.getPathLocFile() + "\n");
        			if(!m_locatorList_Invalid.contains(loc)) {
            			m_locatorList_Invalid.add(loc);
            		}
        		} else { 
	        		// Real-world X and Y are the negated internal X and the internal Z; when they
	        		// are equal, e.g. both 0, the locator counts as a free station.
	        		double realWorldPosX = -1.0 * loc.position().getX();
	        		double realWorldPosY = loc.position().getZ();
	        			        		
	        		if (realWorldPosX == realWorldPosY){
	        			m_locatorList_FreeStation.add(loc);
	        		} else {
	        			m_locatorList_Georeferenced.add(loc);	
	        		}
	
	        		if (loc.is_ProcessedinSpatialIndex()) {
	        			m_locatorList_AlreadyIndexed.add(loc);
	        		} else {
	        			m_locatorList_NotAlreadyIndexed.add(loc);
	            	}
	
	        		// Names are counted in lower case, so "St1" and "ST1" are duplicates.
	        		Integer nameOccurence = 1;
	        		if (m_locatorList_Names.containsKey(loc.name().toLowerCase())) {
	        			nameOccurence = m_locatorList_Names.get(loc.name().toLowerCase());
	        			nameOccurence++;
	        		}
        			m_locatorList_Names.put(loc.name().toLowerCase(), nameOccurence);
	
	        		Integer idOccurence = 1;
	        		if (m_locatorList_Ids.containsKey(loc.id())) {
	        			idOccurence = m_locatorList_Ids.get(loc.id());
	        			idOccurence++;
	        		}
	        		m_locatorList_Ids.put(loc.id(), idOccurence);
	        		
					// Missing the B/W or depth resource makes a locator invalid; colour is
					// optional. Each depth file's size adds to the space estimate.
					if (loc.hasResource(LocImageType.HIGH_RES_COLOR)) {
						m_locatorList_Color.add(loc);
					}

					if (loc.hasResource(LocImageType.HIGH_RES_BW)) {
						m_locatorList_BWOnly.add(loc);
					} else { 
						if(!m_locatorList_Invalid.contains(loc)) {
            				m_locatorList_Invalid.add(loc);
            			}
					}
					if (loc.hasResource(LocImageType.HIGH_RES_DEPTH)) {
						m_locatorList_DEPTHbuffer.add(loc);
						
						m_totalSizeDepthFilesSize += loc.getSizeFiles(LocImageType.HIGH_RES_DEPTH);
					} else {
						if(!m_locatorList_Invalid.contains(loc)) {
            				m_locatorList_Invalid.add(loc);
            			}
					}
				}
        	}

        	// duplicate ids and names
        	for (RvLocator loc : m_locatorList) {
        		// A second pass is needed because the counts are complete only after the first;
        		// each locator of a duplicated id or name is listed, not just the extra ones.
        		if (loc.name() != null) {
		    		Integer idOccurence = m_locatorList_Ids.get(loc.id());
		    		if (idOccurence > 1) {
		    			m_locatorList_DuplicateIds.add(loc);
		    		}
		    		
		    		Integer nameOccurence = m_locatorList_Names.get(loc.name().toLowerCase());
		    		if (nameOccurence > 1) {
		    			m_locatorList_DuplicateNames.add(loc);
		    		}
		    		
        		}
        	}

        	// One dialog lists every unreadable file found.
        	if (locatorErrorlist.length() > 0) {
	        	JOptionPane.showMessageDialog(s_mainFrame, "Présence de fichiers LOC illisible ! \nLeur liste est accessible dans l'onglet 'Non valides' : \n" + locatorErrorlist.toString(), "Erreur", JOptionPane.ERROR_MESSAGE);    
        	}

	        	
	        	
        	// create dialog if need Locator Ids update : 
        	m_cb_computeLocatorIds.setSelected(false);
        	// With unique ids the user may choose; a duplicate id forces recomputation, disables
        	// the box and warns that the locator files will be updated.
        	m_cb_computeLocatorIds.setEnabled(true);
        	if (! m_locatorList_DuplicateIds.isEmpty()) {
	        	m_cb_computeLocatorIds.setSelected(true);	        	
	        	m_cb_computeLocatorIds.setEnabled(false); // mandatory
	
	        	JOptionPane.showMessageDialog(s_mainFrame, "le dossier contient des locators dont l'ID n'est pas unique.\n Ces derniers seront recalculés et les fichiers locators seront mis à jour.\n Pensez à utiliser ces .LOC dans le projet MySurvey.", "Avertissement", JOptionPane.WARNING_MESSAGE);
	
        	}
        	// The red warning follows the final box state.
        	m_lblAttention.setVisible(m_cb_computeLocatorIds.isSelected());
        }    
	}
}
