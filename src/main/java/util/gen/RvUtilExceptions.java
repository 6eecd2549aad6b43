package util.gen;

/**
 * The program's own exceptions.
 */
public final class RvUtilExceptions {

	private RvUtilExceptions() {
	}

	/** thrown by a method that this version does not implement */
	public static class NotImplementedException extends UnsupportedOperationException {
		private static final long serialVersionUID = 1L;

		public NotImplementedException() {
			super("Not implemented");
		}

		public NotImplementedException(String message) {
			super(message);
		}
	}
}
