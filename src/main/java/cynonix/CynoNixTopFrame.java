/*
 * Main window tied to the shared state. Closing does nothing by default; the window listener
 * switches to exit-on-close and calls shutdown, which saves the jobs and exits.
 */
package cynonix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class CynoNixTopFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private CynoNixState m_state = null;
	private CynoNixKeyEventManager m_keyEventManager;

	public CynoNixTopFrame(CynoNixState state, String Title) {
		super();

		setTitle(Title);

		m_state = state;

		setupListeners();
	
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	private void setupListeners() {
		
		// Creating the manager registers the global key dispatcher as a side effect.
		m_keyEventManager= new CynoNixKeyEventManager(m_state);		
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				m_state.shutdown();
			}
		});
		
	}
}
