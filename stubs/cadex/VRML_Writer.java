/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its VRML writer, which writes nothing
 * (see Base_Writer); it keeps its parameters.
 */
package cadex;

public class VRML_Writer extends Base_Writer {
	private VRML_WriterParameters m_parameters = new VRML_WriterParameters();

	public VRML_WriterParameters Parameters() {
		return m_parameters;
	}
}
