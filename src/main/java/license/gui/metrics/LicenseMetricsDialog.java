/*
 * Shows, in a modal dialog over its owner, one MetricAttributePanel per metric name, each on its
 * own line in the given order.
 */
package license.gui.metrics;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

import license.LicenseManager;

import net.miginfocom.swing.MigLayout;

/**
 * The counters of the licence (uses allowed, done, remaining), one panel for each named metric.
 */
@SuppressWarnings("serial")
public class LicenseMetricsDialog extends JDialog
{
	public LicenseMetricsDialog(Window owner, LicenseManager licenseManager, String... metricNames)
	{
		super(owner, ModalityType.APPLICATION_MODAL);
		JPanel panel = new JPanel(new MigLayout("", "[grow,fill]", ""));
		for (String metricName : metricNames)
		{
			// Without a manager, each name still gets a panel, given a null metric.
			panel.add(new MetricAttributePanel(licenseManager != null ? licenseManager.getLicenseMetric(metricName) : null, metricName), "wrap");
		}
		getContentPane().add(panel, BorderLayout.CENTER);
		// Packing first lets the centring use the dialog's final size.
		pack();
		setLocationRelativeTo(owner);
	}
}
