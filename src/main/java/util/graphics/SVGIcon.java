package util.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Icons drawn from SVG files (through Batik), at the size asked.
 */
public class SVGIcon {

	private SVGIcon() {}

	/**
	 * @return a size x size icon of the SVG file over the background colour (transparent when
	 *         null); an empty icon of that size when the file can't be drawn.
	 */
	public static ImageIcon createIconFromSVG(URL url, int size, Color backgroundColor) {
		int s = Math.max(1, size);
		BufferedImage img = RvSVGImageHelper.createImageFromSVG(url, s, s, backgroundColor, null);
		if (img == null) {
			img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		}
		return new ImageIcon(img);
	}
}
