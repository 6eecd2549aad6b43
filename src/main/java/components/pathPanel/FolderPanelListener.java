package components.pathPanel;

import java.util.EventListener;

/** Follows the path of a {@link SystemFolderPanel}. */
public interface FolderPanelListener extends EventListener {

	void fieldsModified(FolderPanelEvent event);
}
