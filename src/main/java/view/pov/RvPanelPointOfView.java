package view.pov;

import view.gen.RvPanel;

public class RvPanelPointOfView extends RvPanel {
}
