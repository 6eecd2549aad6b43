package cysabex;

import app.appstate.RvAppState;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.ActionGuard;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import preferences.Translation;

import util.components.RvIconHelper;
import util.orga.RvConfigurationManager;

/**
 * Class for handling the closing of PointOfView dockables.
 * 
 * Unlike other dockable, it is not sufficient to close them via setVisible(false).
 * The closing is delegated to the application state, which has to confirm it first.
 */
public class DF_PovView_CloseAction extends SimpleButtonAction implements ActionGuard {
    private DockActionSource source;
    private RvAppState appState;

    public DF_PovView_CloseAction(DF_PovView povviewDF,
            RvAppState appState) {
        this.appState = appState;
        setText(Translation.getString("DF_PovView_CloseAction.ttc.0"));
        // The action source places this action with an ACTION_GUARD hint, right of all other
        // actions. The same source is returned for every dockable this guard reacts to.
        source = new DefaultDockActionSource(new LocationHint(
                LocationHint.ACTION_GUARD, LocationHint.RIGHT_OF_ALL), this);
        setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "close", 18));
    }

    @Override
    public void action(Dockable dockable) {
        super.action(dockable);
        // Dockables other than DF_PovView are ignored here, after the superclass has handled the
        // action.
        if (!(dockable instanceof DF_PovView concernedPovViewDF))
            return;
        // Ask the application for confirmation before closing
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("COMPONENT", concernedPovViewDF.panel());
        // The app state must first answer BEFORE_CLOSE_POV_WINDOW with true. Only then is
        // CLOSE_POV_WINDOW sent with the same configuration, so the app state can refuse the
        // close.
        boolean bConfirm = (boolean) appState
                .processChangeInApplication(RvAppState.OperationType.BEFORE_CLOSE_POV_WINDOW,mgr);
        if(bConfirm)
            appState.processChangeInApplication(RvAppState.OperationType.CLOSE_POV_WINDOW,mgr);
    }

    
    public DockActionSource getSource(Dockable dockable) {
        return this.source;
    }

    @Override
    public boolean react(Dockable dockable) {
        // Only DF_PovView dockables get this close action from the guard.
        return dockable instanceof DF_PovView;
    }

}
