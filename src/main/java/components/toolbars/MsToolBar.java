package components.toolbars;

import javax.swing.JToolBar;

import main.MySurveyAppState;
import main.MySurvey_Core;

/**
 * Base of the toolbars of the main window: each builds its buttons in {@link #create()} with the
 * icon size and icon folder of the core.
 */
public abstract class MsToolBar extends JToolBar {

	private static final long serialVersionUID = 1L;

	/** Folder of the toolbar icons. */
	private static final String PATH_ICONS = "icons/toolbar/";

	protected final MySurvey_Core m_core;

	protected MsToolBar(MySurvey_Core core, int orientation) {
		super(orientation);
		m_core = core;
		setFloatable(false);
	}

	/**
	 * Adds the buttons of this toolbar.
	 *
	 * @return true when the buttons were added.
	 */
	public abstract boolean create();

	public MySurveyAppState getAppState() {
		return m_core.appState();
	}

	public int getCurrentIconSize() {
		return m_core.getCurrentIconSize();
	}

	public String getPathIcons() {
		return PATH_ICONS;
	}

	/** Removes every button and builds them again. */
	public void reCreate() {
		removeAll();
		create();
		revalidate();
		repaint();
	}

	/**
	 * The buttons read the licence features when they are built, so a change of features rebuilds
	 * the toolbar.
	 */
	public boolean applyLicenseFeatures() {
		reCreate();
		return true;
	}
}
