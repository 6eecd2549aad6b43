/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its COLLADA writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class Collada_Writer extends Base_Writer {
	private Collada_WriterParameters m_parameters = new Collada_WriterParameters();

	public Collada_WriterParameters Parameters() {
		return m_parameters;
	}
}
