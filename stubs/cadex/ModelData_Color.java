/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a colour, components 0-255, opaque
 * black until set.
 */
package cadex;

public class ModelData_Color {
	private int m_r, m_g, m_b, m_a = 255;

	public void Set(int theR, int theG, int theB, int theA) {
		m_r = theR;
		m_g = theG;
		m_b = theB;
		m_a = theA;
	}

	/** Copies the components of the other colour. */
	void Set(ModelData_Color theOther) {
		Set(theOther.m_r, theOther.m_g, theOther.m_b, theOther.m_a);
	}

	public int R() {
		return m_r;
	}

	public int G() {
		return m_g;
	}

	public int B() {
		return m_b;
	}

	public int A() {
		return m_a;
	}
}
