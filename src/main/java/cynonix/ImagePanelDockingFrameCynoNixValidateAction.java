/*
 * Adds a "Valider" button to image-panel docking frames whose panel type is "TO FIT". As an
 * ActionGuard, react picks the dockables that get the button, and getSource hands each of them the
 * one source built in the constructor. Pressing the button marks the state's current job as done
 * and sends nodeModified for that job's structure node to every listener of the job structure, so
 * registered views can refresh.
 */
package cynonix;

import bibliothek.extension.gui.dock.theme.eclipse.EclipseTabDockAction;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.ActionGuard;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import calibration.ImagePanelDockingFrame;
import calibration.RvCalibrationJob;
import calibration.RvCalibrationJobStructureEvent;
import calibration.RvCalibrationJobStructureListener;
import calibration.RvCalibrationJobStructureNode;

import java.net.URL;

import javax.swing.ImageIcon;

import util.resource.Rv_Resourceloader;

@EclipseTabDockAction
public class ImagePanelDockingFrameCynoNixValidateAction extends SimpleButtonAction implements ActionGuard {
	/**
	 * One source, created once and placed on the right of the guarded dockable, is returned for
	 * every dockable.
	 */
	private DockActionSource source;
	private ImagePanelDockingFrame DF;
	private CynoNixState state;

	public ImagePanelDockingFrameCynoNixValidateAction(ImagePanelDockingFrame DF, CynoNixState state) {
		this.DF=DF;
		this.state = state;
		setText("Valider");
		source = new DefaultDockActionSource(
				new LocationHint(LocationHint.ACTION_GUARD, LocationHint.RIGHT), this );

		URL ipath = Rv_Resourceloader.getResource("Export_mysurvey.png"); //$NON-NLS-1$
		setIcon(new ImageIcon(ipath));
	}

	@Override
	public void action(Dockable dockable) {
		super.action(dockable);

		// react already limits where the button appears; this check also covers direct calls.
		if(dockable instanceof ImagePanelDockingFrame == false)
			return;

		// The job validated is the state's current job, not one tied to the dockable; nothing
		// happens when no job is current.
		RvCalibrationJob job = state.currentJob;

		if (job != null) {
			System.out.println("VALIDATION DU JOB " + job.name);
			job.done = true;

			RvCalibrationJobStructureNode node = state.jobStructure.getNodeById(job.id);
			RvCalibrationJobStructureEvent event = null;
			// A single event is built lazily and shared by all listeners.
			for (RvCalibrationJobStructureListener listener : state.jobStructure.getListeners()) { 
				if (event == null) 
					event = new RvCalibrationJobStructureEvent(node, null); 
				listener.nodeModified(event); 
			}
		}
	}


	@Override
	public DockActionSource getSource(Dockable dockable) {
		return source;
	}

	/**
	 * Returns true only for an ImagePanelDockingFrame whose panel type is exactly "TO FIT".
	 */
	@Override
	public boolean react(Dockable dockable) {
		if(dockable instanceof ImagePanelDockingFrame == false) {
			return false;
		}

		ImagePanelDockingFrame imgPanelDF = (ImagePanelDockingFrame) dockable;

		// Must equal the type string passed to RvImagePanel in MySurvey_CynoNixMain.
		if(imgPanelDF.panel().type().equals("TO FIT") == false) {
			return false;	
		}

		return true;
	}
}
