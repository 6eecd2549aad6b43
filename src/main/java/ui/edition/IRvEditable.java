package ui.edition;

import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;

import pov.RvLocator;

import ui.edition.RvEditMode.ActionType;

import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

/**
 * An object that the user edits in the views: the actions it allows and how it applies them.
 */
public interface IRvEditable {

	/**
	 * @return the actions of the manipulator that the object allows now.
	 */
	ActionType[] getPossibleActionTypes();

	/**
	 * Applies an edition action with its parameters.
	 */
	void applyEditAction(ActionType action, RvConfigurationManager params);

	/**
	 * Applies the action of the event.
	 */
	default void dispatchEvent(RvEditionEvent event) {
		applyEditAction(event.actionType(), event.params());
	}

	boolean allowsEditingInFrameType(FrameType viewer);

	boolean itemCanBeEdited();

	boolean itemCanBeEdited(RvLocator locator);

	/**
	 * @return true if the edition in progress needs a point of the cloud under the mouse.
	 */
	boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas);
}
