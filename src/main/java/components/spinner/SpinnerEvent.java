package components.spinner;

import java.util.EventObject;

/** Sent by an {@link IncrementSpinner} when its value was changed. */
public class SpinnerEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SpinnerEvent(Object source) {
		super(source);
	}
}
