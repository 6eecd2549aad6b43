package view.pov;

import event.RvContextMenuEvent;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import util.components.popup.IRvMenuItem;

/**
 * Something that offers a contextual menu: its items for a context menu event, shown as a popup.
 */
public interface IRvMenuProvider {

	Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e);

	/** Shows this provider's contextual menu where the mouse event happened. */
	default void showPopupMenu(MouseEvent e) {
		new RvContextMenuEvent(this, e).showPopupMenu();
	}

	/** A provider whose menu is the given items. */
	static IRvMenuProvider fromList(List<IRvMenuItem> items) {
		return e -> new ArrayList<>(items);
	}

	/** The callback of a provider that adds no item of its own: an empty menu. */
	static Function<RvContextMenuEvent, List<IRvMenuItem>> defaultCallback() {
		return e -> new ArrayList<>();
	}
}
