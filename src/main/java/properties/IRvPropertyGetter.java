package properties;

import io.util.RvUtilFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import rv3D.NotNull;

import util.gen.ILineWriter;
import util.logging.Rvlog;

/**
 * Read access to the properties of an object, and their export as text.
 */
public interface IRvPropertyGetter {

	/**
	 * @return every property of this object.
	 */
	@NotNull
	Stream<IProperty> getAllPropertiesStream();

	/**
	 * The value of a property; properties carrying their own getter ({@link ISettable}) read it
	 * themselves.
	 */
	@SuppressWarnings("unchecked")
	default Object getValue(IProperty prop) {
		ISettable<IRvPropertyGetter, Object> settable = prop.as(ISettable.class);
		if (settable != null)
			return settable.getValue(this);
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}

	/**
	 * @return the value as text, empty when there is none.
	 */
	default String getValueAsString(IProperty prop) {
		return Objects.toString(getValue(prop), "");
	}

	default String printValue(IProperty prop, ILineWriter writer) {
		return getValueAsString(prop);
	}

	/**
	 * @return the CSV columns: each property with its scripting name as caption.
	 */
	default Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = new LinkedHashMap<>();
		getAllPropertiesStream().forEach(p -> vHeaders.put(p, p.getNameScriptable()));
		return vHeaders;
	}

	/**
	 * @return the values of the CSV columns of {@link #getHeadersCSV()}, as exported text.
	 */
	default Map<IProperty, String> getValuesAsMapStrings() {
		return getValuesAsMapStrings(getHeadersCSV().keySet().toArray(new IProperty[0]));
	}

	/**
	 * @return the values of the given properties, in their order, as exported text.
	 */
	default Map<IProperty, String> getValuesAsMapStrings(IProperty... vProps) {
		return insertValuesAsMapStrings(new LinkedHashMap<>(), vProps);
	}

	/**
	 * Adds the values of the given properties, as exported text, to the map.
	 */
	default Map<IProperty, String> insertValuesAsMapStrings(Map<IProperty, String> mValues, IProperty... vProps) {
		for (IProperty p : vProps)
			RvUtilFormat.addStringMapExport(p, getValue(p), mValues);
		return mValues;
	}

	/**
	 * A property that reads its value through the given getter and can't be set.
	 */
	static <P extends IRvPropertyProvider, V> PropertyRW<P, V> createSimpleReadOnly(TypeField type, String sName, Function<P, V> fGetter) {
		return new PropertyRW<>(type, sName, fGetter, (p, v) -> false, p -> IProperty.EditableState.READ_ONLY);
	}
}
