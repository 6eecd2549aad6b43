package cynonix;

import calibration.RvCalibrationJob;
import calibration.RvCalibrationJobStructureEvent;
import calibration.RvCalibrationJobStructureListener;
import calibration.RvCalibrationJobStructureNode;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import util.logging.Rvlog;

/**
 * Registers an application-wide key hook: pressing SPACE marks the current job as done and tells
 * the job structure listeners.
 */
public class CynoNixKeyEventManager {

	private CynoNixState m_appState = null;

	public CynoNixKeyEventManager(CynoNixState appState) {
		
		m_appState = appState;
		
		//--- Get keyboard event 
		initializeGlobalKeyEventDispatcher();
	}
	
	private void initializeGlobalKeyEventDispatcher() {
		try {
			
			// The dispatcher sees every key event of the application before the focused component
			// does.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			    @Override
			    public boolean dispatchKeyEvent(KeyEvent e){
			        boolean discardEvent = false;

			        // you can preprocess events, but be sure to discard an event
			        // when a component is altered, e.g. when a JTable is in edit-mode
			        // and an ESCAPE key should only cancel the editing and keep the
			        // modal dialog open, i.e. when you have a vetoable close operation.
			        
			        if (e.getID() == KeyEvent.KEY_PRESSED) {
			        	
				    	switch (e.getKeyCode()) {
				    	
				    		// With no current job, SPACE changes nothing here.
				    		case KeyEvent.VK_SPACE:
				    			
				    			RvCalibrationJob job = m_appState.currentJob;
				    			if (job != null) {
				    				
				    				System.out.println("VALIDATION DU JOB " + job.name);
				    				
				    				// Set before notifying so listeners read the new status.
				    				job.done = true;
				    				
				    				RvCalibrationJobStructureNode node = m_appState.jobStructure.getNodeById(job.id);
									
									RvCalibrationJobStructureEvent event = null;
									for (RvCalibrationJobStructureListener listener :  m_appState.jobStructure.getListeners()) {
										// The event is built only if there is at least one
										// listener, and that one instance is shared by all of
										// them.
										if (event == null)
											event = new RvCalibrationJobStructureEvent(node,null); // Structure event
										listener.nodeModified(event);
									}
				    			}
				    			
				    			break;
				    	
				    	}
			        }

			        // Always false, so the key still reaches the focused component.
			        return discardEvent;
			    }
			});
		}
		
		catch (Exception e) {			
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
}
