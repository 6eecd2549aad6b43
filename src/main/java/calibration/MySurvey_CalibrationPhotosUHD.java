/*
 * Starts the calibration tool for UHD photos. `main` queues the constructor on the Swing event
 * thread. The constructor sets up logging next to the code location, asks for the scan/photo
 * correspondence file and the path type, and loads its jobs into a CalibrationState. If any jobs
 * are found, it queues `createAndShowGUI`, which builds a DockingFrames layout with the job
 * browser on the left and the reference and to-fit image panels stacked on the right. That method
 * then wires listeners between the state, job structure and panels, selects the first job, shows
 * the window and finally creates the KeyEventManager, which needs the action fields and
 * `m_calibrationState` assigned first.
 */
package calibration;

import bibliothek.extension.gui.dock.theme.FlatTheme;
import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.ScreenDockStation;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.util.PropertyKey;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import util.RvUtilFile;
import util.logging.Rvlog;

public class MySurvey_CalibrationPhotosUHD { 
	/**
	 * Cleared when the user answers yes to the absolute-paths question; passed to the job loader.
	 */
	private boolean bpathAreRelativ = true;	
	/**
	 * Only handed to the save action; nothing here changes it.
	 */
	private boolean bApplyFullMatrixOnUHD = true;
	//MySurvey_CalibrationPhotosUHD  --> ouvre les fichiers pour calibrer UHD
    public  ImagePanelDockingFrameSaveAction  m_imagePanelDockingFrameSaveAction;

	public  CalibrationJobViewDockingFrameMatrixAction  m_CalibrationJobViewDockingFrameMatrixAction;

    private JFrame m_mainWindow;
	/**
	 * Stays null until `createAndShowGUI` has run; the key handler reads it.
	 */
	public CalibrationState m_calibrationState=null;

	public static void main(String[] args)
	{
		// The constructor shows dialogs and builds Swing components, so it runs on the event
		// thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try
				{
					new MySurvey_CalibrationPhotosUHD();
				}
				catch(Exception e)
				{
					// Any failure while starting is only logged at debug level and no window
					// appears.
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	public MySurvey_CalibrationPhotosUHD()
	{
		File tmpfile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
		String applicationPath_fromProperties = tmpfile.getAbsolutePath();
		// The code-source path is URL-encoded, so spaces arrive as %20 and are restored here.
		applicationPath_fromProperties=applicationPath_fromProperties.replace("%20", " ");
		
		// Drops the last path element, e.g. /opt/app/tool.jar gives /opt/app and logs go to
		// /opt/app/log.
		applicationPath_fromProperties=applicationPath_fromProperties.substring(0,applicationPath_fromProperties.lastIndexOf(File.separator));			
		Path logpath=Paths.get(applicationPath_fromProperties).resolve("log");
		Rvlog.initialize(logpath);		
		
		
		try
		{
			// On failure the default look and feel is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		String calibrationTaskFN=null;
		
        Path currentRelativePath=RvUtilFile.PATH_EMPTY;
        
		String currDir=currentRelativePath.toAbsolutePath().toString();
		JFileChooser fc = new JFileChooser(currDir);
		fc.setDialogTitle("Sélectionnez le fichier de correspondance Scans / Photos UHD");
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = fc.getSelectedFile();
			calibrationTaskFN = selectedFile.getAbsolutePath();
		}
		
		// Cancelling the chooser leaves the name null and the constructor ends without a window.
		if(calibrationTaskFN ==null)
		{
			return;				
		}
        
		File f=new File(calibrationTaskFN);
		if(f.exists()) 
		{
			// Answering yes means the paths in the file are absolute, so the relative flag is
			// cleared.
			if(JOptionPane.showConfirmDialog(null, "Les chemins sont-ils à considérer comme absolus ?",
					"Type de chemins", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)	
			{
				bpathAreRelativ=false;
			}
			CalibrationState state = new CalibrationState(); 
			state.setJobList(calibrationTaskFN, true,bpathAreRelativ);
			// A file with no jobs is rejected here, which lets `createAndShowGUI` take the first
			// job without a check.
			if(state.jobList.isEmpty())
			{
				String msg="Fichier "+calibrationTaskFN +" ne contient aucun travail !";
				JOptionPane.showMessageDialog(null, msg, "Erreur", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			  // Queued behind the running constructor, so the GUI is built after the constructor
			  // returns.
			  SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
				        createAndShowGUI(state);
				    }
				  });
		}
		else
		{
				String msg="Fichier "+calibrationTaskFN +" introuvable !";
				JOptionPane.showMessageDialog(null, msg, "Erreur", JOptionPane.ERROR_MESSAGE);
		}

	}
	

	private void createAndShowGUI(CalibrationState state) 
	{
	   // DockingFrames 1.1.1, the version served, shows no core warning and has no DockController.disableCoreWarning().
	  
	  m_mainWindow = new JFrame("IMAGE CALIBRATION");
	  // Closing the main window ends the JVM.
	  m_mainWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	  
	  Toolkit toolkit = Toolkit.getDefaultToolkit();
	    Dimension screenSize = toolkit.getScreenSize();
		    
		    
	    int fw=(int ) Math.round(screenSize.width*0.8);
	    int fh=(int ) Math.round(screenSize.height*0.9);
	    
	    // Centres an 80%x90% frame, e.g. a 1920x1080 screen gives x=192 and y=54.
	    int fx=(screenSize.width-fw)/2;
	    int fy=(screenSize.height-fh)/2;
	    
	    
	    m_mainWindow.setBounds(fx,fy,822,513);
	    m_mainWindow.setLocation(fx, fy);
	    
	    
	    // The frontend owns the dockables and root stations of this window.
	    DockFrontend mainfrontend = new DockFrontend( m_mainWindow );
	    mainfrontend.getController().setTheme(new FlatTheme());
	    
	    mainfrontend.setShowHideAction(true);
	    
	    // Hosts dockables that are dragged out as separate floating windows.
	    ScreenDockStation screen = new ScreenDockStation(mainfrontend.getOwner() );
	    
	    
	    mainfrontend.getController().getProperties().set( PropertyKey.DOCK_STATION_TITLE, "Fenêtres empilées" );
	    
	    // 1. les Dockables
	    
	    CalibrationJobViewDockingFrame  jobView = new  CalibrationJobViewDockingFrame( new bibliothek.util.Path( "groupbrowser" ),null,state);
	    
	    jobView.setView(state.jobBrowser);
	    mainfrontend.addDockable( "jobbrowser", jobView );
	    // Panels that cannot be hidden keep the browser and both image views always present.
	    mainfrontend.setHideable( jobView, false );

	    m_CalibrationJobViewDockingFrameMatrixAction =new CalibrationJobViewDockingFrameMatrixAction(jobView, state);
	    // Registered as an action guard so the controller can attach the matrix action to
	    // dockables.
	    mainfrontend.getController().addActionGuard(m_CalibrationJobViewDockingFrameMatrixAction);
	   
	    ImagePanelDockingFrame panelReferenceDF =new ImagePanelDockingFrame( new bibliothek.util.Path( "panelRef" ),null);
	    mainfrontend.addDockable( "panelRef", panelReferenceDF );
	    mainfrontend.setHideable( panelReferenceDF, false );
	    
	    
	    m_imagePanelDockingFrameSaveAction=new ImagePanelDockingFrameSaveAction(panelReferenceDF,state,bApplyFullMatrixOnUHD);
	    mainfrontend.getController().addActionGuard(m_imagePanelDockingFrameSaveAction);
	    
	    // Both image frames listen to the job structure, so a new node selection (e.g. from the
	    // spacebar) reaches them.
	    state.jobStructure.addListener(panelReferenceDF);
	    
	    ImagePanelDockingFrame panelToFitDF =new ImagePanelDockingFrame( new bibliothek.util.Path( "panelToFit" ),null);
	    mainfrontend.addDockable( "panelToFit", panelToFitDF );
	    mainfrontend.setHideable( panelToFitDF, false );	    
	    state.jobStructure.addListener(panelToFitDF);
	    
		String panelReferenceTittle="IMAGE DE REFERENCE";
		String panelToFitTittle="IMAGE A CALIBRER";
		RvImagePanel panelReference=new RvImagePanel(null,panelReferenceTittle,"REFERENCE");
		// The state listens to both image panels and learns of changes made in them.
		panelReference.addListener(state);
		panelReference.setPreferredSize(new Dimension(800, 400));
		
		panelReferenceDF.setView(panelReference);
		
		
		RvImagePanel panelToFit=new RvImagePanel(null,panelToFitTittle,"TO FIT");
		panelToFit.addListener(state);
		panelToFit.setPreferredSize(new Dimension(800, 400));
		
		panelToFitDF.setView(panelToFit);

		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();	
		
		{
			int frameWidth=(int)(width*0.8);
			int frameHeight=(int)(height*0.8);
			
			int xmargin= (width-frameWidth)/2;
			// The top margin is a quarter of the free height, so the window sits above centre,
			// e.g. 1080 high gives 864 high at y=54.
			int ymargin= (height-frameHeight)/4;
			m_mainWindow.setBounds(xmargin, ymargin, frameWidth, frameHeight);
		}
		
		SplitDockGrid LeftAreaDockGrid = new SplitDockGrid();	
		SplitDockGrid centerAreaDockGrid = new SplitDockGrid();
		
		// The grid arguments are x, y, width, height: the browser spans three rows, while the two
		// image frames below are stacked in rows 0 and 1.
		LeftAreaDockGrid.addDockable( 0, 0, 1, 3, jobView );
		
		centerAreaDockGrid.addDockable( 0, 0, 1, 1, panelReferenceDF );
		
		centerAreaDockGrid.addDockable( 0, 1, 1, 1, panelToFitDF );

		SplitDockStation mainDockStation = new SplitDockStation();
		mainfrontend.addRoot( "split", mainDockStation );
		
		mainDockStation.dropTree( centerAreaDockGrid.toTree() );
	  
		 SplitDockStation leftDockStation = new SplitDockStation();	    
		 leftDockStation.setSideSnapSize(50);
		 leftDockStation.dropTree( LeftAreaDockGrid.toTree() );
		 mainfrontend.addRoot( "list", leftDockStation );
		 
		mainfrontend.addRoot( "screen", screen );
		screen.setShowing(true);

		
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,leftDockStation, mainDockStation);
		splitPane.setOneTouchExpandable(true);
		splitPane.setContinuousLayout(true);
		// A weight of 0 gives all extra width to the image side; the browser starts 350 pixels
		// wide.
		splitPane.setResizeWeight(0);
		splitPane.setDividerLocation(350);
		m_mainWindow.getContentPane().add(splitPane,BorderLayout.CENTER);
		
		{
			m_mainWindow.setFocusable(true);
			m_mainWindow.setFocusTraversalKeysEnabled(true);			
		}
		
 		state.panelReference = panelReference;
 		state.panelToFit = panelToFit;
 		state.panelReferenceDF = panelReferenceDF;
 		state.panelToFitDF = panelToFitDF;
		// The panels are attached to the state before the first job is made current. The job list
		// is never empty here, the constructor stops before the GUI task when it is.
		state.setJobAsCurrent(state.jobList.get(0), false);
		
		// Showing is queued once more, so the window appears after the rest of this method has
		// finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override			
			public void run() {
				{						
					m_mainWindow.setVisible(true);	
					m_mainWindow.toFront();

				}
			}
		});	
		
		// Assigned before the KeyEventManager exists, since the space key handler reads this
		// state.
		m_calibrationState=state;
		
		// The dispatcher stays registered with the focus manager, so this instance need not be
		// stored.
		new KeyEventManager(this);

		
	}
	
}
