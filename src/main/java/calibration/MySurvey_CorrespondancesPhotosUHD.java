/*
 * A Swing window pairs scanner station locators with panoramic "UHD" photo locators and writes the
 * selected pairs to a text job file. The user gives two folders by typing, dropping or a chooser.
 * check_Folders colours the path fields and enables the search button only when both paths exist.
 * doMatch walks the scan folder for .loc files, loads each one, finds the matching UHD locator by
 * name and fills the table with locator paths and relative image paths. The save button, enabled
 * only after a search completes, writes the checked rows as four-line blocks. The folder fields,
 * the two path File fields and the table model are shared between the listeners and doMatch.
 */
package calibration;

import io.util.FileFinder;
import io.util.JSystemFileChooser;
import io.util.logDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.CacheOperation;
import resource.ImageResource;

import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class MySurvey_CorrespondancesPhotosUHD {

	private JFrame frame;
	private final JPanel contentPanel = new JPanel();
	private JTextField tf_Path_LocatorsUHD;
	private JTextField tf_Path_LocatorsScans;
	private JTextField tf_UHDSuffix;  // suffixe utilisé pour les panos "UHD"
	private JXTable matchingTable;
	/**
	 * File name proposed by the save dialog, placed in the parent folder of the scan locator
	 * folder.
	 */
	String JobFileName = "IMAGE-CALIBRATION.txt";
	private JCheckBox cb_UseSuffix;
	/**
	 * Set by the UHD chooser, then re-read from the text field at the start of doMatch, which is
	 * where the search takes its folder.
	 */
	private File PathtoUHD = null;
	/**
	 * Set by the chooser or by typing an existing path, and overwritten from the text field by
	 * doMatch; the save dialog uses its parent folder.
	 */
	private File pathtoScans = null;
	private JLabel label_stats;
	private JButton okButton;
	private JButton btn_doMatch;
	private logDialog m_logdialog;

	/**
	 * Both flags are recomputed on every check_Folders call and together gate the search button.
	 */
	private boolean pathlocatorisOK = false;
	private boolean pathPhotosUHDisOK = false;
	/**
	 * Each combo picks which image resource is fetched from a locator's pack, one for the scan
	 * side and one for the UHD side.
	 */
	private JComboBox m_ScanImageTypeCombo;
	private JComboBox m_UHDImageTypeCombo;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event dispatch thread, and the look and feel is set before
		// any component exists so all components use it. If construction fails, the exception is
		// only logged and no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					MySurvey_CorrespondancesPhotosUHD window = new MySurvey_CorrespondancesPhotosUHD();
					window.frame.setVisible(true);

				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MySurvey_CorrespondancesPhotosUHD() {
		initialize();

	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent arg0) {
				// windowClosed fires after the frame is disposed, by the close box or by the
				// Quitter button, so both paths end the JVM.
				System.exit(0);
			}
		});
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(MySurvey_CorrespondancesPhotosUHD.class.getResource("/org/jdesktop/swingx/color/mag.png")));
		frame.setBounds(100, 100, 921, 384);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setTitle("Correspondances locators Scans et photos UHD");
		frame.getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		frame.getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Two columns: the path panels grow on the left, and a 128-pixel column holds the
		// image-type combos; the third row grows and holds the table.
		contentPanel.setLayout(new MigLayout("", "[grow][128.00]", "[][][grow]"));

		// One log dialog is kept for the window's life; each search clears it before writing.
		m_logdialog = new logDialog(frame);

		JPanel panel1 = new JPanel();
		panel1.setToolTipText("Emplacement des locators issus de la conversion de fichiers PTX au format MySurvey");
		contentPanel.add(panel1, "cell 0 0,grow");
		panel1.setLayout(new MigLayout("ins 0", "[grow][]", "[][]"));

		JLabel lblDossierContenantLes = new JLabel("Dossier contenant les locators \"Scanner\"");
		panel1.add(lblDossierContenantLes, "cell 0 0");

		tf_Path_LocatorsScans = new JTextField();
		tf_Path_LocatorsScans.setColumns(10);
		panel1.add(tf_Path_LocatorsScans, "cell 0 1,growx");

		tf_Path_LocatorsScans.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				// pathtoScans changes only when the typed text names an existing path; otherwise
				// it keeps its earlier value while the field turns red.
				if (check_Folder(tf_Path_LocatorsScans)) pathtoScans = new File(tf_Path_LocatorsScans.getText());
				check_Folders();
			}
		});

		// le drag'drop sur le textfield
		new FileDrop(tf_Path_LocatorsScans, RvUtilComponent.createTitledColorBorder(Color.BLUE, "déposez dossier des locators SCAN"), true, files -> {
			manageDroppedInputPath(tf_Path_LocatorsScans, files);
		});

		// lance un jfilechooser
		JButton button = new JButton("...");
		button.addActionListener(arg0 -> {
			JSystemFileChooser fdialog = new JSystemFileChooser();
			fdialog.setMultiSelectionEnabled(false);
			fdialog.setDialogTitle("S?ectionnez le dossier contenant les locators Scans");
			fdialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fdialog.setAcceptAllFileFilterUsed(false);
			fdialog.setDialogType(JFileChooser.OPEN_DIALOG);
			fdialog.setCurrentDirectory(new File(tf_Path_LocatorsScans.getText()));

			File pfile = null;
			boolean CanceledDialog = false;
			// The loop runs until the user approves a selection, which sets pfile, or cancels;
			// either ends it after one dialog.
			while (!CanceledDialog && pfile == null) {
				int returnVal = fdialog.showOpenDialog(frame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					pfile = fdialog.getSelectedFile();
					pathtoScans = pfile;
					tf_Path_LocatorsScans.setText(pathtoScans.getAbsolutePath());

				} else {
					CanceledDialog = true;
				}
			}
		});
		panel1.add(button, "cell 1 1");
		
		m_ScanImageTypeCombo = new JComboBox();
		m_ScanImageTypeCombo.setModel(new DefaultComboBoxModel<LocImageType>(new LocImageType[] {LocImageType.HIGH_RES_COLOR, LocImageType.Z_RES_COLOR, LocImageType.HIGH_RES_BW, LocImageType.Z_RES_BW, LocImageType.HIGH_RES_DEPTH, LocImageType.Z_RES_DEPTH}));
		m_ScanImageTypeCombo.setSelectedItem(LocImageType.Z_RES_COLOR);
		contentPanel.add(m_ScanImageTypeCombo, "cell 1 0,growx,aligny center");
		
		JPanel panel2 = new JPanel();
		panel2.setToolTipText("Emplacement des locators issus de la conversion de photos panormaiques \"UHD\" au format MySurvey");
		contentPanel.add(panel2, "cell 0 1,grow");
		panel2.setLayout(new MigLayout("ins 0", "[grow][]", "[][][]"));

		JLabel lblNewLabel_1 = new JLabel("Dossier contenant les locators \"Photos UHD\"");
		panel2.add(lblNewLabel_1, "cell 0 0");

		tf_Path_LocatorsUHD = new JTextField();
		panel2.add(tf_Path_LocatorsUHD, "flowx,cell 0 1,growx");
		tf_Path_LocatorsUHD.setColumns(10);
		
		tf_Path_LocatorsUHD.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent arg0) {
			check_Folders();	
			}
		});
		
		// le drag'drop sur le textfield
				new FileDrop(tf_Path_LocatorsUHD, RvUtilComponent.createTitledColorBorder(Color.BLUE, "déposez dossier des locators SCAN"), true, files -> {
					manageDroppedInputPath(tf_Path_LocatorsUHD, files);
				});
		
		JButton btnNewButton = new JButton("...");
		btnNewButton.addActionListener(e -> {
			JSystemFileChooser fdialog = new JSystemFileChooser();
			fdialog.setMultiSelectionEnabled(false);
			fdialog.setDialogTitle("S?ectionnez le dossier contenant les locators Photos UHD");
			fdialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fdialog.setDialogType(JFileChooser.OPEN_DIALOG);
			// The UHD chooser opens in the parent of the scan folder; with no scan folder chosen
			// yet it gets null and falls back to the chooser's default directory.
			fdialog.setCurrentDirectory(pathtoScans == null ? null : pathtoScans.getParentFile());
			fdialog.setAcceptAllFileFilterUsed(false); // don't allow
														// "all files" option
														// in the file chooser

			File pfile = null;
			boolean CanceledDialog = false;
			while (!CanceledDialog && pfile == null) {
				int returnVal = fdialog.showOpenDialog(frame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					pfile = fdialog.getSelectedFile();
					PathtoUHD = pfile;
					tf_Path_LocatorsUHD.setText(PathtoUHD.getAbsolutePath());
					// This enables the search directly without going through check_Folders.
					btn_doMatch.setEnabled(true);

				} else {
					CanceledDialog = true;
				}
			}
		});
		panel2.add(btnNewButton, "cell 1 1");

		// The suffix is appended only while this box is checked. For example, station S01 with
		// suffix _UHD is looked up as <UHD folder>/S01_UHD/S01_UHD.loc.
		cb_UseSuffix = new JCheckBox("Suffixe :");
		cb_UseSuffix.setToolTipText("Cohez cette case si les locators ont été nommés avec un suffixe dans leur nom");
		panel2.add(cb_UseSuffix, "flowx,cell 0 2");

		tf_UHDSuffix = new JTextField();
		tf_UHDSuffix.setToolTipText("suffixe utilisé dans le nom du locator 'photo UHD'");
		panel2.add(tf_UHDSuffix, "cell 0 2");
		tf_UHDSuffix.setColumns(10);
		
		m_UHDImageTypeCombo = new JComboBox();
		contentPanel.add(m_UHDImageTypeCombo, "cell 1 1,growx");
		m_UHDImageTypeCombo.setModel(new DefaultComboBoxModel<LocImageType>(new LocImageType[] {LocImageType.HIGH_RES_COLOR, LocImageType.Z_RES_COLOR, LocImageType.HIGH_RES_BW, LocImageType.Z_RES_BW, LocImageType.HIGH_RES_DEPTH, LocImageType.Z_RES_DEPTH}));
		m_UHDImageTypeCombo.setSelectedItem(LocImageType.Z_RES_COLOR);
		
		JPanel panel3 = new JPanel();
		contentPanel.add(panel3, "cell 0 2 2 1,grow");
		panel3.setLayout(new MigLayout("", "[grow]", "[grow][]"));
		
		
		// Columns are: export checkbox, scan locator path, scan image path (hidden), UHD locator
		// path, UHD image path (hidden). The single all-null row is a placeholder that the first
		// search removes.
		matchingTable = new JXTable();
		matchingTable.setModel(new DefaultTableModel(
				new Object[][] {
					new Object[5],
				},
				new String[] {
					"etat", "Scans", "ImageScan", "Photos UHD", "ImagePhoto"
				}
			) {
				private static final long serialVersionUID = 1L;
				// Declaring column 0 as Boolean makes the table render and edit it as a checkbox,
				// so the user can untick pairs before saving.
				Class[] columnTypes = new Class[] { Boolean.class, String.class, String.class, String.class, String.class };
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			});
		matchingTable.getColumnModel().getColumn(0).setPreferredWidth(35);
		matchingTable.getColumnModel().getColumn(0).setMaxWidth(35);
		// A zero-width column stays in the column model, so the save loop can still read indices 2
		// and 4.
		setColumInvisible(matchingTable, 2);
		setColumInvisible(matchingTable, 4);

		panel3.add(new JScrollPane(matchingTable), "cell 0 0,grow");

		btn_doMatch = new JButton("Lancer la recherche !");
		btn_doMatch.setEnabled(false);
		btn_doMatch.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_doMatch.addActionListener(e -> {
			doMatch();
		});
		panel3.add(btn_doMatch, "flowx,cell 0 1");

		label_stats = new JLabel("");
		panel3.add(label_stats, "cell 0 1");

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		frame.getContentPane().add(buttonPane, BorderLayout.SOUTH);

		okButton = new JButton("Sauvegarder le fichier de correspondances");
		okButton.setEnabled(false);
		// The save handler writes one block per checked row, after a search has filled the table.
		okButton.addActionListener(arg0 -> {
			JSystemFileChooser fdialog = new JSystemFileChooser();
			fdialog.setMultiSelectionEnabled(false);
			fdialog.setDialogTitle("S?ectionnez le dossier contenant les locators Photos UHD");
			fdialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fdialog.setAcceptAllFileFilterUsed(false); // don't allow
			// "all files" option
			// in the file chooser

			fdialog.setDialogType(JFileChooser.SAVE_DIALOG);
			// pathtoScans is non-null here because this button is enabled only at the end of a
			// completed doMatch, which assigns it first.
			fdialog.setCurrentDirectory(new File(pathtoScans.getParent()));
			File f = new File(pathtoScans.getParent(), JobFileName);
			fdialog.setSelectedFile(f);

			File SavedFileName = null;
			boolean CanceledDialog = false;
			// SavedFileName is set before the writer opens, so a failed write still leaves the
			// loop. The IOException is logged and shown to the user.
			while (!CanceledDialog && SavedFileName == null) {
				int returnVal = fdialog.showOpenDialog(frame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					try {
						SavedFileName = fdialog.getSelectedFile();
						// The false flag truncates an existing file instead of appending to it.
						FileWriter JobFile = new FileWriter(SavedFileName, false);
						PrintWriter outJobFile = new PrintWriter(JobFile);
						// Each checked row yields four lines plus a blank line, e.g. "LOCATOR
						// SOURCE:: C:/scans/S01/S01.loc" followed by the image, UHD locator and
						// UHD image lines; unchecked rows are skipped.
						for (int i = 0; i < matchingTable.getRowCount(); i++) {
							boolean etat = (Boolean)matchingTable.getValueAt(i, 0);
							if (etat) {
								String locator_ScanPath = matchingTable.getValueAt(i, 1).toString();
								String locator_ScanImage = matchingTable.getValueAt(i, 2).toString();
								String locator_PhotoPath = matchingTable.getValueAt(i, 3).toString();
								String locator_PhotoImage = matchingTable.getValueAt(i, 4).toString();

								// on remplace les \ par des slash
                                locator_ScanPath = locator_ScanPath.replace("\\", "/");
                                // Backslashes become forward slashes, so C:\scans\S01\S01.loc is
                                // written as C:/scans/S01/S01.loc.
                                locator_ScanImage = locator_ScanImage.replace("\\", "/");
                                locator_PhotoPath = locator_PhotoPath.replace("\\", "/");
                                locator_PhotoImage = locator_PhotoImage.replace("\\", "/");
								
								
								outJobFile.println("LOCATOR SOURCE:: " + locator_ScanPath);
								outJobFile.println("IMAGE SOURCE:: " +locator_ScanImage );
								outJobFile.println("LOCATOR A CALIBRER:: " + locator_PhotoPath);
								outJobFile.println("IMAGE A CALIBRER:: " +locator_PhotoImage);
								
								outJobFile.println("");
							}
						}
						// PrintWriter never throws IOException from println; it records errors
						// internally. The catch therefore covers opening the FileWriter and
						// closing it, not individual lines.
						outJobFile.close();
						JobFile.close();
					} catch (IOException e) {
						Rvlog.logger.debug(Rvlog.toString(e));
						JOptionPane.showMessageDialog(frame, "Impossible d'écrire le fichier " + SavedFileName + "\n" + e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
					}

				} else {
					CanceledDialog = true;
				}
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		frame.getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Quitter");
		cancelButton.addActionListener(e -> {
			frame.dispose();
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}

	/**
	 * The first dropped file or folder is used as is. When several items are dropped, the parent
	 * of the first is taken instead. The field is set and the folders re-checked only if that path
	 * exists; the path fields themselves are updated later by doMatch.
	 */
	private void manageDroppedInputPath(JTextField tf, File[] files) {
		if ( RvUtil.isNullOrEmpty(files) ) {
			return;
		}
		File file = files[0];
		if ( files.length > 1 ) {
			// on cherche le dossier contenant le fichier droppé
			file = file.getParentFile();
		}
		if (file.exists() ) {
			tf.setText(file.getAbsolutePath());
			check_Folders();
		}
	}

	/**
	 * Setting preferred, minimum and maximum width to 0 hides the column while keeping its data in
	 * the model.
	 */
	public void setColumInvisible(JXTable table, int columnIndex) {
		table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	/**
	 * For each scan locator, doMatch needs three things: the selected scan image exists, the UHD
	 * locator file exists, and its selected image exists. Only then does it add a checked row.
	 * Every skipped station gets a log line, except a missing resource pack, which goes only to
	 * Rvlog.
	 */
	private void doMatch() {
		String msg = "";
		try {
			String acquisitionKey = "";
			String PhotoSuffix = "";
			// Without the checkbox the suffix stays empty, and the UHD locator must carry exactly
			// the station name.
			if (cb_UseSuffix.isSelected()) PhotoSuffix = tf_UHDSuffix.getText();
			

			// The text fields are authoritative: whatever the choosers stored earlier is replaced
			// by the current field contents.
			pathtoScans = new File(tf_Path_LocatorsScans.getText());
			PathtoUHD = new File(tf_Path_LocatorsUHD.getText());

			m_logdialog.clear();
			Path searchPath = Paths.get(pathtoScans.getAbsolutePath());
			FileFinder finder = new FileFinder("*.loc");
			// walkFileTree descends into subfolders, so locators nested at any depth under the
			// scan folder are collected.
			Files.walkFileTree(searchPath, finder);
			finder.done();

			msg = finder.filenamelist.size() + " stations trouvées";
			m_logdialog.appendText(msg + "\n");

			DefaultTableModel matchingTableModel = (DefaultTableModel) matchingTable.getModel();
			// Clearing all rows also removes the initial placeholder row, so the save loop never
			// meets its null cells.
			matchingTableModel.setRowCount(0);

			// ctr counts only locators that loaded. With failures the progress message ends below
			// the total, e.g. 9 of 10.
			int ctr = 0;
			for (String filename : finder.filenamelist) {

				Path locatorFileName = Paths.get(filename);
				RvLocator locatorSCAN = null;
				try {
					locatorSCAN = new RvLocator(locatorFileName, null, true);
				} catch (Exception e) {
					msg = "ERREUR sur le locator " + filename;
					m_logdialog.appendText(msg + "\n");
					m_logdialog.appendText(e.getMessage() + "\n");
					continue;
				}
				ctr++;
				
				msg = "Traitement du locator " + locatorSCAN.name()+" (" + ctr + " /" + finder.filenamelist.size() + ")";
				m_logdialog.appendText(msg + "\n");

				RvPanoResourcePack packPano = locatorSCAN.getPack();
				if (packPano == null) {
					Rvlog.logger.error("Invalid resource pack for locator " + locatorSCAN.name());
					continue;
				}

				// CacheOperation.NONE is passed while looking up the image of the type chosen in
				// the scan combo; only existence is checked before pairing.
				ImageResource filedezoomRGB =  packPano.getResource( (LocImageType)m_ScanImageTypeCombo.getSelectedItem(), CacheOperation.NONE);
				if (filedezoomRGB.exists()) {
					String fileNamePanoUHD = locatorSCAN.name() + PhotoSuffix;
					
					// le locator UHD est attendu dans <dossier UHD>/<nom>/<nom>.loc
					Path fileNamePanoUHDLoc = (PathtoUHD.toPath()).resolve( fileNamePanoUHD).resolve(fileNamePanoUHD + ".loc");
					File f = fileNamePanoUHDLoc.toFile();
					if (!f.exists()) {
						msg = "Panoramique introuvable : " + fileNamePanoUHDLoc;
						m_logdialog.appendText(msg + "\n");
						continue;
					}

					// Unlike the scan locator, this constructor is not wrapped per row. An
					// exception here reaches the outer catch and ends the whole search, keeping
					// the rows already added, and is reported in the log window.
					RvLocator locatorUHD = new RvLocator(fileNamePanoUHDLoc, null, true);
					RvPanoResourcePack packPanoUHD = locatorUHD.getPack();
					if (packPanoUHD == null) {
						Rvlog.logger.error("Invalid resource pack for locator " + locatorUHD.name());
						continue;
					}

					ImageResource filePanodezoomUHD =  packPanoUHD.getResource( (LocImageType)m_UHDImageTypeCombo.getSelectedItem(), CacheOperation.NONE);
					if (!filePanodezoomUHD.exists()) {
						msg = "Image Dezoom Panoramique introuvable : " + filePanodezoomUHD;
						m_logdialog.appendText(msg + "\n");
						continue;
					} 

					f = locatorFileName.toFile();
					Path locPTXpath = f.toPath().getParent();
					// The stored image path is relative to the locator's folder. For example,
					// locator /data/scans/S01/S01.loc and image /data/scans/S01/img/rgb.jpg give
					// img/rgb.jpg. relativize throws if one path is absolute and the other
					// relative, which ends the search in the outer catch.
					Path ptxImagerelativPath = locPTXpath.relativize(filedezoomRGB.getFilePath());
					
					
					f = fileNamePanoUHDLoc.toFile();
					Path locPanopath = f.toPath().getParent();
					Path panoImagerelativPath = locPanopath.relativize(filePanodezoomUHD.getFilePath());
					
					// pour les images, on prend le chemin relatif à partir du dossier
					// des locators (Scans et UHD)
					matchingTableModel.addRow(new Object[] { true, locatorFileName, ptxImagerelativPath.toString(), fileNamePanoUHDLoc ,panoImagerelativPath.toString() });
					msg = locatorSCAN.name() + " : image RGB OK";
					m_logdialog.appendText(msg + "\n");

				} else {
					msg = "Pas d'image RGB pour la station " + locatorSCAN.name() + " (" +filedezoomRGB + ")";
					m_logdialog.appendText(msg + "\n");
				}
			}
			msg = "couples scan / photo trouvés : " + matchingTableModel.getRowCount();
			label_stats.setText(msg);
			m_logdialog.appendText(msg + "\n");
			m_logdialog.appendText("\n");
			m_logdialog.setVisible(true);
			// Saving becomes possible only when the loop finishes without an exception.
			okButton.setEnabled(true);

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			// Rows added before the failure stay in the table; this run does not enable the save
			// button, though an earlier successful search may already have.
			m_logdialog.appendText("ERREUR : recherche interrompue, résultats incomplets\n" + e + "\n");
			m_logdialog.setVisible(true);

		}

	}

	/**
	 * check_Folder tests only that the path exists, so a regular file also passes and turns the
	 * field black; a missing path turns it red.
	 */
	private boolean check_Folder(JTextField textfield) {

		boolean exists = false;
		File testfolder = new File(textfield.getText());
		exists = testfolder.exists();

		if (exists)
			textfield.setForeground(Color.BLACK);
		else
			textfield.setForeground(Color.RED);

		return exists;
	}

	/**
	 * check_Folders re-validates both fields and enables the search button only when both paths
	 * exist. The returned value is never set to true, and the callers shown ignore it.
	 */
	private boolean check_Folders() {
		boolean b = false;
		if (check_Folder(tf_Path_LocatorsScans)) pathlocatorisOK = true;
		else pathlocatorisOK = false;
       
		if (check_Folder(tf_Path_LocatorsUHD)) pathPhotosUHDisOK = true;
		else pathPhotosUHDisOK = false;

		if (pathlocatorisOK && pathPhotosUHDisOK ) btn_doMatch.setEnabled(true);
		else btn_doMatch.setEnabled(false);

		return b;
	}
}
