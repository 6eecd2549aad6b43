/*
 * Provides a Swing window that loads a folder of locator files and rewrites their metadata or
 * scanner geometry in place. checkInputPath builds locatorInfoList from the chosen folder, and
 * every later step reads it. The manual mode fills the attribute and value combo boxes from that
 * list. The match-file mode runs ImportMatchFile into matchingFile and cross-checks it with
 * ChecklistMatch. ProcessLocators then applies the selected mode to each loaded locator. Matrix
 * transposition and the frame change rewrite each file through a temporary file and keep the
 * original as a .bak copy.
 */
package IO.tools;

import IO.util.SortedComboBoxModel;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import pov.LocatorHelper;
import pov.LocatorInfo;

import util.RvDebug;
import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvComponentsFB;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class MySurvey_LocatorData extends JFrame {
	private static final long serialVersionUID = 1L;
		
	/**
	 * Static frame reference passed as the parent of file dialogs and message boxes; main assigns
	 * its frame to a local variable of the same name, so this field keeps its null initial value.
	 */
	private static MySurvey_LocatorData	mainFrame = null;
    
    /**
     * Sentinel labels shown in the value combo box: the first stands for an empty attribute value,
     * the other two mean "any value" and are both accepted by ProcessLocators, with "*" being the
     * form used in the match file.
     */
    private String      AttributeEmptyValue = "<Vides>";
    private String      AttributeAllValues1 = "<Toute valeur>";
    private String      AttributeAllValues2 = "*";
	
	/**
	 * Null until checkInputPath finds an existing folder with a resolvable root; rebuilt from
	 * scratch on every successful check, so previously loaded locators are dropped.
	 */
	private LocatorHelper.LocatorInfoList	 locatorInfoList = null;		// liste des locators  complets 
	/**
	 * Filled by ImportMatchFile and keyed by the upper-cased locator name; each value is itself a
	 * RvConfigurationManager holding the LOCNAME, ATTNAME, ATTORIG and ATTVALUE items of one line.
	 */
	private RvConfigurationManager  		 matchingFile;			// liste des locators chargés du fichier de correspondance
	
	private JPanel contentPane;
	private JTextField tf_locatorsFolder;
	private JTextField tf_InputMatchFile;
	
	private final ButtonGroup 	buttonGroup 	= new ButtonGroup();
	
	/**
	 * Set by checkInputPath and combined with ManualFieldsareOk wherever the Execute button's
	 * enabled state is recomputed.
	 */
	private boolean			m_inputPathisOk = false;
	/**
	 * Read from the default locale's DecimalFormat at the end of the constructor.
	 */
	private char 			decimalsep = '.';
	
	private RvProgressBar 	InputFolderProgressBar; // barre de progression pour le chargement du dossier d'entrée
	private JLabel 			lb_LocatorList;
	private File 			lastUsedFolder = null;
	private JRadioButton rb_WithMatchFile;
	private JRadioButton rb_WithoutMatchFile;
	private JPanel panel_manualAttributes;
	private JLabel lblNewLabel;
	private JLabel lblValeurOrigine;
	private JLabel lblNouvelleValeur;
	private JTextField tf_NewValue;
	private JPanel panel_execute;
	private JButton btn_browseInputFolder;
	private JButton btn_launchProcess;
	private JPanel panel_options;
	private JPanel panel_MatchFile;
	
	/**
	 * One chooser shared by both browse methods; each call resets its selection mode and title
	 * before showing it.
	 */
	private static RvFileChooser filechooser;
	private JLabel lblNewLabel_1;
	private JRadioButton rb_separatorSemicolon;
	private JRadioButton rb_separatorComma;
	private JRadioButton rb_separatorTabulation;
	private JRadioButton rb_separatorCustom;
	private JTextField tf_separator;
	private JComboBox<String> cb_Attribut;
	private JComboBox<String> cb_AttValue;
	private JPanel panel;
	private JButton btnNewButton;
	private JCheckBox cb_caseSensistive;
	private JLabel lb_matchingResults;
	/**
	 * Groups the four separator radio buttons that ImportMatchFile reads; semicolon is selected by
	 * default.
	 */
	private final ButtonGroup buttonGroup_1 = new ButtonGroup();
	private JCheckBox cb_ExcludeFolder;
	private JTextField tf_excludeFolder;
	private JRadioButton rb_matrixUpdate;
	private JRadioButton m_rb_ChangementRepereEDF;

	


   /**
	* Program Entry Point
	* @param args input arguments
	*/
	public static void main(String[] args) {

		// Theme properties for the JTattoo Aluminium theme, applied before the Graphite look and
		// feel is installed.
		Properties props = new Properties();

        props.put("logoString", "");              
        props.put("drawSquareButtons", "on");                
        props.put("centerWindowTitle", "on");                
        props.put("textAntiAliasing", "on");                
        props.put("textAntiAliasingMode", "hrgb");                
        props.put("windowDecoration", "off");                
        props.put("dynamicLayout", "off");                
        
		// A failure here is only logged, and the window then opens with the previously installed
		// look and feel.
		try {
	       AluminiumLookAndFeel.setTheme(props);
	       UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
	    } 
		catch (Exception e) { 
			Rvlog.logger.debug(Rvlog.toString(e));
	    }
		
        // Initialized again in the constructor; the frame below is a local variable and not the
        // static mainFrame field.
        Rvlog.initialize("./log/");

		MySurvey_LocatorData  	mainFrame = new MySurvey_LocatorData();
		mainFrame.setVisible(true);    
	}
	
	
   /**
	* Main Application Frame
	*/
	public MySurvey_LocatorData() {

		// The content pane stacks three rows: the input-folder panel, the growing options panel
		// and the execute bar.
		setIconImage(Toolkit.getDefaultToolkit().getImage(MySurvey_LocatorData.class.getResource("/icons/logo.png")));
		setTitle("Mise à jour de métadonnées de Locator - v1.0 - 29-01-2018");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 828, 675);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[790px:n,grow]", "[120px:n][230px:n,grow][50px:n]"));
		
		JPanel panel_input = new JPanel();
		String  titleString = "Données d'entrée";
		panel_input.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Dossier de locators", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		contentPane.add(panel_input, "cell 0 0,grow");
		Border myBorder = RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString);
        // Files dropped on the input panel go to manageDroppedInputPath, which uses only the first
        // existing item.
        new   FileDrop ( panel_input, myBorder, true,
                files -> {             	
                			manageDroppedInputPath(files);
                		  } 
        );		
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
		// Each key release rechecks the path, so every keystroke that leaves an existing path
		// rescans that folder.
		tf_locatorsFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				checkInputPath();
			}
		});
		
		btn_browseInputFolder = new JButton("Parcourir");
		btn_browseInputFolder.addActionListener(e -> {  browseForInputPath();		  } );
		panel_input.add(btn_browseInputFolder, "cell 2 1,alignx right");
		
		cb_ExcludeFolder = new JCheckBox("Exclure les sous-dossiers :");
		// Toggling the checkbox enables the exclusion field and rescans, because checkInputPath
		// reads the excluded folder only while that field is enabled.
		cb_ExcludeFolder.addActionListener(e -> {
		
			tf_excludeFolder.setEnabled(cb_ExcludeFolder.isSelected());
			checkInputPath();
		});
		panel_input.add(cb_ExcludeFolder, "flowx,cell 0 2");
		
		tf_excludeFolder = new JTextField();
		tf_excludeFolder.setEnabled(false);
		tf_excludeFolder.setText("PanosUHD");
		panel_input.add(tf_excludeFolder, "cell 0 2");
		tf_excludeFolder.setColumns(10);
		tf_excludeFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				checkInputPath();
			}
		});
		
		panel_options = new JPanel();
		panel_options.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Mise à jour des métadonnées", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		contentPane.add(panel_options, "cell 0 1,grow");
		panel_options.setLayout(new MigLayout("", "[][grow]", "[][][][][32.00][]"));
	    // Drops on the options panel are treated as a match file; manageDroppedInputMatchFile
	    // ignores drops of more than one file.
	    new   FileDrop ( panel_options, RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString), true,
	                files -> {             	
	                			manageDroppedInputMatchFile(files);
	                		  }  );		
		
		panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_options.add(panel, "flowx,cell 0 0,growx");
		panel.setLayout(new MigLayout("ins 0", "[][grow][]", "[]"));
		
		rb_WithoutMatchFile = new JRadioButton("Mise à jour sans fichier de correspondance");
		panel.add(rb_WithoutMatchFile, "cell 0 0");
		rb_WithoutMatchFile.addActionListener(e -> { updateRadioButtons(); });
		buttonGroup.add(rb_WithoutMatchFile);
		// Manual mode is the initial selection, so ManualFieldsareOk requires all three manual
		// fields until another mode is chosen.
		rb_WithoutMatchFile.setSelected(true);
				
		panel_manualAttributes = new JPanel();
		panel_manualAttributes.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_options.add(panel_manualAttributes, "hidemode 3,cell 0 1 2 1,grow");
		panel_manualAttributes.setLayout(new MigLayout("", "[46px][grow][]", "[14px][][]"));
		
		lblNewLabel = new JLabel("Attribut");
		panel_manualAttributes.add(lblNewLabel, "cell 0 0,alignx trailing");
		SortedComboBoxModel<String> 	attributeNameModel =  new SortedComboBoxModel<String>();
		cb_Attribut = new JComboBox<String>(attributeNameModel);

		// Listens for selections only and ignores deselection events, so picking an attribute
		// refills the value list for that attribute and then recomputes whether Execute can run.
		cb_Attribut.addItemListener( new ItemListener(){

			@Override
            public void itemStateChanged(ItemEvent e) {
                
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    
                    FillComboBoxesFromLocators(cb_Attribut.getSelectedItem().toString());
                    
        			btn_launchProcess.setEnabled(m_inputPathisOk && ManualFieldsareOk());                    
                }
            }
		} );
		panel_manualAttributes.add(cb_Attribut, "cell 1 0,growx");
		
		btnNewButton = new JButton("Actualiser");
		panel_manualAttributes.add(btnNewButton, "cell 2 0,growx");
		// "Actualiser" rebuilds the attribute list from every loaded locator; passing null is what
		// selects that branch in FillComboBoxesFromLocators.
		btnNewButton.addActionListener(e -> 
											{
											 FillComboBoxesFromLocators(null);
								   			 btn_launchProcess.setEnabled(m_inputPathisOk && ManualFieldsareOk());		    	 
											}
									 );
		
		lblValeurOrigine = new JLabel("Valeur");
		panel_manualAttributes.add(lblValeurOrigine, "cell 0 1,alignx trailing");
		SortedComboBoxModel<String> 	attributeValueModel =  new SortedComboBoxModel<String>();
		cb_AttValue = new JComboBox<String>(attributeValueModel);
		panel_manualAttributes.add(cb_AttValue, "cell 1 1,growx");
		
		lblNouvelleValeur = new JLabel("Nouvelle valeur");
		panel_manualAttributes.add(lblNouvelleValeur, "cell 0 2,alignx trailing");
		
		tf_NewValue = new JTextField();
		panel_manualAttributes.add(tf_NewValue, "cell 1 2,growx");
		tf_NewValue.setColumns(10);
		// The new value is checked on each key release, because an empty new value blocks Execute
		// in manual mode.
		tf_NewValue.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
	  			btn_launchProcess.setEnabled(m_inputPathisOk && ManualFieldsareOk());		    	 
			}
		});
		
		rb_WithMatchFile = new JRadioButton("Fichier de correspondance (Station, Attribut, Valeur origine, Nouvelle Valeur)");
		rb_WithMatchFile.setToolTipText("Valeur origine : le caractère '*' signifie 'toute valeur'");
		// Each mode radio button calls updateRadioButtons, which enables only the panel belonging
		// to the selected mode.
		rb_WithMatchFile.addActionListener(event -> updateRadioButtons() );
		buttonGroup.add(rb_WithMatchFile);
		panel_options.add(rb_WithMatchFile, "cell 0 2");
		
		lb_matchingResults = new JLabel("pas de correspondance");
		panel_options.add(lb_matchingResults, "cell 1 2,alignx right");
		
		panel_MatchFile = new JPanel();
		panel_options.add(panel_MatchFile, "hidemode 3,cell 0 3 2 1,grow");
		panel_MatchFile.setLayout(new MigLayout("", "[86px,grow][][75px]", "[][23px]"));
		
		lblNewLabel_1 = new JLabel("Séparateur:");
		panel_MatchFile.add(lblNewLabel_1, "flowx,cell 0 0");
		
		cb_caseSensistive = new JCheckBox("Respecter la casse");
		cb_caseSensistive.setToolTipText("Non disponible");
		cb_caseSensistive.setEnabled(false);
		cb_caseSensistive.setSelected(true);
		panel_MatchFile.add(cb_caseSensistive, "cell 1 0");
		
		tf_InputMatchFile = new JTextField();
		tf_InputMatchFile.setFont(new Font("Tahoma", Font.PLAIN, 10));
		panel_MatchFile.add(tf_InputMatchFile, "cell 0 1 2 1,grow");
		tf_InputMatchFile.setColumns(10);
		// Typing a path tries to import it on each key release; nothing is imported until the text
		// names an existing file.
		tf_InputMatchFile.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				checkInputMatchFile(new File(tf_InputMatchFile.getText()));
			}
		});
		
		JButton btn_browseMatchFile = new JButton("Parcourir");
		btn_browseMatchFile.addActionListener(e -> {
				browseForMatchFile();		
			}
		);
		
		panel_MatchFile.add(btn_browseMatchFile, "cell 2 1,alignx left,aligny top");
		
		rb_separatorSemicolon = new JRadioButton("point-virgule");
		buttonGroup_1.add(rb_separatorSemicolon);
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
		
		panel_execute = new JPanel();
		contentPane.add(panel_execute, "cell 0 2,grow");
		panel_execute.setLayout(new MigLayout("", "[83px,grow][67px]", "[40px:40.00px]"));
		
		btn_launchProcess = new JButton("Exécuter !");
		panel_execute.add(btn_launchProcess, "cell 0 0,grow");
		// The match-file flag is read at click time; ProcessLocators gives the matrix and
		// frame-change modes priority over it.
		btn_launchProcess.addActionListener(event -> { ProcessLocators(rb_WithMatchFile.isSelected()); });
		
		JButton btn_quitter = new JButton("Quitter");
		panel_execute.add(btn_quitter, "cell 1 0,alignx left,growy");
		btn_quitter.addActionListener(event -> { System.exit(0); });
		
		
        Rvlog.initialize("./log/");
		filechooser = new RvFileChooser();
		
		// Execute stays disabled until a valid folder is chosen; checkInputPath and
		// updateRadioButtons recompute it later.
		btn_launchProcess.setEnabled(false);
		RvUtilComponent.setEnabledPropagateCheckTip(panel_options, false);
		
		rb_matrixUpdate = new JRadioButton("Transposition de la matrice");
		rb_matrixUpdate.addActionListener(e -> { updateRadioButtons();		    		 } );
		buttonGroup.add(rb_matrixUpdate);
		panel_options.add(rb_matrixUpdate, "cell 0 4");
		
		m_rb_ChangementRepereEDF = new JRadioButton("Changement repère EDF (Framatome -> DIPDE)");
		m_rb_ChangementRepereEDF.setToolTipText("Position :\r\nX = Y\r\nY = -X+200\r\n\r\nAxes :\r\nX1=  X2\r\nX2= -X1\r\nX3=  X3\r\n\r\nY1=  Y2\r\nY2= -Y1\r\nY3=  Y3\r\n\r\nZ1= -Z2\r\nZ2=  Z1\r\nZ3=  Z3");
		m_rb_ChangementRepereEDF.addActionListener(e -> { updateRadioButtons(); } );
		buttonGroup.add(m_rb_ChangementRepereEDF);
		panel_options.add(m_rb_ChangementRepereEDF, "cell 0 5");
		
		// This call has to come after the matrix and frame-change buttons exist, because
		// ManualFieldsareOk reads both and would throw on a null field.
		updateRadioButtons();
					
		// Takes the separator of the default locale; for example a French locale yields ',' and an
		// English one '.'.
		DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
		final DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		decimalsep = symbols.getDecimalSeparator();
	}
	
	/**
	 * Brings the panels and the Execute button in line with the selected mode; it also resets the
	 * button label, which ProcessLocators replaces with a summary.
	 */
	private void updateRadioButtons() {
	  
		RvUtilComponent.setEnabledPropagateCheckTip(panel_manualAttributes, rb_WithoutMatchFile.isSelected());
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, rb_WithMatchFile.isSelected());
		lb_matchingResults.setEnabled(rb_WithMatchFile.isSelected());
		btn_launchProcess.setEnabled(m_inputPathisOk && ManualFieldsareOk());
		btn_launchProcess.setText("Exécuter !");
	}
		
	/**
	 * Returns true in the match-file, matrix and frame-change modes whatever the fields hold. In
	 * the manual mode it needs an attribute, an origin value and a non-empty new value.
	 */
	private boolean ManualFieldsareOk() {
		
		String locAttributeName = null;
		String locAttributeOriginValue = null;
		  
		// An item whose text is empty counts as no selection, the same as null.
		if ( (cb_Attribut.getSelectedItem() != null) && ! cb_Attribut.getSelectedItem().toString().equals(""))
			locAttributeName = cb_Attribut.getSelectedItem().toString();
		
		if ( (cb_AttValue.getSelectedItem() != null) && ! cb_AttValue.getSelectedItem().toString().equals(""))
			locAttributeOriginValue = cb_AttValue.getSelectedItem().toString();
		
		String  locAttributeNewValue = tf_NewValue.getText();
	
		// Only the manual mode looks at the fields; in the other three modes the method returns
		// true.
		if (!rb_matrixUpdate.isSelected() && !m_rb_ChangementRepereEDF.isSelected() && !rb_WithMatchFile.isSelected()) {
			if ((locAttributeName == null) || (locAttributeOriginValue == null) || locAttributeNewValue.equals(""))
				return false;
		}
		return true;
	}
	
	private void manageDroppedInputPath(File[] files) {

		// Only the first dropped item is used, and only if it exists; it may be a file as well as
		// a folder.
		if (files.length > 0) {
						
			File  file = files[0];

			if (file.exists()) {
				String  filename = file.getAbsolutePath();
				tf_locatorsFolder.setText(filename);
				checkInputPath();
			}
		}
	}

	private boolean checkInputPath() {
		
		// State is reset on every call, so any failing path below leaves the path marked invalid
		// and shows the "no locator" label.
		m_inputPathisOk = false;
		lb_LocatorList.setText("Aucun fichier locator à traiter");
		lb_LocatorList.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lb_LocatorList.setForeground(Color.BLACK);
		
		String		pathName = tf_locatorsFolder.getText();
		File 		pathFile = new File(pathName);

		if (pathFile.exists()) {

			Path root = null;

			try {
				// toRealPath resolves the path on disk and throws for unreadable paths; in that
				// case root stays null and the path is treated as invalid.
				root = Paths.get(pathName).toRealPath().getRoot();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));	   
			}

			// The path counts as valid once its root resolves, whether or not any locator is found
			// in it.
			if (root != null) {
				System.out.println(root);

				m_inputPathisOk = true;
				if (locatorInfoList != null)
					locatorInfoList = null;
				
				String excludeFolder = null;
				
				// exclude the given sub-folder from the locators folder
				if (tf_excludeFolder.isEnabled() && !tf_excludeFolder.getText().equals(""))
				    excludeFolder=tf_excludeFolder.getText();
				
				// The helper is given the label and progress bar so it can report loading
				// progress; the excluded folder is null when the field is disabled or empty.
				locatorInfoList = new LocatorHelper.LocatorInfoList(pathFile, lb_LocatorList, excludeFolder, InputFolderProgressBar);
				locatorInfoList.updateLocatorListFromFolder(pathFile);
				
				lastUsedFolder = pathFile;
			}
		}
		// This is set from the path check alone, and updateRadioButtons below then recomputes it
		// together with ManualFieldsareOk.
		btn_launchProcess.setEnabled(m_inputPathisOk);
		btn_launchProcess.setText("Exécuter !");
		panel_options.setEnabled(m_inputPathisOk);
		rb_WithoutMatchFile.setEnabled(m_inputPathisOk);
		rb_WithMatchFile.setEnabled(m_inputPathisOk);
		updateRadioButtons();
		
		return m_inputPathisOk;
	}
	
	/**
	 * Formats with five decimals in Locale.ROOT, so the separator is always '.'; for example
	 * 1.234567 gives "1.23457".
	 */
	private String  dbl2Str(Double d) {
		
		int nbdecimals = 5;
		return String.format(Locale.ROOT, "%."+nbdecimals+"f",d);
	}
	
	private void  browseForInputPath() { 
	 		 
		// Opens the dialog at the current folder only when it has already passed checkInputPath.
		if (m_inputPathisOk) {
			File pathFile = new File(tf_locatorsFolder.getText());
			if (pathFile.exists())
				filechooser.setCurrentDirectory(pathFile);
		}
		
		filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);	    	
		filechooser.setDialogTitle("Selection du dossier conteant des locators");				
    	
		File choice = null;
		
		int result = filechooser.showOpenDialog(mainFrame);

		switch (result) {
		
		    case JFileChooser.APPROVE_OPTION:
		    
		    if (filechooser.getSelectedFile() != null) {
		    	
		        // If the chosen entry does not exist, its parent folder is used instead; for
		        // example a typed name "C:/data/new" falls back to "C:/data".
		        if (filechooser.getSelectedFile().exists()) 
		            choice = filechooser.getSelectedFile();	
		        
		        else {
		            File parentFile = new File(filechooser.getSelectedFile().getParent());
		            choice = parentFile;
		        }
		        tf_locatorsFolder.setText(choice.getAbsolutePath());
		        checkInputPath();
			}
		    break;
		}
	}


	private void  manageDroppedInputMatchFile(File[] files) {
		
		// Drops of zero files or of several files are ignored.
		if (files.length == 1)
			checkInputMatchFile(files[0]);
	}

	
	/**
	 * Only an existing file is imported. ChecklistMatch then runs only if a folder is loaded.
	 */
	private void checkInputMatchFile(File file) {
		
		// The label starts as "no file loaded" in red and keeps that text when the file is
		// missing; ChecklistMatch replaces it once a match has been checked.
		lb_matchingResults.setText("Aucun fichier chargé");
		lb_matchingResults.setForeground(Color.RED);
		lb_matchingResults.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		if (file.exists()) {
			
			String  filename = file.getAbsolutePath();
			tf_InputMatchFile.setText(filename);
			
			// Loading a file switches the mode to match-file, but the panels are not refreshed
			// through updateRadioButtons here.
			rb_WithMatchFile.setSelected(true);
			
			ImportMatchFile(file);
			if (locatorInfoList != null)
				ChecklistMatch();
			
			btn_launchProcess.setEnabled(m_inputPathisOk);
			btn_launchProcess.setText("Exécuter !");
		}
	}
	
	private void  browseForMatchFile() 
	{ 
		// The initial folder is the parent of the current match-file path if that parent exists,
		// otherwise the locator folder when it is valid, otherwise the chooser's previous folder.
		File pathFile = null;
		String initialDir = "";
				
		if (!tf_InputMatchFile.getText().equals("")) {
			pathFile = new File(tf_InputMatchFile.getText());	
			if (pathFile.getParent() != null && new File(pathFile.getParent()).exists())
				initialDir = pathFile.getParent();
		}
		
		if (initialDir.equals("") && m_inputPathisOk) {
			
			pathFile = new File(tf_locatorsFolder.getText());	
			if (pathFile.exists())
				initialDir = pathFile.getAbsolutePath();
		}
				
		if (! initialDir.equals("") )
			filechooser.setCurrentDirectory(new File(initialDir));
		
		filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		filechooser.setDialogTitle("Selection du fichier de correspondance");

		File choice = null;
		int result = filechooser.showOpenDialog(mainFrame);
		
		switch (result) {
		
		    case JFileChooser.APPROVE_OPTION:
		    
		        if (filechooser.getSelectedFile() != null) {
		            
		            // Both branches keep the selected file, so a name that does not exist is
		            // passed to ImportMatchFile as is.
		            if (filechooser.getSelectedFile().exists()) 
			            choice = filechooser.getSelectedFile();	
					else 
			            choice = filechooser.getSelectedFile();
			        
					tf_InputMatchFile.setText(choice.getAbsolutePath());
			
					// ChecklistMatch reads locatorInfoList and matchingFile, so it relies on both
					// being loaded at this point.
					ImportMatchFile(choice);
					ChecklistMatch();
				}
		    	break;
		}
	}
	
	private void  ImportMatchFile(File file)
	{
		String line = null;
		// The separator comes from the selected radio button; comma is only the starting value.
		String separator = ",";

		if (rb_separatorComma.isSelected()) separator = ",";
		else if (rb_separatorSemicolon.isSelected()) separator = ";";
		else if (rb_separatorTabulation.isSelected()) separator = "\t";
		else if (rb_separatorCustom.isSelected()) {
			separator = tf_separator.getText();
		}
		
		// An empty custom separator falls back to ';'.
		if (separator.equals("")) separator = ";";
		
		final int nbfields = 4; // nombre de champs par ligne : Nom; Attribut; Valeur existante; Nouvelle valeur
		
		// cas où l'import est relancé, la liste doit être vidée
		if (matchingFile != null)
			matchingFile = null;
			
		// A new manager is created on each import, so entries from a previous file never remain.
		matchingFile = new RvConfigurationManager();
	
		try {			
			
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
						
			while((line = bufferedReader.readLine()) != null) {
				
				// String.split treats the separator as a regular expression and drops trailing
				// empty fields, so "A;B;C;" gives three fields and a blank line gives one.
				String[] tmpSplit = line.split(separator);
				
				// Each line needs exactly four fields; with ';' the line "ST01; Attr; *; New"
				// gives four and is accepted.
				if (tmpSplit.length != nbfields) {      // nombre de champs incorrect
					   JOptionPane.showMessageDialog(mainFrame, "le nombre de champs séparé par le caractère <" + separator + "> n'est pas correct:\n (Nom, Attribut, Valeur existante, nouvelle valeur)"
												, "Erreur lors de la lecture du fichier de correspondance"
												, JOptionPane.ERROR_MESSAGE);
					   // Reading stops at the first bad line, so lines read before it stay in
					   // matchingFile and the later ones are never loaded.
					   break; // on sort de la boucle de lecture, une des lignes de string ne correspond pas
				}
				else
				{ 	// la ligne comporte bien toutes les informations pour la définition d'un locator
					
					// Only the locator name is upper-cased; attribute names and values keep their
					// case and are only trimmed.
					String  	locName              =   tmpSplit[0].trim().toUpperCase();
					String  	locAttributeName     =   tmpSplit[1].trim();
					String  	locAttributeOriginValue =   tmpSplit[2].trim();
					String  	locAttributeNewValue =   tmpSplit[3].trim(); 
					
					RvConfigurationManager  	 locFromMatchingFile = new RvConfigurationManager();
					locFromMatchingFile.setConfigurationItem("LOCNAME", locName);
					locFromMatchingFile.setConfigurationItem("ATTNAME", locAttributeName);
					locFromMatchingFile.setConfigurationItem("ATTORIG", locAttributeOriginValue);
					locFromMatchingFile.setConfigurationItem("ATTVALUE", locAttributeNewValue);

					// The upper-cased name is the key, so ChecklistMatch and ProcessLocators look
					// up disk locators by that exact string.
					matchingFile.setConfigurationItem(locName, locFromMatchingFile); // on ajoute un locator supplémentaire à la liste des locators            
				}
			}

			// on ferme le fichier
			bufferedReader.close(); bufferedReader = null;	fileReader.close();	fileReader = null;
			
		} catch (Exception ex) {
			// Read errors are only logged; matchingFile keeps whatever lines were stored before
			// the failure.
			Rvlog.logger.error("LocatorInfo::getLocatorInfo => failed loading locator " + ex);  
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}
	
    
	private void FillComboBoxesFromLocators(String selectedAttribute) {
    			
        
        // With null the attribute list is rebuilt as well; with an attribute name only the value
        // list is refilled.
        if (selectedAttribute == null) {
        	// Liste des attribut possibles
        	cb_Attribut.removeAllItems();
        }
        
		// Liste des valeurs possibles
        cb_AttValue.removeAllItems();
              
        boolean emptyAttributeExists = false;
        
        // With no folder loaded, both lists stay empty after the clearing above.
        if (locatorInfoList == null)
            return;
             
		RvConfigurationManager    					locatorListOnDiskManager = locatorInfoList.getLocatorListManager();    			
    	Set<Entry<Object, Object>> 	locListIterable = locatorListOnDiskManager.getiterableSet();    			
    	for (Map.Entry<Object, Object> entry : locListIterable) {
        	
			LocatorInfo         locatorInfoOnDisk        = (LocatorInfo)entry.getValue();
			RvConfigurationManager    locatorOnDiskMetaData    = locatorInfoOnDisk.get_Metadata();
						
			// Attribute names are the union of the metadata keys of all locators, each added once.
			if (selectedAttribute == null) {
			
				// on ajoute tous les attributs présents sans distinction et sans doublons
				Set<Entry<Object, Object>> 	locatorAttributeList = locatorOnDiskMetaData.getiterableSet();
		    	for (Map.Entry<Object, Object> attributeList : locatorAttributeList) {

					String   AttributeName = (String)attributeList.getKey();              
					// The index lookup prevents duplicates; -1 means the name is not in the model
					// yet.
					if ( (((SortedComboBoxModel<String>)cb_Attribut.getModel()).getIndexOf(AttributeName)) == -1)
						cb_Attribut.addItem(AttributeName);
				}
			}
			else {
				// A locator that lacks the attribute, or holds it with an empty value, appears as
				// the empty-value label; ProcessLocators matches that label only where the
				// attribute exists with an empty value.
				String   ExistingAttributeValue = locatorOnDiskMetaData.getString(selectedAttribute, "").trim();
				if (ExistingAttributeValue.equals(""))
				    ExistingAttributeValue = AttributeEmptyValue;
				
				if ( (((SortedComboBoxModel<String>)cb_AttValue.getModel()).getIndexOf(ExistingAttributeValue)) == -1)
					cb_AttValue.addItem(ExistingAttributeValue);					
			}
    	}
    	
    	// The "any value" entry is offered only when at least two distinct values exist; with a
    	// single value there is nothing to generalize.
    	if (cb_AttValue.getItemCount() > 1)
			 cb_AttValue.addItem(AttributeAllValues1); // permet d'appliquer à toutes les valeurs
    		
    	// The first entry is selected so the manual-mode check sees an origin value right away.
    	if (cb_AttValue.getItemCount() > 0)
    			  cb_AttValue.setSelectedIndex(0);
	}

    
    private void ChecklistMatch()  // vérifier que la liste des locators sur disque et celle du fichier de correspondance correspondent
    {
		// Both option panels stay disabled while the comparison runs and any warning dialog is
		// open.
		RvUtilComponent.setEnabledPropagateCheckTip(panel_manualAttributes, false);
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, false);
    	
		String  missingLocator = "";
		String  missingLocatorMatch = "";
    	
    	RvConfigurationManager    					LocatorListManager = locatorInfoList.getLocatorListManager();  
    			Set<Entry<Object, Object>> 	locFromMatchingFileIterable = matchingFile.getiterableSet();
    	    	// First direction: names in the match file that have no locator loaded from disk.
    	    	for (Map.Entry<Object, Object> entry : locFromMatchingFileIterable) {
    			
    			String locname = (String)entry.getKey();

    			// The lookup is exact, so a disk key that differs from the upper-cased file key
    			// counts as missing.
    			if (! LocatorListManager.containsConfigurationItem(locname)) {

    				missingLocator += locname + "\n";    	               
    				Rvlog.logger.error("Erreur : le locator '" + locname + "' défini dans le fichier n'existe pas sur disque !");
    			}
    		}    	
    	
    	// itération dans le sens inverse (locators sur disque qui n'existent pas dans le fichier)
    	Set<Entry<Object, Object>> 	locListIterable = LocatorListManager.getiterableSet();
    	// Second direction: locators on disk that have no line in the match file.
    	for (Map.Entry<Object, Object> entry : locListIterable) {
    		
			String  locname = (String)entry.getKey();

			if (! matchingFile.containsConfigurationItem(locname)) {
				
				missingLocatorMatch += locname + "\n";               
				Rvlog.logger.error("Erreur : le nom du locator '" + locname + "' n'existe pas dans le fichier !");
			}
		}    	
		
		// The label turns green only when both lists are empty; for example, 12 names present on
		// both sides gives "complete match on 12 locators".
		if (missingLocator.equals("") && missingLocatorMatch.equals("")) {
	    	
	    	lb_matchingResults.setText("correspondance complète sur " + locFromMatchingFileIterable.size() + " locators");
	    	lb_matchingResults.setForeground(RvComponentsFB.greenColor);
	    	lb_matchingResults.setFont(new Font("Tahoma", Font.BOLD, 12));
	     }
		else {
	    	String message = "";
	
			if (! missingLocator.equals("") )
				message += "Locator définis dans le fichier non trouvés sur disque : \n" + missingLocator  + "\n\n";  
			
			if ( ! missingLocatorMatch.equals("") )
				message += "Locator sur disque non définis dans le fichier : \n" + missingLocatorMatch + "\n\n";
			
			JOptionPane.showMessageDialog(mainFrame, message, "Avertissement sur les correspondances de locator", JOptionPane.WARNING_MESSAGE);
			
	    	// Shows both counts, for example 12 on disk against 10 in the file, after the dialog
	    	// lists the names.
	    	lb_matchingResults.setText("Locators sur disque: " + locListIterable.size() + " / dans fichier: " + locFromMatchingFileIterable.size());
	    	lb_matchingResults.setForeground(Color.RED);
	    	lb_matchingResults.setFont(new Font("Tahoma", Font.BOLD, 12));		
	    }
		
		// Both panels are re-enabled together here; the per-mode state is set again only by
		// updateRadioButtons.
		lb_matchingResults.setEnabled(true);
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_manualAttributes, true);
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, true);
    }
    
    /**
     * Transposes the 3x3 scanner axis matrix of one locator file: rows "X:: a b c", "Y:: d e f"
     * and "Z:: g h i" are written back as "X:: a d g", "Y:: b e h" and "Z:: c f i". The three axis
     * lines are held back, every other line is copied unchanged, and the transposed rows are
     * written once all three have been read.
     */
    private void transposeLocatorMatrix(File  infile) {
    	
    	try {
    		
            if (! infile.exists()) 
                    return;
            
            // The output goes to a sibling file with the extension replaced by .tmp, for example
            // dir/st01.loc becomes dir/st01.tmp.
            String  tempfname = FilenameUtils.removeExtension(infile.toString()) + ".tmp";
            File    tempfile = new File(tempfname);

            try ( FileInputStream fis = new FileInputStream(infile)) {
                        
            	Reader theReader = new InputStreamReader(fis);    
            	String     locatorname = FilenameUtils.getName(infile.toString());
            	             
                BufferedReader      bufferedReader    = new BufferedReader(theReader);    
                PrintWriter         outLocator        = new PrintWriter(new BufferedWriter(new FileWriter(tempfname, false)));
            	
                String  line = null;            
         	    // Empty strings mark rows that have not been read yet.
         	    String             m00 = "",  m10 = "",  m20 = "",  m01 = "",  m11 = "",  m21 = "",  m02 = "",  m12 = "",  m22 = ""; 
         	                           
                while ((line = bufferedReader.readLine()) != null) {
                    	
                    // A line such as "SCANNER AXIS X:: 1 0 0" splits into the tag and its data;
                    // matching on the tag is case-insensitive but needs the exact text before
                    // "::".
                    String[]  tmpSplit = line.split("::");

                    // Lines without "::", or with nothing after it, are copied unchanged by the
                    // else branch.
                    if (tmpSplit.length > 1) {
                                
                        String  tag   = tmpSplit[0];
                        String  dataStr = tmpSplit[1];
                        
                        switch(tag.toLowerCase()) {
                         
                            case "scanner axis x":
                            
	                            // Values must be separated by single spaces; a line with fewer
	                            // than three values throws, and the exception is caught below
	                            // before the original file is replaced.
	                            String[]  tmpSplit2 = dataStr.trim().split(" ");
	                            m00	   = tmpSplit2[0].trim();
	        					m01    = tmpSplit2[1].trim();
	                            m02	   = tmpSplit2[2].trim();
	        					break;
	
                            case "scanner axis y":
                                
	                            tmpSplit2 = dataStr.trim().split(" ");
	                            m10	   = tmpSplit2[0].trim();
	        					m11    = tmpSplit2[1].trim();
	                            m12	   = tmpSplit2[2].trim();
	        					break;

                            case "scanner axis z":
                                
	                            tmpSplit2 = dataStr.trim().split(" ");
	                            m20	   = tmpSplit2[0].trim();
	        					m21    = tmpSplit2[1].trim();
	                            m22	   = tmpSplit2[2].trim();
	        					break;
	
                            // Every tag other than the three axes is copied to the output in its
                            // original position.
                            default:
	                            outLocator.println(line);
	                    }
                        // The check runs after each tagged line, so the transposed block is
                        // written right after the last of the three axis lines.
                        if ( ! m00.equals("") && ! m10.equals("") && ! m20.equals("") ) {                        								

                            outLocator.println("SCANNER AXIS X:: " + m00 + " " + m10 + " " + m20);
                            outLocator.println("SCANNER AXIS Y:: " + m01 + " " + m11 + " " + m21);
                            outLocator.println("SCANNER AXIS Z:: " + m02 + " " + m12 + " " + m22);
                            // Clearing only m00 stops the block from being written again until
                            // another X axis line arrives.
                            m00 = ""; // la matrice transposée a été écrite
                            
                        }    

                	}
                    else
                    	outLocator.println(line);
                }
                
                bufferedReader.close();
                outLocator.close();
             
			    // on sauvegarde le fichier locator original et on le remplace par celui nouvellement mis à jour
	            String  fname = FilenameUtils.removeExtension(infile.toString());
	            // An existing .bak is deleted, then the original is renamed to .bak and the
	            // temporary file takes the original name; for example st01.loc is kept as
	            // st01.bak.
	            String  savedFileName = fname + ".bak";            
	            File    savedFile = new File(savedFileName);
	        
	            // Deleting first lets the rename to .bak take the name, since an existing target
	            // name can make renameTo fail.
	            if (savedFile.exists())
	                savedFile.delete();

	            infile.renameTo(savedFile);
	            tempfile.renameTo(infile);
	            
	        } catch (IOException ex) {
	            Rvlog.logger.debug(Rvlog.toString(ex));
	        }
	        catch (Exception ex) {
	            // Other exceptions, such as short axis lines, are logged only in the development
	            // environment and leave the original file in place.
	            if (RvDebug.isDevelopmentEnvironment()) {
            	    Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator " + infile.toString());
            	    Rvlog.logger.error(Rvlog.toString(ex));
	            } 
	        }   
        } catch (Throwable t) {
            throw t;
        }
    }

    
	// Fonction abrégée :
	private float getFloat(String s) {
	
		// Trims the text and passes 0 as the second argument to RvUtilParsing.string2Number before
		// converting to float.
		return RvUtilParsing.string2Number(s.trim(), 0).floatValue();
	}
    
    /**
     * Applies the frame change described in the frame-change button's tooltip to one locator file
     * and returns true only when the rewritten file replaced the original. Position and axis lines
     * are held back, other lines are copied in place, and the new block is written once all four
     * have been seen. The same .tmp and .bak steps as transposeLocatorMatrix replace the file.
     */
    private boolean transformationRepereEDF(File  infile) {
    	
    	try {
    		
            if (! infile.exists()) 
                    return false;
            
    		boolean  appliedmodification = false;
            
            String  tempfname = FilenameUtils.removeExtension(infile.toString()) + ".tmp";
            File    tempfile = new File(tempfname);

            try ( FileInputStream fis = new FileInputStream(infile)) {
                        
            	Reader theReader = new InputStreamReader(fis);    
            	String         locatorname = FilenameUtils.getName(infile.toString());
            	             
                BufferedReader      bufferedReader    = new BufferedReader(theReader);    
                PrintWriter         outLocator        = new PrintWriter(new BufferedWriter(new FileWriter(tempfname, false)));
            	
                String  line = null;        

         	    // The boolean flags below decide when the block is written; these starting values
         	    // are only placeholders.
         	    float x0 = Float.MIN_VALUE, y0 = 0.0f, z0 = 0.0f;
         	    float xout = Float.MIN_VALUE, yout = 0.0f, zout = 0.0f;
         	    float m00 = Float.MIN_VALUE, m01 = 0.0f, m02 = 0.0f, m10 = Float.MIN_VALUE, m11 = 0.0f, m12 = 0.0f, m20 = Float.MIN_VALUE, m21 = 0.0f, m22 = 0.0f; 
                         	    
         	    // Each flag turns true when its line has been parsed; all four are needed before
         	    // anything is written.
         	    boolean position = false, axisX = false, axisY = false, axisZ = false;
         	    
                while ((line = bufferedReader.readLine()) != null) {
                    	
                    String[]  tmpSplit = line.split("::");

                    if (tmpSplit.length > 1) {
                                
                        String  tag   = tmpSplit[0];
                        String  dataStr = tmpSplit[1];
                        
                        switch(tag.toLowerCase()) {
                         
                            case "scanner position":
			                    
                                String[]  tmpSplit2 = dataStr.trim().split("\\s+");
	                            // A position or axis line with fewer than three space-separated
	                            // values throws here, and the generic catch returns false before
	                            // the original is replaced. Several spaces between values count
	                            // as a single separator.
	                            x0	   = getFloat(tmpSplit2[0]);
	        					y0    = getFloat(tmpSplit2[1]);
	        					z0	   = getFloat(tmpSplit2[2]);
	        					position = true;
	        					break;
	
                            case "scanner axis x":
                            
	                            tmpSplit2 = dataStr.trim().split("\\s+");
	                            m00	   = getFloat(tmpSplit2[0]);
	        					m01    = getFloat(tmpSplit2[1]);
	                            m02	   = getFloat(tmpSplit2[2]);
	        					axisX = true;
	        					break;
	
                            case "scanner axis y":
                                
	                            tmpSplit2 = dataStr.trim().split("\\s+");
	                            m10	   = getFloat(tmpSplit2[0]);
	        					m11    = getFloat(tmpSplit2[1]);
	                            m12	   = getFloat(tmpSplit2[2]);
	        					axisY = true;
	        					break;

                            case "scanner axis z":
                                
	                            tmpSplit2 = dataStr.trim().split("\\s+");
	                            m20	   = getFloat(tmpSplit2[0]);
	        					m21    = getFloat(tmpSplit2[1]);
	                            m22	   = getFloat(tmpSplit2[2]);
	        					axisZ = true;
	        					break;
	
                            default:
	                            outLocator.println(line);
	                    }
                        // appliedmodification ensures the block is written only once per file,
                        // even if the tags appear again later.
                        if (! appliedmodification && position && axisX && axisY && axisZ) {                        								

        		            // New position: X = Y, Y = -X + 200, Z = Z; for example a position of
        		            // 10 20 5 becomes 20.0 190.0 5.0.
        		            xout =  y0;
        		            yout = -x0 + 200;
        		            zout =  z0;

        		            outLocator.println("SCANNER POSITION:: " + xout + " " + yout + " " + zout);

        		            // on permute les axes pour le nouveau format DIPDE
                            outLocator.println("SCANNER AXIS X:: " +  m01 + " " + -m00 + " " + m02);
                            // Each axis line is rewritten as X' = second value, Y' = minus the
                            // first value, Z' = third value, except that the Z axis line gets the
                            // sign change on its first value instead: "1 0 0" on the X line
                            // becomes "0.0 -1.0 0.0", and "0 0 1" on the Z line becomes "-0.0 0.0
                            // 1.0".
                            outLocator.println("SCANNER AXIS Y:: " +  m11 + " " + -m10 + " " + m12);
                            outLocator.println("SCANNER AXIS Z:: " + -m20 + " " +  m21 + " " + m22);
                            
                            appliedmodification = true;
                            
                        }    

                	}
                    else
                    	outLocator.println(line);
                }
                
                // A file lacking any of the four lines is still replaced, with the held-back lines
                // left out, and false is returned.
                if (! appliedmodification) { 
                	Rvlog.logger.error("Locator was not modified: " + infile.toString());
                }
                
                bufferedReader.close();
                outLocator.close();
             
			    // on sauvegarde le fichier locator original et on le remplace par celui nouvellement mis à jour
	            String  fname = FilenameUtils.removeExtension(infile.toString());
	            String  savedFileName = fname + ".bak";            
	            File    savedFile = new File(savedFileName);
	        
	            if (savedFile.exists())
	                savedFile.delete();

	            infile.renameTo(savedFile);
	            tempfile.renameTo(infile);
	            
                // The result reports whether the block was written, not whether the renames
                // succeeded.
                return appliedmodification;
	            
	        } catch (IOException ex) {
	            Rvlog.logger.debug(Rvlog.toString(ex));
	            // I/O failures and parse errors both give false, which ProcessLocators lists in
	            // its warning.
	            return false;

	        } catch (Exception ex) {
	            if (RvDebug.isDevelopmentEnvironment()) {
            	    Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator " + infile.toString());
            	    Rvlog.logger.error(Rvlog.toString(ex));
            	    
	            }
	            return false;
	        }   
        } catch (Throwable t) {
            throw t;
        }
    }


    
    /**
     * Runs the selected mode over every loaded locator, counts the updates and reports failures in
     * a dialog. Matrix and frame-change buttons take priority; otherwise the attribute update uses
     * either the manual fields or the per-locator line from the match file. It reads
     * locatorInfoList, so it assumes a folder has been loaded.
     */
    private void ProcessLocators(boolean withMatchingFile)
    {
		RvUtilComponent.setEnabledPropagateCheckTip(panel_manualAttributes, false);
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, false);
    	
		String          missingLocatorMatch = "";
		String	        errorsOnLocator = "";
		
		String  locAttributeName = "";
		String  locAttributeOriginValue = "";
		String  locAttributeNewValue = "";
				
		int     nbmodifications  = 0;
    	
    	RvConfigurationManager   				locatorListOnDiskManager = locatorInfoList.getLocatorListManager();

    	Set<Entry<Object, Object>> 	locListOnDiskIterable = locatorListOnDiskManager.getiterableSet();
    	
		// Every locator is counted as modified in this mode, whatever transposeLocatorMatrix did
		// with its file.
		if (rb_matrixUpdate.isSelected()) {
			
	    	for (Map.Entry<Object, Object> entry : locListOnDiskIterable) {
	    		
	    		String          			 locname                  = (String)entry.getKey();
	    		LocatorInfo              locatorInfoOnDisk        = (LocatorInfo)entry.getValue();
	    		
				locatorInfoOnDisk.getAxisRealWorld();
				File                     locFile            = locatorInfoOnDisk.getLocfile();
				// The counter is increased before the transformation, so failed files are also
				// counted; their names are collected separately.
				nbmodifications++;
				transposeLocatorMatrix(locFile);				
	    	}
		}
		else if (m_rb_ChangementRepereEDF.isSelected()) {

	    	errorsOnLocator = "";

	    	for (Map.Entry<Object, Object> entry : locListOnDiskIterable) {

	    		LocatorInfo              locatorInfoOnDisk        = (LocatorInfo)entry.getValue();
				
				File                     locFile            = locatorInfoOnDisk.getLocfile();
				
				nbmodifications++;
				
				// Files are listed by file name here, while the attribute mode lists locator keys.
				if (! transformationRepereEDF(locFile))
					errorsOnLocator += locFile.getName() + "\r\n";				
			}
		}
		else {
			
			// Manual values are read once and used for every locator; in match-file mode they are
			// replaced inside the loop for each locator.
			if (! withMatchingFile) { // s'il n'y a pas de fichier de correspondance, les paramètres sont entrés manuellement
			
				locAttributeName = cb_Attribut.getSelectedItem().toString();
				locAttributeOriginValue = cb_AttValue.getSelectedItem().toString();
				locAttributeNewValue = tf_NewValue.getText();
			}
						
			// parcours des locators présents sur disque
	    	for (Map.Entry<Object, Object> entry : locListOnDiskIterable) {
	    		
	    		String          			 locname                  = (String)entry.getKey();
	    		LocatorInfo              locatorInfoOnDisk        = (LocatorInfo)entry.getValue();
	    		
				boolean                  updateLocatorOnDisk      = false;
	
				// A disk locator without a line in the match file is skipped; the names are
				// gathered but not shown in the final dialog.
				if (withMatchingFile && ( matchingFile == null || ! matchingFile.containsConfigurationItem(locname))) {	
					
					missingLocatorMatch += locname + "\n";               
					Rvlog.logger.error("Erreur : le nom du locator '" + locname + "' n'existe pas dans le fichier !");
					continue;
				}
	
			    if (withMatchingFile) {
			    	
					RvConfigurationManager  locFromMatchingFile = (RvConfigurationManager)matchingFile.getConfigurationItem(locname);					
					locAttributeName = locFromMatchingFile.getString("ATTNAME", "").trim();
					// A line without an origin value defaults to "*", so every locator holding the
					// attribute is updated.
					locAttributeOriginValue = locFromMatchingFile.getString("ATTORIG", "*").trim();
					locAttributeNewValue = locFromMatchingFile.getString("ATTVALUE", "").trim();
			    }
				
				// on recherche la valeur existante pour savoir si elle doit être modifié avec le nouveau paramètre
	
				RvConfigurationManager locatorOnDiskMetaData = locatorInfoOnDisk.get_Metadata();
				
				// Update rule when the attribute exists: a wildcard always matches; the
				// empty-value label matches a blank value; otherwise the trimmed value must equal
				// the origin value exactly, case included.
				if (locatorOnDiskMetaData.containsConfigurationItem(locAttributeName)) {
					
					if ( locAttributeOriginValue.equals(AttributeAllValues1) || 
						 locAttributeOriginValue.equals(AttributeAllValues2) ) // "toutes les valeures"
						updateLocatorOnDisk = true;
					else {
						
					    String   ExistingAttributeValue = locatorOnDiskMetaData.getString(locAttributeName, "").trim();
					
					    // For example, origin "<Vides>" matches an attribute stored as "  " (empty
					    // after trimming), and origin "A" does not match "a".
					    if ( ExistingAttributeValue.equals("") && locAttributeOriginValue.equals(AttributeEmptyValue))
					  	     updateLocatorOnDisk = true;
					    else if ( ExistingAttributeValue.equals(locAttributeOriginValue) ) 
						     updateLocatorOnDisk = true;
					}
				}
				else {			
				
					// A locator lacking the attribute is updated only for a wildcard origin; the
					// tag is then handed to Update_Locator_Tag even though it was not present.
					if ( locAttributeOriginValue.equals(AttributeAllValues1) || 
						 locAttributeOriginValue.equals(AttributeAllValues2) ) 
						updateLocatorOnDisk = true;
				}
							
				if (updateLocatorOnDisk) {    

					nbmodifications++;
					// The name, new value and false are passed to
					// LocatorHelper.Update_Locator_Tag; a false result puts the locator's name in
					// the warning list.
					boolean  success = LocatorHelper.Update_Locator_Tag(locatorInfoOnDisk.getLocfile(), locAttributeName, locAttributeNewValue, false);
					if (! success)
						errorsOnLocator += locname + "\n";
				}
			}
		}

		// The warning lists only files or locators whose update failed, not the skipped ones.
		if (! errorsOnLocator.equals("")) {
			String  message = "Il y a eu des erreur los de la mise à jour des locators suivant: \n" + errorsOnLocator  + "\n\n";  
			JOptionPane.showMessageDialog(mainFrame, message, "Avertissement sur la mise à jour des locators", JOptionPane.WARNING_MESSAGE);
		}
		
		// The summary replaces the button label, for example "Traitement terminé. 3 modifications
		// sur les 12 locators".
		String msg =  "Traitement terminé. " + nbmodifications + " modifications sur les " + locListOnDiskIterable.size() + " locators";
		btn_launchProcess.setText(msg);
	    // The button stays disabled until a path check or mode change calls updateRadioButtons,
	    // which also restores its label.
	    btn_launchProcess.setEnabled(false);
	    btn_launchProcess.setFont(new Font("Tahoma", Font.BOLD, 12));		
		
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_manualAttributes, true);
	    RvUtilComponent.setEnabledPropagateCheckTip(panel_MatchFile, true);
    }
}
