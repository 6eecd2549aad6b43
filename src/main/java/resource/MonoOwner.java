package resource;

import rv3D.Nullable;

/**
 * An owner of one resource at a time: owning a new one frees the one it owned before.
 *
 * @param <T> type of the data owned
 */
public class MonoOwner<T> implements IOwner<T>
{
	@Nullable private Resource<? extends T> m_current;

	/** Makes the resource the one owned, freeing the previous one */
	public synchronized void swap(@Nullable Resource<? extends T> resource)
	{
		Resource<? extends T> previous = m_current;
		m_current = resource;
		if (previous != null && previous != resource) previous.freeFrom(this);
	}

	@Nullable public synchronized Resource<? extends T> getCurrent()	{ return m_current; }

	@Override
	public synchronized boolean stillNeedsData(Resource<? extends T> resource)	{ return resource == m_current; }
}
