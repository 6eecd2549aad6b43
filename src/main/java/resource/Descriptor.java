package resource;

/**
 * Identifies a resource in its manager: two equal descriptors give the same resource.
 */
public abstract class Descriptor
{
	/** The class of the resource's data */
	public abstract Class<?> getType();

	/** The source that the data comes from */
	public abstract ISource<?> getSource();
}
