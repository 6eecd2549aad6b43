/*
 * Root payload of an .msl tree. It holds the absolute .msl and locator files, a reading flag and
 * an optional panoramic resource pack, which MslPayload's getFileMsl, getFileLoc and isReading
 * look up through the node's root payload. The constructors validate both files through setFileMsl
 * and setFileLoc and throw when either is rejected. Static helpers find the TOC or heavy data node
 * among the direct children of a root node, and create it with a fresh payload when it is absent.
 */
package app;

import java.io.File;
import java.util.Objects;

import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.BlockType;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;

public class RootMslPayload extends MslPayload
{
	protected @Nullable File m_fileMsl;
	protected @Nullable File m_fileLoc;
	
	/**
	 * Returned by isReading, which other payloads reach through their root.
	 */
	protected boolean m_bIsReading;
	private @Nullable RvPanoResourcePack m_pack;
	public static final int MSL_SIGNATURE = 1297304577;

	/**
	 * Null files pass both setters, so this constructor does not throw.
	 */
	public RootMslPayload () { this (null, null, null, 0L, 0L); }
	
	/** Use whenever creating a new MSL
	 * 
	 * @param fileMsl
	 * @param fileLoc
	 * @see #setFileMsl(File)
	 * @see #setFileLoc(File) */
	public RootMslPayload (@Nullable File fileMsl, @Nullable File fileLoc) { this (fileMsl, fileLoc, null, 0l, 0l); }
	
	/**
	 * The copy shares the same File and pack references and takes its range through the base copy
	 * constructor.
	 */
	public RootMslPayload (@NotNull RootMslPayload pSrc) { super(pSrc); m_fileMsl = pSrc.m_fileMsl; m_fileLoc = pSrc.m_fileLoc; m_bIsReading = pSrc.m_bIsReading; m_pack = pSrc.m_pack; }
	
	/** @throws IllegalArgumentException if {@code fileMsl} or {@code fileLoc} is invalid */
	public RootMslPayload (@Nullable File fileMsl, @Nullable File fileLoc, @Nullable RvPanoResourcePack pack, long iMin, long iMax)
	{
		super(iMin, iMax);
		// Validation runs after super has set the range; a rejected file throws instead of
		// producing a root with a missing file.
		if (!setFileMsl (fileMsl))
			throw new IllegalArgumentException ("Invalid MSL file: "+fileMsl);
		if (!setFileLoc (fileLoc))
			throw new IllegalArgumentException ("Invalid LOC file: "+fileLoc);
		 m_pack = pack;
	}
	
	@Override public RootMslPayload cloneSelf() { return new RootMslPayload (this); }
	
	/** @return Absolute .msl file, or null */
	@Override public @Nullable File getFileMsl () { return m_fileMsl; }
	@Override public @Nullable File getFileLoc () { return m_fileLoc; }
	public boolean isUHD()
	{
		// A null pack counts as not UHD.
		if (getPack()!= null && getPack().isUHD()) return true;
		return false;
	}
	
	/** Accepts null or an absolute .msl file. */
	public final boolean setFileMsl (@Nullable File fileMsl)
	{
		// Rejects relative paths and files that RvLocatorSerializer.isMSL refuses; on false the
		// previous file is kept.
		if (fileMsl != null && (!fileMsl.isAbsolute() || !RvLocatorSerializer.isMSL(fileMsl))) return false;
		m_fileMsl = fileMsl; return true;
	}

	/** Accepts null or an absolute locator file. */
	public final boolean setFileLoc (@Nullable File fileLoc)
	{
		// Same rule as setFileMsl, with RvLocator.isLocatorFile deciding the file type.
		if (fileLoc != null && (!fileLoc.isAbsolute() || !RvLocator.isLocatorFile(fileLoc.toPath()))) return false;
		m_fileLoc = fileLoc; return true;
	}
	
	/** @param pack */
	public final void setPack (final @Nullable RvPanoResourcePack pack)
	{ m_pack = pack; }
	/** @see #setPack */
	public @Nullable RvPanoResourcePack getPack() { return m_pack; }
	@Override public @NotNull BlockType getBlockType () { return BlockType.ROOT; }
	
	@Override public final String getName () { return "Root"; }
	
	/** Finds the TOC child of nodeRoot, creating it if missing. */
	@NotNull
	public static TocMslPayload getTocOrCreate (@NotNull MslNode nodeRoot) 
	{
		// Only direct children are searched, so a TOC deeper in the tree is not found and a new
		// one is added.
		MslNode nodeToc = nodeRoot.findFirst (BlockType.TOC, ITreeNode.SearchStyle.CHILD_DIRECT);
		if(nodeToc == null)
			nodeToc = new MslNode(nodeRoot, new TocMslPayload());
		// The cast throws ClassCastException if the TOC node holds another payload class; a null
		// payload is only logged and returned.
		TocMslPayload pToc = (TocMslPayload)nodeToc.getPayload();
		if(pToc == null) Rvlog.logger.error("Toc has no payload!");
			
		return pToc;
	}
	
	@Override public boolean isReading () { return m_bIsReading; }
	
	static public int getSigMSL() { return MSL_SIGNATURE; }
	
	/** Finds the heavy data child of nodeRoot, creating it if missing. */
	@NotNull public static MslNode getHeavyOrCreate (@NotNull MslNode nodeRoot)
	{
		// Searches direct children only, in the same way as getTocOrCreate.
		MslNode nodeHeavy = nodeRoot.findFirst (BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);
		if (nodeHeavy == null) {
			nodeHeavy = new MslNode(nodeRoot, new HeavyMslPayload());
		}
		// The cast checks the payload class; the node, not the payload, is returned, even when the
		// payload is null.
		HeavyMslPayload pHeavy = (HeavyMslPayload)nodeHeavy.getPayload();
		
		if(pHeavy == null) Rvlog.logger.error("Heavy Node has no payload!");
		return nodeHeavy;
	}

	@Override
	public String toString()
	{
		// Objects.toString prints "null" for an unset file.
		return super.toString ()+" MSL="+Objects.toString (getFileMsl ())+" LOC="+Objects.toString (getFileLoc ());
	}
}
