package util.components.treeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Renderer of the tree column of a {@link RvTreeTable}: the icons of the row (one for each field
 * of iconOrders, found in the icon manager of that field by the field's value), then the value of
 * the label field, in the font and color that setCustomFields gives, with a progress bar while
 * the row loads.
 */
public class RvTreeTableCustomRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 1L;

	protected static Font s_defaultFont = UIManager.getFont("Tree.font") != null ? UIManager.getFont("Tree.font") : new JLabel().getFont();

	protected final RvTreeTable m_table;
	/** field name -> manager of its icons (field value -> ImageIcon) */
	protected final RvConfigurationManager m_iconManagerMtx;
	protected final List<String> m_iconOrders;
	protected final String m_labelFieldName;
	protected final int m_labelPreferredSize;
	protected final Border m_labelEmptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 0);

	public RvTreeTableCustomRenderer(RvTreeTable table, RvConfigurationManager iconManagerMtx, List<String> iconOrders, String labelFieldName, int labelPreferredSize)
	{
		m_table = table;
		m_iconManagerMtx = iconManagerMtx != null ? iconManagerMtx : new RvConfigurationManager();
		m_iconOrders = iconOrders != null ? iconOrders : new ArrayList<>();
		m_labelFieldName = labelFieldName;
		m_labelPreferredSize = labelPreferredSize;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		RvTreeTableUserObject userObj = value instanceof RvTreeTableNode node ? node.getTreeTableUserObject() : null;

		JComponent component = create(userObj);

		Object label = null;
		if (userObj != null && m_labelFieldName != null)
		{
			try
			{
				label = userObj.getFieldValue(m_labelFieldName);
			}
			catch (Exception e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		setText(label != null ? label.toString() : "");
		setIcon(null);

		CustomFields customFields = new CustomFields();
		setCustomFields(customFields, userObj);
		setFont(customFields.fontToApply != null ? customFields.fontToApply : s_defaultFont);
		if (selected && m_table != null)
			setForeground(m_table.getSelectionForeground());
		else if (customFields.foregroundColor != null)
			setForeground(customFields.foregroundColor);

		setPreferredSize(null);
		Dimension size = getPreferredSize();
		setPreferredSize(new Dimension(Math.min(size.width, m_labelPreferredSize), size.height));
		component.add(this, BorderLayout.CENTER);

		if (customFields.isLoading)
		{
			JProgressBar progress = new JProgressBar(0, 100);
			progress.setValue(customFields.progressVal);
			progress.setPreferredSize(new Dimension(50, size.height));
			component.add(progress, BorderLayout.EAST);
		}
		return component;
	}

	/** The panel of the row with its icons, one label for each field of m_iconOrders. */
	protected JComponent create(RvTreeTableUserObject userObj)
	{
		JPanel component = new JPanel(new BorderLayout());
		component.setOpaque(false);

		JPanel iconsPanel = new JPanel();
		iconsPanel.setOpaque(false);
		iconsPanel.setBorder(BorderFactory.createEmptyBorder(-3, 0, 0, 0));
		for (String key : m_iconOrders)
		{
			JLabel labelIco = new JLabel(new ImageIcon());
			labelIco.setVisible(false);
			iconsPanel.add(labelIco);
			if (userObj != null)
				updateIcon(userObj, labelIco, key);
		}
		component.add(iconsPanel, BorderLayout.WEST);

		setBorder(m_labelEmptyBorder);
		return component;
	}

	/** Shows the icon of the field key for the value of that field, or hides the label when none. */
	protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
	{
		ImageIcon icon = null;
		try
		{
			Object val = userObj.getFieldValue(key);
			RvConfigurationManager mgr = (RvConfigurationManager) m_iconManagerMtx.getConfigurationItem(key);
			icon = val != null && mgr != null ? mgr.get(val, ImageIcon.class) : null;
		}
		catch (Exception e)
		{
			icon = null;
		}
		labelIco.setIcon(icon);
		labelIco.setVisible(icon != null);
	}

	/** Font, color and progress of the row; the default leaves the row as drawn. */
	protected void setCustomFields(CustomFields customFields, RvTreeTableUserObject userObj)
	{
	}
}
