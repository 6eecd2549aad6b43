package deviation;

import app.deitem.RvDEItem;

import decision.IRvFilterable;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;

/**
 * A row of the deviation browser: one item with a deviation analysis; the root row has none.
 */
@Reflect
public class RvElementDeviationStructureNode implements IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent
{
	private final RvElementDeviationStructure m_structure;
	private final RvDEItem m_item;

	public RvElementDeviationStructureNode(RvElementDeviationStructure structure, RvDEItem item)
	{
		m_structure = structure;
		m_item = item;
	}

	public RvDEItem item()
	{
		return m_item;
	}

	/** The item's own columns; "" for the root row */
	@Override
	public Object invoke(String methodName, String... parameters)
	{
		return m_item != null ? m_item.invoke(methodName, parameters) : "";
	}

	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		return m_item != null ? m_item.getAttribute(methodNameWithPossibleStringArgument) : null;
	}

	@Override
	public Object getMetadata(String key)
	{
		return m_item != null ? m_item.getMetadata(key) : null;
	}

	@Override
	public String getStringMetadata(String key)
	{
		return m_item != null ? m_item.getStringMetadata(key) : "";
	}
}
