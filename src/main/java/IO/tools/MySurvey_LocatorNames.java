/*
 * Swing tool that rewrites one metadata attribute in every locator file found under a chosen
 * folder, either the same way for all of them or following a delimited match file. Choosing the
 * folder (typed, browsed or dropped) runs checkInputPath, which rescans the folder into
 * m_locatorInfoList and sets whether the launch button is enabled. Loading a match file runs
 * ImportMatchFile and then ChecklistMatch, which fill matchingFile and compare its names with the
 * scanned locators. The Exécuter button runs ProcessLocators over the scanned list, and a second
 * button copies the same list into the file table on the right.
 */
package IO.tools;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import converter.FileTableManager;
import converter.ImportFileObject;

import io.LocSourceType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import pov.LocatorHelper;
import pov.LocatorInfo;

import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvComponentsFB;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class MySurvey_LocatorNames extends JFrame 
{	
	private static final long serialVersionUID = 1L;
	private static MySurvey_LocatorNames mainFrame;	
	/**
	 * Origin-value marker in the match file: it selects only locators whose attribute exists and
	 * holds an empty string.
	 */
	private String AttributeEmptyValue = "<Vides>";		
	/**
	 * Wildcard origin value: the attribute is written whatever its current value, and it is added
	 * when the locator lacks it. The next field is an accepted short form of the same wildcard.
	 */
	private String AttributeAllValues1 = "<Toute valeur>";
	private String AttributeAllValues2 = "*";
	/**
	 * Locators found by the last successful folder scan. It stays null until checkInputPath finds
	 * an existing path, and ChecklistMatch and fillTableFromLocators return early while it is
	 * null.
	 */
	private LocatorHelper.LocatorInfoList m_locatorInfoList = null;
	/**
	 * Match-file rows keyed by the upper-cased locator name. Each value is a nested manager
	 * holding LOCNAME, ATTNAME, ATTORIG and ATTVALUE. It is rebuilt from scratch on every import.
	 */
	private RvConfigurationManager matchingFile;

	private JPanel contentPane;
	private JTextField tf_locatorsFolder;
	private JTextField tf_InputMatchFile;
	
	
	private final ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * Set only by checkInputPath. It decides whether the launch button is enabled, and it lets
	 * both file browsers start in the current locator folder.
	 */
	private boolean m_inputPathisOk = false;
	
	/**
	 * Replaced in the constructor by the default locale's decimal separator, so the ',' of French
	 * formats is picked up.
	 */
	private char decimalsep = '.'; // si French : separateur decimal = ','
	
	private RvProgressBar InputFolderProgressBar;
	private JLabel lb_LocatorList;
	
	private File lastUsedFolder = null;
	private JRadioButton rb_WithMatchFile;
	private JRadioButton rb_WithoutMatchFile;
	private JPanel panel_execute;
	private JButton btn_browseInputFolder;
	private JButton btn_launchProcess;
	private JPanel panel_options;
	private JPanel panel_MatchFile;
	/**
	 * A single chooser shared by both browse actions. Each action sets its own selection mode and
	 * title before opening it, so neither inherits the other's mode.
	 */
	private static RvFileChooser filechooser;
	private JLabel lblNewLabel_1;
	private JRadioButton rb_separatorSemicolon;
	private JRadioButton rb_separatorComma;
	private JRadioButton rb_separatorTabulation;
	private JRadioButton rb_separatorCustom;
	private JTextField tf_separator;
	private JPanel panel;
	private JLabel lb_matchingResults;
	private final ButtonGroup buttonGroup_1 = new ButtonGroup();
	private JCheckBox cb_ExcludeFolder;
	private JTextField tf_excludeFolder;
	private JPanel m_panel;
	private JSplitPane m_splitPane;
	private JPanel m_panel_1;
	private FileTableManager m_fileTableManager ;
	private JScrollPane m_scrollPane;
	private JButton m_button;
		
	/**
	 * Sets JTattoo theme properties through the Aluminium class and then installs the Graphite
	 * look and feel, so the theme must be set before the look and feel is applied. A failure is
	 * only logged at debug level and the frame still opens.
	 */
	public static void main(String[] args) {
		Properties props = new Properties(); 
		props.put("logoString", ""); 
		props.put("drawSquareButtons", "on");
		props.put("centerWindowTitle", "on");
		props.put("textAntiAliasing", "on");
		props.put("textAntiAliasingMode", "hrgb");
		props.put("windowDecoration", "off");
		props.put("dynamicLayout", "off");
		
		try
		{
			AluminiumLookAndFeel.setTheme(props); 
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
		}
		catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}		
		
		Rvlog.initialize("./log/");
		MySurvey_LocatorNames mainFrame = new MySurvey_LocatorNames();
		mainFrame.setVisible(true);		
	}

	
	/**
	 * Create the frame.
	 */
	public MySurvey_LocatorNames() 
	{
		// Builds the whole window. The left side of the split pane holds the folder input, the
		// update options and the action buttons, and the right side holds the file table. The
		// match-file controls start disabled until a valid folder enables the radio buttons.
		setIconImage(Toolkit.getDefaultToolkit().getImage(MySurvey_LocatorNames.class.getResource("/icons/logo.png")));
		setTitle("Renommage de Locator - v1.0 - 29-11-2020");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 1005, 757);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[790px:n,grow]", "[120px:n,grow]"));
		
		String titleString = "Données d'entrée";
		
		m_splitPane = new JSplitPane();
		contentPane.add(m_splitPane, "cell 0 0,grow");
		
		m_panel = new JPanel();
		m_splitPane.setLeftComponent(m_panel);
		m_panel.setLayout(new MigLayout("", "[584.00px:n]", "[120px:n][][]"));
		
		
		JPanel panel_input = new JPanel();
		m_panel.add(panel_input, "cell 0 0,grow");
		panel_input.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Dossier de locators", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));

		Border myBorder = RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString);
		// Dropping files on the input panel routes the first dropped path through the same check
		// as typing it.
		new FileDrop(panel_input, myBorder, true, files -> manageDroppedInputPath(files));
		
		panel_input.setLayout(new MigLayout("", "[grow][87.00][]", "[][][]"));
		
		
		lb_LocatorList = new JLabel("Pas de station chargée");
		panel_input.add(lb_LocatorList, "flowx,cell 0 0");
		
				
		InputFolderProgressBar = new RvProgressBar();
		panel_input.add(InputFolderProgressBar, "cell 1 0 2 1,growx");
		InputFolderProgressBar.setVisible(false);
		
		tf_locatorsFolder = new JTextField();
		tf_locatorsFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
		panel_input.add(tf_locatorsFolder, "flowy,cell 0 1 2 1,grow");
		tf_locatorsFolder.setColumns(10);
		// Every key release reruns checkInputPath, so each keystroke that leaves an existing path
		// rescans the whole folder.
		tf_locatorsFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				checkInputPath();
			}
		});   
		
		btn_browseInputFolder = new JButton("Parcourir");
		btn_browseInputFolder.addActionListener(e -> browseForInputPath());
		panel_input.add(btn_browseInputFolder, "cell 2 1,alignx right");
		
		cb_ExcludeFolder = new JCheckBox("Exclure les sous-dossiers :");
		// The exclusion field takes part in the scan only while it is enabled, so toggling the box
		// must trigger a rescan.
		cb_ExcludeFolder.addActionListener(e -> 
		{
			tf_excludeFolder.setEnabled(cb_ExcludeFolder.isSelected());
			checkInputPath();
		});		

		
		panel_input.add(cb_ExcludeFolder, "flowx,cell 0 2");
		
		tf_excludeFolder = new JTextField();
		tf_excludeFolder.setEnabled(false);
		tf_excludeFolder.setText("PanosUHD");
		panel_input.add(tf_excludeFolder, "cell 0 2");
		tf_excludeFolder.setColumns(10);
		
		panel_options = new JPanel();
		m_panel.add(panel_options, "cell 0 1");
		panel_options.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Mise à jour des métadonnées", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_options.setLayout(new MigLayout("", "[][grow]", "[][][][][32.00]"));
		
		
		
		// Files dropped on the options panel are taken as a match file, but only when exactly one
		// file is dropped.
		new FileDrop(panel_options, RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString), true, files -> manageDroppedInputMatchFile(files));
		
		panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_options.add(panel, "flowx,cell 0 0,growx");
		panel.setLayout(new MigLayout("ins 0", "[][grow][]", "[]"));
		
		rb_WithoutMatchFile = new JRadioButton("Mise à jour sans fichier de correspondance");
		panel.add(rb_WithoutMatchFile, "cell 0 0");
		rb_WithoutMatchFile.addActionListener(e -> updateRadioButtons());
		
		buttonGroup.add(rb_WithoutMatchFile);
		rb_WithoutMatchFile.setSelected(true);
		
		rb_WithMatchFile = new JRadioButton("Fichier de correspondance (Locator actuel, Nouveu nom)");
		rb_WithMatchFile.setToolTipText("");
		rb_WithMatchFile.addActionListener(arg0 -> updateRadioButtons());
		
		buttonGroup.add(rb_WithMatchFile);
		panel_options.add(rb_WithMatchFile, "cell 0 2");
		
		lb_matchingResults = new JLabel("pas de correspondance");
		panel_options.add(lb_matchingResults, "cell 1 2,alignx right");
		
		panel_MatchFile = new JPanel();
		panel_options.add(panel_MatchFile, "hidemode 3,cell 0 3 2 1,grow");
		panel_MatchFile.setLayout(new MigLayout("", "[86px,grow][][75px]", "[][23px]"));
		
		lblNewLabel_1 = new JLabel("Séparateur:");
		panel_MatchFile.add(lblNewLabel_1, "flowx,cell 0 0");
		
		tf_InputMatchFile = new JTextField();
		tf_InputMatchFile.setFont(new Font("Tahoma", Font.PLAIN, 10));
		panel_MatchFile.add(tf_InputMatchFile, "cell 0 1 2 1,grow");
		tf_InputMatchFile.setColumns(10);
		tf_InputMatchFile.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				checkInputMatchFile(new File(tf_InputMatchFile.getText()));
			}
		});
		JButton btn_browseMatchFile = new JButton("Parcourir");
		btn_browseMatchFile.addActionListener(e -> browseForMatchFile());
		panel_MatchFile.add(btn_browseMatchFile, "cell 2 1,alignx left,aligny top");
		
		rb_separatorSemicolon = new JRadioButton("point-virgule");
		buttonGroup_1.add(rb_separatorSemicolon);
		// Semicolon is the default separator. It also replaces an empty custom separator in
		// ImportMatchFile.
		rb_separatorSemicolon.setSelected(true);
		panel_MatchFile.add(rb_separatorSemicolon, "cell 0 0");
		
		rb_separatorComma = new JRadioButton("virgule");
		buttonGroup_1.add(rb_separatorComma);
		panel_MatchFile.add(rb_separatorComma, "cell 0 0");
		
		rb_separatorTabulation = new JRadioButton("tabulation");
		buttonGroup_1.add(rb_separatorTabulation);
		panel_MatchFile.add(rb_separatorTabulation, "cell 0 0");
		
		rb_separatorCustom = new JRadioButton("autre:");
		buttonGroup_1.add(rb_separatorCustom);
		panel_MatchFile.add(rb_separatorCustom, "cell 0 0");
		
		tf_separator = new JTextField();
		tf_separator.setFont(new Font("Tahoma", Font.BOLD, 11));
		tf_separator.setHorizontalAlignment(SwingConstants.CENTER);
		panel_MatchFile.add(tf_separator, "cell 0 0");
		tf_separator.setColumns(10);
				
		// Disables the options panel and its children until checkInputPath enables the mode radios
		// for an existing folder.
		RvUtilComponent.setEnabledPropagateCheckTip(panel_options, false);
		
		panel_execute = new JPanel();
		m_panel.add(panel_execute, "flowx,cell 0 2");
		panel_execute.setLayout(new MigLayout("", "[83px,grow][67px]", "[40px:40.00px]"));
		
		btn_launchProcess = new JButton("Exécuter !");
		panel_execute.add(btn_launchProcess, "cell 0 0,grow");
		// The selected radio decides whether ProcessLocators reads each locator's target from
		// matchingFile or uses the same values for every locator.
		btn_launchProcess.addActionListener(arg0 ->   ProcessLocators(rb_WithMatchFile.isSelected()));
		
		
		JButton btn_quitter = new JButton("Quitter");
		panel_execute.add(btn_quitter, "cell 1 0,alignx left,growy");
		btn_quitter.addActionListener(arg0 -> System.exit(0));
		
		// Stays disabled until checkInputPath accepts a folder.
		btn_launchProcess.setEnabled(false);
		
		m_button = new JButton("New button");
		// Copies the scanned locator list into the file table on the right.
		m_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fillTableFromLocators();
			}
		});
		m_panel.add(m_button, "cell 0 2");
		
		m_panel_1 = new JPanel();
		m_splitPane.setRightComponent(m_panel_1);
		m_panel_1.setLayout(new MigLayout("", "[grow]", "[grow]"));
		
		m_scrollPane = new JScrollPane();
		m_panel_1.add(m_scrollPane, "cell 0 0,grow");
		
		m_fileTableManager = new FileTableManager();
		// Events still marked as adjusting are ignored, so manageSelectedRow runs once per settled
		// selection change instead of for every step of a mouse drag.
		m_fileTableManager.getFilesTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if (!event.getValueIsAdjusting()) {
					manageSelectedRow(m_fileTableManager.getFilesTable());
				}
			}
		});
		
		JScrollPane scrollPane_1 = new JScrollPane(m_fileTableManager.getFilesTable());
		scrollPane_1.setViewportView(m_fileTableManager.getFilesTable());
		// Only the name-related columns of the shared file table stay visible. Type, path,
		// extension, id, position, state and comment are hidden.
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.FILETYPE.getIndex());
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.FILEPATH.getIndex());
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.FILEEXT.getIndex());
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.ID.getIndex());
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.POSITION.getIndex());
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.STATE.getIndex());
		m_fileTableManager.setColumInvisible(FileTableManager.Columns.COMMENT.getIndex());
		
		
		m_scrollPane.setViewportView(m_fileTableManager.getFilesTable());
		
		tf_excludeFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				checkInputPath();
			}
		});
		
		
		Rvlog.initialize("./log/");
		filechooser = new RvFileChooser();

		// With the "without match file" radio selected by default, this leaves the separator and
		// match-file controls disabled.
		updateRadioButtons();
		
		// The cast assumes the default locale's NumberFormat is a DecimalFormat. The separator
		// read here is what fills decimalsep.
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        decimalsep = symbols.getDecimalSeparator();
		
		
	}


	/**
	 * Keeps the match-file controls enabled only in match-file mode. It also restores the launch
	 * button's label and its enabled state from m_inputPathisOk, because ProcessLocators disables
	 * the button and overwrites its text with a summary.
	 */
	private void updateRadioButtons()
	{
		RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, rb_WithMatchFile.isSelected());
		
		lb_matchingResults.setEnabled(rb_WithMatchFile.isSelected());
		
		btn_launchProcess.setEnabled(m_inputPathisOk);
		btn_launchProcess.setText("Exécuter !");
	}
	
	/**
	 * Only the first dropped entry is used, and a path that does not exist is ignored without a
	 * message.
	 */
	private void manageDroppedInputPath(File[] files)
	{
		if (files.length > 0)
		{
			File file = files[0];
			if (file.exists())
			{
				String filename = file.getAbsolutePath();
				tf_locatorsFolder.setText(filename);
				checkInputPath();
			}
		}
	}

	
	/**
	 * Revalidates the locator folder and rebuilds the locator list from it. The flag and the label
	 * are reset first, so any failure leaves the launch button disabled. A path counts only if it
	 * exists and resolves through toRealPath to a root. The exclusion name is passed only when
	 * that field is enabled and non-empty, otherwise null. The label and progress bar are handed
	 * to the new list along with the folder. Returns the same value stored in m_inputPathisOk.
	 */
	private boolean checkInputPath()
	{
		m_inputPathisOk = false;

		lb_LocatorList.setText("Aucun fichier locator à traiter");
		lb_LocatorList.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lb_LocatorList.setForeground(Color.BLACK);
		

		String pathName = tf_locatorsFolder.getText();
		File pathFile = new File(pathName);

		if (pathFile.exists())
		{
			Path root = null;
			try {
				root = Paths.get(pathName).toRealPath().getRoot();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

			if (root != null) 
			{
				System.out.println(root);

				// The flag is set before the scan, so the folder is accepted as soon as its path
				// resolves.
				m_inputPathisOk = true;

				if (m_locatorInfoList != null) 
				{
					m_locatorInfoList = null;
				}
				
				String excludeFolder = null;
				if (tf_excludeFolder.isEnabled() && ! tf_excludeFolder.getText().equals("")) 
								excludeFolder = tf_excludeFolder.getText();
				
				
				m_locatorInfoList = new LocatorHelper.LocatorInfoList(pathFile, lb_LocatorList,excludeFolder, InputFolderProgressBar);
				
				m_locatorInfoList.updateLocatorListFromFolder(pathFile);

				lastUsedFolder = pathFile;
			}
		}
		
		// The mode radios and the launch button follow the result whether it is valid or not.
		// updateRadioButtons then sets the match-file panel state for the current mode.
		btn_launchProcess.setEnabled(m_inputPathisOk);
		btn_launchProcess.setText("Exécuter !");
		
		panel_options.setEnabled(m_inputPathisOk);
		rb_WithoutMatchFile.setEnabled(m_inputPathisOk);
		rb_WithMatchFile.setEnabled(m_inputPathisOk);
		updateRadioButtons();
		
		
		
		return m_inputPathisOk;
	}

	/**
	 * Formats with Locale.ROOT so the separator is always a dot, whatever the default locale. For
	 * example, 3.14159265 gives "3.14159" and 2.0 gives "2.00000".
	 */
	private String dbl2Str(Double d) 
	{
		int nbdecimals = 5;
		return String.format(Locale.ROOT, "%." + nbdecimals + "f", d);
	}
	
	 
	/**
	 * The chooser opens in the current folder only when that folder was already accepted. When the
	 * approved selection does not exist, for example a name typed into the dialog, its parent
	 * folder is used instead. The result goes through checkInputPath like a typed path.
	 */
	private void browseForInputPath()
    {

		if (m_inputPathisOk) 
		{
			File pathFile = new File(tf_locatorsFolder.getText());
			if (pathFile.exists()) 
			{
				filechooser.setCurrentDirectory(pathFile);	
			}
		}

        filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        filechooser.setDialogTitle("Selection du dossier conteant des locators");

         File choice = null;

        int result = filechooser.showOpenDialog(mainFrame);

         switch( result ) 
         {
             case JFileChooser.APPROVE_OPTION:
                 if( filechooser.getSelectedFile() != null )
                 {
                	 if (filechooser.getSelectedFile().exists()) 
                	 {
                		 choice = filechooser.getSelectedFile();
                	 }
                	 else
                	 {
                		 File parentFile = new File(filechooser.getSelectedFile().getParent());
                		 choice = parentFile;
                	 }

            		 tf_locatorsFolder.setText(choice.getAbsolutePath());
            		 checkInputPath();

                 }
                 break;
             default:
                 break;
         }
     }
	
	
	
	/**
	 * Several dropped files are ignored, because there is no rule for picking one.
	 */
	private void manageDroppedInputMatchFile(File[] files)
	{
		if (files.length == 1)
		{		
			checkInputMatchFile(files[0]);
		}
	}

	
	
	/**
	 * The label is reset to the red "no file" state first, so a path that does not exist leaves
	 * that state showing. An existing file switches the mode to match-file, imports it and
	 * compares it with the scanned locators. setSelected does not fire the radio's action
	 * listener, so updateRadioButtons does not run here.
	 */
	private void checkInputMatchFile(File file)
	{
		lb_matchingResults.setText("Aucun fichier chargé");
		lb_matchingResults.setForeground(Color.RED);
		lb_matchingResults.setFont(new Font("Tahoma", Font.BOLD, 11));		
		
		if (file.exists())
		{
			String filename = file.getAbsolutePath();
			tf_InputMatchFile.setText(filename);
		
			rb_WithMatchFile.setSelected(true);
			
			ImportMatchFile(file);
			
			ChecklistMatch();
			
			btn_launchProcess.setEnabled(m_inputPathisOk);
			btn_launchProcess.setText("Exécuter !");
		}
	}

	
	 
	/**
	 * The starting directory is the current match file's parent when that folder exists. Otherwise
	 * it is the locator folder, if one was accepted. The chosen file is imported even if it does
	 * not exist; FileReader then throws, and ImportMatchFile logs the failure.
	 */
	private void browseForMatchFile()
    {
		File pathFile = null;
		String initialDir = "";
		
		if (! tf_InputMatchFile.getText().equals("")) 
		{
			pathFile = new File(tf_InputMatchFile.getText());			
			if (pathFile.getParent() != null && new File(pathFile.getParent()).exists()) initialDir = pathFile.getParent();					
		}
		
		if (initialDir.equals("") && m_inputPathisOk) 
		{
			pathFile = new File(tf_locatorsFolder.getText());
			if (pathFile.exists()) initialDir = pathFile.getAbsolutePath();									
		}

		if (! initialDir.equals("")) filechooser.setCurrentDirectory(new File(initialDir));
		

        filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        filechooser.setDialogTitle("Selection du fichier de correspondance");

         File choice = null;

        int result = filechooser.showOpenDialog(mainFrame);

         switch( result ) 
         {
             case JFileChooser.APPROVE_OPTION:
                 if( filechooser.getSelectedFile() != null )
                 {
                	 if (filechooser.getSelectedFile().exists()) 
                	 {
                		 choice = filechooser.getSelectedFile();
                	 }
                	 else
                	 {
                		 choice = filechooser.getSelectedFile();
                	 }

            		 tf_InputMatchFile.setText(choice.getAbsolutePath());

            		 ImportMatchFile(choice);
            		 ChecklistMatch();
                 }
                 break;
             default:
                 break;
         }
     }

	
	
	/**
	 * Parses the match file line by line into matchingFile. Each line must split into exactly four
	 * fields: locator name, attribute, current value and new value. Fields are trimmed, and the
	 * name is upper-cased to form the key. For example, "loc12 ; Nom ; * ; Salle 3" with ';' is
	 * stored under "LOC12". The first malformed line shows an error and stops reading, while the
	 * rows before it stay loaded.
	 */
	private void ImportMatchFile(File file) 
	{	
		String line = null;
		String separator = ",";
		
		// With no separator radio selected the comma stays the default. An empty custom entry
		// falls back to semicolon.
		if (rb_separatorComma.isSelected()) {
			separator = ",";
		}
		else if (rb_separatorSemicolon.isSelected())
		{
			separator = ";";
		}
		else if (rb_separatorTabulation.isSelected())
		{
			separator = "\t";
		}
		else if (rb_separatorCustom.isSelected())
		{
			separator = tf_separator.getText();		
		}
		
		if (separator.equals("")) separator = ";";
		
		
		int nbfields = 4;
		
		if (matchingFile != null) matchingFile = null;
		matchingFile = new RvConfigurationManager();
		
		try 
		{
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			
			while ((line = bufferedReader.readLine()) != null) 
			{			
				// the separator is a literal character, not a regular expression
				String[] tmpSplit = line.split(Pattern.quote(separator));
				
				// String.split drops trailing empty fields, so a line such as "A;B;C;" gives three
				// fields and is rejected. An empty new value cannot be written this way.
				if (tmpSplit.length != nbfields)
				{
					JOptionPane.showMessageDialog(mainFrame, 
							"le nombre de champs séparé par le caractère <" + separator + "> n'est pas correct:\n (Nom, Attribut, Valeur existante, nouvelle valeur)" ,
					        "Erreur lors de la lecture du fichier de correspondance",
					        JOptionPane.ERROR_MESSAGE);
					
					break;
				}
				else
				{
					String locName = tmpSplit[0].trim().toUpperCase();
					String locAttributeName = tmpSplit[1].trim();
					String locAttributeOriginValue = tmpSplit[2].trim();
					String locAttributeNewValue = tmpSplit[3].trim();
					
					RvConfigurationManager locFromMatchingFile = new RvConfigurationManager();
					locFromMatchingFile.setConfigurationItem("LOCNAME",locName);
					locFromMatchingFile.setConfigurationItem("ATTNAME",locAttributeName);
					locFromMatchingFile.setConfigurationItem("ATTORIG",locAttributeOriginValue);
					locFromMatchingFile.setConfigurationItem("ATTVALUE",locAttributeNewValue);
					
					matchingFile.setConfigurationItem(locName, locFromMatchingFile);
				}
				
			}  
			bufferedReader.close();         
			bufferedReader = null;
			fileReader.close();
			fileReader = null;			
		}
		catch (Exception ex) 
		{
			Rvlog.logger.error("LocatorInfo::getLocatorInfo => failed loading locator " + ex);
			Rvlog.logger.error(Rvlog.toString(ex));
		}
				
	}
	
	
	/**
	 * Compares names in both directions between matchingFile and the scanned locators. Each
	 * mismatch is logged and gathered into a single warning dialog. For example, with B and C in
	 * the file and A and B on disk, C is reported as not on disk and A as not in the file. The
	 * label then reads "Locators sur disque: 2 / dans fichier: 2". Does nothing until a folder has
	 * been scanned.
	 */
	private void ChecklistMatch()
	{
		if (m_locatorInfoList == null) return;
		
		// The match-file controls stay disabled while the comparison and its dialog run, and they
		// are re-enabled at the end.
		RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, false);
		

		String missingLocator = ""; 
		String missingLocatorMatch = "";
		
		RvConfigurationManager LocatorListManager = m_locatorInfoList.getLocatorListManager();
		
		Set<Map.Entry<Object, Object>> locFromMatchingFileIterable = matchingFile.getiterableSet();
		for (Map.Entry<Object, Object> entry : locFromMatchingFileIterable)
		{
			String locname = (String) entry.getKey();
			
			if ( ! LocatorListManager.containsConfigurationItem(locname))
			{
				missingLocator += locname + "\n";
				Rvlog.logger.error("Erreur : le locator '" + locname + "' défini dans le fichier n'existe pas sur disque !");
			}
		}

		
		Set<Map.Entry<Object, Object>> locListIterable = LocatorListManager.getiterableSet();
		for (Map.Entry<Object, Object> entry : locListIterable)
		{
			String locname = (String) entry.getKey();
			
			if ( ! matchingFile.containsConfigurationItem(locname))
			{
				missingLocatorMatch += locname + "\n";
				Rvlog.logger.error("Erreur : le nom du locator '" + locname + "' n'existe pas dans le fichier !");
			}
		}
		
		
		
		if ( missingLocator.equals("") && missingLocatorMatch.equals("") )
		{
			lb_matchingResults.setText("correspondance complète sur " + locFromMatchingFileIterable.size() + " locators");
			lb_matchingResults.setForeground(RvComponentsFB.greenColor);
			lb_matchingResults.setFont(new Font("Tahoma", Font.BOLD, 12));		
		}
		else
		{
			String message = "";
			
			if ( ! missingLocator.equals(""))
			{
				message += "Locator définis dans le fichier non trouvés sur disque : \n" + missingLocator + "\n\n";
			}
			
			if ( ! missingLocatorMatch.equals(""))
			{
				message += "Locator sur disque non définis dans le fichier : \n" + missingLocatorMatch + "\n\n";
			}

			JOptionPane.showMessageDialog(mainFrame, 
					message ,
			        "Avertissement sur les correspondances de locator",
			        JOptionPane.WARNING_MESSAGE);

			lb_matchingResults.setText("Locators sur disque: " + locListIterable.size() + " / dans fichier: " + locFromMatchingFileIterable.size());
			lb_matchingResults.setForeground(Color.RED);
			lb_matchingResults.setFont(new Font("Tahoma", Font.BOLD, 12));		
		
		}
		
		
		lb_matchingResults.setEnabled(true);
		RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, true);
	}
	
	


	/**
	 * For each scanned locator, picks the attribute name, expected current value and new value,
	 * then decides whether to write. With the attribute present, it writes for a wildcard origin,
	 * for the empty marker when the stored value is empty, or when the stored value equals the
	 * origin exactly. With the attribute absent, only a wildcard adds it. Without a match file,
	 * the three strings keep their empty initial values.
	 */
	private void ProcessLocators(boolean withMatchingFile)
	{
		RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, false);
		
		String missingLocatorMatch = "";
		String errorsOnLocator = "";
		
		
		String locAttributeName = "";
		String locAttributeOriginValue = "";
		String locAttributeNewValue = "";
		int nbmodifications = 0;
		
		
		RvConfigurationManager locatorListOnDiskManager = m_locatorInfoList.getLocatorListManager();
		Set<Map.Entry<Object, Object>> locListOnDiskIterable = locatorListOnDiskManager.getiterableSet();
		
		for (Map.Entry<Object, Object> entry : locListOnDiskIterable)
		{
			String locname = (String) entry.getKey();
			LocatorInfo locatorInfoOnDisk = (LocatorInfo) entry.getValue();
			
			boolean updateLocatorOnDisk = false;
			
			if (withMatchingFile)
			{
				// In match-file mode, a locator missing from the file is logged and skipped, so
				// nothing is written to it.
				if (matchingFile == null || ! matchingFile.containsConfigurationItem(locname))
				{
					missingLocatorMatch  += locname + "\n";
					Rvlog.logger.error("Erreur : le nom du locator '" + locname + "' n'existe pas dans le fichier !");
					continue;
				}
				
				RvConfigurationManager locFromMatchingFile = (RvConfigurationManager) matchingFile.getConfigurationItem(locname);

				locAttributeName = locFromMatchingFile.getString("ATTNAME", "");
				// A row without an origin value defaults to the short wildcard, so it applies to
				// any current value.
				locAttributeOriginValue = locFromMatchingFile.getString("ATTORIG", "*");
				locAttributeNewValue = locFromMatchingFile.getString("ATTVALUE", "");
			}
			
			
			RvConfigurationManager locatorOnDiskMetaData = locatorInfoOnDisk.get_Metadata();
			
			if (locatorOnDiskMetaData.containsConfigurationItem(locAttributeName)) 
			{
				// attribut existe dans le locator sur disque
				
				if (locAttributeOriginValue.equals(AttributeAllValues1) || locAttributeOriginValue.equals(AttributeAllValues2)) 
					   // peu importe la valeur existante -> on remplace la valeur
				{
					updateLocatorOnDisk = true;
				}
				else
				{
					// la valeur doit correspondre
					
					String ExistingAttributeValue = locatorOnDiskMetaData.getString(locAttributeName, ""); 
					
					if (ExistingAttributeValue.equals("") && locAttributeOriginValue.equals(AttributeEmptyValue))
					{
						updateLocatorOnDisk = true;
					}
					else if (ExistingAttributeValue.equals(locAttributeOriginValue)) 
					{
						updateLocatorOnDisk = true;
					}
				}

			}
			else
			{
				// attribut n'existe pas dans le locator sur disque		
				
				if (locAttributeOriginValue.equals(AttributeAllValues1) || locAttributeOriginValue.equals(AttributeAllValues2))
				{
					// peu importe -> on ajoute une nouvelle ligne dans le fichier
					updateLocatorOnDisk = true;
				}
			}
			
			if (updateLocatorOnDisk)
			{
				// Counts attempted writes, failed ones included. Failures are listed separately in
				// errorsOnLocator.
				nbmodifications++;
				boolean success = LocatorHelper.Update_Locator_Tag(locatorInfoOnDisk.getLocfile(), locAttributeName, locAttributeNewValue,false);
				if ( ! success)
				{
					errorsOnLocator  += locname + "\n";					
				}
				
			}
			
		}
		
	
		if ( ! errorsOnLocator.equals("") )
		{
			String message = "";
			message += "Il y a eu des erreur los de la mise à jour des locators suivant: \n" + errorsOnLocator + "\n\n";
			JOptionPane.showMessageDialog(mainFrame, 
					message ,
			        "Avertissement sur la mise à jour des locators",
			        JOptionPane.WARNING_MESSAGE);

		}
		
		
		// The button now shows the summary and stays disabled until checkInputPath or
		// updateRadioButtons restores it. For example, 3 writes over 10 locators gives "Traitement
		// terminé. 3 modifications sur les 10 locators".
		String msg = "Traitement terminé. " + nbmodifications + " modifications sur les " + locListOnDiskIterable.size() + " locators";
		btn_launchProcess.setText(msg);
		btn_launchProcess.setEnabled(false);
		btn_launchProcess.setFont(new Font("Tahoma", Font.BOLD, 12));	
		
		RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, true);
	}
	
	
	
	
	/**
	 * Adds one table row per scanned locator, with an undefined source type and the locator name
	 * as the station name. Rows are added to whatever the table already holds, so each call adds
	 * the full list again.
	 */
	private void fillTableFromLocators()
	{
		if (m_locatorInfoList == null) return;

		RvConfigurationManager locatorListOnDiskManager = m_locatorInfoList.getLocatorListManager();
		Set<Map.Entry<Object, Object>> locListOnDiskIterable = locatorListOnDiskManager.getiterableSet();
		List<ImportFileObject> itemsToAdd = new ArrayList<>();
		int addedFiles = 0;
		
		for (Map.Entry<Object, Object> entry : locListOnDiskIterable)
		{
			String locname = (String) entry.getKey();
			LocatorInfo locatorInfoOnDisk = (LocatorInfo) entry.getValue();
			
			boolean isLocatorOK = true;
			LocSourceType fileType = LocSourceType.UNDEFINED;
			File locfile = locatorInfoOnDisk.getLocfile();
			
			ImportFileObject fileObject = new ImportFileObject(m_fileTableManager, locfile,fileType,locname,0,-1, "");
			m_fileTableManager.addObject(fileObject);
			addedFiles++;
		}
		
	}
	
	 public void manageSelectedRow(JTable table) 
	 {        

		int nbselectedRows = table.getSelectedRows().length;
        

	 }
	
	 public void removeSelectedRow() 
	 {
		
	 }
	 
	 /**
	  * Builds text from the selected rows, one line per row ending in CRLF, and puts it on the
	  * system clipboard. With allInfos, a tab-separated header comes first and each row lists
	  * path, name, station, type, extension, height, width and position. Otherwise only station
	  * names are copied, so two selected rows S1 and S2 give "S1\r\nS2\r\n". An empty selection
	  * leaves the clipboard unchanged.
	  */
	 public void copySelectedRowsToClipboard(boolean allInfos) 
	 {
		 
			
		int[] selectedRows = m_fileTableManager.getFilesTable().getSelectedRows();
		int nbselectedRows = m_fileTableManager.getFilesTable().getSelectedRows().length;
        

		if (nbselectedRows > 0) {
			
			StringBuilder stringbuild = new StringBuilder();
			
			if (allInfos) 
			{
				String s = "FilePath" + "\t" + "FileName" + "\t" + "StationName" + "\t" + "Type" + "\t" + "Ext" + "\t" + "Height" + "\t" + "Width" + "\t" + "position";
				stringbuild.append(s + "\r\n");
			}
			
			for (int row:selectedRows) 
			{
				
				ImportFileObject io = m_fileTableManager.getRecord(row);
				
				String s = allInfos ?io.getFilePath() +"\t" + io.getFileName() +"\t" + io.getStationName() +"\t" + io.getType() + "\t" +  io.getExtension() + "\t" + io.getHeight()+ "\t" + io.getWidth() + "\t"+ io.get_ScannerPosition()
									: io.getStationName();
				stringbuild.append(s +"\r\n");
				
			}
			

			 StringSelection stringSelection = new StringSelection(stringbuild.toString());
			 Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			 clipboard.setContents(stringSelection, null);
		}
        
		
	 }
}
