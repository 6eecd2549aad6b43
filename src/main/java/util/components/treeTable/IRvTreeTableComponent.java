package util.components.treeTable;

import util.orga.RvMethodHandler;

/**
 * IRvTreeTableComponent interface for components shown in a tree table
 */
public interface IRvTreeTableComponent
{
    /**
     * Wraps only this object as a single-node structure; the size is computed only on request.
     */
    default RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
    {
		RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();

		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		subTree.setMe(obj);

		if(bCalculateSize)
		{
			subTree.calculateSize();
		}

		return subTree;
    }

    /** The value that the method of that name (with its arguments, see RvMethodHandler) gives. */
    default Object getAttribute(String methodNameWithPossibleStringArgument)
    {
    	return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    /**
     * All capabilities default to false, so implementers must opt in to moving, children and
     * deletion.
     */
    public default boolean allowsMove()
    {
    	return false;
    }

    public default boolean structureAllowsAsChild(IRvTreeTableComponent comp)
    {
    	return false;
    }

    public default boolean allowsAsChild(IRvTreeTableComponent comp)
    {
    	return false;
    }

    public default boolean allowsDelete()
    {
    	return false;
    }
}
