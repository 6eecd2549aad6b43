package app;

import event.RvContextMenuEvent;

import java.util.Collection;

import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.components.popup.IRvMenuItem;

import view.pov.IRvMenuProvider;

/** The data that a node of a tree holds: it shows its properties, runs scripted functions and
 * fills the contextual menu. */
public interface IPayload extends ICloneable, IRvPropertyProvider, IRvMenuProvider
{
	/** Runs the function of that name with its parameters.
	 * @return its result, or null if the payload has no such function */
	default @Nullable Object invoke (String name, String... params) { return null; }

	/** @return the entries of the contextual menu, or null if the payload has none */
	@Override
	default @Nullable Collection<IRvMenuItem> getContextualMenuItems (RvContextMenuEvent e) { return null; }
}
