/*
 * Attaches right-click copy menus to text fields, text areas, labels and tables, and normalizes
 * coordinate text before it reaches the system clipboard. Each constructor builds a one-item
 * JPopupMenu and hooks it up through addPopup, which shows the menu on the platform popup trigger
 * from either a press or a release; the helper object itself keeps no state. createForTable adds
 * two items, one copying the selected row and one copying the header plus every row, through
 * addContextMenuOnTable, which also selects the clicked row. The two static flags supply the
 * defaults for the one-argument string normalizer.
 */
package util.components;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import preferences.Translation;

import tuples.Tuple3;

import util.gen.RvUtilClipboard;
import util.gen.RvUtilFrom;
import util.units.UnitOfLength;

public class RvContextMenuHelper {
	public static boolean clearUnitsforClipboard = true;
	public static boolean decimalPointforClipboard = false;

	/**
	 * The tuple form delegates to RvUtilFrom and skips the unit and separator clean-up of the
	 * string form.
	 */
	public static String getStringCoordinatesForClipboard(Tuple3 tuple) {
		return RvUtilFrom.toString(tuple);
	}

	public static String getStringCoordinatesForClipboard(String str) {
		return getStringCoordinatesForClipboard(str, clearUnitsforClipboard, decimalPointforClipboard);
	}

	public static String getStringCoordinatesForClipboard(String str, boolean bClearUnitsforClipboard,
			boolean bDecimalPointforClipboard) {
		if (bClearUnitsforClipboard) {
			// replaceAll reads the unit name as a regular expression and removes every match
			// anywhere in the text.
			str = str.replaceAll(UnitOfLength.current().shortTranslatedName(), "");
		}
		if (bDecimalPointforClipboard) {
			str = str.replace(",", ".");
		}

		// Example: "1,5 m; 2 m" with both flags on and unit "m" becomes "1.5 ; 2 ", then trim
		// gives "1.5 ; 2", the semicolon turns into a run of three spaces, the first pass leaves
		// two, the second leaves one, and the tab step gives "1.5<tab>2". Two passes reduce a run
		// of up to four spaces to one.
		str = str.trim();
		str = str.replaceAll("\u00A0", "");

		str = str.replaceAll(";", " ");
		str = str.replaceAll("  ", " ");
		str = str.replaceAll("  ", " ");
		// The replacement literal is a tab character, so the copied values paste into separate
		// spreadsheet cells.
		str = str.replaceAll(" ", "	");
		return str;
	}

	public RvContextMenuHelper(JTextField textfield, String Menuitemtext, String prefix) {
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(textfield, popupMenu);
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);

		mntmCopierVersPressepapier.addActionListener(event -> {
			// Text field content goes through the normalizer with the static default flags, while
			// the text area constructor copies its text unchanged.
			String str = getStringCoordinatesForClipboard(textfield.getText());

			StringSelection stringSelection;
			if (prefix.equals("")) {
				stringSelection = new StringSelection(str);
			} else {
				// A non-empty prefix is joined to the text by a tab.
				stringSelection = new StringSelection(prefix + "	" + str);
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);

		});
		popupMenu.add(mntmCopierVersPressepapier);
	}

	public RvContextMenuHelper(JTextArea textarea, String Menuitemtext, String prefix) {
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(textarea, popupMenu);
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);

		mntmCopierVersPressepapier.addActionListener(event -> {
			String str = textarea.getText();

			StringSelection stringSelection;
			if (prefix.equals("")) {
				stringSelection = new StringSelection(str);
			} else {
				stringSelection = new StringSelection(prefix + "	" + str);
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);

		});
		popupMenu.add(mntmCopierVersPressepapier);
	}

	public RvContextMenuHelper(JLabel label, String Menuitemtext, String excludetochar, boolean fromTooltip) {
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(label, popupMenu);
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);

		mntmCopierVersPressepapier.addActionListener(event -> {
			String str = "";
			if (fromTooltip) {
				// A null tooltip returns early and leaves the clipboard untouched.
				str = label.getToolTipText();
				if (str == null) {
					return;
				}
			} else {
				str = label.getText();
			}
			str = str.replace("<html>", "");
			str = str.replace("</html>", "");
			// Only html, closing html and br tags are handled; br becomes a newline and any other
			// markup is copied as is.
			str = str.replace("<br>", "\n");

			if (excludetochar != null && !excludetochar.equals("")) {
				if (str.contains(excludetochar)) {
					// The copy keeps the text from the first occurrence of excludetochar,
					// including that string, and drops everything before it.
					str = str.substring(str.indexOf(excludetochar));
				}
			}

			StringSelection stringSelection = new StringSelection(str);

			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);

		});
		popupMenu.add(mntmCopierVersPressepapier);
	}

	/**
	 * Adds a context menu to copy the selected row or the whole table to the clipboard
	 * 
	 * @param table
	 * @param rowToValue gives the value of a row
	 * @param header first line of the copied table
	 */
	public static void createForTable(JTable table, IntFunction<Tuple3> rowToValue, String header) {
		JPopupMenu popupMenu = new JPopupMenu();
		addContextMenuOnTable(table, popupMenu);

		JMenuItem mntmCopierLigneVersPressepapier = new JMenuItem(
				Translation.getString("ContextualMenuManager.ttc.copyLine")); //$NON-NLS-1$
		mntmCopierLigneVersPressepapier.addActionListener(event -> {
			// getSelectedRow gives -1 when no row is selected, and that value is passed to
			// rowToValue unchanged.
			int row = table.getSelectedRow();

			RvUtilClipboard.setClipboardContents(rowToValue.apply(row));

		});
		popupMenu.add(mntmCopierLigneVersPressepapier);

		JMenuItem mntmCopierVersPressepapier = new JMenuItem(
				Translation.getString("ContextualMenuManager.ttc.copyTable")); //$NON-NLS-1$
		mntmCopierVersPressepapier.addActionListener(event -> {
			// The cast requires the table model to be a DefaultTableModel; rows are walked by
			// model index from 0 to the model's row count.
			DefaultTableModel tablemodel = ((DefaultTableModel) table.getModel());
			final int rowCount = tablemodel.getRowCount();
			StringBuilder bld = new StringBuilder(header);
			for (int row = 0; row < rowCount; row++) {
				var t = rowToValue.apply(row);
				// %n puts the platform line separator before each row, so the header comes first
				// and no break trails the last row.
				bld.append(String.format("%n"));
				bld.append(RvContextMenuHelper.getStringCoordinatesForClipboard(t));
			}

			RvUtilClipboard.setClipboardContents(bld.toString());

		});
		popupMenu.add(mntmCopierVersPressepapier);

	}

	/**
	 * listener that can put a popupmenu on a jtable
	 */
	protected static void addContextMenuOnTable(JTable table, final JPopupMenu popup) {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Presses go through the release logic because platforms differ in which event
				// reports the popup trigger.
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
					// The clicked row is selected only if it is not already selected, so an
					// existing multi-row selection survives the right-click.
					int row = table.rowAtPoint(e.getPoint());
					int column = table.columnAtPoint(e.getPoint());

					if (!table.isRowSelected(row))
						table.changeSelection(row, column, false, false);

				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	protected static void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

}
