package resource;

import java.lang.ref.WeakReference;

/**
 * Something that holds on to the data of resources: a resource keeps its data while one of its
 * owners still needs it.
 *
 * @param <T> type of the data owned
 */
public interface IOwner<T>
{
	/** true while this owner needs the data of the resource */
	boolean stillNeedsData(Resource<? extends T> resource);

	/** true if the resource forgets this owner once it no longer needs the data */
	default boolean freeWhenExpired()						{ return true; }

	/** An owner that always needs the data */
	static <T> IOwner<T> permanent()
	{
		return new IOwner<T>()
		{
			@Override public boolean stillNeedsData(Resource<? extends T> resource)	{ return true; }
			@Override public boolean freeWhenExpired()								{ return false; }
			@Override public String toString()										{ return "permanent owner"; }
		};
	}

	/** An owner that needs the data as long as the given object isn't garbage collected */
	static <T> IOwner<T> garbageLinked(Object linked)
	{
		final WeakReference<Object> ref = new WeakReference<>(linked);
		final String desc = "owner linked to " + linked;
		return new IOwner<T>()
		{
			@Override public boolean stillNeedsData(Resource<? extends T> resource)	{ return ref.get() != null; }
			@Override public String toString()										{ return desc; }
		};
	}
}
