package util.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import util.logging.Rvlog;

/**
 * Makes a component accept files dropped from the system: the listener receives the dropped
 * files. While files are dragged over it, the component shows the drag border.
 */
public class FileDrop {

	/** Receives the dropped files. */
	public interface Listener {
		void filesDropped(File[] files);
	}

	private static final Border DEFAULT_DRAG_BORDER = BorderFactory.createMatteBorder(2, 2, 2, 2, new java.awt.Color(0f, 0f, 1f, 0.25f));

	public FileDrop(Component component, Listener listener) {
		this(component, DEFAULT_DRAG_BORDER, true, listener);
	}

	public FileDrop(Component component, boolean bRecursive, Listener listener) {
		this(component, DEFAULT_DRAG_BORDER, bRecursive, listener);
	}

	/**
	 * @param component the drop target
	 * @param dragBorder the border shown while files are dragged over a target
	 * @param bRecursive also make every component inside the target a drop target
	 * @param listener receives the dropped files
	 */
	public FileDrop(Component component, Border dragBorder, boolean bRecursive, Listener listener) {
		makeDropTarget(component, dragBorder, bRecursive, listener);
	}

	private static void makeDropTarget(Component component, Border dragBorder, boolean bRecursive, Listener listener) {
		component.setDropTarget(new DropTarget(component, new DropTargetAdapter() {
			private Border m_normalBorder;

			private boolean isFileDrag(DropTargetDragEvent e) {
				return e.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			public void dragEnter(DropTargetDragEvent e) {
				if (!isFileDrag(e)) {
					e.rejectDrag();
					return;
				}
				e.acceptDrag(DnDConstants.ACTION_COPY);
				if (component instanceof JComponent jc && dragBorder != null) {
					m_normalBorder = jc.getBorder();
					jc.setBorder(dragBorder);
				}
			}

			@Override
			public void dragExit(DropTargetEvent e) {
				restoreBorder();
			}

			private void restoreBorder() {
				if (component instanceof JComponent jc && dragBorder != null && jc.getBorder() == dragBorder)
					jc.setBorder(m_normalBorder);
			}

			@Override
			public void drop(DropTargetDropEvent e) {
				restoreBorder();
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					listener.filesDropped(files.toArray(new File[0]));
					e.dropComplete(true);
				} catch (Exception ex) {
					Rvlog.logger.error("file drop failed : " + ex.getMessage());
					e.dropComplete(false);
				}
			}
		}));
		if (bRecursive && component instanceof Container container) {
			for (Component child : container.getComponents())
				makeDropTarget(child, dragBorder, true, listener);
		}
	}
}
