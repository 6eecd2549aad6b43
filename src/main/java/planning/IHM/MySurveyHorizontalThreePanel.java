package planning.IHM;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel made of up to three panels stacked from top to bottom. The flags say which ones are
 * built: 1 the top panel, 2 the middle panel, 4 the bottom panel. Subclasses fill them through
 * the ...PanelContent methods, or replace how they are placed through the ...PanelCreation ones.
 */
public class MySurveyHorizontalThreePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected JPanel m_topPanel = new JPanel();
	protected JPanel m_middlePanel = new JPanel();
	protected JPanel m_bottomPanel = new JPanel();

	public MySurveyHorizontalThreePanel(byte panelFlags)
	{
		setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		if ((panelFlags & 1) != 0)
			topPanelCreation();
		if ((panelFlags & 2) != 0)
			middlePanelCreation();
		if ((panelFlags & 4) != 0)
			bottomPanelCreation();
	}

	protected void topPanelCreation()
	{
		add(m_topPanel, "cell 0 0,grow");
		topPanelContent();
	}

	protected void middlePanelCreation()
	{
		add(m_middlePanel, "cell 0 1,grow");
		middlePanelContent();
	}

	protected void bottomPanelCreation()
	{
		add(m_bottomPanel, "cell 0 2,grow");
		bottomPanelContent();
	}

	protected void topPanelContent() {}
	protected void middlePanelContent() {}
	protected void bottomPanelContent() {}
}
