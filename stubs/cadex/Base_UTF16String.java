/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the SDK's string, holding a Java string.
 */
package cadex;

public class Base_UTF16String {
	private final String m_value;

	public Base_UTF16String(String theValue) {
		m_value = theValue == null ? "" : theValue;
	}

	public boolean IsEmpty() {
		return m_value.isEmpty();
	}

	@Override
	public String toString() {
		return m_value;
	}
}
