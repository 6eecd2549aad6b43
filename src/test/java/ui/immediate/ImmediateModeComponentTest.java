/*
 * Checks how an ImmediateModeComponent handles a press and release that arrive before any frame is
 * painted. The component lays out two stacked buttons and sits on a panel that records the mouse
 * events passed on to it. The test expects the click to run the button under the mouse exactly
 * once over two frames. It also expects only the enter and move events to reach the panel.
 */
package ui.immediate;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLayeredPane;

import org.junit.jupiter.api.Test;

class ImmediateModeComponentTest {

	/** A panel that hears the mouse on its canvas, as RvPanel does. */
	static class Panel extends JLayeredPane implements InteractionContext, MouseListener, MouseMotionListener {
		/**
		 * Holds the events the panel receives, each as text with its coordinates.
		 */
		final List<String> heard = new ArrayList<>();
		@Override public Point2D mousePosition() { return null; }
		@Override public boolean isMouseDown() { return false; }
		@Override public void mousePressed(MouseEvent e) { heard.add("pressed " + e.getX() + "," + e.getY()); }
		@Override public void mouseReleased(MouseEvent e) { heard.add("released " + e.getX() + "," + e.getY()); }
		@Override public void mouseEntered(MouseEvent e) { heard.add("entered"); }
		@Override public void mouseExited(MouseEvent e) { heard.add("exited"); }
		@Override public void mouseClicked(MouseEvent e) { }
		@Override public void mouseMoved(MouseEvent e) { heard.add("moved " + e.getX() + "," + e.getY()); }
		@Override public void mouseDragged(MouseEvent e) { }
	}

	@Test
	void aQuickClickOnAButtonRunsItOnceAtTheNextFrameAndOnlyTheMovesGoOnToThePanel() {
		Panel panel = new Panel();
		List<String> ran = new ArrayList<>();
		// Button "a" covers y 0 to 20 and button "b" covers y 25 to 45, both in the component's
		// own coordinates.
		ImmediateModeComponent bar = new ImmediateModeComponent(panel) {
			@Override protected Rectangle layoutIn(int iWidth, int iHeight) { return new Rectangle(10, 20, 50, 50); }
			@Override protected void paintFrame(Graphics2D g) {
				if (button(g, new Rectangle(0, 0, 50, 20), "a")) ran.add("a");
				if (button(g, new Rectangle(0, 25, 50, 20), "b")) ran.add("b");
			}
		};
		// The bounds put the component at (10, 20) inside the panel, which shifts every event the
		// panel hears.
		bar.setBounds(10, 20, 50, 50);
		Graphics2D g = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB).createGraphics();
		// a press and its release at once, with no frame between them, as xdotool clicks
		for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			bar.dispatchEvent(new MouseEvent(bar, id, 0L, 0, 5, 30, 1, false, MouseEvent.BUTTON1));
		// The events sit at (5, 30), inside "b" only. Painting twice checks that the stored click
		// runs at the first frame and is not repeated at the second.
		bar.paint(g);
		bar.paint(g);

		assertEquals(List.of("b"), ran);
		// The panel gets the move shifted by the bounds: 5 + 10 = 15 and 30 + 20 = 50. The press
		// and release are not passed on.
		assertEquals(List.of("entered", "moved 15,50"), panel.heard);
	}
}
