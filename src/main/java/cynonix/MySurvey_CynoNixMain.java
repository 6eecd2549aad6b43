package cynonix;

import bibliothek.extension.gui.dock.theme.FlatTheme;
import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.ScreenDockStation;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.util.PropertyKey;

import calibration.ImagePanelDockingFrame;
import calibration.RvImagePanel;

import io.util.FileFinder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.RvUtilFile;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

/**
 * MySurvey_CynoNixMain is the main class. 
 */
public class MySurvey_CynoNixMain {

	/**
	 * Written into the chosen image folder and then returned as the job list to load.
	 */
	private static String imageListFileName = "Images.txt";

	public static void main(String[] args) {
		//set Look & Feel
		try 
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		Rv_Resourceloader.setresourceDir("res/");

		String calibrationTaskFN = null; 

		Path currentRelativePath = RvUtilFile.PATH_EMPTY;
		String currDir = currentRelativePath.toAbsolutePath().toString();

		File selectedFile = null;

		// Forced to empty so the list-file chooser is always shown first.
		calibrationTaskFN="";

		if(calibrationTaskFN == null || calibrationTaskFN.equals(""))
		{
			JFileChooser fc = new JFileChooser(currDir);
			fc.setDialogTitle("Sélectionnez le fichier de Liste d'images à traiter s'il existe (sinon cliquez annuler)");
			int returnVal = fc.showOpenDialog(null);
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				selectedFile = fc.getSelectedFile();
				calibrationTaskFN = selectedFile.getAbsolutePath(); 
			}
		}

		// Cancelling the list-file chooser falls back to picking an image folder.
		if(calibrationTaskFN == null || calibrationTaskFN.equals(""))
			calibrationTaskFN = selectImageFolder(currDir);

		// An empty result means the user cancelled, refused to overwrite, or writing failed; the
		// program then ends without a GUI.
		if(calibrationTaskFN != null && !calibrationTaskFN.equals(""))
		{
			File f = new File(calibrationTaskFN);
			if(!f.exists())
			{
				String msg = "Fichier " + calibrationTaskFN + " introuvable !";
				JOptionPane.showMessageDialog(null, msg, "Erreur", JOptionPane.ERROR_MESSAGE);
				return;
			}

			CynoNixState state = new CynoNixState();
			state.setJobList(calibrationTaskFN, true);
			if (state.jobList.isEmpty())
			{
				String msg = "Fichier " + calibrationTaskFN + " ne contient aucun travail !";
				JOptionPane.showMessageDialog(null, msg, "Erreur", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//Schedule a job for the event-dispatching thread:
			//creating and showing this application's GUI.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createAndShowGUI(state);
				}
			});
		}
	}

	
	/**
	 * @param currDir
	 */
	private static String selectImageFolder(String currDir) {
		// Returns the path of the written list file, or "" if the dialog was cancelled, replacing
		// an existing list was refused, or writing failed.
		String imageListFile = "";

		//Create a file chooser to select Image Folder 
		//and create a text file listing all the images file name to be calibrated.		
		File selectedFolder = null;
		boolean CanceledDialog = false;

		JFileChooser filechooserDialog = new JFileChooser(currDir);
		filechooserDialog.setDialogTitle("Sélectionnez le dossier contenant les images");
		filechooserDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		filechooserDialog.setAcceptAllFileFilterUsed(false);
		filechooserDialog.setDialogType(JFileChooser.OPEN_DIALOG);

		while(!CanceledDialog && selectedFolder==null) {
			//On met une boucle while pour ne pas quitter si l'utilisateur a simplement lancé un dossier vide
			int returnVal = filechooserDialog.showOpenDialog(null);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFolder=filechooserDialog.getSelectedFile();
			}
			else {
				CanceledDialog = true;
			}
		}

		if(selectedFolder != null) {			
			// create a "fileFinder" object
			Path searchPath = Paths.get(selectedFolder.getAbsolutePath());
			FileFinder finder = new FileFinder("*.jpg");

			try {
				//search file with filterfile pattern (see *.jpg just above) in the folder path
				//and its sub-folder !
				Files.walkFileTree(searchPath, finder);
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

			//Once the search is finished, results are present in filenamelist of finder.
			//if search has been done without problem, continue
			finder.done();
			int result = JOptionPane.YES_OPTION;
			if(finder.filenamelist != null)
			{	
				try {
					//write filenamelist in a text file
					imageListFile = selectedFolder + File.separator + imageListFileName;
					
					File tfile = new File(imageListFile);

					if(tfile.exists()) {
						// OK_OPTION and YES_OPTION are both 0, so the YES_OPTION tests below also
						// mean OK. An existing list is renamed to "<name>.Backup" before being
						// replaced.
						result = JOptionPane.showConfirmDialog(null,
								"Attention, le fichier listant les images existe déjà ! \nIl contient peut-être déjà des informations de calage ? \nConfirmez-vous le remplacement du fichier ?",
								"Avertissement", JOptionPane.OK_CANCEL_OPTION);
						if(result == JOptionPane.YES_OPTION){
							File nfile = new File(imageListFile + ".Backup");
							tfile.renameTo(nfile);
						}
					}

					if(result == JOptionPane.YES_OPTION){
						FileWriter outFile = new FileWriter(imageListFile);
						PrintWriter outFileprinter = new PrintWriter(outFile);

						// Each line is "IMAGE A CALIBRER::" followed by a found file name, one
						// line per .jpg found.
						String sep = "::";

						for(String filename: finder.filenamelist) {
							outFileprinter.println("IMAGE A CALIBRER"+sep+filename);
						}

						outFileprinter.close();
						return imageListFile;
					}

				} catch (IOException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		}

		return imageListFile;
	}

	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event-dispatching thread.
	 */
	private static void createAndShowGUI(final CynoNixState state) {
		//Turn off the core warning of the docking framework.
		// DockingFrames 1.1.1, the version served, shows no core warning and has no DockController.disableCoreWarning().

		//create custom frame
		CynoNixTopFrame mainFrame = new CynoNixTopFrame(state, "IMAGE NORTH DIRECTION SETTING");

		//center mainFrame on the screen
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();

		// For example, on a 1920x1080 screen: fw=1536, fh=972, fx=192, fy=54. These bounds are
		// replaced further down.
		int fw = (int) Math.round(screenSize.width*0.8);
		int fh = (int) Math.round(screenSize.height*0.9);
		int fx = (screenSize.width - fw)/2;
		int fy = (screenSize.height - fh)/2;
		mainFrame.setBounds(fx, fy, fw, fh);
		mainFrame.setLocation(fx, fy);

		// Create a controller for docking, the frontend
		// is used to show buttons representing the docked elements.
		DockFrontend mainfrontend = new DockFrontend(mainFrame);


		// Install a theme	
		mainfrontend.getController().setTheme(new FlatTheme());

		mainfrontend.setShowHideAction( true );

		// Create the screen dock station, so that docking
		// elements can be dropped onto the screen.
		ScreenDockStation screen = new ScreenDockStation( mainfrontend.getOwner() );

		// Set the title used for dock stations.
		mainfrontend.getController().getProperties().set( PropertyKey.DOCK_STATION_TITLE, "Fenêtres empilées" );

		//ADD THE JOB LIST DOCK FRAME
		CynoNixJobViewDockingFrame jobView = new CynoNixJobViewDockingFrame(new bibliothek.util.Path( "groupbrowser" ), null, state);
		jobView.setView(state.jobBrowser);
		mainfrontend.addDockable("jobbrowser", jobView);
		mainfrontend.setHideable( jobView, false );

		//ADD THE IMAGE TO FIT DOCK FRAME
		ImagePanelDockingFrame panelToFitDF = new ImagePanelDockingFrame(new bibliothek.util.Path( "panelToFit" ), null);
		mainfrontend.addDockable("panelToFit", panelToFitDF);
		mainfrontend.setHideable( panelToFitDF, false );
		//ajoute la possibilité de valider que l'image est bien calée
		mainfrontend.getController().addActionGuard(new ImagePanelDockingFrameCynoNixValidateAction(panelToFitDF, state));
		//sera notifié à chaque changement de job
		state.jobStructure.addListener(panelToFitDF);


		// "TO FIT" is the type the validate action's react() checks for.
		RvImagePanel panelToFit = new RvImagePanel(null, "IMAGE A CALIBRER", "TO FIT");
		panelToFit.addListener(state);
		panelToFit.setPreferredSize(new Dimension(800, 400)); 
		panelToFitDF.setView(panelToFit);

		//GET THE MAX DISPLAY WIDTH AND HEIGHT
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();

		// For example, on 1920x1080: 1536x864 at (192, 54). The top margin is a quarter of the
		// spare height, so the frame sits above centre.
		int frameWidth = (int) (width * 0.8);
		int frameHeight = (int) (height * 0.8);
		int xmargin = (width - frameWidth) / 2;
		int ymargin = (height - frameHeight) / 4;

		mainFrame.setBounds(xmargin,ymargin, frameWidth, frameHeight);

		// Now comes a bit of deeper interaction: Create two different
		// dock stations and place them around the children of the
		// frontend.
		SplitDockGrid LeftAreaDockGrid = new SplitDockGrid();
		SplitDockGrid centerAreaDockGrid = new SplitDockGrid();

		LeftAreaDockGrid.addDockable( 0, 0, 1, 3, jobView );

		centerAreaDockGrid.addDockable( 0, 0, 1, 1, panelToFitDF );

		SplitDockStation mainDockStation = new SplitDockStation();
		mainfrontend.addRoot("split", mainDockStation);
		mainDockStation.dropTree(centerAreaDockGrid.toTree());

		SplitDockStation leftDockStation = new SplitDockStation();
		leftDockStation.setSideSnapSize(50);
		leftDockStation.dropTree(LeftAreaDockGrid.toTree());

		mainfrontend.addRoot("list", leftDockStation);

		mainfrontend.addRoot("screen", screen);
		screen.setShowing(true);

		//use a JSplitPane to hold both dock stations
		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, leftDockStation, mainDockStation );     
		splitPane.setOneTouchExpandable(true);
		splitPane.setContinuousLayout(true);
		// Weight 0 gives all extra width to the image side; the job list starts 350 px wide.
		splitPane.setResizeWeight(0);
		splitPane.setDividerLocation(350);   

		mainFrame.getContentPane().add(splitPane, BorderLayout.CENTER);

		mainFrame.setFocusable(true);
		mainFrame.setFocusTraversalKeysEnabled(true);


		//enable the gui to be feed by the state
		state.panelToFit = panelToFit;
		state.panelToFitDF = panelToFitDF;

		//set the current job as the first one in the list of jobs
		//without notifying the views.
		state.setJobAsCurrent(state.jobList.get(0), false);

		//Display the window.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainFrame.setVisible(true);
				mainFrame.toFront();
			}
		});

	}

}
