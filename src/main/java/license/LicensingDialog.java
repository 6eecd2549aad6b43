/*
 * Shows the license held by the configuration's LicenseManager in a modal dialog. The user can
 * pick a new license, activate or deactivate it automatically, activate it manually, or load an
 * activation file. Every action ends in updateGUIFieldsWithLicenseObject, which re-reads the
 * manager and redraws the status, dates, user fields and buttons. The three activation buttons
 * serve both activation and deactivation: updateLicenseActivationButtons stores an
 * ActivationButtonAction name in their action command, and the click handlers read it back.
 * Automatic activation and deactivation run in SwingWorker threads and apply their results in
 * done() on the event thread. The static s_bLicenseModified flag records a license change across
 * dialog instances.
 */
package license;

import app.appstate.RvAppState;

import com.license4j.HardwareID;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import license.format.LicenseFormat;
import license.gui.CryptLexManualActivationDialog;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.images.IRvFileExt.RvFileExt;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

public class LicensingDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Accepted activation-file extensions, shared by the chooser filter in activateFilePerformed
	 * and the drop check in updateDropFile, so both paths accept the same set.
	 */
	private static List<RvFileExt> s_activationFileExts = List.of(new RvFileExt("dat"), new RvFileExt("l4j"),
			new RvFileExt("txt"));

	private Icon keyIcon = RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24);
	private MySurveyConfiguration m_cfgMySurvey;
	private LicenseManager licenseManager;
	/**
	 * Bound to ESC in the constructor, so ESC takes the same hide path as the validate button.
	 */
	ActionListener escapeKeyActionListener = e -> validateAndCloseDialog();

	// manage button states for activation //
	private enum ActivationButtonAction {
		/**
		 * These names, not the enum values, are what the buttons carry as action commands.
		 */
		NONE, ACTIVATE_LICENSE, DEACTIVATE_LICENSE;

		/**
		 * Matches exact, case-sensitive names, for example "ACTIVATE_LICENSE" gives
		 * ACTIVATE_LICENSE but "activate_license" gives NONE. Unlike valueOf, null, empty or
		 * unknown text yields NONE instead of throwing, so a button with an unexpected command
		 * does nothing when clicked.
		 */
		public static ActivationButtonAction fromString(String txt) {
			if (txt != null && !txt.isEmpty()) {
				for (ActivationButtonAction action : values()) {
					if (action.name().equals(txt)) {
						return action;
					}
				}
			}
			return ActivationButtonAction.NONE;
		}
	}

	private JButton m_btnActivateAuto;
	private JButton m_btnSelectLicense;
	private JTextField m_txtCompany;
	private JTextField m_txtEmail;
	private JPanel m_licenseInfosPanel;
	private JPanel m_userInfosPanel;
	private JTextField m_txtLicenseLimitDate;
	private JTextField m_txtLicenseStatus;
	private JTextField m_txtName;
	private JLabel m_lblProgress; // progress label near button to indicate
									// activation is in progress
	private JPanel m_pnlButtons;
	private JLabel m_lblLicenseType;
	private JPanel m_licenseDetailsPanel;
	private JButton m_btnValider;
	private JTextField m_txtLicensepath;
	private JTextField m_txtLicenseID;
	private JButton m_btnActivateManual;
	private JTextField m_txtLicenseDescription;
	private JButton m_btnActivateFile;
	/**
	 * Static, so the value outlives one dialog instance. It is set true after a new license is
	 * selected or a deactivation succeeds, and nothing in this class sets it back to false.
	 */
	private static boolean s_bLicenseModified = false;

	public static boolean isLicenseModified() {
		return s_bLicenseModified;
	}

	/**
	 * The configuration must supply a non-null license manager, since the writable-folder check
	 * below dereferences it. Listeners are added first, then every component is built by
	 * createPanelLayout, so all fields exist before componentShown can fire.
	 */
	public LicensingDialog(Window parent, MySurveyConfiguration cfgMySurvey) {
		// APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is hidden,
		// and blocks input to the application's other windows meanwhile.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		this.m_cfgMySurvey = cfgMySurvey;
		this.licenseManager = m_cfgMySurvey.getLicenseManager();

		BufferedImage buf = RvIconHelper.getBufIconResourceInAPP("icons/Mysurvey_licensing64.png");
		if (buf != null)
			setIconImage(buf);

		setResizable(false);

		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
				// Runs on each showing, not only the first, so reopening the dialog always
				// reflects the manager's current state.
				Rvlog.logger.info("-- >  licence Window shown");
				updateGUIFieldsWithLicenseObject();
				// With no license loaded, a programmatic click on the select-license button opens
				// the key selection dialog before the user sees an empty form.
				if(licenseManager != null && ! licenseManager.hasLicense()) {
					// open first the licence selection dialog
					m_btnSelectLicense.doClick();
				} 
				pack();
				// Suspends the application's global key handling while the dialog is open;
				// validateAndCloseDialog restores it with manageApplicationKeyEvents.
				if (RvAppState.getCurrent() != null)
					RvAppState.getCurrent().ignoreApplicationKeyEvents();
			}
		});

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				// The close box runs the same validation as the validate button; because the close
				// operation is DISPOSE_ON_CLOSE, dispose() follows afterwards.
				validateAndCloseDialog();
			}

			@Override
			public void windowOpened(WindowEvent e) {
			}
		});

		createPanelLayout();

		// add the keyboard shortcut on ESC for closing the dialog
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// When the license folder cannot be written, the dialog is hidden at once, without packing
		// or positioning. The UNDEFINED-version error message in validateAndCloseDialog can still
		// appear.
		if (licenseManager.isLicenceFolderIswritable()) {
			pack();
			this.setLocationRelativeTo(parent);
		} else {
			validateAndCloseDialog();
		}
	}

	/**
	 * Falls back to MYSURVEYAPPLICATION when the manager has no license information or that
	 * information names no product.
	 */
	private ProductLicense.Product getCurrentProduct() {
		LicenceInformation licenceInfo = licenseManager.getLicenceInfos();
		return (licenceInfo != null && licenceInfo.getCurrentProduct() != null) ? licenceInfo.getCurrentProduct()
				: ProductLicense.Product.MYSURVEYAPPLICATION;
	}

	/**
	 * Centers over the given frame, then shows the dialog; being modal, the call returns only once
	 * the dialog is hidden.
	 */
	public void display(JFrame parent) {
		this.setLocationRelativeTo(parent);
		this.setVisible(true);
	}

	@Override
	public void dispose() {
		// Any dispose, including the one triggered by the close box, ends the process with status
		// -1 while the license is not validated, so super.dispose() is reached only for a
		// validated license.
		if (!licenseManager.isLicenseValidated())
			System.exit(-1);

		super.dispose();
	}

	/**
	 * update the GUI fields with the license validation status and company informations
	 */
	private void updateGUIFieldsWithLicenseObject() {
		// Both panels are forced visible before computeHeight reads their bounds.
		this.m_licenseDetailsPanel.setVisible(true);
		this.m_userInfosPanel.setVisible(true);
		m_txtLicenseDescription.setText(licenseManager.getLicenseDescription());
		// Without a license the activation buttons are disabled and the user fields cleared. With
		// a license they are enabled and the type, description and file path are filled in.
		if (!licenseManager.hasLicense()) {
			m_lblLicenseType.setText("UNDEFINED");

			setEnabledActivationButtons(false);
			m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.13"));
			m_txtLicenseStatus.setForeground(Color.red);
			m_txtName.setText("");
			m_txtEmail.setText("");
			m_txtCompany.setText("");
			updateValidationButtonState(false);
		} else {
			setEnabledActivationButtons(true);
			updateValidationButtonState(true);
			m_lblLicenseType.setText(licenseManager.getLicenseVersionName());
			m_txtLicenseDescription.setText(licenseManager.getLicenseDescription());
			m_txtLicensepath.setText(licenseManager.getLicenceFileName());
			m_txtLicensepath.setToolTipText(licenseManager.getLicenceFileName());
		}

		// update gui with license status and last information about limit date or activation
		updateGUIWithLicenseStatus();
		// recompute the size of the form after having changed the visibility of the user panel and license info
		setSize(getWidth(), computeHeight());
		pack();
	}

	// compute a heigth depending of the number of lines to be displayed //
	private int computeHeight(){
		// Fixed allowance added above the lowest panel's bottom edge.
		int titleheight = 50;
		int height = 0;
		// Bounds come from the last layout pass. For example, license panel maxY 200, visible user
		// panel maxY 320 and button panel height 40 give 50 + 320 + 40 = 410.
		height = titleheight + (int) m_licenseInfosPanel.getBounds().getMaxY();
		if(m_userInfosPanel.isVisible())
			height =  titleheight + (int) m_userInfosPanel.getBounds().getMaxY();
		height += m_pnlButtons.getHeight();
		return height;
	}
	
	/**
	 * update the gui with the license status and limit date information
	 */
	private void updateGUIWithLicenseStatus() {
		// The status starts as the manager's getStatus text. The invalid branch below overwrites
		// it, and so does displayLicenseValidCase except for the CRYPTLEX format, where the
		// getStatus text stays.
		m_txtLicenseStatus.setText(licenseManager.getStatus());
		if (licenseManager.isLicenseValidated()) {
			displayLicenseValidCase();
		} else {
			// An invalid license hides all activation buttons (NONE) and gives the validate button
			// its cancel look.
			String status = licenseManager.getLicenseValidationStatus();
			m_txtLicenseStatus.setText(status);
			Rvlog.logger.error(new StringBuilder().append("license ValidationStatus : ").append(status).toString());
			m_txtLicenseStatus.setForeground(Color.red);
			updateLicenseActivationButtons(ActivationButtonAction.NONE);
			updateValidationButtonState(false);
		}

		// Checked after both branches, so the update-needed suffix is appended to whichever status
		// text was set, valid or not.
		if (licenseManager.licenseNeedUpdate()) {
			m_txtLicenseStatus.setText(new StringBuilder().append(m_txtLicenseStatus.getText()).append(" ")
					.append(Translation.getString("LicenseKeyGUI.ttc.LicenceUpdateNeeded")).toString());
		}

		// Runs after the branch above, so an expired license turns the validate button back to its
		// cancel look even when the branch set the validate look.
		updateGUIExpireDateInfo();
		this.m_txtLicenseID.setText(licenseManager.getLicenseID());
		this.m_txtName.setText(licenseManager.getUserField(LicenceInformation.LicenseUserField.USER_NAME));
		this.m_txtEmail.setText(licenseManager.getUserField(LicenceInformation.LicenseUserField.USER_MAIL));
		this.m_txtCompany.setText(licenseManager.getUserField(LicenceInformation.LicenseUserField.USER_COMPANY));
	}

	private void updateGUIExpireDateInfo() {
		m_txtLicenseLimitDate.setText(licenseManager.getFormattedExpireDate());
		// Red for an expired license, blue otherwise.
		if (licenseManager.licenseExpired()) {
			this.m_txtLicenseLimitDate.setForeground(Color.RED);
			updateValidationButtonState(false);
		} else {
			this.m_txtLicenseLimitDate.setForeground(Color.BLUE);
		}
	}

	/**
	 * display the correct values when the license is valid : license activated, or activation not required or activation pending.
	 */
	private void displayLicenseValidCase() {
		// Three valid cases: activated (green status, offer deactivation), activation not required
		// (offer nothing, allow validation), and activation pending (offer activation, show
		// remaining days, validate button in cancel look).
		if (licenseManager.isLicenseActivated()) {
			// For the CRYPTLEX format the status text is left as the manager's own status rather
			// than a translated message.
			if (licenseManager.getCurrentFormat() != LicenseFormat.CRYPTLEX)
				m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.2"));
			m_txtLicenseStatus.setForeground(new Color(0, 130, 0));
			updateValidationButtonState(true);
			updateLicenseActivationButtons(ActivationButtonAction.DEACTIVATE_LICENSE);
			m_btnValider.setEnabled(true);
		} else {
			if (licenseManager.isLicenseActivationNotRequired()) {
				if (licenseManager.getCurrentFormat() != LicenseFormat.CRYPTLEX)
					m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.6"));
				m_txtLicenseStatus.setForeground(new Color(0, 130, 0));
				m_txtLicenseLimitDate.setText(Translation.getString("LicenseKeyGUI.ttc.7")); // no limit
				m_txtLicenseStatus.setForeground(Color.blue);
				m_txtLicenseLimitDate.setForeground(Color.blue);
				updateLicenseActivationButtons(ActivationButtonAction.NONE);
				updateValidationButtonState(true);
				m_btnValider.setEnabled(true);
			} else {
				if (licenseManager.getCurrentFormat() != LicenseFormat.CRYPTLEX)
					m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.8"));
				// The remaining-days count is appended directly after the translated prefix text.
				m_txtLicenseLimitDate.setText(Translation.getString("LicenseKeyGUI.ttc.9") + licenseManager.getLicenseActivationDaysRemaining(null));
				m_txtLicenseStatus.setForeground(Color.blue);
				m_txtLicenseLimitDate.setForeground(Color.blue);
				updateLicenseActivationButtons(ActivationButtonAction.ACTIVATE_LICENSE);
				updateValidationButtonState(false);
			}
		}
	}

	/**
	 * update the button aspect depending on the needed action to do on activation
	 * @param actionType NONE, ACTIVATE_LICENSE or DEACTIVATE_LICENSE
	 */
	private void updateLicenseActivationButtons(ActivationButtonAction actionType) {
		switch (actionType) {
		case ACTIVATE_LICENSE:
			// A float license shows token wording instead of the activate label.
			m_btnActivateAuto.setText(licenseManager.isFloatLicense() ? "take a token" : Translation.getString("LicenseKeyGUI.ttc.btnActivate"));
			m_btnActivateAuto.setActionCommand(actionType.name());
			m_btnActivateAuto.setVisible(true);
			m_btnActivateAuto.setEnabled(true);

			// The manual and file buttons are shown, but enabled only when the manager allows
			// manual activation.
			m_btnActivateManual.setEnabled(licenseManager.enableManualActivation());
			m_btnActivateManual.setVisible(true);
			m_btnActivateManual.setActionCommand(actionType.name());
			m_btnActivateManual.setText(Translation.getString("LicenseKeyGUI.ttc.btnActivateManually"));

			m_btnActivateFile.setText(Translation.getString("LicenseKeyGUI.ttc.btnLoadActivation"));
			m_btnActivateFile.setEnabled(licenseManager.enableManualActivation());
			m_btnActivateFile.setVisible(true);
			break;

		case DEACTIVATE_LICENSE:

			m_btnActivateAuto.setActionCommand(actionType.name());
			m_btnActivateAuto.setText(Translation.getString("LicenseKeyGUI.ttc.3"));
			m_btnActivateAuto.setText(licenseManager.isFloatLicense() ? "release token" : Translation.getString("LicenseKeyGUI.ttc.3"));
			m_btnActivateAuto.setEnabled(true);
			m_btnActivateAuto.setVisible(true);

			m_btnActivateManual.setActionCommand(actionType.name());
			m_btnActivateManual.setText(Translation.getString("LicenseKeyGUI.ttc.4"));
			// Manual deactivation depends on enableManualDeactivation, and the file button only on
			// needFileForManualDeactivation.
			m_btnActivateManual.setEnabled(licenseManager.enableManualDeactivation());
			m_btnActivateManual.setVisible(true);

			m_btnActivateFile.setActionCommand(actionType.name());
			m_btnActivateFile.setText(Translation.getString("LicenseKeyGUI.ttc.5"));
			m_btnActivateFile.setEnabled(licenseManager.needFileForManualDeactivation());
			m_btnActivateFile.setVisible(true);
			break;

		case NONE:
		default:
			// The NONE command makes a click on the auto button fall through to the default case,
			// and makes the manual button treat itself as not in activate mode.
			m_btnActivateAuto.setActionCommand(ActivationButtonAction.NONE.name());
			m_btnActivateAuto.setVisible(false);
			m_btnActivateAuto.setEnabled(false);
			m_btnActivateManual.setActionCommand(ActivationButtonAction.NONE.name());
			m_btnActivateManual.setVisible(false);
			m_btnActivateManual.setEnabled(false);
			m_btnActivateFile.setActionCommand(ActivationButtonAction.NONE.name());
			m_btnActivateFile.setVisible(false);
			m_btnActivateFile.setEnabled(false);
			break;
		}
	}

	/**
	 * button click for entering a new licence key
	 * 
	 * @param evt
	 */
	private void changeProductKeyButtonClick(ActionEvent evt) {
		// An EDF license goes through the version picker; any other license goes through the key
		// entry dialog. Only a reported change sets the static modified flag and triggers a
		// refresh.
		boolean bChanged = false;

		if (licenseManager.isCurrentLicenseIsEdf()) {
			bChanged = showTypeDialogEDF();
		} else {
			bChanged = showTypeDialog();
		}
		if (bChanged) {
			s_bLicenseModified = true;
			updateGUIFieldsWithLicenseObject();
		}
	}

	private boolean showTypeDialogEDF() {
		LicenceVersion currentLicenceVersion = licenseManager.getLicenseVersion();
		LicenceTypeSelectionDialogEDF licenceKeySelectionDialogEDF = new LicenceTypeSelectionDialogEDF(this, currentLicenceVersion);
		licenceKeySelectionDialogEDF.setVisible(true);
		// Only a result of 0 applies the selected version to the manager; any other result leaves
		// the manager untouched and reports no change.
		if (licenceKeySelectionDialogEDF.getResult() != 0)
			return false;

		licenseManager.setEdfLicenseSelected(licenceKeySelectionDialogEDF.getLicenceVersionSelected());
		return true;
	}

	private boolean showTypeDialog() {
		LicenceTypeSelectionDialog licenceKeySelectionDialog = new LicenceTypeSelectionDialog(this);
		licenceKeySelectionDialog.setVisible(true);
		if (licenceKeySelectionDialog.getResult() != 0)
			return false;

		// A null key submits nothing. A key the manager rejects shows the manager's validation
		// status in an error box. Either way true is returned once the dialog result is 0.
		String key = licenceKeySelectionDialog.getLicenseKey();
		if (key != null && !licenseManager.submitNewLicenseKey(key)) {
			JOptionPane.showMessageDialog(this,
					new StringBuilder().append("License error: ").append(licenseManager.getLicenseValidationStatus()).toString(), "License Error", JOptionPane.ERROR_MESSAGE);
		}

		return true;
	}

	private void activatejButtonActionPerformed(ActionEvent evt) {
		// The validate button takes its cancel look before the outcome is known; the later refresh
		// sets it again.
		updateValidationButtonState(false);
		// The auto button's own action command, set by updateLicenseActivationButtons, decides the
		// operation; NONE or an unknown command does nothing.
		ActivationButtonAction action = ActivationButtonAction.fromString(m_btnActivateAuto.getActionCommand());
		switch (action) {
		case ACTIVATE_LICENSE:
			activateActionPerformed(evt);
			break;

		case DEACTIVATE_LICENSE:
			deactivateActionPerformed(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * activate the licence in a background worker and update the gui with the result
	 * 
	 * @param evt
	 */
	private void activateActionPerformed(ActionEvent evt) {

		// The select-license button is disabled too, so the license cannot change underneath the
		// background request.
		setEnabledActivationButtons(false); // first disable the button //
		// disable the "licence select" button when naking a request to
		// activate or deactivate so that we are consistent between the data
		// and the license file on disk //
		this.m_btnSelectLicense.setEnabled(false);

		// *** create a swing worker for automatic licence activation checking *** //
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			// the next method is called in parallel and is for executing the
			// waiting .. //

			@Override
			protected Void doInBackground() {
				// Runs off the event thread, so the dialog stays responsive during the network
				// call.
				licenseManager.activateLicense(true);
				return null;
			}

			// invoked when the doInBackground tasks have finished. //

			@Override
			protected void done() {

				try {
					// done() runs on the event thread after doInBackground. Success refreshes the
					// form. A server connection error falls back to manual activation. Any other
					// failure only re-enables the buttons, without a message.
					if (licenseManager.isLicenseActivated() || licenseManager.isLicenseActivationNotRequired()) {
						// license activated or activation not required ...
						updateGUIFieldsWithLicenseObject(); // and that will automatically update the gui);
					} else {
						// activation error
						if (licenseManager.isLicenseActivationServerConnectionError()) {
							manageActivationServerConnectionError();
						}
					}
				} finally {
					// The finally block clears the progress text and re-enables the buttons even
					// if the refresh or the fallback dialog throws.
					m_lblProgress.setText("");
					setEnabledActivationButtons(true);
					m_btnSelectLicense.setEnabled(true);
				}
			}

			// After the error box, the manual activation dialog opens with this machine's host
			// name and hardware ID, and the form is refreshed once it returns.
			private void manageActivationServerConnectionError() {
				String msg = Translation.getString("LicenseKeyGUI.ttc.licError1") + licenseManager.getLicenseActivationStatus() + "\r\n";
				msg += Translation.getString("LicenseKeyGUI.ttc.15") + "\r\n";
				msg += Translation.getString("LicenseKeyGUI.ttc.16");

				JOptionPane.showMessageDialog(LicensingDialog.this, msg, Translation.getString("LicenseKeyGUI.ttc.licError0"),
						JOptionPane.ERROR_MESSAGE);

				String hostName = m_cfgMySurvey.get_HOSTCOMPUTER_NAME();
				// The hardware ID comes from the license4j HardwareID helper, based on the host
				// name.
				String hardwareId = HardwareID.getHardwareIDFromHostName();
				// Activate or deactivate mode follows the manual button's current action command.
				boolean activatemode = m_btnActivateManual.getActionCommand().equals(ActivationButtonAction.ACTIVATE_LICENSE.name());
				LicenceManualActivation_Dialog licenceManuealActivationdialog = new LicenceManualActivation_Dialog(LicensingDialog.this, activatemode, hostName,
						hardwareId, licenseManager);
				licenceManuealActivationdialog.setVisible(true);
				updateGUIFieldsWithLicenseObject(); // and that will automatically update the gui);
			}
		};

		// execute the worker
		worker.execute();

		// These run on the event thread right after execute(). done() is queued on that same
		// thread, so it cannot run before these lines finish and its reset of the label and
		// buttons always comes last.
		m_lblProgress.setText(Translation.getString("LicenseKeyGUI.ttc.20"));
		setEnabledActivationButtons(false); // disable button
		this.m_btnSelectLicense.setEnabled(false);
	}

	/**
	 * Enables or disables all three activation buttons together. The manual and file buttons also
	 * need their manager conditions, for example state true with enableManualActivation false
	 * leaves the manual button disabled.
	 */
	private void setEnabledActivationButtons(boolean state) {
		m_btnActivateAuto.setEnabled(state);
		m_btnActivateManual.setEnabled(state && licenseManager.enableManualActivation());
		m_btnActivateFile.setEnabled(state && licenseManager.needFileForManualDeactivation());
	}

	private void deactivateActionPerformed(ActionEvent evt) { // swing worker ...

		// create a swing worker for automatic deactivation
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			// the next method is called in parallel and is for executing the waiting ...

			@Override
			protected Void doInBackground() {
				// A float license gives back its token; any other license is deactivated.
				if (licenseManager.isFloatLicense()) {
					licenseManager.releaseToken();
				} else {
					licenseManager.deactivateLicense();
				}
				return null;
			}

			// invoked when the doInBackground tasks have finished.

			@Override
			protected void done() {

				try {
					updateValidationButtonState(false);
					// Success means the manager reports the deactivation as completed or the
					// license is no longer activated; that counts as a license change for
					// relaunchIfNecessary.
					if (licenseManager.isDeactivationCompleted() || !licenseManager.isLicenseActivated()) {
						s_bLicenseModified = true;
					} else {
						// error messages //
						String msg = Translation.getString("LicenseKeyGUI.ttc.21") + licenseManager.getLicenseActivationStatus();
						JOptionPane.showMessageDialog(LicensingDialog.this, msg, Translation.getString("LicenseKeyGUI.ttc.22"), JOptionPane.ERROR_MESSAGE);
					}
					updateGUIFieldsWithLicenseObject(); // and that will automatically update the gui

				} finally {
					m_lblProgress.setText("");
					// While the license is still activated, the select-license button stays
					// disabled. The refresh below resets the activation buttons from the license
					// state but never touches m_btnSelectLicense.
					if (!licenseManager.isLicenseActivated()) {
						setEnabledActivationButtons(true);
						m_btnSelectLicense.setEnabled(true);
					}

					updateGUIFieldsWithLicenseObject();
				}
			}
		};

		// execute the worker
		worker.execute();

		m_lblProgress.setText(Translation.getString("LicenseKeyGUI.ttc.23"));
		setEnabledActivationButtons(false); // disable button
		this.m_btnSelectLicense.setEnabled(false); // disable button
	}

	/**
	 * Changes only the validate button's text and icon, never its enabled state. True gives the
	 * validate look; false gives the key-48 text with the cancel icon.
	 */
	private void updateValidationButtonState(boolean state) {
		String path = "icons/dialogues/";
		if (state) {
			m_btnValider.setText(Translation.getString("LicenseKeyGUI.ttc.ButtonVALIDATE"));
			m_btnValider.setIcon(RvIconHelper.setImageIcon(path, "check_ok.png", 24));
		} else {
			m_btnValider.setText(Translation.getString("LicenseKeyGUI.ttc.48"));
			m_btnValider.setIcon(RvIconHelper.setImageIcon(path, "check_cancel.png", 24));
		}
	}

	/**
	 * hide the current window, displaying an error message if no licence version is defined
	 */
	private void validateAndCloseDialog() {
		// Restores the application key handling suspended in componentShown.
		if (RvAppState.getCurrent() != null)
			RvAppState.getCurrent().manageApplicationKeyEvents();
		// An UNDEFINED license version shows an error message before hiding. Hiding, not
		// disposing, lets a caller blocked in setVisible(true) resume.
		if (licenseManager.getLicenseVersion() == LicenceVersion.UNDEFINED)
			MySurveyLicenceUtility.displayErrorMessageAboutLicense(this);
		
		this.setVisible(false);
	}

	private void relaunchIfNecessary() {
		// Does nothing unless the license was modified during this session.
		if (!isLicenseModified())
			return;

		String msg = "";
		boolean bForceRestart = true;
		// bForceRestart is set true just above, so the user gets the information message and the
		// core is then relaunched.
		if (bForceRestart) {
			msg = Translation.getString("LicenseKeyGUI.ttc.licRestart");
			JOptionPane.showMessageDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licenceUpdate1"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			msg = Translation.getString("LicenseKeyGUI.ttc.licAskRestart");
			int iRes = JOptionPane.showOptionDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licenceUpdate1"), JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, null, null);
			if (iRes != JOptionPane.NO_OPTION)
				return;
		}

		MySurveyAppState current = MySurveyAppState.getCurrent();
		MySurvey_Core core = (current == null) ? null : current.getCore();
		// Relaunches only when both the current application state and its core exist.
		if (core != null)
			core.relaunch();
	}

	private void createPanelLayout() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Translation.getString("LicenseKeyGUI.ttc.27"));
		// One growing column with five rows: logo, license info, user info, a hidden checkbox row
		// and the bottom-aligned buttons.
		getContentPane().setLayout(new MigLayout("", "[426.00,grow]", "[][pref!,grow][][20px:n][bottom]"));

		// ====================== Logo panel ============================ //
		JPanel pnlLogo = new JPanel();
		pnlLogo.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		pnlLogo.setLayout(new MigLayout("ins 0", "[grow]", "[pref!,grow][]"));

		JLabel label = new JLabel("");
		BufferedImage buf = RvIconHelper.getBufIconResourceInAPP("icons/logo_mysurvey_licence.png");
		if (buf != null)
			label.setIcon(new ImageIcon(buf));

		pnlLogo.add(label, "cell 0 0 1 2,alignx left,growy");
		getContentPane().add(pnlLogo, "cell 0 0,grow");

		// The checkbox is added to reserve its cell but is hidden right away.
		JCheckBox cbxDisplaynoMore = new JCheckBox(Translation.getString("LicensingDialog.chckbxNewCheckBox.text_1"));
		getContentPane().add(cbxDisplaynoMore, "cell 0 3");
		cbxDisplaynoMore.setVisible(false);
		// ====================== END logo Panel ============================ //

		createLicenseInfosPanel();
		createUserInfosPanel();
		createBottomButtonsPanel();
	} // end method createPanelLayout //

	private void createLicenseInfosPanel() {
		this.m_licenseInfosPanel = new JPanel();
		m_licenseInfosPanel
				.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("LicenseKeyGUI.ttc.28"), TitledBorder.LEADING, TitledBorder.TOP, null));
		// The label column is fixed at 110px so labels line up with the details panel's first
		// column.
		m_licenseInfosPanel.setLayout(new MigLayout("", "[110px:110px:110px][306.00,grow]", "[20px:n][][]"));

		JLabel licenseTypeLabel = new JLabel(Translation.getString("LicenseKeyGUI.ttc.33"));
		m_licenseInfosPanel.add(licenseTypeLabel, "cell 0 0,alignx left");

		this.m_lblLicenseType = new JLabel();
		m_lblLicenseType.setFont(new Font("Tahoma", Font.BOLD, 14));
		m_licenseInfosPanel.add(m_lblLicenseType, "cell 1 0,grow");

		JLabel licenseVersionLabel = new JLabel(Translation.getString("LicenseKeyGUI.ttc.34"));
		m_licenseInfosPanel.add(licenseVersionLabel, "cell 0 1,alignx left");

		this.m_txtLicenseDescription = new JTextField();
		// Disabled as well as read-only, so the description is shown greyed out.
		m_txtLicenseDescription.setEnabled(false);
		m_txtLicenseDescription.setEditable(false);
		m_txtLicenseDescription.setColumns(10);
		m_licenseInfosPanel.add(m_txtLicenseDescription, "cell 1 1,growx");

		// add the licence details panel to the license info panel //
		createLicenseDetailsPanel();
		// hidemode 3 makes a hidden panel take no space, so hiding it collapses the layout instead
		// of leaving a gap.
		getContentPane().add(m_licenseInfosPanel, "hidemode 3,cell 0 1,growx,aligny top");
	}

	private void createLicenseDetailsPanel() {
		this.m_licenseDetailsPanel = new JPanel();
		// Rows hold status, limit date, ID, file path, the activation buttons (at least 47px tall)
		// and the progress label.
		this.m_licenseDetailsPanel.setLayout(new MigLayout("ins 0", "[110px:110px:110px][14.00px,fill][128.00px][grow]", "[][][][][47.00px:n][]"));

		JLabel lblLicenseStatus = new JLabel();
		lblLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.35"));
		m_licenseDetailsPanel.add(lblLicenseStatus, "cell 0 0");

		this.m_txtLicenseStatus = new JTextField();
		m_txtLicenseStatus.setEditable(false);
		// Value fields span columns 1 to 3, the full width to the right of the labels.
		m_licenseDetailsPanel.add(m_txtLicenseStatus, "cell 1 0 3 1,grow");

		JLabel lblLicenseLimitDate = new JLabel();
		lblLicenseLimitDate.setText(Translation.getString("LicenseKeyGUI.ttc.36"));
		m_licenseDetailsPanel.add(lblLicenseLimitDate, "cell 0 1");

		this.m_txtLicenseLimitDate = new JTextField();
		m_txtLicenseLimitDate.setEditable(false);
		m_licenseDetailsPanel.add(m_txtLicenseLimitDate, "cell 1 1 3 1,grow");

		JLabel idLabel = new JLabel();
		idLabel.setText(Translation.getString("LicenseKeyGUI.ttc.37"));
		m_licenseDetailsPanel.add(idLabel, "cell 0 2,alignx left");

		this.m_txtLicenseID = new JTextField();
		m_txtLicenseID.setFont(new Font("Tahoma", Font.PLAIN, 11));
		m_txtLicenseID.setEditable(false);
		m_licenseDetailsPanel.add(m_txtLicenseID, "cell 1 2 3 1,growx");

		JLabel pathLabel = new JLabel();
		pathLabel.setText(Translation.getString("LicenseKeyGUI.ttc.38"));
		m_licenseDetailsPanel.add(pathLabel, "cell 0 3,alignx left");

		this.m_txtLicensepath = new JTextField();
		m_txtLicensepath.setFont(new Font("Tahoma", Font.ITALIC, 10));
		m_txtLicensepath.setEditable(false);
		m_licenseDetailsPanel.add(m_txtLicensepath, "cell 1 3 3 1,growx");

		createLicenceActivationButtons();

		JPanel pnlProgress = new JPanel();
		pnlProgress.setLayout(new MigLayout("ins 0", "[114.00,grow,fill]", "[grow]"));
		this.m_lblProgress = new JLabel();
		m_lblProgress.setForeground(Color.red);
		m_lblProgress.setText(" ");
		pnlProgress.add(m_lblProgress, "cell 0 0,grow");
		// The progress label spans the first three columns of the last row, under the activation
		// buttons.
		this.m_licenseDetailsPanel.add(pnlProgress, "cell 0 5 3 1,grow");
		this.m_licenseInfosPanel.add(this.m_licenseDetailsPanel, "hidemode 3,cell 0 2 2 1,grow");
	}

	private void createLicenceActivationButtons() {
		this.m_btnActivateAuto = new JButton(Translation.getString("LicenseKeyGUI.ttc.btnActivate"));
		this.m_btnActivateAuto.setFont(new Font("Tahoma", Font.BOLD, 11));
		// The auto button spans columns 0 and 1 of the button row; the manual and file buttons
		// take columns 2 and 3.
		this.m_licenseDetailsPanel.add(this.m_btnActivateAuto, "cell 0 4 2 1,grow");
		this.m_btnActivateAuto.addActionListener(evt -> activatejButtonActionPerformed(evt));
		// Starts in activate mode, so a click before any refresh tries activation.
		m_btnActivateAuto.setActionCommand(ActivationButtonAction.ACTIVATE_LICENSE.name());

		this.m_btnActivateManual = new JButton(Translation.getString("LicenseKeyGUI.ttc.btnActivateManually"));
		this.m_btnActivateManual.addActionListener(e -> showActivationManualPerformed());
		this.m_btnActivateManual.setFont(new Font("Tahoma", Font.BOLD, 11));
		this.m_btnActivateManual.setActionCommand(ActivationButtonAction.ACTIVATE_LICENSE.name());
		this.m_licenseDetailsPanel.add(m_btnActivateManual, "cell 2 4,grow");

		this.m_btnActivateFile = new JButton(Translation.getString("LicenseKeyGUI.ttc.btnLoadActivation"));
		this.m_btnActivateFile.addActionListener(e -> activateFilePerformed());
		this.m_btnActivateFile.setFont(new Font("Tahoma", Font.BOLD, 11));
		this.m_btnActivateFile.setActionCommand(ActivationButtonAction.ACTIVATE_LICENSE.name());
		
		// Files dropped on the file button go to updateDropFile, which applies the same extension
		// check as the chooser.
		new FileDrop(m_btnActivateFile ,this::updateDropFile);
		this.m_licenseDetailsPanel.add(m_btnActivateFile, "cell 3 4,grow");
	}

	private void showActivationManualPerformed() {
		String text = "";
		// Any command other than ACTIVATE_LICENSE, NONE included, opens the dialog in deactivate
		// mode.
		boolean activatemode = m_btnActivateManual.getActionCommand().equals(ActivationButtonAction.ACTIVATE_LICENSE.name());
		String hostName = m_cfgMySurvey.get_HOSTCOMPUTER_NAME();
		String hardwareId = HardwareID.getHardwareIDFromHostName();

		// we want to manually deactivate the software
		if (!activatemode) {
			// In deactivate mode the text file from getTextFileOnDisk(false) is deleted first;
			// commons-io deleteQuietly neither throws on failure nor on null.
			FileUtils.deleteQuietly(licenseManager.getTextFileOnDisk(false));
		}

		LicenceManualActivation_Dialog licenceManuealActivationdialog = null;
		// The CRYPTLEX format gets its own dialog subtype; every other format uses the generic
		// manual activation dialog. The form is refreshed once the dialog returns.
		if (licenseManager.getCurrentFormat() == LicenseFormat.CRYPTLEX) {
			licenceManuealActivationdialog = new CryptLexManualActivationDialog(this, activatemode, hostName, hardwareId, licenseManager);
		} else {
			licenceManuealActivationdialog = new LicenceManualActivation_Dialog(this, activatemode, hostName, hardwareId, licenseManager);
		}

		licenceManuealActivationdialog.setVisible(true);
		updateGUIFieldsWithLicenseObject();
	}

	private void activateFilePerformed() {
		final RvFileChooser fdialog = new RvFileChooser();
		fdialog.setMultiSelectionEnabled(false);
		fdialog.setDialogTitle(Translation.getString("LicenseKeyGUI.ttc.42")); //$NON-NLS-1$
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Without the accept-all filter, only the extensions in s_activationFileExts can be
		// picked.
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.setDialogType(JFileChooser.OPEN_DIALOG);

		fdialog.addChoosableFileFilter(new FileNameExtensionFilter(Translation.getString("LicenseKeyGUI.ttc.43"), //$NON-NLS-1$
				RvFileExt.getExts(s_activationFileExts)));

		File fileSelection = null;
		boolean canceledDialog = false;

		// Reopens the chooser while an approved choice returns no file, and stops on cancel or
		// close.
		while (!canceledDialog && fileSelection == null) {
			int returnVal = fdialog.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				fileSelection = fdialog.getSelectedFile();
				continue;
			}
			canceledDialog = true;
		}

		if (!canceledDialog) {
			fileSelection = fdialog.getSelectedFile();
			// After loading, an activation that still fails shows the manager's activation status
			// in an error box.
			licenseManager.loadFile(fileSelection); // now load the file in the Dialog
			updateGUIFieldsWithLicenseObject();
			if (!licenseManager.isLicenseActivated()) {
				String msg = Translation.getString("LicenseKeyGUI.ttc.licError1") + licenseManager.getLicenseActivationStatus() + "\r\n";
				JOptionPane.showMessageDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licError0"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void createBottomButtonsPanel() {
		m_pnlButtons = new JPanel();
		// Both buttons share cell 1 of one row and flow side by side; column 0 is left empty.
		m_pnlButtons.setLayout(new MigLayout("ins 0", "[grow][grow]", "[37.00,grow]"));
		m_btnSelectLicense = new JButton();
		m_btnSelectLicense.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24));
		m_btnSelectLicense.setText(Translation.getString("LicenseKeyGUI.ttc.49"));
		// Opens the license selection path, the same button componentShown clicks when no license
		// is loaded.
		m_btnSelectLicense.addActionListener(evt -> changeProductKeyButtonClick(evt));
		m_pnlButtons.add(m_btnSelectLicense, "flowx,cell 1 0,grow");

		m_btnValider = new JButton(Translation.getString("LicenseKeyGUI.ttc.48"));
		// Only hides the dialog; the button's text and icon track validity through
		// updateValidationButtonState.
		m_btnValider.addActionListener(e -> validateAndCloseDialog());
		m_btnValider.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 24));
		m_pnlButtons.add(m_btnValider, "cell 1 0,grow");
		
		getContentPane().add(m_pnlButtons, "cell 0 4,growx,aligny bottom");
	}

	private void createUserInfosPanel() {
		m_userInfosPanel = new JPanel();
		m_userInfosPanel
				.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("LicenseKeyGUI.ttc.29"), TitledBorder.LEADING, TitledBorder.TOP, null));
		// Three read-only rows for name, email and company, filled from the manager's user fields.
		m_userInfosPanel.setLayout(new MigLayout("", "[52.00px][grow]", "[20px][20px][20px]"));

		JLabel nameLabel = new JLabel();
		nameLabel.setText(Translation.getString("LicenseKeyGUI.ttc.30"));
		this.m_txtName = new JTextField();
		m_txtName.setEditable(false);
		m_userInfosPanel.add(nameLabel, "cell 0 0,alignx left,aligny center");
		m_userInfosPanel.add(m_txtName, "cell 1 0,growx,aligny top");

		JLabel emailLabel = new JLabel();
		emailLabel.setText(Translation.getString("LicenseKeyGUI.ttc.31"));
		this.m_txtEmail = new JTextField();
		m_txtEmail.setEditable(false);
		m_userInfosPanel.add(emailLabel, "cell 0 1,alignx left,aligny center");
		m_userInfosPanel.add(m_txtEmail, "cell 1 1,growx,aligny top");

		JLabel companyLabel = new JLabel();
		companyLabel.setText(Translation.getString("LicenseKeyGUI.ttc.32"));
		this.m_txtCompany = new JTextField();
		m_txtCompany.setEditable(false);
		m_userInfosPanel.add(companyLabel, "cell 0 2,alignx left,aligny center");
		m_userInfosPanel.add(m_txtCompany, "cell 1 2,growx,aligny top");
		// Also uses hidemode 3, so computeHeight can rely on its bounds only while the panel is
		// visible.
		getContentPane().add(m_userInfosPanel, "hidemode 3,cell 0 2,growx,aligny top");
	}

	private void updateDropFile(File[] sDropFiles) {
		// A null or empty drop is ignored.
		if (RvUtil.isNullOrEmpty(sDropFiles))
			return;
		
		// Only the first dropped file is used; dropping a.l4j and b.txt together loads only a.l4j.
		File dropFile = sDropFiles[0];
		// A file whose extension is not in the list is ignored without a message.
		if (! s_activationFileExts.contains(RvFileExt.getExtension(dropFile)))
			return;

		licenseManager.loadFile(dropFile); // now load the file in the Dialog
		updateGUIFieldsWithLicenseObject();
		
		if (!licenseManager.isLicenseActivated()) {
			String msg = Translation.getString("LicenseKeyGUI.ttc.licError1") + licenseManager.getLicenseActivationStatus() + "\r\n";
			JOptionPane.showMessageDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licError0"), JOptionPane.ERROR_MESSAGE);
		}
	}

} // end class LicensingDialog //
