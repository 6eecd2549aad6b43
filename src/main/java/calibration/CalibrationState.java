/*
 * Keeps the state of a calibration session: a list of jobs, each pairing a reference locator and
 * image with a locator and image to fit, plus the two image panels and the job browser that show
 * them. loadJobList parses the task file, then merges the status file through getJobListStatus,
 * then builds the browser tree with loadCalibrationJobStructure. Selecting a job makes it
 * currentJob, loads both images into their panels and puts a marker on each, centred by default.
 * saveJobListStatus and saveJobList write the two files back in the formats the loaders read.
 * panelReference, panelToFit and their docking frames must be assigned before any job is selected.
 */
package calibration;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import pov.RvLocator;

import tuples.Points;

import util.components.treeTable.RvTreeTableCustomRenderer;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class CalibrationState implements RvImagePanelListener
{
	/**
	 * Jobs in task-file order; each load replaces it with a fresh list.
	 */
	public ArrayList<RvCalibrationJob>    jobList = null;
	public RvImagePanel                         panelReference = null;
	public RvImagePanel                         panelToFit = null;
	public RvCalibrationJobStructure        jobStructure = null;
	public CalibrationJobBrowser            jobBrowser = null;
	/**
	 * Job shown in the panels; the save action validates whichever job this holds. The loaders
	 * also use it as a scratch variable, so after loading it is the last matched job or null.
	 */
	public RvCalibrationJob               currentJob = null;
	public String                               calibrationTasksFileName = null;
	/**
	 * Derived from the task file name by setJobList; read and written by the status methods.
	 */
	public String                               calibrationTasksStatusFileName = null;
	public ImagePanelDockingFrame  panelReferenceDF = null;
	public ImagePanelDockingFrame  panelToFitDF = null;  
		
public CalibrationState()
{
	jobList = new ArrayList<>();
	jobStructure = new RvCalibrationJobStructure(this);
}

// ---------------------------------------------------------------------------------------------------

public void setJobList(String calibrationTaskFN, boolean bLoad, boolean pathAreRelativ)
{	
	calibrationTasksFileName = calibrationTaskFN;	
	// The backslash replace is only used to find the last separator; it keeps the length, so pos
	// also indexes the original name. Example: D:\work\tasks.txt gives D:\work\STATUS - tasks.txt.
	// With no separator pos is -1 and the status name has no folder.
	int pos = calibrationTasksFileName.replace("\\", "/").lastIndexOf("/");	
	String dir = calibrationTasksFileName.substring(0,pos+1);
	calibrationTasksStatusFileName = dir + "STATUS - " +  calibrationTasksFileName.substring(pos+1);
	
	// With bLoad false only the two file names are set; pathAreRelativ becomes loadJobList's flag
	// for prefixing entries with the task file's folder.
	if(bLoad)
	   loadJobList(calibrationTasksFileName, pathAreRelativ);	
}

// ---------------------------------------------------------------------------------------------------

public void loadJobList(String calibrationTaskFN, boolean addAbsolutepath)
{
	// The new list is made before parsing, so on a read error it holds the jobs parsed before the
	// failing line.
	jobList = new ArrayList<>();
	
	try
	{
		String absolutePath = "";
		
		// Entries are then taken relative to the task file's folder; otherwise absolutePath stays
		// empty and entries are used as written.
		if(addAbsolutepath)
		{
			File ftest = new File(calibrationTaskFN);
			absolutePath = ftest.getParent();
			absolutePath = absolutePath.replace("\\", "/") + "/";
		}
		
		FileReader fileReader = new FileReader(calibrationTaskFN); 
        BufferedReader bufferedReader = new BufferedReader(fileReader);
		    
		String line;
		String [] tmpSplit;
		currentJob = null;
		
		while ((line = bufferedReader.readLine()) != null)
		{
		    // Lines are tag::value; lines without "::" and tags not handled below, such as the
		    // status line saveJobList writes, are skipped.
		    tmpSplit = line.split("::");
		    if (tmpSplit.length>1)
		    {
		    	String tag = tmpSplit[0];
		    	String            dataStr = tmpSplit[1];

		    	switch(tag)
		    	{
		    		// A LOCATOR SOURCE line opens a new job, so each job's block must start with
		    		// it; the other tags fill whichever job is open, and with none open they fail
		    		// into the error dialog. The previous job is finished by RvLocator before the
		    		// new one is created.
		    		case "LOCATOR SOURCE":
		    		    if(currentJob != null)
		    		    	RvLocator.setImagesPathForJob(currentJob);
			            currentJob = new RvCalibrationJob();
					    jobList.add(currentJob);	
		    		   	currentJob.referenceLocatorFileName = dataStr.trim();	
		    		    currentJob.referenceLocatorFileName = absolutePath + currentJob.referenceLocatorFileName;	    
		    		    File f = new File(currentJob. referenceLocatorFileName);
		    		    currentJob.referenceLocatorPath   = f.getParent();
		    		break;
		    		case "IMAGE SOURCE": 
		    			// Image names are resolved against the folder of the job's reference
		    			// locator, not the task file.
		    			String fName = currentJob.referenceLocatorPath+"/"+dataStr.trim();
		    			currentJob.referenceImageFileName = fName.replace("\\","/");	
		    		break;
	     			case "LOCATOR A CALIBRER": 
				   	    currentJob.toFitLocatorFileName = dataStr.trim();
			   	    	currentJob.toFitLocatorFileName = absolutePath + currentJob.toFitLocatorFileName;
				   	    // The job's name is the locator file name without extension, found with
				   	    // forward slashes only: a/b/site12.xml gives site12. A name with no dot
				   	    // makes substring fail, which ends in the error dialog.
				   	    int pos = currentJob.toFitLocatorFileName.lastIndexOf("/");
				   	    currentJob.name = currentJob.toFitLocatorFileName.substring(pos+1);	
				   	    pos = currentJob.name.lastIndexOf(".");
				   	    currentJob.name = currentJob.name.substring(0,pos);	  	  
				   	    // The job was already added to the list, so ids start at Job 1 and follow
				   	    // file order.
				   	    currentJob.id = "Job " + jobList.size();
				   	    {
				   	    File fl = new File(currentJob.toFitLocatorFileName);
				   	    currentJob.toFitLocatorPath   = fl.getParent();
				   	    }
			   	    break;	
				   	
			   	    case "IMAGE A CALIBRER": 
			   		    currentJob.toFitImageFileName = currentJob.toFitLocatorPath+"/"+dataStr.trim();
			   		    File ftgt = new File(currentJob.toFitImageFileName);
			   		    ftgt.exists();
			   	    break;
		    	}				
		    }		     
		}
		
		// The last job has no following LOCATOR SOURCE to finish it, so it is finished here.
		if(currentJob != null)
	    	RvLocator.setImagesPathForJob(currentJob);
		
		bufferedReader.close(); 
		bufferedReader = null;
		fileReader.close();
		fileReader = null;
	}
	catch(Exception ex)
	{
		// On failure the method returns here, so neither the status file nor the browser is
		// refreshed.
		Rvlog.logger.debug(Rvlog.toString(ex));
		
		String msg = "Une erreur s'est produite à la lecture du fichier: "+calibrationTaskFN+ "\n\n" + Rvlog.toString(ex);
		JOptionPane.showMessageDialog(null,msg,"Erreur",JOptionPane.ERROR_MESSAGE);
		return;
	}
	
	// Status is merged only once all jobs exist, since it marks jobs by matching their to-fit
	// locator paths.
	getJobListStatus(calibrationTasksStatusFileName);
    loadCalibrationJobStructure(jobList);
}

// ---------------------------------------------------------------------------------------------------

public void getJobListStatus(String calibrationTaskStatusFN)
{	
	try
	{
	    // A missing status file leaves every job not done.
	    if(!new File(calibrationTaskStatusFN).exists())
	    {
	    	Rvlog.logger.debug("error: can't find calibrationStatusFile: "+  calibrationTaskStatusFN);
		    return;
	    }
	    
		FileReader fileReader = new FileReader(calibrationTaskStatusFN); 
        BufferedReader bufferedReader = new BufferedReader(fileReader);	    
		String line;
		currentJob = null;
		
		while ((line = bufferedReader.readLine()) != null)
		{
			String toFitLocatorFileName = null;
			Points.Point2f positionMarkerRef = null;
			Points.Point2f positionMarkerToFit = null;
			
			// A line is either a bare locator path or path#xRef yRef#xFit yFit, as
			// saveJobListStatus writes it; each coordinate pair is split on a single space.
			if(line.contains("#"))
			{
				String [] tmpStr = line.split("#");
				toFitLocatorFileName = tmpStr[0].trim();
				String [] tmpStr2 = tmpStr[1].split(" ");			
				float x = Float.parseFloat(tmpStr2[0].trim());
				float y = Float.parseFloat(tmpStr2[1].trim());
				positionMarkerRef = new Points.Point2f(x,y);
				tmpStr2 = tmpStr[2].split(" ");			
				x = Float.parseFloat(tmpStr2[0].trim());
				y = Float.parseFloat(tmpStr2[1].trim());
				positionMarkerToFit = new Points.Point2f(x,y);
			}
			else
			   toFitLocatorFileName = line.trim();
			
			// Blank lines are skipped.
			if(toFitLocatorFileName.equals(""))
				continue;
			
			// paths are compared relative to the STRUCTURE folder
			toFitLocatorFileName = toFitLocatorFileName.replace("\\", "/");
			toFitLocatorFileName = toFitLocatorFileName.replace("//", "/");		
			// Keeping only what follows STRUCTURE and its separator (9 + 1 characters) lets
			// entries match even when the folders above differ: C:\data\STRUCTURE\a\b.xml becomes
			// a/b.xml. Without STRUCTURE the whole normalised path is compared.
			int idx = toFitLocatorFileName.indexOf("STRUCTURE");		
			
			if(idx>-1)
				toFitLocatorFileName = toFitLocatorFileName.substring(idx+10);
			
		    currentJob = null;
			
			// Each job's locator path gets the same normalisation and the comparison ignores case;
			// the first match wins, and lines matching no job are ignored.
			for(RvCalibrationJob job : jobList)
			{
				String testString = job.toFitLocatorFileName.replace("\\", "/");
				testString = testString.replace("//", "/");				
				idx = testString.indexOf("STRUCTURE");
				
				if(idx>-1)
					testString = testString.substring(idx+10);
				
				if(testString.equalsIgnoreCase(toFitLocatorFileName))
				{
					currentJob = job;
					break;
				}
			}
			
			if(currentJob != null)
			{
				currentJob.done = true;
				
				// Markers are rebuilt only when both positions were stored; they have no image
				// yet, and setJobAsCurrent keeps them instead of recentring.
				if(positionMarkerRef != null && positionMarkerToFit != null)
				{
					currentJob.markerReference = new RvImageMarker(null);
					currentJob.markerReference.setPosition(positionMarkerRef);	
								
					currentJob.markerToFit = new RvImageMarker(null);
					currentJob.markerToFit.setPosition(positionMarkerToFit);	
				}
			}
		}
		
		bufferedReader.close();	
		bufferedReader = null;
		fileReader.close();
		fileReader = null;	
	}
	catch(Exception ex)
	{
		Rvlog.logger.debug(Rvlog.toString(ex));
	}
}

// ---------------------------------------------------------------------------------------------------

public void saveJobListStatus(String calibrationTaskStatusFN)
{
	FileWriter outFile = null;
	PrintWriter out = null;
	
	try
	{
		// The file is rewritten from scratch; if it cannot be opened the failure is only logged
		// and nothing is written.
		outFile = new FileWriter(calibrationTaskStatusFN);
		out = new PrintWriter(outFile);
	}
	catch (IOException e)
	{
		Rvlog.logger.debug(Rvlog.toString(e));
	}
	
	if(out != null)
	{
		String strMarkerRef = null;
		String strMarkerToFit = null;
		String   jobRecord = "";
			
		for(RvCalibrationJob job : jobList)
		{
			// Only done jobs are recorded, and that is how getJobListStatus learns which jobs are
			// done.
			if(job.done)
			{	
			    jobRecord = job.toFitLocatorFileName;
				strMarkerRef = null;
				strMarkerToFit = null; 
				Points.Point2f position;				
				
				if(job.markerReference != null && job.markerReference.position() != null)
				{
					position = job.markerReference.position();					 
					strMarkerRef = position.x + " " + position.y;
				}
				
				if(job.markerToFit != null && job.markerToFit.position() != null)
				{
					position = job.markerToFit.position();
					strMarkerToFit = position.x + " " + position.y;  
				}
				
			    // Positions are appended only if both markers have one, e.g. path#512.0
			    // 384.0#2000.0 1500.0; otherwise the bare path is written.
			    if(strMarkerRef != null && strMarkerToFit != null)
			    	jobRecord += "#"+strMarkerRef+"#"+strMarkerToFit;
			    		    			    
				out.println(jobRecord);	
			}
		}
		
		out.close();
	}
}

// ---------------------------------------------------------------------------------------------------

public void saveJobList(String calibrationTaskFN)
{
	FileWriter outFile = null;
	PrintWriter out = null;
	
	try
	{
		outFile = new FileWriter(calibrationTaskFN);
		out = new PrintWriter(outFile);
	}
	catch (IOException e)
	{
		Rvlog.logger.debug(Rvlog.toString(e));
	}
	
	if(out != null)
	{		     
		for(RvCalibrationJob job : jobList)
		{
			// Writes the four tags loadJobList reads, in the order it needs; paths are written as
			// held, so after a load with the prefix flag they include the task file's folder.
			out.println("LOCATOR SOURCE:: " + job.referenceLocatorFileName);
			out.println("IMAGE SOURCE:: " + job.referenceImageFileName);
			out.println("LOCATOR A CALIBRER:: " + job.toFitLocatorFileName);
			out.println("IMAGE A CALIBRER:: " + job.toFitImageFileName);	
			
			// loadJobList ignores this line; done state comes back from the status file.
			if(job.done)
		       out.println("CALIBRATION STATUT:: " + 1);  
			
			// Printing a newline with println leaves blank lines between blocks, which the loader
			// skips.
			out.println("\n");  
		}
		
		out.close();
	}
}

// ---------------------------------------------------------------------------------------------------


public void loadCalibrationJobStructure(ArrayList<RvCalibrationJob> jobList)
{
	jobStructure.set(jobList);
	String [] headings = {"Id","Nom","Statut"};
	// Each field name pairs with the heading at the same index and names the job attribute shown
	// in that column.
	String [] fieldNames = {"getAttribute#id","getAttribute#shortName","getAttribute#status"};
	RvTreeTableUserObjectStructure myDataTree = jobStructure.toTreeTableUserObjectStructure();
	RvTreeTableModel model = new RvTreeTableModel(myDataTree ,Arrays.asList(headings) , Arrays.asList(fieldNames) );	
	model.addTreeModelListener(new RvTreeTableModelListener());
	int tableRowHeight = 20;
	
	// The browser is built and registered as a jobStructure listener once; later loads only swap
	// its model, so it is never registered twice.
	if(jobBrowser == null )
	{
		RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
		RvConfigurationManager mgr = new RvConfigurationManager();
		iconManagerMtx.setConfigurationItem("id",mgr);
		List<String> iconOrders = new ArrayList<String>();
		iconOrders.add("id");
		RvTreeTableCustomRenderer treeTableCellRenderer = new RvTreeTableCustomRenderer(null, iconManagerMtx,iconOrders,"getAttribute#id",500);
		jobBrowser = new CalibrationJobBrowser(this,model,treeTableCellRenderer,tableRowHeight);
		jobBrowser.setSortable(true); 
		jobBrowser.getColumnModel().getColumn(0).setPreferredWidth(80); 
		jobBrowser.getColumnModel().getColumn(1).setPreferredWidth(150);
		jobBrowser.getColumnModel().getColumn(2).setPreferredWidth(100);	
		jobBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jobStructure.addListener(jobBrowser);
	}
	else
	{
		jobBrowser.setTreeTableModel(model);
		jobBrowser.getColumnModel().getColumn(0).setPreferredWidth(80); 
		jobBrowser.getColumnModel().getColumn(1).setPreferredWidth(150);
		jobBrowser.getColumnModel().getColumn(2).setPreferredWidth(100);
	}
}

// ---------------------------------------------------------------------------------------------------

public void setSelectedCalibrationJobStructureNode(RvCalibrationJobStructureNode node, boolean bRedraw)
{
	// The node's job is shown with redraw on, whatever bRedraw holds.
	RvCalibrationJob job = node.getJob();
	setJobAsCurrent(job, true);
}

// ---------------------------------------------------------------------------------------------------

public void setJobAsCurrent(RvCalibrationJob job, boolean bRedraw)
{
	// currentJob changes even if neither image loads. The two images load in separate try blocks,
	// so a missing reference image does not stop the image to fit from loading.
	currentJob = job;
	
	BufferedImage buffReference = null;
	BufferedImage buffToFit = null;
	String fName = "";
	
	try
	{
		fName = job.referenceImageFileName;
		// The title comes from the path after Stations and its separator:
		// .../Stations/S12/IMG/p.jpg gives S12 (p.jpg). Without Stations the title is left
		// unchanged; with Stations but no IMG, substring fails and the catch marks the image as
		// not found.
		int idx = fName.indexOf("Stations");
		
		if(idx >-1)
		{
		String testString = fName.substring(idx+9);
		idx = testString.indexOf("IMG");	
		String FinalName = testString.substring(0, idx-1);
		String OriginName = testString.substring(idx+4);
		
		panelReferenceDF.setTitleText("Image de référence : " + FinalName +" (" + OriginName +")");
		}
				
		buffReference = ImageIO.read(new File(fName));
		panelReference.setBufferedImage(buffReference);
	
		// A marker is made only when the job has none, so one restored from the status file or
		// placed earlier keeps its position; the default is the image centre by integer division,
		// (2000,1500) for 4000x3000.
		if(job.markerReference == null)
		{
			job.markerReference = new RvImageMarker(buffReference);
			job.markerReference.setPosition(new Points.Point2f(buffReference.getWidth()/2,buffReference.getHeight()/2));
		}
	
		if(buffReference != null)
			job.sizeImageReference = new Points.Point2i(buffReference.getWidth(),buffReference.getHeight());
		else
			 Rvlog.logger.error("SetJobAsCurrent: FAILED setting reference image Size: "+fName);
		
		// Slot 0 of the panel holds the job's marker.
		panelReference.setMarker(0,job.markerReference,bRedraw);
	}
	catch (Exception e)
	{
		 Rvlog.logger.error("MySurveyCalibrationState: FAILED loading reference image : "+fName);
		 panelReference.setBufferedImage(null);
		 panelReferenceDF.setTitleText("Image de référence "+fName+" introuvable !");
		 
	}	
					
	try
	{
		fName = job.toFitImageFileName;
		// Same title rule as for the reference image, keyed on PanosUHD (8 letters plus
		// separator).
		int idx = fName.indexOf("PanosUHD");
		
		if(idx >-1)
		{
		String testString = fName.substring(idx+9);
		idx = testString.indexOf("IMG");	
		String FinalName = testString.substring(0, idx-1);
		String OriginName = testString.substring(idx+4);
		
		panelToFitDF.setTitleText("Image à calibrer : " + FinalName +" (" + OriginName +")");
		}
		
		buffToFit = ImageIO.read(new File(fName));
		panelToFit.setBufferedImage(buffToFit);
	
		if(job.markerToFit == null)
		{
			job.markerToFit = new RvImageMarker(buffToFit);
			// ImageIO.read returns null for a file it cannot decode; the new marker is then left
			// without a position.
			if(buffToFit != null)
			   job.markerToFit.setPosition(new Points.Point2f(buffToFit.getWidth()/2,buffToFit.getHeight()/2));
		}
	
		if(buffToFit != null)
			job.sizeImageToFit = new Points.Point2i(buffToFit.getWidth(),buffToFit.getHeight());
		panelToFit.setMarker(0,job.markerToFit,bRedraw);
	}
	catch (Exception e)
	{
		Rvlog.logger.error("MySurveyCalibrationState: FAILED loading image to fit : "+fName);
		panelToFit.setBufferedImage(null);
		panelToFitDF.setTitleText("Image "+fName+" introuvable !");
	}	
}

// ---------------------------------------------------------------------------------------------------

public void copyAllReferenceMatricesInLocatorFiles()
{
	for(RvCalibrationJob job : jobList)
	{
		if(job != null)
		{
		   // Loading each job without redraw fills its markers and image sizes before its matrix
		   // is copied into the locator file.
		   setJobAsCurrent(job,false);
		   currentJob.copyReferenceMatrixInLocatorFile();
		   currentJob = null;
		}
		else
			Rvlog.logger.error("error : calibration Job is null ! ");
	}
	
	// The first job is reselected with redraw at the end, so jobList must not be empty.
	currentJob = jobList.get(0);
	setJobAsCurrent(currentJob,true);
	Rvlog.logger.info("Saving to locators done.");
}

//  ---------------------------------------------------------------------------------------------------

	@Override
	public	void pickedPoint(RvImagePanelEvent e)
	{
		RvConfigurationManager mgr = e.dataManager();
		RvImagePanel panel = (RvImagePanel)mgr.getConfigurationItem("PANEL");
		Points.Point2f pickedPoint = (Points.Point2f) mgr.getConfigurationItem("PICKED POINT");
	}
}
