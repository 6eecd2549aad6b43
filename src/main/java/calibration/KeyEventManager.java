/*
 * Installs an application-wide key hook for the calibration window that reacts to two keys. S runs
 * the parent frame's matrix action. Space runs the save action and then selects the next job in
 * the job list. The parent's action fields and `m_calibrationState` must already be set when the
 * constructor runs, because key presses dereference them. Events are always passed on to the
 * normal handlers.
 */
package calibration;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import util.RvSystemDef;
import util.logging.Rvlog;

public class KeyEventManager {
	MySurvey_CalibrationPhotosUHD parentFrame= null;

	public KeyEventManager(MySurvey_CalibrationPhotosUHD parentframe)
	{
		parentFrame=parentframe;
		initializeGlobalKeyEventDispatcher();
	}
	
	private void initializeGlobalKeyEventDispatcher() {
		try{
			// A dispatcher on the current KeyboardFocusManager sees every key event of the
			// application before the focused component does, whatever has focus.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) 
				{
					boolean discardEvent=false;
					// Keys are handled only while this flag returns true; otherwise every event
					// goes through untouched.
					if(RvSystemDef.getProcessKeyForApplication())
					{
						int key = e.getKeyCode();       
						if (e.getID() ==KeyEvent.KEY_PRESSED) // Key Down
						{
							switch(key)
							{
							case KeyEvent.VK_S:
							{
								Rvlog.logger.info("'S' key was pressed");
								parentFrame.m_CalibrationJobViewDockingFrameMatrixAction.action(null);
								break;
							}
							case KeyEvent.VK_SPACE:
							{							
								//Enregistrer, puis passer au suivant
								Rvlog.logger.info("spacebar was pressed");
								// The current job is saved before the selection moves, so the
								// saved job is still the current one.
								parentFrame.m_imagePanelDockingFrameSaveAction.action(null);
								
								CalibrationState state= parentFrame.m_calibrationState;
								RvCalibrationJobStructure jobStructure=state.jobStructure;
								
								if(state.currentJob!= null) 
								{
									RvCalibrationJob currentJob = state.currentJob;
									int ind = state.jobList.indexOf(currentJob);
									if(ind != -1)
									{			
										// Wraps around, e.g. with 5 jobs the last one (index 4)
										// gives (4+1)%5=0, the first job again.
										int nextJobInd = (ind + 1) % state.jobList.size();
										RvCalibrationJob nextJob= state.jobList.get(nextJobInd);
										if(nextJob !=null )
										{
												// The next job is mapped to its structure node by
												// id; if no node matches, the selection stays as it
												// is.
												RvCalibrationJobStructureNode nextNode= jobStructure.getNodeById(nextJob.id);
												if(nextNode !=null)
												{
														state.setSelectedCalibrationJobStructureNode(nextNode,true);
														
														// Listeners are notified here explicitly, which is
														// how the image panels registered on the job
														// structure learn of the new job.
														RvCalibrationJobStructureEvent event = new RvCalibrationJobStructureEvent(nextNode,null);			
														// notify the listeners of the new selection
														for (RvCalibrationJobStructureListener listener : state.jobStructure.getListeners())
														{
															 listener.nodeSelectionModified(event);
														}
												}
										}
									}
								}

								break;
							}
							
							}            
						} else if (e.getID() ==KeyEvent.KEY_RELEASED) // Key Up
						{
							e.getKeyCode();
						}
					}
					//On ne renvoit jamais true sinon ca capte tt
				return discardEvent;
				}
				}
			);

		} catch (Exception e){
			// If registration fails, the error is logged and the window has no key shortcuts.
			Rvlog.logger.error("ERROR initializeGlobalKeyEventDispatcher "+Rvlog.toString(e));
		}
	}		
	
	
}
