/*
 * Holds the calibration session: the jobs read from a text file of "TAG:: data" lines, their tree
 * structure and tree-table browser, the current job and the image panel that shows it. setJobList
 * derives a status file name and can load the list; loadJobList parses the file into jobs and then
 * calls loadCalibrationJobStructure, which builds the browser on first use and afterwards only
 * swaps its model. Selecting a node leads to setJobAsCurrent, which loads, rescales and shows the
 * job's image and marker. shutdown backs up the task file, rewrites it from jobList and exits the
 * process.
 */
package cynonix;

import calibration.ImagePanelDockingFrame;
import calibration.RvCalibrationJob;
import calibration.RvCalibrationJobStructure;
import calibration.RvCalibrationJobStructureNode;
import calibration.RvImageMarker;
import calibration.RvImagePanel;
import calibration.RvImagePanelEvent;
import calibration.RvImagePanelListener;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTable;

import tuples.Points;

import util.components.treeTable.RvTreeTableCustomRenderer;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class CynoNixState implements RvImagePanelListener {

	public ArrayList<RvCalibrationJob> jobList = null;
	
	public RvImagePanel panelToFit = null;

	public RvCalibrationJobStructure jobStructure = null;

	public CynoNixJobBrowser jobBrowser = null;

	public RvCalibrationJob currentJob = null;

	public String calibrationTasksFileName = null;
	
	public String calibrationTasksStatusFileName = null;
	
	public ImagePanelDockingFrame panelToFitDF = null;
	
	/**
	 * Target display width in pixels; setJobAsCurrent scales every image up or down to it.
	 */
	private double m_maxImageWidth = 10000;


	public CynoNixState() {
		
		jobList = new ArrayList<RvCalibrationJob>();

		//--- Initialize the calibration job structure
		jobStructure = new RvCalibrationJobStructure(this);
	}
	
	public void setJobList(String calibrationTaskFN, boolean bLoad) {
		
		// -- Save the job list file name -- 
		calibrationTasksFileName = calibrationTaskFN;
		// Backslashes are turned into slashes only to find the last separator, e.g.
		// "C:\data\tasks.txt" gives pos 7, dir "C:\data\" and status name "C:\data\STATUS -
		// tasks.txt"; with no separator pos is -1 and dir is empty.
		int pos = calibrationTasksFileName.replace("\\", "/").lastIndexOf("/");
		String dir = calibrationTasksFileName.substring(0,pos + 1);
		calibrationTasksStatusFileName =  dir + "STATUS - " + calibrationTasksFileName.substring(pos + 1);
		if (bLoad)
			loadJobList(calibrationTasksFileName, false);
	}
	
	/**
	 * jobList is replaced before the file is opened, so a file that cannot be read leaves an empty
	 * list.
	 */
	public void loadJobList(String calibrationTaskFN, boolean addAbsolutepath) {
		
		//-- Empty existing job list --
		jobList = new ArrayList<RvCalibrationJob>();
		
		try {
			String absolutePath = "";
			if (addAbsolutepath) {
				File ftest = new File(calibrationTaskFN);
				absolutePath = ftest.getParent();
				absolutePath = absolutePath.replace("\\", "/") + "/";
			}

			FileReader fileReader = new FileReader(calibrationTaskFN);
		      
			BufferedReader bufferedReader = new BufferedReader(fileReader);
		        
			//--- Job that will be created ---
			RvCalibrationJob currentJob = null;
			
	        int i = 0; 
	        String line; 
			while ((line = bufferedReader.readLine()) != null) {
				// Each line has its own try, so a bad line, such as a marker before any image
				// (currentJob still null) or a non-numeric coordinate, is logged and skipped while
				// reading continues.
				try {
				
				// Lines without "::" (including the blank lines saveJobList writes) are ignored,
				// and text after a second "::" is dropped.
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length > 1) {
					
					String tag = tmpSplit[0]; 
					String dataStr = tmpSplit[1].trim();
					
					switch (tag) {
						
						// Each image line starts a new job; later marker and status lines apply to
						// the most recent job.
						case "IMAGE A CALIBRER":

							// Create a new job
							currentJob = new RvCalibrationJob();
							
							// Add the job to the job list
							jobList.add(currentJob);
							
							// Add the image to be calibrated
							currentJob.toFitImageFileName = dataStr;
							
							// Set the name of the job at the file name base name
							int pos = currentJob.toFitImageFileName.lastIndexOf("/");
							// Only "/" is treated as a separator here: "/img/scan_01.png" gives
							// the name "scan_01".
							currentJob.name = currentJob.toFitImageFileName.substring(pos+1);
							pos = currentJob.name.lastIndexOf(".");
							if (pos >= 0)
								currentJob.name = currentJob.name.substring(0, pos);

							// Ids follow the 1-based position in the file: the first job is "Job
							// 1".
							currentJob.id = "Job " + jobList.size();

							// Set the image size
							Dimension imgSize = RvUtilImage.getImageSize(currentJob.toFitImageFileName);
							currentJob.sizeImageToFit = new Points.Point2i(imgSize.width, imgSize.height);
							break;
							
						case "POSITION MARKER":
							
							// Coordinates are split on a single space: "120.5 80" gives (120.5,
							// 80).
							String[] tmpStr2 = dataStr.split(" ");
							float x = Float.parseFloat(tmpStr2[0].trim());
							float y = Float.parseFloat(tmpStr2[1].trim());
							
							// The marker is created without an image here; setJobAsCurrent only
							// makes an image-bound marker when none exists.
							currentJob.markerToFit = new RvImageMarker(null);
							currentJob.markerToFit.setPosition(new Points.Point2f(x, y));
							break;
							
							
						case "CALIBRATION STATUT":
							
							// Only "1" marks a job done; any other value leaves done unchanged.
							if (dataStr.equals("1"))
									currentJob.done = true;
							break;

					}
				}
				} catch (Exception ex) {
					Rvlog.logger.debug(Rvlog.toString(ex));
				}
			}
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			fileReader = null;
		}
		catch (Exception ex) {
			Rvlog.logger.debug(Rvlog.toString(ex));
		}
		// Runs outside the try so the browser is rebuilt even when loading failed, showing
		// whatever jobs were read.
		loadCalibrationJobStructure(jobList);
	}
	
	/**
	 * Writes the same tags loadJobList reads, so a saved file loads back; the POURCENT line has no
	 * case in the loader and is skipped there.
	 */
	public void saveJobList(String calibrationTaskFN) {
		FileWriter outFile = null;
		PrintWriter out = null;
		try {
			outFile = new FileWriter(calibrationTaskFN);
			out = new PrintWriter(outFile);
		} catch (IOException e) {
			
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		// Save data for each image	
    	if (out != null) {
			
			// Printout structure data
			for (RvCalibrationJob job : jobList) {
				
        		out.println("IMAGE A CALIBRER:: " + job.toFitImageFileName);
        		if (job.markerToFit != null && job.markerToFit.position() != null) {

            		Points.Point2f position = job.markerToFit.position();
            		String strMarkerToFit = position.x + " " + position. y;
					out.println("POSITION MARKER:: " + strMarkerToFit);
					
					//--- position of the marker (%) 
					if (job.sizeImageToFit != null)
						out.println("POSITION MARKER POURCENT:: " + position.x/job.sizeImageToFit.x);
				}
        		if (job.done)
					out.println("CALIBRATION STATUT:: 1");
        		// println adds its own line end, so each job is followed by blank lines.
        		out.println("\n");
			
			}
			out.close();
			try {
				outFile.close();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

    	}
	}
 
	public void loadCalibrationJobStructure(ArrayList<RvCalibrationJob> jobList) {

		this.jobStructure.set(jobList);

		// Headings: One for each column 
		String []headings = {"Id", "Nom", "Statut"};

		// Each heading pairs with the field name at the same index.
		String []fieldNames = {"getAttribute#id", "getAttribute#shortName", "getAttribute#status"};
		
		// Pass the information about the table content to the model
		RvTreeTableUserObjectStructure myDataTree = jobStructure.toTreeTableUserObjectStructure();
		
		RvTreeTableModel	model = new RvTreeTableModel(myDataTree,  Arrays.asList(headings), Arrays.asList(fieldNames));
	
		model.addTreeModelListener(new RvTreeTableModelListener());

		// The browser is created and registered as a structure listener only once; later calls
		// just replace its model, so the listener is not added twice.
		if (jobBrowser == null) {

			int tableRowHeight = 20;

			// Manager that will tell which icon is rendered for each existing job
			RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
			RvConfigurationManager mgr = new RvConfigurationManager();
			iconManagerMtx.setConfigurationItem("id", mgr);
			
			List<String> iconOrders = new ArrayList<String>();
			iconOrders.add("id");
			
			String nodeLabelAttributeName = "getAttribute#id";
			
			// Custom renderer that will replace the default renderer for tree node in the TreeTable
			 RvTreeTableCustomRenderer treeTableCellRenderer = new RvTreeTableCustomRenderer(
					 									null, 
														iconManagerMtx, 
														iconOrders, 
														nodeLabelAttributeName, 
														500);

			 
			// Initialize the job browser
			jobBrowser = new CynoNixJobBrowser(this, model, treeTableCellRenderer, tableRowHeight);
			
			jobBrowser.setSortable(true);
			
			// Resize columns only if necessary
			jobBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);		
		
			// Add the job browser as a listener
			jobStructure.addListener(jobBrowser);
		}
		else
			jobBrowser.setTreeTableModel(model);

		// Widths are set after both branches, so a new browser and a re-modelled one get the same
		// column sizes.
		jobBrowser.getColumnModel().getColumn(0).setPreferredWidth(80);
		jobBrowser.getColumnModel().getColumn(1).setPreferredWidth(150);
		jobBrowser.getColumnModel().getColumn(2).setPreferredWidth(100);
	}

	/**
	 * Passes true for redraw whatever bRedraw holds.
	 */
	public void setSelectedCalibrationJobStructureNode(RvCalibrationJobStructureNode node, boolean bRedraw) {
		
		// New current calibration job
		setJobAsCurrent(node.getJob(), true);
	}
	

	/**
	 * panelToFit and panelToFitDF must be set before this is called.
	 */
	public void setJobAsCurrent(RvCalibrationJob job, boolean bRedraw) {
		
			
		// Set current job
		currentJob = job;
		
		// Buffered image to fit
		BufferedImage originalbuff = null;
		BufferedImage buffToFit = null;
		
		String fName = "";
		
		try {
			
			//--- Save current job image to fit file name
			fName = job.toFitImageFileName;
			panelToFitDF.setTitleText("Image \u00e0 calibrer : " + fName);
			originalbuff = ImageIO.read(new File(fName));
			
			//--------------------------------------------------------------------------
			// 	Resize the image to the maximum width
			double ratio = originalbuff.getWidth() / m_maxImageWidth;
			int newWidth, newHeight;

			newWidth = (int) ((double)originalbuff.getWidth()/ratio);
			newHeight = (int) ((double)originalbuff.getHeight()/ratio);
			buffToFit = RvUtilImage.getResizedImage(originalbuff, newWidth, newHeight);
			
			panelToFit.setBufferedImage(buffToFit);
			
			// Check if panel has a marker to fit, if not initiate a new on with marker at the center position
			if (job.markerToFit == null) {
				// A job without a marker gets one at the centre of the resized image, e.g. (5000,
				// 3750) for 10000 by 7500.
				job.markerToFit = new RvImageMarker(buffToFit);
				
				if (buffToFit != null)
					job.markerToFit.setPosition(new Points.Point2f(buffToFit.getWidth() / 2, buffToFit.getHeight() / 2));
			}
			
			// The stored size becomes the resized size, which saveJobList later uses for the
			// marker fraction.
			if (buffToFit != null)
				job.sizeImageToFit = new Points.Point2i(buffToFit.getWidth(), buffToFit.getHeight());
			
			// Show the job marker on the panel
			panelToFit.setMarker(0, job.markerToFit, bRedraw);
		}
		catch (Exception e) {
			
			// On failure the panel is emptied and the title reports the missing file, but
			// currentJob still points to this job.
			System.out.println("MySurveyCalibrationState: FAILED loading image to fit : " + fName); 
			panelToFit.setBufferedImage(null);	
			panelToFitDF.setTitleText("Image " + fName + " introuvable !");
		}	
	}
	
	/*  
	 * RvImagePanelListener
	 */
	
	@Override 
	public void pickedPoint(RvImagePanelEvent e) {
		
		// The panel and the clicked point come from the event's configuration manager; the point
		// is only printed.
		RvConfigurationManager mgr = e.dataManager();
		RvImagePanel panel = (RvImagePanel)mgr.getConfigurationItem("PANEL");
		Points.Point2f pickedPoint = (Points.Point2f) mgr.getConfigurationItem("PICKED POINT"); 
	
		System.out.println("MySurveyCalibrationState::pickedPoint -> clicked point " + pickedPoint);
		
	}
	
	public void shutdown() {
		try {
			String savedFN = calibrationTasksFileName + "-SAVED.txt";
			try {
				// If the move fails it is only logged, and saveJobList still overwrites the
				// original file.
				Files.move(Paths.get(calibrationTasksFileName), Paths.get(savedFN), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Rvlog.logger.debug("shutdown: Unable to move file");
			}
			saveJobList(calibrationTasksFileName);
			Rvlog.release();
		} 
		finally {
			
			// The finally block ends the process even if saving throws.
			System.exit(0);
		}
	}
}
