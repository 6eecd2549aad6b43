/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its FBX writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class FBX_Writer extends Base_Writer {
	private FBX_WriterParameters m_parameters = new FBX_WriterParameters();

	public FBX_WriterParameters Parameters() {
		return m_parameters;
	}

	public void SetParameters(FBX_WriterParameters theParameters) {
		m_parameters = theParameters;
	}
}
