package util;

import java.awt.Color;

/**
 * The default colours of the user interface.
 */
public final class Rv_DefaultColors {

	public static final Color Red = new Color(220, 50, 47);
	public static final Color Green = new Color(80, 170, 60);
	public static final Color Blue = new Color(40, 110, 200);
	public static final Color BlueLight = new Color(160, 200, 240);
	public static final Color Orange = new Color(250, 150, 30);
	public static final Color OrangeDark = new Color(210, 105, 0);
	public static final Color GrayLight = new Color(210, 210, 210);
	/** the background of a selected or edited field */
	public static final Color selectedColor = new Color(255, 225, 160);

	private Rv_DefaultColors() {
	}
}
