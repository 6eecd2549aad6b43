package properties;

import java.util.Objects;

import rv3D.NotNull;

/**
 * DUMMY Property class to pass in a key that is used as property.name() only
 */
public class PropertyMeta implements IProperty {

    String m_sKey;

    public PropertyMeta(@NotNull String sKey) {
        // A null key fails here at construction instead of surfacing later as a null from name().
        m_sKey = Objects.requireNonNull(sKey);
    }

    public String getKey() {
        return name();
    }

    @Override
    public String toString() {
        return "Meta Property, key=" + getKey();
    }

    @Override
    public TypeField getTypeField() {
        // This is always STRING, so a meta property is always edited as text.
        return TypeField.STRING;
    }

    @Override
    public String name() {
        return m_sKey;
    }
}
