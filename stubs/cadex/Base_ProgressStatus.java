/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the progress of a reader, with its
 * observers. The stand-in readers do no work, so the value stays where it starts.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class Base_ProgressStatus implements AutoCloseable {
	/** Told of the changes of a progress status. */
	public static abstract class Observer {
		public abstract void ChangedValue(Base_ProgressStatus theStatus);

		public abstract void Completed(Base_ProgressStatus theStatus);
	}

	private final List<Observer> m_observers = new ArrayList<>();
	private float m_value = 0f;

	public void Register(Observer theObserver) {
		m_observers.add(theObserver);
	}

	public float Value() {
		return m_value;
	}

	/** Ends the status: its observers are no longer told. */
	@Override
	public void close() {
		m_observers.clear();
	}
}
