package util.browser;

import app.appstate.RvAppState;

import javax.swing.Icon;

import util.components.treeTable.IRvTreeTableComponent;

/** Structure shown in the browser tree */
public interface IRvStructure 
extends IRvTreeTableComponent
{
	/**
	 * This is always the current global application state, not one bound to this structure.
	 */
	default RvAppState appState()
	{
		return RvAppState.getCurrent();
	}
	
	/**
	 * Adds the given listener to this structure
	 * @param listener The listener to add
	 * @param <L> The type of the listener
	 */
	<L extends IRvStructureListener> void addListener(L listener);
		
	public String getBrowserType();

	/** Name used to list this structure in the browser tree */
	public String  getBrowserName();

	/** Name used when displaying this structure in jtree tip  */
	public String  getBrowserTip();
	
	/** @return Icon of this structure, null by default */
	public default Icon getIcon()
	{
		return null;
	}
	/** @see IRvTreeTableComponent#allowsMove */
	@Override
	public default boolean allowsMove() 
	{
		// By default a structure cannot be moved and accepts no children of any kind;
		// implementations override these to allow them.
		return false;
	}
	@Override
	public default boolean allowsAsChild(IRvTreeTableComponent comp)
	{
		return false;
	}
	/** Allows structure INSIDE structure */
	@Override
	public default boolean structureAllowsAsChild(IRvTreeTableComponent comp)
	{
		return false;
	}

}
