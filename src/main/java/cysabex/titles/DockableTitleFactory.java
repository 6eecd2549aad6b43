package cysabex.titles;

public class DockableTitleFactory implements bibliothek.gui.dock.title.DockTitleFactory {
}
