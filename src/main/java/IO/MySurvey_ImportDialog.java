package IO;

import converter.FileTableManager;
import converter.FileTableManager.Columns;
import converter.ImportFileObject;
import converter.ImportFileObject.ErrorType;
import converter.MySurveyImportParameters;
import converter.MySurvey_ImportOptions_Dialog;

import io.LocSourceType;
import io.util.FileFinder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import license.LicenseManager;
import license.MySurveyLicenceUtility;
import license.format.cryptlex.CryptLexLicenseMetric;
import license.gui.metrics.LicenseMetricsDialog;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import system.MySurveyConfiguration;

import tasks.MySurvey_MainTask_Analyze;
import tasks.MySurvey_UnitTask_Import;

import util.RvMemoryUtil;
import util.RvMutable;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.FileDrop;
import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.resource.Rv_Resourceloader;

/**
 * Importer de scans et photos pour MySurvey
 */
public class MySurvey_ImportDialog {

	private boolean showDebugButton = false;

	/**
	 * These metric names are looked up in the license manager before a run and incremented after
	 * each successful conversion.
	 */
	private static final String SCANS_METRIC_NAME = "convert_scans";
	private static final String UHD_METRIC_NAME = "convert_photos";
	private static final int ICON_SIZE = 32;

	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
	private JFrame mainWindow;
	MySurvey_ImportOptions_Dialog importOptionsDialog = null;

	// nombre de cores
	private int availableProcessors = Runtime.getRuntime().availableProcessors();
	// nombre de tâches en parallèle
	private int paralellTaskNumber = 4;

	private FileTableManager fileTableManager;
	private RvProgressBar mainProgressBar;
	private JTextField tb_OutputPath;
	private JLabel lbl_generalstatus;
	private JToggleButton btn_RunProcess;
	// dossier d'origine de sélection des fichiers
	private File m_lastUsedFolder = null;
	// dossier de sortie
	private Path m_baseOutputPath = null;
	// le path de sortie peut-il être modifié ?
	private boolean m_outputPathEditable = true;
	private JButton btn_outputPath;
	/**
	 * Index of the last row handed to an import task; -1 before the first start of a run.
	 */
	private int lastProcessedRowinTable = 0;

	private JTextField tb_ScanProducer;
	private JButton btn_removeFile;
	private JCheckBox cb_includeFileName;
	private JCheckBox cb_includeScanName;
	private JCheckBox cb_includeGuid;
	private JCheckBox cb_includeMSID;
	private JSpinner spinner_startMSID;
	private JLabel lb_estimatedRemaining;
	private long processStartTime;
	private JButton btn_emptylist;
	private JButton btn_refresh;
	private JSpinner spinner_parallelImports;
	/**
	 * Number of import tasks finished in the current run, which drives the progress percentage.
	 */
	private long nbprocessdFiles = 0;
	// nombre de tâches d'import en cours
	private int runningImportTasks = 0;

	private JCheckBox m_keeporiginPathStructure; // conserver l'arborescence d'origine dans le dossier de sortie
	// config locale pour appli batch MySurvey Import
	private static final MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();
	private JCheckBox m_cbReplaceDotWithMinus;
	private JCheckBox m_cbRemoveSpaces;

	/**
	 * The JavaFX toolkit must be running before selectFolder opens a DirectoryChooser, and
	 * creating a JFXPanel starts it. The window is then built on the Swing event thread.
	 */
	public static void main(String[] args) {
		System.out.println("Starting application");
		// début de la création de la JavaFx platform
		new JFXPanel();
		// JavaFx est initialisée au moment de la création de FXPanel
		EventQueue.invokeLater(() -> {
			try {
				// création du dossier de logs
				Path currentFolder = Paths.get(System.getProperty("user.dir"), "logs");
				Rvlog.initialize(currentFolder, "MSImport_");
				// init translations etc..
				Translation.init();
				// initialisation des modules
				mySurveyConfig.initialize_ApplicationPaths(MySurvey_ImportDialog.class);

				// verification feature license
				if (!MySurveyLicenceUtility.featureAllowedbyLicense(mySurveyConfig, Feature.MSCREATOR_SCAN)) {
					// Without the scan feature, the application exits with status 0 before any
					// window is built.
					JOptionPane.showMessageDialog(null,
							"Vous ne disposez pas de licence valide,\n" + "le programme ne peut être exécuté.\n",
							"MySurvey - erreur de licence", JOptionPane.WARNING_MESSAGE);
					System.exit(0);
				}

				// Récupération des paramètres en ligne de commande
				Map<MySurveyImportParameters, String> maps = MySurveyImportParameters.parseArguments(args);
				// Si le dossier de sortie est défini en ligne de commande, on l'utilise par défaut
				Path output = null;
				if (maps.containsKey(MySurveyImportParameters.FOLDER_OUTPUT_PATH)) {
					output = Paths.get(maps.get(MySurveyImportParameters.FOLDER_OUTPUT_PATH));
				}
				MySurvey_ImportDialog window = new MySurvey_ImportDialog(output);
				BufferedImage iconimage = RvIconHelper.getBufIconResourceInAPP("icons/msimport/logo.png");
				if (iconimage != null) {
					window.mainWindow.setIconImage(iconimage);
				}
				window.mainWindow.setVisible(true);
				RvMemoryUtil.printJVMMemoryInformations(false);
			} catch (Throwable e) {
				// Any startup failure is only printed and logged, and the window may never be
				// shown.
				System.err.println("Error : " + e);
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		});
	}

	/**
	 * Initialisation de l'application.
	 *
	 * @param outputPath dossier d'export par défaut
	 */
	public MySurvey_ImportDialog(Path outputPath) {
		m_baseOutputPath = outputPath;
		// A folder given on the command line locks the output field and its button for the whole
		// session. resetOutputPath and disableModifications leave that folder untouched.
		m_outputPathEditable = outputPath == null;
		initialize();
	}

	public MySurvey_ImportDialog() {
		this(null);
	}


	/**
	 * Initialisation de l'interface utilisateur.
	 *
	 */
	private void initialize() {
		try {
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		mainWindow = new JFrame();
		importOptionsDialog = new MySurvey_ImportOptions_Dialog(mainWindow);
		try {
			mainWindow.setTitle(getTitleApplication());
			mainWindow.setBounds(100, 100, 874, 607);
			mainWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			mainWindow.getContentPane().setLayout(new MigLayout("", "[][540px,grow]", "[][grow][][]"));
			mainWindow.getContentPane().add(createLeftPanel(), "cell 0 1,grow");
			mainWindow.getContentPane().add(createFileListPanel(), "cell 1 1,grow");
			mainWindow.getContentPane().add(createOptionsPanel(), "cell 1 2,growx,aligny top");
			/*
			 * DEBUG
			 */
			if (showDebugButton) {
				JButton btnNewButton = new JButton("Test");
				btnNewButton.setEnabled(false);
				btnNewButton.addActionListener(e -> {
				});
				mainWindow.getContentPane().add(btnNewButton, "cell 0 2");
			}
			JButton metricButton = new JButton("Licence");
			metricButton.setEnabled(true);
			metricButton.addActionListener(e -> {
				displayInfosConversion();
			});
			mainWindow.getContentPane().add(metricButton, "cell 0 3");

			mainWindow.getContentPane().add(createBottomPanel(), "cell 1 3,grow");

			// Files dropped anywhere on the content pane go through manageFileDrop.
			new FileDrop(mainWindow.getContentPane(), this::manageFileDrop);

		} catch (Exception e) {
			Rvlog.logger.error("Erreur dans init dialog : {}", Rvlog.toString(e));
		}
	}

	/**
	 * Affichage des métriques de licence
	 */
	private void displayInfosConversion() {
		LicenseMetricsDialog dialog = new LicenseMetricsDialog(mainWindow, mySurveyConfig.getLicenseManager(), SCANS_METRIC_NAME, UHD_METRIC_NAME);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	private JPanel createBottomPanel() {
		/*
		 * Affichage des stats
		 */
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new MigLayout("ins 0", "[grow][]", "[][]"));
		lbl_generalstatus = new JLabel("Pas de fichier à traiter");
		bottomPanel.add(lbl_generalstatus, "flowx,cell 0 0,alignx left");
		btn_RunProcess = new JToggleButton();
		RvUtilComponent.prepareButton(" Lancer la conversion", "icons/msimport/play.png", ICON_SIZE, "Exécuter la conversion des fichiers", btn_RunProcess);
		bottomPanel.add(btn_RunProcess, "cell 1 0 1 2,alignx right,growy");
		btn_RunProcess.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_RunProcess.addActionListener(arg0 -> {
			runFilesConversion();
		});
		btn_RunProcess.setEnabled(false);
		// Barre de progression
		mainProgressBar = new RvProgressBar(false);
		mainProgressBar.setMyComponentsVisible(true, false, false, "", 0);
		bottomPanel.add(mainProgressBar, "flowx,hidemode 3,cell 0 1,grow");
		// temps restant estimé
		lb_estimatedRemaining = new JLabel("fin prévue dans ");
		lb_estimatedRemaining.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_estimatedRemaining.setVisible(false);
		bottomPanel.add(lb_estimatedRemaining, "cell 0 0,growx");
		return bottomPanel;
	}

	/**
	 * Options de démarrage des conversions, dossier de sortie & Naming des scans
	 *
	 * @return panel d'UI pour la configuration de la conversion
	 */
	private JPanel createOptionsPanel() {
		// OPTIONS
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("ins 0", "[][][328.00px,grow][grow][36px]", "[][][38.00px:n,grow][][]"));

		tb_ScanProducer = new JTextField();
		tb_ScanProducer.setText("");
		panel.add(tb_ScanProducer, "cell 1 1,growx");
		tb_ScanProducer.setColumns(10);

		/*
		 * Nommage des stations de scans
		 */
		panel.add(createNamingOptionsPanel(), "cell 2 1 1 2,grow");
		/*
		 * Autres options
		 */
		// ID de départ
		JLabel lblNewLabel = new JLabel("Début des MSID");
		lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(lblNewLabel, "flowx,cell 0 2,alignx left");
		spinner_startMSID = new JSpinner();
		// The MSID start ranges from 1 to 1000 in steps of 1, and changing it renumbers all rows.
		spinner_startMSID.setModel(new SpinnerNumberModel(1, 1, 1000, 1));
		spinner_startMSID.addChangeListener(e -> updateLocatorNameCheckBoxes(spinner_startMSID));
		panel.add(spinner_startMSID, "cell 1 2,growx");
		/*
		 * Nombre de tâches en parallèle
		 */
		createParallelPanel(panel);
		/*
		 * Dossier de sorite
		 */
		JLabel outputLabel = new JLabel("Dossier de sortie :");
		panel.add(outputLabel, "cell 0 3");
		// option conserver structure arbo
		m_keeporiginPathStructure = new JCheckBox("Conserver l'arborescence d'origine dans le dossier de sortie");
		panel.add(m_keeporiginPathStructure, "cell 2 3");
		tb_OutputPath = new JTextField();
		panel.add(tb_OutputPath, "cell 0 4 4 1,grow");
		tb_OutputPath.setColumns(10);
		if (m_baseOutputPath != null) {
			tb_OutputPath.setText(m_baseOutputPath.toString());
		}
		tb_OutputPath.setEnabled(m_outputPathEditable);

		/*
		 * Origine des scans
		 */
		JLabel lblOrigineDesScans = new JLabel("Origine des scans");
		lblOrigineDesScans.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(lblOrigineDesScans, "flowx,cell 0 1");
		btn_outputPath = new JButton("...");
		btn_outputPath.setEnabled(m_outputPathEditable);
		if (m_outputPathEditable) {
			btn_outputPath.addActionListener(arg0 -> {
				Path path = selectOutputPath();
				tb_OutputPath.setText((path == null ? "" : path.toString()));
			});
		}
		panel.add(btn_outputPath, "cell 4 4,growx,aligny top");
		return panel;
	}

	/**
	 * Création du panneau d'UI des options de conversion en //
	 *
	 * @param panel le panneau global de configuration
	 */
	private void createParallelPanel(JPanel panel) {
		JPanel paralellImportPanel = new JPanel();
		panel.add(paralellImportPanel, "cell 3 1 2 1,grow");
		paralellImportPanel.setLayout(new MigLayout("ins 0", "[][grow]", "[][]"));

		//  taches en parallèle
		JLabel lb = new JLabel("Tâches en parallèle");
		paralellImportPanel.add(lb, "cell 0 1,growx");
		spinner_parallelImports = new JSpinner();
		spinner_parallelImports.setModel(new SpinnerNumberModel(Math.min(paralellTaskNumber, availableProcessors), 1, availableProcessors, 1));
		paralellImportPanel.add(spinner_parallelImports, "cell 1 1,growx");
	}

	/**
	 * @return panneau UI
	 */
	private JPanel createNamingOptionsPanel() {
		/*
		 * Nommage des stations de scans
		 */
		JPanel stationNamePanel = new JPanel();
		stationNamePanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Nommage des locators E57", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		stationNamePanel.setLayout(new MigLayout("ins 0", "[][][][][50px:n]", "[][]"));
		cb_includeFileName = new JCheckBox("nom du fichier");
		cb_includeFileName.addActionListener(e -> updateLocatorNameCheckBoxes(cb_includeFileName));
		cb_includeFileName.setSelected(true);
		stationNamePanel.add(cb_includeFileName, "cell 0 0");
		cb_includeScanName = new JCheckBox("nom du scan");
		cb_includeScanName.addActionListener(e -> updateLocatorNameCheckBoxes(cb_includeScanName));
		stationNamePanel.add(cb_includeScanName, "cell 1 0");
		cb_includeGuid = new JCheckBox("uid du scan");
		cb_includeGuid.addActionListener(e -> updateLocatorNameCheckBoxes(cb_includeGuid));
		stationNamePanel.add(cb_includeGuid, "cell 2 0");
		cb_includeMSID = new JCheckBox("MSID");
		cb_includeMSID.addActionListener(e -> updateLocatorNameCheckBoxes(cb_includeMSID));
		stationNamePanel.add(cb_includeMSID, "cell 3 0");
		m_cbReplaceDotWithMinus = new JCheckBox("Remplacer points par tiret");
		m_cbReplaceDotWithMinus.setSelected(true);
		m_cbReplaceDotWithMinus.addActionListener(e -> updateLocatorNameCheckBoxes(m_cbReplaceDotWithMinus));
		stationNamePanel.add(m_cbReplaceDotWithMinus, "cell 0 1 2 1");
		m_cbRemoveSpaces = new JCheckBox("Supprimer les espaces");
		m_cbRemoveSpaces.setSelected(true);
		m_cbRemoveSpaces.addActionListener(e -> updateLocatorNameCheckBoxes(m_cbRemoveSpaces));
		stationNamePanel.add(m_cbRemoveSpaces, "cell 2 1 3 1");
		return stationNamePanel;
	}

	/**
	 * Création de l'UI de la table de fichiers
	 *
	 * @return panel de la table de fichiers
	 */
	private JPanel createFileListPanel() {
		JPanel fileListPanel = new JPanel();
		fileListPanel.setLayout(new MigLayout("ins 0", "[grow][2px]", "[grow][2px]"));
		fileTableManager = new FileTableManager();
		// Adjusting events are skipped so the remove button is updated once per finished selection
		// change.
		fileTableManager.getFilesTable().getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				manageSelectedRow(fileTableManager.getFilesTable());
			}
		});
		JScrollPane scrollPane = new JScrollPane(fileTableManager.getFilesTable());
		scrollPane.setViewportView(fileTableManager.getFilesTable());
		// Hidden columns stay in the model, and their values are still read through getRecord.
		fileTableManager.setColumInvisible(Columns.FILEPATH.getIndex());
		fileTableManager.setColumInvisible(Columns.FILEEXT.getIndex());
		fileTableManager.setColumInvisible(Columns.ID.getIndex());
		fileTableManager.setColumInvisible(Columns.STATE.getIndex());
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.FILETYPE.getIndex()).setPreferredWidth(40);
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.FILETYPE.getIndex()).setMaxWidth(40);
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.FILENAME.getIndex()).setPreferredWidth(100);
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.FILENAME.getIndex()).setMaxWidth(400);
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.STATUS.getIndex()).setPreferredWidth(150);
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.STATUS.getIndex()).setMaxWidth(400);
		fileTableManager.getFilesTable().getColumnModel().getColumn(Columns.COMMENT.getIndex()).setPreferredWidth(150);

		fileListPanel.add(scrollPane, "cell 0 0,grow");
		// Menu de clic droit
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(scrollPane, popupMenu);
		addPopup(fileTableManager.getFilesTable(), popupMenu);
		JMenuItem copyInfosToCliboard;
		popupMenu.add(new JLabel("Actions sur fichiers sélectionnés"));
		popupMenu.addSeparator();
		// Copier le nom de fichier seul
		copyInfosToCliboard = new JMenuItem("Copier le nom de fichier");
		popupMenu.add(copyInfosToCliboard);
		copyInfosToCliboard.addActionListener(e -> copySelectedRowsToClipboard(false));
		// Copier les infos
		copyInfosToCliboard = new JMenuItem("Copier les infos");
		popupMenu.add(copyInfosToCliboard);
		copyInfosToCliboard.addActionListener(e -> copySelectedRowsToClipboard(true));
		return fileListPanel;
	}

	/**
	 * Gestion du panel à gauche de la table des fichiers (pour lister et retirer les fichiers)
	 *
	 * @return panel de gauche des boutons d'ajout /remove de fichiers
	 */
	private JPanel createLeftPanel() {
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new MigLayout("ins 0", "[]", "[][][][][grow,center][]"));
		JButton btn_addFolder = new JButton();
		RvUtilComponent.prepareButton("", "icons/msimport/folder_add.png", ICON_SIZE, "Ajouter un dossier à convertir", btn_addFolder);
		btn_addFolder.setEnabled(false);
		btn_addFolder.addActionListener(arg0 -> {
			Path importFolder = selectFolder(Paths.get(System.getProperty("user.dir")));
			if (importFolder != null) {
				addFilesFromFoldertoProcessList(importFolder, "PTX");
			}
		});
		leftPanel.add(btn_addFolder, "cell 0 0,growx");

		JButton btn_addFile = new JButton();
		RvUtilComponent.prepareButton("", "icons/msimport/file_add.png", ICON_SIZE, "Ajouter un fichier à convertir", btn_addFile);
		btn_addFile.setEnabled(false);
		leftPanel.add(btn_addFile, "cell 0 1,alignx center");
		btn_removeFile = new JButton();
		RvUtilComponent.prepareButton("", "icons/msimport/file_delete.png", ICON_SIZE, "Retirer le fichier sélectionné", btn_removeFile);
		btn_removeFile.addActionListener(e -> removeSelectedRow());
		btn_removeFile.setEnabled(false);
		leftPanel.add(btn_removeFile, "cell 0 2,alignx center");
		JButton btn_config = new JButton();
		RvUtilComponent.prepareButton("", "icons/msimport/config.png", ICON_SIZE, "Modifier les options", btn_config);
		btn_config.addActionListener(e -> importOptionsDialog.setVisible(true));
		leftPanel.add(btn_config, "cell 0 3,alignx right");

		btn_refresh = new JButton();
		RvUtilComponent.prepareButton("", "icons/msimport/refresh.png", ICON_SIZE, "Actualiser", btn_refresh);
		btn_refresh.addActionListener(e -> updateSelectedFiles());
		leftPanel.add(btn_refresh, "cell 0 4");

		btn_emptylist = new JButton();
		RvUtilComponent.prepareButton("", "icons/msimport/pouby.png", ICON_SIZE, "vider la liste des fichiers", btn_emptylist);
		// Emptying the list also releases an editable output folder and disables the run button.
		btn_emptylist.addActionListener(arg0 -> {
			fileTableManager.EmptyTable();
			resetOutputPath();
			if (btn_RunProcess != null) {
				btn_RunProcess.setEnabled(false);
			}
		});
		leftPanel.add(btn_emptylist, "cell 0 5,alignx right,aligny bottom");
		return leftPanel;
	}

	private String getTitleApplication() {
		String applicationTitle;
		applicationTitle = "MySurvey Convertisseur - 03/02/2025 (PTX, E57 & JPG)";
		return applicationTitle;
	}

	private void resetOutputPath() {
		// Clearing the folder lets the next added file propose its own folder again, as done in
		// addFile. A locked command-line folder is kept.
		if (m_outputPathEditable) {
			// le dossier d'origine sera rechargé
			m_baseOutputPath = null;
		}
	}

	/**
	 * Gérer l'affichage lors de la sélection d'une ligne
	 *
	 * @param table la table des fichiers
	 */
	private void manageSelectedRow(JTable table) {
		int nbselectedRows = table.getSelectedRows().length;
		btn_removeFile.setEnabled(false); // a priori, rien n'est sélectionné
		if (nbselectedRows > 0) {
			// si quelque chose est sélectionné
			btn_removeFile.setEnabled(true);
			if (nbselectedRows > 1) {
				btn_removeFile.setToolTipText("Retirer les " + nbselectedRows + " fichiers sélectionnés");
			} else {
				btn_removeFile.setToolTipText("Retirer le fichier sélectionné");
			}
		} else {
			btn_removeFile.setToolTipText("Aucun fichier à retirer");
		}
	}

	/**
	 * Enlever l'élément de conversion correspondant à la ligne sélectionnée
	 */
	private void removeSelectedRow() {
		btn_removeFile.setEnabled(false);
		int[] selectedRows = fileTableManager.getFilesTable().getSelectedRows();
		int nbselectedRows = fileTableManager.getFilesTable().getSelectedRows().length;
		if (nbselectedRows > 0) {
			// si quelque chose est sélectionné
			int nbremovedRows = 0;
			for (int row : selectedRows) {
				// Rows are removed one at a time, so each removal shifts the later rows up by one.
				// Subtracting the number already removed keeps the index on the intended row. This
				// relies on getSelectedRows returning indices in ascending order, as JTable does.
				// Example: a selection of 2, 5, 7 removes model rows 2, then 4, then 5.
				int rowToRemove = row - nbremovedRows;
				fileTableManager.removeRow(rowToRemove);
				nbremovedRows++;
			}
		}
		// Once the table is empty, the output folder is released and running is disabled.
		if (fileTableManager.getFilesTable().getRowCount() == 0) {
			resetOutputPath();
			btn_RunProcess.setEnabled(false);
		}
	}


	/**
	 * Copier les données des lignes sélectionnées sur le clipboard
	 */
	private void copySelectedRowsToClipboard(boolean allInfos) {
		int[] selectedRows = fileTableManager.getFilesTable().getSelectedRows();
		int nbselectedRows = fileTableManager.getFilesTable().getSelectedRows().length;
		if (nbselectedRows > 0) {
			// si quelque chose est sélectionné
			StringBuilder stringbuild = new StringBuilder();
			// The header order matches the field order of each row below. Tab-separated,
			// CRLF-terminated lines paste as rows and columns.
			if (allInfos) {
				// on ajoute les headers
				String s = "FilePath" + "\t" + "FileName" + "\t" + "StationName" + "\t" + "Type" + "\t" + "Ext" + "\t" + "Height" + "\t" + "Width" + "\t" + "position";
				stringbuild.append(s + "\r\n");
			}
			for (int row : selectedRows) {
				// on récupère l'objet d'import
				ImportFileObject io = fileTableManager.getRecord(row);
				String s;
				if (allInfos) {
					s = io.getFilePath() + "\t" + io.getFileName() + "\t" + io.getStationName() + "\t" + io.getType() + "\t" + io.getExtension() + "\t" + io.getHeight() + "\t" + io.getWidth() + "\t" + io.get_ScannerPosition();
				} else {
					s = io.getStationName();
				}
				stringbuild.append(s + "\r\n");
			}
			StringSelection stringSelection = new StringSelection(stringbuild.toString());
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
		}
	}

	/**
	 * déterminer si le naming du scanner va intégrer le nom de fichier
	 * cela ne sera autorisé uniquement si aucune des autres options n'est active !
	 *
	 * @param sender la case modifiée
	 */
	private void updateLocatorNameCheckBoxes(Object sender) {
		// Keeps at least one name source active. When scan name, uid and MSID are all off, the
		// file name is forced on and locked so it cannot be unticked. The dot and space options
		// call this too but take no part in the rule.
		if (!cb_includeScanName.isSelected() && !cb_includeGuid.isSelected() && !cb_includeMSID.isSelected()) {
			// si rien d'autre n'est sélectionné, on force le nom de fichier à être sélectionné
			cb_includeFileName.setSelected(true);
			cb_includeFileName.setEnabled(false);
		} else {
			cb_includeFileName.setEnabled(true);
		}
		updateLocatorNames();
	}

	/**
	 * mise à jour des noms de Locators / stations
	 */
	private void updateLocatorNames() {
		int startID = (int) spinner_startMSID.getValue();
		for (int i = 0; i < fileTableManager.Count(); i++) {
			ImportFileObject fo = fileTableManager.getRecord(i);
			// IDs follow table order, so row i gets start + i. A start of 10 gives row 2 the ID
			// 12. Every change of a naming option or of the start spinner renumbers and renames
			// all rows.
			int id = startID + i;
			fo.computeLocatorName(id,
					cb_includeScanName.isSelected(),
					cb_includeGuid.isSelected(),
					cb_includeFileName.isSelected(),
					cb_includeMSID.isSelected(),
					m_cbReplaceDotWithMinus.isSelected(),
					m_cbRemoveSpaces.isSelected());
		}
		// Names have changed, so the duplicate checks run again, and they decide whether the run
		// button is enabled.
		updateSelectedFiles();
		fileTableManager.getFilesTable().repaint();
	}

	/**
	 * mise à jour des fichiers sélectionnés (vérification doublons de noms / positions...
	 */
	private void updateSelectedFiles() {
		// The name check runs first because it alone enables or disables the run button. The
		// position check only selects the offending rows and never blocks a run.
		checkDuplicateLocatorNames();
		checkDuplicateLocatorPositions();
	}


	//
	// -------------------------------------- FILE PROCESS
	//

	/**
	 * Ajouter à la table tous les fichiers scans existants dans un dossier.
	 *
	 * @param folder  Dossier de sélection de fichiers
	 * @param fileExt Extension de fichiers à rechercher
	 */
	private void addFilesFromFoldertoProcessList(Path folder, String fileExt) {
		try {
			Path searchPath = folder.toAbsolutePath();
			// Turns a bare extension into a glob pattern, so "PTX" becomes "*.PTX". A pattern
			// already starting with "*." is left as is.
			if (!fileExt.startsWith("*.")) {
				fileExt = "*." + fileExt;
			}
			FileFinder finder = new FileFinder(fileExt);
			Files.walkFileTree(searchPath, finder);
			finder.done();
			// The text in the output field at this moment becomes the base output folder before
			// the files are added.
			m_baseOutputPath = Paths.get(tb_OutputPath.getText());
			// New rows are numbered after the rows already present. addFile returns how many table
			// rows one file produced, since an E57 may hold several scans, and the counter
			// advances by that much. Example: with a start of 1 and 3 rows present, a first file
			// yielding 2 rows takes IDs 4 and 5, and the next file starts at 6.
			int startID = (int) spinner_startMSID.getValue() + fileTableManager.Count();
			int ctrID = 0;
			for (String filename : finder.filenamelist) {
				File filetoProcess = new File(filename);
				int stationID = startID + ctrID;
				int addedFiles = addFile(filetoProcess, stationID);
				ctrID += addedFiles;
			}
			analyzeFiles();
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * Gestionnaire de Drop de fichiers
	 *
	 * @param files les fichiers droppés
	 */
	private void manageFileDrop(File[] files) {
		// Uses the same numbering as a folder import: dropped files continue after the existing
		// rows, and a rejected file (0 rows added) uses no ID.
		int startID = (int) spinner_startMSID.getValue() + fileTableManager.Count();
		int ctrID = 0;
		for (File file : files) {
			int stationID = startID + ctrID;
			int addedFiles = addFile(file, stationID);
			ctrID += addedFiles;
		}
		analyzeFiles();
	}

	/**
	 * Sélectionner un fichier à convertir et l'ajouter à la liste
	 *
	 * @param file le fichier à tester
	 * @param stationID l'ID de station pour le nouveau fichier ajouté
	 * @return nombre de fichiers ajoutés à la liste (jpg ou E57 imbriqués)
	 */
	private int addFile(File file, int stationID) {
		// The station ID is passed to importFile in a mutable holder. The callers advance their
		// own counter by the size of the returned list, not by reading this holder back.
		RvMutable.Int mutableStationID = new RvMutable.Int(stationID);
		// ajoute un ou plusieurs éléments si fichier de format E57 imbriqué
		List<ImportFileObject> listIFOs = ImportFileObject.importFile(file, mutableStationID, importOptionsDialog.getImportOptions(), fileTableManager, cb_includeScanName.isSelected(), cb_includeGuid.isSelected(), cb_includeFileName.isSelected(), cb_includeMSID.isSelected(), m_cbReplaceDotWithMinus.isSelected(), m_cbRemoveSpaces.isSelected());
		// A file that yields no row adds nothing and consumes no station ID.
		if (RvUtil.isNullOrEmpty(listIFOs)) {
			return 0;
		}
		// proposition données par défaut à la table
		Path parentPath = file.toPath().getParent().toAbsolutePath();
		// The first accepted file proposes its own folder as output folder, and only while none is
		// set.
		if (m_baseOutputPath == null) {
			m_baseOutputPath = parentPath;
			tb_OutputPath.setText(m_baseOutputPath.toString());
		}
		for (ImportFileObject fileObject : listIFOs) {
			fileTableManager.addObject(fileObject);
		}
		return listIFOs.size();
	}

	/**
	 * Vérifier s'il y a des doublons de noms et n'autoriser la conversion qu'en leur absence
	 */
	private void checkDuplicateLocatorNames() {
		List<ImportFileObject> fileObjects = new ArrayList<>();
		for (int i = 0; i < fileTableManager.Count(); i++) {
			fileObjects.add(fileTableManager.getRecord(i));
		}
		List<ImportFileObject> fileObjectsWithDuplicateNames = ImportFileObject.checkDuplicateLocatorNames(fileObjects, null);
		// Running is allowed only with a non-empty table and no duplicate locator names.
		btn_RunProcess.setEnabled(RvUtil.isNullOrEmpty(fileObjectsWithDuplicateNames) && fileTableManager.Count() > 0);
	}

	/**
	 * Vérifier s'il y a des doublons de positions
	 */
	private void checkDuplicateLocatorPositions() {
		List<ImportFileObject> fileObjects = new ArrayList<>();
		for (int i = 0; i < fileTableManager.Count(); i++) {
			fileObjects.add(fileTableManager.getRecord(i));
		}
		List<ImportFileObject> fileObjectsWithDuplicatePositions = ImportFileObject.checkDuplicateLocatorPositions(fileObjects, null);
		if (RvUtil.isNullOrEmpty(fileObjectsWithDuplicatePositions)) {
			return;
		}
		// deselectionne
		fileTableManager.getFilesTable().clearSelection();
		// Clearing and reselecting fires the selection listener, so the remove button ends up
		// enabled for the duplicated rows and they can be removed at once.
		for (int i = 0; i < fileTableManager.Count(); i++) {
			// on peut faire comme ça, parce qu'une fois triée, la table est dans le même
			// ordre que le tableau de fileobjects
			ImportFileObject searchedFileObject = fileTableManager.getRecord(i);
			if (searchedFileObject.getProgress() == ErrorType.DUPLICATEPOSITION.getIndex()) {
				fileTableManager.getFilesTable().addRowSelectionInterval(i, i);
			}
		}

	}

	//
	// -------------------------------------- GUI functions
	//

	/**
	 * Sélection d'un dossier de manière graphique
	 *
	 * @param startfolder Dossier de base au lancement
	 * @return le dossier sélectionné dans la fenêtre graphique
	 */
	private Path selectFolder(Path startfolder) {
		DirectoryChooser ch = new DirectoryChooser();
		ch.setTitle(RvTranslation.getString("SystemFolderPanel.ttc.4"));
		// Only an existing folder is used as the starting point of the chooser.
		if (startfolder != null && startfolder.toFile().exists()) {
			ch.setInitialDirectory(startfolder.toFile());
		}
		JFXFileChooser chooser = new JFXFileChooser(ch);
		File dir = chooser.showOpenDialog();
		if (dir != null) {
			// A returned folder that does not exist falls back to its parent when that parent
			// exists; otherwise null is returned.
			if (dir.exists()) {
				// on ne peut utiliser le parent que si le dir n'existait pas...
				return dir.toPath();
			} else if (dir.getParentFile().exists()) {
				return dir.getParentFile().toPath();
			}
		}
		return null;
	}

	/**
	 * Sélectionner le dossier de sauvegarde pour la conversion
	 *
	 * @return le dossier sélectionné, ou le dossier de sortie courant si aucune sélection
	 */
	private Path selectOutputPath() {
		m_baseOutputPath = Paths.get(tb_OutputPath.getText());
		// récupération chemin de début de sélection
		Path folder = m_baseOutputPath;

		// With no selection the current output folder is returned, so the text field is rewritten
		// with the same path.
		Path importFolder = selectFolder(m_baseOutputPath);
		if (importFolder != null) {
			folder = importFolder.toAbsolutePath();
		}
		return folder;
	}

	/**
	 * Analyse des fichiers de la table
	 */
	private void analyzeFiles() {
		mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The run button stays disabled while the background analysis runs; fileAnalysisCompleted
		// re-enables it.
		btn_RunProcess.setEnabled(false);
		btn_RunProcess.setText("  Analyse en cours...");
		// Lancement d'une instance de MainTask Analyse pour ne pas bloquer l'interface
		MySurvey_MainTask_Analyze maintaskAnalyze = new MySurvey_MainTask_Analyze(importOptionsDialog.getImportOptions(), fileTableManager, mainProgressBar);
		maintaskAnalyze.addPropertyChangeListener(mainProgressBar);
		maintaskAnalyze.setStepToProceedWhenDone(this::fileAnalysisCompleted);
		maintaskAnalyze.execute();
	}

	/**
	 * Mise à jour de l'interface une fois l'analyse des fichiers terminée
	 */
	private void fileAnalysisCompleted() {
		System.out.println("Analyse des fichiers terminé");
		fileTableManager.refresh();
		mainProgressBar.setProgress(0);
		// Order matters here: the button is first re-enabled for a non-empty table, then the
		// duplicate-name check may disable it again.
		updateRunProcessButton(true);
		updateSelectedFiles();
		String statusmessage = "Fichiers à importer : " + fileTableManager.Count();
		lbl_generalstatus.setText(statusmessage);
		mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * lancer le traitement avec plusieurs taches en //
	 */
	private void runFilesConversion() {
		// Vérification licence
		if (!licenseEnableConversionStart()) {
			return;
		}

		disableModifications(true);
		lb_estimatedRemaining.setVisible(true);
		processStartTime = System.currentTimeMillis();
		// on met à jour le chemin de sortie
		m_baseOutputPath = Paths.get(tb_OutputPath.getText());
		File f = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());

		String applicationPath = f.getAbsolutePath();
		/// in case of path with spaces, %20 will be used instead
		applicationPath = applicationPath.replace("%20", " ");
		// remove the executable file name
		applicationPath = applicationPath.substring(0, applicationPath.lastIndexOf(File.separator));
		// et MAJ bouton for Cancel process
		updateRunProcessButton(false);
		// on remet à 0 le nombre de fichiers traités
		nbprocessdFiles = 0;
		// reset de la barre de progrès
		mainProgressBar.setProgress(0);
		// reset à -1 de la dernière ligne traitée
		lastProcessedRowinTable = -1;

		// Lancement des premières tâches en parallèle
		paralellTaskNumber = (Integer) spinner_parallelImports.getValue();
		Rvlog.logger.info("Running import with {} paralell tasks", paralellTaskNumber);
		// Starts at most paralellTaskNumber conversions at once. Each finished task starts one
		// more row from processFichiersTermine, so the number running never grows past this count.
		// lastProcessedRowinTable was reset to -1, so the first lookup reads row 0. With 4 tasks
		// and 10 files, rows 0 to 3 start here and the cursor ends at 3. When the table has fewer
		// rows than tasks, getRecord yields null and that slot starts nothing.
		for (int nbtask = 1; nbtask <= paralellTaskNumber; nbtask++) {
			ImportFileObject currentfileObject = fileTableManager.getRecord(lastProcessedRowinTable + 1);
			if (currentfileObject != null) {
				lastProcessedRowinTable++;
				String statusmessage = "Conversion fichier " + (lastProcessedRowinTable + 1) + " sur " + fileTableManager.Count();
				lbl_generalstatus.setText(statusmessage);
				Path outputPath = getOutputFolder(m_baseOutputPath, currentfileObject);
				MySurvey_UnitTask_Import importTask = new MySurvey_UnitTask_Import(importOptionsDialog.getImportOptions(),
						currentfileObject,
						currentfileObject.getProgressBar(),
						false,
						outputPath,
						tb_ScanProducer.getText());
				// The import log is fetched once per run, in the output folder of the first file
				// started.
				if (nbtask == 1) {
					try {
						ImportFileObject.getImportLog(outputPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				importTask.addPropertyChangeListener(currentfileObject.getProgressBar());
				importTask.setStepToProceedWhenDone(() -> processFichiersTermine(currentfileObject));
				runningImportTasks++;
				importTask.execute();
				RvMemoryUtil.printJVMMemoryInformations(false);
			}
		}

	}

	/**
	 * 
	 * @return true if remaining metrics for UHD or Scans
	 */
	private boolean licenseEnableConversionStart() {
		LicenseManager licenseManager = mySurveyConfig.getLicenseManager();
		if (licenseManager == null) {
			return false;
		}
		// A DISTRIB license skips all metric checks, while a missing license manager blocks every
		// start.
		if (licenseManager.getLicenseVersion() == LicenceVersion.DISTRIB) {
			return true;
		}
		// Panoramas are checked before scans. Each count must not exceed the remaining uses of its
		// metric, and the first shortfall shows a message and stops the start. Example: 5 photos
		// with 3 photo credits left blocks the run whatever the scan credits are. A type with no
		// listed file is not checked, so its metric may be absent.
		int nbPanoFound = fileTableManager.Count(LocSourceType.allPanoFormats());
		if (nbPanoFound > 0 && (!checkMetric(licenseManager, UHD_METRIC_NAME, nbPanoFound))) {
			return false;
		}
		int nbScansFound = fileTableManager.Count(LocSourceType.allScansFormats());
		if (nbScansFound > 0 && (!checkMetric(licenseManager, SCANS_METRIC_NAME, nbScansFound))) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param manager The license manager
	 * @param metricName The metric name checked
	 * @param nbAsk the integer value asked
	 * @return true if metric is found and enable
	 */
	private boolean checkMetric(LicenseManager manager, String metricName, int nbAsk) {
		CryptLexLicenseMetric panoMetric = manager.getLicenseMetric(metricName);
		if (panoMetric == null) {
			displayErrorMessage("métrique manquant", metricName == UHD_METRIC_NAME);
			return false;
		}
		if (panoMetric.getUseRemaining() < nbAsk) {
			displayErrorMessage("crédits insuffisants", metricName == UHD_METRIC_NAME);
			return false;
		}
		return true;
	}

	/**
	 * Display an error message
	 * @param errorType message corresponding to errorType (used to translate)
	 * @param isUHDMetric true if the error concerns the photos metric
	 */
	private void displayErrorMessage(String errorType, boolean isUHDMetric) {
		System.err.println(errorType);
		StringBuilder msgBuilder = new StringBuilder();
		String title = "";
		if (errorType == "métrique manquant") {
			msgBuilder.append("Votre license ne vous permet pas de convertir des ");
			msgBuilder.append(isUHDMetric ? "photos" : "fichiers scans (E57, PTX)");
			title = "Métrique inconnu";
		} else if (errorType == "crédits insuffisants") {
			msgBuilder.append("Vous ne disposez d'assez de crédits pour convertir vos ");
			msgBuilder.append(isUHDMetric ? "photos" : "fichiers scans (E57, PTX)");
			title = "Crédits insuffisants";
		}
		JOptionPane.showMessageDialog(mainWindow, msgBuilder.toString(), title, JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * créer si besoin le dossier de sortie
	 *
	 * @param outputPath        le dossier de base de sortie
	 * @param currentfileObject le fichier de la conversion en cours
	 * @return le dossier de sortie
	 */
	private Path getOutputFolder(Path outputPath, ImportFileObject currentfileObject) {
		// Ajout de l'arbo si option sélectionnée
		if (m_keeporiginPathStructure.isSelected()) {
			// on crée le chemin relatif à partir du volume d'origine
			Path filePath = currentfileObject.getFilePath();
			// The drive or root prefix is dropped so the source path can be nested under the
			// output folder. With a prefix of "C:\", "C:\data\site" becomes "data\site" and is
			// resolved against m_baseOutputPath. The outputPath argument is replaced, so with this
			// option on the result always hangs off m_baseOutputPath.
			String prefix = FilenameUtils.getPrefix(filePath.toString());
			String pathNoDrive = filePath.toString().substring(prefix.length());
			// on "rajoute" ce chemin au dossier de base de sélection
			outputPath = m_baseOutputPath.resolve(pathNoDrive);
		}
		Rvlog.logger.info("File {} will be converted into {}", currentfileObject.getFile(), outputPath);
		// A failed mkdirs is only logged; the path is still returned and handed to the import
		// task.
		if (!outputPath.toFile().exists()) {
			// si le dossier n'existe pas, on le créé
			if (!outputPath.toFile().mkdirs()) {
				// si la création a échoué
				Rvlog.logger.error("Can't create output folder: {}", outputPath);
			}
		}
		return outputPath;
	}

	/**
	 * Gestion des traitements des fichiers successifs
	 *
	 * @param currentfileObject le fichier dont la conversion vient de se terminer
	 */
	private void processFichiersTermine(ImportFileObject currentfileObject) {
		// incrémentation du nombre de fichiers traités
		nbprocessdFiles++;
		runningImportTasks--;
		// incrémentation du nombre de scanner traités si traitement OK dans la licence
		if (currentfileObject.getConversionState() == 1) {
			// Reached only for a conversion whose state is 1, so only those consume a credit, one
			// per file. Scan types count against the scan metric and panorama types against the
			// photo metric. A failed increment is only logged. The check before starting compares
			// credits with the whole list, while credits are spent here file by file.
			LicenseManager licenseManager = mySurveyConfig.getLicenseManager();
			if (LocSourceType.isScanType(currentfileObject.getType())) {
				if (!licenseManager.incrementPropertiesValue(SCANS_METRIC_NAME, 1)) {
					Rvlog.logger.error("Try increment {} failed!", SCANS_METRIC_NAME);
				}
			} else if (LocSourceType.isPanoType(currentfileObject.getType())) {
				//on increment aussi les UHD pour les Pano
				if (!licenseManager.incrementPropertiesValue(UHD_METRIC_NAME, 1)) {
					Rvlog.logger.error("Try increment {} failed!", UHD_METRIC_NAME);
				}
			}
		}
		// mise à jour progression
		int progression = (int) ((100f * nbprocessdFiles) / fileTableManager.Count());
		// The percentage above uses float arithmetic because integer division would stay at 0
		// until the last file. Example: 3 files done out of 8 gives 300 / 8 = 37.5, cast to 37.
		mainProgressBar.setProgress(progression);

		Rvlog.logger.info("Finished process of {}", currentfileObject.getFileName());
		RvMemoryUtil.printJVMMemoryInformations(false);
		// actualisation de la table
		fileTableManager.refresh();

		// Moves the shared cursor to the next unstarted row. Each completion moves it by exactly
		// one, so each finished task hands out at most one new row.
		lastProcessedRowinTable++;
		ImportFileObject nextfileObject = fileTableManager.getRecord(lastProcessedRowinTable);
		// Only a row still in state -1 is started. Any other state, or the end of the table, leads
		// to the finishing branch once no other task is still running.
		if (nextfileObject != null && nextfileObject.getState() == -1) {
			// si il y a encore des fichiers à convertir
			String statusmessage = "Conversion fichier " + (lastProcessedRowinTable + 1) + " sur " + fileTableManager.Count();
			lbl_generalstatus.setText(statusmessage);
			Path outputPath = getOutputFolder(m_baseOutputPath, nextfileObject);
			MySurvey_UnitTask_Import importTask = new MySurvey_UnitTask_Import(importOptionsDialog.getImportOptions(),
					nextfileObject,
					nextfileObject.getProgressBar(),
					false,
					outputPath,
					tb_ScanProducer.getText());
			importTask.addPropertyChangeListener(nextfileObject.getProgressBar());
			importTask.setStepToProceedWhenDone(() -> processFichiersTermine(nextfileObject));
			runningImportTasks++;
			importTask.execute();
		} else if (runningImportTasks == 0) {
			// on a atteint la fin de la liste
			Rvlog.logger.info("<--- all files processed --->");
			disableModifications(false);
			updateRunProcessButton(true);
			mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			String statusmessage = "Conversion terminée (" + fileTableManager.Count() + " fichiers)";
			lbl_generalstatus.setText(statusmessage);
		}
		// mettre à jour les couleurs des lignes
		fileTableManager.refresh();
	}

	/**
	 * autoriser ou interdire les modifications sur le dossier de sortie, le vidage et l'actualiseur
	 *
	 * @param disable true pour interdire les modifications
	 */
	private void disableModifications(boolean disable) {
		// Output controls are changed only when the output path is editable, so a command-line
		// folder stays locked after a run.
		if (m_outputPathEditable) {
			tb_OutputPath.setEnabled(!disable);
			tb_OutputPath.setEditable(!disable);
			btn_outputPath.setEnabled(!disable);
		}
		btn_emptylist.setEnabled(!disable);
		btn_refresh.setEnabled(!disable);
	}




	/**
	 * Both press and release are checked because, depending on the platform, the popup trigger
	 * arrives on one or the other.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}



	/**
	 * Mettre à jour le bouton de lancement de conversions en fonction de l'état du logiciel (on lance Process -> on peut annuler )
	 * On lance l'annulation -> on peut lancer le Process
	 *
	 * @param displayStartProcess définir si l'on doit afficher ou nom le bouton "Lancer la conversion"
	 */
	private void updateRunProcessButton(boolean displayStartProcess) {
		if (btn_RunProcess == null) {
			return;
		}
		int count = fileTableManager != null ? fileTableManager.Count() : 0;
		// The button can start a run only in start mode with at least one row. setSelected(false)
		// keeps the toggle from staying pressed.
		btn_RunProcess.setEnabled(displayStartProcess && count > 0);
		btn_RunProcess.setSelected(false);

		String buttonString = displayStartProcess ? " Lancer la conversion" : "  Annuler la conversion ";
		btn_RunProcess.setText(buttonString);
		String iconPathStr = displayStartProcess ? "icons/msimport/play.png" : "icons/msimport/cancel.png";
		btn_RunProcess.setIcon(RvIconHelper.getScaledIconResourceInAPP(iconPathStr, ICON_SIZE));
		btn_RunProcess.setRolloverIcon(RvIconHelper.getScaledIconResourceInAPP(iconPathStr, ICON_SIZE + 6));
	}



}
