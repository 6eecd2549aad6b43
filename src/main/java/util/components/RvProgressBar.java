package util.components;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A progress bar in percent (0 to 100), with an information label and a cancel button. The static
 * helpers accept a null bar, so that algorithms can report progress whether or not one is shown.
 * It follows the "progress" property of the task (a SwingWorker) that it listens to.
 */
public class RvProgressBar extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private final JProgressBar m_progressBar = new JProgressBar(0, 100);
	private final JLabel m_infoLabel = new JLabel();
	private final JButton m_cancelButton = new JButton("X");
	/** set when the cancel button was pressed, cleared when the bar is shown again */
	private volatile boolean m_bCancelled = false;
	/** exact progress, the bar only shows its integer part */
	private volatile double m_dProgress = 0;
	private boolean m_bCloseParentFrameWhenDone = false;
	private Action m_cancelAction = null;

	public RvProgressBar() {
		this(true);
	}

	/** @param bCancelVisible whether the cancel button is shown */
	public RvProgressBar(boolean bCancelVisible) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_progressBar.setStringPainted(true);
		m_cancelButton.setEnabled(false);
		m_cancelButton.addActionListener(this::onCancel);
		add(m_infoLabel);
		add(m_progressBar);
		add(m_cancelButton);
		m_cancelButton.setVisible(bCancelVisible);
	}

	/** The progress of the task listened to, in percent. */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Number progress)
			setProgress(progress.intValue());
	}

	private void onCancel(ActionEvent e) {
		m_bCancelled = true;
		if (m_cancelAction != null)
			m_cancelAction.actionPerformed(e);
	}

	public JProgressBar progressBar() {
		return m_progressBar;
	}

	public JLabel infoLabel() {
		return m_infoLabel;
	}

	public JButton cancelButton() {
		return m_cancelButton;
	}

	/** The action run, besides marking the bar as cancelled, when the cancel button is pressed. */
	public void setCancelAction(Action action) {
		m_cancelAction = action;
		m_cancelButton.setEnabled(action != null);
	}

	public boolean isCancelled() {
		return m_bCancelled;
	}

	public void setCloseParentFrameWhenDone(boolean bClose) {
		m_bCloseParentFrameWhenDone = bClose;
	}

	/** Ends the progress: full bar, nothing left to cancel, and the parent window closed if asked. */
	public void acknowledgeDone() {
		setProgress(100);
		runOnEDT(() -> {
			m_cancelButton.setEnabled(false);
			if (m_bCloseParentFrameWhenDone) {
				Window window = SwingUtilities.getWindowAncestor(this);
				if (window != null)
					window.dispose();
			}
		});
	}

	/** @return the progress in percent */
	public float getProgress() {
		return (float) m_dProgress;
	}

	public void setProgress(int iPercent) {
		setProgress((double) iPercent);
	}

	public void setProgress(float fPercent) {
		setProgress((double) fPercent);
	}

	/** A null progress shows an indeterminate bar. */
	public void setProgress(Float fPercent) {
		if (fPercent == null)
			setIndeterminate(true);
		else
			setProgress(fPercent.doubleValue());
	}

	private void setProgress(double dPercent) {
		m_dProgress = Math.max(0, Math.min(100, dPercent));
		final int iValue = (int) m_dProgress;
		runOnEDT(() -> {
			m_progressBar.setIndeterminate(false);
			m_progressBar.setValue(iValue);
		});
	}

	public void setIndeterminate(boolean bIndeterminate) {
		runOnEDT(() -> m_progressBar.setIndeterminate(bIndeterminate));
	}

	public void setInfoLabel(String sText) {
		runOnEDT(() -> m_infoLabel.setText(sText));
	}

	public void setInfoLabelVisible(boolean bVisible) {
		runOnEDT(() -> m_infoLabel.setVisible(bVisible));
	}

	/** Shows or hides the whole bar. */
	public void setMyComponentsVisible(boolean bVisible) {
		runOnEDT(() -> {
			setVisible(bVisible);
			m_progressBar.setVisible(bVisible);
			m_infoLabel.setVisible(bVisible);
			m_cancelButton.setVisible(bVisible);
		});
	}

	/**
	 * Shows or hides the bar and its parts, with an information text and a starting progress. Showing
	 * the bar clears a previous cancellation.
	 */
	public void setMyComponentsVisible(boolean bVisible, boolean bInfoVisible, boolean bCancelVisible, String sInfo,
			int iProgress) {
		if (bVisible)
			m_bCancelled = false;
		m_dProgress = iProgress;
		runOnEDT(() -> {
			setVisible(bVisible);
			m_progressBar.setVisible(bVisible);
			m_progressBar.setIndeterminate(false);
			m_progressBar.setValue(iProgress);
			m_infoLabel.setText(sInfo);
			m_infoLabel.setVisible(bVisible && bInfoVisible);
			m_cancelButton.setVisible(bVisible && bCancelVisible);
		});
	}

	private static void runOnEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	//
	// Helpers accepting a null bar
	//

	/** Shows the bar with the text and progress given. */
	public static void prepareAndDisplay(RvProgressBar bar, String sInfo, double dProgress) {
		if (bar == null)
			return;
		bar.setMyComponentsVisible(true, true, true, sInfo, (int) dProgress);
		bar.setProgress(dProgress);
	}

	public static void prepareAndDisplay(RvProgressBar bar, String sInfo, int iProgress) {
		prepareAndDisplay(bar, sInfo, (double) iProgress);
	}

	public static void undisplay(RvProgressBar bar) {
		if (bar != null)
			bar.setMyComponentsVisible(false);
	}

	/** @return the bar's progress in percent, 0 without a bar */
	public static double getProgress(RvProgressBar bar) {
		return bar == null ? 0 : bar.getProgress();
	}

	public static void setProgress(RvProgressBar bar, double dPercent) {
		if (bar != null)
			bar.setProgress(dPercent);
	}

	public static void incrementProgress(RvProgressBar bar, double dPercent) {
		if (bar != null)
			bar.setProgress(bar.getProgress() + dPercent);
	}

	/** @return true if the bar's cancel button was pressed; false without a bar */
	public static boolean isActionCancelled(RvProgressBar bar) {
		return bar != null && bar.isCancelled();
	}
}
