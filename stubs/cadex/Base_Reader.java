/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of its file readers. Reading
 * a CAD file needs the SDK's CAD kernel, which the stand-in lacks: ReadFile and Transfer report
 * that they did not do the work (false) and the model stays as it was.
 */
package cadex;

public abstract class Base_Reader {
	private Base_ProgressStatus m_progressStatus;

	public void SetProgressStatus(Base_ProgressStatus theStatus) {
		m_progressStatus = theStatus;
	}

	public boolean ReadFile(Base_UTF16String theFileName) {
		return false;
	}

	public boolean Transfer(ModelData_Model theModel) {
		return false;
	}
}
