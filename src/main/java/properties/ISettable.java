package properties;

/**
 * A property that reads and writes its own value on a provider.
 *
 * @param <P> the provider
 * @param <V> the value
 */
public interface ISettable<P, V> extends IProperty {

	V getValue(P prov);

	/**
	 * @return false if the value could not be set.
	 */
	boolean setValue(P prov, V value, boolean bInformWorld);
}
