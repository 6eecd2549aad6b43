package properties;

import java.util.List;

import properties.IProperty.EditableState;

/**
 * The property panel of a coordinate system.
 */
public class PM_RvCoordinateSystem extends PM_Base {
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
