package license.gui;

import javax.swing.JPanel;

public class LicensingTitlePanel extends JPanel
{
}
