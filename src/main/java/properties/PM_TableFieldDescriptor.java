package properties;

import java.util.List;

import util.RvTranslation;

/**
 * Describes a list property shown as a table, with one column per given property of its rows.
 */
public class PM_TableFieldDescriptor extends PM_FieldDescriptor {
	private final List<IProperty> m_vColProps;

	public PM_TableFieldDescriptor(RvTranslation caption, IProperty prop, IRvPropertyProvider provider, List<IProperty> vColProps,
			RvConstraints constraints) {
		super(caption, prop, provider, constraints);
		m_vColProps = vColProps;
	}

	/**
	 * @return the properties of the rows, one a column.
	 */
	public List<IProperty> getColProps() {
		return m_vColProps;
	}
}
