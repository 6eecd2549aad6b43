/*
 * Builds a Swing window that reports an import of functional tags from an RvRFio instance. It
 * shows a header with the imported count, a clickable label that opens the latest log file, a
 * scrollable list with one RFPanel_CheckRepresentation per test type that has failing checks, and
 * a close button. The constructor does all the building, and nothing is shown until show() is
 * called. Failed checks are grouped by type, then by runs of equal file name, with the line
 * numbers of each run collected together.
 */
package tags;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.util.Strings;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFChecks;
import tags.checks.RFTestType;
import tags.io.RvRFio;

import util.HyperPath;
import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Define the frame containing the result of the import of Functional Tags.
 */
public class RFFrame_ImportResult implements Supplier<JFrame> {
	private JPanel m_contentPane;
	private JLabel m_lblHeader;
	/**
	 * The close button only hides this frame, so show() can display the same frame again later.
	 */
	private final JFrame m_frame;
	private JLabel m_lblLogFile;

	/**
	 * Create the frame.
	 */
	public RFFrame_ImportResult(Component parentFrame, RvRFio rvIORFInstance) {
		m_frame = new JFrame("Résultat de l'import de " + rvIORFInstance.getImportedRFNumber() + " Repères fonctionnels");
		m_contentPane = new JPanel();
		m_frame.setContentPane(m_contentPane);
		m_contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		// The first row is fixed at 80 high for the header panel; the checks list and the close
		// panel rows share the remaining height.
		m_contentPane.setLayout(new MigLayout("", "[grow]", "[80.00][grow][grow]"));

		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("", "[407.00]", "[]"));
		m_contentPane.add(panel, "cell 0 0,grow");

		m_lblHeader = new JLabel("Nombre de repères fonctionnels importés :");
		panel.add(m_lblHeader, "cell 0 0");

		final Path logfileName = rvIORFInstance.getlatestLogFile().getFileName();
		m_lblLogFile = new JLabel("<html>Raccourci vers le fichier d'erreurs : <u><b>" + logfileName + "</b></u>" + "</html>");
		m_lblLogFile.setToolTipText(rvIORFInstance.getlatestLogFile().toString());
		panel.add(m_lblLogFile, "cell 0 1");
		// The click handler asks for the log file again at click time instead of reusing
		// logfileName, so it opens whatever path the instance reports then; the cursor change is
		// applied to the whole frame while the pointer is over the label.
		m_lblLogFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent evt) {
				HyperPath.open(rvIORFInstance.getlatestLogFile());
			}

			@Override
			public void mouseEntered(final MouseEvent evt) {
				m_frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(final MouseEvent evt) {
				m_frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});

		final JPanel pnlRFChecksList = new JPanel();
		final JScrollPane scrollPane = new JScrollPane(pnlRFChecksList);
		scrollPane.setViewportBorder(new LineBorder(new Color(0, 0, 0)));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		// This makes the mouse wheel and arrow buttons scroll ten times the default step through a
		// long list of check panels.
		verticalScrollBar.setUnitIncrement(verticalScrollBar.getUnitIncrement() * 10);

		pnlRFChecksList.setLayout(new BoxLayout(pnlRFChecksList, BoxLayout.Y_AXIS));

		setHeaderText("Nombre de repères fonctionnels importés :" + rvIORFInstance.getImportedRFNumber());
		// Check panels must be added before the vertical glue below, so the glue ends up last and
		// takes the spare height, keeping the panels packed at the top.
		runListAndPrepareRepresentationOfRelevantChecks(rvIORFInstance.getLatestRFChecks(),pnlRFChecksList);


		final Component verticalGlue = Box.createVerticalGlue();
		pnlRFChecksList.add(verticalGlue);

		m_contentPane.add(scrollPane, "cell 0 1,grow");

		final JLabel lblErrorInfo = new JLabel("Exception(s) relevée(s) :");
		lblErrorInfo.setHorizontalAlignment(SwingConstants.CENTER);
		scrollPane.setColumnHeaderView(lblErrorInfo);

		final JPanel closePanel = new JPanel();
		m_contentPane.add(closePanel, "cell 0 2,grow");
		closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));

		final Component horizontalGlue = Box.createHorizontalGlue();
		closePanel.add(horizontalGlue);

		final JButton btnClose = new JButton(RvTranslation.getString("RFFrame_ImportResult.ttc.closeWindow"));
		btnClose.addActionListener(e -> m_frame.setVisible(false));
		closePanel.add(btnClose);

		// Centering uses the packed size, and setSize then keeps that top-left corner. On a
		// 1920x1080 screen, the final window is 640x720.
		m_frame.pack();
		m_frame.setLocationRelativeTo(parentFrame);
		m_frame.setSize(new Dimension(screenSize.width / 3, 2 * screenSize.height / 3));
	}

	/**
	 * Show this frame.
	 */
	public void show() {
		m_frame.setVisible(true);
		m_frame.toFront();
		m_frame.repaint();
		m_frame.requestFocus();
	}

	private void runListAndPrepareRepresentationOfRelevantChecks(final RFChecks checkInstance, final JPanel pnlRFChecksList) {
		for (final RFTestType type : RFTestType.values()) {
			
			// With a null instance the loop logs once and stops on the first type, so the list
			// stays empty apart from the glue.
			if (checkInstance == null) {
				Rvlog.logger.error("L'instance de RFChecks est null.");
				break;
			}

			final List<IRFIntegrityCheck> allIntegrityTestsForType = checkInstance.getAllIntegrityTestsForType(type);
			int numberOfFailed = 0;
			final List<IRFIntegrityCheck> allFailedIntegrityTestsForType = new ArrayList<>();
			for (final IRFIntegrityCheck check : allIntegrityTestsForType) {
				if (!check.passTest()) {
					numberOfFailed++;
					allFailedIntegrityTestsForType.add(check);
				}
			}
			// Types with no failed checks get no panel at all.
			if (numberOfFailed != 0) {
				createRepresentationIfRelevant(pnlRFChecksList, type, numberOfFailed, allFailedIntegrityTestsForType);
			}
		}
	}

	private void createRepresentationIfRelevant(final JPanel pnlRFChecksList, final RFTestType type, final int numberOfFailed,
			final List<IRFIntegrityCheck> listOfChecksFailedByType) {
		final RFPanel_CheckRepresentation pnlCheckRepresentation = new RFPanel_CheckRepresentation(type);

		final StringBuilder sb = new StringBuilder();
		final List<Integer> listOfLines = new ArrayList<>();
		sb.append(RFPanel_CheckRepresentation.getNumberOfOccurencesString(numberOfFailed));
		// Only consecutive checks with the same file are merged. For (a,3),(a,5),(b,2) this gives
		// "a" with "3, 5." and then "b" with "2.", while the order a,b,a would list a twice.
		String currentFileName = "";
		for (final IRFIntegrityCheck check : listOfChecksFailedByType) {
			// On the first check the name is still empty, so nothing is flushed; a flush happens
			// only when the file name changes.
			if (!(Strings.isEmpty(currentFileName) || currentFileName.equals(check.getFileName()))) {
				if (Strings.isNotEmpty(currentFileName)) {
					sb.append(RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
					sb.append(RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));

				}

				listOfLines.clear();
			}
			listOfLines.add(check.getLineNumber());
			currentFileName = check.getFileName();
		}
		// The caller only gets here when at least one check failed, so the last group always has
		// one or more lines to flush.
		sb.append(RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
		sb.append(RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));

		pnlCheckRepresentation.setMainText(sb.toString());
		pnlRFChecksList.add(pnlCheckRepresentation);

	}

	public void setHeaderText(final String mainText) {
		setHeaderText(new String[] { mainText });
	}

	public String getHeaderText() {
		return m_lblHeader.getText();
	}

	/**
	 * Each sentence is followed by "\n", so {"x","y"} becomes "x\ny\n".
	 */
	public void setHeaderText(final String[] mainTextSentences) {
		final StringBuilder sb = new StringBuilder("");

		for (final String text : mainTextSentences) {
			sb.append(text + "\n");
		}

		m_lblHeader.setText(sb.toString());
		m_lblHeader.repaint();
	}

	/**
	 * This exposes the frame so callers can treat the object as a Supplier of it.
	 */
	@Override
	public JFrame get() {
		return m_frame;
	}

}
