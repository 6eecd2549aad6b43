package view.gen;

import javax.swing.JTable;

public class RvBaseTable extends JTable {
}
