package util;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import rv3D.Nullable;

/**
 * A box holding at most one value, safe to share between threads (lambdas, parallel streams).
 */
public final class RvBox<T> {

	private final AtomicReference<T> m_value = new AtomicReference<>();

	private RvBox() {
	}

	/** @return a new empty box */
	public static <T> RvBox<T> empty() {
		return new RvBox<>();
	}

	/**
	 * Puts value in the box.
	 * @return the value held before, or value itself when the box was empty (the first value agrees with itself)
	 */
	public T swap(@Nullable T value) {
		T prev = m_value.getAndSet(value);
		return prev != null ? prev : value;
	}

	/** @return the value held, the box left empty */
	@Nullable
	public T take() {
		return m_value.getAndSet(null);
	}

	/** @return the predicate on the value held, false when the box is empty */
	public boolean applyPredicate(Predicate<T> predicate) {
		T value = m_value.get();
		return value != null && predicate.test(value);
	}

	/** Puts value in the box if it is empty or value is less than the one held; @return whether value was put */
	public boolean swapAtomicallyIfLesser(T value, Comparator<T> comparator) {
		while (true) {
			T current = m_value.get();
			if (current != null && comparator.compare(value, current) >= 0) {
				return false;
			}
			if (m_value.compareAndSet(current, value)) {
				return true;
			}
		}
	}
}
