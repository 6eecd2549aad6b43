/*
 * Abstract Swing panel that shows the properties of one provider and redraws its fields when that
 * provider changes. setProvider turns a DE node into its first visible item group, ignores a
 * repeat of the current provider and otherwise marks the panel for full recreation; subclasses
 * supply updateFields. The provider, item-event and group-event entry points call updateFields
 * only when the action-initiator flag is off and the event concerns the current provider, compared
 * by identity.
 */
package util.components.properties;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import properties.IRvPropertyManagerUpdateable;
import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * RvPropertyComponent to manage Property Panels
 */
@SuppressWarnings("serial")
public abstract class RvPropertyComponent extends JPanel implements ActionListener
{
	protected static final String DEFAULT = "Default";

	protected IRvPropertyProvider m_provider;
	/**
	 * Set to true by flagForRecreate whenever the provider is replaced or refresh runs; nothing in
	 * this class resets it.
	 */
	protected boolean m_recreateAll = false;	
	/**
	 * While true, the three update entry points return without updating.
	 */
	private boolean m_isActionInitiator = false;
	protected RvAppState m_appState = null;
	

 	public RvAppState getAppState() { return m_appState; } 


 	public synchronized void setActionInitiator(boolean val) { m_isActionInitiator = val; }

 	public boolean isActionInitiator()
 	{
 		return m_isActionInitiator;
 	}

	/**
	 * A null argument skips the lookup and clears the provider, still flagging recreation. A
	 * non-null one is resolved first, so passing a node whose first visible node is the group
	 * already shown returns early and flags nothing.
	 */
	public void setProvider(@Nullable IRvPropertyProvider provNew)
	{
		if(provNew != null)
		{
			IRvPropertyProvider provOld = m_provider;
			provNew = getProviderAssembly(provNew);

			if(provOld != null && provOld == provNew) return;
		}

		m_provider = provNew;
		flagForRecreate();
	}

	public void flagForRecreate()
	{
		m_recreateAll = true;
	}


	/**
	 * A DE node is replaced by its first visible node when that node is an item group, which first
	 * receives a LIST_ASSEMBLY change with a null value, even if setProvider then finds it
	 * unchanged; any other provider is returned as is.
	 */
	private IRvPropertyProvider getProviderAssembly(IRvPropertyProvider prov)
	{
		if(prov instanceof RvDENode)
		{
			RvDENode node = (RvDENode) prov;
			RvDENode firstVisibleNode = node.getFirstVisibleNode();
			if(firstVisibleNode instanceof RvDEItemGroup)
			{
				// the first visible item group becomes the provider
				RvDEItemGroup group = (RvDEItemGroup) firstVisibleNode;
				group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.LIST_ASSEMBLY, null);
				prov = group;
			}
		}
		
		return prov;
	}


	
	/**
	 * The return value reports only the identity match, not whether setProvider actually changed
	 * anything.
	 */
	public boolean setProviderIf(IRvPropertyProvider providerToCompare, IRvPropertyProvider providerToSet)
	{
		if(m_provider == providerToCompare)
		{
			setProvider(providerToSet);
			return true;
		}
		return false;
	}

	

	protected void plugPropertyManager(Class<? extends IRvPropertyProvider> forThisClass, IRvPropertyManagerUpdateable thisUpdateable)
	{
		// The map is static, so a registration from any instance is seen by all, and registering
		// the same class again replaces the earlier manager.
		s_matchings.put(forThisClass, thisUpdateable);
	}

	protected static Map<Class<? extends IRvPropertyProvider>, IRvPropertyManagerUpdateable> s_matchings = new HashMap<>();


	public RvPropertyComponent(RvAppState appState)
	{
		m_appState = appState;
	}


    /**
     * Initialize and return blank Component: JPanel showing the empty panel message
     * @return blank JPanel
     */
    public static JPanel createPropertyPanelBlank()
    {
        //do panel structure for labels and fields
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setOpaque(true);
        panel.setPreferredSize(new Dimension(300,100));
        
        JPanel panelSection  = new JPanel(new GridBagLayout());
        panelSection.setOpaque(true);
        
		panel.add(panelSection);
		
		String idProperty = "";
        panelSection.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(idProperty)
				, BorderFactory.createEmptyBorder(5,5,5,5)));
		
		JLabel label = new JLabel(RvTranslation.getString("PM_Properties.ttc.emptyPanel"), SwingConstants.CENTER); 

		label.setForeground(Color.red);
		GridBagConstraints gc = RvUtilComponent.createGbc(0, 0);

		panelSection.add(label, gc);

		return panel;
    }


    /**
     * Generic updateFields method
     */
	public abstract void updateFields();


	public void actionPerformed(ActionEvent e) { }


    public void updateFields(IRvPropertyProvider provider)
    {
       	if(isActionInitiator()) return;
		if(provider != m_provider) return;
		updateFields();
    }


    public void updateFieldsItem(RvDEItemEvent e)
    {
       	if(isActionInitiator()) return;
    	// Light operations never trigger an update.
    	if(e == null || e.isLightOperation()) return;
		if(e.item() != m_provider) return;
		updateFields();
    }


    public void updateFieldsItemGroup(RvGroupStructureEvent e)
    {
       	if(isActionInitiator()) return;
    	if(e == null || e.getGroupStructureNode() == null) return;
		// The event matches when its node's item group is the current provider.
		if(e.getGroupStructureNode().getItemGroup() != m_provider) return;
		updateFields();
    }


	public void refresh()
	{
		// Flagged before updateFields so the subclass sees the recreate flag set during this
		// update.
		flagForRecreate();
		updateFields();
	}

}
