/*
 * Adds a Valider button on the right of image-panel dockables whose panel type is TO FIT, as
 * decided by react. Pressing it writes the current job's rotation into its locator file, marks the
 * job done, rewrites the status file and tells every job-structure listener that the job's node
 * changed.
 */
package calibration;

import bibliothek.extension.gui.dock.theme.eclipse.EclipseTabDockAction;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.ActionGuard;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.net.URL;

import javax.swing.ImageIcon;

import util.resource.Rv_Resourceloader;

@EclipseTabDockAction
public class ImagePanelDockingFrameSaveAction extends SimpleButtonAction implements ActionGuard
{
	private DockActionSource source;
	private ImagePanelDockingFrame DF ;
	private CalibrationState state ;
	/**
	 * Passed unchanged to writeDeltaRotationInLocatorFile.
	 */
	private boolean bfullMatrixUpdate=true;
	
	public ImagePanelDockingFrameSaveAction(ImagePanelDockingFrame DF, CalibrationState state, boolean fullMatrixUpdate) {
		super();
		this.DF = DF;
		this.state = state;
		bfullMatrixUpdate = fullMatrixUpdate;
		
		setText("Valider");	
		
		// Registering this object as the guard lets react choose which dockables get the button.
		source = new DefaultDockActionSource(new LocationHint(LocationHint.ACTION_GUARD, LocationHint.RIGHT), this);
		URL ipath = Rv_Resourceloader.getResource("res/Export_mysurvey.png");
		setIcon(new ImageIcon(ipath));
	}

	@Override
	public void action(Dockable dockable)
	{		
		super.action(dockable);
		// Acts on the state's current job, not on the dockable pressed; with no current job
		// nothing happens.
		RvCalibrationJob job = state.currentJob;
		
		if(job != null)
		{		
		    System.out.println("VALIDATION DU JOB "+ job.name);
			job.writeDeltaRotationInLocatorFile(bfullMatrixUpdate);
			job.done = true;
			// done is set first because saveJobListStatus writes only done jobs.
			state.saveJobListStatus(state.calibrationTasksStatusFileName);
			RvCalibrationJobStructureNode node = state.jobStructure.getNodeById(job.id); 
			RvCalibrationJobStructureEvent event = null;	
					
			for(RvCalibrationJobStructureListener listener : state.jobStructure.getListeners())
		    {
				// One event is shared by all listeners and is built only if there is at least one.
				if(event == null )
			       event = new RvCalibrationJobStructureEvent(node,null);
				listener.nodeModified(event);
			}
		}
	}

	@Override
	public DockActionSource getSource(Dockable dockable) {
		return source;	}

	@Override
	public boolean react(Dockable dockable)
	{
		if( !(dockable instanceof ImagePanelDockingFrame) )
			return false;
		
		ImagePanelDockingFrame imgPanelDF = (ImagePanelDockingFrame) dockable;
		RvImagePanel imgPanel = imgPanelDF.panel();
		
		if(!imgPanel.type().equals("TO FIT"))
		   return false;

		return true;
	}
}
