package app;

import rv3D.NotNull;

import util.indexation.BlockType;

/** The block that holds the heavy data of all nodes; payloads below it are heavy. */
public class HeavyMslPayload extends MslPayload
{
	public HeavyMslPayload () { super(); }

	public HeavyMslPayload (@NotNull HeavyMslPayload pSrc) { super(pSrc); }

	@Override public HeavyMslPayload cloneSelf () { return new HeavyMslPayload(this); }

	@Override public @NotNull BlockType getBlockType () { return BlockType.ALLNODE_HEAVY_DATA; }
}
