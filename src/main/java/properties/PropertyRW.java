package properties;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * A property given by functions: its getter, its setter and its editable state on a provider.
 *
 * @param <P> the provider
 * @param <V> the value
 */
public class PropertyRW<P, V> implements ISettable<P, V> {
	private final TypeField m_type;
	private final String m_sName;
	private final Function<P, V> m_fGetter;
	private final BiPredicate<P, V> m_fSetter;
	private final Function<P, IProperty.EditableState> m_fState;

	public PropertyRW(TypeField type, String sName, Function<P, V> fGetter, BiPredicate<P, V> fSetter, Function<P, IProperty.EditableState> fState) {
		m_type = type;
		m_sName = sName;
		m_fGetter = fGetter;
		m_fSetter = fSetter;
		m_fState = fState;
	}

	@Override
	public String name() {
		return m_sName;
	}

	@Override
	public TypeField getTypeField() {
		return m_type;
	}

	@Override
	public V getValue(P prov) {
		return m_fGetter.apply(prov);
	}

	@Override
	public boolean setValue(P prov, V value, boolean bInformWorld) {
		return m_fSetter.test(prov, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IProperty.EditableState getEditable(IRvPropertyProvider prov) {
		return m_fState.apply((P) prov);
	}

	@Override
	public String toString() {
		return m_sName;
	}
}
