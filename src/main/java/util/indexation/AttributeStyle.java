package util.indexation;

/**
 * How the values of a point record attribute are stored.
 */
public enum AttributeStyle {
	UNDEFINED,
	UNSIGNED,
	SIGNED,
	FLOATING,
	/** coordinates as integers relative to the node centre, scaled to the node size */
	XYZ_CENTERED_MOTOR_FLEX;
}
