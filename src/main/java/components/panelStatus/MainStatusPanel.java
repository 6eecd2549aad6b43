/*
 * Assembles the main window's status bar in one row: the information label, the coordinate panel,
 * a task progress bar and, when the shared notifications manager supplies one, its button. The
 * manager is then initialized with this bar. The two nested panels each wrap a single component
 * and expose it through a getter, so other code updates the bar through these getters.
 */
package components.panelStatus;

import components.notification.MySurveyNotificationsManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.components.RvProgressBar;

/**
 * Status bar of the main window: information text, mouse coordinates, progress of the tasks and
 * the notifications button.
 */
public class MainStatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final InformationPanel m_informationPanel = new InformationPanel();
	private final PanelCoordinates m_coordinatePanel = new PanelCoordinates();
	private final TasksPanel m_tasksPanel = new TasksPanel();

	public MainStatusPanel(MySurveyAppState appState) {
		// Four columns: the first grows to take all spare width, the third is fixed at 200 pixels
		// for the tasks panel, and the last holds the notification button.
		setLayout(new MigLayout("ins 1", "[grow,fill][][200px][]", "[]"));
		add(m_informationPanel);
		add(m_coordinatePanel);
		add(m_tasksPanel, "growx");
		MySurveyNotificationsManager notifications = MySurveyNotificationsManager.get();
		// Without a button the fourth column simply stays empty.
		if (notifications.getNotifButton() != null)
			add(notifications.getNotifButton());
		notifications.initialize(this);
	}

	public InformationPanel get_InformationPanel() {
		return m_informationPanel;
	}

	public PanelCoordinates get_CoordinatePanel() {
		return m_coordinatePanel;
	}

	public TasksPanel get_TasksPanel() {
		return m_tasksPanel;
	}

	/** The information text of the application. */
	public static class InformationPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * A single space gives the label a text height before any information is set.
		 */
		private final JLabel m_label = new JLabel(" ");

		InformationPanel() {
			super(new MigLayout("ins 0", "[grow,fill]", "[]"));
			add(m_label);
		}

		public JLabel getLabel() {
			return m_label;
		}
	}

	/** The progress bar of the main task. */
	public static class TasksPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final RvProgressBar m_progressBar = new RvProgressBar();

		TasksPanel() {
			super(new MigLayout("ins 0", "[grow,fill]", "[]"));
			add(m_progressBar);
		}

		public RvProgressBar getprogressBar() {
			return m_progressBar;
		}
	}
}
