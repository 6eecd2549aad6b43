/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters shared by its writers,
 * kept as set.
 */
package cadex;

public abstract class Base_WriterParameters {
	private Base_LengthUnit m_lengthUnit = Base_LengthUnit.Base_LU_Meters;
	private boolean m_writeBRepRepresentation = true;
	private boolean m_writePolyRepresentation = true;
	private Base_UTF16String m_organization = new Base_UTF16String("");
	private Base_UTF16String m_author = new Base_UTF16String("");

	public void SetLengthUnit(Base_LengthUnit theUnit) {
		m_lengthUnit = theUnit;
	}

	public void SetWriteBRepRepresentation(boolean theValue) {
		m_writeBRepRepresentation = theValue;
	}

	public void SetWritePolyRepresentation(boolean theValue) {
		m_writePolyRepresentation = theValue;
	}

	public void SetOrganization(Base_UTF16String theOrganization) {
		m_organization = theOrganization;
	}

	public void SetAuthor(Base_UTF16String theAuthor) {
		m_author = theAuthor;
	}
}
