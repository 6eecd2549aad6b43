package decision;

/**
 * An object that a filter condition can read: its attributes by method name and its metadata by key.
 */
public interface IRvFilterable
{
	/** The value of the named method (with a possible String argument), null if none */
	Object getAttribute(String methodNameWithPossibleStringArgument);

	/** The metadata stored under the key, null if none */
	Object getMetadata(String key);

	/** The metadata stored under the key as text */
	String getStringMetadata(String key);
}
