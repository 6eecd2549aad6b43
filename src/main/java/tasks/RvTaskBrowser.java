package tasks;

import app.appstate.RvAppState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.gen.RvBaseTable;

/**
 * Class to display tasks activities
 * alongside information relevant to each task
 */
public class RvTaskBrowser extends JPanel implements RvTaskListener, RvTaskManagerListener {
	/**
	 * Number of milestones used to create tasks
	 */
	private static int            milestonesNum 			        = 3;
	/**
	 * Minimum number of tasks per milestone
	 */
	private static int            minTasksPerMilestone          = 0;
	/**
	 * Maximum number of tasks per milestone
	 */
	private static int            maxTasksPerMilestone          = 3;

	/**
	 * Minimum time required to pass that task 
	 */
	private static int            minTaskTime                   = 1;
	/**
	 * Maximum time required to pass that task 
	 */
	private static int            maxTaskTime                   = 2;

	/**
	 * Progress bar column is an element of the table that displays the progress bar of the task
	 */
	private static final String   taskProgressMethodName        = "getTaskProgress";

	/**
	 * Some default image icon
	 */
	private static final ImageIcon defaultIcon                   = new ImageIcon();


	/**
	 * A handler of the application
	 */
	private RvAppState              m_appState                    = null;

	
	/**
	 * Model of the table determining what is displayed
	 */
	private DefaultTableModel     m_model                       = new DefaultTableModel();
	/**
	 * Base table for displaying data
	 */
	private RvBaseTable           m_baseTable                   = new RvBaseTable();

	/**
	 * Header of table determining the columns names
	 */
	private String[]              m_header                      = null;
	/**
	 * Specific getter ("accesseur") methods on @see RvTask objects
	 * to display on the table
	 * These have the prefix "get" on the @see RvTask class and their names
	 * are listed through @see m_methodNames
	 */
	private String[]              m_methodNames                 = null;
	/**
	 * Per column flag: if true and the field of a task is null, empty
	 * or not found, the task's line won't appear on the table.
	 */
	private boolean[]             m_ignoreIfEmpty               = null;

	/**
	 * The taskManager displayed on the table
	 */
	private RvTaskManager         m_taskManager                 = null;

	/**
	 * Indexes of the progress bar columns
	 */
	private ArrayList<Integer>    m_taskProgressColumnIndices   = new ArrayList<>();
	
	// for buttons
	/**
	 * Buttons associated with their column index
	 */
	private RvConfigurationManager      m_buttonManager       = new RvConfigurationManager();
	
	private RvConfigurationManager	    m_iconManager         = new RvConfigurationManager();

	private RvConfigurationManager      m_progressBarManager  = new RvConfigurationManager();



	/**
	 * Get the table model
	 * @see #m_model
	 * @return The table model
	 */
	public DefaultTableModel getModel() { return m_model; }
	/**
	 * Get the current table
	 * @see #m_baseTable
	 * @return The current table
	 */
	public RvBaseTable getTable() { return m_baseTable; }


	/**
	 * Builds one column per tableStructure entry after the hidden task column, so entry i becomes
	 * column i+1. Buttons from buttonManager are attached by matching their key against the column
	 * headers.
	 */
	public RvTaskBrowser(
			final RvAppState appState,
			final String [] tableStructure,
			RvConfigurationManager buttonManager) {
		
		// Main handler
		m_appState = appState;
		
		// HEADERS
		m_header = new String[tableStructure.length + 1];
		// Column 0 holds the RvTask itself; updateRow, the renderers and the event handlers use it
		// as the row key, and it is hidden below.
		m_header[0] = "Task";

		m_taskProgressColumnIndices = new ArrayList<>();

		// METHOD NAME
		m_methodNames = new String[tableStructure.length + 1];
		m_methodNames[0] = "";
		for(int i = 1; i<m_methodNames.length; i++) { m_methodNames[i] = ""; }

		// IGNORE IF EMPTY
		m_ignoreIfEmpty = new boolean[tableStructure.length + 1];
		m_ignoreIfEmpty[0] = false;
		for(int i = 1; i<m_ignoreIfEmpty.length; i++) { m_ignoreIfEmpty[i] = false; }
	
		// each tableStructure entry is a comma separated list of "tag:value" pairs,
		// e.g. "field:getName,header:Task"
		for (int i = 0; i < tableStructure.length; i++) {
			// A pair that does not split into exactly one tag and one value, such as a value
			// holding a colon, is skipped, as are unknown tags.
			String[] tmpSplit = tableStructure[i].trim().split(",");
			for (int j=0; j<tmpSplit.length; j++) {
				String[] tmpSplit2 = tmpSplit[j].trim().split(":");
				if (tmpSplit2.length == 2) {
					String tag = tmpSplit2[0].trim();
					String val = tmpSplit2[1].trim();
					switch (tag) {
						case "field"                :
							m_methodNames[i + 1]  = val;
							// columns showing the task progress get a progress bar
							if (m_methodNames[i + 1].equals(taskProgressMethodName)) {
								 // A field may appear in several columns and each index is kept;
								 // the demo table gets progress columns 4, 6 and 8.
								 m_taskProgressColumnIndices.add(i+1);
							}
							break;
						case "header"               :
							m_header[i + 1]       = val;
							break;
						// if this value is true for a given line,
						// that means that if the field is not found
						// or if the field is null or empty
						// then the line won't be displayed
						case "ignoreIfEmpty"        :
							// Any value other than "true", in any case, leaves the flag false.
							if (val.equalsIgnoreCase("true")) {
								m_ignoreIfEmpty[i + 1] = true;
							}
							break;
						default                     :
							break;
					}
				}
			}
		}

		m_baseTable.createTable(m_header);
		m_model = m_baseTable.getModel();
		// Just to set the first column to zero width
		final int[] posColNotVisible  = new int[1];
		m_baseTable.setModel(m_model);
		// The array holds the single index 0, hiding the task column.
		m_baseTable.setColumInvisible(posColNotVisible);
		for (Integer index : m_taskProgressColumnIndices) {
			ProgressCellRenderer renderer = new ProgressCellRenderer();
			m_baseTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
		}
		
		// on met à jour le button manager
		m_buttonManager  = new RvConfigurationManager();
		if (buttonManager != null)  {
			for (int i=0; i<buttonManager.nbConfigurationItems(); i++) {
				String fldName = (String)buttonManager.configurationItemKey(i);
				JButton button = (JButton)buttonManager.getConfigurationItem(fldName);
				if (button != null) {
					for (int index = 0; index < m_header.length-1; index++) {
						if (m_header[index+1].equals(fldName)) {
							ButtonCellRenderer buttonRenderer = new ButtonCellRenderer();
							m_baseTable.getColumnModel().getColumn(index+1).setCellRenderer(buttonRenderer);
							m_buttonManager.setConfigurationItem(index+1, button);
							break;
						}
					}
				}
			}
		}

		m_baseTable.setVisible(true);
		this.add(m_baseTable);

		this.setVisible(true);
	}
	

	/**
	 * Load an RvTaskManager into this browser's table
	 * @param taskManager The taskManager to construct the table associated with
	 */
	public void load(RvTaskManager taskManager) {
		m_taskManager = taskManager;
		taskManager.addListener(this);

		/*
		 * Remove all rows of the default display table
		 */
		for (int i = m_model.getRowCount() - 1; i >= 0; i--) {
			m_model.removeRow(i);
		}
		/*
		 * Reinit of the progress bar manager
		 */
		m_progressBarManager = new RvConfigurationManager();
		/*
		 * Adding tasks to the table
		 */
		for (RvTask task : m_taskManager.getTaskList()) {
			// an object is set according to the value returned by any
			// of the accessor methods (of the type get* ), of objects of RvTask
			boolean bAllowInsert  = true;
			final Object[] newRow = new Object[m_methodNames.length];
			newRow[0] = task;
			for (int k = 1; k < m_methodNames.length; k++) {
				final RvMethodHandler mh = new RvMethodHandler(m_methodNames[k], task);
				try {
					newRow[k] = mh.invokeMethod();
					// A column flagged ignoreIfEmpty drops the row when its value is null or
					// prints as an empty string.
					if ((m_ignoreIfEmpty[k]) && ((newRow[k] == null) || (newRow[k].toString().equals("")))) {
						bAllowInsert = false;
					}
				}
				catch (Exception e) {
					// A failing getter drops the row, but the remaining columns are still
					// evaluated so each failure gets logged.
					bAllowInsert = false;
					Rvlog.logger.error(m_methodNames[k] + " non définie pour la tache " + task.name());
				}
			}
			if (bAllowInsert) {
				m_model.addRow(newRow);
				for (Integer index : m_taskProgressColumnIndices) {
					RvProgressBar progressBar = new RvProgressBar();
					progressBar.setOpaque(true);
					progressBar.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
					// The key is the task name, "#" and the column index, and ProgressCellRenderer
					// rebuilds it the same way; two tasks with the same name share, and overwrite,
					// one bar per column.
					m_progressBarManager.setConfigurationItem(task.name()+"#"+index, progressBar);
				}

			}
			// Tasks left out of the table are listened to as well; their events find no row and
			// are ignored.
			task.addListener(this);
		}
	}

	/**
	 * THIS METHOD ALLOWS TO UPDATE A ROW'S TASK EXTERNALLY
	 * AFTER A CHANGE OF ITS ATTRIBUTES
	 * @param rowIndex Index of the row to be refreshed
	 */
	private void updateRow(int rowIndex) {
		// Getting the task to update its info
		final RvTask task = (RvTask)m_model.getValueAt(rowIndex, 0);
		for (int k = 1; k < m_methodNames.length; k++) {
			final RvMethodHandler mh = new RvMethodHandler(m_methodNames[k], task);
			try {
				m_model.setValueAt(mh.invokeMethod(), rowIndex, k);
			} catch (Exception e) {
				Rvlog.logger.error( 
						m_methodNames[k] + 
						" non définie pour la tache " + 
						task.name());
			}
		}
	}


	/**
	 * Fixed seed, so each run builds the same milestones and tasks.
	 */
	public static void main(String[] args) {
		final  long  seed                 = 553819060L;

		/// Les milestones
		final ArrayList<String>   milestoneList = new ArrayList<String>();
		for (int i = 1; i <= milestonesNum; i++) {
			milestoneList.add("STEP " + i);
		}
		/// Les taches
		final ArrayList<RvTask> taskList = new ArrayList<>();
		final Random generator = new Random(seed);
		final int maxSleep = 10000;
		final int minSleep = 1000;
		for (int i = 0; i < milestoneList.size(); i++) {
			/// START MILESTONE
			final String startMilestone = milestoneList.get(i);
			String endMilestone = null;

			// IF FINAL TASKS ASSOCIATED WITH LAST MILESTONE
			// ELSE WE ASSOCIATE IT WITH A RANDOM NEXT MILESTONE!
			if (i < (milestoneList.size() - 1)) {
				// nextInt(n) returns 0 to n-1, and max lifts 0 to 1, so the target lies between
				// i+1 and size-2, except for the second-to-last milestone, which always gets the
				// last one. With 3 milestones, STEP 1 tasks always end at STEP 2 and STEP 2 tasks
				// at STEP 3. The guard above keeps the bound at least 1, since nextInt rejects 0.
				final int endMilestoneIndex  = i + Math.max(1, 
						generator.nextInt(milestoneList.size() - i -1));
				endMilestone = milestoneList.get(endMilestoneIndex);
			}
			// Gives min to max-1 tasks, so 0 to 2 here; max itself is never reached, and max must
			// exceed min or nextInt throws.
			final int nbTasksForThisMilestone= minTasksPerMilestone 
					+ generator.nextInt(maxTasksPerMilestone - minTasksPerMilestone);
			for (int j = 0; j < nbTasksForThisMilestone; j++) {
				int sleepDummy = generator.nextInt(100)+1;
				// With minTaskTime 1 and maxTaskTime 2 this is always 10 steps, each sleeping
				// sleepDummy, 1 to 100 ms.
				int nTaskLength = 10 * (generator.nextInt(maxTaskTime-minTaskTime)+minTaskTime);
				final RvTaskSleep task = new RvTaskSleep(
										null,
										sleepDummy,
										nTaskLength,
										null,
										0);

				// NAMING THE TASK
				String taskName = "TASK " + (j+1) + " (from " + startMilestone + " to ";
				if (endMilestone != null) {
					taskName += endMilestone + ")";
				} else {
					taskName += "THE END)";
				}
				task.setName(taskName);
				task.setStartMilestone(startMilestone);
				task.setFinishMilestone(endMilestone);

				taskList.add(task);
			}
		}

		final RvTaskManager taskManager = new RvTaskManager(
				taskList,
				milestoneList,
				4);


		// Swing components are built on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				frame.setTitle("Testing the RvTaskBrowser.");
				frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				frame.setSize(1200, 600);
				frame.setVisible(true);

				final JPanel containerFrame = new JPanel();
				containerFrame.setPreferredSize(new Dimension(
						frame.getWidth(),
						frame.getHeight()));
				frame.add(containerFrame);

				final String[] tableFields = {
						"field:getName,header:Task",
						"field:getStartMilestone,header:Start",
						"field:getFinishMilestone,header:Finish",
						"field:getTaskProgress,header:M-Progress1",
						"field:getTaskRemainingProgress,header:M-Progress2",
						"field:getTaskProgress,header:M-Progress3",
						"field:getTaskRemainingProgress,header:M-Progress4",
						"field:getTaskProgress,header:M-Progress5",
						"field:getTaskStatus,header:Status",
						"field:getCancelButton,header:Cancel"};
				// No app state and no button manager, so the Cancel column shows its getter's
				// value as text.
				final RvTaskBrowser browser = new RvTaskBrowser(null, tableFields, null);

				containerFrame.add(browser, BorderLayout.CENTER);

				// Loading the browser with the current task manager
				browser.load(taskManager);
				taskManager.start();
			}
		});
	}

	
	/**
	 * This renderer displays the button registered for the rendered column,
	 * if any
	 */
	public class ButtonCellRenderer extends DefaultTableCellRenderer {

		public ButtonCellRenderer() {

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			final Component component = super.
					getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (m_buttonManager == null) {
				return component;
			}
			
			final JButton button = (JButton)m_buttonManager.getConfigurationItem(column);

			if (button == null) {
				return component;
			}

			JPanel buttonPanel = new JPanel(new BorderLayout());
			buttonPanel.setBackground(Color.BLUE);
			
			buttonPanel.add(button);

			// The same button is painted in every row of its column; a renderer only paints, so it
			// receives no clicks.
			return buttonPanel;
		}
	}

	/**
	 * Renderer adapted to deal with tasks manager
	 * NB: PUT THE TASK PROGRESS CELL MANAGEMENT IN THIS CLASS
	 *
	 */
	public class ProgressCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			String text  = "";
			int progress = 0;
			try {
				Object obj = table.getModel().getValueAt(row, 0);
				if (obj instanceof RvTask) {
					final RvTask task = (RvTask)obj;
					for (Integer index : m_taskProgressColumnIndices) {
						// Only columns recorded from a getTaskProgress field are handled; the
						// progress always comes from the row's task, not from the cell value.
						if (index == column) {
							String key               = task.name() + "#" + index;
							RvProgressBar progressBar = (RvProgressBar)m_progressBarManager
									.getConfigurationItem(key);
							progress                 = task.getTaskProgress();
							// Progress 0 shows a text, 1 to 99 a bar, and anything from 100 up
							// falls through to an empty text.
							if (progress == 0) {
								text = "Non démarrée";
							} else if (progress < 100) {
								progressBar.progressBar().setValue(progress);
								return progressBar.progressBar();
							}
						}
					}
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);

			return this;

		}
	}

	/**
	 * Renderer meant to display an icon for a task;
	 * for now it keeps the default rendering
	 *
	 */
	public static final class IconCellRenderer extends DefaultTableCellRenderer {
		private RvConfigurationManager iconManager  = null;
		public IconCellRenderer(RvConfigurationManager iconManager) {
			this.iconManager  = iconManager;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			final Component component = super.
					getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (iconManager == null) {
				return component;
			}
			JLabel label              = (JLabel) component;
			Object obj                = table.getModel().getValueAt(row, 0);
			if (obj instanceof RvTask) {
				final RvTask task         = (RvTask)obj;
			}
			return component;

		}
	}


	/// RvTaskListener part
	@Override
	public void progressModified(RvTaskEvent e) {
		// Events carry their task under the "TASK" key.
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		// Without progress columns there is nothing to refresh.
		if (m_taskProgressColumnIndices.size() == 0) {
			return;
		}

		int nbRows = m_model.getRowCount();
		int rowIndex = -1;
		for(int i=0; i<nbRows; i++) {
			Object obj = m_model.getValueAt(i, 0);
			// Matched by identity, so only the exact task object loaded into the row counts.
			if (obj == task) {
				rowIndex = i;
				break;
			}
		}
		if (rowIndex == -1) {
			return;
		}
		
		// The whole row is reread, as the remaining progress follows the progress. Writing into the
		// model makes it fire a cell update, so the row repaints.
		updateRow(rowIndex);
	}

	@Override
	public void statusModified(RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		
		// le but est de mettre à jour ce qui est affiché dans la table
		// je cherche l'index de la ligne où c'est
		int nbRows = m_model.getRowCount();
		int rowIndex = -1;
		for(int i=0; i<nbRows; i++) {
			Object obj = m_model.getValueAt(i, 0);
			if (obj == task) {
				rowIndex = i;
				break;
			}
		}
		if (rowIndex == -1) {
			return;
		}
		
		// A status change can affect any column, so the whole row is reread.
		updateRow(rowIndex);
	}

	@Override
	public void innerDataModified(RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		
		int nbRows = m_model.getRowCount();
		int rowIndex = -1;
		for(int i=0; i<nbRows; i++) {
			Object obj = m_model.getValueAt(i, 0);
			if (obj == task) {
				rowIndex = i;
				break;
			}
		}
		if (rowIndex == -1) {
			return;
		}
		
		updateRow(rowIndex);
	}

	@Override
	public void taskCompleted(RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		// Completion of a cancelled task is not logged as a completion.
		if (!task.isCancelled()) {
			Rvlog.logger.debug(task.name() + " IS COMPLETED!");
		}
	}

	@Override
	public void taskCancelled(RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		Rvlog.logger.debug(task.name() + " IS CANCELLED!");
	}

	@Override
	public void taskPaused(RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		Rvlog.logger.debug(task.name() + " IS PAUSED!");
	}

	@Override
	public void taskResumed(RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}
		Rvlog.logger.debug(task.name() + " IS RESUMED!");
	}


	/// RvTaskManagerListener part
	@Override
	public void fireEvent(RvTaskManagerEvent e) {
		Rvlog.logger.debug(">> (" 
				+ e.getStatusString() 
				+ ") receiving manager event : " 
				+  RvTaskManager.getEventString(e));

		// Only logs; isFinish marks the manager's final event.
		if (e.isFinish()) {
			Rvlog.logger.debug("YAY!!! all done!");
		}
	}

}
