/*
 * Declares the callbacks that announce app-state changes, such as create mode, locator moves, 3D
 * sizes and display thresholds; EventListener adds no methods.
 */
package app.appstate;

import app.RvEvent;
import app.RvPovChangedEvent;

import java.util.EventListener;

public interface RvAppStateListener extends EventListener {
    public void createModeActivated(RvEvent e);

    /**
     * Only this callback receives an RvPovChangedEvent; all the others get a plain RvEvent.
     */
    public void locatorChangedInPanelPointOfView(RvPovChangedEvent e);

    public void locatorMovedInPanelPointOfView(RvEvent e);

    public void stationSizeModifiedIn3D(RvEvent e);

    public void iconSizeModifiedIn3D(RvEvent e);

    public void allItemsDisplayDistanceThresholdModified(RvEvent e);

    public void allStationsDisplayDistanceThresholdModified(RvEvent e);

    public void algoSettingChanged(RvEvent e);

    public void cursor3DModified(RvEvent e);

}
