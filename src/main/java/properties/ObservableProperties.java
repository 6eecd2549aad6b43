package properties;

import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers of each property of a provider and tells them of its changes.
 */
public class ObservableProperties {
	private final Map<IProperty, List<Observer>> m_observers = new ConcurrentHashMap<>();

	public void observeProperty(IProperty prop, Observer observer) {
		List<Observer> list = m_observers.computeIfAbsent(prop, p -> new CopyOnWriteArrayList<>());
		if (!list.contains(observer))
			list.add(observer);
	}

	public void stopObservingParameter(IProperty prop, Observer observer) {
		List<Observer> list = m_observers.get(prop);
		if (list != null)
			list.remove(observer);
	}

	/**
	 * Each observer of the property gets a {@link PropertyEvent}.
	 */
	public void dispatchPropertyChange(IProperty prop, Object oldValue) {
		List<Observer> list = m_observers.get(prop);
		if (list == null)
			return;
		PropertyEvent event = new PropertyEvent(prop, oldValue);
		for (Observer o : list)
			o.update(null, event);
	}
}
