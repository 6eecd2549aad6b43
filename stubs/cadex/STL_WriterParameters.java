/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its STL writer.
 */
package cadex;

public class STL_WriterParameters extends Base_WriterParameters {
	private boolean m_multiPart = false;

	public void SetMultiPart(boolean theValue) {
		m_multiPart = theValue;
	}
}
