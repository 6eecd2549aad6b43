/*
 * Bundles three values of any types behind final references, with equality, hash code and text
 * computed from all three components, nulls included.
 */
package util.gen;

import java.util.Objects;

/**
 * Three values of any types.
 */
public class RvTriplet<A, B, C> {

	public final A first;
	public final B second;
	public final C third;

	public RvTriplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() { return first; }
	public B getSecond() { return second; }
	public C getThird() { return third; }

	@Override
	public boolean equals(Object obj) {
		// Any triplet matches whatever its type arguments, since they are erased; e.g. (1, null,
		// "a") equals another (1, null, "a").
		return obj instanceof RvTriplet<?, ?, ?> t && Objects.equals(first, t.first) && Objects.equals(second, t.second)
				&& Objects.equals(third, t.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
