package view.ortho;

import view.gen.RvPanel;

public class RvPanelOrtho extends RvPanel {
}
