package io;

/**
 * A component that shows a text: get reads it, accept replaces it.
 */
public interface IRvTextComponent {

	String get();

	void accept(String text);
}
