/*
 * Shows log text in a non-modal popup dialog; other code fills it through appendText and empties
 * it through clear. The constructor places a growing text pane above a button row. It also
 * registers two named styles on the pane, one derived from the other, and exposes them as public
 * fields. appendText also echoes each text to standard output.
 */
package io.util;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

public class logDialog extends JDialog {

	private JPanel contentPane;
	public JTextPane textpanelog;
	public Style styledefaut; // dont remove it is for default text
	public Style style1;
	public Style styleError;

	/**
	 * Create the dialog.
	 */
	public logDialog(Window parent) {
		super(parent, Dialog.ModalityType.MODELESS);
		setType(Window.Type.POPUP);
		setTitle("logs");
		// Application-modal dialogs do not block this one, so the log stays usable while they are
		// open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("ins 0", "[grow]", "[grow][]"));

		JPanel panel = new JPanel();
		contentPane.add(panel, "cell 0 0,grow");
		panel.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));

		textpanelog = new JTextPane();
		panel.add(textpanelog, "cell 0 0,grow");

		JPanel panel_1 = new JPanel();
		contentPane.add(panel_1, "cell 0 1,grow");
		panel_1.setLayout(new MigLayout("", "[][grow,right]", "[]"));

		JButton btnFermer = new JButton("Fermer");
		// The close button only hides the dialog, so its text and styles remain the next time it
		// is shown.
		btnFermer.addActionListener(e -> setVisible(false));
		panel_1.add(btnFermer, "cell 1 0");

		// add style
		styledefaut = textpanelog.getStyle("default");
		style1 = textpanelog.addStyle("style1", styledefaut);
		StyleConstants.setFontFamily(style1, "Comic sans MS");
		// Because styleError derives from style1, it keeps style1's font family and adds red text.
		styleError = textpanelog.addStyle("styleError", style1);
		StyleConstants.setForeground(styleError, Color.RED);
	}

	/**
	 * @param text Text to append to the textarea, scrolling to the end if necessary
	 */
	public void appendText(String text) {
		System.out.println(text);
		try {
			Document doc = textpanelog.getDocument();
			// Moving the caret to the end makes replaceSelection insert there; with no selection,
			// nothing is replaced. This method applies none of the styles.
			textpanelog.setCaretPosition(doc.getLength());
			textpanelog.replaceSelection(text);
			// modelToView can return null, for instance before the pane has a size, and then
			// scrolling is skipped.
			Rectangle r = textpanelog.modelToView(doc.getLength());
			if (r != null) {
				textpanelog.scrollRectToVisible(r);
			}
		} catch (BadLocationException e) {
			System.out.println("Failed to append text: " + e);
		}
	}

	public void clear() {
		textpanelog.setText("");
	}
}
