/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its Parasolid writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class Para_Writer extends Base_Writer {
	private Para_WriterParameters m_parameters = new Para_WriterParameters();

	public Para_WriterParameters Parameters() {
		return m_parameters;
	}
}
