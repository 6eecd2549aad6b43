/*
 * Builds a modal preferences dialog with four tabs and fills them from the current configuration
 * before packing. The look and feel combo and the two folder fields are handled here, while the
 * input controls are delegated to an InputControlsPanel that loads and applies itself, and the
 * units tab is a self-contained panel. OK runs apply, which stops at a failure of the controls
 * panel. Otherwise it updates the look and feel, the editable folders and the static mouse
 * settings, then writes both configurations. Cancel and closing only dispose.
 */
package preferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import app.project.RvProjectManager;

import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.units.RvUnitConfigPanel;

import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;

/**
 * The preferences of the user: look and feel (tab 0), shared folders (tab 1), input controls
 * (tab 2) and units (tab 3, applied as they are chosen). OK applies them and writes the user
 * configuration and the project's user configuration.
 */
public class Configuration_Dialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final MySurvey_Core m_core;
	private final MySurveyConfiguration m_config;

	private final JTabbedPane m_tabbedPane = new JTabbedPane();
	private final JComboBox<LookAndFeel.LAF> m_comboLAF = new JComboBox<>(LookAndFeel.LAF.values());
	private final JTextField m_tfShareFolder = new JTextField(30);
	private final JTextField m_tfSubscriptionFolder = new JTextField(30);
	/**
	 * Loads its values in loadValues through d2g and is checked first in apply, where a false
	 * result keeps the dialog open.
	 */
	private final InputControlsPanel m_inputControls;

	public Configuration_Dialog(JFrame frame, MySurvey_Core core) {
		super(frame, RvTranslation.getString("Configuration_Dialog.ttc.title"), true);
		m_core = core;
		m_config = core.get_MySurvey_Configuration();
		m_inputControls = new InputControlsPanel(core, null);

		m_tabbedPane.addTab(RvTranslation.getString("Configuration_Dialog.ttc.tabGeneral"), createGeneralPanel());
		m_tabbedPane.addTab(RvTranslation.getString("Configuration_Dialog.ttc.tabFolders"), createFoldersPanel());
		m_tabbedPane.addTab(RvTranslation.getString("Configuration_Dialog.ttc.tabControls"), m_inputControls);
		m_tabbedPane.addTab(RvTranslation.getString("Configuration_Dialog.ttc.tabUnits"), new RvUnitConfigPanel());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton(RvTranslation.getString("Base.OK"));
		// The dialog is disposed only when apply returns true, so a rejected controls tab leaves
		// it open with its edits.
		btnOk.addActionListener(e -> {
			if (apply())
				dispose();
		});
		JButton btnCancel = new JButton(RvTranslation.getString("Base.CANCEL"));
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_tabbedPane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The fields are filled before pack so the window is sized around the loaded contents.
		loadValues();
		pack();
	}

	private JPanel createGeneralPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[][grow,fill]", "[]"));
		panel.add(new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.lookAndFeel")));
		panel.add(m_comboLAF);
		return panel;
	}

	private JPanel createFoldersPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[][grow,fill][]", "[][]"));
		addFolderRow(panel, "Configuration_Dialog.ttc.shareFolder", m_tfShareFolder);
		addFolderRow(panel, "Configuration_Dialog.ttc.subscriptionFolder", m_tfSubscriptionFolder);
		return panel;
	}

	private void addFolderRow(JPanel panel, String sKey, JTextField field) {
		panel.add(new JLabel(RvTranslation.getString(sKey)));
		panel.add(field);
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			// The chooser opens at the folder typed in the field. Approving copies the chosen
			// directory's path back into it, and cancelling leaves the field as it was.
			JFileChooser chooser = new JFileChooser(field.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				field.setText(chooser.getSelectedFile().getPath());
		});
		panel.add(browse, "wrap");
	}

	private void loadValues() {
		// Selects the entry whose name matches the active look and feel. With no match, the combo
		// keeps its first entry.
		for (LookAndFeel.LAF laf : LookAndFeel.LAF.values())
			if (laf.getName().equals(LookAndFeel.getLookAndFeelName()))
				m_comboLAF.setSelectedItem(laf);
		m_tfShareFolder.setText(toText(m_config.get_SHAREFOLDER_PATH()));
		m_tfSubscriptionFolder.setText(toText(m_config.get_SHAREFOLDERLOAD_PATH()));
		// Read-only folders are shown but cannot be edited, and apply skips writing them, so their
		// configured values stay as they are.
		m_tfShareFolder.setEditable(!m_config.get_SHAREFOLDER_PATH_isReadOnly());
		m_tfSubscriptionFolder.setEditable(!m_config.get_SHAREFOLDERLOAD_PATH_isReadOnly());
		m_inputControls.d2g();
	}

	private static String toText(Path path) {
		return path == null ? "" : path.toString();
	}

	/** Applies the dialog to the application and writes the user configuration. */
	private boolean apply() {
		// A rejected controls tab stops here, before anything else is written.
		if (!m_inputControls.apply())
			return false;
		LookAndFeel.LAF laf = (LookAndFeel.LAF) m_comboLAF.getSelectedItem();
		// Only a different look and feel is stored and switched, so pressing OK without changing
		// it does not reapply it.
		if (laf != null && !laf.getName().equals(LookAndFeel.getLookAndFeelName())) {
			m_config.set_LOOKANDFEELNAME(laf.getName());
			LookAndFeel.setLookAndFeel_byName(laf.getName());
		}
		if (!m_config.get_SHAREFOLDER_PATH_isReadOnly())
			m_config.set_SHAREFOLDER_PATH(m_tfShareFolder.getText());
		if (!m_config.get_SHAREFOLDERLOAD_PATH_isReadOnly())
			m_config.set_SHAREFOLDERLOAD_PATH(m_tfSubscriptionFolder.getText());
		// the user configuration writes the values of RvConfiguration: hand it those just applied
		RvConfiguration.set_MOUSEROTATIONMODE(ManipulatorStatic.getModePOVS());
		// The rotation speed from the manipulator is truncated to an int here.
		RvConfiguration.set_MOUSEROTATIONSPEED((int) ManipulatorStatic.getSpeedPOV());
		RvConfiguration.set_MOUSEROTATIONSPEEDIN3D(ManipulatorFirstPerson.getSpeed3D());
		RvConfiguration.set_MOUSEZOOMSPEED(m_core.m_mouseZoomSpeed);
		RvConfiguration.set_MOUSEZOOMSPEEDIN3D(m_core.m_mouseZoomSpeedIn3D);
		RvConfiguration.set_MOUSEZOOMCONTROLINVERT(m_core.m_mouseZoomControlInvert);
		RvConfiguration.set_MOUSEZOOMCONTROLINVERTIN3D(m_core.m_mouseZoomControlInvertIn3D);
		RvConfiguration.setHeightHuman(m_core.m_fHeightHuman);
		// A failed write is only logged: apply still returns true and the dialog closes.
		if (!m_config.writeUserConfig())
			Rvlog.logger.error("The user configuration could not be written.");
		// the share and subscription folders are keys of the project's user configuration, read at the start
		m_config.writeProjectUserConfig(RvProjectManager.getCurrent().getMainProject());
		return true;
	}

	/** Opens the dialog on the given tab. */
	public Configuration_Dialog selectTab(int index) {
		// An index outside the tabs is ignored. Returning this lets a caller chain it, e.g.
		// selectTab(2).showNow() to open on the controls tab.
		if (index >= 0 && index < m_tabbedPane.getTabCount())
			m_tabbedPane.setSelectedIndex(index);
		return this;
	}

	/** Shows the dialog over the main window; it is modal. */
	public void showNow() {
		setLocationRelativeTo(getOwner());
		// Because the dialog is modal, setVisible blocks until it is disposed by OK, Cancel or
		// closing.
		setVisible(true);
	}
}
