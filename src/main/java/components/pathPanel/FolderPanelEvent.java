package components.pathPanel;

import java.util.EventObject;

/** Sent by a {@link SystemFolderPanel} when its path was changed. */
public class FolderPanelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public FolderPanelEvent(Object source) {
		super(source);
	}
}
