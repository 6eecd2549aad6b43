package util.graphics;

import java.awt.Color;
import java.util.List;

import javafx.util.Pair;

import tuples.Vector3;
import tuples.Vectors.Vector3f;

/**
 * Conversions between the forms of the colours: packed ARGB ints, components, text, and between
 * the transparency of the items (0 opaque, 1 invisible) and the alpha of their colours.
 */
public class RvColorHelper {

	/** Transparencies below this are drawn opaque. */
	private static final float OPAQUE_TRANSPARENCY_MAX = 1.f / 255.f;

	/** The packed ARGB int of the components (0-255 each). */
	public static int colorToRGB(int alpha, int red, int green, int blue) {
		return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	public static int getRed(int argb) {
		return (argb >> 16) & 0xFF;
	}

	public static int getGreen(int argb) {
		return (argb >> 8) & 0xFF;
	}

	public static int getBlue(int argb) {
		return argb & 0xFF;
	}

	/** The red, green, blue and alpha components of a packed ARGB int (as Color.getRGB gives). */
	public static int[] intToRGBA(int argb) {
		return new int[] { getRed(argb), getGreen(argb), getBlue(argb), (argb >>> 24) & 0xFF };
	}

	/** "r g b", as the locator files write and read a colour. */
	public static String rgbToString(Color color) {
		if (color == null) return "";
		return color.getRed() + " " + color.getGreen() + " " + color.getBlue();
	}

	/** The colour of a hexadecimal text: RRGGBB or RRGGBBAA, with or without a leading # or 0x; null when unreadable. */
	public static Color hexToColor(String hex) {
		if (hex == null) return null;
		String s = hex.trim();
		if (s.startsWith("#")) s = s.substring(1);
		else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
		try {
			if (s.length() == 6) {
				return new Color(Integer.parseInt(s, 16));
			}
			if (s.length() == 8) {
				long v = Long.parseLong(s, 16);
				return new Color((int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF);
			}
		} catch (NumberFormatException e) {
			// unreadable: null below
		}
		return null;
	}

	/** The alpha (0-255) of a transparency (0 opaque, 1 invisible). */
	public static int transparencyToOpacity(float transparency) {
		float t = Math.max(0.f, Math.min(1.f, transparency));
		return Math.round((1.f - t) * 255.f);
	}

	/** The transparency (0 opaque, 1 invisible) of an alpha (0-255). */
	public static float opacityToTransparency(int alpha) {
		int a = Math.max(0, Math.min(255, alpha));
		return 1.f - a / 255.f;
	}

	/** True when the transparency is too small to show: the item is drawn opaque. */
	public static boolean isOpaqueConsistency(float transparency) {
		return transparency < OPAQUE_TRANSPARENCY_MAX;
	}

	/**
	 * The colour lit by directional lights (direction and intensity): the colour times the sum
	 * of the lights' intensities by the cosine between the normal and the opposite of their
	 * direction (Lambert), clamped to [0, 1]. Without a normal the colour stays as it is.
	 */
	public static Color getGouraudShadedColor(int argb, Vector3f normal, List<Pair<Vector3, Double>> lights) {
		Color col = new Color(argb, true);
		if (normal == null || lights == null) return col;
		Vector3f n = new Vector3f(normal);
		if (n.lengthSquared() == 0) return col;
		n.normalize();
		double factor = 0;
		for (Pair<Vector3, Double> light : lights) {
			Vector3 dir = light.getKey();
			double len = Math.sqrt(dir.xd() * dir.xd() + dir.yd() * dir.yd() + dir.zd() * dir.zd());
			if (len == 0) continue;
			double cos = -(n.x * dir.xd() + n.y * dir.yd() + n.z * dir.zd()) / len;
			factor += Math.max(0, cos) * light.getValue();
		}
		factor = Math.min(1., factor);
		return new Color((int) Math.round(col.getRed() * factor), (int) Math.round(col.getGreen() * factor), (int) Math.round(col.getBlue() * factor), col.getAlpha());
	}
}
