/*
 * Collects E57 scan files in a table, gives every scan inside them a locator name and a numeric
 * ID, marks rows whose names or scanner positions clash, and then renames the files one after
 * another into an output folder. Files come in by drag and drop or by folder selection. Each file
 * goes through addFile, which adds one row per scan, and then analyzeFiles runs a background
 * analysis whose completion callback reruns the duplicate checks. Changing any naming checkbox,
 * the MSID start spinner or the exclusion text recomputes the name of every row. Processing is a
 * chain: processFiles starts a task for row 0, and each task's completion callback starts the next
 * row until no record is left or the toggle button is released.
 */
package IO.tools;

import converter.FileTableManager;
import converter.ImportFileObject;
import converter.ImportFileObjectE57;
import converter.MySurvey_ImportOptions_Dialog;

import io.LocSourceType;
import io.files.E57Reader;
import io.gen.FileFinder;
import io.util.JSystemFileChooser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import tasks.MySurvey_MainTask_Analyze;
import tasks.MySurvey_UnitTask_Rename;

import util.RvMemoryUtil;
import util.components.FileDrop;
import util.components.RvProgressBar;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

/**
 * All state sits in instance fields that the Swing listeners and the task callbacks read and
 * write. The constructor builds the whole window and assigns every field a listener uses before
 * the frame is shown.
 */
public class RenameE57Files {

	/**
	 * Read once, in the constructor: when true, a disabled test button is placed in cell 0 2 of
	 * the content pane.
	 */
	private boolean showDebugButton = false;
// --------------- Variables definition ---------------
	// 1. Variables for references to objects
	private JFrame m_mainWindow;

	/**
	 * Created as the constructor's last step. addFile reads bSaveE57HeaderASXmlFile from its
	 * options, and analyzeFiles passes those options to the analysis task.
	 */
	private MySurvey_ImportOptions_Dialog m_importOptionsDialog = null;
	/**
	 * Holds one ImportFileObject per table row. The row index is the index used by getRecord, and
	 * both the renaming loop and the duplicate checks walk the rows by that index.
	 */
	private FileTableManager m_importFileTable;
	private RvProgressBar m_mainProgressBar; // === For global progess bar
	private JTextField m_tbOutputPath;
	private JLabel m_lblgeneralstatus;
	/**
	 * Toggle whose selected state means processing is wanted; unselecting it is how a cancel
	 * request is signalled to ProcessFichiersTermine.
	 */
	private myTogglebutton m_btnRunProcess;

	// 2. Variables for references to application data
	private File m_lastUsedFolder = null;
	/**
	 * Null means no file has been added since the table was last emptied, and then addFile
	 * proposes "<parent folder of the file>/E57Renamed". It is also overwritten from the text
	 * field by the folder import, selectOutputPath and processFiles.
	 */
	private Path m_defaultOutputPath = null;

	private JButton m_btnoutputPath;
	/**
	 * Task for the row being renamed now; it is replaced for every row, and cancel_FilesProcessing
	 * cancels whichever task is stored here.
	 */
	private MySurvey_UnitTask_Rename m_unittask; // === Define objects for
													// tasks

	// 3. Variables for piloting etc
	private int m_currentProcessedRowinTable = 0;
	/**
	 * Row object being renamed now; set to null when the chain ends or is cancelled.
	 */
	private ImportFileObject m_currentfileObject; // === File currently processed
	private mybutton m_btnRemoveFile;
	private JCheckBox m_cbIncludeFileName;
	private JCheckBox m_cbIncludeScanName;
	private JCheckBox m_cbIncludeGuid;
	private JCheckBox m_cbIncludeMSID;
	/**
	 * Its value is the ID given to row 0. The model bounds only this start value to 1..1000; the
	 * later rows count up from it without a limit.
	 */
	private JSpinner m_spinnerStartMSID;
	private JLabel m_lbEstimatedRemaining;
	private mybutton m_btnEmptylist;
	private JButton m_btnRefresh;

	// ---------------------------------------------------

	public static void main(String[] args) {
		// Builds and shows the window on the Swing event dispatch thread; any exception during
		// construction is only logged at debug level.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					RenameE57Files window = new RenameE57Files();
					window.m_mainWindow.setVisible(true);
					ClassLoader cl = getClass().getClassLoader(); // Load
																	// application
																	// icon
					URL urlIcon = cl.getResource("res/logo.png");
					// The frame icon is loaded through Rv_Resourceloader, after the frame is
					// already visible.
					window.m_mainWindow.setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("res/logo.png")));
					RvMemoryUtil.printJVMMemoryInformations(false);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * Static 7-pixel padding on every side, shared by every mybutton and myTogglebutton.
	 */
	private static Border emptyBorder = BorderFactory.createEmptyBorder(7, 7, 7, 7);
	private JCheckBox cb_excludeString;
	private JTextField tf_excludeString;
	private JRadioButton rb_excludeBefore;
	private JRadioButton rb_excludeAfter;

	/**
	 * Icon-only button. The rollover icon is 1.2 times the normal size, so a 32-pixel icon grows
	 * to (int)(32 * 1.2) = 38 pixels on hover, and the content area is not filled so only the icon
	 * shows.
	 */
	public static class mybutton extends JButton {

		private static final long serialVersionUID = 1L;

		public mybutton(String label) {
			super(label);
		}

		public mybutton(String label, String iconname,
				int iconsize, String tooltip) {
			super(label);
			URL url = getClass().getClassLoader().getResource(iconname);
			setIcon(RvUtilJava2D.getIcon(url, iconsize));
			setRolloverIcon(RvUtilJava2D.getIcon(url, (int) (iconsize * 1.2)));
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			setToolTipText(tooltip);
			setMargin(new Insets(0, 0, 0, 0));
			setBorder(emptyBorder);
			setFocusPainted(false);
			setOpaque(true);
			setContentAreaFilled(false);
		}
	}

	/**
	 * Toggle variant built the same way as mybutton; it is used for the run button, whose selected
	 * state drives processing.
	 */
	public static class myTogglebutton extends JToggleButton {

		private static final long serialVersionUID = 1L;

		public myTogglebutton(String label) {
			super(label);
		}

		public myTogglebutton(String label, String iconname,
				int iconsize, String tooltip) {
			super(label);
			URL url = getClass().getClassLoader().getResource(iconname);
			setIcon(RvUtilJava2D.getIcon(url, iconsize));
			setRolloverIcon(RvUtilJava2D.getIcon(url, (int) (iconsize * 1.2)));
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			setToolTipText(tooltip);
			setMargin(new Insets(0, 0, 0, 0));
			setBorder(emptyBorder);
			setFocusPainted(false);
			setOpaque(true);
			setContentAreaFilled(false);
		}
	}

	/**
	 * Create the application.
	 */
	public RenameE57Files() {

		try {
			// Set before any component exists so every widget uses this look and feel; if it
			// cannot be loaded, the default stays and the failure is only logged.
			UIManager.setLookAndFeel("com.jtattoo.plaf.aluminium.AluminiumLookAndFeel");
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		m_mainWindow = new JFrame();
		m_mainWindow.setTitle("Renommage de fichiers E57");
		m_mainWindow.setBounds(100, 100, 874, 607);
		m_mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Define main dialog grid properties
		m_mainWindow.getContentPane().setLayout(
				new MigLayout("", "[][540px,grow]", "[][grow][grow][]"));
		JPanel panel_TEST = new JPanel();
		m_mainWindow.getContentPane().add(panel_TEST, "cell 1 0,grow");
		panel_TEST.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
		JPanel panel_2 = new JPanel();
		m_mainWindow.getContentPane().add(panel_2, "cell 0 1,grow");
		// Vertical column of action buttons in rows 0 to 5; row 4 grows and centres the refresh
		// button.
		panel_2.setLayout(new MigLayout("ins 0", "[]", "[][][][][grow,center][]"));

		final mybutton btn_addFolder = new mybutton("","folder_add.png",32,"Ajouter un dossier");
		btn_addFolder.setEnabled(false);
		btn_addFolder.addActionListener(event -> {
		    // The chooser starts at the JVM working directory; a cancelled chooser returns null
		    // and nothing is added.
		    Path importFolder = selectFolder(Paths.get(System.getProperty("user.dir")));
		    if(importFolder != null) addFilesFromFoldertoProcessList(importFolder,"PTX");
		});
		panel_2.add(btn_addFolder,"cell 0 0,growx");

		mybutton btn_addFile = new mybutton("","file_add.png",32,"Ajouter un fichier à convertir");
		btn_addFile.setEnabled(false);
		panel_2.add(btn_addFile,"cell 0 1,alignx center");
		
		m_btnRemoveFile = new mybutton("","file_delete.png",32,"Retirer le fichier sélectionné");
		m_btnRemoveFile.addActionListener(event -> {
			removeSelectedRow();
		});
		// Stays disabled until the table's selection listener finds at least one selected row.
		m_btnRemoveFile.setEnabled(false);
		panel_2.add(m_btnRemoveFile,"cell 0 2,alignx center");
		
		final mybutton btn_config = new mybutton("","config.png",32,"Modifier les options");
		btn_config.addActionListener(event -> {
			m_importOptionsDialog.setVisible(true);
		});
		panel_2.add(btn_config,"cell 0 3,alignx right");
		
		m_btnEmptylist = new mybutton("","pouby.png",32,"vider la liste des fichiers");
		m_btnEmptylist.addActionListener(event -> {
			// Resetting the default output path makes the next added file propose a folder next to
			// itself again.
			m_importFileTable.EmptyTable();
			m_defaultOutputPath = null;
			
		});
		
		m_btnRefresh = new mybutton("","refresh.png",32,"Actualiser");
		m_btnRefresh.addActionListener(event -> {
			// Reruns only the duplicate checks; the names are not recomputed.
			updateSelectedFiles();
		});
		panel_2.add(m_btnRefresh,"cell 0 4");
		panel_2.add(m_btnEmptylist,"cell 0 5,alignx right,aligny bottom");
		JPanel panel_outputFolder = new JPanel();
		panel_outputFolder.setLayout(new MigLayout("ins 0", "[][][41px,grow][36px]", "[38.00px:n,grow][20px:n][]"));
		JPanel panel_4 = new JPanel();
		m_mainWindow.getContentPane().add(panel_4, "cell 1 1,grow");
		panel_4.setLayout(new MigLayout("ins 0", "[grow][2px]", "[grow][2px]"));
		

		// Table making
		m_importFileTable = new FileTableManager();
		// Adjusting events are ignored, so manageSelectedRow runs once per finished selection
		// gesture rather than at every step of a mouse drag.
		m_importFileTable.getFilesTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				if(event.getValueIsAdjusting() == false)manageSelectedRow(m_importFileTable.getFilesTable());
			}
		});
	
		JScrollPane scrollPane_1 = new JScrollPane(m_importFileTable.getFilesTable());
		scrollPane_1.setViewportView(m_importFileTable.getFilesTable());
		// Beautify table
		m_importFileTable.setColumInvisible(FileTableManager.Columns.FILEPATH.getIndex());
		m_importFileTable.setColumInvisible(FileTableManager.Columns.FILEEXT.getIndex());
		m_importFileTable.setColumInvisible(FileTableManager.Columns.ID.getIndex());
		m_importFileTable.setColumInvisible(FileTableManager.Columns.STATE.getIndex());
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.FILETYPE.getIndex()).setPreferredWidth(40);
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.FILETYPE.getIndex()).setMaxWidth(40);
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.FILENAME.getIndex()).setPreferredWidth(100);
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.FILENAME.getIndex()).setMaxWidth(400);
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.STATUS.getIndex()).setPreferredWidth(150);
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.STATUS.getIndex()).setMaxWidth(400);
		m_importFileTable.getFilesTable().getColumnModel() .getColumn(FileTableManager.Columns.COMMENT.getIndex()).setPreferredWidth(150);
		

		panel_4.add(scrollPane_1, "cell 0 0,grow");

		if (showDebugButton == true) {
			JButton btnNewButton = new JButton("Test");
			btnNewButton.setEnabled(false);
			btnNewButton.addActionListener(event -> {
			});
			m_mainWindow.getContentPane().add(btnNewButton, "cell 0 2");
		}

		JPanel panel_stationName = new JPanel();
		// Groups the options from which every row's locator name is built; any change to them
		// calls updateLocatorNameCheckBoxes.
		panel_stationName.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Nommage des locators E57", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_outputFolder.add(panel_stationName, "cell 0 0 3 1,grow");
		panel_stationName.setLayout(new MigLayout("ins 0", "[][][][][50px:n][][::40px]", "[]"));

		m_cbIncludeFileName = new JCheckBox("nom du fichier");
		m_cbIncludeFileName.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		panel_stationName.add(m_cbIncludeFileName, "cell 0 0");

		m_cbIncludeScanName = new JCheckBox("nom du scan");
		m_cbIncludeScanName.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		// Selected by default, so at start at least one of scan name, uid or MSID is on and the
		// file-name checkbox stays editable.
		m_cbIncludeScanName.setSelected(true);
		panel_stationName.add(m_cbIncludeScanName, "cell 1 0");

		m_cbIncludeGuid = new JCheckBox("uid du scan");
		m_cbIncludeGuid.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		panel_stationName.add(m_cbIncludeGuid, "cell 2 0");

		m_cbIncludeMSID = new JCheckBox("MSID");
		m_cbIncludeMSID.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		// flowx lets the spinner added next share cell 3 with this checkbox.
		panel_stationName.add(m_cbIncludeMSID, "flowx,cell 3 0");

		m_spinnerStartMSID = new JSpinner();
		panel_stationName.add(m_spinnerStartMSID, "cell 3 0");
		// Initial value 1, minimum 1, maximum 1000, step 1.
		m_spinnerStartMSID.setModel(new SpinnerNumberModel(1, 1, 1000, 1));
		m_spinnerStartMSID.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateLocatorNameCheckBoxes();
			}
		});
		cb_excludeString = new JCheckBox("exclure partie");
		cb_excludeString.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		panel_stationName.add(cb_excludeString, "flowx,cell 5 0");
		
		rb_excludeBefore = new JRadioButton("avant");
		rb_excludeBefore.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		// With "avant" selected the exclusion direction passed to the name builder is -1;
		// otherwise it is 1 while the exclusion checkbox is on.
		rb_excludeBefore.setSelected(true);
		panel_stationName.add(rb_excludeBefore, "cell 5 0");
		
		rb_excludeAfter = new JRadioButton("après");
		rb_excludeAfter.addActionListener(event -> {
			updateLocatorNameCheckBoxes();
		});
		panel_stationName.add(rb_excludeAfter, "cell 5 0");
		tf_excludeString = new JTextField();
		tf_excludeString.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Text is already updated when the key is released
				updateLocatorNameCheckBoxes();
			}
		});

		tf_excludeString.setHorizontalAlignment(SwingConstants.RIGHT);
		// The default exclusion separator is a dash followed by a space, right-aligned in the
		// field.
		tf_excludeString.setText("- ");
		panel_stationName.add(tf_excludeString, "cell 6 0");
		tf_excludeString.setColumns(10);
		JLabel lblNewLabel1 = new JLabel("Dossier de sortie :");
		panel_outputFolder.add(lblNewLabel1, "cell 0 1,aligny bottom");
		m_mainWindow.getContentPane().add(panel_outputFolder,
				"cell 1 2,growx,aligny top");

		m_tbOutputPath = new JTextField();
		panel_outputFolder.add(m_tbOutputPath, "cell 0 2 3 1,grow");
		m_tbOutputPath.setColumns(10);

		m_btnoutputPath = new JButton("...");
		// The chosen folder gets the E57Renamed subfolder appended, so picking /data yields
		// /data/E57Renamed in the field.
		m_btnoutputPath.addActionListener(event -> {
			Path path = selectOutputPath();
			m_tbOutputPath.setText(path == null ? "" : path.resolve("E57Renamed").toString());
		});
		panel_outputFolder.add(m_btnoutputPath, "cell 3 2,growx,aligny top");

		JPanel panel_1 = new JPanel();
		m_mainWindow.getContentPane().add(panel_1, "cell 1 3,grow");
		panel_1.setLayout(new MigLayout("ins 0", "[grow][]", "[][]"));

		m_lblgeneralstatus = new JLabel("Pas de fichier à traiter");
		panel_1.add(m_lblgeneralstatus, "flowx,cell 0 0,alignx left");

		// The label passed here is replaced on the next line; only the icon and tooltip from this
		// constructor remain.
		m_btnRunProcess = new myTogglebutton(" Convert ","play.png",32,"Exécuter la conversion des fichiers");
		m_btnRunProcess.setText(" Lancer le renommage");
		panel_1.add(m_btnRunProcess, "cell 1 0 1 2,alignx right,growy");
		m_btnRunProcess.setFont(new Font("Tahoma", Font.BOLD, 11));		
		// A click flips the toggle before this listener runs, so selected now means start and
		// unselected means cancel.
		m_btnRunProcess.addActionListener(event -> {
			if(!m_btnRunProcess.isSelected())cancel_FilesProcessing();
			else processFiles();
			});

		// Files dropped anywhere on the content pane go to manageFileDrop.
		new FileDrop( m_mainWindow.getContentPane(), new FileDrop.Listener() {
			public void filesDropped(java.io.File[] files) {
				manageFileDrop(files);
			}
		}); 
		m_mainProgressBar = new RvProgressBar(false);
		m_mainProgressBar.setMyComponentsVisible(true,false, false, "", 0);
		panel_1.add(m_mainProgressBar, "flowx,hidemode 3,cell 0 1,grow");
		m_lbEstimatedRemaining = new JLabel("fin prévue dans ");
		m_lbEstimatedRemaining.setHorizontalAlignment(SwingConstants.RIGHT);
		// Hidden until processFiles shows it.
		m_lbEstimatedRemaining.setVisible(false);
		panel_1.add(m_lbEstimatedRemaining, "cell 0 0,growx");
		// Made last, after every listener that uses it is attached; those listeners run only after
		// construction, by which time it exists.
		m_importOptionsDialog = new MySurvey_ImportOptions_Dialog( m_mainWindow);
	}

	// Custom Methods definition
	// --------------------------------------------------------------------
	public void manageSelectedRow(JTable table) {
		// Enables removal and sets a plural-aware tooltip; with 3 rows selected it reads "Retirer
		// les 3 fichiers sélectionnés".
		int nbselectedRows = table.getSelectedRows().length;
		m_btnRemoveFile.setEnabled(false);
		if (nbselectedRows > 0) {
			m_btnRemoveFile.setEnabled(true);
			
			if(nbselectedRows>1) {
				m_btnRemoveFile.setToolTipText( new StringBuilder("Retirer les ").append(nbselectedRows).append(" fichiers sélectionnés").toString() );
			}
			else {
				m_btnRemoveFile.setToolTipText("Retirer le fichier sélectionné");
			}
		} else {
			m_btnRemoveFile.setToolTipText("Aucun fichier à retirer");
		}
	}
	public void removeSelectedRow() {
		// Disabled until the selection listener reacts to the new selection after the rows are
		// gone.
		m_btnRemoveFile.setEnabled(false);
		int[] selectedRows = m_importFileTable.getFilesTable().getSelectedRows();
		int nbselectedRows = m_importFileTable.getFilesTable().getSelectedRows().length;

		if (nbselectedRows > 0) {
			int nbremovedRows = 0;
			for (int row : selectedRows) {
				// Each removal shifts later rows up by one, and JTable returns the selected
				// indices in ascending order. A selection of {2, 5, 7} therefore removes rows 2, 4
				// (5 − 1) and 5 (7 − 2).
				int rowToRemove = row - nbremovedRows;
				m_importFileTable.removeRow(rowToRemove);
				nbremovedRows++;
			}
		}
		// An empty table resets the default output path, as the empty-list button does.
		if(m_importFileTable.getFilesTable().getRowCount() == 0)m_defaultOutputPath = null;
	}


	public void updateLocatorNameCheckBoxes() {
		// When scan name, uid and MSID are all off, the file name is forced on and locked, so a
		// name always has at least one part; the names are then recomputed.
		if (m_cbIncludeScanName.isSelected() == false
				&& m_cbIncludeGuid.isSelected() == false
				&& m_cbIncludeMSID.isSelected() == false) {
			m_cbIncludeFileName.setSelected(true);
			m_cbIncludeFileName.setEnabled(false);
		} else {
			m_cbIncludeFileName.setEnabled(true);
		}
		updateLocatorNames();
	}

	public void updateLocatorNames() {
		// SpinnerNumberModel holds an Integer here, so the cast unboxes it.
		int startID = (int) this.m_spinnerStartMSID.getValue();
		for (int i = 0; i < m_importFileTable.Count(); i++) {
			ImportFileObjectE57 fo = (ImportFileObjectE57) m_importFileTable.getRecord(i);
			// Every row is renumbered in table order: with a start of 10 the rows get 10, 11, 12
			// and so on, overwriting the IDs given when they were added.
			int id = startID + i;
			int excludeStringDirection = 0;
			// Exclusion direction: 0 when the checkbox is off, -1 when "avant" is selected,
			// otherwise 1.
			if(cb_excludeString.isSelected())excludeStringDirection = rb_excludeBefore.isSelected()? -1:1;
			String locname = fo.getcomputedLocatorName(id,m_cbIncludeFileName.isSelected(),m_cbIncludeScanName.isSelected(),m_cbIncludeGuid.isSelected(),m_cbIncludeMSID.isSelected(),excludeStringDirection,tf_excludeString.getText());
			fo.setId(id);
			fo.setStationName(locname);
		}
		// Names have just changed, so clashes are rechecked before the table is redrawn.
		updateSelectedFiles();
		m_importFileTable.refresh();
	}
	/**
	 * Check duplicate names and positions amongst added files
	 */
	private void updateSelectedFiles() {
		// The name check runs first and alone decides whether the run button is enabled. The
		// position check then resets and sets its own flag, so a row that clashes on both shows
		// the position state, because progress holds one value.
		checkDuplicateLocatorNames();
		checkDuplicateLocatorPositions();
		
	}

	public void disableModifications(boolean b) {
		// True locks the output path field and button, the empty-list button and the refresh
		// button during processing; false unlocks them.
		m_tbOutputPath.setEnabled(!b);
		m_tbOutputPath.setEditable(!b);
		m_btnoutputPath.setEnabled(!b);
		m_btnEmptylist.setEnabled(!b);
		m_btnRefresh.setEnabled(!b);		
	}
	


	private void addFilesFromFoldertoProcessList(Path folder, String fileExt) {
		try {
			Path searchPath = folder.toAbsolutePath();
			// Turns a bare extension into a glob, for example "PTX" into "*.PTX"; a value already
			// starting with "*." is kept.
			if (fileExt.startsWith("*.") == false)fileExt = new StringBuilder("*.").append(fileExt).toString();
		    FileFinder finder = new FileFinder(fileExt);
			// Walks the folder and all its subfolders; FileFinder collects the matching paths into
			// filenamelist.
			Files.walkFileTree(searchPath, finder);
		    finder.done();
		  
		    // Add found files
		    m_defaultOutputPath =  Paths.get(m_tbOutputPath.getText());
	    	// New IDs continue after the existing rows: a spinner at 1 with 4 rows gives 5 as the
	    	// first new ID. ctrID grows by the number of rows each file added, so a file with 3
	    	// scans uses 3 consecutive IDs.
	    	int startID = (int) this.m_spinnerStartMSID.getValue() + m_importFileTable.Count();
			int ctrID = 0;
			for(String filename : finder.filenamelist) {
				File filetoProcess = new File(filename);
				int stationID = startID + ctrID;
				int addedFiles = addFile(filetoProcess, stationID);
				ctrID += addedFiles;
			}
			// Analysis runs once, after every found file has been added.
			analyzeFiles();
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}
	
	public void manageFileDrop(File[] files) {
		// Same numbering as the folder import: the IDs start after the rows already in the table
		// and advance by the rows each dropped file added.
		int startID = (int) this.m_spinnerStartMSID.getValue() + m_importFileTable.Count();
		int ctrID = 0;			
		for (File file : files) {
			int stationID = startID + ctrID;
			int addedFiles = addFile(file, stationID );
			ctrID += addedFiles;;
		}
		analyzeFiles();
	}

	/**
	 * Returns the number of rows added. It is 0 for a missing file or an unrecognised extension,
	 * and rows are created only in the E57 branch, so PTX and JPG files also return 0.
	 */
	private int addFile(File file, int stationID) {
		int addedFiles = 0;
		if (file.exists() == true) {
			// The base name without its extension becomes the station name; the extension test
			// ignores case, so "SCAN.e57" counts as E57.
			String fileName = FilenameUtils.getBaseName(file.getName());
			String fileExtension = FilenameUtils.getExtension(file.getName());
			LocSourceType fileType = LocSourceType.UNDEFINED;
			if (fileExtension.equalsIgnoreCase("PTX")	)  fileType = LocSourceType.PTX;
			if (fileExtension.equalsIgnoreCase("JPG")	)  fileType = LocSourceType.PANO;
			if (fileExtension.equalsIgnoreCase("E57")		)  fileType = LocSourceType.E57RGBBW;
			if (fileType != LocSourceType.UNDEFINED) { // File is known
				String stationName = fileName;
				Path parentPath = file.toPath().getParent().toAbsolutePath();
				// The first file sets the default output folder next to itself. Later files keep
				// that folder and write it back into the field if the text differs, compared
				// ignoring case.
				if (m_defaultOutputPath == null) {
					m_defaultOutputPath = parentPath
							.resolve("E57Renamed");
					m_tbOutputPath.setText(m_defaultOutputPath.toString());
				} else {
					if (m_tbOutputPath.getText().equalsIgnoreCase( m_defaultOutputPath.toString()) == false) {
						m_tbOutputPath.setText(m_defaultOutputPath.toString());}
				}
				if (fileType == LocSourceType.E57RGBBW) {
					// The import option decides whether the reader also saves the E57 header as an
					// XML file.
					boolean saveE57HeaderASXmlFile = m_importOptionsDialog.getImportOptions().bSaveE57HeaderASXmlFile;
					E57Reader m_reader = E57Reader.initReader(file, saveE57HeaderASXmlFile);
					// One locator per scan of the E57 file
					for (E57Reader.PointsPrototype proto : m_reader.getAllPointsProto()) {
							ImportFileObjectE57 fileObject = new ImportFileObjectE57(m_importFileTable, file, proto.getScanName(),stationName, stationID, saveE57HeaderASXmlFile );
							// Scans of one file take consecutive IDs: with stationID 5 and three
							// scans they get 5, 6 and 7.
							int locatorID = stationID + addedFiles;
							int excludeStringDirection = 0;
							if(cb_excludeString.isSelected())excludeStringDirection = rb_excludeBefore.isSelected()? -1:1;

							// Uses the same naming inputs as updateLocatorNames, so rows added now
							// match rows renamed later through the checkboxes.
							String locatorName = fileObject.getcomputedLocatorName(locatorID,m_cbIncludeFileName.isSelected(),m_cbIncludeScanName.isSelected(),m_cbIncludeGuid.isSelected(),m_cbIncludeMSID.isSelected(),excludeStringDirection,tf_excludeString.getText());
							fileObject.setId(locatorID);
							fileObject.setStationName(locatorName);
							m_importFileTable.addObject(fileObject);
							addedFiles++;
						}
					}
				}
			}
			return addedFiles;
		}
	
	private void checkDuplicateLocatorNames(){
		int duplicateNames = 0;
		int existingFilesOnPath = 0;
		for (int i = 0; i < m_importFileTable.Count(); i++) {
			ImportFileObject fo = m_importFileTable.getRecord(i);
			// Looks for another record whose OUTPUTNAME column equals this row's station name,
			// passing the row itself as the third argument.
			ImportFileObject fofound = m_importFileTable.getRecordFromKey(	fo.getStationName(),
					FileTableManager.Columns.OUTPUTNAME.getIndex(), fo);
			if (fofound == null ) {
				// No duplicate name
				if (fo.getProgress() == ImportFileObject.ErrorType.DUPLICATENAME.getIndex()) {
					// A row flagged for a clash that no longer exists goes back to READY; rows in
					// any other state are left as they are.
					fo.setProgress(ImportFileObject.ErrorType.READY.getIndex());
				} 

			} else {
				// Duplicate name
				duplicateNames++;
				// Both sides of a clash are flagged. A clashing pair is counted once from each
				// side, but only whether the count is above zero matters.
				if (fo.getProgress() != ImportFileObject.ErrorType.DUPLICATENAME.getIndex()) fo.setProgress(ImportFileObject.ErrorType.DUPLICATENAME.getIndex());
				if (fofound.getProgress() != ImportFileObject.ErrorType.DUPLICATENAME.getIndex()) fofound.setProgress(ImportFileObject.ErrorType.DUPLICATENAME.getIndex());
			}
		}
		if(duplicateNames>0) {
			// Any name clash blocks renaming until names change or rows are removed.
			m_btnRunProcess.setEnabled(false);			
		}
		else {
			m_btnRunProcess.setEnabled(true);
		}
	}
	
	private void checkDuplicateLocatorPositions(){
		int duplicatePositions = 0;
		ImportFileObject fodoubleScanner = null;
		// Reset progress of already flagged station doublons
		for (int i = 0; i < m_importFileTable.Count(); i++) {
			ImportFileObject fo = m_importFileTable.getRecord(i);
			// Clears the position flags from the previous run first, so rows whose positions no
			// longer clash return to READY.
			if (fo.getProgress() == ImportFileObject.ErrorType.DUPLICATEPOSITION.getIndex())
				fo.setProgress(ImportFileObject.ErrorType.READY.getIndex());
		}
		
		for (int i = 0; i < m_importFileTable.Count(); i++) {
			ImportFileObject fo = m_importFileTable.getRecord(i);
			String scannerPos = fo.get_ScannerPosition();
			// is scanner position identical to an existing one ?
			if(scannerPos.equals("0;0;0") == false ) { // ignore null positions
				// Rows already flagged in this pass are not searched again.
				if( fo.getProgress() != ImportFileObject.ErrorType.DUPLICATEPOSITION.getIndex() ) {
					fodoubleScanner = m_importFileTable.getRecordFromKey(scannerPos,FileTableManager.Columns.POSITION.getIndex(), fo );
					if(fodoubleScanner != null) {
						duplicatePositions++;
						if(fodoubleScanner.getProgress() != ImportFileObject.ErrorType.DUPLICATEPOSITION.getIndex())
							fodoubleScanner.setProgress(ImportFileObject.ErrorType.DUPLICATEPOSITION.getIndex());
					}
				}
			}
		}
		
		// if double positions found
		if(duplicatePositions >0) {
			// Selects only the flagged rows to point them out. The selection change reaches
			// manageSelectedRow, which enables the remove button for them.
			m_importFileTable.getFilesTable().clearSelection();
			for (int i = 0; i<m_importFileTable.Count(); i++) {
				ImportFileObject fo = m_importFileTable.getRecord(i);
				if( fo.getProgress() == ImportFileObject.ErrorType.DUPLICATEPOSITION.getIndex()) m_importFileTable.getFilesTable().addRowSelectionInterval(i, i);
			}
		
		}
		
	}
	
	/**
	 * Open folder dialog box
	 *
	 * @param startfolder
	 * @return the selected folder, or null if none
	 */
	private Path selectFolder(Path startfolder) {
		// Result 0 is APPROVE_OPTION and 1 is CANCEL_OPTION in JFileChooser. A typed folder that
		// does not exist falls back to its parent, and cancel or any other result returns null.
		File f = startfolder.toFile();
	    JSystemFileChooser folderchooser = new JSystemFileChooser();
	    folderchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    folderchooser.setCurrentDirectory(f);
	    folderchooser.setDialogTitle(Translation.getString("SystemFolderPanel.ttc.4"));
	    folderchooser.setApproveButtonText("OK");
	    File choice = null;
	    int result = folderchooser.showOpenDialog(m_mainWindow);
	    switch (result)
	    {
	        case 0: 
	            if (folderchooser.getSelectedFile() != null) {
		            if (folderchooser.getSelectedFile().exists()){
		                choice = folderchooser.getSelectedFile();
		            } else {
		                File parentFile = new File(folderchooser.getSelectedFile().getParent());
		                choice = parentFile;
		            }
		        }
	            break;
	        case 1: 
	            break;
	    }
	    folderchooser.removeAll();
	    folderchooser.setVisible(false);
	    return choice==null?null:choice.toPath();
	}

	/**
	 * Open a file selector dialog window
	 * @param InitialFile
	 * @param ext
	 * @param extTitle
	 * @return the selected files, or null if cancelled
	 */
	private static File[] openDialog_Files(File InitialFile, String ext,	String extTitle) {
		// Opens a multi-select chooser in details view. The filter lower-cases the file name
		// before matching, so ext must be lower case: ".ptx" matches "SCAN.PTX". Folders are
		// always accepted so the user can browse, and null is returned unless the dialog is
		// approved.
		File[] files = null;

		JFileChooser fc;
		fc = new JFileChooser(InitialFile);
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		// "viewTypeDetails" is the Swing file chooser action that switches the list to the details
		// view.
		Action details = fc.getActionMap().get("viewTypeDetails");
		details.actionPerformed(null);
		fc.setMultiSelectionEnabled(true);

		fc.setFileFilter(new FileFilter() { // Create our own file filter
					public boolean accept(File f) { // This is the method that
													// accepts a file or not
						if (f.getName().toLowerCase().endsWith(ext)	// It will only
																		// accept
																		// files
																		// that
																		// end
																		// with
																		// this
																		// extension
								|| f.isDirectory()) {
							return true; // note the " || f.isDirectory()", we
											// need to let the user browse
											// directories
										}
						return false;
					}

					public String getDescription() { // This is the description
														// of this file filter,
														// passed to the UI
														// elements
														// automatically
						return extTitle;
					}
				});

		int returnVal = fc.showOpenDialog(fc);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			files = fc.getSelectedFiles();
		}
		return files;
	}

	/**
	 * On the first call the start folder is the first entry of the first file-system root; the
	 * dialog then shows only ".ptx" files.
	 */
	private File[] selectInputFiles() {
		// Get last location
		if (m_lastUsedFolder == null) {
			FileSystemView fsv = FileSystemView.getFileSystemView();
			File[] roots = fsv.getRoots();
			File[] files = roots[0].listFiles();
			m_lastUsedFolder = files[0]; // Get the first entry of the first
											// root
		}
		return openDialog_Files(m_lastUsedFolder, ".ptx", "PTX files (*.PTX)"); // Open
																				// dialog
	}

	private Path selectOutputPath() {
		// Takes the text field's path as the default and starts the chooser there. It returns the
		// chosen folder made absolute, or that default when the chooser is cancelled.
		m_defaultOutputPath = Paths.get( m_tbOutputPath.getText());
		Path folder = m_defaultOutputPath;
		Path importFolder = selectFolder(m_defaultOutputPath);
	    if(importFolder != null)folder = importFolder.toAbsolutePath();	
	    return folder;
	}

	private void analyzeFiles() {
		// The wait cursor and the disabled run button stay until analyseFichiersTermine restores
		// them.
		m_mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_btnRunProcess.setEnabled(false);
		m_btnRunProcess.setText("  Analyse en cours...");
		MySurvey_MainTask_Analyze m_maintaskAnalyze = new MySurvey_MainTask_Analyze( m_importOptionsDialog.getImportOptions(),
				m_importFileTable, m_mainProgressBar);
		m_maintaskAnalyze.addPropertyChangeListener(m_mainProgressBar);
		RvConfigurationManager m_params = new RvConfigurationManager();
		// The analysis task is given the import options, the table and the global progress bar.
		// This callback runs when the task finishes.
		m_maintaskAnalyze.setStepToProceedWhenDone(() -> analyseFichiersTermine(m_params));
		m_maintaskAnalyze.execute();
	}


	/**
	 * Runs when the analysis is finished. The run button is enabled before updateSelectedFiles so
	 * that the name check, which may disable it again, has the final say.
	 */
	private void analyseFichiersTermine(RvConfigurationManager params) {
		System.out.println("Analyse des fichiers terminé");
		m_importFileTable.refresh();
		String statusmessage = new StringBuilder("Fichiers à importer : ").append(m_importFileTable.Count()).toString();
		m_lblgeneralstatus.setText(statusmessage);
		m_mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		m_btnRunProcess.setEnabled(true);
		updateSelectedFiles();
		m_btnRunProcess.setText(" Lancer la conversion");
	}

	private void processFiles() {
		disableModifications(true);
		m_lbEstimatedRemaining.setVisible(true);
		// The output path is read from the text field when processing starts; edits made
		// afterwards are locked out by disableModifications.
		m_defaultOutputPath =Paths.get( m_tbOutputPath.getText());
		
		// Then initiate logging
	     File f = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
	     String ApplicationPath = f.getAbsolutePath();
	     // The path of the code-source URL keeps percent escapes; only "%20" is turned back into a
	     // space here.
	     ApplicationPath =  ApplicationPath.replace("%20", " ");
	     // Drops the last path segment, the jar file or classes folder, so a location
	     // /app/tool.jar gives the log folder /app/log.
	     ApplicationPath = ApplicationPath.substring(0, ApplicationPath.lastIndexOf(File.separator));
	     Path logpath = Paths.get(ApplicationPath).resolve("log");
	     Rvlog.initialize(logpath);
		
	     
		// Stays enabled while processing so the user can click it again to cancel.
		m_btnRunProcess.setEnabled(true);
		m_btnRunProcess.setText("  Annuler la conversion ");
		ClassLoader cl = this.getClass().getClassLoader();		//Load cancel icon
		URL url = cl.getResource("cancel.png");
		m_btnRunProcess.setIcon(RvUtilJava2D.getIcon(url, 32));
		m_btnRunProcess.setRolloverIcon(RvUtilJava2D.getIcon(url, 38));
		m_currentProcessedRowinTable = 0; // Reset this global variable used for process cancellation
		m_mainProgressBar.setProgress (0);
		// Processing always starts at row 0; the status reads "Conversion fichier 1 sur N".
		m_currentfileObject = m_importFileTable.getRecord(m_currentProcessedRowinTable);
		String statusmessage = new StringBuilder("Conversion fichier ").append(m_currentProcessedRowinTable+1).append(" sur ").
				append(m_importFileTable.Count()).toString();
		m_lblgeneralstatus.setText(statusmessage);
		boolean outputfolderExist = true;
		if(!m_defaultOutputPath.toFile().exists()) 
			outputfolderExist = m_defaultOutputPath.toFile().mkdirs();
		if(!outputfolderExist) {
			statusmessage = new StringBuilder("Impossible de créer le dossier de sortie : ").append(m_defaultOutputPath.toString()).toString();
			m_lblgeneralstatus.setText(statusmessage);
			disableModifications(false);
			// On failure the window returns to its idle state: toggle unselected, play icon,
			// controls unlocked.
			m_btnRunProcess.setSelected(false);
			m_btnRunProcess.setEnabled(true);
			m_btnRunProcess.setText(" Lancer la conversion");
			url = cl.getResource("play.png");
			m_btnRunProcess.setIcon(RvUtilJava2D.getIcon(url, 32));
			m_btnRunProcess.setRolloverIcon(RvUtilJava2D.getIcon(url, 38));

		}
		else {
			m_unittask = new MySurvey_UnitTask_Rename( 
						m_currentfileObject,
						m_currentfileObject.getProgressBar(),
								m_defaultOutputPath);
			
			m_unittask.addPropertyChangeListener(m_currentfileObject.getProgressBar());
			
			// Writes the source file and the destination folder to the log in the output folder
			// before the first task starts.
			m_unittask.writeLog(new StringBuilder("Renaming e57 files from ").append(m_currentfileObject.getFilePath().toString()).append(" to ").append(m_defaultOutputPath).toString(), m_defaultOutputPath);
			RvConfigurationManager params = new RvConfigurationManager();
			// Each task's completion callback starts the next row, so one file is renamed at a
			// time.
			m_unittask.setStepToProceedWhenDone(() -> ProcessFichiersTermine(params));
			
			m_unittask.execute();
		}
	}
		/*********************************************************************************************************
		* Callback executed when an unitaryProcess task is finished.
		* It initiate the execution of the next file conversion, and if no more files to are present,
		* finish the process. 
		**********************************************************************************************************/
	public void ProcessFichiersTermine(RvConfigurationManager params) {
			// The row is set to 100 only when its progress is above 0; rows at 0 or below keep
			// their value.
			if (m_currentfileObject != null && m_currentfileObject.getProgress()> 0) m_currentfileObject.setProgress(100);
			
			m_importFileTable.refresh();
			
			// Still selected means no cancel was asked for; after a cancel click the current
			// object becomes null and the chain stops.
			if(m_btnRunProcess.isSelected()) { // si pas en attente d'arrêter le process après le process de ce fichier (ie annulation de l'export demandée par user
				m_currentProcessedRowinTable++;
				// With 3 of 8 rows done: (int)(100.0f * 3 / 8) = 37.
				int progression = (int) (100.0f * m_currentProcessedRowinTable / m_importFileTable.Count());
				m_mainProgressBar.setProgress(progression);
			// A null record here is taken as the end of the queue.
			m_currentfileObject = m_importFileTable.getRecord(m_currentProcessedRowinTable);					// get next file
			}
			else m_currentfileObject = null;
			// Second, check if processing queue is not over
			
			if (m_currentfileObject != null) { // All files have NOT been processed yet
				String statusmessage = new StringBuilder("Conversion fichier ").append(m_currentProcessedRowinTable+1).
						append(" sur ").append(m_importFileTable.Count()).toString();
				m_lblgeneralstatus.setText(statusmessage);
				if (m_unittask != null)	m_unittask = null;
					Path outputPath = null;
					// The output path is passed only while the field is visible; otherwise the
					// task gets null.
					if (m_tbOutputPath.isVisible())	outputPath = m_defaultOutputPath;
					m_unittask = new MySurvey_UnitTask_Rename( 
							m_currentfileObject,
							m_currentfileObject.getProgressBar(),
							outputPath);
					m_unittask.addPropertyChangeListener(m_currentfileObject.getProgressBar());
					RvConfigurationManager m_params = new RvConfigurationManager();
					// The callback registers itself again, which keeps the chain going one row at
					// a time.
					m_unittask.setStepToProceedWhenDone(() -> ProcessFichiersTermine(m_params));
					m_unittask.execute();
			} else {
				// All files have been processed => Reset GUI and processing parameters
				System.out.println("<--- all files processed --->");
				// Queue finished or cancelled: controls are unlocked, the toggle is unselected and
				// the play icon and idle label come back.
				disableModifications(false);				
				m_btnRunProcess.setEnabled(true);
				m_btnRunProcess.setSelected(false);
				m_btnRunProcess.setText(" Lancer la conversion");
				ClassLoader cl = this.getClass().getClassLoader();// Load play icon
				URL url = cl.getResource("play.png");
				m_btnRunProcess.setIcon(RvUtilJava2D.getIcon(url, 32));
				m_btnRunProcess.setRolloverIcon(RvUtilJava2D.getIcon(url, 38));
				m_mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				String statusmessage = "Conversion terminée";
				m_lblgeneralstatus.setText(statusmessage);
		}
		m_importFileTable.refresh();
	}

	public void cancel_FilesProcessing() {
		// The click has already unselected the toggle, so when ProcessFichiersTermine next runs it
		// stops the chain instead of starting another row.
		m_unittask.cancel(true);
	}
}
