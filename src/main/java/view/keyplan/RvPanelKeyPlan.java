package view.keyplan;

import javax.swing.JPanel;

public class RvPanelKeyPlan extends JPanel {
}
