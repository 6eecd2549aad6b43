/*
 * Receives item events as a standard java.util.EventListener.
 */
package app.deitem;

import java.util.EventListener;

public interface RvDEItemListener extends EventListener
{
	public void onEventItem(RvDEItemEvent e);
}
