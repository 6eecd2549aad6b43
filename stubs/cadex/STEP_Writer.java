/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its STEP writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class STEP_Writer extends Base_Writer {
	private STEP_WriterParameters m_parameters = new STEP_WriterParameters();

	public STEP_WriterParameters Parameters() {
		return m_parameters;
	}
}
