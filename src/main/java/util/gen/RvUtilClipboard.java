package util.gen;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import rv3D.Nullable;
import tuples.Tuple3;

/**
 * Copy and paste through the system clipboard: texts, and tuples (points, vectors) which are pasted as tuples
 * into the program and as text "x y z" elsewhere.
 */
public final class RvUtilClipboard {

	/** the flavor of a tuple copied by the program */
	public static final DataFlavor FLAVOR_TUPLE3 = new DataFlavor(Tuple3.class, "Tuple3");

	private RvUtilClipboard() {
	}

	private static Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/** Puts the text on the clipboard */
	public static void setClipboardContents(String text) {
		java.awt.datatransfer.StringSelection selection = new java.awt.datatransfer.StringSelection(text);
		clipboard().setContents(selection, selection);
	}

	/** Puts the tuple on the clipboard, as a tuple and as the text "x y z" */
	public static void setClipboardContents(Tuple3 tuple) {
		final String text = RvUtilFrom.toString(tuple);
		Transferable transferable = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { FLAVOR_TUPLE3, DataFlavor.stringFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return FLAVOR_TUPLE3.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (FLAVOR_TUPLE3.equals(flavor)) return tuple;
				if (DataFlavor.stringFlavor.equals(flavor)) return text;
				throw new UnsupportedFlavorException(flavor);
			}
		};
		clipboard().setContents(transferable, null);
	}

	public static boolean isFlavorAvailable(DataFlavor flavor) {
		try {
			return clipboard().isDataFlavorAvailable(flavor);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** @return the contents of the clipboard in the given flavor, null when it holds none */
	@Nullable
	public static Object getClipboardContents(DataFlavor flavor) {
		try {
			return isFlavorAvailable(flavor) ? clipboard().getData(flavor) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
