package properties;

import java.util.List;

import javax.swing.JComponent;

/**
 * The property manager of a class of providers: it lists the fields of a provider and builds the
 * panel that shows them.
 */
public interface IRvPropertyManagerUpdateable {

	/**
	 * @return a panel whose editors follow the changes of the provider.
	 */
	JComponent createAutoUpdatingPropertyPanel(IRvPropertyProvider provider);

	IFieldDescriptor[] getFields(IRvPropertyProvider provider);

	IFieldDescriptor getHeaderFields(IRvPropertyProvider provider);

	List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider);

	IFieldDescriptor getFooterFields(IRvPropertyProvider provider);

	/**
	 * @return the YAML script of the panel of the provider.
	 */
	String toScript(IRvPropertyProvider provider);
}
