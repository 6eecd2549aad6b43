package preferences;

import java.awt.BorderLayout;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import main.MySurvey_Core;

import util.RvTranslation;

/**
 * The display parameters, one tab each: panoramic views (0), graphic card (1), 3D views (2).
 * The parameters apply as they are changed.
 */
public class Dialog_DisplayParameters extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTabbedPane m_tabbedPane = new JTabbedPane();

	public Dialog_DisplayParameters(JFrame frame, MySurvey_Core core) {
		super(frame, RvTranslation.getString("DisplayParameters_Dialog.ttc.title"), false);
		m_tabbedPane.addTab(RvTranslation.getString("DisplayParameters_Dialog.ttc.tab360"), new PanelPerformance360(core));
		m_tabbedPane.addTab(RvTranslation.getString("DisplayParameters_Dialog.ttc.tabGPU"), new OCLSettingsDialog());
		m_tabbedPane.addTab(RvTranslation.getString("DisplayParameters_Dialog.ttc.tab3D"), new DisplayParam3DPanel(core));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_tabbedPane, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	/** Shows the tab of the given index. */
	public void setVisibleTabPane(int index) {
		if (index >= 0 && index < m_tabbedPane.getTabCount())
			m_tabbedPane.setSelectedIndex(index);
	}

	/** @return a colour chooser without preview, as the display panels use it. */
	public static JColorChooser createColorChooser() {
		JColorChooser chooser = new JColorChooser();
		chooser.setPreviewPanel(new javax.swing.JPanel());
		return chooser;
	}
}
