/*
 * Shows a Swing dialog in which the user picks one of the application's panels, picks a
 * destination path, and then records that panel to an MP4 file through a VideoRecordingManager.
 * The Record, Pause and Stop buttons drive a small state machine (m_state). updateDialogState
 * turns each state into enabled, selected and visible flags on the widgets. startRecording turns
 * the chosen path into a free .mp4 file name before it creates the manager. The manager reports
 * progress through a callback, and when that progress reaches 1 the dialog resets itself back to
 * READY.
 */
package IO.video;

import app.project.RvProjectManager;

import components.pathPanel.SystemFolderPanel;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

import view.gen.RvPanel;

@SuppressWarnings("serial")
public class Dialog_VideoRecording extends JDialog {

	/**
	 * A backslash separator, valid on Windows only.
	 */
	private static final String SEPARATOR = "\\";
	/**
	 * REINITIALIZING is a transient state: updateDialogState clears the widgets and then moves
	 * straight on to READY.
	 */
	private enum State {
		REINITIALIZING, RECORDING, PAUSED, READY, FINALIZING
	}
	
	
	protected static final String DEFAULT_NAME = "MySurveyRecord";
	protected static final String FORMATMP4 = "mp4";
	protected static final String EXTENSIONMP4 = ".mp4";

	private final JPanel contentPanel = new JPanel();
	private SystemFolderPanel m_systemFolderPanel;
	private JComboBox<String> m_panelToRecordComboBox;
	/**
	 * Is non-null only between a successful startRecording and a successful stopRecording, or a
	 * close; the next Record press checks it for null.
	 */
	private VideoRecordingManager m_vrm;
	/**
	 * Stop is a plain JButton but shares the group, so clearSelection also clears the toggle
	 * buttons.
	 */
	private final ButtonGroup m_buttonGroup = new ButtonGroup();
	
	private AbstractButton m_btnToggleStop = new JButton();
	private AbstractButton m_btnTogglePause = new JToggleButton();
	private AbstractButton m_btnToggleRecord = new JToggleButton();
	private State m_state = State.READY;
	
	/**
	 * Maps each panel's customName to the panel; the combo box shows its keys and startRecording
	 * looks up the chosen view in it. Panels that share a name collapse to one entry, and the last
	 * one put wins.
	 */
	private Map<String, RvPanel> m_rvPanelMap = new HashMap<>();
	/**
	 * Range 0 to 100, so the manager's fraction is scaled by 100 in the progress callback.
	 */
	private JProgressBar m_progressBar = new JProgressBar(0, 100);

	/** Create the dialog.
	 * @param parent 
	 */
	public Dialog_VideoRecording(Window parent) {
		super(parent);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setSize(new Dimension(650, 530));
		if (parent != null) {
			setLocationRelativeTo(parent);
		}
		getContentPane().setLayout(new MigLayout("", "[434px,grow][15.00]",
				"[228px,grow][33px]"));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, "cell 0 0,grow");
		contentPanel.setLayout(new MigLayout("", "[561.00,grow]",
				"[][][51.00][58.00,grow][grow]"));
		// While the dialog has focus, the application's own key handling is suspended, so keys
		// typed here do not trigger global shortcuts; it is restored when focus leaves.
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				MySurveyAppState.getCurrent()
						.ignoreApplicationKeyEvents();
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				MySurveyAppState.getCurrent()
						.manageApplicationKeyEvents();
			}

		});
		// Each time the dialog is shown, the map and the combo model are rebuilt from only the
		// panels currently showing. The constructor's first fill, by contrast, takes every panel.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				m_panelToRecordComboBox.removeItem(
						m_panelToRecordComboBox.getModel());
				m_rvPanelMap.clear();
				for (RvPanel pnl : MySurveyAppState.getCurrent()
						.panels()) {
					if (pnl.isShowing()) {
						m_rvPanelMap.put(pnl.customName(), pnl);
					}
				}
				m_panelToRecordComboBox.setModel(
						new DefaultComboBoxModel<>(
						m_rvPanelMap.keySet().toArray(new String[] {})));
			}

		});
		
		JPanel pnl_viewSelection = new JPanel();
		pnl_viewSelection.setBorder(new TitledBorder(
				null, "Enregistrement", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		contentPanel.add(pnl_viewSelection, "cell 0 0,grow");
		pnl_viewSelection.setLayout(new MigLayout("", "[561.00,grow]",
				"[][]"));

		
		JLabel lblVueEnregistrer =
				new JLabel("Sélectionner la vue à enregistrer :");
		pnl_viewSelection.add(lblVueEnregistrer, "cell 0 0");
		
		for (RvPanel p :
				MySurveyAppState.getCurrent().panels()
				.toArray(new RvPanel[0])) {
			m_rvPanelMap.put(p.customName(), p);
		}
		ComboBoxModel<String> panelSelectionModel =
				new DefaultComboBoxModel<>(
						m_rvPanelMap.keySet().toArray(new String[] {})
						);
		m_panelToRecordComboBox = new JComboBox<>(panelSelectionModel);
		// Only swaps the target of a recording already running; without a manager, the selection
		// is just read when Record is pressed.
		m_panelToRecordComboBox.addActionListener(
				e -> changePanelToRecord(m_rvPanelMap.get(
						m_panelToRecordComboBox.getSelectedItem())));
		pnl_viewSelection.add(m_panelToRecordComboBox, "cell 0 1,growx");

		IRvProject mainproject =
				RvProjectManager.getCurrent().getMainProject();
		// The default selection is a file, <export folder>/MySurveyRecord.mp4, not a folder, so
		// startRecording takes its non-directory branch unless the user picks a folder.
		String exportFolderPath =
				RvConfiguration.getcurrent().get_EXPORTFOLDER_PATH(mainproject)
								.resolve(DEFAULT_NAME + EXTENSIONMP4)
						.toString();
		m_systemFolderPanel = new SystemFolderPanel(this,
				null,
				null,
				"Choisir un dossier :",
				exportFolderPath,
				"Choisir le chemin d'export de l'image",
				false,false,true);

		m_systemFolderPanel.set_title("Choisir un dossier de destination :");
		m_systemFolderPanel.set_selectedPathAsString(exportFolderPath);
		contentPanel.add(m_systemFolderPanel, "cell 0 1,growx,aligny top");

		JPanel panelInfos = new JPanel();
		panelInfos.setLayout(new MigLayout("", "[grow]", "[23px]"));
		
		m_progressBar.setString("Enregistrement...");
		m_progressBar.setVisible(false);
		m_progressBar.setValue(0);
		panelInfos.add(m_progressBar, "cell 0 0,grow");
		contentPanel.add(panelInfos, "cell 0 2,grow");
		
		JPanel pnl_edition = new JPanel();
		FlowLayout pnl_editionFL = (FlowLayout) pnl_edition.getLayout();
		pnl_editionFL.setVgap(0);
		pnl_editionFL.setHgap(0);
		contentPanel.add(pnl_edition, "cell 0 3,alignx center,aligny center");
		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new TitledBorder(
				null, "Édition", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		pnl_edition.add(panel_1);
		
		
		m_buttonGroup.add(m_btnToggleRecord);
		m_btnToggleRecord.setBounds(new Rectangle(2, 2, 2, 2));
		panel_1.add(m_btnToggleRecord);
		m_btnToggleRecord.setPreferredSize(new Dimension(100, 100));
		m_btnToggleRecord.setToolTipText("Enregistrer la vue");
		m_btnToggleRecord.setIcon(
				RvIconHelper.setImageIcon("icons/recording/", "record_off.png", 100));
		m_btnToggleRecord.setSelectedIcon(
				RvIconHelper.setImageIcon("icons/recording/", "record_on.png", 100));
		m_btnToggleRecord.addActionListener(e -> toggleRecordButton());
		
		m_buttonGroup.add(m_btnTogglePause);
		m_btnTogglePause.setBounds(new Rectangle(2, 2, 2, 2));
		panel_1.add(m_btnTogglePause);
		m_btnTogglePause.setPreferredSize(new Dimension(100, 100));
		m_btnTogglePause.setToolTipText("Mettre en pause l'enregistrement");
		m_btnTogglePause.setIcon(
				RvIconHelper.setImageIcon("icons/recording/", "pause_off.png", 100));
		m_btnTogglePause.setSelectedIcon(
				RvIconHelper.setImageIcon("icons/recording/", "pause_on.png", 100));
		m_btnTogglePause.addActionListener(e -> togglePauseButton());
		
		m_buttonGroup.add(m_btnToggleStop);
		m_btnToggleStop.setBounds(new Rectangle(2, 2, 2, 2));
		panel_1.add(m_btnToggleStop);
		m_btnToggleStop.setPreferredSize(new Dimension(100, 100));
		m_btnToggleStop.setToolTipText("Arrêter l'enregistrement et sauvegarder la vidéo");
		m_btnToggleStop.setIcon(
				RvIconHelper.setImageIcon("icons/recording/", "stop_off.png", 100));
		// Stop is a plain button, so it gets a pressed icon rather than the selected icon used by
		// the two toggles.
		m_btnToggleStop.setPressedIcon(
				RvIconHelper.setImageIcon("icons/recording/", "stop_on.png", 100));
		m_btnToggleStop.addActionListener(e -> toggleStopButton());
		
		JPanel pnl_button = new JPanel();
		getContentPane().add(pnl_button, "cell 0 1,alignx right,aligny top");
		pnl_button.setLayout(new MigLayout("", "[65px]", "[23px]"));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(e -> close());
		pnl_button.add(cancelButton, "flowx,cell 0 0,alignx left,aligny top");

		addWindowListener(createWindowListener());
		

		// A null argument re-applies the current state (READY at construction) without changing
		// it. Because the constructor then shows the dialog itself, callers need not call
		// setVisible.
		updateDialogState(null);
		setVisible(true);
	}

	private WindowAdapter createWindowListener() {
		return new WinListener();
	}

	@SuppressWarnings("synthetic-access")
	private final class WinListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			onClose();
		}
	}

	private void changePanelToRecord(RvPanel panel) {
		// Calls changePanel only when the new panel differs from the one being recorded, so
		// reselecting the same name does nothing.
		if (m_vrm != null 
				&& !m_vrm.getCurrentPanel().equals(panel)) {
			m_vrm.changePanel(panel);
		}
	}

	private void updateDialogState(State state) {
		if (state != null) {
			m_state = state;
		}
		// Runs before the switch on every call, so the Pause button is hidden in every state.
		m_btnTogglePause.setVisible(false);
		switch (m_state) {
		case REINITIALIZING:
			m_progressBar.setValue(0);
			m_progressBar.setVisible(false);
			m_btnToggleRecord.setEnabled(false);
			m_btnTogglePause.setEnabled(false);
			m_btnToggleStop.setEnabled(false);
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			// The recursive call ends in READY, which re-enables the combo box, the folder panel
			// and Record. The flags set here are then overwritten.
			updateDialogState(State.READY);
			break;
		case FINALIZING:
			m_progressBar.setVisible(true);
			m_progressBar.setStringPainted(true);
			setEnableAllEditionButtons(false);
			// Uses the normal Record icon as its disabled icon, replacing the selected icon that
			// RECORDING set, so the disabled button no longer looks active while the file is being
			// finalized.
			m_btnToggleRecord.setDisabledIcon(m_btnToggleRecord.getIcon());
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			break;
		case PAUSED:
			m_btnToggleRecord.setEnabled(true);
			m_btnTogglePause.setEnabled(false);
			m_btnToggleStop.setEnabled(true);
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(true);
			m_btnToggleStop.setSelected(false);
			break;
		case READY:
			m_panelToRecordComboBox.setEnabled(true);
			m_systemFolderPanel.setEnabled(true);
			m_btnToggleRecord.setEnabled(true);
			m_btnTogglePause.setEnabled(false);
			m_btnToggleStop.setEnabled(false);
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			break;
		case RECORDING:
			m_btnToggleRecord.setEnabled(true);
			// Record stays enabled and selected here. A second press reaches startRecording with a
			// manager present, returns false, and only clears the group selection.
			m_btnToggleRecord.setDisabledIcon(
					m_btnToggleRecord.getSelectedIcon());
			m_btnTogglePause.setEnabled(true);
			m_btnToggleStop.setEnabled(true);
			m_btnToggleRecord.setSelected(true);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			m_systemFolderPanel.setEnabled(false);
			m_progressBar.setVisible(true);
			m_progressBar.setStringPainted(true);
			break;
		default:
			Rvlog.logger.error(
					"[VIDEO RECORDING] An error has occured");
			break;
		}
		revalidate();
		repaint();
	}

	private void toggleRecordButton() {
		// On failure the group selection is cleared, so the Record toggle does not stay pressed
		// without a recording behind it.
		if (startRecording()) {
			updateDialogState(State.RECORDING);
		} else {
			m_buttonGroup.clearSelection();
		}
	}

	private boolean startRecording() {
		// Expects a view to be selected in the combo box, because its item is dereferenced
		// directly.
		Path selectedPath = m_systemFolderPanel.get_selectedPath();
		String viewName = m_panelToRecordComboBox.getSelectedItem().toString();
		// Tries the bare name first, then suffixes 1, 2, ... until the file is free: inside the
		// selected folder, a folder named after the view, then MySurveyRecord.mp4,
		// MySurveyRecord1.mp4 and so on.
		if (selectedPath.toFile().isDirectory()) {
			/* The folder exists, we will automatically change the name
			 * if it already exists */
			int number = 0;
			String currentOccurance = "";
			File fullPath;
			do {
				fullPath = new File(selectedPath.toFile(),
						viewName
						+ File.separator
						+ DEFAULT_NAME
						+ currentOccurance
						+ "."
						+ FORMATMP4.toLowerCase());
				number++;
				currentOccurance = Integer.toString(number);
			} while (fullPath.exists());
			selectedPath = Paths.get(fullPath.toString());
		} else {
			// The path is not a folder. If it exists, the loop keeps its folder and base name but
			// forces the .mp4 extension. Example: out/clip.avi exists, so out/clip.mp4 is tried
			// first, then out/clip1.mp4, out/clip2.mp4 and so on until one is free.
			if (selectedPath.toFile().exists()) {
				/* A file with this name already exists. We will change the
				 * name */
				int number = 0;
				String currentOccurance = "";
				File fullPath;
				do {
					fullPath = new File(FilenameUtils
							.getFullPath(selectedPath.toString())
							+ File.separator
							+ FilenameUtils
							.getBaseName(selectedPath.toString())
							+ currentOccurance
							+ EXTENSIONMP4);
					number++;
					currentOccurance = Integer.toString(number);
				} while (fullPath.exists());
				selectedPath = Paths.get(fullPath.toString());
			} else if (!FilenameUtils.getExtension(selectedPath.toString())
					.equalsIgnoreCase(FORMATMP4)) {
				// A path that does not exist and has no extension is taken to be a folder that is
				// missing. The user is told, and no manager is created.
				if ("".equals(FilenameUtils.getExtension(
						selectedPath.toString()))) {
					/*folder doesn't exist*/
					JOptionPane.showMessageDialog(this,
							"Le dossier sélectionné n'existe pas.\n"
							+ "Veuillez le créer, ou en choisir un autre.",
							"Erreur lors de la création du dossier",
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				/* Else : file ends with extension thats not
				 * .mp4 -> convert to .mp4
				 */
				selectedPath = Paths.get(
						FilenameUtils.getFullPath(selectedPath.toString())
						+ FilenameUtils.getBaseName(selectedPath.toString())
						+ EXTENSIONMP4);
			}
		}

		VideoRecordingManager.ProgressConsumer progressConsumer = (fraction, message) -> {
			// A null fraction means the total is unknown, so the bar spins indeterminately.
			// Example: 0.42 sets the value to 42. At 1.0 the dialog is first reset to READY, which
			// hides the bar, and the value is then set to 100 on the hidden bar.
			boolean hasTotal = fraction != null;
			m_progressBar.setIndeterminate(!hasTotal);
			if (hasTotal) {
				if (fraction.floatValue() >= 1.) {
					updateDialogState(State.REINITIALIZING);
				}
				int f = (int)(fraction * 100.f);
				m_progressBar.setValue(f);
			}
			if (message != null) {
				m_progressBar.setString(message);
			}
		};

		// When a manager already exists this returns false without touching it, so a recording in
		// progress is never replaced.
		if (m_vrm == null) {
			m_vrm = new VideoRecordingManager(
					m_rvPanelMap.get(viewName),
					progressConsumer);
			if (m_vrm.startRecording(selectedPath)) {
				return true;
			}
			// A manager that failed to start is dropped, so that Record can be pressed again.
			m_vrm = null;
		}
		return false;
	}

	private void toggleStopButton() {
		// Cleared before stopping, so the buttons show no selection even when stopping fails. In
		// that case the state stays as it was.
		m_buttonGroup.clearSelection();
		if (stopRecording()) {
			updateDialogState(State.FINALIZING);
		}
	}

	private boolean stopRecording() {
		// Precondition: a manager exists. Stop is enabled only in RECORDING and PAUSED, both
		// reached after a successful start. On success the manager is dropped and the dialog waits
		// in FINALIZING until progress reaches 1.
		if (m_vrm.stopRecording()) {
			m_vrm = null;
			return true;
		}
		return false;
	}

	private void togglePauseButton() {
		updateDialogState(State.PAUSED);
		pauseRecording();
	}

	private boolean pauseRecording() {
		return false;
	}

	private void close() {
		// Stops any recording and then only hides the dialog. The window's close box takes the
		// other path, disposing the dialog after WinListener runs onClose.
		onClose();
		setVisible(false);
	}

	private void onClose() {
		if (m_vrm != null) {
			// The result is ignored; the manager is dropped whether or not stopping succeeds.
			m_vrm.stopRecording();
		}
		m_vrm = null;
		// Sets only the field. The buttons are refreshed from it on the next updateDialogState
		// call.
		m_state = State.READY;
	}

	private void setEnableAllEditionButtons(boolean b) {
		// Covers all three edition buttons and the view combo box. READY re-enables them one by
		// one rather than through this method.
		Enumeration<AbstractButton> elements = m_buttonGroup.getElements();
		while (elements.hasMoreElements()) {
			elements.nextElement().setEnabled(b);
		}
		m_panelToRecordComboBox.setEnabled(b);
	}


}
