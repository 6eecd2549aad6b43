package io.util;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import util.logging.Rvlog;

/**
 * A file chooser drawn with the look and feel of the system, whatever the look and feel of the application.
 */
public class JSystemFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	@Override
	public void updateUI() {
		LookAndFeel previous = UIManager.getLookAndFeel();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			super.updateUI();
			UIManager.setLookAndFeel(previous);
		} catch (Exception e) {
			Rvlog.logger.warn("System look and feel unavailable for the file chooser: " + e.getMessage());
			super.updateUI();
		}
	}
}
