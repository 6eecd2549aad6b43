package properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvNonTranslation;
import util.RvTranslation;
import util.config.RvCustomProperty;

/**
 * A property that a {@link IRvPropertyProvider} holds: its name and the type of its values, which
 * also chooses the editor that shows it.
 */
public interface IProperty {

	/**
	 * The marker that rules use to name every custom attribute at once.
	 */
	IProperty PROP_ALL_CUSTOM = new PropertyMeta(RvCustomProperty.ALL_OBJECTS_CUSTOM_PROPS);

	/**
	 * How a property can be edited in the panels.
	 */
	enum EditableState {
		ENABLED, DISABLED, READ_ONLY, HIDDEN, UNKNOWN
	}

	/**
	 * Names by which scripts, rules and CSV files reach a property, and the provider class it
	 * belongs to.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface Scriptable {
		String[] aliases();

		Class<?> providerClass();
	}

	/**
	 * A property whose value is a list of values of one sub type, each with its own name and state.
	 */
	interface GenericList extends IProperty {
		TypeField getSubType();

		String name(int i);

		EditableState getEditable(IRvPropertyProvider prov, int i);
	}

	String name();

	TypeField getTypeField();

	/**
	 * @return the caption of the property, its name by default.
	 */
	default RvTranslation getTranslation() {
		return new RvNonTranslation(name());
	}

	/**
	 * @return how the property itself allows edition for the provider; providers may restrict it.
	 */
	default EditableState getEditable(IRvPropertyProvider prov) {
		return EditableState.ENABLED;
	}

	/**
	 * @return this property as the given type, or null if it is not of that type.
	 */
	default <T> T as(Class<T> clazz) {
		return clazz.isInstance(this) ? clazz.cast(this) : null;
	}

	/**
	 * @return a descriptor of its own for the property, or null to let its type describe it.
	 */
	default IFieldDescriptor describe(IRvPropertyProvider prov) {
		return null;
	}

	/**
	 * @return the annotation of an enumerated property, null if it has none.
	 */
	default Scriptable getScriptable() {
		if (!(this instanceof Enum<?> e))
			return null;
		try {
			return e.getDeclaringClass().getField(e.name()).getAnnotation(Scriptable.class);
		} catch (NoSuchFieldException | SecurityException ex) {
			return null;
		}
	}

	/**
	 * @return the first scripting alias of the property, else its name.
	 */
	default String getNameScriptable() {
		Scriptable s = getScriptable();
		if (s != null && s.aliases().length > 0)
			return s.aliases()[0];
		return name();
	}

	/**
	 * Whether the given name is the name or one of the scripting aliases of this property, ignoring
	 * case.
	 */
	default boolean hasScriptableName(@Nullable String sName) {
		if (sName == null)
			return false;
		if (sName.equalsIgnoreCase(name()))
			return true;
		Scriptable s = getScriptable();
		if (s != null)
			for (String sAlias : s.aliases())
				if (sName.equalsIgnoreCase(sAlias))
					return true;
		return false;
	}

	/**
	 * Whether the given key is the name of this property, ignoring case.
	 */
	default boolean equalsKey(@Nullable String sKey) {
		return name().equalsIgnoreCase(sKey);
	}

	/**
	 * Finds a property of the provider by name or alias, then among the custom attributes.
	 * 
	 * @return the property, {@link #PROP_ALL_CUSTOM} for the name of all attributes, or null.
	 */
	@Nullable
	static IProperty find(@Nullable String sProp, @NotNull IRvPropertyProvider provider) {
		if (sProp == null)
			return null;
		String sName = sProp.trim();
		if (sName.equalsIgnoreCase(RvCustomProperty.ALL_OBJECTS_CUSTOM_PROPS))
			return PROP_ALL_CUSTOM;
		IProperty prop = provider.getAllPropertiesStream().filter(p -> p.hasScriptableName(sName)).findFirst().orElse(null);
		if (prop != null)
			return prop;
		return RvCustomProperty.find(sName);
	}

	/**
	 * Sets the value of the named property of the provider, or of the metadata of that name when the
	 * provider has no such property.
	 * 
	 * @return true if the provider took the value.
	 */
	static boolean setPropertyOrMeta(@NotNull IRvPropertyProvider provider, @NotNull String sProp, Object value) {
		IProperty prop = find(sProp, provider);
		if (prop == null || prop == PROP_ALL_CUSTOM)
			prop = new PropertyMeta(sProp);
		return provider.setValue(prop, value, false);
	}
}
