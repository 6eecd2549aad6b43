package util.indexation;

import app.MslPayload;

import pov.LocImageType;

import rv3D.NotNull;

/**
 * The block of a locator pack file that holds one image of the locator (colour, depth buffer...),
 * read as is from the file through {@link #getInputStreamRAF()}.
 */
public class ImageResourcePayload extends MslPayload {

	protected final LocImageType m_type;

	public ImageResourcePayload(LocImageType type, long iStart, long iEnd) {
		super(iStart, iEnd);
		m_type = type;
	}

	public ImageResourcePayload(@NotNull ImageResourcePayload pSrc) {
		super(pSrc);
		m_type = pSrc.m_type;
	}

	@Override public ImageResourcePayload cloneSelf() { return new ImageResourcePayload(this); }

	@Override public @NotNull BlockType getBlockType() { return BlockType.IMAGE_RESOURCE; }

	public LocImageType getType() { return m_type; }
}
