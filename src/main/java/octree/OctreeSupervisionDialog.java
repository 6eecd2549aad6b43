package octree;

import io.workorder.MachineGunByteWorker;
import io.workorder.RvOctreeCreationWorkOrder;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import net.miginfocom.swing.MigLayout;

import util.logging.Rvlog;

/**
 * support for octree gui dialog
 *
 */
public class OctreeSupervisionDialog extends JFrame {

	private static final long serialVersionUID = 1L;

	private JPanel contentPane;

	/**
	 * pool gauge widget
	 */
	private GaugeInfo m_gauge_Pool;

	/**
	 * sortable queue while indexing<br/>
	 * read state
	 */
	private GaugeInfo m_gauge_SortableQueue;

	/**
	 * writable queue while indexing<br/>
	 * write state
	 */
	private GaugeInfo m_gauge_WritableQueue;

	/**
	 * jvm memory consumption gauge
	 */
	private GaugeInfo m_gauge_RAM;

	/**
	 * link to the gui dedicated to create and manage an octree
	 */
	private MySurvey_SIOCGenerator m_generationOctree;

	/**
	 * link to the object managing the indexation
	 */
	private RvOctreeCreationWorkOrder m_octreeCreationWorkOrder;

	/**
	 * link to the object managing the .msr writing
	 */
	private MachineGunByteWorker m_machineGunByteWorker;

	/**
	 * label showing the pool size
	 */
	private  JLabel m_lb_poolSize;
	/**
	 * label showing the zip cache duration (in minutes)
	 */
	private  JLabel m_lb_cacheDuration;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// When run standalone there is no owner, so no work order exists and the controls stay
		// inert.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					OctreeSupervisionDialog frame = new OctreeSupervisionDialog(null);
					frame.setVisible(true);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * Escape goes through the overridden setVisible(false), so the owner's supervision button is
	 * released as well.
	 */
	ActionListener escapeKeyActionListener = (ae) -> { setVisible(false); };
	private JSpinner m_spinnerPoolSize;
	private JSpinner m_spinnerCacheDuration;

	private JButton m_btn_reset;

	private JButton m_btn_Apply;

	/**
	 * Create the frame.
	 */
	public OctreeSupervisionDialog(final MySurvey_SIOCGenerator p_generationOctree) {
		setTitle("Supervision Spatial Index");
		setLocationRelativeTo(p_generationOctree);

		// Octree generation gui
		m_generationOctree = p_generationOctree;

		// octree generatio object
		if(m_generationOctree != null)
		{
			// The work order and writer are fetched only once, here. If there is no generator or
			// no work order at this point, Apply and Annuler stay disabled for the life of the
			// dialog.
			m_octreeCreationWorkOrder = m_generationOctree.getOctreeCreationWorkOrder();
			if(m_octreeCreationWorkOrder != null)
				m_machineGunByteWorker = m_octreeCreationWorkOrder.getMachineGunByteWorker();
		}

		// escape key will close the window
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // always on top of the MySurvey_SIOCGenerator frame
		setAlwaysOnTop(true);
		setType(Window.Type.UTILITY);

		setBounds(100, 100, 411, 395);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("ins 0", "[300px:n,grow]", "[grow][]"));

		setMinimumSize(new Dimension(350, 300));
		JPanel panel_status = new JPanel();
		panel_status.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPane.add(panel_status, "cell 0 0,grow");
		panel_status.setLayout(new MigLayout("", "[][][][][grow]", "[grow][]"));

		m_gauge_Pool = new GaugeInfo("Pool", 20, 50, true);

		panel_status.add(m_gauge_Pool, "cell 0 0,growy");

		m_gauge_SortableQueue = new GaugeInfo("Sortable queue", 50, 80, false);
		panel_status.add(m_gauge_SortableQueue, "cell 1 0,grow");

		m_gauge_WritableQueue = new GaugeInfo("Writable queue", 50, 80, false);
		panel_status.add(m_gauge_WritableQueue, "cell 2 0,growy");

		m_gauge_RAM = new GaugeInfo("RAM", 50, 95, false);
		panel_status.add(m_gauge_RAM, "cell 4 0,alignx right,growy");

		// infos Panel
		JPanel panel_statusInfos = new JPanel();
		panel_status.add(panel_statusInfos, "flowx,cell 0 1 5 1,growx");
		panel_statusInfos.setLayout(new MigLayout("ins  0", "[][]", "[][]"));

		JLabel lblNombreDlementsDans = new JLabel("Nombre d'\u00E9lements dans le cache :");
		panel_statusInfos.add(lblNombreDlementsDans, "flowx,cell 0 0");

		m_lb_poolSize = new JLabel("pool size");
		m_lb_poolSize.setFont(new Font("Tahoma", Font.BOLD, 11));
		panel_statusInfos.add(m_lb_poolSize, "cell 1 0,alignx left");

		JLabel lblDureDeMmoire = new JLabel("Dur\u00E9e de m\u00E9moire cache (minutes) :");
		panel_statusInfos.add(lblDureDeMmoire, "flowx,cell 0 1");

		m_lb_cacheDuration = new JLabel("cache");
		m_lb_cacheDuration.setFont(new Font("Tahoma", Font.BOLD, 11));
		panel_statusInfos.add(m_lb_cacheDuration, "cell 1 1,alignx left");

		// user can control the data associated to the octree creation
		JPanel panel_UserCustom = new JPanel();

		panel_UserCustom.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		contentPane.add(panel_UserCustom, "cell 0 1,grow");
		panel_UserCustom.setLayout(new MigLayout("", "[][70px:n][grow][]", "[][]"));

		JLabel lblNewLabel = new JLabel("Nombre d'\u00E9lements dans le cache");
		panel_UserCustom.add(lblNewLabel, "cell 0 0,alignx left");

		m_btn_reset = new JButton("Annuler");
		m_btn_reset.addActionListener((ae)-> {
			this.manageUserInput(true);
		});
		panel_UserCustom.add(m_btn_reset, "cell 3 0,growx");

		JLabel lblDureDeConservation = new JLabel("Dur\u00E9e de m\u00E9moire cache (minutes)");
		panel_UserCustom.add(lblDureDeConservation, "cell 0 1,alignx left");

		// create apply button
		m_btn_Apply = new JButton("Appliquer");
		m_btn_Apply.addActionListener( e -> {
			if(m_octreeCreationWorkOrder != null) {
				// The difference is passed as an absolute count plus a direction flag: 1 grows the
				// pool, 0 shrinks it. For example, a spinner at 2500 with a pool of 500 gives
				// modifyPool(2000, 1).
				int intValue = (Integer) m_spinnerPoolSize.getValue();
				int poolSize = m_octreeCreationWorkOrder.getPoolSize();
				int diff = intValue - poolSize;
				if(diff != 0) {
					m_octreeCreationWorkOrder.modifyPool(Math.abs(diff), diff > 0 ? 1 : 0);
				}

				// The spinner is in minutes and the writer expects milliseconds, so 3 minutes
				// becomes 180000.
				intValue = (Integer) m_spinnerCacheDuration.getValue();

				// The writer is looked up again from the work order rather than taken from the
				// cached field.
				if(m_octreeCreationWorkOrder.getMachineGunByteWorker() != null) {
					// update the zip duration, and force the relalization of a zip
					m_octreeCreationWorkOrder.getMachineGunByteWorker().setZipDurationForced(true, intValue * 60000);
				}
			}
			// Nothing re-reads the work order here. The buttons come back only when a spinner
			// value changes next.
			m_btn_Apply.setEnabled(false);
			m_btn_reset.setEnabled(false);
		});
		panel_UserCustom.add(m_btn_Apply, "flowx,cell 3 1,grow");

		m_spinnerPoolSize = new JSpinner();
		// Start 500, minimum 500, maximum 10000, step 1000. The arrows give 500, 1500 … 9500,
		// because the next step would pass the maximum. 10000 and other in-range values can only
		// be typed.
		m_spinnerPoolSize.setModel(new SpinnerNumberModel(500, 500, 10000, 1000));
		panel_UserCustom.add(m_spinnerPoolSize, "cell 1 0,growx");
		// each valid edit is committed at once and updates the buttons state
		JComponent compPoolsize = m_spinnerPoolSize.getEditor();
		// This cast relies on the spinner's default editor, whose first child is a formatted text
		// field with a DefaultFormatter. Commit-on-valid-edit makes the change listener fire while
		// typing, not only on Enter or focus loss.
		JFormattedTextField field = (JFormattedTextField) compPoolsize.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
		formatter.setCommitsOnValidEdit(true);
		m_spinnerPoolSize.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		    	manageUserInput( false );
		    }
		});

		m_spinnerCacheDuration = new JSpinner();
		// Cache duration runs from 1 to 10 minutes in steps of 1.
		m_spinnerCacheDuration.setModel(new SpinnerNumberModel(1, 1, 10, 1));
		panel_UserCustom.add(m_spinnerCacheDuration, "cell 1 1,growx");
		JComponent comp = m_spinnerCacheDuration.getEditor();
		field = (JFormattedTextField) comp.getComponent(0);
		formatter = (DefaultFormatter) field.getFormatter();
		formatter.setCommitsOnValidEdit(true);
		m_spinnerCacheDuration.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		    	manageUserInput( false );
		    }
		});

		// set default values
		m_gauge_Pool.get_progressBar().setIndeterminate(true);
		m_gauge_SortableQueue.get_progressBar().setIndeterminate(true);
		m_gauge_WritableQueue.get_progressBar().setIndeterminate(true);
		m_gauge_RAM.setProgress(0);

		// Compares the spinner defaults with the live work-order values, so the buttons start
		// enabled if they already differ.
		this.manageUserInput( false );
	}

	/**
	 * When reset is true, the spinners are set back to the work order's current values and the
	 * buttons end up disabled. When it is false, the buttons are enabled if either spinner differs
	 * from those values. Each setValue during a reset fires the change listener, which re-enters
	 * this method with false before the outer call finishes.
	 */
	protected void manageUserInput(boolean reset) {
		boolean enableButtons = false;
		if(m_octreeCreationWorkOrder != null) {
			int intValue = (Integer) m_spinnerPoolSize.getValue();
			int poolSize = m_octreeCreationWorkOrder.getPoolSize();
			int diff = intValue - poolSize;
			if(diff != 0) {
				if(reset)
					m_spinnerPoolSize.setValue(poolSize);
				else
					enableButtons = true;
			}

			intValue = (Integer) m_spinnerCacheDuration.getValue();

			if(m_octreeCreationWorkOrder.getMachineGunByteWorker() != null) {
				// Milliseconds are truncated to whole minutes. For example, 90000 ms becomes 1, so
				// a spinner at 1 counts as unchanged.
				int zipDuration = (int) (m_octreeCreationWorkOrder.getMachineGunByteWorker().getZipDuration()/60000.0);
				if(intValue != zipDuration) {
					if(reset)
						m_spinnerCacheDuration.setValue(zipDuration);
					else
						enableButtons = true;
				}
			}
		}
		m_btn_Apply.setEnabled(enableButtons);
		m_btn_reset.setEnabled(enableButtons);
	}


	/**
	 * set the progress info of the corresponding gauge
	 *
	 * @param info the number of element
	 * @param progressval the gauge progress value
	 */
	public void setPoolValue(long info, int progressval) {
		m_gauge_Pool.setInfo(info);
		m_gauge_Pool.setProgress(progressval);
	}

	/**
	 * set the progress info of the corresponding gauge
	 *
	 * @param info the number of element
	 * @param progressval the gauge progress value
	 */
	public void setSortableValue(long info, int progressval) {
		m_gauge_SortableQueue.setInfo(info);
		m_gauge_SortableQueue.setProgress(progressval);
	}

	/**
	 * set the progress info of the corresponding gauge
	 *
	 * @param info the number of element
	 * @param progressval the gauge progress value
	 */
	public void setWritableQueueValue(long info, int progressval) {
		m_gauge_WritableQueue.setInfo(info);
		m_gauge_WritableQueue.setProgress(progressval);
	}

	/**
	 * set the progress info of the corresponding gauge
	 *
	 * @param info the free ram
	 * @param progressval the gauge progress value
	 */
	public void setRamValue(long info, int progressval) {
		m_gauge_RAM.setInfo(info);
		m_gauge_RAM.setProgress(progressval);
	}

	/**
	 * set the pool size
	 *
	 * @param value the pool size
	 */
	public void setPoolSystemSize(int value) {
		m_lb_poolSize.setText(""+value);
	}

	/**
	 * set the duration of useful zip cache in minutes
	 *
	 * @param value the duration
	 */
	public void setUnzipDurationValue(float value) {
		m_lb_cacheDuration.setText(""+value);
	}

	@Override
	public void setVisible(boolean b) {
		// The owner's toggle is cleared only when hiding and only if an owner exists, so the
		// toggle keeps matching the dialog's visibility.
		if(!b && m_generationOctree != null) {
			// the button on the owner has to be pressed out
			if(m_generationOctree.get_btn_supervision().isSelected())
				m_generationOctree.get_btn_supervision().setSelected(false);
		}
		super.setVisible(b);
	}
}
