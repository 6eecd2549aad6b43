/*
 * Callback interface whose implementers receive selection events through one method.
 */
package app.appstate;

import java.util.EventListener;

public interface RvSelectionListener extends EventListener
{
	public void onEventSelection(RvSelectionEvent event);
}
