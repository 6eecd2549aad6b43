/*
 * Supplies an empty default body for each app-state callback, so an implementer overrides only the
 * notifications it needs and ignores the rest.
 */
package app.appstate;

import app.RvEvent;
import app.RvPovChangedEvent;

/**
 * A callback added to RvAppStateListener without a default here forces every implementer of this
 * adapter to define it.
 */
public interface RvAppStateAdapter extends RvAppStateListener {
    default public void createModeActivated(RvEvent e) {
    };

    default public void locatorChangedInPanelPointOfView(RvPovChangedEvent e) {
    };

    default public void locatorMovedInPanelPointOfView(RvEvent e) {
    };

    default public void stationSizeModifiedIn3D(RvEvent e) {
    };

    default public void iconSizeModifiedIn3D(RvEvent e) {
    };

    default public void allItemsDisplayDistanceThresholdModified(RvEvent e) {
    };

    default public void allStationsDisplayDistanceThresholdModified(RvEvent e) {
    };

    default public void algoSettingChanged(RvEvent e) {
    };

    default public void cursor3DModified(RvEvent e) {
    };

    
}
