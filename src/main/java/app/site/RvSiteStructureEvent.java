package app.site;

import app.RvEvent;
import app.de.RvDENode;
import app.deitem.RvDEItem;

/**
 * Event on a node of the site structure, with the item concerned and optional user data.
 */
public class RvSiteStructureEvent extends RvEvent
{
	private final RvDENode m_node;
	private final RvDEItem m_item;
	private Object m_userData;

	public RvSiteStructureEvent(RvDENode node, RvDEItem item)
	{
		m_node = node;
		m_item = item;
	}

	public RvDENode node() { return m_node; }

	public RvDEItem item() { return m_item; }

	public Object userData() { return m_userData; }

	public void setUserData(Object data) { m_userData = data; }
}
