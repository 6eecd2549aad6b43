package ui.edition;

/**
 * The edition actions that a user applies to 3D items, and the sets of actions that items allow.
 */
public final class RvEditMode {

	/**
	 * The action in progress: none, or a move of the manipulator.
	 */
	public enum ActionType {
		DEFAULT, TRANSLATE, ROTATE
	}

	/** no action */
	public static final ActionType[] NONE = {};
	/** the actions of items that can only be moved */
	public static final ActionType[] MANIPULATOR_TRANSLATE_ACTIONS = { ActionType.TRANSLATE };
	/** every action of the manipulator */
	public static final ActionType[] MANIPULATOR_ALL_ACTION_TYPES = { ActionType.TRANSLATE, ActionType.ROTATE };

	private RvEditMode() {
	}

	/**
	 * @return true for the actions that move an item by a transformation matrix.
	 */
	public static boolean isActionOfTypeMatrixTransform(ActionType actionType) {
		return actionType == ActionType.TRANSLATE || actionType == ActionType.ROTATE;
	}
}
