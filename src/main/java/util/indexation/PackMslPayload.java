package util.indexation;

import app.MslPayload;

import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;

/**
 * The block of a locator pack file that holds one locator, with the resource pack it was read
 * into.
 */
public class PackMslPayload extends MslPayload {

	protected final RvLocatorResourcePack m_pack;

	public PackMslPayload(RvLocatorResourcePack pack, long iStart, long iEnd) {
		super(iStart, iEnd);
		m_pack = pack;
	}

	public PackMslPayload(@NotNull PackMslPayload pSrc) {
		super(pSrc);
		m_pack = pSrc.m_pack;
	}

	@Override public PackMslPayload cloneSelf() { return new PackMslPayload(this); }

	@Override public @NotNull BlockType getBlockType() { return BlockType.LOCATOR; }

	public RvLocator getLocator() { return m_pack != null ? m_pack.getLocator() : null; }
}
