package resource;

/**
 * An owner that is told each time the data of its resources changes.
 *
 * @param <T> type of the data watched
 */
public interface IWatcher<T> extends IOwner<T>
{
	/** @param data the new data of the resource, null when it was freed */
	void onDataChange(T data, Resource<? extends T> resource);
}
