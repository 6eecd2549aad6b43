package app;

import rv3D.NotNull;

import util.indexation.BlockType;

/** The table of contents of an .msl file: its children are the locator packs. */
public class TocMslPayload extends MslPayload
{
	public TocMslPayload () { super(); }

	public TocMslPayload (@NotNull TocMslPayload pSrc) { super(pSrc); }

	@Override public TocMslPayload cloneSelf () { return new TocMslPayload(this); }

	@Override public @NotNull BlockType getBlockType () { return BlockType.TOC; }
}
