package view.gen;

import javax.swing.JPanel;

public class NavigationToolbar extends JPanel {
}
