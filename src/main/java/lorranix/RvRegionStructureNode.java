package lorranix;

import algo.IRvRegion;

import app.deitem.RvDEItem;

import rv3D.Reflect;

import util.browser.IRvStructure;

/**
 * Node of a region (volume) of a volume list manager
 */
public class RvRegionStructureNode extends RvStructureNode
{
	private IRvRegion m_region;

	public RvRegionStructureNode(IRvStructure structure, IRvRegion region)
	{
		super(structure);
		m_region = region;
	}

	public IRvRegion getRegion()
	{
		return m_region;
	}

	@Override
	public Object getData()
	{
		return getRegion();
	}

	@Override
	public void setData(Object data)
	{
		m_region = (IRvRegion) data;
	}

	@Reflect
	public String name()
	{
		if (m_region instanceof RvDEItem item)
			return item.name();
		return String.valueOf(m_region);
	}

	@Reflect
	public String getType()
	{
		if (m_region instanceof RvDEItem item)
			return item.type();
		return "region";
	}

	/** @return the state of the region's container in the structure's manager (stateStr is the manager's key) */
	@Reflect
	public Object getState(String stateStr)
	{
		if (structure() instanceof RvRegionStructure struct)
		{
			RegionContainer cont = struct.getManager().getFirstContainer(m_region);
			if (cont != null)
				return cont.getState(stateStr);
		}
		return "";
	}
}
