/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its STL writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class STL_Writer extends Base_Writer {
	private STL_WriterParameters m_parameters = new STL_WriterParameters();

	public STL_WriterParameters Parameters() {
		return m_parameters;
	}
}
