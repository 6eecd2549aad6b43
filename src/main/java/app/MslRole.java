/*
 * Accepts as payload only an MslPayload with no owning node, and any non-null child role.
 */
package app;

import rv3D.Nullable;

public class MslRole implements NodeRole
{
	@Override
	public boolean acceptsPayload (@Nullable Object o)
	{
		return o instanceof MslPayload payload && payload.getNodeMsl () == null;
	}
	@Override
	public boolean acceptsChild (@Nullable NodeRole childRole) { return childRole != null; }
}
