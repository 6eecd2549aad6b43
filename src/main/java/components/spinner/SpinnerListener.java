package components.spinner;

import java.util.EventListener;

/** Follows the value of an {@link IncrementSpinner}. */
public interface SpinnerListener extends EventListener {

	void fieldsModified(SpinnerEvent event);
}
