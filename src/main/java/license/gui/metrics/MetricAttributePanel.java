package license.gui.metrics;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import license.MetricFieldType;
import license.format.cryptlex.CryptLexLicenseMetric;

import net.miginfocom.swing.MigLayout;

/**
 * Displays one CryptLex metric as a titled block of four labelled values: maximum allowed, uses so
 * far, remaining uses and gross total. The constructor sets the layout, creates the title and the
 * four field panels in rows 1 to 4, and then calls refreshInfos to fill them. Other classes in the
 * package can call refreshInfos again to update the same fields.
 */
public class MetricAttributePanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private MetricFieldPanel m_maxField;
	private MetricFieldPanel m_usesField;
	private MetricFieldPanel m_remainingUsesField;
	private MetricFieldPanel m_totalField;
		
	public MetricAttributePanel(CryptLexLicenseMetric licenseMetric)
	{
		this(licenseMetric,null);
	}
	
	public MetricAttributePanel(CryptLexLicenseMetric licenseMetric,String displayedTitle)
	{
		initializeLayout();
		createContent(licenseMetric,displayedTitle);
	}
	
	private void initializeLayout()
	{
		// No insets, and the first column is fixed at 110px; the title and every field span all
		// three columns.
		setLayout(new MigLayout("ins 0", "[110px:110px:110px,fill][50px][101px,grow]", "[][][][][]"));
	}
	
	private void createTitle(String title)
	{
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
		titleLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		add(titleLabel,"cell 0 0 3 1,alignx center");	
	}

	private void createContent(CryptLexLicenseMetric licenseMetric,String displayedTitle)
	{
		// Title priority: the explicit title first, then the metric's name, and otherwise a fixed
		// default caption when both are null.
		if(displayedTitle!=null)
		{
			createTitle(displayedTitle);
		}
		else
		{
			if(licenseMetric!=null)
			{
				createTitle(licenseMetric.getName());
			}
			else
			{
				createTitle("Infos du m\u00e9trique");
			}
		}
		
		
		m_maxField = new MetricFieldPanel(MetricFieldType.MAX_ALLOWED);
		add(m_maxField, "cell 0 1 3 1,growx");
	
		m_usesField = new MetricFieldPanel(MetricFieldType.NB_USES);
		add(m_usesField, "cell 0 2 3 1,growx");
		
		m_remainingUsesField = new MetricFieldPanel(MetricFieldType.REMANING_USES);
		add(m_remainingUsesField, "cell 0 3 3 1,growx");
		
		m_totalField = new MetricFieldPanel(MetricFieldType.TOTAL_USES);
		add(m_totalField, "cell 0 4 3 1,growx");
		refreshInfos(licenseMetric);
	}
	
	
	/**
	 * With a null metric, all four fields show "N/D"; otherwise each shows the matching count, for
	 * example a metric with 10 allowed uses and 3 already used shows 10 and 3.
	 */
	void refreshInfos(CryptLexLicenseMetric metric)
	{
		if(metric!=null)
		{
			this.m_maxField.setDisplayedValue(Integer.toString(metric.getMaxUsesAllowed()));
			this.m_usesField.setDisplayedValue(Integer.toString(metric.getNbAlreadyUses()));
			// The remaining-uses value is taken from the metric's getUseRemaining, not computed
			// here.
			this.m_remainingUsesField.setDisplayedValue(Integer.toString(metric.getUseRemaining()));
			this.m_totalField.setDisplayedValue(Integer.toString(metric.getGrossUses()));
		}
		else
		{
			String messageTxt = "N/D";
			this.m_maxField.setDisplayedValue(messageTxt);
			this.m_usesField.setDisplayedValue(messageTxt);
			this.m_remainingUsesField.setDisplayedValue(messageTxt);
			this.m_totalField.setDisplayedValue(messageTxt);
		}
		// Repaint so that new values set after construction become visible.
		repaint();
	}
	
}
