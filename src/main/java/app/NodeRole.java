package app;

import rv3D.Nullable;

/** What a node of a tree accepts as payload and as children. */
public interface NodeRole
{
	boolean acceptsPayload (@Nullable Object payload);
	boolean acceptsChild (@Nullable NodeRole childRole);
}
