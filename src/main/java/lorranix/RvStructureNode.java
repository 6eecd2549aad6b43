package lorranix;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import rv3D.NotNull;

import util.browser.IRvStructure;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;

import view.pov.IRvMenuProvider;

/**
 * Node of a volume or campaign structure, shown as a row of its browser. Its context menu comes
 * from a callback that the contextual menu manager sets on each kind of node.
 */
public abstract class RvStructureNode implements IRvTreeTableComponent, IRvMenuProvider
{
	private final IRvStructure m_structure;

	protected RvStructureNode(IRvStructure structure)
	{
		m_structure = structure;
	}

	public IRvStructure structure()
	{
		return m_structure;
	}

	/** @return the object that the node shows */
	public abstract Object getData();

	public abstract void setData(Object data);

	/** @return the callback that builds the node's context menu */
	@NotNull
	public Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack()
	{
		return IRvMenuProvider.defaultCallback();
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		List<IRvMenuItem> items = getCallBack().apply(e);
		return items != null ? items : new ArrayList<>();
	}
}
