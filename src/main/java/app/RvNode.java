package app;

import rv3D.Nullable;

import util.components.treeTable.IRvTreeTableComponent;

/** A node of a browser's tree that wraps one payload (a structure, a point cloud...). */
public class RvNode extends TreeNode<IPayload, RvNode> implements IRvTreeTableComponent
{
	public RvNode () { super(); }

	public RvNode (@Nullable RvNode nodeParent, @Nullable IPayload payload)
	{
		super(nodeParent, null);
		setPayload(payload);
	}

	@Override
	public RvNode cloneBlank () { return new RvNode(); }

	/** @return the object the node stands for in the browser: its payload */
	public @Nullable Object getUserData () { return m_payload; }
}
