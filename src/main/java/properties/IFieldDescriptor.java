package properties;

import java.util.List;

import javax.swing.JComponent;

/**
 * Describes one entry of a property panel: a field bound to a property of a provider, or a section of
 * such fields.
 */
public interface IFieldDescriptor {

	/**
	 * @return the component which shows this entry.
	 */
	JComponent render();

	IProperty getProperty();

	IRvPropertyProvider getProvider();

	/**
	 * @return the layout constraints of the entry, or null for the defaults of its section.
	 */
	RvConstraints getConstraints();

	/**
	 * Writes the YAML lines of this entry.
	 */
	boolean toScript(List<String> vLines, int iIndent);

	/**
	 * @return the identifier of a section, -1 when unset.
	 */
	default int id() {
		return -1;
	}
}
