/*
 * Shows the license agreement as a modal dialog and records acceptance in the user configuration.
 * getAppropriateLicLanguage picks, from a cgu folder, the file whose name contains the user
 * language. createAndShow renders that file from Markdown to HTML. Agreeing parses a date from the
 * file and stores it, formatted, in the configuration. Cancelling asks for confirmation and ends
 * the process with status -2. The dialog keeps reopening until the agree button has been pressed.
 */
package main.launch.licenceagreement;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import system.MySurveyConfiguration;

import util.MarkDownUtil;
import util.RvDebug;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

public class Dialog_UsageAgreement {

	/**
	 * Relative path: used as is in development, otherwise appended as text to the application
	 * path.
	 */
	private static final Path LICAGREEMENT_FOLDER_PATH = Paths.get("PROGRAMDATA/cgu");


	/**
	 * The path is used as the agreement file itself; null makes show log an error and return
	 * without a dialog.
	 */
	public static void createAndShow(Path toLicAgreementFolder, MySurveyConfiguration msConfig) {
		new Dialog_UsageAgreement().show(toLicAgreementFolder, msConfig);
	}

	private void abortAgreement(JDialog dialog) {
		Object[] optionsText = {RvTranslation.getString("DialogOptions.ok"), //$NON-NLS-1$
				RvTranslation.getString("DialogOptions.cancel")}; //$NON-NLS-1$
		// Only index 0, the OK option, exits; choosing cancel (1) or closing the box (-1) returns
		// to the agreement.
		int confirm = JOptionPane.showOptionDialog(dialog, RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogText"), //$NON-NLS-1$
				RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogTitle"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionsText, null);
		// abort
		if (confirm == 0) 
			System.exit(-2);
	}

	/**
	 * An agree agreement.<br>
	 * change the user config with the agreed date.
	 * 
	 * @param licVersionDate
	 */
	private void agreeAction(Date licVersionDate, MySurveyConfiguration msConfig) {
		// With a null configuration the agreement is accepted but nothing is recorded.
		if (msConfig != null)
			msConfig.set_LICENSEAGREEMENT(RvConfiguration.getLicenseDateFormat().format(licVersionDate));
	}

	public static Path getAppropriateLicLanguage(MySurveyConfiguration msConfig) {
		File licFolder = null;

		// In development the folder is resolved against the working directory.
		if (RvDebug.isDevelopmentEnvironment()) 
			licFolder = LICAGREEMENT_FOLDER_PATH.toFile();
		else 
			licFolder = new File(msConfig.get_APPLICATION_PATH() + LICAGREEMENT_FOLDER_PATH.toString());

		Rvlog.logger.info("check CGU in : " + licFolder.toString());

		if (licFolder.isDirectory()) {
			// The first listed file whose name contains the language code wins; listFiles order is
			// not defined, so with several matches the choice depends on the file system. A null
			// configuration matches nothing.
			for (File file : licFolder.listFiles()) {
				if ((msConfig != null) && (file.getName().contains(MySurveyConfiguration.get_USERLANGUAGE())))
					return file.toPath();
			}
		} 

		// Reached both when the folder is missing and when no file matches the language; the
		// caller then gets null.
		Rvlog.logger.error(LICAGREEMENT_FOLDER_PATH + " isn't a folder. Please give the license agreement's folder path.");

		JOptionPane errorPane = new JOptionPane(RvTranslation.getString("Dialog_UsageAgreement.ttc.Error"), //$NON-NLS-1$
				JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] {"OK"}, null);//$NON-NLS-1$ 
		JDialog errorMessage = errorPane.createDialog(RvTranslation.getString("Dialog_UsageAgreement.ttc.ErrorDialogTitle")); //$NON-NLS-1$
		errorMessage.setModal(true);
		// setVisible blocks here until the user closes the modal error dialog.
		errorMessage.setVisible(true);
		errorMessage.setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);

		return null;
	}

	private void show(Path toLicAgreementFile, MySurveyConfiguration msConfig) {
		if (toLicAgreementFile == null) {
			Rvlog.logger.error("An error happened while finding the license agreement file.");
			return;
		} 

		JTextPane m_text = new JTextPane();
		m_text.setContentType("text/html"); //$NON-NLS-1$
		m_text.setFont(new Font("Arial", Font.PLAIN, 15)); //$NON-NLS-1$
		m_text.setEditable(false);
		m_text.setText(MarkDownUtil.parseFile(toLicAgreementFile));

		JScrollPane scrollPaneText = new JScrollPane(m_text);
		scrollPaneText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneText.setPreferredSize(new Dimension(400, 300));

		String path = "icons/dialogues/"; //$NON-NLS-1$
		// The button lambdas need an effectively final holder whose value they can change; the
		// loop below reads it.
		final AtomicBoolean isFinished = new AtomicBoolean(false);

		JButton cancelButton = new JButton(RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelButton")); //$NON-NLS-1$
		cancelButton.setIcon(RvIconHelper.setImageIcon(path, "check_cancel.png", 16)); 		//$NON-NLS-1$
		JButton agreeButton = new JButton(RvTranslation.getString("Dialog_UsageAgreement.ttc.AgreeButton")); //$NON-NLS-1$
		agreeButton.setIcon(RvIconHelper.setImageIcon(path, "check_ok.png", 16)); 		//$NON-NLS-1$

		// Because the options are custom buttons, the pane does not close the dialog itself; the
		// listeners below do.
		JOptionPane licAgreement = new JOptionPane(scrollPaneText,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[] {agreeButton, cancelButton}, null);
		JDialog dialog = licAgreement.createDialog(null, RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogTitle")); //$NON-NLS-1$

		// Cancelling never hides the dialog, so if the user declines to quit, the agreement stays
		// open.
		cancelButton.addActionListener(e -> abortAgreement(dialog));

		agreeButton.addActionListener(e -> {
			// If no date can be parsed, the dialog still closes and the loop ends, but no
			// acceptance is stored.
			Date date = RvConfiguration.parseLicAgreementDate(toLicAgreementFile);
			if (date != null)
				agreeAction(date, msConfig);
			isFinished.set(true);
			dialog.setVisible(false);
		});

		dialog.setAutoRequestFocus(false);
		// The dialog from createDialog is modal, so setVisible blocks until it is hidden. Closing
		// it with the window button hides it without setting the flag, so the loop shows it again.
		while (!isFinished.get()) {
			dialog.setVisible(true);
			dialog.toFront();
			dialog.setPreferredSize(new Dimension(400, 400));
			// The chosen value is read but not used; only the flag decides when the loop ends.
			licAgreement.getValue();
		} 
	}

}
