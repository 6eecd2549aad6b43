package license.gui.metrics;

import javax.swing.JLabel;
import javax.swing.JPanel;

import license.MetricFieldType;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

/**
 * One line of a metric of the licence: the name of the field and its value.
 */
@SuppressWarnings("serial")
public class MetricFieldPanel extends JPanel
{
	private final JLabel m_valueLabel = new JLabel();

	public MetricFieldPanel(MetricFieldType type)
	{
		setLayout(new MigLayout("ins 0", "[110px:110px:110px][grow]", "[]"));
		add(new JLabel(Translation.getString("MetricFieldPanel.ttc." + type.name())), "cell 0 0");
		add(m_valueLabel, "cell 1 0");
	}

	public void setDisplayedValue(String value)
	{
		m_valueLabel.setText(value);
	}
}
