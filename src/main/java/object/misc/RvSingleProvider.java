package object.misc;

import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

import util.logging.Rvlog;

/**
 * A property provider with only one value.
 *
 */
public class RvSingleProvider<T> implements IRvPropertyProvider {

    /**
     * the value held by this provider
     */
    protected T m_value;

    /* ------------------- constructor ------------------- */
    /**
     * Constructs a provider holding an initial value.
     *
     * @param value the initial value
     */
    public RvSingleProvider(T value) {
	m_value = value;
    }

    /**
     * Every property reads the same single value; prop is ignored.
     */
    @Override
    public Object getValue(IProperty prop) {
	return m_value;
    }

    @Override
    public String contextDependentType() {
	return "Single";
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
	try {
	    // Under erasure the cast is unchecked, so any object is stored; a type mismatch shows up
	    // only where the value is used as T. bInformWorld is ignored and no one is notified.
	    m_value = (T) newValue;
	    return true;
	} catch (Exception e) {
	    Rvlog.logger.error(Rvlog.toString(e));
	    return false;
	}
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
	return IProperty.EditableState.ENABLED;
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
	return Stream.of(); // this provider has no property
    }

}
