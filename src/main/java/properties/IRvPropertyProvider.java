package properties;

import app.de.RvDEBase;

import java.util.Observer;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * An object whose properties the property panels show and edit.
 */
public interface IRvPropertyProvider extends IRvPropertyGetter {

	/**
	 * The properties that every provider understands.
	 */
	enum SpecialProperty implements IProperty {
		/** a field that shows nothing */
		NULL(TypeField.EMPTY),
		/** the property of a section of fields */
		SECTION(TypeField.NONE),
		/** changes when the provider becomes editable or not */
		EDITABLE(TypeField.BOOLEAN),
		/** set when an edition of the provider is finished */
		COMMIT(TypeField.BOOLEAN);

		private final TypeField m_type;

		SpecialProperty(TypeField type) {
			m_type = type;
		}

		@Override
		public TypeField getTypeField() {
			return m_type;
		}
	}

	IProperty NULL_PROPERTY = SpecialProperty.NULL;
	IProperty SECTION_PROPERTY = SpecialProperty.SECTION;
	IProperty IS_EDITABLE = SpecialProperty.EDITABLE;
	IProperty COMMIT = SpecialProperty.COMMIT;

	/**
	 * @return the type of the provider as the panels and the rules name it.
	 */
	String contextDependentType();

	/**
	 * The value of a property; the type (TYPE_MS, which titles the panel) is the provider's own.
	 */
	@Override
	default Object getValue(IProperty prop) {
		return prop == RvDEBase.BaseProperty.TYPE_MS ? contextDependentType() : IRvPropertyGetter.super.getValue(prop);
	}

	/**
	 * Sets the value of a property; properties carrying their own setter ({@link ISettable}) set it
	 * themselves.
	 * 
	 * @return false if the value could not be set.
	 */
	@SuppressWarnings("unchecked")
	default boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
		ISettable<IRvPropertyProvider, Object> settable = prop.as(ISettable.class);
		if (settable == null)
			return false;
		Object oldValue = getValue(prop);
		boolean bOk = settable.setValue(this, newValue, bInformWorld);
		if (bOk && bInformWorld)
			dispatchPropertyChange(prop, oldValue);
		return bOk;
	}

	/**
	 * @param context what the edition is for, may be null
	 * @return how the property can be edited on this provider; by default as the property allows.
	 */
	default IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		return prop.getEditable(this);
	}

	/**
	 * Providers that tell of their changes keep their observers in an {@link ObservableProperties};
	 * the others have nothing to tell.
	 */
	default void observeProperty(IProperty prop, Observer observer) {
	}

	default void stopObservingParameter(IProperty prop, Observer observer) {
	}

	default void dispatchPropertyChange(IProperty prop, Object oldValue) {
	}

	/**
	 * @return the default fields of all the properties of the provider.
	 */
	default IFieldDescriptor[] fields() {
		return TypeField.defaultDescriptors(getAllPropertiesStream().toArray(IProperty[]::new), this);
	}

	/**
	 * A property given by its getter, its setter and its editable state.
	 */
	static <P extends IRvPropertyProvider, V> PropertyRW<P, V> createSimpleReadWrite(TypeField type, String sName, Function<P, V> fGetter,
			BiPredicate<P, V> fSetter, Function<P, IProperty.EditableState> fState) {
		return new PropertyRW<>(type, sName, fGetter, fSetter, fState);
	}

	/**
	 * A property given by its getter, a setter that always succeeds and its editable state.
	 */
	static <P extends IRvPropertyProvider, V> PropertyRW<P, V> createSimpleReadWrite(TypeField type, String sName, Function<P, V> fGetter,
			BiConsumer<P, V> fSetter, Function<P, IProperty.EditableState> fState) {
		return new PropertyRW<>(type, sName, fGetter, (p, v) -> {
			fSetter.accept(p, v);
			return true;
		}, fState);
	}
}
