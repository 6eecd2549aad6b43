package tags;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFTestType;

/**
 * This is the representation of {@link RFTestType} as a <code>JPanel</code>.
 * This class is to be used in {@link RFFrame_ImportResult} class.
 */
public class RFPanel_CheckRepresentation extends JPanel {
	private JLabel lblResult;
	private JTextArea m_lblMainText;

	/**
	 * Create the panel corresponding to a specific {@link RFTestType}.
	 * @param type a given {@link RFTestType}
	 */
	public RFPanel_CheckRepresentation(final RFTestType type) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		final JPanel pnlAll = new JPanel();
		pnlAll.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
		pnlAll.setAlignmentX(Component.RIGHT_ALIGNMENT);

		add(pnlAll);
		// Column 1 holds the type name. Row 1 spans all three columns for the main text, and row 2
		// spans them for the buttons.
		pnlAll.setLayout(new MigLayout("", "[][grow,left][grow]", "[][grow][center]"));

		JLabel lblType = new JLabel("Type : ");
		lblType.setFont(new Font("Tahoma", Font.PLAIN, 15));
		pnlAll.add(lblType, "cell 0 0");

		lblResult = new JLabel();
		lblResult.setFont(new Font("Tahoma", Font.BOLD, 15));
		// A null type gives "Untitled" instead of failing.
		lblResult.setText(type != null ? type.getTranslatedName() : "Untitled");
		pnlAll.add(lblResult, "cell 1 0,growx");

		final JPanel pnlMainInfo = new JPanel();
		pnlAll.add(pnlMainInfo, "cell 0 1 3 1,alignx left,aligny top");

		// This text is only shown until setMainText is called.
		this.m_lblMainText = new JTextArea("Nombre d'erreur(s) détectée(s) : " + Integer.MIN_VALUE);
		// A non-opaque, read-only JTextArea looks like a label but keeps the "\n" line breaks the
		// texts rely on.
		this.m_lblMainText.setOpaque(false);
		this.m_lblMainText.setEditable(false);
		pnlMainInfo.add(m_lblMainText);

		final JPanel pnlButtons = new JPanel();
		pnlAll.add(pnlButtons, "cell 0 2 3 1,grow");
		// The buttons panel is hidden, and zero buttons are created for it.
		pnlButtons.setVisible(false);
		createButtons(pnlButtons,0);
		setVisible(true);
	}

	private void createButtons(final JPanel pnlButtons, final int numberOfButtons) {
		for (int i = 0; i < numberOfButtons; i++) {
			final JButton btnNewButton = new JButton("New button");
			pnlButtons.add(btnNewButton);
		}
	}
	
	/**
	 * Set the main text.
	 * @param mainText the main text to prompt.
	*/
	public void setMainText(final String mainText) {
		setMainText(new String[] { mainText });
	}
	
	/**
	 * Set the main text, one sentence per line.
	 * @param mainTextSentences line by line
	 */
	public void setMainText(final String[] mainTextSentences) {
		final StringBuilder sb = new StringBuilder("");

		for (final String text : mainTextSentences) {
			sb.append(text + "\n");
		}

		m_lblMainText.setText(sb.toString());
		m_lblMainText.repaint();
	}

	public String getMainText() {
		return m_lblMainText.getText();
	}
	
	/**
	 * Get a {@link String} telling in which file an error occurred.
	 * @param theTest a test of type {@code IRFIntegrityCheck}.
	 * @return a {@code String} to represent where the file is.
	 */
	public static String getFileOfOccurence(final IRFIntegrityCheck theTest) {
		// theTest must be non-null. A null file name is printed as "null".
		return getFileOfOccurence(theTest.getFileName());
	}

	
	/**
	 * Get the name of the file in which an error occurred.
	 * @param fileName the corresponding file name.
	 * @return a {@code String} to represent what is the name of this file.
	 */
	public static String getFileOfOccurence(final String fileName) {
		return "Dans le fichier : " + fileName + "\n";
	}

	/**
	 * Get the number of errors as text.
	 * @param numberOfWrongChecks the given number of errors.
	 * @return a {@code String} to represent the number of errors.
	 */
	public static String getNumberOfOccurencesString(final int numberOfWrongChecks) {
		return "Nombre d'erreur(s) détectée(s) : " + numberOfWrongChecks + "\n";
	}
	
	/**
	 * Get the corresponding lines of error.
	 * @param errorsLines the given lines.
	 * @return a {@code String} to represent which lines are wrong.
	 */
	public static String getErrorsLinesString(final List<Integer> errorsLines) {
		// Lines are separated by ", " and the last one ends with ".", e.g. [3, 7, 12] gives "3, 7,
		// 12.". An empty list leaves nothing after the colon.
		final StringBuilder sb = new StringBuilder();
		int count = 0;
		int maxLength = errorsLines.size();
		for (int line : errorsLines) {
			if (count<maxLength-1) {
				sb.append(line+", ");
			}else {
				sb.append(line+".");
			}
			count++;
			
		}
		return "\tLigne(s) en erreur : " + sb.toString() + "\n";
	}
}
