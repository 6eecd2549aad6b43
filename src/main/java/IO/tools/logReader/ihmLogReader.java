package IO.tools.logReader;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import util.RvFileChooser;
import util.logging.Rvlog;

/**
 * Interface used to visualize and set input and output path for log processing
 */
public class ihmLogReader extends JFrame {

	/**
	 * Initialisation of the serialVersionId (version of the class in case of serialization)
	 */
	private static final long serialVersionUID = 6799445635809230958L;

	/**
	 * Initialisation of the entire main content pane
	 */
	private JPanel contentPane;
	
	/**
	 * The text zone for the log files path
	 */
	private JTextField tf_LogPath;
	
	/**
	 * The text zone for the csv file path
	 */
	private JTextField tf_CSVPath;
	
	/**
	 * The ok button to start the process
	 */
	private JButton btn_OK;
	
	/**
	 * The file chooser object to select the input directory or file
	 */
	private RvFileChooser m_LogChooser;
	
	/**
	 * The file chooser object to select the output file
	 */
	private RvFileChooser m_CSVChooser;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components must be created and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					ihmLogReader frame = new ihmLogReader();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public ihmLogReader() {
		// Set basics attributes of the JFrame
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 233);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		// One growing column and five rows: labels on rows 0 and 2, path fields with their browse
		// buttons on rows 1 and 3, OK and Cancel on row 4.
		contentPane.setLayout(new MigLayout("", "[grow]", "[][][][][]"));
		
		// Label and input path text zone
		JLabel lbl_LogPath = new JLabel("Log file(s) path");
		contentPane.add(lbl_LogPath, "cell 0 0");
		tf_LogPath = new JTextField();
		// "flowx" lets the browse button added to the same cell sit to the right of the field.
		contentPane.add(tf_LogPath, "flowx,cell 0 1,growx");
		tf_LogPath.setColumns(10);
		JButton btn_LogPath = new JButton("Browse...");
		contentPane.add(btn_LogPath, "cell 0 1");
		
		// Label and output file path text zone
		JLabel lbl_CSVPath = new JLabel("CSV output path");
		contentPane.add(lbl_CSVPath, "cell 0 2");
		tf_CSVPath = new JTextField();
		contentPane.add(tf_CSVPath, "flowx,cell 0 3,growx");
		tf_CSVPath.setColumns(10);
		JButton btn_CSVPath = new JButton("Browse...");
		contentPane.add(btn_CSVPath, "cell 0 3");
		
		btn_OK = new JButton("OK");
		// OK stays disabled until a browse dialog has filled both paths. Typing into the fields
		// never enables it.
		btn_OK.setEnabled(false);
		contentPane.add(btn_OK, "flowx,cell 0 4,alignx right");
		
		JButton btn_Cancel = new JButton("Cancel");
		contentPane.add(btn_Cancel, "cell 0 4,alignx right");

		// Building the folder chooser
		m_LogChooser = new RvFileChooser();
		m_LogChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		m_LogChooser.setDialogTitle("Selection du dossier/fichier de log \u00e0 analyser");
		// The extension filter hides non-log files only. FileNameExtensionFilter always accepts
		// directories, so folders stay selectable.
		m_LogChooser.setFileFilter(new FileNameExtensionFilter("LOG file (.log)", "log"));
		
		
		// Building the file chooser
		m_CSVChooser = new RvFileChooser();
		m_CSVChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_CSVChooser.setDialogTitle("Selection du ficiher de sortie");
		m_CSVChooser.setFileFilter(new FileNameExtensionFilter("CSV file (.csv)", "csv"));
		// Proposed output name, timestamped to the minute.
		m_CSVChooser.setSelectedFile(new File("LogReader_"+DateFormater.getFormatedDate("yyyy-MM-dd_HH-mm")+".csv"));
		
		// Behavior of the button to browse for the log path
		btn_LogPath.addActionListener((ActionEvent ae) -> {
			browseForInputPath();
		});
		
		// Behavior of the button to browse for the CSV file
		btn_CSVPath.addActionListener((ActionEvent ae) -> {
			browseForOutputPath();
		});
		
		// Behavior of the OK button 
		btn_OK.addActionListener((ActionEvent ae) -> {
		    // Only two arguments are passed, so readLogFiles leaves the conf path null.
		    String[] args = new String[] {tf_LogPath.getText(), tf_CSVPath.getText()};
		    LogReader.readLogFiles(args);
		});
		
		// Behavior of the Cancel button
		btn_Cancel.addActionListener((ActionEvent ae) -> {
			Rvlog.logger.info("Quitting application");
			setVisible(false);
			// Exits with status 2, whereas closing the window through EXIT_ON_CLOSE exits with
			// status 0.
			System.exit(2);
		});
	}
	
	/**
	 * Contains the process of browsing for the input path.
	 * The option are applied following the return of the showOpenDialog method.
	 */
	private void browseForInputPath() {
		int result = m_LogChooser.showOpenDialog(this);
		// Gives focus back to the frame once the modal dialog returns.
		requestFocus();
		switch (result) {
			case JFileChooser.CANCEL_OPTION:
				Rvlog.logger.info("Folder choosing cancelled");
				break;
			case JFileChooser.ERROR_OPTION:
				Rvlog.logger.error("Error occured on folder choosing");
				break;
			case JFileChooser.APPROVE_OPTION:
				if (m_LogChooser.getSelectedFile() != null) {
					tf_LogPath.setText(m_LogChooser.getSelectedFile().getAbsolutePath());
					Rvlog.logger.info("Input folder choosen is "+tf_LogPath.getText());
					// Replaces any output path chosen before with a timestamped file in the parent
					// folder of the selection. For example, /logs/day1 gives
					// /logs/LogReader_<time>.csv.
					tf_CSVPath.setText(new File(m_LogChooser.getSelectedFile().getAbsoluteFile().getParentFile(), "LogReader_"+DateFormater.getFormatedDate("yyyy-MM-dd_HH-mm")+".csv").getPath());
					Rvlog.logger.info("Output file choosen is "+tf_CSVPath.getText());
					// The CSV path was just set, so in practice only the log path decides here.
					if (!tf_LogPath.getText().equals("") && !tf_CSVPath.getText().equals("")) // If both log path and csv path are set up until now
						btn_OK.setEnabled(true);
				}
				break;
			default:
				break;		
		}
	}
	
	/**
	 * Contains the process of browsing for the output path.
	 * If the extension of the chosen file is not CSV, adds it manually. 
	 * The option are applied following the return of the showOpenDialog method.
	 */
	private void browseForOutputPath() {
		Rvlog.logger.info("Asking output file");
		int result = m_CSVChooser.showOpenDialog(this);
		requestFocus();
		switch (result) {
			case JFileChooser.CANCEL_OPTION:
				Rvlog.logger.info("File choosing cancelled");
				break;
			case JFileChooser.ERROR_OPTION:
				Rvlog.logger.error("Error occured on file choosing");
				break;
			case JFileChooser.APPROVE_OPTION:
				if (m_CSVChooser.getSelectedFile() != null) {
					tf_CSVPath.setText(m_CSVChooser.getSelectedFile().getAbsolutePath());
					// The check is case-sensitive, so "out.CSV" becomes "out.CSV.csv".
					if (!tf_CSVPath.getText().endsWith(".csv")) {
						tf_CSVPath.setText(tf_CSVPath.getText()+".csv");
						Rvlog.logger.info("Output file choosen is "+tf_CSVPath.getText());
					}
					// If the output is chosen before the input, OK stays disabled until the input
					// is browsed.
					if (!tf_LogPath.getText().equals("") && !tf_CSVPath.getText().equals("")) {
						btn_OK.setEnabled(true);
						Rvlog.logger.info("Ready to start process");
					}
				}
				break;
			default:
				break;		
		}
	}
}
