/*
 * Loads a point-cloud octree from a chosen spatial-index folder and writes its points as PTS text
 * lines. The folder path comes from the text field, the browse button or a file drop. Each of
 * these routes through checkfolder and analyseFolder, which build the octree into m_octree and
 * enable the launch button only when that succeeds. execute then runs on its own thread and walks
 * the octree nodes, writing each node's point count followed by one line per record built by
 * getStringfromRec in the shared m_sb buffer. Output goes either to one file beside the folder or
 * to one file per depth level. ListIDsInOctree separately collects the record IDs of the shallow
 * nodes into the log area.
 */
package octree;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

/**
 * m_octree is null until analyseFolder builds one, and execute and ListIDsInOctree both read it
 * from there; checkIfallIsOK is the only gate that execute uses before walking it.
 */
public class ExportOctree extends JFrame
{
	// ------------------------------------------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------------------------------------------
	private static JFrame								s_mainDialog;
	/**
	 * Regular and bold fonts swapped by manageCheckBoxes so that a ticked limitation checkbox
	 * stands out.
	 */
	private static final Font							FONT_DEFAULT									= new Font("Tahoma", Font.PLAIN, 12);
	private static final Font							FONT_HIGHLIGTH									= new Font("Tahoma", Font.BOLD, 12);
	/**
	 * Idle and running labels of the launch button; analyseFolder compares the button text with
	 * TEXT_ENCOURS so that re-checking the folder during an export does not re-enable launching.
	 */
	private static final String							TEXT_AUREPOSE									= "    Exporter    ";
	private static final String							TEXT_ENCOURS									= "    Export en cours    ";
	/**
	 * Passed as the last argument of every fastDoubleInStringBuilder call in getStringfromRec.
	 */
	private static final boolean						forcedecimalifZero								= false;
	/**
	 * Column separator placed between the seven fields of each PTS line.
	 */
	private static final String							sep												= " ";

	// ------------------------------------------------------------------------------------------------------------
	// VARIABLES
	// ------------------------------------------------------------------------------------------------------------
	private RvPointCloudOctree							m_octree;

	// ------------------------------------------------------------------------------------------------------------
	// COMPONENTS
	// ------------------------------------------------------------------------------------------------------------
	private JButton										m_btnParcourir;
	private JButton										m_btnlaunchProcess;
	private JButton										m_btnQuitter;
	private JProgressBar								m_progressBar;
	private JTextField									m_tf_SpatialIndexfolder;
	private RvFileChooser								m_filechooser;
	private JPanel										m_panel_options;

	private JLabel										m_lb_SpatialFolder;
	private JPanel										m_panelProgress;
	private JLabel										m_lb_processing;
	private JPanel										m_panel_BoxLimit;
	private JCheckBox									m_cb_BoundingBoxFiltering;

	private JSpinner									m_spinner_xmin;
	private JSpinner									m_spinner_ymin;
	private JSpinner									m_spinner_zmin;
	private JSpinner									m_spinner_xmax;
	private JSpinner									m_spinner_ymax;
	private JSpinner									m_spinner_zmax;
	private JLabel										m_lb_YMaxUnit;
	private JLabel										m_lb_ZMaxUnit;
	private JPanel										m_panel_boundingBox;

	// output options
	private JPanel										m_panelOutputFormat;
	private JRadioButton								m_rb_UniquePTSFile;
	private JRadioButton								m_rb_MultiplePTSFiles;
	private JPanel										m_panelPointLimit;
	private JCheckBox									m_cb_nbPointslimit;
	private JRadioButton								m_rb_lessthan;
	private JSpinner									m_spinner_nbPointslimit;
	private JRadioButton								m_rb_morethan;
	private JRadioButton								m_rb_cellListOnly;
	private JPanel										m_panelInputFolder;
	private JPanel										m_panelLog;
	private JTextArea									m_textArea;
	private JToggleButton								m_tbtn_showLog;
	/**
	 * Window size recorded right after pack(), restored when the log toggle is released.
	 */
	private Dimension									m_defaultWindowsize;
	private JCheckBox									m_cb_CellDetail;
	private JScrollPane scrollPane;
	private JPanel m_paneltools;
	private JButton btnListIDs;

	/**
	 * Shared line buffer: getStringfromRec clears and refills this same instance for each record
	 * and returns it, so each line must be printed before the next record is formatted.
	 */
	private StringBuilder m_sb = new StringBuilder(100);

	// ------------------------------------------------------------------------------------------------------------
	// MAIN
	// ------------------------------------------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// # LOOK AND FEEL definition
		// ### 1 - configure LAF jTattoo
		Properties props = new Properties();
		props.put("logoString", "");
		props.put("drawSquareButtons", "on");
		props.put("centerWindowTitle", "on");
		props.put("textAntiAliasing", "on");
		props.put("textAntiAliasingMode", "hrgb");

		props.put("windowDecoration", "off");
		props.put("dynamicLayout", "on");

		try
		{
			// Any exception while applying the theme or installing the look and feel is only
			// logged at debug level, and the application keeps whatever look and feel Swing
			// already had.
			AluminiumLookAndFeel.setTheme(props);
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		// The frame is built on the event dispatch thread; a construction failure is logged and no
		// window appears.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					s_mainDialog = new ExportOctree();
					s_mainDialog.setVisible(true);
				}
				catch (Exception e)
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public ExportOctree()
	{
		// The frame reference used by the log toggle handler and when recording the default size.
		ExportOctree mainDialog = this;
		setIconImage(Toolkit.getDefaultToolkit().getImage(ExportOctree.class.getResource("/IO/logo.png")));
		setTitle("Export du nuage MSO (octree) au format PTS" +" - 07/10/2019");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Three rows: the folder panel across both columns, then the options and the log, then the
		// buttons; column 0 has a 500px minimum.
		getContentPane().setLayout(new MigLayout("", "[500px:n][grow]", "[:60px:60px][grow][50px:n]"));

		this.m_panelInputFolder = new JPanel();
		// Dropping anything on the folder panel puts the first dropped path into the text field
		// and immediately re-runs the folder check, which loads the octree.
		new FileDrop(m_panelInputFolder, new FileDrop.Listener()
		{
			@Override
			public void filesDropped(File[] files)
			{
				manageDroppedFile(files, m_tf_SpatialIndexfolder);
				checkfolder(m_tf_SpatialIndexfolder, m_lb_SpatialFolder);
			}

		});
		getContentPane().add(m_panelInputFolder, "cell 0 0 2 1,grow");
		m_panelInputFolder.setLayout(new MigLayout("", "[][grow][]", "[][][]"));

		JLabel lblDossierspatialIndex = new JLabel("Dossier \"SPATIAL INDEX\" du projet");
		m_panelInputFolder.add(lblDossierspatialIndex, "cell 0 0");

		m_lb_SpatialFolder = new JLabel("(aucun dossier s\u00E9lectionn\u00E9)");
		m_panelInputFolder.add(m_lb_SpatialFolder, "cell 1 0,alignx right");

		m_tf_SpatialIndexfolder = new JTextField();
		m_panelInputFolder.add(m_tf_SpatialIndexfolder, "cell 0 1 2 1,growx");
		// Every key release re-runs checkfolder, so as soon as the typed path exists the octree is
		// rebuilt from it, once per further keystroke.
		m_tf_SpatialIndexfolder.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				checkfolder(m_tf_SpatialIndexfolder, m_lb_SpatialFolder);
			}
		});
		m_tf_SpatialIndexfolder.setColumns(10);

		m_btnParcourir = new JButton("Parcourir");
		m_panelInputFolder.add(m_btnParcourir, "cell 2 1");
		// If the chooser is cancelled the text field keeps its old text, and the check still
		// re-runs on that text.
		m_btnParcourir.addActionListener(e -> {
			chooseFolder(m_tf_SpatialIndexfolder, "Selection du dossier SPATIAL INDEX");
			checkfolder(m_tf_SpatialIndexfolder, m_lb_SpatialFolder);
		});

		
		m_panel_options = new JPanel();
		getContentPane().add(m_panel_options, "cell 0 1,grow");
		m_panel_options.setLayout(new MigLayout("", "[211.00,grow]", "[][grow][][][]"));
		// Drops on the options panel are handled the same way as drops on the folder panel.
		new FileDrop(m_panel_options, new FileDrop.Listener()
		{
			@Override
			public void filesDropped(File[] files)
			{
				// handle file drop
				manageDroppedFile(files, m_tf_SpatialIndexfolder);
				checkfolder(m_tf_SpatialIndexfolder, m_lb_SpatialFolder);
			}
		});

		
		
		// ------------------------------------------------------------------------------------------------------------
		// OUTPUT TOOLS PANEL
		// ------------------------------------------------------------------------------------------------------------
		m_paneltools = new JPanel();
		m_panel_options.add(m_paneltools, "cell 0 1,grow");
		m_paneltools.setLayout(new MigLayout("", "[]", "[]"));
		
		btnListIDs = new JButton("Lister IDs pr\u00E9sents dans l'octree");
		// ListIDsInOctree does nothing while no octree is loaded.
		btnListIDs.addActionListener(e -> ListIDsInOctree());
		m_paneltools.add(btnListIDs, "cell 0 0");
		
		// ------------------------------------------------------------------------------------------------------------
		// ------------------------------------------------------------------------------------------------------------
		// OUTPUT OPTIONS PANEL
		// ------------------------------------------------------------------------------------------------------------
		// ------------------------------------------------------------------------------------------------------------
		m_panelOutputFormat = new JPanel();
		m_panelOutputFormat.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		m_panel_options.add(m_panelOutputFormat, "cell 0 2,grow");
		m_panelOutputFormat.setLayout(new MigLayout("", "[225.00][grow]", "[][][]"));
		
		m_rb_UniquePTSFile = new JRadioButton("Cr\u00E9er un seul fichier PTS");
		// execute reads only this button: when it is not selected, whichever other option is
		// chosen, the per-depth export branch runs.
		m_rb_UniquePTSFile.setSelected(true);
		
		ButtonGroup buttonGroup_PTSFile = new ButtonGroup();
		buttonGroup_PTSFile.add(m_rb_UniquePTSFile);
		m_panelOutputFormat.add(m_rb_UniquePTSFile, "cell 0 0");
		
		m_rb_cellListOnly = new JRadioButton("Uniquement la liste 'taille des celulles'");
		m_rb_cellListOnly.setEnabled(false);
		buttonGroup_PTSFile.add(m_rb_cellListOnly);
		m_panelOutputFormat.add(m_rb_cellListOnly, "cell 1 0");
		
		m_rb_MultiplePTSFiles = new JRadioButton("Cr\u00E9er un fichier PTS par noeud");
		buttonGroup_PTSFile.add(m_rb_MultiplePTSFiles);
		m_panelOutputFormat.add(m_rb_MultiplePTSFiles, "cell 0 1");
		
		m_cb_CellDetail = new JCheckBox("Lister par ID de station");
		m_cb_CellDetail.setEnabled(false);
		m_panelOutputFormat.add(m_cb_CellDetail, "cell 1 1");

		
		// ------------------------------------------------------------------------------------------------------------
		// ------------------------------------------------------------------------------------------------------------
		// RESTRICTIONS PANEL
		// ------------------------------------------------------------------------------------------------------------
		// ------------------------------------------------------------------------------------------------------------
		m_panel_BoxLimit = new JPanel();
		m_panel_options.add(m_panel_BoxLimit, "cell 0 3,grow");
		m_panel_BoxLimit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		m_panel_BoxLimit.setLayout(new MigLayout("", "[556.00,grow]", "[][][grow]"));
		
		// ------------------------------------------------------------------------------------------------------------
		// LIMITATION BY BOUNDING BOX
		// ------------------------------------------------------------------------------------------------------------
		m_cb_BoundingBoxFiltering = new JCheckBox("Limiter par boite englobante");
		// Created disabled; manageCheckBoxes enables the spinner panel only while this box is
		// ticked.
		m_cb_BoundingBoxFiltering.setEnabled(false);
		m_cb_BoundingBoxFiltering.addActionListener(event -> manageCheckBoxes(m_cb_BoundingBoxFiltering));

		m_panel_BoxLimit.add(m_cb_BoundingBoxFiltering, "flowx,cell 0 0");

		// panel containing all spinners
		m_panel_boundingBox = new JPanel();
		m_panel_boundingBox.setBorder(null);
		m_panel_BoxLimit.add(m_panel_boundingBox, "cell 0 1,grow");
		m_panel_boundingBox.setLayout(new MigLayout("", "[][:140:140][][][:140:140][][][:140:140,grow]", "[][][]"));

		JLabel lblXMin = new JLabel("X min");
		m_panel_boundingBox.add(lblXMin, "cell 0 0");

		m_spinner_xmin = new JSpinner();
		m_panel_boundingBox.add(m_spinner_xmin, "flowx,cell 1 0,growx");
		m_spinner_xmin.setMinimumSize(new Dimension(50, 20));

		JLabel lblM = new JLabel("m.");
		m_panel_boundingBox.add(lblM, "cell 1 0");

		JLabel lblYMin = new JLabel("Y min");
		m_panel_boundingBox.add(lblYMin, "cell 3 0");

		m_spinner_ymin = new JSpinner();
		m_spinner_ymin.setMinimumSize(new Dimension(50, 20));
		m_panel_boundingBox.add(m_spinner_ymin, "flowx,cell 4 0,growx");

		JLabel lblYMinUnit = new JLabel("m.");
		m_panel_boundingBox.add(lblYMinUnit, "cell 4 0");

		JLabel lblZMin = new JLabel("Z min");
		m_panel_boundingBox.add(lblZMin, "cell 6 0");

		JLabel lblXMax = new JLabel("X max");
		m_panel_boundingBox.add(lblXMax, "cell 0 1");

		JLabel lblYMax = new JLabel("Y max");
		m_panel_boundingBox.add(lblYMax, "cell 3 1");

		m_spinner_ymax = new JSpinner();
		m_spinner_ymax.setMinimumSize(new Dimension(50, 20));
		m_panel_boundingBox.add(m_spinner_ymax, "flowx,cell 4 1,growx");

		m_lb_YMaxUnit = new JLabel("m.");
		m_panel_boundingBox.add(m_lb_YMaxUnit, "cell 4 1");

		m_spinner_xmax = new JSpinner();
		m_spinner_xmax.setMinimumSize(new Dimension(50, 20));
		m_panel_boundingBox.add(m_spinner_xmax, "flowx,cell 1 1,growx");

		JLabel lblXMaxUnit = new JLabel("m.");
		m_panel_boundingBox.add(lblXMaxUnit, "cell 1 1");

		m_spinner_zmin = new JSpinner();
		m_spinner_zmin.setMinimumSize(new Dimension(50, 20));
		m_panel_boundingBox.add(m_spinner_zmin, "flowx,cell 7 0,growx");

		JLabel lblZMinUnit = new JLabel("m.");
		m_panel_boundingBox.add(lblZMinUnit, "cell 7 0");

		JLabel lblZMax = new JLabel("Z max");
		m_panel_boundingBox.add(lblZMax, "cell 6 1");

		m_spinner_zmax = new JSpinner();
		m_spinner_zmax.setMinimumSize(new Dimension(50, 20));
		m_panel_boundingBox.add(m_spinner_zmax, "flowx,cell 7 1,growx");

		m_lb_ZMaxUnit = new JLabel("m.");
		m_panel_boundingBox.add(m_lb_ZMaxUnit, "cell 7 1");

		// ------------------------------------------------------------------------------------------------------------
		// LIMITATION by NUMBER OF POINTS
		// ------------------------------------------------------------------------------------------------------------
		//### limitation By points number #######################
		m_panelPointLimit = new JPanel();
		m_panelPointLimit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		m_panel_options.add(m_panelPointLimit, "flowx,cell 0 4,growx");
		m_panelPointLimit.setLayout(new MigLayout("", "[271.00px][grow]", "[23px][][]"));

		m_cb_nbPointslimit = new JCheckBox("Exporter uniquement les celulles dont le nombre de points  est");
		m_cb_nbPointslimit.addActionListener(event -> manageCheckBoxes(m_cb_nbPointslimit));
		m_panelPointLimit.add(m_cb_nbPointslimit, "cell 0 0,aligny top");

		m_rb_lessthan = new JRadioButton("Inf\u00E9rieur \u00E0");
		m_rb_lessthan.setSelected(true);

		ButtonGroup buttonGroup_pointlimit = new ButtonGroup();
		buttonGroup_pointlimit.add(m_rb_lessthan);
		m_panelPointLimit.add(m_rb_lessthan, "flowx,cell 0 1");

		m_rb_morethan = new JRadioButton("Sup\u00E9rieur \u00E0");
		buttonGroup_pointlimit.add(m_rb_morethan);
		m_panelPointLimit.add(m_rb_morethan, "cell 0 1");

		m_spinner_nbPointslimit = new JSpinner();
		// Count model starting at 2000 with a minimum of 1, no maximum and a step of 1000.
		m_spinner_nbPointslimit.setModel(new SpinnerNumberModel(new Integer(2000), new Integer(1), null, new Integer(1000)));
		m_spinner_nbPointslimit.setMinimumSize(new Dimension(50, 20));
		m_panelPointLimit.add(m_spinner_nbPointslimit, "cell 0 1,growx");

		
		// ------------------------------------------------------------------------------------------------------------
		// LOG PANEL
		// ------------------------------------------------------------------------------------------------------------
		m_panelLog = new JPanel();
		// The log spans rows 1 and 2 of column 1, which lies past the 500px first column; the
		// toggle widens the window to 800px to reveal it.
		getContentPane().add(m_panelLog, "cell 1 1 1 2,grow");
		m_panelLog.setLayout(new MigLayout("ins 0", "[4px,grow]", "[22px,grow]"));

		scrollPane = new JScrollPane();
		m_panelLog.add(scrollPane, "cell 0 0,grow");
		
		m_textArea = new JTextArea();
		scrollPane.setViewportView(m_textArea);

		
		
		// ------------------------------------------------------------------------------------------------------------
		// BOTTOM PANEL
		// ------------------------------------------------------------------------------------------------------------
		JPanel panel_buttons = new JPanel();
		getContentPane().add(panel_buttons, "cell 0 2,grow");
		panel_buttons.setLayout(new MigLayout("ins 0", "[grow][][]", "[46.00]"));

		m_btnQuitter = new JButton("Quitter");
		m_btnQuitter.addActionListener(e -> System.exit(0));

		m_btnlaunchProcess = new JButton("Ex\u00E9cuter !");
		m_btnlaunchProcess.setEnabled(false);
		// The export runs on a new thread rather than in the action handler, so the handler
		// returns at once while execute walks the octree.
		m_btnlaunchProcess.addActionListener(e -> new Thread(() -> execute()).start());

		m_panelProgress = new JPanel();
		panel_buttons.add(m_panelProgress, "flowx,cell 0 0,grow");
		m_panelProgress.setLayout(new MigLayout("ins 0", "[grow][grow]", "[][]"));

		m_lb_processing = new JLabel("New label");
		m_panelProgress.add(m_lb_processing, "flowx,cell 0 0,alignx left,aligny center");

		m_progressBar = new JProgressBar();
		m_panelProgress.add(m_progressBar, "cell 0 1 2 1,growx,aligny center");
		m_progressBar.setStringPainted(true);
		panel_buttons.add(m_btnlaunchProcess, "cell 1 0,alignx center,growy");
		panel_buttons.add(m_btnQuitter, "flowx,cell 2 0,grow");

		m_tbtn_showLog = new JToggleButton(">");
		// Selected widens the window to 800px at its current height; deselected returns to the
		// size recorded after pack().
		m_tbtn_showLog.addActionListener(event -> {
			if (m_tbtn_showLog.isSelected())
			{
				setSize(new Dimension(800, mainDialog.getHeight()));
			}
			else
			{
				setSize(m_defaultWindowsize);
			}
		});
		panel_buttons.add(m_tbtn_showLog, "cell 2 0,growy");

		// The initial call with null changes no font and only applies both limitation panels'
		// enabled state from their unticked checkboxes.
		manageCheckBoxes(null);
		// -- set default window size
		// ---------------------------------------------------------------------
		this.setMinimumSize(new Dimension(500, 450));
		pack();
		// Captured after pack() and before the log toggle is ever used, so it is the compact
		// layout size.
		this.m_defaultWindowsize = mainDialog.getSize();
		this.setLocationRelativeTo(null);
		this.setVisible(true);

		// chooseFolder relies on this chooser, which is only created here after the frame is
		// shown.
		this.m_filechooser = new RvFileChooser();

	}

	// ------------------------------------------------------------------------------------------------------------
	// MANAGE CHECKBOXES
	// ------------------------------------------------------------------------------------------------------------
	private void manageCheckBoxes(JCheckBox cbSender)
	{

		// A null sender skips the font change; the panel enabling below always runs.
		if (cbSender != null)
		{
			if (cbSender.isSelected())
			{
				cbSender.setFont(FONT_HIGHLIGTH);
			}
			else
			{
				cbSender.setFont(FONT_DEFAULT);
			}
		}
		// Each panel's children follow the state of their own checkbox, so unticking a box
		// disables every control inside its panel.
		RvUtilComponent.setEnabledPropagate(m_panel_boundingBox, m_cb_BoundingBoxFiltering.isSelected());
		RvUtilComponent.setEnabledPropagate(m_panelPointLimit, m_cb_nbPointslimit.isSelected());
		// the point-count limitation checkbox is always kept disabled
		m_cb_nbPointslimit.setEnabled(false);
	}

	// ------------------------------------------------------------------------------------------------------------
	// MANAGE DROPPED FILE
	// ------------------------------------------------------------------------------------------------------------
	private void manageDroppedFile(File[] files, JTextField tf)
	{
		// Only the first dropped file is used, and a path that does not exist leaves the text
		// field untouched.
		if ((files.length > 0))
		{

			File file = files[0];
			if (file.exists())
			{
				String filename = file.getAbsolutePath();
				tf.setText(filename);
			}

		}
	}

	// =========================================================================
	// ### File choosers ########################################################
	// -------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------------------
	// CHOISIR UN DOSSIER
	// ------------------------------------------------------------------------------------------------------------
	/**
	 * return the folder selected, or null if none was chosen
	 */
	private File chooseFolder(JTextField tf, String msg)
	{
		// --- read default path, put into the file chooser
		String folderPath = tf.getText();
		// The chooser opens at whatever path is currently typed in the field.
		File pathFile = new File(folderPath);
		m_filechooser.setCurrentDirectory(pathFile);
		m_filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_filechooser.setDialogTitle(msg);

		File choice = null;
		int result = m_filechooser.showOpenDialog(s_mainDialog);
		// Returns focus to the main frame once the dialog closes.
		s_mainDialog.requestFocus();
		switch (result)
		{
		case JFileChooser.APPROVE_OPTION:
			if (m_filechooser.getSelectedFile() != null)
			{
				// A selected entry that does not exist is replaced by its parent folder; for
				// example a typed "/data/new" that is missing becomes "/data", which is written
				// into the field and returned.
				if (m_filechooser.getSelectedFile().exists())
				{
					choice = m_filechooser.getSelectedFile();
				}
				else
				{
					File parentFile = new File(m_filechooser.getSelectedFile().getParent());
					choice = parentFile;
				}
				tf.setText(choice.getAbsolutePath());
				return choice;
			}
			break;
		case JFileChooser.CANCEL_OPTION:
			break;
		case JFileChooser.ERROR_OPTION:
			break;
		}
		// Cancel, error, or approval with no selection all end here and leave the text field
		// unchanged.
		return null;
	}

	// --------------------------------------------------------------------------------------------------------
	// check TEXTFIELD FOLDER
	// ----------------------------------------------------------------------------------------------------------
	private boolean checkfolder(JTextField tf, JLabel lb)
	{
		// --- read the path from the text field
		File pathFile = new File(tf.getText());

		// The label is set before analysis starts; a null label skips all messages.
		if (lb != null)
		{
			lb.setText("Analyse du dossier en cours...");
		}

		// Only existence is tested, so a plain file also reaches analyseFolder; true is returned
		// whenever the path exists, even if no octree is found there.
		if (pathFile.exists())
		{
			analyseFolder(tf, lb);
			return true;
		}
		else
		{
			if (lb != null)
			{
				lb.setText("dossier non valide");
			}
			return false;
		}
	}

	// --------------------------------------------------------------------------------------------------------
	// check MSO
	// ----------------------------------------------------------------------------------------------------------
	private void analyseFolder(JTextField tf, JLabel lb)
	{

		// --- read the path from the text field and load the octree
		File pathFile = new File(tf.getText());
		// Builds an octree of point-cloud nodes from the folder and replaces any previously loaded
		// one, so a failed build clears m_octree and disables execution.
		RvOctreeSerializer<RvPointCloudOctree> visLoad = new RvOctreeSerializer<RvPointCloudOctree>(RvPointCloudOctree.class, pathFile.toPath());
		this.m_octree = visLoad.buildOctreeFromFolder();


		if (checkIfallIsOK())
		{
			// Enabled unless the button still shows the running label of an export in progress.
			m_btnlaunchProcess.setEnabled(!TEXT_ENCOURS.equals(m_btnlaunchProcess.getText()));
			long nbOctreePoints = m_octree.getNbProjectPoints();
			lb.setText(new StringBuilder("le dossier contient un nuage octree  de ").append(nbOctreePoints).append(" points").toString());
			StringWriter out = new StringWriter();
			PrintWriter writer = new PrintWriter(out);

			 
			// The serializer writes its description into the string buffer; on success it replaces
			// the whole log area content.
			if (visLoad.writeInfoString(writer, 0))
			{
				m_textArea.setText(out.toString());
			}
			else
			{
				m_textArea.setText("Error inspecting octree params.");
			}

		}
		else
		{
			m_btnlaunchProcess.setEnabled(false);
			lb.setText("Le dossier s\u00E9lectionn\u00E9 ne contient pas de nuage octree (MSR/MSO).");
		}
	}

	/**
	 * The only condition checked is that an octree has been loaded.
	 */
	private boolean checkIfallIsOK()
	{
		if (this.m_octree != null)
		{
			return true;
		}else 
		{
			return false;
		}
	}

	private void execute()
	{
		String destFileExt = "pts";
		
		// Guards against launching with no octree; the warning is shown and no control is
		// disabled.
		if (!checkIfallIsOK())
		{
			JOptionPane.showMessageDialog(s_mainDialog, "Il y a un problème avec le dossier indiqué; l'action ne peut aboutir.", "erreur de dossier",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Locks the options, browse, quit and launch controls for the whole export; they are
		// re-enabled only at the end of this method.
		s_mainDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		RvUtilComponent.setEnabledPropagate(m_panel_options, false);
		m_btnParcourir.setEnabled(false);
		m_btnQuitter.setEnabled(false);

		m_btnlaunchProcess.setEnabled(false);
		m_btnlaunchProcess.setText(TEXT_ENCOURS);

		String folderPath = m_tf_SpatialIndexfolder.getText();
		// Drops one trailing separator so that output files sit beside the folder:
		// "/data/SPATIAL_INDEX/" becomes "/data/SPATIAL_INDEX" and the single file is
		// "/data/SPATIAL_INDEX.pts".
		if (folderPath.endsWith(File.separator)) folderPath = folderPath.substring(0, folderPath.length()-1);
		String logPath = folderPath;
		// Logging is redirected to a "log" location inside the index folder for this run.
		Rvlog.initialize(logPath+"/log");
		FileWriter LogFile = null;
		PrintWriter outLogFile = null;
		Date m_DateofImport = new Date();
		// Reset progressBar
		int nbSteps = 0;
		int actualStep = 0;
		m_progressBar.setValue(actualStep);
		 
		m_progressBar.revalidate();
		m_progressBar.repaint();


		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		long executionTime = c.getTimeInMillis() - now;
		long previousTime = executionTime;
		String str = "";

		String spatialIndexFolderName = folderPath;
		
		executionTime = c.getTimeInMillis() - now;
		previousTime = executionTime;

		File destinationOutputfile = null;

		boolean exportInOneFile = m_rb_UniquePTSFile.isSelected();
		
		RvPointCloudOctreeNode root = this.m_octree.getRoot();
		// Total point count of the whole tree, used only as the denominator of the progress
		// computation.
		long nbPointsInOctree = root.getNbEigenAndDescendantPoints();
		AtomicLong numPointsTotal	= new AtomicLong(nbPointsInOctree);
		// Counts the visited nodes in both branches; it is an AtomicLong because lambdas can only
		// capture effectively final locals.
		AtomicLong numNodesTotal = new AtomicLong();
		
		// ### Export unique file ##########
		if (exportInOneFile)
		{
			OutputStream bos = null;
			try
			{
				// Output path is the folder path with ".pts" appended, so an existing file of that
				// name is overwritten.
				String destFileName = spatialIndexFolderName + "."+destFileExt;
				destinationOutputfile = new File(destFileName);
				bos = new BufferedOutputStream(new FileOutputStream(destinationOutputfile));
								PrintWriter pw = new PrintWriter(bos);
				
				AtomicLong countPoints = new AtomicLong();
				
				// Each node's callback returns true.
				root.walkDescendants(n -> {
					RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
					long nbPointsInNode = node.getNbEigenPoints();
					AtomicLong numPointsInNode	= new AtomicLong(nbPointsInNode);
					
					// In single-file mode each node's block starts with the value of
					// getNbEigenPoints, followed by its record lines.
					pw.println(numPointsInNode.toString());

					for (IRvSpatialIndexingRecord rec : node)
					{
						m_sb = getStringfromRec(rec);
						pw.println(m_sb);
						
						// ### PROGRESSION #############
						long ctr = countPoints.getAndIncrement();
						
						// Progress in tenths of a percent; the bar is only set when that value is
						// a non-zero multiple of 10. For example, with 50,000 points and ctr 5,000
						// it is 100, so the bar shows 10; ctr 5,040 gives 100 (from 100.8) and
						// sets 10 again.
						int progress1000	= (int) (1000.0f * ctr / nbPointsInOctree);
						if ((progress1000 % 10 == 0) && (progress1000 != 0))
						{
							m_progressBar.setValue((int) (100.0f * ctr / nbPointsInOctree));
						}
					}
					
					pw.flush();
					// Called only after the node's records are written and flushed, so nothing
					// reads the node afterwards.
					node.unloadNodeEigenPointCloud();
					numNodesTotal.incrementAndGet();
					return true;
				});
				
				pw.close();
				bos.close();

			}
			catch (IOException e1)
			{
				Rvlog.logger.error(Rvlog.toString(e1));
			}
			finally
			{
				// Closes the stream again whether or not the try block succeeded, ignoring any
				// error from that close.
				if (bos != null)
				{
					try
					{
						bos.close();
					}
					catch (IOException e1)
					{
					}
				}
			}
		}
		else
		// ### Export with one file per depth level (nodes are appended) ##########
		{
		
			AtomicLong countPoints = new AtomicLong();
			// Depth values already written during this run; the file name below depends only on
			// depth. For example, the root at depth 0 of "/data/SI" goes to "/data/SI_depth0.pts".
			Set<Integer> depthsStarted = new HashSet<>();
			// The walk runs level by level, and like the single-file branch each callback returns
			// true.
			root.walkDescendants(RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, n -> {
					RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
					String destFileName = spatialIndexFolderName +"_depth"+node.getDepth() + "."+destFileExt;
					File destinationOutputfileDepth = new File(destFileName);

					// The file is opened once per node, in append mode after the first node of its
					// depth. All nodes of the same depth therefore pile up in one file, and a file
					// left over from an earlier run is replaced.
					try (OutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationOutputfileDepth, !depthsStarted.add(node.getDepth()))))
					{
						PrintWriter pw = new PrintWriter(bos);
							long nbPointsInNode		= node.getNbEigenPoints();
							AtomicLong numPointsInNode	= new AtomicLong(nbPointsInNode);

							// Each node's block begins with its own point count, as in the
							// single-file format.
							pw.println(numPointsInNode.toString());

							for (IRvSpatialIndexingRecord rec : node)
							{
								m_sb = getStringfromRec(rec);
								pw.println(m_sb);

								// ### PROGRESSION #############
								long ctr		= countPoints.getAndIncrement();
								// Same per-mille test as the single-file branch, sharing one
								// counter across all depth files.
								int progress1000	= (int) (1000.0f * ctr / nbPointsInOctree);
								
								if ((progress1000 % 10 == 0) && (progress1000 != 0))
								{
									m_progressBar.setValue((int) (100.0f * ctr / nbPointsInOctree));
								}
							}
				
							pw.flush();
					}
					catch (IOException e1)
					{
						// A failure opening or closing one depth file is logged and the walk
						// continues with the next node.
						Rvlog.logger.error(Rvlog.toString(e1));
					}
					// Runs even when writing this node failed, so every visited node is unloaded
					// and counted.
					node.unloadNodeEigenPointCloud();
					numNodesTotal.incrementAndGet();
					return true;
				});
		}

		

		m_progressBar.setValue(0);
		m_progressBar.repaint();

		s_mainDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// -- Indicate progression
		// -----------------------------------------------------------------
		m_progressBar.setValue(100);
		 
		m_progressBar.revalidate();
		m_progressBar.repaint();

		// -- Re-Activate buttons
		// --------------------------------------------------------------------
		m_btnParcourir.setEnabled(true);
		m_btnQuitter.setEnabled(true);

		// The launch button is re-enabled here, even when writes failed, restoring its idle label.
		m_btnlaunchProcess.setEnabled(true);
		m_btnlaunchProcess.setText(TEXT_AUREPOSE);

		RvUtilComponent.setEnabledPropagate(m_panel_options, true);

		m_progressBar.setIndeterminate(false);

	}

	/**
	 * Formats a record as a PTS line: -x z y intensity r g b
	 */
	private StringBuilder getStringfromRec(IRvSpatialIndexingRecord rec)
	{
				// Fields are read from the record: the packed colour is split into red, green and
				// blue channels, and the intensity is used as an integer.
				int argb = rec.getColor();
				int intensity = rec.getIntensityByte();
				int r = RvUtilImage.getChannel(argb, RvUtilImage.CHANNEL.RED);
				int g = RvUtilImage.getChannel(argb, RvUtilImage.CHANNEL.GREEN);
				int b = RvUtilImage.getChannel(argb, RvUtilImage.CHANNEL.BLUE);

				 // Clears the shared buffer; the returned builder is the same m_sb field, not a
				 // copy.
				 m_sb.setLength(0);
				// Axes are reordered and X is negated: x=1.5, y=2.0, z=3.0 gives the columns -1.5,
				// 3.0, 2.0, then intensity, r, g, b, each double written with the argument 5.
				RvUtil.fastDoubleInStringBuilder(-rec.getX(), 5, m_sb, forcedecimalifZero);
				m_sb.append(sep);
			     
				RvUtil.fastDoubleInStringBuilder(rec.getZ(), 5, m_sb, forcedecimalifZero);
				m_sb.append(sep);
			     
				RvUtil.fastDoubleInStringBuilder(rec.getY(), 5, m_sb, forcedecimalifZero);
				m_sb.append(sep);
				m_sb.append(intensity);
				m_sb.append(sep);
				m_sb.append(r);
				m_sb.append(sep);
				m_sb.append(g);
				m_sb.append(sep);
				m_sb.append(b);
				
				return m_sb;
	}
	
	protected void ListIDsInOctree()
	{
		
		if (m_octree != null)
		{

			// Used as a set of IDs: a key is inserted with value 1 only the first time it is seen,
			// and the value is never read.
			HashMap<Integer, Integer> locatorList_Ids=new HashMap<>();
			
			final String cr = "\r\n";
			// These header lines are appended immediately; the walk itself is queued behind them
			// on the event dispatch thread.
			m_textArea.append(new StringBuilder("--------------------------------").append(cr).toString());
			m_textArea.append(new StringBuilder("Reading locator IDs in octree...").append(cr).toString());
			
			// The walk runs on the event dispatch thread, so the window does not respond until all
			// the visited nodes have been read.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						m_octree.getRoot().walkDescendants(n -> {
							RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
							
							for (IRvSpatialIndexingRecord rec : node)
					        {
								if (!locatorList_Ids.containsKey(rec.getId()))
								{
									locatorList_Ids.put(rec.getId(), 1);
								}
					        }
							// Each node is unloaded right after its records have been scanned.
							node.unloadNodeEigenPointCloud();
							// limitation au premier niveau
							if (node.getDepth() < 2)
							{
								return true;
							}
							else
							{
								return false;
							}

						});
					}	catch (Exception e)
						{
							// An exception is logged at debug level, and the IDs gathered before
							// it are still printed below.
							Rvlog.logger.debug(Rvlog.toString(e));
						}
					
					
					// The count printed is the number of distinct IDs found in the visited nodes.
					m_textArea.append(new StringBuilder("The octree contains ").append(locatorList_Ids.size() ).append(" differents IDs : ").append(cr).toString());
					
						// HashMap iteration order is unspecified, so the IDs are printed in no
						// particular order.
						for ( Map.Entry<Integer, Integer> entry : locatorList_Ids.entrySet())
						{ 
							m_textArea.append(new StringBuilder(entry.getKey().toString()).append(cr).toString());
						}
											
					m_textArea.append(new StringBuilder("--------------------------------").append(cr).toString());

				}
			});
		}
	}
}
