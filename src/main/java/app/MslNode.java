package app;

import java.io.PrintWriter;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.indexation.BlockType;
import util.logging.Rvlog;

/** A node of the block tree of an .msl file: each node holds the payload of one block. */
public class MslNode extends TreeNode<MslPayload, MslNode>
{
	private static final NodeRole s_roleMsl = new MslRole();

	/** Creates the node under nodeParent (when given) holding payload. */
	public MslNode (@Nullable MslNode nodeParent, @Nullable MslPayload payload)
	{
		super(nodeParent, s_roleMsl);
		if (!setPayload(payload))
			Rvlog.logger.error("Payload refused by its node: " + payload);
	}

	@Override
	public MslNode cloneBlank () { return new MslNode(null, null); }

	/** Holds payload and makes this node its owner; the former payload loses its node. */
	@Override
	public boolean setPayload (@Nullable MslPayload payload)
	{
		MslPayload payloadOld = m_payload;
		if (payloadOld == payload) return true;
		if (!super.setPayload(payload)) return false;
		if (payloadOld != null && payloadOld.m_nodeMsl == this)
			payloadOld.m_nodeMsl = null;
		if (payload != null)
			payload.m_nodeMsl = this;
		return true;
	}

	/** Forgets the payload without touching it (it is being moved to another node).
	 * @return the payload held until now */
	public @Nullable MslPayload detachPayload ()
	{
		MslPayload payload = m_payload;
		m_payload = null;
		return payload;
	}

	/** Adds a child node holding payload.
	 * @return FALSE IF refused */
	public boolean addChild (@NotNull MslPayload payload) { return addChildThenGet(payload) != null; }

	/** @return the payload of the root node, or null if it holds no RootMslPayload */
	public @Nullable RootMslPayload getRootPayload () { return getRoot().getPayload(RootMslPayload.class); }

	private static boolean isBlock (@NotNull MslNode node, BlockType eBlock)
	{
		return node.m_payload != null && node.m_payload.getBlockType() == eBlock;
	}

	/** @return the first node below this one whose block is eBlock, or null */
	public @Nullable MslNode findFirst (BlockType eBlock, @NotNull SearchStyle eWalk) { return findFirstNode(n -> isBlock(n, eBlock), eWalk); }

	/** @return the payload of the first node below this one that matches, or null */
	public @Nullable MslPayload findFirstPayload (@NotNull java.util.function.Predicate<MslNode> test, @NotNull SearchStyle eWalk)
	{
		MslNode node = findFirstNode(test, eWalk);
		return node == null ? null : node.getPayload();
	}

	/** @return the nearest node above this one whose block is eBlock, or null */
	public @Nullable MslNode findAncestor (BlockType eBlock)
	{
		for (MslNode node = getParent(); node != null; node = node.getParent())
			if (isBlock(node, eBlock)) return node;
		return null;
	}

	public boolean containsBlock (BlockType eBlock, @NotNull SearchStyle eWalk) { return findFirst(eBlock, eWalk) != null; }

	/** @param bChildDirectOnly if true, only the direct children are counted */
	public long countBlocks (BlockType eBlock, boolean bChildDirectOnly) { return countAll(n -> isBlock(n, eBlock), bChildDirectOnly); }

	/** @return the byte range of the data of the first block eBlock found below this node, or null */
	public @Nullable LongRange getBlockDataLimits (BlockType eBlock)
	{
		MslNode node = findFirst(eBlock, SearchStyle.DFS);
		if (node == null || node.m_payload == null)
		{
			Rvlog.logger.debug("Block not found: " + eBlock); // callers tell the blocks a file may lack
			return null;
		}
		return new LongRange(node.m_payload.getRangePayload());
	}

	/** Removes the direct children whose block is eBlock. */
	public void removeChildren (BlockType eBlock)
	{
		for (MslNode child : childrenAsList())
			if (isBlock(child, eBlock))
				removeChild(child);
	}

	/** @return the first byte of the data of the first block eBlock found below this node, or -1 */
	public long getBlockDataStart (BlockType eBlock)
	{
		LongRange range = getBlockDataLimits(eBlock);
		return range == null ? -1L : range.min();
	}

	/** Prints this node and the nodes below it, one a line, indented by depth. */
	public void printRecursive (@NotNull PrintWriter out) { printRecursive(out, ""); }

	private void printRecursive (@NotNull PrintWriter out, String sIndent)
	{
		out.println(sIndent + this);
		for (MslNode child : m_vChildren)
			child.printRecursive(out, sIndent + "  ");
	}
}
