package util.cursor;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

import rv3D.Nullable;

/**
 * A mouse cursor of the program, known by its id: an icon with its hot spot, or the default cursor without icon.
 */
public class RvCursor {

	private final Cursor m_cursor;
	private final String m_id;

	public RvCursor(@Nullable Image icon, Point hotSpot, String id) {
		m_id = id;
		m_cursor = icon == null || GraphicsEnvironment.isHeadless() ? Cursor.getDefaultCursor()
				: Toolkit.getDefaultToolkit().createCustomCursor(icon, hotSpot, id);
	}

	public Cursor cursor() {
		return m_cursor;
	}

	public String id() {
		return m_id;
	}
}
