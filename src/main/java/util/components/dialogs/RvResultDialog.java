/*
 * A modal result dialog shows a short message above OK and "+ Details" buttons, with a hidden,
 * scrollable, read-only area that holds the details. The details button toggles that area and
 * switches the window's minimum size, so the window grows or shrinks with it. saveContentAsLog
 * appends the details text to a timestamped text file in the folder of the configured last
 * error-log file. OK and Escape both only hide the dialog, so the same instance can be shown
 * again.
 */
package util.components.dialogs;

import io.util.RvUtilFormat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import util.config.RvConfiguration;
import util.logging.Rvlog;

public class RvResultDialog extends JDialog {

	/**
	 * The constructor uses this size; the toggle then switches between minimunSizeNoDetail and
	 * minimunSizeDetail, and minimunSizeNoDetail has the same 350x100 value as this one.
	 */
	public static final Dimension minimunSize = new Dimension(350, 100);
	public static final Dimension minimunSizeDetail = new Dimension(350, 250);
	public static final Dimension minimunSizeNoDetail = new Dimension(350, 100);
	public final static Dimension maximumSize = new Dimension(800, 600);
	/**
	 * This is reapplied on every toggle and is shorter than either minimum, so the minimum set
	 * just before decides the height the window gets: 100 when collapsed, 250 when expanded.
	 */
	public static final Dimension preferredSize = new Dimension(350, 80);

	private JScrollPane scrollPane;
	private JTextArea textArea;

	ActionListener escapeKeyActionListener = e -> setVisible(false);

	public RvResultDialog(String title, final String msgShown, final String details, Window parent) {
		// Application-modal, so setVisible(true) blocks the caller until OK or Escape hides the
		// dialog.
		super(parent, ModalityType.APPLICATION_MODAL);
		if (parent != null) {
			setLocationRelativeTo(parent);
		}

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child currently has focus.
		getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setMinimumSize(minimunSize);
		setTitle(title);

		JTextArea enteteLabel = new JTextArea();
		enteteLabel.setEditable(false);

		// A null message is shown as empty text instead of being passed to the text area.
		if (msgShown != null) {
			enteteLabel.setText(msgShown);
		} else {
			enteteLabel.setText("");
		}

		JButton okButton = new JButton("OK");
		final JButton detailButton = new JButton("+ Details");

		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(detailButton);

		JPanel panelWithButtons = new JPanel();
		panelWithButtons.setLayout(new BorderLayout());
		panelWithButtons.add(enteteLabel, "North");
		panelWithButtons.add(buttons, "South");

		getContentPane().add(panelWithButtons, "North");

		scrollPane = new JScrollPane();
		// The details pane goes in CENTER, so it takes the extra height when shown, while the
		// message and buttons stay at the top.
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		textArea = new JTextArea();
		textArea.setEditable(false);

		if (details != null) {
			textArea.setText(details);
		} else {
			textArea.setText("");
		}
		scrollPane.setViewportView(textArea);
		// Starts hidden, which matches the initial "+ Details" label; the toggle relies on this
		// pairing.
		scrollPane.setVisible(false);

		okButton.addActionListener(arg0 -> setVisible(false));

		// The pane's visibility is the only toggle state: the label and minimum size follow it,
		// and the maximum size is set only on the first opening and then kept.
		detailButton.addActionListener(arg0 -> {
			if (scrollPane.isVisible()) {
				scrollPane.setVisible(false);
				detailButton.setText("+ Details");
				setMinimumSize(minimunSizeNoDetail);
			} else {
				scrollPane.setVisible(true);
				detailButton.setText("- Details");
				setMinimumSize(minimunSizeDetail);
				setMaximumSize(maximumSize);
			}
			setPreferredSize(preferredSize);
			revalidate();
			repaint();
			// pack() after revalidate resizes the window to the new layout, clamped to the minimum
			// size chosen above.
			pack();
		});
		// Setting the text leaves the caret at its end, so without this the details would open
		// scrolled to the bottom.
		scrollToTop();
	}

	public void scrollToTop() {
		textArea.setCaretPosition(0);
	}

	/**
	 * The file name joins the prefix and a timestamp, for example "HH_mm.ss" formatted as 14_05.09
	 * becomes 14h05m09, followed by the text extension; the date part has no '_' or '.', so the
	 * replacements leave it alone.
	 */
	public void saveContentAsLog(final String fileNmePrefix) {
		Path errlogFile = RvConfiguration.getcurrent().get_APP_LastErrlogfile();
		final Path logFolder = errlogFile.getParent();
		Date dt = new Date();
		String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt);
		fdt = fdt.replace("_", "h");
		fdt = fdt.replace(".", "m");
		String resultFileName = String.format("%s_%s%s", fileNmePrefix, fdt, RvUtilFormat.EXT_TEXT.getDotExt());

		// FileWriter is opened in append mode, so two saves with the same prefix in the same
		// second go into one file; try-with-resources closes it.
		try (PrintWriter outLogFile = new PrintWriter(new FileWriter(logFolder.resolve(resultFileName).toFile(), true));) {
			outLogFile.println(textArea.getText());
			outLogFile.flush();

		} catch (final IOException e) {
			// Write failures are only logged, so the caller gets no sign that nothing was saved.
			Rvlog.logger.error("Error while writing detection result file : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	/**
	 * Opens a sample dialog with a null parent, so no positioning is done.
	 */
	public static void main(final String[] args) {

		String details = "Je me souviens en fait, \n " + //
				"après il faut s'intégrer tout ça dans les environnements  \n " + //
				"et c'est un très, très gros travail et cette \n " + //
				"officialité peut vraiment retarder ce qui devrait devenir... \n " + //
				"\n" + //
				"C'est pour ça que j'ai fait des films avec des replicants. \n " + //
				"Oui alors écoute moi, si vraiment tu veux te rappeler des souvenirs de ton perroquet, \n " + //
				"c'est juste une question d'awareness et parfois c'est bon parfois c'est pas bon. \n " + //
				"C'est cette année que j'ai eu la révélation !\n " + //
				"\n" + //
				"Tu comprends, j'ai vraiment une grande mission \n " + //
				"car le cycle du cosmos dans la vie... c'est une grande roue \n " + //
				"et je ne cherche pas ici à mettre un point ! \n " + //
				"C'est cette année que j'ai eu la révélation !";

		final RvResultDialog frame = new RvResultDialog("test", "Salut bonjour", details, null);
		frame.setVisible(true);

	}
}
