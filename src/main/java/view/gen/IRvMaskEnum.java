package view.gen;

/**
 * An enum whose constants are bits of an int mask: the constant of ordinal n is the bit 1 << n.
 */
public interface IRvMaskEnum {

	int ordinal();

	default int mask() {
		return 1 << ordinal();
	}

	/** True when this constant's bit is set in the flags. */
	default boolean match(int flags) {
		return (flags & mask()) != 0;
	}

	/** The flags with this constant's bit set. */
	default int set(int flags) {
		return flags | mask();
	}

	/** The flags with this constant's bit cleared. */
	default int clear(int flags) {
		return flags & ~mask();
	}
}
