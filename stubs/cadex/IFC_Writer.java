/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its IFC writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class IFC_Writer extends Base_Writer {
	private IFC_WriterParameters m_parameters = new IFC_WriterParameters();

	public IFC_WriterParameters Parameters() {
		return m_parameters;
	}
}
