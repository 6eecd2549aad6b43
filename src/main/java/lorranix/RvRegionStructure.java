package lorranix;

import algo.IRvRegion;

import app.RvGenericEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.browser.IRvStructure;
import util.browser.IRvStructureListener;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The regions (volumes) of a volume list manager, as a structure shown in a browser: one node a
 * region. Its browsers are told of the manager's volume operations.
 */
public class RvRegionStructure implements IRvStructure, IRvLorraNixListener
{
	private final RvVolListManager m_manager;
	protected final List<IRvStructureListener> m_listeners = new CopyOnWriteArrayList<>();

	public RvRegionStructure(RvVolListManager manager)
	{
		m_manager = manager;
		manager.addListener(IRvLorraNixListener.class, this);
	}

	public RvVolListManager getManager()
	{
		return m_manager;
	}

	@Override
	public <L extends IRvStructureListener> void addListener(L listener)
	{
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	@Override
	public String getBrowserType()
	{
		return m_manager.getBrowserType();
	}

	@Override
	public String getBrowserName()
	{
		return m_manager.getBrowserName();
	}

	@Override
	public String getBrowserTip()
	{
		return m_manager.getBrowserTip();
	}

	/** @return the regions shown, one node each */
	protected List<IRvRegion> regions()
	{
		return m_manager.itemListUnique();
	}

	protected RvRegionStructureNode createNode(IRvRegion region)
	{
		return new RvRegionStructureNode(this, region);
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		// the hidden root row holds no component: the tree table looks its rows up from there
		tree.setMe(new RvTreeTableUserObject(null));
		for (IRvRegion region : regions())
			tree.addObject(new RvTreeTableUserObject(createNode(region)));
		if (bCalculateSize)
			tree.calculateSize();
		return tree;
	}

	/** The browsers resynchronize on added or removed volumes and repaint on modified ones */
	protected void fireNeedsRepaint(RvGenericEvent e)
	{
		for (IRvStructureListener listener : m_listeners)
			listener.needsRepaint(e);
	}

	@Override
	public void volumesAdded(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	@Override
	public void volumesModified(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	@Override
	public void volumesRemoved(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}
}
