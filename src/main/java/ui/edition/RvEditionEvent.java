package ui.edition;

import ui.edition.RvEditMode.ActionType;

import util.orga.RvConfigurationManager;

/**
 * An edition to apply to an editable object: the action and its parameters.
 */
public record RvEditionEvent(ActionType actionType, RvConfigurationManager params) {
}
