package app;

import event.RvContextMenuEvent;

import io.CountingDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Collection;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.popup.IRvMenuItem;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.indexation.BlockType;
import util.logging.Rvlog;

/** Base class for all .msl payloads.
 * Exhibits a #getPartner() function, an "other twin" which describes the same data
 * the other way. One is "light" and the other "heavy". */
public abstract class MslPayload implements IPayload
{
	@Deprecated
	protected @Nullable MslNode m_nodeMsl;

	/** Start is inclusive!
	 * Does not include block header */
	protected final @NotNull LongRange m_rangePayload;

	/** Lazily resolved in #isLight() when null */
	protected @Nullable Boolean m_bLight;

	public MslPayload (long iStart, long iEnd)
	{
		// Start is inclusive. Each payload owns a fresh range object, so payloads never share one.
		m_rangePayload = new LongRange (iStart, iEnd);
	}
	
	public MslPayload() { this(0L, 0L); }
	
	public MslPayload (@NotNull LongRange rangePayload) { this(rangePayload.min(), rangePayload.max()); }

	/**
	 * Copies only the bounds into a new range, so later changes to either payload's range leave
	 * the other unchanged.
	 */
	public MslPayload (@NotNull MslPayload pSrc) { this(pSrc.getRangePayload()); }
	
	@Override
	public abstract MslPayload cloneSelf();
	
	/** Sets the owning node, detaching this payload from its previous node.
	 * 
	 * @param nodeContainer
	 * @return FALSE IF fails due to impossible container cast */
	@Deprecated
	public boolean setNodeMsl (@Nullable MslNode nodeContainer)
	{
		if ((nodeContainer != null) && (!(nodeContainer instanceof MslNode)))
			return false;
		// The previous node is detached only when it differs from the new one. Setting the same
		// node again keeps it attached.
		if ((m_nodeMsl != null) && (m_nodeMsl != nodeContainer))
			m_nodeMsl.detachPayload();
		m_nodeMsl = nodeContainer;
		return true;
	}
	
	/** Use getNodeMslRoot() if you can.
	 * 
	 * @return the owning node, or null */
	@Deprecated
	public @Nullable MslNode getNodeMsl()
	{
		return m_nodeMsl;
	}
	
	@Deprecated
	public boolean hasNodeMsl()
	{
		if (m_nodeMsl != null)
			return true;
		return false;
	}

	/** @return the root of the owning node, or null if there is no owning node */
	@Deprecated
	public @Nullable MslNode getNodeMslRoot()
	{
		return (hasNodeMsl () ? getNodeMsl ().getRoot () : null);
	}

	/** Detaches this payload from the given node if it is the owning node.
	 * 
	 * @param node */
	public boolean detachFromNode (MslNode node)
	{
		// Acts only when the given node is the current owner. The node drops this payload first,
		// then this payload forgets the node.
		if ((node != null) && (m_nodeMsl != null) && (m_nodeMsl == node))
		{
			m_nodeMsl.setPayload (null);
			m_nodeMsl = null;
			return true;
		}
		return false;
	}

	public abstract @NotNull BlockType getBlockType ();
	
	public String getName()
	{
		return getBlockType().name();
	}
	
	@Override
	public String toString()
	{
		return String.format ("%s [%d-%d | %d] ", getBlockType().toString(), getRangePayload().min(), getRangePayload().max(), getRangePayload().size());
	}
	
	/** Just sets, no questions asked
	 * 
	 * @param iStart
	 * @param iEnd
	 * @return
	 */
	public final boolean setRangePayload (long iStart, long iEnd)
	{
		m_rangePayload.set(iStart, iEnd);
		return true;
	}
	
	public final boolean setRangePayload (LongRange range) { m_rangePayload.set(range); return true; }
	
	/** Includes the block header.
	 * 
	 * @return */
	public final @NotNull LongRange getRangeBlock ()
	{
		// Returns a new range, unlike getRangePayload(). For example, with an 8-byte header,
		// payload 100-150 gives block 92-150.
		return new LongRange(getByteStartBlock(), m_rangePayload.max());
	}

	public final long getByteStartBlock () { return m_rangePayload.min() - getBlockType().byteSizeHeaderSize(); }
	
	/** Just sets, no questions asked.
	 * 
	 * Does include the block header.
	 * 
	 * @param iStart
	 * @param iEnd
	 * @return */
	public final boolean setRangeBlock (long iStart, long iEnd)
	{
		m_rangePayload.set(iStart + getBlockType().byteSizeHeaderSize(), iEnd);
		return true;
	}

	/** The live range, not a copy.  Doesn't include the block header
	 * 
	 * @return */
	public final @NotNull LongRange getRangePayload ()
	{
		return m_rangePayload;
	}

	/** Does not include the block header
	 * 
	 * @return Starting byte into .msl file
	 * @see getRangePayload()
	 * @see getByteStartBlock() */
	public final long getByteStartPayload ()
	{
		return m_rangePayload.min();
	}
	
	/** Does not include the block header
	 * 
	 * @return Ending byte into .msl file
	 * @see getRangePayload()
	 * @see getByteStartBlock() */
	public final long getByteEndPayload ()
	{
		return m_rangePayload.max();
	}
	
	/** Does not include the block header
	 * 
	 * @return The size of #m_rangePayload */
	public final long getByteSizePayload ()
	{
		return m_rangePayload.size();
	}
	
	/** A 0 byte Payload
	 * 
	 * @return True if the payload range has size 0 */
	public final boolean isEmptyRangePayload ()
	{
		if (m_rangePayload.size() == 0L) return true;
		return false;
	}
	
	/**
	 * Keeps the start and moves the end. For example, start 40 and size 12 gives 40-52.
	 */
	protected void setByteSizePayload (long iSize) { m_rangePayload.set(getByteStartPayload(), getByteStartPayload() + iSize); }
	
	/**
	 * Requires an owning node. A detached payload throws NullPointerException here and in the two
	 * methods below.
	 */
	public File getFileMsl () { return getNodeMsl().getRootPayload ().getFileMsl (); }
	public File getFileLoc () { return getNodeMsl().getRootPayload ().getFileLoc (); }
	
	public boolean isReading () { return getNodeMsl().getRootPayload ().isReading (); }

	public boolean isPartnerable () { return false; }
	public boolean hasPartner () { if (getPartner () != null) return true; return false; }
	public final void setLight (boolean bLight) { m_bLight = bLight; }

	/** @return NULL (default). Override me! */
	public @Nullable MslPayload getPartner () { return null; }
	
	/** Always returns FALSE unless overridden. */
	protected boolean setPartner (@Nullable MslPayload partner) { return false; }
	
	/** Returns Null unless #isPartnerable() */
	protected @Nullable MslPayload createPartner ()
	{
		if (!isPartnerable ()) return null;
		final MslPayload payloadPartner = cloneSelf();
		// The clone copies this payload's lightness, so it is flipped for the partner.
		payloadPartner.setLight (!isLight ()); // the partner points the other way
		payloadPartner.setPartner (this);
		// The clone starts with this payload's range. Clearing it keeps the partner from claiming
		// this payload's bytes.
		payloadPartner.getRangePayload ().clear ();
		return payloadPartner;
	}
	
	public @Nullable MslPayload getOrCreatePartner ()
	{
		// With the base setPartner() and getPartner(), this always returns null. Only the created
		// partner is linked back to this payload.
		if (!hasPartner ()) setPartner (createPartner ());
		return getPartner ();
	}
	
	/**
	 * Opens a new read-only handle on each call, and the caller must close it.
	 */
	public RandomAccessFile getRAF () throws FileNotFoundException { return new RandomAccessFile (getFileMsl (), "r"); }
	
	/** Light unless the owning node lies below the heavy data node. Detached payloads count as light. */
	public boolean isLight ()
	{
		if (m_bLight == null)
		{
			// Detached payloads report light without caching it, so the value is worked out again
			// once a node is attached.
			if (!hasNodeMsl ()) return true;
			
			// Cached after the first lookup. Moving the node later does not change it unless
			// setLight() is called.
			m_bLight = (getNodeMsl ().findAncestor (BlockType.ALLNODE_HEAVY_DATA) == null);
		}
		return m_bLight;
	}
	
	public @Nullable IRvPropertyProvider getProvider () { return null; }
	
	/** Reads the payload from dis and records its byte range in the stream.
	 * A failing #serializePayload(CountingDataInputStream) is only logged.
	 * 
	 * @param dis NOT NULL
	 * @return true
	 * @throws IOException On critical struct failure
	 * @see serializePayload(CountingDataInputStream) */
	protected final boolean serializeNew (CountingDataInputStream dis) throws IOException
	{
		// The start is taken before reading and the end after it. A failed read still records a
		// range and still returns true.
		m_rangePayload.min (dis.getByteCount ());
		if (!serializePayload (dis))
			Rvlog.logger.error ("Failed to serialize payload of: " + this.toString ());
		m_rangePayload.max (dis.getByteCount ());
		// Runs only after the range is final, so overrides can rely on it.
		postSerializePayload ();
		return true;
	}
	
	protected void postSerializePayload () { }
	public boolean serializePayload (DataOutputStream dos) throws IOException { return true; }
	public boolean serializePayload (CountingDataInputStream dis) throws IOException { return true; }
	
	/** Writes the payload length, then the payload, to dosParent and records the payload's range in it.
	 * 
	 * @param dosParent NOT NULL
	 * @return FALSE IF #serializePayload(DataOutputStream) fails
	 * @throws IOException On critical struct failure
	 * @see serializePayload(DataOutputStream) */
	public final boolean serializeNew (@NotNull DataOutputStream dosParent) throws IOException
	{
		// The payload is buffered first because its length must be written before it. If
		// serialization fails, nothing reaches dosParent.
		ByteArrayOutputStream bos = new ByteArrayOutputStream (2400);
		final DataOutputStream dos = new DataOutputStream (bos);
		if (!serializePayload (dos))
			return false;
		final int iLength = dos.size ();
		dosParent.writeInt (iLength);
		// For example, if dosParent has counted 10 bytes, the int prefix brings it to 14. A
		// 20-byte payload then gives 14-34. Offsets are relative to what dosParent has counted.
		m_rangePayload.min (dosParent.size ()); // start is set after the length prefix
		bos.writeTo (dosParent);
		m_rangePayload.max (dosParent.size ());
		return true;
	}
	
	protected @Nullable InputStream getInputStream (boolean bSkipToPayload) throws IOException
	{
		// Returns null when there is no .msl file. Otherwise the caller must close the stream.
		if (RvUtil.isNullOrEmpty (getFileMsl ())) return null;
		FileInputStream is = new FileInputStream (getFileMsl ());
		
		if (bSkipToPayload)
		{
			final long iStart = getByteStartPayload ();
			// skip() may skip fewer bytes than asked, for example on a short file. The stream is
			// then closed and null returned.
			long iSkipped = is.skip (iStart);
			if (iSkipped != iStart)
			{
				is.close ();
				return null;
			}
		}
		
		return is;
	}
	
	/** Creates a new InputStream positioned at the payload start. MUST be closed by caller */
	protected @NotNull InputStream getInputStream (@NotNull RandomAccessFile raf) throws IOException 
	{
	    // The stream shares the channel position with raf. Closing the stream also closes the
	    // channel.
	    return Channels.newInputStream(raf.getChannel ().position (getByteStartPayload ()));
	}
	
	/**
	 * The file opened here is released only by closing the returned stream.
	 */
	public InputStream getInputStreamRAF () throws IOException { return getInputStream (getRAF ()); }
	
	/** For use during serialization to stream the file itself as-is.
	 * 
	 * @param dos
	 * @param iSizeFile
	 * @param fileSrc
	 * @return FALSE IF the file is missing, unreadable or shorter than iSizeFile */
	public boolean serializeRawFile (@NotNull DataOutputStream dos, long iSizeFile, @Nullable File fileSrc)
	{
		// The current directory "." is rejected like a missing file.
		if (RvUtil.isNullOrEmpty (fileSrc) || new File (".").equals (fileSrc))
		{
			Rvlog.logger.error ("Could not pack missing file"+fileSrc);
			return false;
		}
		try (FileInputStream fis = new FileInputStream (fileSrc))
		{
			// Copies at most iSizeFile bytes from offset 0. A shorter file yields fewer bytes,
			// though what was copied stays in dos.
			final long iBytes = IOUtils.copyLarge (fis, dos, 0l, iSizeFile);
			if (iBytes != iSizeFile)
			{
				Rvlog.logger.error ("Could not pack entire filesize "+iSizeFile+", only "+iBytes+" of file "+fileSrc);
				return false;
			}
			return true;
		}
		catch (Exception e) { Rvlog.logger.error (Rvlog.toString (e)); }
		return false;
	}

	/** @param p
	 * @return {@code FALSE} IF {@code p == null}, otherwise whether p and this differ in lightness */
	public boolean isPartner (@Nullable MslPayload p)
	{
		if (p == null) return false;
		// True when exactly one of the two is light. Any payload of opposite lightness matches,
		// not one particular twin.
		return p.isLight () ^ isLight ();
	}
	
	/** @param nodeTop
	 * @param eWalk Use CHILD_DIRECT to only test each immediate child
	 * @return */
	public MslPayload findPartner (@NotNull MslNode nodeTop, ITreeNode.SearchStyle eWalk)
	{
		// Returns the first match in eWalk order.
		return nodeTop.findFirstPayload ((n) -> isPartner (n.getPayload ()), eWalk);
	}
	
	/** Returns the partner, searching for it and linking both ways if it is not set yet.
	 * @return
	 * @see MslPayload#findPartner() */
	public MslPayload findThenSetPartner ()
	{
		if (hasPartner ()) return getPartner ();
		
		setPartner (findPartner ());
		// Links the found partner back so both sides agree.
		if (hasPartner ()) getPartner ().setPartner (this); // reciprocate
		return getPartner ();
	}

	/** Searches the root of #getNodeMslRoot() for the partner: light payloads search from the heavy data node,
	 * heavy payloads from the first locator node.
	 * 
	 * @return the partner, or null if not found */
	public @Nullable MslPayload findPartner ()
	{
		final MslNode nodeRoot = getNodeMslRoot ();
		if (nodeRoot == null) return null;
		// The heavy data node must be a direct child of the root.
		final MslNode nodeHeavy = nodeRoot.findFirst (BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);
		if (nodeHeavy == null) { Rvlog.logger.error ("Could not find OR create a HeavyNode!"); return null; }
		MslNode nodeStart = nodeHeavy;
		if (!isLight ())
		{
			// Heavy payloads search from the first locator node found depth-first.
			nodeStart = nodeRoot.findFirst (BlockType.LOCATOR, ITreeNode.SearchStyle.DFS);
			if (nodeStart == null)
			{
				Rvlog.logger.error ("Could not find seed node to search for partner of "+this);
				return null;
			}
		}
		
		final MslPayload nodePartner = findPartner (nodeStart, ITreeNode.SearchStyle.DFS);
		if (nodePartner == null) { Rvlog.logger.error ("Could not find the partner node of "+getName ()); return null; }
			
		return nodePartner;
	}

	@Override
	public @Nullable Object invoke (String name, String... params) { return null; }
	@Override
	public @Nullable Collection<IRvMenuItem> getContextualMenuItems (RvContextMenuEvent e) { return null; }
	@Override
	public @Nullable Stream<IProperty> getAllPropertiesStream () { return null; }
	@Override
	public @Nullable String contextDependentType () { return null; }
}
