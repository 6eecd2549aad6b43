/*
 * Renders one tree-table row as a panel with a row of icon slots on the left and a fixed-width
 * text label on the right. The constructor builds one hidden icon label per key in iconOrders. On
 * each render call, the row's user object is asked for each key, and a slot shows the annotation
 * node's icon only when that key has a non-null value. The label text is then read from
 * labelFieldName. The same panel and labels are reused for every row, so each call first resets
 * the slot visibility.
 */
package renderers;

import app.annotation.RvAnnotationStructureNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

import util.components.treeTable.RvTreeTableUserObject;
import util.logging.Rvlog;

public class MySurvey_TreeTableAnnotationRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;
	/**
	 * Both icons come from the look-and-feel defaults; UIManager.get returns null when the key is
	 * absent.
	 */
	private final static Icon closed = (Icon) UIManager.get("InternalFrame.maximizeIcon");
	private final static Icon open = (Icon) UIManager.get("InternalFrame.minimizeIcon");

	JPanel component;
	JLabel label;
	/**
	 * Holds one label per entry of iconOrders, in the same order, so index i belongs to key i.
	 */
	List<JLabel> labelIcons = new ArrayList<>();
	List<String> iconOrders; 
	int m_rowHeight = 16;
	String labelFieldName;
	int labelPreferredSize;

	/**
	 * The negative top inset moves each icon up by 2 pixels inside its slot.
	 */
	private Border emptyBorder = BorderFactory.createEmptyBorder(-2, 0, 0, 0);


	public MySurvey_TreeTableAnnotationRenderer(List<String> iconOrders,
			String labelFieldName,
			int labelPreferredSize,
			int rowHeight) {
		this.iconOrders = iconOrders;
		this.labelFieldName = labelFieldName;
		this.labelPreferredSize = labelPreferredSize;
		this.m_rowHeight = rowHeight;

		component = new JPanel(new BorderLayout());
		component.setOpaque(true);
		JPanel theLabelIconsPanel = new JPanel();
		theLabelIconsPanel.setOpaque(false);
		// Each slot starts with an empty ImageIcon and gets a real icon only during rendering.
		for(String key : this.iconOrders) {
			JLabel labelIcon = new JLabel( new ImageIcon());
			labelIcons.add(labelIcon);
			theLabelIconsPanel.add(labelIcon);
		}

		component.add(theLabelIconsPanel, BorderLayout.WEST);
		label = new JLabel(" ");
		// Only the width is fixed; BorderLayout EAST stretches the height to the row.
		label.setPreferredSize(new Dimension(this.labelPreferredSize, 0));
		component.add(label, BorderLayout.EAST);
	}


	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus)
	{
		// This updates the inherited renderer state, but the component returned below is the panel
		// built in the constructor.
		super.getTreeCellRendererComponent(tree, value, leaf, expanded, leaf, row, hasFocus);
		// value must be a MutableTreeTableNode whose user object is an RvTreeTableUserObject;
		// anything else throws ClassCastException.
		RvTreeTableUserObject userObj = (RvTreeTableUserObject) ((MutableTreeTableNode)value).getUserObject();

		// Hides every slot first, so icons shown for an earlier row do not leak into this one.
		for(JLabel labelIcon : labelIcons)	labelIcon.setVisible(false);
		// Replaces the constructor's or setrowHeight's value with the tree's current height on
		// every call.
		m_rowHeight = tree.getRowHeight();

		int ctr = 0;
		for(String key : this.iconOrders) {		
			JLabel labelIcon = labelIcons.get(ctr);
			Object val = null;
			boolean bOk = true;
			try {
				val = userObj.getFieldValue(key);
				bOk = true;
			} catch(Exception e) { 
				bOk = false;
			}
			// The key's value only decides whether the slot shows; the icon always comes from the
			// node, so all shown slots get the same icon. With a row height of 20 the node is
			// asked for icon(15).
			if (val != null && bOk) {
				RvAnnotationStructureNode node = (RvAnnotationStructureNode) userObj.getTreeTableComponent();
				Icon icon = node.icon(m_rowHeight-5);
				labelIcon.setVisible(icon != null);
				if(icon != null) { 
					labelIcon.setBorder(this.emptyBorder);
					labelIcon.setIcon(icon);
				}
			}
			ctr++;
		}

		this.setOpenIcon(open);
		this.setClosedIcon(closed);

		// Overrides the opaque setting from the constructor, so the tree's own background shows
		// through.
		component.setOpaque(false);

		Object fieldVal = null;
		try {
			fieldVal = userObj.getFieldValue(this.labelFieldName);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// A null or failing lookup leaves a single space, which keeps the label from collapsing to
		// zero height.
		label.setText(fieldVal != null ? fieldVal.toString() : " ");

		return component;
	}

	/**
	 * Any value set here is overwritten at the next render call.
	 */
	public void setrowHeight(int h) { this.m_rowHeight = h; }

}
