package calibration;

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

public class CalibrationJobViewDockingFrame extends DefaultDockable
{

	private Path placeholder;
	private DockableProperty location;
	private DockStation root;
	private CalibrationState state;
	private CalibrationJobBrowser component;

	public CalibrationJobBrowser component()
	{
		return component;
	}

	private DefaultDockActionSource source = new DefaultDockActionSource(
			new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

	/**
	 * Constructeur
	 */
	public CalibrationJobViewDockingFrame(Path placeHolder, Icon titleIcon,
			CalibrationState state)
	{
		// Empty title until setView sets it.
		super("");
		this.state = state;
		setActionOffers(source);
		if (titleIcon != null)
		{
			this.setTitleIcon(titleIcon);
		}
		this.placeholder = placeHolder;
		this.setLayout(new BorderLayout());
	}

	public Path getPlaceholder()
	{
		return placeholder;
	}

	public void setView(CalibrationJobBrowser component)
	{
		this.component = component;
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(this.component), BorderLayout.CENTER);
		this.add(panel);
		this.setTitleText("Jobs");
	}

	/**
	 * Records the root and the property chain before the drag, since after drag(this) the dockable
	 * has no parent to compute them from.
	 */
	public void doClose()
	{
		DockStation parent = getDockParent();
		if (parent != null)
		{
			// so that if we want to undo the action
			root = DockUtilities.getRoot(this);
			// memorise le chemin de placement du dockable dans la structure
			// arborescente - obtention de la chaine des dockables
			location = DockUtilities.getPropertyChain(this);
			parent.drag(this);
		}
	}

	/**
	 * Requires a prior doClose while docked; root is only recorded there.
	 */
	public void doShow()
	{
		if (getDockParent() == null)
		{
			// tente de replacer le dockable a son emplacement memorise
			if (!root.drop(this, location))
			{
				// sinon le place a l'emplacement par defaut de la racine
				root.drop(this);
			}
			// The stored location is single use; the root is kept for later reopenings.
			location = null;
			// After either drop the dockable has a parent, which is brought to the front.
			getDockParent().setFrontDockable(this);
		}
	}
}
