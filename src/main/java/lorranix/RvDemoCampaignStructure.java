/*
 * Adapts the demolition manager's campaigns for a tree browser: toTreeTableUserObjectStructure
 * builds a flat tree, with one RvDemoCampaignStructureNode per campaign under an empty root, in
 * the order getCampaigns gives. The constructor registers the structure on the manager, and the
 * manager's campaign and volume events are relayed to the structure's listeners. Campaigns added
 * or removed fire structureModified; every other event fires only needsRepaint.
 */
package lorranix;

import app.RvGenericEvent;

import demolition.IRvDemoCampaignListener;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.RvTranslation;
import util.browser.IRvStructure;
import util.browser.IRvStructureListener;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The demolition campaigns, as a structure shown in a browser: one node a campaign, in the
 * manager's order (the row is the campaign's index).
 */
public class RvDemoCampaignStructure implements IRvStructure, IRvDemoCampaignListener
{
	private final RvDemoManager m_manager;
	/**
	 * Copy-on-write, so a listener can be added while an event is being fired; the firing loop
	 * goes on over the snapshot it started with.
	 */
	private final List<IRvStructureListener> m_listeners = new CopyOnWriteArrayList<>();

	public RvDemoCampaignStructure(RvDemoManager manager)
	{
		m_manager = manager;
		manager.addListener(RvDemoCampaignStructure.class, this);
	}

	@Override
	public <L extends IRvStructureListener> void addListener(L listener)
	{
		// A listener added twice is kept once, so it is told of each event once.
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	@Override
	public String getBrowserType()
	{
		return "DEMOCAMPAIGN";
	}

	@Override
	public String getBrowserName()
	{
		return RvTranslation.getString("ContextualMenuManager.campaign");
	}

	@Override
	public String getBrowserTip()
	{
		return m_manager.getBrowserTip();
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		// the hidden root row holds no component: the tree table looks its rows up from there
		tree.setMe(new RvTreeTableUserObject(null));
		for (RvDemoCampaign camp : m_manager.getCampaigns())
			tree.addObject(new RvTreeTableUserObject(new RvDemoCampaignStructureNode(this, camp)));
		if (bCalculateSize)
			tree.calculateSize();
		return tree;
	}

	private void fireStructureModified(RvGenericEvent e)
	{
		for (IRvStructureListener listener : m_listeners)
			listener.structureModified(e);
	}

	private void fireNeedsRepaint(RvGenericEvent e)
	{
		for (IRvStructureListener listener : m_listeners)
			listener.needsRepaint(e);
	}

	/**
	 * Adding or removing a campaign changes the set of rows, so listeners are told that the
	 * structure changed rather than only asked to repaint.
	 */
	@Override
	public void campaignsAdded(RvGenericEvent e)
	{
		fireStructureModified(e);
	}

	@Override
	public void campaignsRemoved(RvGenericEvent e)
	{
		fireStructureModified(e);
	}

	/**
	 * A modified campaign keeps its row; only its shown values change.
	 */
	@Override
	public void campaignsModified(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	@Override
	public void changedActiveCampaign(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	// the participant counts of the campaigns follow their volumes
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
