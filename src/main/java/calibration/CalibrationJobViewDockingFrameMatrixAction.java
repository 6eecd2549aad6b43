/*
 * A dock button that writes every job's reference matrix into the locator files and then shows a
 * completion dialog. As an ActionGuard it accepts only job view frames in react, and getSource
 * then gives each of them the same source that holds this button.
 */
package calibration;

import bibliothek.extension.gui.dock.theme.eclipse.EclipseTabDockAction;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.ActionGuard;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

@EclipseTabDockAction
public class CalibrationJobViewDockingFrameMatrixAction extends
		SimpleButtonAction implements ActionGuard
{
	private CalibrationState state;
	private DockActionSource source;
	private CalibrationJobViewDockingFrame DF;

	public CalibrationJobViewDockingFrameMatrixAction(
			CalibrationJobViewDockingFrame DF, CalibrationState state)
	{
		super();
		this.DF = DF;
		this.state = state;
		setText("Appliquer la calibration \u00e0 l'ensemble des locators");
		// The source holds only this action and is placed at the right through the action-guard
		// location hint.
		source = new DefaultDockActionSource(new LocationHint(
				LocationHint.ACTION_GUARD, LocationHint.RIGHT), this);
		URL ipath = Rv_Resourceloader.getResource("res/save.png");
		setIcon(new ImageIcon(ipath));

	}

	public void action(Dockable dockable)
	{
		// Runs the parent behaviour first, then the copy on the calling thread; the dialog appears
		// only after the copy returns.
		super.action(dockable);

		Rvlog.logger.info("Save all jobs to locators started : " );
		state.copyAllReferenceMatricesInLocatorFiles();

		JOptionPane.showMessageDialog(null, "T\u00e2che termin\u00e9e.");

	}

	public DockActionSource getSource(Dockable dockable)
	{
		return source;
	}

	public boolean react(Dockable dockable)
	{
		// An instanceof test, so subclasses of the job view frame get the button too.
		if (!(dockable instanceof CalibrationJobViewDockingFrame))
			return false;

		return true;
	}

}
