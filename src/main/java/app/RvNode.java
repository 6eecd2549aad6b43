package app;

import rv3D.Nullable;

import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvMethodHandler;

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

	/** @return the name of the row: the payload's name, else its type */
	public @Nullable String name ()
	{
		if (m_payload == null) return null;
		Object name = RvMethodHandler.invokeMethod("name", m_payload);
		return name != null ? name.toString() : m_payload.contextDependentType();
	}
}
