package properties;

import rv3D.NotNull;

import util.RvTranslation;

/**
 * A field bound to one property of one provider, with its caption and layout constraints.
 */
public abstract class AbstractFieldDescriptor implements IFieldDescriptor {
	protected final RvTranslation m_caption;
	protected final IProperty m_property;
	@NotNull
	protected final IRvPropertyProvider m_provider;
	protected final RvConstraints m_constraints;

	protected AbstractFieldDescriptor(RvTranslation caption, IProperty property, @NotNull IRvPropertyProvider provider, RvConstraints constraints) {
		m_caption = caption;
		m_property = property;
		m_provider = provider;
		m_constraints = constraints;
	}

	public RvTranslation getCaption() {
		return m_caption;
	}

	/**
	 * The tooltip key is the caption key with the tooltip suffix, null without a caption.
	 */
	public RvTranslation getTooltipKey() {
		return RvTranslation.getTooltipKey(m_caption);
	}

	@Override
	public IProperty getProperty() {
		return m_property;
	}

	@Override
	public IRvPropertyProvider getProvider() {
		return m_provider;
	}

	@Override
	public RvConstraints getConstraints() {
		return m_constraints;
	}

	public TypeField getType() {
		return m_property.getTypeField();
	}

	/**
	 * The provider decides whether the property can be edited.
	 */
	public IProperty.EditableState getEditable() {
		IProperty.EditableState state = m_provider.isPropertyEditable(m_property, null);
		return state != null ? state : IProperty.EditableState.ENABLED;
	}
}
