/*
 * Builds a modal about box owned by the given frame. A two-column grid of labels shows the
 * application title on its own row, then the user name, the Java version and vendor, and the
 * operating system name and version, above a right-aligned Close button that disposes the dialog.
 */
package preferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import system.MySurveyConfiguration;

import util.RvTranslation;

/**
 * The about box: the application's title with its licence, the user and the Java runtime.
 */
public class About_Dialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public About_Dialog(MySurveyAppState appState, JFrame frame, MySurveyConfiguration config) {
		super(frame, RvTranslation.getString("About_Dialog.ttc.title"), true);
		// The second column grows and wrap 2 starts a new row after each value, so every caption
		// sits beside its value; span 2 gives the title a full row of its own.
		JPanel info = new JPanel(new MigLayout("wrap 2", "[][grow]", "[]"));
		info.add(new JLabel(config.get_ApplicationTitle(true)), "span 2");
		info.add(new JLabel(RvTranslation.getString("About_Dialog.ttc.user")));
		info.add(new JLabel(String.valueOf(config.get_USER_NAME())));
		info.add(new JLabel("Java"));
		info.add(new JLabel(System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
		info.add(new JLabel(RvTranslation.getString("About_Dialog.ttc.system")));
		info.add(new JLabel(System.getProperty("os.name") + " " + System.getProperty("os.version")));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton(RvTranslation.getString("Base.CLOSE"));
		btnClose.addActionListener(e -> dispose());
		buttons.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(info, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter triggers Close through the default button, and closing the window also disposes
		// it.
		getRootPane().setDefaultButton(btnClose);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(frame);
	}
}
