package preferences;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import components.LanguageSelector;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

/**
 * Modal dialog asking the user for the program's language. After it closes, dialogConfirmed tells
 * whether OK was pressed and newCurrentLanguage holds the chosen language code.
 */
public class ChooseLanguage_Dialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** true once the user confirmed the choice with OK */
	public boolean dialogConfirmed = false;
	/** code of the chosen language ("en", "fr"...), the given default until OK */
	public String newCurrentLanguage;

	/**
	 * @param owner the parent frame, or null
	 * @param title the window title, or null for the default one
	 * @param defaultLanguage the language code selected when the dialog opens
	 */
	public ChooseLanguage_Dialog(Frame owner, String title, String defaultLanguage) {
		super(owner, title != null ? title : RvTranslation.getString("ChooseLanguage_Dialog.ttc.title"), true);
		newCurrentLanguage = defaultLanguage;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new MigLayout("", "[grow]", "[][][]"));

		LanguageSelector selector = new LanguageSelector();
		selector.setSelectedLanguage(defaultLanguage);
		getContentPane().add(new JLabel(RvTranslation.getString("ChooseLanguage_Dialog.ttc.choose")), "cell 0 0");
		getContentPane().add(selector, "cell 0 1,growx");

		JButton btnOK = new JButton(RvTranslation.getString("System.OK"));
		btnOK.addActionListener(e -> {
			newCurrentLanguage = selector.getSelectedLanguage();
			dialogConfirmed = true;
			dispose();
		});
		JButton btnCancel = new JButton(RvTranslation.getString("System.Cancel"));
		btnCancel.addActionListener(e -> dispose());
		getContentPane().add(btnOK, "cell 0 2,split 2,right");
		getContentPane().add(btnCancel, "cell 0 2");
		getRootPane().setDefaultButton(btnOK);

		pack();
		setLocationRelativeTo(owner);
	}
}
