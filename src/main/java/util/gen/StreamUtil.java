package util.gen;

import java.util.stream.Stream;

/**
 * Stream helpers.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/** @return the elements of the stream that are of the class, cast to it */
	public static <T, R> Stream<R> filterConvert(Stream<T> stream, Class<R> cls) {
		return stream.filter(cls::isInstance).map(cls::cast);
	}
}
