package demolition;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;

import demolition.RvDemoManager.DEMO_STATUS;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;

import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

/**
 * Container of a volume in a demolition campaign, with its demolition status in that campaign.
 */
public class DemoContainer extends RegionContainer
{
	private DEMO_STATUS m_status;

	public DemoContainer(@NotNull IRvRegion region, IRvProject project, DEMO_STATUS status)
	{
		super(region, project);
		m_status = status != null ? status : DEMO_STATUS.NONE;
	}

	/** Copy, for a copied campaign */
	public DemoContainer(DemoContainer src)
	{
		this(src.getRegion(), src.getRelatedProject(), src.m_status);
		copyFrom(src);
	}

	/** Reads the container of the item written by writeBinary */
	public DemoContainer(@NotNull RvDEItem item, IRvProject project, DataInputStream stream) throws IOException
	{
		super(item, project);
		m_status = readStatus(stream);
	}

	/** Reads the record written by writeBinary, also to read past the record of an item that no longer exists */
	public static DEMO_STATUS readStatus(DataInputStream stream) throws IOException
	{
		int iStatus = stream.readByte();
		if (iStatus < 0 || iStatus >= DEMO_STATUS.values().length)
			throw new IOException("Error reading demolition container status: " + iStatus);
		return DEMO_STATUS.values()[iStatus];
	}

	/** Writes the status, as its ordinal byte */
	public void writeBinary(DataOutputStream stream) throws IOException
	{
		stream.writeByte(m_status.ordinal());
	}

	public DEMO_STATUS getStatus()
	{
		return m_status;
	}

	public void setStatus(DEMO_STATUS status)
	{
		m_status = status;
		setDirty(true);
	}

	/** @return the status of this container's item in the campaign of the given index */
	public DEMO_STATUS getStatus(int iCamp)
	{
		RvDemoCampaign camp = RvDemoManager.getInstance().getCampaign(iCamp);
		return camp != null ? camp.getStatus(this) : DEMO_STATUS.NONE;
	}

	@Override
	public boolean isParticipating()
	{
		return m_status != DEMO_STATUS.NONE;
	}

	@Override
	public RegionContainer clone(IRvRegion withThisRegion)
	{
		return new DemoContainer(withThisRegion, m_project, m_status);
	}

	@Override
	protected String serialize(boolean bAdd)
	{
		RvConfigurationManager paramMgr = new RvConfigurationManager();
		paramMgr.setConfigurationItem("status", Integer.toString(m_status.ordinal()));
		return RvDEItemHelper.concatItemParameters(paramMgr);
	}

	@Override
	protected String getMetaKey()
	{
		return "KEY_VOLUME_DEMO";
	}

	/** The name of the status */
	@Override
	public Object getState(String stateStr)
	{
		return m_status.getName();
	}

	@Override
	protected boolean copyFrom(RegionContainer src)
	{
		if (!super.copyFrom(src) || !(src instanceof DemoContainer d))
			return false;
		m_status = d.m_status;
		return true;
	}
}
