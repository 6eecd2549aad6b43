/*
 * Payload of a POINTER block, which records a target block type and a byte address in the .msl
 * file. pointTo sets the address to the start of a target block, header included. Both
 * serializePayload overrides run the base payload first, then handle an int address followed by
 * the target type through RvFormatSerializer, so reading and writing must keep the same field
 * order.
 */
package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.BlockType;
import util.indexation.RvFormatSerializer;

public class PointerMslPayload extends MslPayload
{
	protected BlockType m_eBlock;
	protected int m_iByteAddress;
	
	public PointerMslPayload (BlockType eBlock, int iByteAddress) { this (eBlock, iByteAddress, 0, 0); }
	
	public PointerMslPayload() { this (BlockType.UNDEFINED); }
	/**
	 * The address starts at -1 until pointTo or setByteAddress assigns one.
	 */
	public PointerMslPayload (BlockType eBlock) { this (eBlock, -1); }
	public PointerMslPayload (BlockType eBlock, int iByteAddress, long iMin, long iMax)
	{
		super(iMin, iMax);
		m_eBlock = eBlock;
		m_iByteAddress = iByteAddress;
	}
	
	public PointerMslPayload (@NotNull PointerMslPayload pSrc)
	{ super(pSrc); m_eBlock = pSrc.m_eBlock; m_iByteAddress = pSrc.m_iByteAddress; }
	
	@Override public PointerMslPayload cloneSelf() { return new PointerMslPayload(this); }
	
	/**
	 * The own block type is always POINTER; the target's type is held separately in m_eBlock.
	 */
	@Override public @NotNull BlockType getBlockType () { return BlockType.POINTER; }
	
	public BlockType getBlockTypeTarget () { return m_eBlock; }
	
	public int getByteAddress () { return m_iByteAddress; }
	public void setByteAddress (int iByteAddress) { m_iByteAddress = iByteAddress; }
	
	/** Points at the block start, including its header.
	 * @param pl
	 * @return FALSE IF NULL*/
	public boolean pointTo (@Nullable MslPayload pl)
	{
		if (pl == null) return false;
		// Block start is payload start minus the header size of that payload's block type; for
		// example, a payload starting at 120 with an 8-byte header gives 112. The long is narrowed
		// to int.
		m_iByteAddress = (int) pl.getByteStartBlock();
		return true;
	}
	
	public boolean pointTo (@Nullable MslNode node) { return (node == null) ? false : pointTo (node.getPayload ()); }
	
	/** Reads the address, then the target block type */
	@Override
	public boolean serializePayload (CountingDataInputStream dis) throws IOException
	{
		if (!super.serializePayload (dis)) return false;
		
		// This order must match the writer below: an int address first, then the block type.
		m_iByteAddress = dis.readInt ();
		m_eBlock = RvFormatSerializer.readType (dis);
		return true;
	}
	
	/** Writes the address, then the target block type */
	@Override
	public boolean serializePayload (DataOutputStream dos) throws IOException
	{
		if (!super.serializePayload (dos)) return false;
		
		dos.writeInt (m_iByteAddress);
		RvFormatSerializer.writeType (dos, m_eBlock);
		return true;
	}
	
	@Override public String toString ()
	{
		return super.toString()+" Target={"+m_eBlock+", "+m_iByteAddress+"}";
	}
}
