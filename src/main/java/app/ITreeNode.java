package app;

import java.util.function.Consumer;

import rv3D.Nullable;

/** A node of a tree that holds a payload P and children N. */
public interface ITreeNode<P extends ICloneable, N extends ITreeNode<P, N>>
{
	/** How a search walks the nodes below a node. */
	public enum SearchStyle
	{
		/** only the direct children */
		CHILD_DIRECT,
		/** depth first, each child before its siblings' subtrees */
		DFS,
		/** breadth first, level by level */
		BFS
	}

	@Nullable N getParent ();
	N getRoot ();
	@Nullable N getChild (int i);
	int getNumChildren ();
	boolean isRoot ();
	boolean isLeaf ();
	<T extends P> T getPayload ();
	boolean setPayload (@Nullable P payload);
	void forAllChildren (Consumer<? super N> action);
}
