package license.gui;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import license.MySurvey_versionInfo;

import net.miginfocom.swing.MigLayout;

import util.components.RvIconHelper;

/**
 * The title band of the licensing dialogs: the logo and name of the program, and its version.
 */
@SuppressWarnings("serial")
public class LicensingTitlePanel extends JPanel
{
	public LicensingTitlePanel()
	{
		this(true);
	}

	/**
	 * @param bShowVersion
	 *            show the version of the program under its name
	 */
	public LicensingTitlePanel(boolean bShowVersion)
	{
		setLayout(new MigLayout("", "[48px][grow]", "[][]"));
		add(new JLabel(RvIconHelper.setImageIcon("icons/", "logo48x48.png", 48)), "cell 0 0 1 2");
		JLabel labelName = new JLabel(MySurvey_versionInfo.getMySurveyName());
		labelName.setFont(new Font("Tahoma", Font.BOLD, 16));
		add(labelName, "cell 1 0");
		if (bShowVersion)
		{
			add(new JLabel(MySurvey_versionInfo.getMySurveyVersion(), SwingConstants.LEFT), "cell 1 1");
		}
	}
}
