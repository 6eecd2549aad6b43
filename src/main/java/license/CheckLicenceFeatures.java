/*
 * Builds a matrix of every Feature against every LicenceVersion, marking a cell "OUI" when the
 * feature is allowed for that licence and "-" otherwise, and either shows it in a Swing window or
 * writes it straight to a semicolon-separated file. Feature.isAllowed() takes no licence argument,
 * so each cell is computed by first calling RvFunctionManager.set_versiontype with the licence and
 * then asking the feature. main picks the path: with "-save" it calls save and never opens a
 * window; otherwise it opens the window, which fills its table when first shown. In the window,
 * licence checkboxes shrink or restore their columns, and the export button writes the table to a
 * CSV file the user picks.
 */
package license;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.Style;

import license.gui.LicensingTitlePanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jdesktop.swingx.JXTable;

import preferences.Translation;

import util.RvFileChooser;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class CheckLicenceFeatures extends JFrame {
	private static final long serialVersionUID = -1385175209613859822L;

	public Style styledefaut;
	public Style style1;
	public Style styleError;
	
	
	private LicensingTitlePanel panel_Title;
	private JPanel panel_bottombuttons;
	private JPanel panel_Choice;
	private JButton btn_Validate;
	
	public int dialogresult= JOptionPane.CANCEL_OPTION;
	public String LicenceKey ="";
	
	
	/**
	 * Registered on the root pane in the constructor so that Escape closes the window the same way
	 * Cancel does.
	 */
	ActionListener escapeKeyActionListener=new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent arg0) {
			discardAndCloseDialog();
		}
	};
	
	private JXTable m_table;
	private JScrollPane m_scrollPane;
	/**
	 * Keeps a reference to the frame so that fillTable and columVisibility can call validate and
	 * toFront on it.
	 */
	private CheckLicenceFeatures thisdialog;
	
	/**
	 * Indexed like the table columns: slots 0 and 1 (features, Description) stay null, and slot
	 * i+2 holds the checkbox for the i-th value of LicenceVersion.values().
	 */
	private JCheckBox[] m_cbselectlics;
	/**
	 * Number of leading columns that hold text rather than a licence (features and Description),
	 * which is also the column index of the first licence.
	 */
	private final int nbFixedColums=2;

	
	
	public CheckLicenceFeatures() {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		thisdialog=this;
		
		final KeyStroke stroke = KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, 0);
		final JRootPane rootPane = this.getRootPane();

		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the window has
		// focus.
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
			
		setIconImage(Toolkit.getDefaultToolkit().getImage(CheckLicenceFeatures.class.getResource("/PROGRAMDATA/RESOURCES/icons/logo16x16.png")));	
		
		// The table and checkboxes are built in windowOpened rather than in the constructor.
		// windowClosing sends the title-bar close through the same discard path as Cancel and
		// Escape.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent e) {				
				fillTable();
			}

			@Override
			public void windowClosing(final WindowEvent e) {				
				discardAndCloseDialog();
			}
		});
		setTitle("S\u00e9lection du mode de licence");
		setSize(888, 795);
		// One column and four rows: the title at 55px, the checkbox strip fixed at 40px, the table
		// taking the spare height, and the buttons at 30px.
		getContentPane().setLayout(new MigLayout("", "[350px,grow]", "[55px][40px:40px][grow][30px]"));
		
		panel_Title = new LicensingTitlePanel();
		
		getContentPane().add(panel_Title, "cell 0 0,grow");
		
		panel_Choice = new JPanel();
		panel_Choice.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		getContentPane().add(panel_Choice, "cell 0 1,grow");
		panel_Choice.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		m_scrollPane = new JScrollPane();
		getContentPane().add(m_scrollPane, "cell 0 2,grow");
		
		m_table = new JXTable();
		m_scrollPane.setViewportView(m_table);
		
		panel_bottombuttons = new JPanel();
		panel_bottombuttons.setBorder(null);
		getContentPane().add(panel_bottombuttons, "cell 0 3,alignx center,growy");
		panel_bottombuttons.setLayout(new MigLayout("ins 0", "[350px,grow,fill]", "[pref!][]"));
		
		final JPanel panel_buttons = new JPanel();
		panel_bottombuttons.add(panel_buttons, "cell 0 0 1 2,growx,aligny bottom");
		panel_buttons.setLayout(new MigLayout("ins 0", "[106.00][130.00,grow]", "[36.00]"));
		
		final JButton btn_Cancel = new JButton("Annuler");
		btn_Cancel.setActionCommand("Cancel");
		btn_Cancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
		btn_Cancel.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				discardAndCloseDialog();
			}
		});
		panel_buttons.add(btn_Cancel, "cell 0 0,grow");
		
		btn_Validate = new JButton("Exporter");

		btn_Validate.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_Validate.setActionCommand("OK");
		btn_Validate.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
		btn_Validate.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				acceptAndCloseDialog();
			}
		});
		// Pressing Enter anywhere in the window runs the export.
		getRootPane().setDefaultButton(btn_Validate);
		
		panel_buttons.add(btn_Validate, "cell 1 0,grow");

	}
	
	/**
	 * Creates a new model with the columns features, Description, then one column per licence in
	 * enum order. It also creates one checkbox per licence at the matching index of m_cbselectlics
	 * and adds it to panel_Choice.
	 */
	private void fillTable() {


		DefaultTableModel dtm=new DefaultTableModel(0,0);
		
		// create checkbox for selection		
		m_cbselectlics=new JCheckBox[LicenceVersion.values().length+2];
		int ctr=0;
		dtm.addColumn("features");
		ctr++;
		
		dtm.addColumn("Description");
		
		// Only these licences start checked. The width loop below collapses the columns of every
		// other licence to zero width.
		LicenceVersion[] checkedByDefault=new LicenceVersion[] {LicenceVersion.DISCOVERPLUS,
				LicenceVersion.STANDARD,LicenceVersion.EXPERT,LicenceVersion.EDFAVANCEE};		
		
		for (LicenceVersion lic : LicenceVersion.values()) {
			ctr++;
			boolean selected=false;
			for (LicenceVersion clic : checkedByDefault) {
				if(lic.equals(clic))
					selected=true;
			}
						
			m_cbselectlics[ctr]=new JCheckBox(lic.getName());
			m_cbselectlics[ctr].setSelected(selected);
			// Each listener captures its own column index, so a checkbox toggles only the column
			// of its licence.
			final int index = ctr; // to be usable in anonymous function
			m_cbselectlics[ctr].addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					columVisibility(index,70, 100);						
				}
			});	
			
			panel_Choice.add(m_cbselectlics[ctr]);
			
			dtm.addColumn(lic.getName());
		}

		// create table model		
		
		String[] licAllowed=new String[LicenceVersion.values().length+2];
				
		for (Feature f : Feature.values()) {
			ctr=0;
			licAllowed[ctr]=f.getName();
			ctr++;
			licAllowed[ctr]=f.getDescription();
			for (LicenceVersion lic : LicenceVersion.values()) {
				// The version type must be set before isAllowed on every pass. With three
				// licences, each row becomes name, description and three "OUI"/"-" cells.
				RvFunctionManager.set_versiontype(lic);
				if(lic.equals(LicenceVersion.EXPERT) && f==Feature.ExportFormat_STEP) {
					System.out.println(true);
				}
				ctr++;
				String content = f.isAllowed() ? "OUI" : "-";
				licAllowed[ctr]=content;
			}
			dtm.addRow(licAllowed);
		}
		
		m_table.setModel(dtm);
		
		//colum width on the table header
		TableColumn column=  null;
		// The two text columns get fixed bounds; the licence columns are sized through
		// columVisibility so that they follow their checkboxes.
		column = m_table.getColumnModel().getColumn(0);
		column.setMinWidth(100);
		column.setMaxWidth(200);
		column.setPreferredWidth(150);
		column = m_table.getColumnModel().getColumn(1);
		column.setMinWidth(150);
		column.setMaxWidth(250);
		column.setPreferredWidth(200);
		// Starts at the first licence column and applies each checkbox's initial state: unchecked
		// columns get width 0, checked ones 70 to 100.
		for(int c=2 ; c<LicenceVersion.values().length+nbFixedColums ; c++) {	
			
			columVisibility(c,70, 100);
		}

		

		btn_Validate.setEnabled(true);

		// validate re-lays out the window after the model and the checkbox strip have changed, and
		// toFront brings the window forward.
		thisdialog.validate();
		thisdialog.toFront();

	}
	
	/**
	 * Hides a column by forcing its min, max and preferred width to 0 when its checkbox is
	 * unchecked, and restores prefSize/maxSize when it is checked. The column stays in the column
	 * model, so exportCSVReport still writes hidden columns.
	 */
	private void columVisibility(int index,int prefSize, int maxSize) {

		JCheckBox jCheckBox = m_cbselectlics[index];
   	 	// Indexes 0 and 1 have no checkbox, so calls for the text columns stop here.
   	 	if(jCheckBox==null) {
   	 		System.err.println("no checkbox for index "+index);
   	 		return;
   	 	}
   	 	if(index> m_table.getColumnModel().getColumnCount()) {
   	 		System.err.println("no column for index "+index);
   	 		return;
   	 	}
		TableColumn column=  m_table.getColumnModel().getColumn(index);
	
		boolean sel =m_cbselectlics[index].isSelected();
		if(!sel) {
			prefSize=0;
			maxSize=0;
		}
		column.setMinWidth(prefSize);
		column.setMaxWidth(maxSize);
		column.setPreferredWidth(prefSize);
		
		thisdialog.validate();		
	}
	
	private void columVisibility_remove(int index,boolean visible) {

		TableColumn column=  m_table.getColumnModel().getColumn(index);
	
		boolean sel =m_cbselectlics[index].isSelected();
		thisdialog.validate();		
	}
	
	

	/**
	 * Runs the export only; the window stays open afterwards, so further exports can be made.
	 */
	private void acceptAndCloseDialog() {
		exportCSVReport();
	}

	@SuppressWarnings("unused")
	private void discardAndCloseDialog() {

		// Every closing path ends here. dispose releases the window, matching the DISPOSE_ON_CLOSE
		// default.
		dialogresult = JOptionPane.CANCEL_OPTION;
		dispose();
		
	}
	
	/**
	 * Writes the same matrix as the window without any GUI. Names in selectedLics are compared
	 * exactly against LicenceVersion.getName() and keep their given order, and an empty list
	 * selects every licence. An unknown name throws after the output file has been opened, so that
	 * file is left empty.
	 */
	public static void save(String saveLocation, ArrayList<String> selectedLics)
			throws FileNotFoundException, IllegalArgumentException {

		try (PrintWriter out = new PrintWriter(new File(saveLocation))) {
			
			
			LicenceVersion[] licVersionValues = new LicenceVersion[LicenceVersion.values().length];

			// If user use an argument
			if (!selectedLics.isEmpty()) {
				// cpt counts the names that matched and nbFind counts the names processed; they
				// differ as soon as a name matches nothing. For a matching name followed by an
				// unknown one, cpt=1 and nbFind=2, so the second name throws.
				int cpt = 0;
				int nbFind = 0;
				for (String select : selectedLics) {
					// set the correct licence version
					for (LicenceVersion lic : LicenceVersion.values()) {
						if (select.equals(lic.getName())) {
							licVersionValues[cpt] = lic;
							cpt++;
							break;
						}
					}
					nbFind++;
					if (nbFind != cpt)
						throw new IllegalArgumentException(select + " is not an available licence version");
				}

			}
			// If no arguments in command lines
			else {
				licVersionValues = LicenceVersion.values();
			}
			// create table model
			StringBuilder sb = new StringBuilder();
			sb.append("features");
			final String separator = ";";
			sb.append(separator).append("Description");

			for (LicenceVersion lic : licVersionValues) {
				// The array is sized for every licence, so when fewer are selected the unused
				// trailing slots are null, and the first null ends the list.
				if (lic==null)
					break;
				sb.append(separator).append(lic.getName());
			}

			// Every line ends with a separator, the same layout as the window's export.
			sb.append(separator);
			out.println(sb.toString());

			for (Feature f : Feature.values()) {
				sb = new StringBuilder("");
				sb.append(f.getName()).append(separator).append(f.getDescription());

				for (LicenceVersion lic : licVersionValues) {
					if (lic==null)
						break;
					// Same order as in fillTable: set the version type, then ask the feature.
					RvFunctionManager.set_versiontype(lic);
					String content = f.isAllowed() ? "OUI" : "-";
					sb.append(separator).append(content);
				}

				sb.append(separator);
				out.println(sb.toString());
			}

		}
	}
	
	

	public static void main(final String[] args) {
		
		// Export the Feature selection for all plans
		if (args.length > 0 && args[0].equals("-save")) {
			// This exception is not caught, so it leaves main when the destination is missing.
			if (args.length < 2)
				throw new IllegalArgumentException("No destination given");
			String saveLocation = args[1];
			ArrayList<String> selectedLics = new ArrayList<>();

			// Names from args[2] onward are upper-cased and kept once each. For example, "-save
			// out.csv expert EXPERT standard" gives [EXPERT, STANDARD].
			for (int i = 0; (i + 2) < args.length; i++) {
				// If the instance is not already present
				if (!selectedLics.contains(args[i + 2].toUpperCase()))
					selectedLics.add(args[i + 2].toUpperCase());
			}
			try {
				save(saveLocation, selectedLics);
				System.out.println("\nThe CSV file has been saved at the location : " + saveLocation);
			} catch (FileNotFoundException fnfe) {
				System.err.println("The CSV file could not be created at the location : " + saveLocation);
			} catch (IllegalArgumentException iae) {
				System.err.println(iae.getMessage());
			}
		}
		

		else {
		
		// Theme properties are handed to JTattoo before a look and feel is installed. Any failure
		// is only logged at debug level, and Swing keeps its current look and feel.
		Properties props = new Properties();
		props.put("logoString", "");
		props.put("drawSquareButtons", "on");
		props.put("centerWindowTitle", "on");
		props.put("textAntiAliasing", "on");
		props.put("textAntiAliasingMode", "hrgb");
		props.put("windowDecoration", "off");
		props.put("dynamicLayout", "off");
		
		try {

			AluminiumLookAndFeel.setTheme(props);

			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
			
		} catch (final Exception e) {
			
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		// The frame is created and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				final JFrame dialog = new CheckLicenceFeatures();

				// Centre de la fenetre
				dialog.setLocationRelativeTo(null);

				dialog.setVisible(true);
			}
		});
		}
	}
	
	/**
	 * Create a prompt to choose the location where to export the data
	 * 
	 * @param suggestedExportFolder folder proposed by default
	 * @param fileName file name proposed by default, without extension
	 * @param defaultextension extension of the exported file, with its leading dot
	 * @return the chosen file, or null if the user cancelled
	 */
	private File promptForExportLocation(final Path suggestedExportFolder, String fileName,
			final String defaultextension) {
		// The chooser opens in the suggested folder with fileName plus the extension already
		// filled in; it returns null when the user cancels.
		final String suggestedFileName = fileName + defaultextension;

		final File fileToSave = suggestedExportFolder.resolve(suggestedFileName).toFile();

		final RvFileChooser fdialog = new RvFileChooser(suggestedExportFolder.toFile());
		fdialog.setDialogTitle(Translation.getString("Export_Dialog.ttc.ChoixNomFichier"));

		fdialog.setMultiSelectionEnabled(false);
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.setFileSelectionMode(RvFileChooser.FILES_ONLY);
		fdialog.setDialogType(RvFileChooser.SAVE_DIALOG);
		fdialog.setSelectedFile(fileToSave);

		File selectedfile = null;

		// The dialog type is set to SAVE before showing, even though showOpenDialog is the call
		// used.
		if (fdialog.showOpenDialog(this) == RvFileChooser.APPROVE_OPTION) {
			selectedfile = fdialog.getSelectedFile();

			// Now we have the name of the file the user would like to use for
			// the export so we check
			// if the extension is present
			String extension = FilenameUtils.getExtension(selectedfile.getName());
			// The extension is appended when it is missing or different, compared without case:
			// "report" becomes "report.csv", "report.CSV" is kept, and "report.txt" becomes
			// "report.txt.csv".
			if (!("." + extension).equalsIgnoreCase(defaultextension))
				selectedfile = new File(selectedfile + defaultextension);
		}
		return selectedfile;
	}
	
		/**
		 * Exporte le tableau des fonctionnalités par licence au format CSV
		 */
		private boolean exportCSVReport() {
			
			// Proposes MySurveyLicences.csv in the working directory and confirms before
			// overwriting. It returns false on cancel, on refusal or on a write failure, and true
			// once the file is written.
			int userChoice = JOptionPane.CANCEL_OPTION;
			boolean canwrite=true; 
			
			//Get User current folder
			String userFolder = System.getProperty("user.dir");
			Path path = Paths.get(userFolder);
			String fileName="MySurveyLicences" ;
			
			// Prompt a dialog
			File selectedFile = promptForExportLocation(path,fileName,".csv");
			if (selectedFile == null)
				return false;
			
			// Ask before overwriting an existing file
			if (selectedFile.exists()) {
				
				userChoice = JOptionPane.showConfirmDialog(this, "Ecraser le fichier existant ?",
						"Le fichier existe d\u00e9j\u00e0", JOptionPane.OK_CANCEL_OPTION);
				if (userChoice != JOptionPane.OK_OPTION)
					return false;
				try {
					// delete returns false when the existing file cannot be removed, which turns
					// into the error dialog below instead of a write attempt.
					canwrite=selectedFile.delete();
				}
				catch(Exception e) {
					canwrite=false;
				}
			}
						
			if(!canwrite) {
				JOptionPane.showMessageDialog(this, 
						"Impossible d'\u00e9crire dans le fichier "+fileName+"\n"
						+ "Il est probablement ouvert dans un autre logiciel.",
						"Erreur d'acc\u00e8s au fichier",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		
			// Write the table content to the chosen file
			try {
				
				// Opened with append set to false, so any content already in the file is replaced.
				final FileWriter outFilelocatorList = new FileWriter(selectedFile, false);
				final PrintWriter outLocatorList = new PrintWriter(outFilelocatorList);
				
				String sep = ";";

				m_table.getRowCount();
				int columnCount = m_table.getColumnCount();	
				String columnName;
				Object[] columnData = new Object[m_table.getColumnCount()];
				Object[] rowData = new Object[m_table.getRowCount()];
				
				StringBuilder line=new StringBuilder() ;
				
				//Print columns
				for(int c=0;c<columnCount;c++) {
					// Names and values are read through the JXTable in view order, so columns the
					// user has reordered or sorted are written as displayed, and zero-width
					// columns are written too.
					columnName=m_table.getColumnName(c);					
					line.append(columnName+sep);
				}
				outLocatorList.println(line);
				
				//Print data
				for (int r = 0; r < m_table.getRowCount(); r++) {
					line= new StringBuilder();
					for(int c=0 ; c<columnCount ; c++) {
						// The cast holds because fillTable puts only Strings into the model.
						String cellvalue=(String)m_table.getValueAt(r, c);
						line.append(cellvalue+sep);
					}
					outLocatorList.println(line);
				}
				
				outLocatorList.close();
				outFilelocatorList.close();

					
			} catch (IOException e) {				
					
				// Write errors are only logged at debug level; the user sees no message and the
				// method returns false.
				Rvlog.logger.debug(Rvlog.toString(e));
				return false;
			}
			return true;
		}


	
}
