package pov;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A line of a locator file, "TAG:: value": its tag, its value (null when it has none) and its
 * number in the file. Lines sort in file order.
 */
public class LocFileLine implements Comparable<LocFileLine> {

	public static final String SEPARATOR = "::";

	public final String tag;
	public final String value;
	public final int num;
	public final boolean hasValue;

	public LocFileLine(String line, int num) {
		this.num = num;
		String text = line == null ? "" : line;
		int i = text.indexOf(SEPARATOR);
		if (i > 0) {
			tag = text.substring(0, i).trim();
			value = text.substring(i + SEPARATOR.length()).trim();
		} else {
			tag = text.trim();
			value = null;
		}
		hasValue = !tag.isEmpty() && value != null && !value.isEmpty();
	}

	/** numbers the lines from the counter, in the order they are read */
	public static Function<String, LocFileLine> Factory(AtomicInteger lineCounter) {
		return line -> new LocFileLine(line, lineCounter.getAndIncrement());
	}

	@Override
	public int compareTo(LocFileLine other) { return Integer.compare(num, other.num); }

	@Override
	public String toString() { return hasValue ? tag + SEPARATOR + " " + value : tag; }
}
