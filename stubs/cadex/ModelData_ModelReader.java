/*
 * Stand-in for the CAD exchange SDK (no registry serves it): reads a CAD file of any supported
 * format into a model. Reading needs the SDK's CAD kernel, which the stand-in lacks: Read reports
 * that it did not do the work (false) and the model stays as it was.
 */
package cadex;

public class ModelData_ModelReader {
	public boolean Read(Base_UTF16String theFileName, ModelData_Model theModel) {
		return false;
	}
}
