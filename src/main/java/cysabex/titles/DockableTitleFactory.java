package cysabex.titles;

import bibliothek.gui.dock.themes.basic.BasicDockTitle;
import bibliothek.gui.dock.title.DockTitleFactory;
import bibliothek.gui.dock.title.DockTitleRequest;

/**
 * Title factory of the split station: each dockable gets a plain title bar showing its icon, its
 * title text and its actions.
 */
public class DockableTitleFactory implements DockTitleFactory {

	/** The factory keeps no state per request, so there is nothing to install. */
	@Override
	public void install(DockTitleRequest request) {
	}

	@Override
	public void request(DockTitleRequest request) {
		request.answer(new BasicDockTitle(request.getTarget(), request.getVersion()));
	}

	@Override
	public void uninstall(DockTitleRequest request) {
	}
}
