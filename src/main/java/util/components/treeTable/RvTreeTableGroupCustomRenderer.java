/*
 * Renders tree-table rows for group structures as a panel with a colored-box label followed by one
 * icon label per configured key. create builds a fresh panel on each call and fills it in a fixed
 * order: the box for item-group nodes, a check icon for the active project's group structure, then
 * the per-key icons. Per-key icons come from a per-key configuration manager chosen by the row's
 * field value; for DE items a status-suffixed composite icon is built once and cached in that
 * manager. setCustomFields picks fonts, colors and load progress for the row text.
 */
package util.components.treeTable;

import app.IPayload;
import app.RvNode;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.components.RvIconHelper;
import util.orga.RvConfigurationManager;

public class RvTreeTableGroupCustomRenderer extends RvTreeTableCustomRenderer
{

	/**
	 * Handed to the colored-box label; once that label's box is enabled, its paint draws the box
	 * in place of this icon.
	 */
	ImageIcon m_groupIcon = null;

	public RvTreeTableGroupCustomRenderer(RvTreeTable table, RvConfigurationManager iconManagerMtx, List<String> iconOrders, String labelFieldName, ImageIcon groupIcon, int labelPreferredSize)
	{
		super(table, iconManagerMtx, iconOrders, labelFieldName, labelPreferredSize);

		m_groupIcon = groupIcon;
	}


	@Override
	protected JComponent create(RvTreeTableUserObject userObj)
	{
		JComponent component = new JPanel(new java.awt.BorderLayout());
		component.setOpaque(true);

		JPanel theLabelIconsPanel = new JPanel();
		theLabelIconsPanel.setOpaque(false);

		List<JLabel> labelIcons = new ArrayList<>();

		// labelIcons holds this box label at index 0 and the key labels at 1..n in m_iconOrders
		// order.
		JLabelwithColoredBox labelIconWithColoredBox = new JLabelwithColoredBox(m_groupIcon);
				
		labelIcons.add(labelIconWithColoredBox);
		theLabelIconsPanel.add(labelIconWithColoredBox);
		
		m_iconOrders.iterator().forEachRemaining(iconOrder ->
		{
			JLabel labelIco = new JLabel(new ImageIcon());
			labelIco.setVisible(false);
			labelIco.setBorder(new EmptyBorder(2, 0, 0, 0));
			labelIcons.add(labelIco );

			theLabelIconsPanel.add(labelIco);
		});

		component.add(theLabelIconsPanel, java.awt.BorderLayout.WEST);
		// The negative top inset pulls the icons up by 3 pixels.
		theLabelIconsPanel.setBorder(new EmptyBorder(-3, 0, 0, 0));

		setBorder(m_labelEmptyBorder);
		
		// Order is important:
		manageGenericIcon(userObj, labelIconWithColoredBox);
		manageActiveProjectIcon(userObj, component);
		manageOtherIcons(userObj, labelIcons);


		component.setOpaque(false);

		return component;
	}


	/**
	 * Adds a 12-pixel ok.png label only when the row is an RvNode whose payload is a group
	 * structure whose related project is the active project, compared by identity.
	 */
	private void manageActiveProjectIcon(RvTreeTableUserObject userObj, JComponent component)
	{
		if(userObj != null)
		{
		    IRvTreeTableComponent treeTableComponent = userObj.getTreeTableComponent();
		    if (treeTableComponent instanceof RvNode)
		    {
		        RvNode node = (RvNode)treeTableComponent;

		        IPayload payload = node.getPayload();
		        if (payload instanceof RvGroupStructure)
		        {
		            RvGroupStructure ss = (RvGroupStructure)payload;
		            RvProject proj = ss.getRelatedProject();

		            if(RvSelectionManager.getActiveProject() == proj)
		            {
		                JLabel iconLabel = new JLabel( RvIconHelper.setImageIcon("APPICONS", "ok.png", 12) );
		                component.add(iconLabel, BorderLayout.WEST);
		                iconLabel.setVisible(true);
		                iconLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
		            }
		        }
		    }
		}
	}

	
	/**
	 * Key i is shown on labelIcons entry i + 1 because entry 0 is the colored-box label.
	 */
	private void manageOtherIcons(RvTreeTableUserObject userObj, List<JLabel> labelIcons)
	{
		for(int i=0; i < m_iconOrders.size(); i++)
		{
			String key = m_iconOrders.get(i);
			JLabel labelIco = labelIcons.get(i + 1);

			updateIcon(userObj, labelIco, key);
		}		
	}


	/**
	 * Show the colored box of the item group related to the userObj
	 * @param userObj
	 * @param labelIconWithColoredBox
	 */
	private void manageGenericIcon(RvTreeTableUserObject userObj, JLabelwithColoredBox labelIconWithColoredBox)
	{
		// Hidden by default, so only group-structure nodes with an item group show the box.
		labelIconWithColoredBox.setVisible(false);
		if(userObj != null)
		{
			IRvTreeTableComponent treeTableComponent = userObj.getTreeTableComponent();
			if (treeTableComponent instanceof RvGroupStructureNode)
			{
				RvGroupStructureNode groupnode = (RvGroupStructureNode)treeTableComponent;
				RvDEItemGroup itemgroup = groupnode.getItemGroup();
				if(itemgroup != null)
				{
		    		labelIconWithColoredBox.setBoxColor(itemgroup.color());
		    		// The box gets the active frame when the item group is the active group;
		    		// assembly groups get a hollow center.
		    		labelIconWithColoredBox.setactive( RvSelectionManager.getActiveGroup() == itemgroup);
		    		labelIconWithColoredBox.setEmptyCenter(itemgroup.isAssembly());
		    		labelIconWithColoredBox.setpaintbox(true);
		    		labelIconWithColoredBox.setVisible(true);
				}
			}
		}
	}

	
	@Override
	protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
	{
		Object val = null;
		boolean bOk = true;

		ImageIcon icon = null;
		RvConfigurationManager mgr = null;
		try
		{
			val = userObj.getFieldValue(key);
			bOk = true;
			mgr = (RvConfigurationManager) m_iconManagerMtx.getConfigurationItem(key);
			icon = mgr != null ? mgr.get(val, ImageIcon.class) : null;
		}
		catch(Exception e)
		{
			bOk = false;
		}

		if(val == null || ! bOk || icon == null)
		{
			labelIco.setVisible(false);
			return;
		}

		icon = getCheckedStatusIcon(userObj, val, icon, mgr);

		labelIco.setIcon(icon);
		labelIco.setVisible(true);
	}


	/**
	 * For DE items the value gets one suffix per status in fixed order: value A on a demolished
	 * item in a restricted project becomes "A+DEMOLISHED+LOCKED". With no status the key is
	 * unchanged and the same icon comes back. A missing variant is built from the base icon and
	 * the key text, stored under that key and read back, so later rows reuse it.
	 */
	private ImageIcon getCheckedStatusIcon(RvTreeTableUserObject userObj, Object val, ImageIcon icon, RvConfigurationManager mgr)
	{
		if(userObj.getTreeTableComponent() instanceof RvDEItem)
		{
		    RvDEItem monItem = (RvDEItem)userObj.getTreeTableComponent();
		    boolean isDemolished = monItem.isDemolished();
		    boolean isClashed = monItem.isClashing();
		    boolean isIsolation = monItem.isIsolated();
		    boolean isExclusion = monItem.isExcluded();
		    boolean isLocked = monItem.getRelatedProject().isRestrictedAccess();
		    
		    if(isDemolished) val = val + "+" + "DEMOLISHED";
		    if(isClashed) val = val + "+" + "CLASHED";
		    if(isIsolation) val = val + "+" + "ISOLATED";
		    if(isExclusion) val = val + "+" + "EXCLUDED";
		    if(isLocked) val = val + "+" + "LOCKED";
		    
		    ImageIcon newIcon = mgr.get(val, ImageIcon.class);
		    
		    if(newIcon == null)
		    {
		        newIcon = RvIconHelper.createCompositeIcon(icon, val.toString());
		        mgr.setConfigurationItem(val, newIcon);
		        newIcon = mgr.get(val, ImageIcon.class);
		    }
		    icon = newIcon;
		}
		
		return icon;
	}


	@Override
	protected void setCustomFields(CustomFields customFields, RvTreeTableUserObject userObj)
	{
		// A null user object leaves all custom fields untouched.
		if(userObj == null) return;

		IRvTreeTableComponent ttcomp = userObj.getTreeTableComponent();

		boolean isBold = false;
		RvProject activeProject = RvSelectionManager.getActiveProject();

		isBold = manageObjectGroup(ttcomp, customFields, isBold, activeProject);

		// Non-root nodes that are active or still loading become bold; root nodes keep the bold
		// font set in manageObjectGroup.
		if(isBold)	customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);

		if(ttcomp instanceof RvNode)
		{
			RvNode node = (RvNode)ttcomp;

			IPayload payload = node.getPayload();
			if ( payload instanceof RvGroupStructure)
			{
				RvGroupStructure ss = (RvGroupStructure)payload;
				RvProject proj = ss.getRelatedProject();

				// A group structure of the active project gets bold at size 15, overriding any
				// font chosen above.
				if(activeProject == proj)
				customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD, 15);		
			}
		}
	}


	/**
	 * Root nodes get bold text, red for the active project and orange otherwise, and return isBold
	 * unchanged. Other group-structure nodes return true when active or when their item group is
	 * not loaded, and copy its load progress and loading state into customFields.
	 */
	private boolean manageObjectGroup(IRvTreeTableComponent ttcomp, CustomFields customFields, boolean isBold, RvProject activeProject)
	{
		if(ttcomp instanceof RvGroupStructureNode)
		{
			RvGroupStructureNode groupnode = (RvGroupStructureNode)ttcomp;

			// Apply bold font to root nodes names
			if(groupnode.isProjectRootNode())
			{
				customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);

				// Show project name in red if active, in orange if not
				IRvProject project = groupnode.getRelatedProject();
				if(project == activeProject) customFields.foregroundColor = Color.RED;
				else customFields.foregroundColor = Color.ORANGE;
			}
			else // not a root
			{
			    if(groupnode.isActive()) isBold = true;
			    
			    // Group not fully loaded
				if(groupnode.getItemGroup() != null && ! groupnode.getItemGroup().isLoaded()) isBold = true;

				if(groupnode.getItemGroup() != null)
				{
					customFields.progressVal = groupnode.getItemGroup().loadProgress();
					customFields.isLoading = ! groupnode.getItemGroup().isLoaded();
				}
			}
		}
		return isBold;
	}

	
    /**
     * Label that, when paintbox is set, draws a colored square instead of its icon and text.
     */
    private class JLabelwithColoredBox extends JLabel
    {
    	
    	private Color m_color = Color.GRAY;
    	
    	private int m_rectWidth = 14;
    	private int m_rectHeight = 14;
    	private int m_offsetX = 0;
    	private int m_offsetY = 0;
    	
    	private boolean m_paintbox = false;
    	private boolean m_activebox = false;
    	private boolean m_emptycenter = false;

    	public JLabelwithColoredBox(ImageIcon icon)
		{
			super(icon);
		}
    	
    	

    	/**
    	 * With the defaults (14 by 14, offsets 0), an active box is a black 15 by 15 square with
    	 * an 11 by 11 fill at (2,2); an inactive one is a light-gray 13 by 14 rectangle at (1,0)
    	 * with an 11 by 12 fill at (2,1).
    	 */
    	@Override
		public void paint(Graphics g)
		{
    		if(m_paintbox)
    		{
    			

            		if( m_activebox )
            		{	
                		g.setColor(Color.BLACK);
                		g.fillRect(m_offsetX,m_offsetY,m_rectWidth  + m_offsetX +1,m_rectHeight +1);

                		g.setColor(m_color);
                		g.fillRect(m_offsetX + 2,m_offsetY + 2,m_rectWidth  + m_offsetX -3 ,m_rectHeight -3 );
            		}
            		else
            		{
                		g.setColor(Color.LIGHT_GRAY);
                		g.fillRect(m_offsetX + 1,m_offsetY,m_rectWidth  + m_offsetX - 1,m_rectHeight );
            			
                		g.setColor(m_color);
                		g.fillRect(m_offsetX + 2,m_offsetY +1 ,m_rectWidth  + m_offsetX - 3,m_rectHeight - 2);
            		}
                		
                		if( m_emptycenter) 
                		{
                			// With the 14-pixel box, wspace and hspace are 14/4 + 1 = 4, so a
                			// light-gray 6 by 6 square at (4,4) holds a white 5 by 5 square at
                			// (5,5).
                			int wspace = m_rectWidth/4 + 1;
                			int hspace = m_rectHeight/4 + 1;
                			
                			g.setColor(Color.LIGHT_GRAY);
                			g.fillRect(m_offsetX + wspace,m_offsetY + hspace,m_rectWidth   + m_offsetX -2* wspace ,m_rectHeight  - 2*hspace );
                			g.setColor(Color.WHITE);
                			g.fillRect(m_offsetX + wspace +1,m_offsetY +hspace +1 ,m_rectWidth   + m_offsetX -( 2* wspace +1) ,m_rectHeight  -( 2*hspace +1));
                		
                		}
    		}  
            else
    		{
    		// Without the box the label paints normally, showing its icon.
    		super.paint(g);
    		}
		}

		
		public void setactive( boolean b)
		{
			m_activebox = b;
		}
		
		public void setpaintbox( boolean b)
		{
			m_paintbox = b;
		}
		
		public void setBoxColor( Color c)
		{
			m_color = c;
		}
		
		public void setEmptyCenter( boolean b)
		{
			m_emptycenter  = b;
		}
    }
}
