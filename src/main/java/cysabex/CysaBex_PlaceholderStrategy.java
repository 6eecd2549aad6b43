/*
 * Supplies docking placeholders only for DF_Background dockables, each of which reports its own
 * placeholder path; every other dockable gets null. Every path counts as valid. Install, uninstall
 * and the listener methods do nothing, so the strategy keeps no state and never notifies
 * listeners.
 */
package cysabex;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.station.support.PlaceholderStrategyListener;
import bibliothek.util.Path;

/**
 * Placeholder strategy returning the placeholder of {@link DF_Background} dockables.
 *
 * @deprecated
 */
@SuppressWarnings("serial")
@Deprecated
public class CysaBex_PlaceholderStrategy implements PlaceholderStrategy {
	@Deprecated
	public void addListener(final PlaceholderStrategyListener listener) {}

	@Override
	@Deprecated
	public Path getPlaceholderFor(final Dockable dockable) {
		Dockable current=dockable;
		if (current instanceof DF_Background) {
			DF_Background casted = (DF_Background) current;
			return casted.getPlaceholder();
		}
		return null;
	}

	@Override
	@Deprecated
	public void install(final DockStation station) {}

	@Override
	@Deprecated
	public boolean isValidPlaceholder(final Path placeholder) {
		return true;
	}

	@Override
	@Deprecated
	public void removeListener(final PlaceholderStrategyListener listener) {}

	@Override
	@Deprecated
	public void uninstall(final DockStation station) {}

}
