package properties;

import java.util.List;

import properties.IProperty.EditableState;

/**
 * The property panel of transient data.
 */
public class PM_RvTransientData extends PM_Base {
	/**
	 * Not an element: no display toggles and no name.
	 */
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN,
			EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN);
	}

	/**
	 * Neither creator, date nor removal.
	 */
	@Override
	public IFieldDescriptor getFooterFields(final IRvPropertyProvider provider) {
		return getFooterFields(provider, null, null, null);
	}
}
