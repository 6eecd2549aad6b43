/*
 * Table cell renderer that shows an icon looked up by the cell value's string in a configuration
 * manager, falling back to the default text rendering for null values or for any exception, which
 * is logged.
 */
package util.components.treeTable;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvSingleIconCellRenderer extends DefaultTableCellRenderer
{

	private RvConfigurationManager m_iconManager;

    public RvSingleIconCellRenderer(RvConfigurationManager iconManager)
	{
		m_iconManager = iconManager;
	}


    @Override
    public Component getTableCellRendererComponent(JTable table, Object avalue, boolean isSelected, boolean hasFocus, int row, int column)
    {
        try
        {
    		String valStr = null;
			if(avalue != null)
			{
				valStr = avalue.toString();
			}

			if(valStr != null)
			{
				JLabel labelIcon = new JLabel(new ImageIcon());
				labelIcon.setOpaque(true);
				labelIcon.setBackground(null);

				// The item must be an ImageIcon; anything else throws, is caught below and falls
				// back to text. A missing item leaves the label without an icon.
				ImageIcon icon = (ImageIcon) m_iconManager.getConfigurationItem(valStr);
				labelIcon.setIcon(icon);

				if(isSelected)
				{
					labelIcon.setBackground(table.getSelectionBackground());
				}

				return labelIcon;
			}
        }
        catch(Exception e)
        {
        	Rvlog.logger.error("Error in getTableCellRendererComponent: " + e.toString());
        }

    	super.getTableCellRendererComponent(table, avalue, isSelected, hasFocus, row, column);
    	return this;
    }

}
