package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A flow layout whose preferred size accounts for its rows: the components that don't fit the width of the
 * container go on the next row, and the container grows in height to show them all.
 */
public class RvWrapLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	public RvWrapLayout(int align) {
		super(align);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	private Dimension layoutSize(Container target, boolean bPreferred) {
		synchronized (target.getTreeLock()) {
			// the width available: the one of the container, else of the first sized parent, else unbounded
			Container sized = target;
			while (sized.getSize().width == 0 && sized.getParent() != null) {
				sized = sized.getParent();
			}
			int targetWidth = sized.getSize().width == 0 ? Integer.MAX_VALUE : sized.getSize().width;
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0, rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = bPreferred ? c.getPreferredSize() : c.getMinimumSize();
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);
			dim.width += insets.left + insets.right + getHgap() * 2;
			dim.height += insets.top + insets.bottom + getVgap() * 2;
			// inside a scroll pane, leave room so that the layout can shrink when the view narrows
			if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid()) {
				dim.width -= getHgap() + 1;
			}
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		if (dim.height > 0) {
			dim.height += getVgap();
		}
		dim.height += rowHeight;
	}
}
