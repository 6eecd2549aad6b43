package license.gui.metrics;

import javax.swing.JDialog;

public class LicenseMetricsDialog extends JDialog
{
}
