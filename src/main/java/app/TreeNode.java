package app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/** Base of the trees of nodes: a parent, ordered children and one payload per node.
 * The role of a node decides which payloads and children it accepts. */
public abstract class TreeNode<P extends ICloneable, N extends TreeNode<P, N>> implements ITreeNode<P, N>
{
	protected @Nullable N m_parent;
	protected final List<N> m_vChildren = new ArrayList<>();
	protected @Nullable P m_payload;
	protected @Nullable NodeRole m_role;

	protected TreeNode () { this(null, (NodeRole) null); }

	/** Attaches the new node under parent when it is given. */
	protected TreeNode (@Nullable N parent, @Nullable NodeRole role)
	{
		m_role = role;
		if (parent != null)
			parent.addChild(getThis());
	}

	/** @return a new empty node of the same kind, used to copy trees */
	public abstract N cloneBlank ();

	@SuppressWarnings("unchecked")
	public final N getThis () { return (N) this; }

	public @Nullable NodeRole getRole () { return m_role; }

	@Override
	public @Nullable N getParent () { return m_parent; }

	@Override
	public N getRoot ()
	{
		N node = getThis();
		while (node.getParent() != null)
			node = node.getParent();
		return node;
	}

	@Override
	public boolean isRoot () { return getParent() == null; }

	@Override
	public boolean isLeaf () { return m_vChildren.isEmpty(); }

	/** @return true when the node holds neither payload nor children */
	public boolean isEmpty () { return m_payload == null && m_vChildren.isEmpty(); }

	@Override
	@SuppressWarnings("unchecked")
	public <T extends P> T getPayload () { return (T) m_payload; }

	/** @return the payload if it is of the given class, else null */
	public @Nullable <T> T getPayload (@NotNull Class<T> clazz) { return clazz.isInstance(m_payload) ? clazz.cast(m_payload) : null; }

	public boolean hasPayload () { return m_payload != null; }

	/** @return FALSE IF the role refuses the payload */
	@Override
	public boolean setPayload (@Nullable P payload)
	{
		if (payload != null && m_role != null && !m_role.acceptsPayload(payload))
			return false;
		m_payload = payload;
		return true;
	}

	@Override
	public @Nullable N getChild (int i) { return (i >= 0 && i < m_vChildren.size()) ? m_vChildren.get(i) : null; }

	@Override
	public int getNumChildren () { return m_vChildren.size(); }

	/** @return a copy of the list of children */
	public List<N> childrenAsList () { return new ArrayList<>(m_vChildren); }

	protected int getChildIndex (@Nullable N nodeChild) { return m_vChildren.indexOf(nodeChild); }

	/** @return the index of this node among its parent's children, -1 for a root */
	public int getIndexInParent () { return isRoot() ? -1 : getParent().getChildIndex(getThis()); }

	/** Checks that nodeChild may be added: not null, not this node nor one of its ancestors, and accepted by the role. */
	protected RvUtil.Result canAddChild (@Nullable N nodeChild, int index)
	{
		if (nodeChild == null || index < 0) return RvUtil.Result.FAIL;
		for (N node = getThis(); node != null; node = node.getParent())
			if (node == nodeChild) return RvUtil.Result.FAIL;
		if (m_role != null && !m_role.acceptsChild(nodeChild.getRole())) return RvUtil.Result.FAIL;
		if (nodeChild.getParent() == this) return RvUtil.Result.SKIP;
		return RvUtil.Result.SUCCESS;
	}

	/** Adds nodeChild at index (at the end when index is past it), taking it from its former parent. */
	@NotNull
	public RvUtil.Result addChild (@Nullable N nodeChild, int index)
	{
		RvUtil.Result res = canAddChild(nodeChild, index);
		if (res != RvUtil.Result.SUCCESS) return res;
		m_vChildren.add(Math.min(index, m_vChildren.size()), nodeChild);
		nodeChild.setParent(getThis(), true);
		return RvUtil.Result.SUCCESS;
	}

	@NotNull
	public RvUtil.Result addChild (@Nullable N nodeChild) { return addChild(nodeChild, m_vChildren.size()); }

	/** Creates a child node holding payload.
	 * @return the new child, or null if the payload or the child is refused */
	public @Nullable N addChildThenGet (P payload)
	{
		N nodeChild = cloneBlank();
		if (!nodeChild.setPayload(payload)) return null;
		return addChild(nodeChild) == RvUtil.Result.SUCCESS ? nodeChild : null;
	}

	/** Sets the parent only; the parent's list of children is handled by addChild.
	 * @param bInformOld if true, the former parent drops this node from its children */
	@NotNull
	protected RvUtil.Result setParent (@Nullable N nodeParent, boolean bInformOld)
	{
		if (nodeParent == m_parent) return RvUtil.Result.SKIP;
		if (bInformOld && m_parent != null)
			m_parent.m_vChildren.remove(getThis());
		m_parent = nodeParent;
		return RvUtil.Result.SUCCESS;
	}

	@NotNull
	public RvUtil.Result setParent (@Nullable N nodeParent) { return setParent(nodeParent, true); }

	/** @return SUCCESS if the node had a parent and left it, SKIP for a root */
	@NotNull
	public RvUtil.Result detachFromParent ()
	{
		if (m_parent == null) return RvUtil.Result.SKIP;
		return setParent(null, true);
	}

	public boolean removeChild (@Nullable N nodeChild)
	{
		if (nodeChild == null || nodeChild.getParent() != this) return false;
		return nodeChild.detachFromParent() == RvUtil.Result.SUCCESS;
	}

	public void removeChildren ()
	{
		for (N child : childrenAsList())
			removeChild(child);
	}

	/** Moves this node first among its siblings. */
	public void moveToFront () { moveToIndex(0); }

	/** Moves this node last among its siblings.
	 * @return its new index, -1 for a root */
	public int moveToEnd () { return isRoot() ? -1 : moveToIndex(getParent().getNumChildren() - 1); }

	/** Moves this node to the index among its siblings (clamped to their range).
	 * @return its new index, -1 for a root */
	public int moveToIndex (int iSibling)
	{
		if (isRoot()) return -1;
		List<N> vSiblings = getParent().m_vChildren;
		int iDest = Math.max(0, Math.min(iSibling, vSiblings.size() - 1));
		vSiblings.remove(getThis());
		vSiblings.add(iDest, getThis());
		return iDest;
	}

	/** Moves the child at iChildSrc to iChildDest. */
	public boolean moveToIndex (int iChildSrc, int iChildDest)
	{
		if (getChild(iChildSrc) == null || getChild(iChildDest) == null) return false;
		m_vChildren.add(iChildDest, m_vChildren.remove(iChildSrc));
		return true;
	}

	public boolean swapChildren (int iChild1, int iChild2)
	{
		if (getChild(iChild1) == null || getChild(iChild2) == null) return false;
		Collections.swap(m_vChildren, iChild1, iChild2);
		return true;
	}

	@Override
	public void forAllChildren (Consumer<? super N> action)
	{
		for (N child : childrenAsList())
			action.accept(child);
	}

	/** Every node below this one, depth first, parents before their children. */
	public void forAllChildrenRecursive (Consumer<? super N> action)
	{
		for (N child : childrenAsList())
		{
			action.accept(child);
			child.forAllChildrenRecursive(action);
		}
	}

	public void forAllNodesRecursiveIncludingMe (Consumer<? super N> action)
	{
		action.accept(getThis());
		forAllChildrenRecursive(action);
	}

	/** @return the number of nodes below this one */
	public int getNumChildrenRecursive ()
	{
		int iCount = 0;
		for (N child : m_vChildren)
			iCount += 1 + child.getNumChildrenRecursive();
		return iCount;
	}

	/** @return the first node below this one that matches, walked as eWalk says, or null */
	public @Nullable N findFirstNode (@NotNull Predicate<? super N> test, @NotNull SearchStyle eWalk)
	{
		switch (eWalk)
		{
			case CHILD_DIRECT:
				for (N child : m_vChildren)
					if (test.test(child)) return child;
				return null;
			case BFS:
				Deque<N> pending = new ArrayDeque<>(m_vChildren);
				while (!pending.isEmpty())
				{
					N node = pending.removeFirst();
					if (test.test(node)) return node;
					pending.addAll(node.m_vChildren);
				}
				return null;
			default:
				for (N child : m_vChildren)
				{
					if (test.test(child)) return child;
					N found = child.findFirstNode(test, eWalk);
					if (found != null) return found;
				}
				return null;
		}
	}

	/** @return the number of nodes below this one that match
	 * @param bChildDirectOnly if true, only the direct children are counted */
	public long countAll (@NotNull Predicate<? super N> test, boolean bChildDirectOnly)
	{
		long iCount = 0;
		for (N child : m_vChildren)
		{
			if (test.test(child)) iCount++;
			if (!bChildDirectOnly) iCount += child.countAll(test, false);
		}
		return iCount;
	}

	/** Replaces the payload and the children of this node by copies of those of nodeSrc. */
	@SuppressWarnings("unchecked")
	public void cloneFrom (@NotNull N nodeSrc)
	{
		removeChildren();
		P payloadSrc = nodeSrc.getPayload();
		setPayload(payloadSrc == null ? null : (P) payloadSrc.cloneSelf());
		for (N childSrc : nodeSrc.m_vChildren)
		{
			N child = childSrc.cloneBlank();
			child.cloneFrom(childSrc);
			addChild(child);
		}
	}

	@Override
	public String toString () { return String.valueOf(m_payload); }
}
