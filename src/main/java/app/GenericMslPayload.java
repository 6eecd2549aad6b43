package app;

import rv3D.NotNull;

import util.indexation.BlockType;

/** A block of any type of which only the byte range is known. */
public class GenericMslPayload extends MslPayload
{
	protected @NotNull BlockType m_eBlock;

	public GenericMslPayload (@NotNull BlockType eBlock, long iStart, long iEnd)
	{
		super(iStart, iEnd);
		m_eBlock = eBlock;
	}

	public GenericMslPayload (@NotNull GenericMslPayload pSrc) { super(pSrc); m_eBlock = pSrc.m_eBlock; }

	@Override public GenericMslPayload cloneSelf () { return new GenericMslPayload(this); }

	@Override public @NotNull BlockType getBlockType () { return m_eBlock; }
}
