package util.components.dialogs;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog showing the progress of a long operation: a message, a progress bar in percent (0 to
 * 100), and an optional line of additional information such as the element being processed. Its
 * setters may be called from any thread.
 */
public class RvProgressDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel m_labelMessage = new JLabel();
	private final JProgressBar m_progressBar = new JProgressBar(0, 100);
	private final JLabel m_labelAdditionalInfo = new JLabel();

	/**
	 * @param bDeterminate false for a bar that shows activity without progress
	 * @param bShowAdditionalInfo whether the line of additional information is shown
	 */
	public RvProgressDialog(Window parent, ModalityType modality, String message, boolean bDeterminate,
			boolean bShowAdditionalInfo, String additionalInfo) {
		super(parent, modality);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		JPanel panel = new JPanel(new MigLayout("", "[400px,grow]", "[][][]"));
		m_labelMessage.setText(message);
		panel.add(m_labelMessage, "cell 0 0,growx");
		m_progressBar.setIndeterminate(!bDeterminate);
		m_progressBar.setStringPainted(bDeterminate);
		panel.add(m_progressBar, "cell 0 1,growx");
		m_labelAdditionalInfo.setText(additionalInfo);
		m_labelAdditionalInfo.setVisible(bShowAdditionalInfo);
		panel.add(m_labelAdditionalInfo, "cell 0 2,growx");
		setContentPane(panel);
		pack();
		setLocationRelativeTo(parent);
	}

	public void setLabelMessage(String message) {
		runOnEDT(() -> {
			m_labelMessage.setText(message);
			pack();
		});
	}

	/** @param percent the progress, from 0 to 100 */
	public void setProgress(float percent) {
		final int iValue = (int) Math.max(0, Math.min(100, percent));
		runOnEDT(() -> m_progressBar.setValue(iValue));
	}

	public void setAdditionalInfo(String info) {
		runOnEDT(() -> m_labelAdditionalInfo.setText(info));
	}

	private static void runOnEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
