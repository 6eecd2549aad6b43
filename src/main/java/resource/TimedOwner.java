package resource;

/**
 * An owner that needs the data for a given time, which {@link #refresh(long)} starts again.
 *
 * @param <T> type of the data owned
 */
public class TimedOwner<T> implements IOwner<T>
{
	private volatile long m_expiration;

	/** @param lifetimeMillis how long the data is needed from now */
	public TimedOwner(long lifetimeMillis)					{ refresh(lifetimeMillis); }

	/** The data is needed for that long from now */
	public void refresh(long lifetimeMillis)				{ m_expiration = System.currentTimeMillis() + lifetimeMillis; }

	@Override
	public boolean stillNeedsData(Resource<? extends T> resource)	{ return System.currentTimeMillis() < m_expiration; }
}
