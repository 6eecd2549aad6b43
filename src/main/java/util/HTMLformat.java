package util;

import java.awt.Color;

/**
 * Small helpers to write the html texts of the Swing components.
 */
public final class HTMLformat {

	private HTMLformat() {
	}

	/** @return the text as html (so that a label renders its tags and wraps its lines), unchanged when it already is */
	public static String wrap(String text) {
		if (text == null || text.regionMatches(true, 0, "<html>", 0, 6)) {
			return text;
		}
		return "<html>" + text + "</html>";
	}

	/** @return the colour as written in html: "#rrggbb" */
	public static String getRGBHexaFromColor(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
