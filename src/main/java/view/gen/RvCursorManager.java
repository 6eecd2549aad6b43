package view.gen;

import java.awt.Cursor;
import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.Map;

import app.appstate.RvAppState;

import main.MySurveyAppState;

import util.cursor.RvCursor;

/**
 * The cursors of a panel, by id ("CROSS", "EDIT", "NONE", "POINT AT"...; "" for the default
 * cursor), built once from the application's cursor icons.
 */
public class RvCursorManager {
	/** The id of the default cursor. */
	public static final String defaultCursorKey = "";

	private final RvAppState m_appState;
	private final Map<String, RvCursor> m_cursors = new LinkedHashMap<>();

	public RvCursorManager(RvAppState appState) {
		m_appState = appState;
	}

	/** The cursor of the id, built on first use (its hot spot at the icon's centre, at its top for POINT AT). */
	public synchronized RvCursor getRvCursorById(String id) {
		String key = id != null ? id : defaultCursorKey;
		return m_cursors.computeIfAbsent(key, k -> new RvCursor(!k.isEmpty() && m_appState instanceof MySurveyAppState as ? as.cursorIcon(k) : null,
				new Point(16, "POINT AT".equals(k) ? 0 : 16), k));
	}

	/** The id of the cursor (as a canvas shows it), "" when it is none of this manager's. */
	public synchronized String getRvCursorId(Cursor cursor) {
		for (RvCursor c : m_cursors.values()) {
			if (c.cursor() == cursor) return c.id();
		}
		return defaultCursorKey;
	}
}
