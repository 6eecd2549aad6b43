package license.gui.metrics;

import javax.swing.JPanel;

public class MetricFieldPanel extends JPanel
{
}
