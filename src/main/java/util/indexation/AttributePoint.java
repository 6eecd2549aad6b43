package util.indexation;

/**
 * What an attribute of a point record holds.
 */
public enum AttributePoint {
	UNDEFINED,
	COORDS,
	COLOR,
	INTENSITY,
	NORMAL,
	SOURCE_ID,
	FLAG,
	/** flags of the clash distances */
	FLAG_DIST;
}
