package view.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class MouseStateTest {

	/**
	 * A drag whose release never reaches the canvas (a popup that grabs the mouse during the drag
	 * takes it to the frame) holds no button once the mouse moves with no button: the camera
	 * manipulators, which move while a button is down, let go of the view.
	 */
	@Test
	void aMoveWithNoButtonReleasesAMissedRelease() {
		Canvas canvas = new Canvas();
		MouseState state = new MouseState();
		state.updateWith(event(canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 10));
		state.updateWith(event(canvas, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, 40));
		assertTrue(state.anyMouseButtonDown());
		assertEquals(30, state.getDelta().x);

		state.updateWith(event(canvas, MouseEvent.MOUSE_MOVED, 0, 60));
		assertFalse(state.anyMouseButtonDown());
	}

	private static RvPanelActionHelper.RvPanelMouseEvent event(Canvas source, int id, int modifiers, int x) {
		int button = id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
		RvPanelActionHelper.RvPanelMouseEvent me = new RvPanelActionHelper.RvPanelMouseEvent(new MouseEvent(source, id, 0L, modifiers, x, 20, 1, false, button));
		me.eventType = switch (id) {
			case MouseEvent.MOUSE_PRESSED -> RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_PRESSED;
			case MouseEvent.MOUSE_DRAGGED -> RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_DRAGGED;
			default -> RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_MOVED;
		};
		return me;
	}
}
