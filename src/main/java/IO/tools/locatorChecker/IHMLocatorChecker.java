package IO.tools.locatorChecker;

import IO.tools.OpenOutputFilePopup;
import IO.tools.locatorChecker.finder.Error;
import IO.tools.locatorChecker.finder.LocatorFinder;
import IO.tools.locatorChecker.finder.LocatorWorker;
import IO.tools.locatorChecker.writer.CSVWriter;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import util.RvFileChooser;
import util.logging.Rvlog;

/**
 * A window that lets the user pick a folder of locators and a CSV output path, then runs the
 * search, the per-locator checks and the CSV writing in one pass.
 */
@SuppressWarnings("serial")
public class IHMLocatorChecker extends JFrame
{
	
	private JTextField tf_inputFolder;
	private JTextField tf_outputFile;
	private JButton btn_run;
	private RvFileChooser m_folderchooser;
	private RvFileChooser m_filechooser;
	
	private boolean lockedOutput = false;
	
	
	/** Main function, checking some data for the arguments and setting the app
	 * @param args - Optional arguments:
	 * <ul>
	 * <li>String inputPath : Path to the folder containing the <i>locators</i> folders</li>
	 * <li>String outputPath : Path to the output <i>.csv</i> file</li>
	 * </ul> */
	public static void main(String[] args)
	{
		
		// Checking args option
		String sentInputPath = "";
		String sentOutputPath = "";
		// Both arguments are optional. A missing one stays "" and the constructor skips it.
		if(args.length > 0) // At least one path
		{
			sentInputPath = args[0];
			if(args.length > 1) // At least two paths
				sentOutputPath = args[1];
		}
		
		// Creating frame
		try {
			// The look and feel is installed before the frame is built, so the new components pick
			// it up.
			setDefaultLookAndFeel();
			IHMLocatorChecker frame = new IHMLocatorChecker(sentInputPath, sentOutputPath);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		} catch (Exception e) {
			Rvlog.logger.error("Unexpected error on opening the main window");
			e.printStackTrace();
		}
	}
	
	
	/** Set the input path of the form  and allowing start
	 * @param  newInputPath - String path */
	private void setInputPath(String newInputPath)
	{
		// A trailing separator marks the path as a folder, so setOutputPath appends the default
		// file name. For example "/data" becomes "/data/", which gives the output
		// "/data/Analyse_Locators.csv". A path that does not exist is ignored without any
		// message.
		newInputPath = (newInputPath.endsWith(File.separator))?newInputPath:newInputPath.concat(File.separator);
		if(new File(newInputPath).exists())
		{
			tf_inputFolder.setText(newInputPath);
			Rvlog.logger.info("The locators folder is : ".concat(tf_inputFolder.getText()));
			// This automatic output is applied only while no output path has been chosen by hand.
			setOutputPath(tf_inputFolder.getText(), false); // Set the auto output path parameter location
			btn_run.setEnabled(true);
		}
	}
	
	/** Set the output path of the form and allowing start<br/>
	 * Manage auto and manual input (manual input blocks automatic selection)
	 * @param newOutputPath - String path
	 * @param manualOutput - tells if the input was manual (for lock)*/
	private void setOutputPath(String newOutputPath, boolean manualOutput)
	{
		// A manual choice always wins. An automatic one is dropped once lockedOutput is set.
		if(!lockedOutput || manualOutput)
		{
			// Add default filename if file chosen
			newOutputPath = (newOutputPath.endsWith(".csv"))?newOutputPath:
				(newOutputPath.endsWith(File.separator))?newOutputPath.concat("Analyse_Locators.csv"):
					newOutputPath.concat(".csv");
			
			// Examples: "a.csv" is kept as is, "dir/" becomes "dir/Analyse_Locators.csv", and
			// "report" becomes "report.csv". The ".csv" test is case-sensitive.
			tf_outputFile.setText(newOutputPath);
			Rvlog.logger.info("The CSV output file is : ".concat(tf_outputFile.getText()));
			// The lock only ever goes from false to true and is never released.
			lockedOutput = (manualOutput)?manualOutput:lockedOutput;
		}
	}
	
	/** Set the default Look&Feel of the app */
	private static void setDefaultLookAndFeel()
	{
		Properties props = new Properties();
		props.put("logoString", "");
		props.put("drawSquareButtons", "on");
		props.put("centerWindowTitle", "on");
		props.put("textAntiAliasing", "on");
		props.put("textAntiAliasingMode", "hrgb");
		props.put("windowDecoration", "off");
		props.put("dynamicLayout", "off");
		// If the look and feel fails, this is logged at debug level only and the app keeps the
		// default look.
		try {
			AluminiumLookAndFeel.setTheme(props);
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	public IHMLocatorChecker(String sentInputPath, String sentOutputPath)
	{
		
		
		/*
		 *  ###################### FRAME CREATION ###################### 
		 */	
		
		setTitle("MySurvey Locator Checker");
		// Closing the window ends the whole JVM, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 724, 184);
		JPanel cp_FullPage = new JPanel();
		cp_FullPage.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(cp_FullPage);
		
		/*
		 *  ###################### COMPONENTS CREATION ###################### 
		 */
		tf_inputFolder = new JTextField();
		tf_inputFolder.setColumns(10);
		
		JButton btn_inputFolder = new JButton("Parcourir...");
		JLabel lb_inputFolder = new JLabel("Sélectionnez le dossier de locators à analyser");
		JLabel lb_outputFile = new JLabel("Sélectionnez un fichier de sortie");
		tf_outputFile = new JTextField();
		tf_outputFile.setColumns(10);
		JButton btn_outputFile = new JButton("Parcourir...");
		btn_run = new JButton("Démarrer");
		// Stays disabled until setInputPath has accepted an existing folder.
		btn_run.setEnabled(false);
		JButton btn_cancel = new JButton("Annuler");
		
		/*
		 *  ###################### FILE CHOOSERS CREATION ###################### 
		 */
		
		// Folder chooser
		m_folderchooser = new RvFileChooser();
		m_folderchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_folderchooser.setDialogTitle("Selection du dossier à analyser");
		
		// File chooser for CSV creation
		m_filechooser = new RvFileChooser();
		m_filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_filechooser.setDialogTitle("Selection du fichier de sortie");
		FileNameExtensionFilter filterCSV = new FileNameExtensionFilter("CSV file (.csv)", "csv");
		m_filechooser.setFileFilter(filterCSV);
		// The default name offered in the output dialog.
		m_filechooser.setSelectedFile(new File("LocatorChecker_Analysis.csv"));	
		
		/*
		 *  ###################### LAYOUTING COMPONENTS ###################### 
		 */		
		cp_FullPage.setLayout(new MigLayout("", "[126.00px][6px][405px,grow][87px]", "[14px][23px][14px][23px][23px]"));
		
		// Cell constraints read "cell column row spanX spanY". Columns 0 to 2 hold the labels and
		// fields, and column 3 holds the browse buttons.
		cp_FullPage.add(lb_inputFolder, "cell 0 0 3 1,alignx left,aligny top");
		cp_FullPage.add(lb_outputFile, "cell 0 2 3 1,alignx left,aligny top");
		cp_FullPage.add(tf_inputFolder, "cell 0 1 3 1,grow");
		cp_FullPage.add(tf_outputFile, "cell 0 3 3 1,growx,aligny center");
		cp_FullPage.add(btn_inputFolder, "cell 3 1,alignx left,aligny top");
		cp_FullPage.add(btn_outputFile, "cell 3 3,alignx left,aligny top");
		cp_FullPage.add(btn_run, "cell 0 4,growx,aligny top");
		cp_FullPage.add(btn_cancel, "cell 2 4,alignx left,aligny top");
		
		/*
		 * ###################### OBSERVING FORM ###################### 
		 */
		
		// ##### ACTION LISTENERS
		
		btn_inputFolder.addActionListener(event -> browseForInputPath());
		btn_outputFile.addActionListener(event -> browseForOutputPath());
		// The analysis runs on the event thread, so the window does not respond until it ends. The
		// popup opens only after startCheckup returns.
		btn_run.addActionListener(event ->
		{
			Rvlog.logger.info("Starting analysis");
			if(new File(tf_inputFolder.getText()).exists())
				startCheckup(new File(tf_inputFolder.getText()), new File(tf_outputFile.getText()));
			Rvlog.logger.info("Analyse finie");
			
			// Call New frame
			OpenOutputFilePopup frameEnd = new OpenOutputFilePopup(new File(tf_outputFile.getText()), this);
			frameEnd.setLocationRelativeTo(this);
			frameEnd.setVisible(true);
		});
		btn_cancel.addActionListener(event ->
		{
			Rvlog.logger.info("Quitting application");
			setVisible(false);
			// The cancel button exits with status 2.
			System.exit(2);
		});
		
		
		// ##### INPUT TEXTFIELD DATA IF LAUNCHED BY COMMAND
		if(!sentInputPath.equals(""))
			setInputPath(sentInputPath);
		// An output path given on the command line counts as manual, so it locks the output
		// against the automatic one.
		if(!sentOutputPath.equals(""))
			setOutputPath(sentOutputPath, true);
		
		// ##### DRAG'n DROP FEATURE
		tf_inputFolder.setDropTarget(new DropTarget()
		{
		    public synchronized void drop(DropTargetDropEvent evt)
		    {
		        try
		        {
		            evt.acceptDrop(DnDConstants.ACTION_COPY);
		            @SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>)evt.getTransferable().getTransferData(
		                DataFlavor.javaFileListFlavor);
		            // Only the first dropped file is used.
		            setInputPath(droppedFiles.get(0).getAbsolutePath());
		            if(!tf_inputFolder.getText().equals("") && !tf_outputFile.getText().equals(""))
		            	btn_run.setEnabled(true);
		        }
		        catch (Exception ex)
		        {
		            ex.printStackTrace();
		        }
		    }
		});
		tf_outputFile.setDragEnabled(true);
		tf_outputFile.setDropTarget(new DropTarget()
		{
		    public synchronized void drop(DropTargetDropEvent evt)
		    {
		        try
		        {
		            evt.acceptDrop(DnDConstants.ACTION_COPY);
		            @SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>)evt.getTransferable().getTransferData(
		                DataFlavor.javaFileListFlavor);
		            // A dropped folder "D:\out" becomes "D:\out\" and therefore
		            // "D:\out\Analyse_Locators.csv".
		            setOutputPath(droppedFiles.get(0).isDirectory() ? droppedFiles.get(0).getAbsolutePath().concat(File.separator) : droppedFiles.get(0).getAbsolutePath(), true); // add separator to folders to allow format test
		            if(!tf_inputFolder.getText().equals("") && !tf_outputFile.getText().equals(""))
		            	btn_run.setEnabled(true);
		        }
		        catch (Exception ex)
		        {
		            ex.printStackTrace();
		        }
		    }
		});
		tf_outputFile.setDragEnabled(true);
	}

	/** Main function to start working (file finding/data processing)
	 * @param inputFolder - The folder chosen by the user
	 * @param outputFile - The location of the output CSV */
	private void startCheckup(File inputFolder, File outputFile)
	{
		// Variables
		HashMap<File, Error[]> locatorErrorList = new HashMap<>();
		
		// Launch file search
		long startTime = System.currentTimeMillis();
		ArrayList<File> locatorList = LocatorFinder.findLocatorList(inputFolder);
		Rvlog.logger.info("Found ".concat(locatorList.size()+"").concat(" locators"));
		
		// Look each locator for error
		long searchTime = System.currentTimeMillis();
		for(File locator : locatorList)
		{
			LocatorWorker locWork = new LocatorWorker(locator);
			// Each locator gets a new LocatorWorker, because a worker consumes its suffix list
			// while checking.
			locatorErrorList.put(locator, locWork.findErrors());
		}
		
		// Write results to a CSV
		long workTime = System.currentTimeMillis();
		CSVWriter writer = new CSVWriter(outputFile);
		writer.writeErrors(locatorErrorList);
			
		long endTime = System.currentTimeMillis();
		// Average time per locator (no division when no locator was found)
		long perLocator = locatorList.isEmpty() ? 0 : (endTime-startTime)/locatorList.size();
		Rvlog.logger.info("Took ".concat((endTime-startTime)+"")
				.concat("ms to complete (")
				.concat("Search time : "+(searchTime-startTime))
				.concat("ms, Error finding time : "+(workTime-searchTime))
				.concat("ms, Writing time : "+(endTime-workTime))
				.concat("ms) for ")
				.concat(locatorList.size()+"")
				.concat(" locators")
				.concat(" ("+((perLocator == 0)?"<1":(perLocator+""))+"ms per locator)"));
	}

	/** Open the file explorer to choose an input folder for the app to search in
	 * Sets the input text field to path */
	private void browseForInputPath()
	{
		int choice = m_folderchooser.showOpenDialog(this);
		// Gives focus back to the main window after the modal dialog closes.
		requestFocus();
		switch (choice)
		{
		// On choix de target (pas d'échec)
		case JFileChooser.APPROVE_OPTION:
			if(m_folderchooser.getSelectedFile() != null)
			{	
				// Print du choix
				setInputPath(m_folderchooser.getSelectedFile().getAbsolutePath());
				if(!tf_inputFolder.getText().equals("") && !tf_outputFile.getText().equals(""))
	            	btn_run.setEnabled(true);
			}
			break;
		// On annule le choix
		case JFileChooser.CANCEL_OPTION:
			Rvlog.logger.info("Folder choosing cancelled");
			break;
		// Erreur sur sélection du dossier
		case JFileChooser.ERROR_OPTION:
			Rvlog.logger.error("Error occured on folder choosing");
			break;
		}
	}
	
	/** Open the file explorer to choose an output file for the app
	 * Sets the output text field to path */
	private void browseForOutputPath()
	{
		Rvlog.logger.info("Asking output file");
		// An open dialog is used to pick the output file. The file is written later by CSVWriter.
		int choice = m_filechooser.showOpenDialog(this);
		requestFocus();
		switch (choice)
		{
		// On choix l'output (pas d'échec)
		case JFileChooser.APPROVE_OPTION:
			if(m_filechooser.getSelectedFile() != null)
			{
				// Print du choix
				setOutputPath(m_filechooser.getSelectedFile().getAbsolutePath(), true);
				if(!tf_inputFolder.getText().equals("") && !tf_outputFile.getText().equals(""))
				{
	            	btn_run.setEnabled(true);
					Rvlog.logger.info("Ready to start process");
				}
			}
			break;
		// On annule le choix
		case JFileChooser.CANCEL_OPTION:
			Rvlog.logger.info("File choosing cancelled");
			break;
		// Erreur sur sélection du fichier
		case JFileChooser.ERROR_OPTION:
			Rvlog.logger.error("Error occured on file choosing");
			break;
		}
	}
}
