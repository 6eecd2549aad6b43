/*
 * Hosts the job browser in a dockable panel that can be hidden and later put back where it was.
 * doClose records the root station and the position chain, then drags the dockable off its parent.
 * doShow drops it back at that position, or anywhere on the root if refused, so it depends on an
 * earlier doClose having stored the root.
 */
package cynonix;

import bibliothek.gui.DockStation;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.layout.DockableProperty;
import bibliothek.gui.dock.util.DockUtilities;
import bibliothek.util.Path;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CynoNixJobViewDockingFrame extends DefaultDockable {

	private Path placeholder;
	/**
	 * Set by doClose and read by doShow, which clears it once the dockable is back.
	 */
	private DockableProperty location;
	private DockStation root;

	// Application state this frame belongs to
	private CynoNixState state;

	private CynoNixJobBrowser component;
	public CynoNixJobBrowser component() {return component;}

	private DefaultDockActionSource source = new DefaultDockActionSource(
			new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT)
			);

	public CynoNixJobViewDockingFrame(Path placeHolder, Icon titleIcon, CynoNixState state) {
		super("");
		this.state = state;

		this.setActionOffers(source);

		// set the icon that will appear on the title
		if (titleIcon != null)
			setTitleIcon(titleIcon);

		// Dock will be able to put the panel back at the placeHolder position
		this.placeholder = placeHolder;

		this.setLayout(new BorderLayout());
	}

	public Path getPlaceholder() {
		return placeholder;
	}

	/**
	 * The scroll pane lets a wide or long job table scroll inside the dock.
	 */
	public void setView(CynoNixJobBrowser component) {
		this.component = component;
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(this.component), BorderLayout.CENTER);
		this.add(panel);
		this.setTitleText("Jobs");
	}

	public void doClose() {

		DockStation parent = this.getDockParent();
		if (parent != null) {
			// Root and position are captured before the drag, because afterwards the dockable has
			// no parent to derive them from.
			this.root = DockUtilities.getRoot(this);
			this.location = DockUtilities.getPropertyChain(this);
			parent.drag(this);
		}
	}

	public void doShow() {
		if (this.getDockParent() == null) {
			// drop returns false when the stored position can no longer be used, so the plain drop
			// is the fallback.
			if (!this.root.drop(this, this.location)) {
				this.root.drop(this);
			}
			this.location = null;
			this.getDockParent().setFrontDockable(this);
		}
	}

}
