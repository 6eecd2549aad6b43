/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of its file writers. Writing
 * a CAD file needs the SDK's CAD kernel, which the stand-in lacks: Transfer and WriteFile report
 * that they did not do the work (false) and no file is written.
 */
package cadex;

public abstract class Base_Writer {
	public boolean Transfer(ModelData_Model theModel) {
		return false;
	}

	public boolean WriteFile(Base_UTF16String theFileName) {
		return false;
	}
}
