/*
 * Builds a Swing window that checks a folder of locators. A folder chosen or typed by the user is
 * passed to checkInputPath, which builds a LocatorHelper.LocatorInfoList from it, optionally
 * skipping one subfolder name, and enables the launch button only if the folder resolves on disk.
 * ProcessLocators then walks the loaded locators, runs the selected checks and writes one line per
 * locator into the text area. It also replaces the button text with a summary, which the next
 * folder check resets. The naming check compares each locator's NAME with its EDF.LOCAL and
 * EDF.INDEX metadata.
 */
package IO.tools;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import pov.LocatorHelper;
import pov.LocatorInfo;

import util.RvFileChooser;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class LocatorControl extends JFrame{

	// parameters of the app
	private static final long serialVersionUID = 1L;

	private static LocatorControl mainFrame;
	/**
	 * Rebuilt from scratch by every successful checkInputPath; ProcessLocators reads its on-disk
	 * manager, so it must be loaded before a run.
	 */
	private LocatorHelper.LocatorInfoList locatorInfoList = null; // Liste des locators

	// current state of the ihm
	private JPanel contentPane;
	private JTextField tf_locatorsFolder;
	/**
	 * Result of the last checkInputPath; browseForInputPath uses it to decide whether to open the
	 * chooser on the folder currently typed.
	 */
	private boolean m_inputPathisOk=false;
	private char decimalsep='.';
	private RvProgressBar InputFolderProgressBar;

	// ihm elements
	private JLabel lb_LocatorList;
	private File lastUsedFolder=null;
	private JPanel panel_execute;

	private JButton btn_browseInputFolder;

	private JButton btn_launchProcess;

	private JPanel panel_options;

	private static RvFileChooser filechooser;

	private JCheckBox cb_ExcludeFolder;

	private JTextField tf_excludeFolder;

	private JCheckBox m_cb1_ControlIDs;

	private JPanel m_panelControls;

	private JCheckBox m_cb2_checkEdfNames;

	private JTextArea m_textArea;

	private JScrollPane m_scrollPane;

	private JCheckBox m_cb_optionShowOnlyErrors;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The frame is built and shown on the event dispatch thread, with logging initialized in
		// the working directory first; any exception during start-up is only logged at debug
		// level.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {

					String currentFolderString=System.getProperty("user.dir");
					Path currentFolder=Paths.get(currentFolderString);
					Rvlog.initialize(currentFolder);

					LocatorControl mainFrame = new LocatorControl();  
					mainFrame.setVisible(true);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				} 
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public LocatorControl() {

		
		setTitle("Contr\u00f4le des locators"+" - v1.0 - 28/06/2020");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 828, 515);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// One growing column and three rows: input panel, checks panel with the result area, then
		// the execute bar, with minimum heights of 120, 230 and 50 px.
		contentPane.setLayout(new MigLayout("", "[790px:n,grow]", "[120px:n][230px:n][50px:n]"));
		
		JPanel panel_input = new JPanel();
		String titleString="Donn\u00e9es d'entr\u00e9e";
		
		panel_input.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), 
				 "Dossier MySurvey ou locators", 
				TitledBorder.LEADING, TitledBorder.TOP, 
				null, new Color(0, 0, 0)));
		contentPane.add(panel_input, "cell 0 0,grow");
		panel_input.setLayout(new MigLayout("", "[grow][87.00][]", "[][][]"));

		lb_LocatorList = new JLabel("Pas de station charg\u00e9e");
		panel_input.add(lb_LocatorList, "flowx,cell 0 0");

		// create progress bar, hidden for the moment
		InputFolderProgressBar = new RvProgressBar();
		panel_input.add(InputFolderProgressBar, "cell 1 0 2 1,growx");
		InputFolderProgressBar.setVisible(false);
		
		tf_locatorsFolder = new JTextField();
		tf_locatorsFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
		
		panel_input.add(tf_locatorsFolder, "flowy,cell 0 1 2 1,grow");
		tf_locatorsFolder.setColumns(10);
				
		btn_browseInputFolder = new JButton("Parcourir");
		btn_browseInputFolder.addActionListener((ActionEvent event)-> {
			browseForInputPath();
		});
		panel_input.add(btn_browseInputFolder, "cell 2 1,alignx right");

		cb_ExcludeFolder = new JCheckBox("Exclure les sous-dossiers :");
		// The listener reads tf_excludeFolder only when clicked, after the field is assigned
		// below; toggling the box reloads the locator list so the exclusion takes effect at once.
		cb_ExcludeFolder.addActionListener((ActionEvent event)->{
			tf_excludeFolder.setEnabled(cb_ExcludeFolder.isSelected());
			checkInputPath();
		});
		panel_input.add(cb_ExcludeFolder, "flowx,cell 0 2");

		tf_excludeFolder = new JTextField();
		// Disabled until the checkbox is ticked; checkInputPath honours the excluded name only
		// while this field is enabled.
		tf_excludeFolder.setEnabled(false);
		tf_excludeFolder.setText("PanosUHD");
		panel_input.add(tf_excludeFolder, "cell 0 2");
		tf_excludeFolder.setColumns(10);

				
		panel_options = new JPanel();
		panel_options.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Contr\u00f4le des locators", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		contentPane.add(panel_options, "cell 0 1,grow");
		panel_options.setLayout(new MigLayout("", "[223.00][grow]", "[grow]"));

				
		panel_execute = new JPanel();
		contentPane.add(panel_execute, "cell 0 2,grow");
		panel_execute.setLayout(new MigLayout("", "[83px,grow][67px]", "[40px:40.00px]"));

		btn_launchProcess = new JButton("Ex\u00e9cuter !");
		panel_execute.add(btn_launchProcess, "cell 0 0,grow");
		btn_launchProcess.addActionListener((ActionEvent event)->{
			ProcessLocators();
		});

		JButton btn_quitter = new JButton("Quitter");
		panel_execute.add(btn_quitter, "cell 1 0,alignx left,growy");
		btn_quitter.addActionListener((ActionEvent event)->{
			System.exit(0);
		});
		
		// create the filechooser dialog box
		filechooser=new RvFileChooser();

	
		// disable the process button
		btn_launchProcess.setEnabled(false);

		// panel for the checkbox
		m_panelControls = new JPanel();
		m_panelControls.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_options.add(m_panelControls, "cell 0 0,grow");
		m_panelControls.setLayout(new MigLayout("", "[grow]", "[][][][][][]"));
		
		m_cb1_ControlIDs = new JCheckBox("1- Unicit\u00e9 des identifiants");
		m_panelControls.add(m_cb1_ControlIDs, "cell 0 0");

		m_cb2_checkEdfNames = new JCheckBox("2- Nommage EDF (Nom = Local_Index)");
		m_panelControls.add(m_cb2_checkEdfNames, "cell 0 1");

		m_cb_optionShowOnlyErrors = new JCheckBox("Afficher uniquement les erreurs");
		// The display filter sits in row 5, below the two checks, leaving rows 2 to 4 empty.
		m_panelControls.add(m_cb_optionShowOnlyErrors, "cell 0 5");
		
		m_scrollPane = new JScrollPane();
		panel_options.add(m_scrollPane, "cell 1 0,grow");
		
		m_textArea = new JTextArea();
		m_scrollPane.setViewportView(m_textArea);
		
		// get the decimal separator depending on the OS locality
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();  
		// Follows the default locale, e.g. ',' under a French locale and '.' under an English one.
		decimalsep = symbols.getDecimalSeparator();  
		
	}

	/**
	 * This methods takes all the DroppedFiles and keep the first one in memory
	 * and populates the GUI with the path
	 * @param filestab
	 */
	private void manageDroppedInputPath(File[] filestab) {
		// Only the first dropped file is used, and only if it exists; an empty array leaves the
		// field and the list unchanged.
		if (filestab.length>0) {
			File file = filestab[0];
			if (file.exists()) {
				String filename=file.getAbsolutePath();
				tf_locatorsFolder.setText(filename);
				checkInputPath();
			}
		}
	}

	/**
	 * Checks the input folder and loads the list of locators it contains.
	 * @return true if the input folder is usable
	 */
	private boolean checkInputPath() {
		
		// State and label are reset first, so any failure below leaves the launch button disabled
		// and the label saying no locator is to be processed.
		m_inputPathisOk=false;
		lb_LocatorList.setText("Aucun fichier locator à traiter");
				lb_LocatorList.setFont(new Font("Tahoma", Font.PLAIN, 11));
				lb_LocatorList.setForeground(Color.BLACK);	
				// verifie que le dossier existe
		String pathName=tf_locatorsFolder.getText();
		File pathFile=new File(pathName);
		if(pathFile.exists()) {
			Path root=null;
			try {
				// toRealPath resolves the path on disk; if it throws, root stays null and the
				// folder is treated as unusable even though it exists.
				root=Paths.get(pathName).toRealPath().getRoot();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (root!=null) {
				System.out.println(root);
				m_inputPathisOk=true;
				// we create the locator catalog
				if(locatorInfoList!=null) {
					locatorInfoList=null;
				}

				String excludeFolder=null;
				// The field is enabled only while cb_ExcludeFolder is ticked; empty text is passed
				// as null, meaning no exclusion.
				if (tf_excludeFolder.isEnabled()) {
					// use the excluded folder if one is given
					if(!tf_excludeFolder.getText().equals("")) excludeFolder=tf_excludeFolder.getText();
				}
				// The label and progress bar are handed to the list along with the folder;
				// updateLocatorListFromFolder then scans that folder to fill it.
				locatorInfoList=new LocatorHelper.LocatorInfoList(pathFile,lb_LocatorList,excludeFolder,InputFolderProgressBar);
				locatorInfoList.updateLocatorListFromFolder(pathFile);
				
				// store the path
				lastUsedFolder=pathFile;
				
			} 
		} 

		// The process button is enabled if the input folder is ok
		btn_launchProcess.setEnabled(m_inputPathisOk);
		// Restores the label that ProcessLocators replaces with its summary.
		btn_launchProcess.setText("Exécuter !");

		// Enable/disable the options panel
		panel_options.setEnabled(m_inputPathisOk);
		return m_inputPathisOk;
	}

	
	/**
	 * Formats with five decimals under Locale.ROOT, so the separator is a dot whatever the user
	 * locale: 1.5 becomes "1.50000".
	 */
	private String dbl2Str(Double d) {
		String commaString;
		int nbdecimals=5;
		commaString = String.format(Locale.ROOT,"%."+nbdecimals+"f",  d);
		return commaString;
	}

	/**
	 * Opens the chooser on the typed folder when the last check passed; only an approved choice
	 * updates the field and reloads the list.
	 */
	private void browseForInputPath() {

		// if the file currently set is ok
		if (m_inputPathisOk) {
			File pathFile=new File(tf_locatorsFolder.getText());
			
			// we set this file as root
			if (pathFile.exists()) filechooser.setCurrentDirectory(pathFile);
			
		}
		filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		filechooser.setDialogTitle("Selection du dossier conteant des locators");
		File choice=null; // the chosen folder

		int v = filechooser.showOpenDialog(mainFrame); // v is the return value
		switch (v) {
		case JFileChooser.APPROVE_OPTION:
			// if a selection was done
			if (filechooser.getSelectedFile()!=null) {

				// A typed name that does not exist falls back to its parent folder, e.g.
				// C:\data\missing becomes C:\data, which is then checked like any selection.
				if (filechooser.getSelectedFile().exists()) { 
					// if the selection exists, keep it
					choice=filechooser.getSelectedFile(); 
				} else {
					// else use its parent folder
					File parentFile=new File(filechooser.getSelectedFile().getParent());
					choice=parentFile; 
				}

				// display the chosen folder
				tf_locatorsFolder.setText(choice.getAbsolutePath());

				// check the path 
				checkInputPath();
			}
			break;
		case JFileChooser.CANCEL_OPTION:
			break;
		case JFileChooser.ERROR_OPTION:
			break;
		}
	}


	/**
	 * Reached only through the launch button, which is enabled only after a successful
	 * checkInputPath, so locatorInfoList is loaded.
	 */
	private void ProcessLocators() {

		String CR="\r\n";
		m_textArea.setText("");
		
		// The check boxes are disabled for the duration of the loop so options cannot change
		// mid-run, and re-enabled at the end.
		RvUtilComponent.setEnabledPropagateCheckTip(m_panelControls,false);
				
		String errorsOnLocator="";
		int nbmodifications=0;
		RvConfigurationManager locatorListOnDiskManager = locatorInfoList.getLocatorListManager();
		// Iterate over the set of locators


		Set<Map.Entry<Object,Object>> locListOnDiskIterable=locatorListOnDiskManager.getiterableSet();
		List<LocatorInfo> locatorlistOK=new ArrayList<>();
		// Keys are locator names and values their LocatorInfo, taken from the on-disk manager's
		// iterable set.
		for(Map.Entry<Object,Object> entry : locListOnDiskIterable) {

			String locname=(String) entry.getKey();

			LocatorInfo locatorInfoOnDisk = (LocatorInfo) entry.getValue();

			boolean isLocatorOK=true;

			String result="";
			// Without the naming check, result stays empty; since only the exact text "OK" is
			// filtered out, such locators are still listed when only errors are shown.
			if (m_cb2_checkEdfNames.isSelected()) {
				result=checkEDFName(locatorInfoOnDisk);
			}
			
			if (m_cb_optionShowOnlyErrors.isSelected()) {
				// show only error => then nothing to do if the result is OK
				if (result.equals("OK")) continue;
			} 
			
			m_textArea.append("locator " + locname +" :\t"+result+CR);
						
		}

		// warn about the errors on locators
		if (!errorsOnLocator.equals("")) {
			String message="Il y a eu des erreur los de la mise à jour des locators suivant: \n"+errorsOnLocator+"\n\n";
			JOptionPane.showMessageDialog(mainFrame,
					message ,
					"Avertissement sur la mise à jour des locators",JOptionPane.WARNING_MESSAGE);					
		}


		// The total is the size of the whole set, including locators hidden by the error filter.
		String msg="Traitement terminé. "+nbmodifications+" modifications sur les "+locListOnDiskIterable.size()+" locators";
		btn_launchProcess.setText(msg);		
		btn_launchProcess.setEnabled(true);
		btn_launchProcess.setFont(new Font("Tahoma", Font.BOLD, 12));
		RvUtilComponent.setEnabledPropagateCheckTip(m_panelControls,true);
	}

	/**
	 * Splits NAME on "_" or "-" and expects exactly two parts equal to EDF.LOCAL and EDF.INDEX;
	 * missing keys read as empty strings and returns "OK" or a message giving the expected name.
	 */
	private String checkEDFName(LocatorInfo locatorInfoOnDisk) {
		
		String result="";
		
		String key_locatorName="NAME";
		String key_locatorEDFLOCAL="EDF.LOCAL";
		String key_locatorEDFINDEX="EDF.INDEX";
		
		String separators="_|-";
		
		String detectedSep="";
		
		boolean success=false;
		
		RvConfigurationManager locatorOnDiskMetaData = locatorInfoOnDisk.get_Metadata();
		
		String LocatorName=locatorOnDiskMetaData.getString(key_locatorName,"");
		String LocatorLocal=locatorOnDiskMetaData.getString(key_locatorEDFLOCAL,"");
		String LocatorIndex=locatorOnDiskMetaData.getString(key_locatorEDFINDEX,"");
		
		// The argument is a regex alternation. Example: NAME "P12_7" with local "P12" and index
		// "7" splits into ["P12","7"] and gives "OK"; "P12_7_b" has three parts and fails.
		String[] splitedName = LocatorName.split(separators);
		
		if (splitedName.length == 2) {
			// detect which separator was used
			if (LocatorName.contains("-"))detectedSep="-";
			else detectedSep="_";
			if (splitedName[0].contentEquals(LocatorLocal) && (splitedName[1].contentEquals(LocatorIndex))) {
			    result="OK";
			    success=true;
			}
				
		}
		 
		 // When the name did not split in two, detectedSep is still empty, so local and index are
		 // joined with nothing between: NAME "P12" gives "Name should be P127 but it is P12".
		 if (!success) result= "Name should be " + LocatorLocal + detectedSep + LocatorIndex+ " but it is " + LocatorName;
		
		return result;
	}
	
	
}
