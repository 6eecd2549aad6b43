/*
 * A Swing window for supervising octree generation, shown by MySurvey_SIOCGenerator. It shows the
 * pool, the sortable queue, the writable queue and RAM as vertical coloured progress bars, each
 * with a read-only number field. It also lets the user resize the pool and force how long unused
 * bitGrids are kept in RAM. The constructor resolves the work order and the byte worker from the
 * generator before createPanels runs, because mainPanelContent reads them for the spinners'
 * starting values and inside the button handlers. Callers push live figures through the
 * set*Progress and set*Value pairs, the progress call first.
 */
package octree;

import IO.util.RvGUIModel;

import io.workorder.MachineGunByteWorker;
import io.workorder.RvOctreeCreationWorkOrder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import util.Rv_DefaultColors;
import util.components.RvProgressBar;
import util.logging.Rvlog;

public class MySurvey_OctreeGenerationSupervisonIHM extends RvGUIModel{
	/**
	 * Can be null, as in main. In that case the pool fields start at "0" and both controls only
	 * update their own widgets.
	 */
	private MySurvey_SIOCGenerator m_generationOctree;
	private JTextField tfPool;
	private JTextField tfSortableQueue;
	private JTextField tfWritableQueue;
	private JTextField tfRam;
	private JTextField textField_4;

	private RvProgressBar m_poolProgress;
	private RvProgressBar m_sortableQueueProgress;
	private RvProgressBar m_writableQueueProgress;
	private RvProgressBar m_ramProgress;
	private RvOctreeCreationWorkOrder m_octreeCreationWorkOrder;
	private MachineGunByteWorker m_machineGunByteWorker;
	private JSpinner m_spinnerUnzipDuration;
	
	private JTextField m_textUnzipDuration;
	

	
	private JTextField m_tfPoolSystemSize;
	private JSpinner m_spinnerPoolSize;

	// Getteurs et Setteurs
	public void setPoolValue(long i) {
		tfPool.setText(i + "");
		tfPool.setForeground(m_poolProgress.progressBar().getForeground());
	}

	public void setSortableValue(long i) {
		tfSortableQueue.setText(i + "");
		tfSortableQueue.setForeground(m_sortableQueueProgress.progressBar().getForeground());
	}

	public void setWritableQueueValue(long i) {
		tfWritableQueue.setText(i + "");
		tfWritableQueue.setForeground(m_writableQueueProgress.progressBar().getForeground());
	}

	public void setRamValue(long i) {
		tfRam.setText(i + "");
		tfRam.setForeground(m_ramProgress.progressBar().getForeground());
	}

	public RvProgressBar getPoolProgress() {
		return m_poolProgress;
	}

	/**
	 * Sets the bar value and recolours it through poolPogressColor. For the pool, a high value is
	 * the healthy case.
	 */
	public void setPoolProgress(int poolSize) {
		m_poolProgress.setProgress(poolSize);
		JProgressBar progress = m_poolProgress.progressBar();
		
		poolPogressColor(poolSize, progress);
		
	}

	public RvProgressBar getSortableQueueProgress() {
		return m_sortableQueueProgress;
	}

	/**
	 * Sets the bar value and recolours it. Unlike the pool, a fuller queue is the worse case.
	 */
	public void setSortableQueueProgress(int sortQueueSize) {
		m_sortableQueueProgress.setProgress(sortQueueSize);
		JProgressBar progress = m_sortableQueueProgress.progressBar();
		
		sortableQueueProgressColor(sortQueueSize, progress);
	}

	public RvProgressBar getWritableQueueProgress() {
		return m_writableQueueProgress;
	}

	public void setWritableQueueProgress(int writableQueueSize) {
		m_writableQueueProgress.setProgress(writableQueueSize);
		JProgressBar progress = m_writableQueueProgress.progressBar();
		
		writableQueueProgressColor(writableQueueSize, progress);
	}
	
	

	/**
	 * Shows the retention time as given. The label next to the field reads "min", so callers are
	 * expected to pass minutes.
	 */
	public void setUnzipDurationValue(float value) {
		m_textUnzipDuration.setText(value+"");
	}

	public void setPoolSystemSize(int aiPoolSize) {
		m_tfPoolSystemSize.setText(aiPoolSize+"");
	}

	public RvProgressBar getRamProgress() {
		return m_ramProgress;
	}

	public void setRamProgress(int ram) {
		m_ramProgress.setProgress(ram);
		JProgressBar progress = m_ramProgress.progressBar();
		
		ramProgressColor(ram, progress);
	}
	
	/**
	 * Uses inverted thresholds compared with the queues. For example, 75 gives green, 35 gives
	 * orange and 10 gives red. The `< 50` in the middle test is redundant because the first branch
	 * already took 50 and above.
	 */
	private void poolPogressColor(int poolSize, JComponent progress) {
		if(poolSize >= 50){  
            progress.setForeground(Rv_DefaultColors.Green);
          }else if(poolSize >= 20 && poolSize < 50){
            progress.setForeground(Rv_DefaultColors.Orange);
          }else{
            progress.setForeground(Rv_DefaultColors.Red);
          }
	}
	
	/**
	 * A value of 50 or less gives green, 51 to 79 gives orange, and 80 or more gives red. For
	 * example, a queue at 65 turns orange.
	 */
	private void sortableQueueProgressColor(int sortQueueSize, JComponent progress) {
		if(sortQueueSize <= 50){  
            progress.setForeground(Rv_DefaultColors.Green);
          }else if(sortQueueSize > 50 && sortQueueSize < 80){
            progress.setForeground(Rv_DefaultColors.Orange);
          }else{
            progress.setForeground(Rv_DefaultColors.Red);
          }
	}
	
	/**
	 * Uses the same bands as the sortable queue: 50 or less is green, 51 to 79 is orange, and 80
	 * or more is red.
	 */
	private void writableQueueProgressColor(int writableQueueSize, JComponent progress) {
		if(writableQueueSize <= 50){  
            progress.setForeground(Rv_DefaultColors.Green);
          }else if(writableQueueSize > 50 && writableQueueSize < 80){
            progress.setForeground(Rv_DefaultColors.Orange);
          }else{
            progress.setForeground(Rv_DefaultColors.Red);
          }
	
	}
	
	/**
	 * RAM tolerates more before turning red than the queues do. 50 or less is green, 51 to 94 is
	 * orange, and only 95 or more is red. For example, 90 stays orange.
	 */
	private void ramProgressColor(int ram, JComponent progress) {
		if(ram <= 50){  
            progress.setForeground(Rv_DefaultColors.Green);
          }else if(ram > 50 && ram < 95){
            progress.setForeground(Rv_DefaultColors.Orange);
          }else{
            progress.setForeground(Rv_DefaultColors.Red);
          }
		
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds the window on the event dispatch thread with no generator, so it can be shown on
		// its own with default values. Construction failures are only logged at debug level.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MySurvey_OctreeGenerationSupervisonIHM frame = new MySurvey_OctreeGenerationSupervisonIHM(null);
					frame.setVisible(true);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}
	
	public MySurvey_OctreeGenerationSupervisonIHM(MySurvey_SIOCGenerator generationOctree) {
		super("Supervision Génération d'Octree", (byte) 7);
		m_generationOctree = generationOctree;
		// The work order and the byte worker are fetched once here. If either is missing, the
		// controls fall back to their defaults of 500 for the pool and 1.0 min for the retention
		// time.
		if (generationOctree != null) {
			m_octreeCreationWorkOrder = generationOctree.getOctreeCreationWorkOrder();
			if (m_octreeCreationWorkOrder != null) {
				m_machineGunByteWorker = m_octreeCreationWorkOrder.getMachineGunByteWorker();
			}
		}
		createPanels();
	}
	
	@Override
	protected void mainPanelContent() {
		m_mainPanel.setLayout(new MigLayout("", "", ""));
		m_mainPanel.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètre de Supervision",
						TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		// -------------Panel Supervision système---------
		JPanel actualSystemStatusPanel = new JPanel();
		actualSystemStatusPanel.setLayout(new MigLayout("", "", ""));
		actualSystemStatusPanel.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Statut Actuel du système",
						TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_mainPanel.add(actualSystemStatusPanel, "cell 0 0,grow");

		// -------------Panel SystemSripervsion--------
		JPanel systemSupervisonPanel = new JPanel();
		actualSystemStatusPanel.add(systemSupervisonPanel, "cell 0 0,grow");
		systemSupervisonPanel.setLayout(new MigLayout("", "", ""));
		// -------Pool
		JPanel poolSupervisonPanel = new JPanel();
		systemSupervisonPanel.add(poolSupervisonPanel, "cell 0 0,alignx center,aligny top");
		poolSupervisonPanel.setLayout(new MigLayout("", "[][grow,center]", "[][123.00,grow,fill][]"));

		JLabel lblPool = new JLabel("Pool");
		poolSupervisonPanel.add(lblPool, "cell 0 0,alignx center,grow");

		m_poolProgress = new RvProgressBar();
		JProgressBar poolProgressBar = m_poolProgress.progressBar() ;
		poolProgressBar.setValue(0);
		poolProgressBar.setOrientation(SwingConstants.VERTICAL);
						
		poolSupervisonPanel.add(m_poolProgress, "cell 0 1,growy");

		// Shows the generator's pool size at build time, or "0" without a generator. After that,
		// only setPoolValue changes it.
		tfPool = new JTextField(m_generationOctree != null ? m_generationOctree.getPoolSize() + "" : "0");
		poolSupervisonPanel.add(tfPool, "cell 0 2,alignx center,grow");
		tfPool.setColumns(5);
		tfPool.setEditable(false);
		
		// ------Sortable Queue
		JPanel sortableQueueSupervisonPanel = new JPanel();
		systemSupervisonPanel.add(sortableQueueSupervisonPanel, "cell 1 0,alignx left,aligny top");
		sortableQueueSupervisonPanel.setLayout(new MigLayout("", "[][grow,center]", "[][123.00][]"));

		
		m_sortableQueueProgress = new RvProgressBar();
		JProgressBar sortableQueueProgressBar = m_sortableQueueProgress.progressBar();
		sortableQueueProgressBar.setValue(0);
		sortableQueueProgressBar.setOrientation(SwingConstants.VERTICAL);
		
		sortableQueueSupervisonPanel.add(m_sortableQueueProgress, "cell 1 1,growy");

		JLabel lblSortableQueue = new JLabel("Sortable Queue");
		sortableQueueSupervisonPanel.add(lblSortableQueue, "cell 1 0");

		tfSortableQueue = new JTextField();
		tfSortableQueue.setColumns(5);
		tfSortableQueue.setEditable(false);
		sortableQueueSupervisonPanel.add(tfSortableQueue, "cell 1 2,alignx center,aligny center");
		
		// -------Writable Queue
		JPanel writableQueueSupervisonPanel = new JPanel();
		systemSupervisonPanel.add(writableQueueSupervisonPanel, "cell 2 0,alignx left,aligny top");
		writableQueueSupervisonPanel.setLayout(new MigLayout("", "[grow,center]", "[][124.00][]"));

		
		JLabel lblWritableQueue = new JLabel("Writable Queue");
		writableQueueSupervisonPanel.add(lblWritableQueue, "cell 0 0");

		m_writableQueueProgress = new RvProgressBar();
		JProgressBar writableQueueProgressBar = m_writableQueueProgress.progressBar();
		writableQueueProgressBar.setValue(0);
		writableQueueProgressBar.setOrientation(SwingConstants.VERTICAL);
		
		writableQueueSupervisonPanel.add(m_writableQueueProgress, "cell 0 1,growy");
		
		tfWritableQueue = new JTextField();
		tfWritableQueue.setColumns(5);
		tfWritableQueue.setEditable(false);
		writableQueueSupervisonPanel.add(tfWritableQueue, "cell 0 2,alignx center");
		
		// ------- Temps Unzip -----------
		JPanel panel = new JPanel();
		actualSystemStatusPanel.add(panel, "cell 0 1,growx");
		panel.setLayout(new MigLayout("", "", ""));
		
		JLabel lblPoolSystemSize = new JLabel("Nombre d'éléments dans le système:");
		panel.add(lblPoolSystemSize, "cell 0 0");
		
		// Starts from the same getPoolSize figure as tfPool. setPoolSystemSize replaces it
		// afterwards.
		m_tfPoolSystemSize = new JTextField(m_generationOctree != null ? m_generationOctree.getPoolSize() + "" : "0");
		panel.add(m_tfPoolSystemSize, "cell 1 0,growx");
		m_tfPoolSystemSize.setColumns(5);
		m_tfPoolSystemSize.setEditable(false);
		
		final JLabel lblUnzipDuration = new JLabel(
				"Temps de conservation en RAM des bitGrid si non utilisées:");
		panel.add(lblUnzipDuration, "cell 0 1");
		
		m_textUnzipDuration = new JTextField();
		panel.add(m_textUnzipDuration, "cell 1 1,growx");
		m_textUnzipDuration.setColumns(10);
		m_textUnzipDuration.setEditable(false);
		
		JLabel lblPoolSystemUnit = new JLabel("min");
		panel.add(lblPoolSystemUnit, "cell 2 1");
		
		//--------Ram Supervison panel
		JPanel ramSupervisonPanel = new JPanel();
		actualSystemStatusPanel.add(ramSupervisonPanel, "cell 1 0,growx");
		ramSupervisonPanel.setLayout(new MigLayout("", "[center]", ""));
		
		JLabel lblRam = new JLabel("RAM");
		ramSupervisonPanel.add(lblRam, "cell 0 0");
		
		m_ramProgress = new RvProgressBar();
		JProgressBar ramProgressBar = m_ramProgress.progressBar();
		ramProgressBar.setOrientation(SwingConstants.VERTICAL);
		ramProgressBar.setValue(0);
		ramSupervisonPanel.add(m_ramProgress, "flowy,cell 0 1");
		
		tfRam = new JTextField();
		ramSupervisonPanel.add(tfRam, "cell 0 2");
		tfRam.setColumns(5);
		tfRam.setEditable(false);

// ------------Panel Parametre de supervision système----------
		JPanel modificationSystemPanel = new JPanel();
		m_mainPanel.add(modificationSystemPanel, "cell 0 1,grow");
		modificationSystemPanel.setLayout(new MigLayout("", "", ""));
		modificationSystemPanel.setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Modificateurs du système",
				TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		// ------ Pool Size
		JLabel lblTailleDeLa = new JLabel("Taille de la pool:");
		modificationSystemPanel.add(lblTailleDeLa, "cell 0 0,alignx trailing");
		m_spinnerPoolSize = new JSpinner();
		modificationSystemPanel.add(m_spinnerPoolSize, "cell 1 0");
		m_spinnerPoolSize.setFont(new Font("Tahoma", Font.BOLD, 11));
		// The spinner has a floor of 0, no ceiling and a step of 1. It starts at the work order's
		// current pool size, or at 500 when there is no work order. The model holds Integer
		// values, which the button's (int) cast relies on.
		m_spinnerPoolSize.setModel(new SpinnerNumberModel(new Integer(m_octreeCreationWorkOrder != null ? m_octreeCreationWorkOrder.getPoolSize() : 500), new Integer(0), null,
				new Integer(1)));
		m_spinnerPoolSize.setMinimumSize(new Dimension(50, 20));
		
		JButton poolSizeButton = new JButton("Valider");
		// Converts the target size into a delta against the work order's live pool size. For
		// example, with a spinner at 520 and a pool at 500 it calls modifyPool(20, 1), and with
		// 480 it calls modifyPool(20, 0). An equal value sends nothing. Without a work order the
		// click does nothing.
		poolSizeButton.addActionListener(event -> {
			int newValue = (int) m_spinnerPoolSize.getValue()	;
			if (m_octreeCreationWorkOrder != null) {
				int poolSize = m_octreeCreationWorkOrder.getPoolSize() ;
				int diff = newValue - poolSize ;
				if(diff != 0) {
					 			/* add */ 		/* remove pool */
					m_octreeCreationWorkOrder.modifyPool(Math.abs(diff), diff > 0 ? 1:0);
				}
			}
		});
		modificationSystemPanel.add(poolSizeButton, "cell 2 0");
		
		// ------ UnzipTime
		
		JLabel lblDureDeUnzip = new JLabel(
				"Temps de conservation en RAM des bitGrid si non utilisées:");
		modificationSystemPanel.add(lblDureDeUnzip, "cell 0 1,alignx trailing");
		m_spinnerUnzipDuration = new JSpinner();
		modificationSystemPanel.add(m_spinnerUnzipDuration, "cell 1 1");
		m_spinnerUnzipDuration.setFont(new Font("Tahoma", Font.BOLD, 11));
		// getZipDuration is in milliseconds and is shown in minutes. For example, 90000 ms divided
		// by 60000 gives 1.5. The step of 0.1 min is 6 seconds.
		m_spinnerUnzipDuration.setModel(new SpinnerNumberModel(new Float((float) (m_machineGunByteWorker != null ?(m_machineGunByteWorker.getZipDuration()/(1000*60.0)) : 1.0)), new Float(0),null ,new Float(0.1)));
		m_spinnerUnzipDuration.setMinimumSize(new Dimension(50, 20));
		
		JCheckBox unzipDurationButton = new JCheckBox("Manuel");
		// Each toggle sends the checkbox state together with the spinner value converted back to
		// milliseconds. For example, 1.5 min becomes 90000. Changing the spinner alone sends
		// nothing until the box is clicked again. The worker is fetched fresh from the work order
		// rather than read from m_machineGunByteWorker.
		unzipDurationButton.addActionListener(event -> {
		float newValue = (float) m_spinnerUnzipDuration.getValue()	;
		if (m_octreeCreationWorkOrder != null && m_octreeCreationWorkOrder.getMachineGunByteWorker() != null) {
			m_octreeCreationWorkOrder.getMachineGunByteWorker()
				.setZipDurationForced(unzipDurationButton.isSelected(), newValue * (1000 * 60));
		}
	});
		modificationSystemPanel.add(unzipDurationButton, "cell 2 1");
		
		
	}

}
