package clash;

import algo.IRvRegion;

import app.deitem.RvDEItemHelper;

import io.project.IRvProject;

import rv3D.NotNull;

import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

/**
 * Container of a volume taking part in the clash detection against the point cloud. It follows the
 * clash status of its source element.
 */
public class ClashContainer extends RegionContainer
{
	public ClashContainer(@NotNull IRvRegion vol, @NotNull IRvProject project)
	{
		super(vol, project);
	}

	/** The clash registration of the source element (or of the item itself), null if none */
	private ClashDEElement clashElement()
	{
		if (getElementSource() != null)
			return RvClashManager.getInstance().getRegisteredClashElement(getElementSource());
		return getItem() != null ? RvClashManager.getInstance().getRegisteredClashElement(getItem()) : null;
	}

	/**
	 * Participates unless its source element is registered with the NONE status.
	 */
	@Override
	public boolean isParticipating()
	{
		ClashDEElement elem = clashElement();
		return elem == null || elem.isbIsParticipating();
	}

	@Override
	public RegionContainer clone(IRvRegion withThisRegion)
	{
		ClashContainer cont = new ClashContainer(withThisRegion, m_project);
		cont.setElementSource(getElementSource());
		cont.setOrphan(isOrphan());
		return cont;
	}

	@Override
	protected String serialize(boolean bAdd)
	{
		RvConfigurationManager paramMgr = new RvConfigurationManager();
		paramMgr.setConfigurationItem("threshold", Float.toString(RvClashManager.getInstance().getThreshold()));
		paramMgr.setConfigurationItem("status", getState(null));
		return RvDEItemHelper.concatItemParameters(paramMgr);
	}

	@Override
	protected String getMetaKey()
	{
		return "KEY_VOLUME_CLASH";
	}

	/** The clash status of the container */
	@Override
	public String getState(String stateStr)
	{
		return (isParticipating() ? RvClashManager.CLASH_STATUS.CLASH : RvClashManager.CLASH_STATUS.NONE).toString();
	}

	@Override
	protected boolean copyFrom(RegionContainer src)
	{
		return super.copyFrom(src) && src instanceof ClashContainer;
	}
}
