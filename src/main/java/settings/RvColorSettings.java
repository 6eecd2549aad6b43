/*
 * Maps integer indexes to named colors loaded from a key/value config file. The parsed map holds a
 * SEPARATOR count, an optional VERSION, integer keys naming the color for each index, and name
 * keys giving a color value. getColor(int) wraps the index over the index list, matches the name
 * case-insensitively against the named colors, and falls back to DEFAULTCOLOR. The no-argument
 * constructor gives one index mapped to the single default pair.
 */
package settings;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import rv3D.NotNull;

import util.Rv_DefaultColors;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

/**
 * Contient les couleurs associees a chaque index et leurs valeurs.
 */
public class RvColorSettings {
	public static Color DEFAULTCOLOR = Rv_DefaultColors.Orange;
	
	//Default values
	private static ColorPair DEFAULT_COLOR_PAIR = new ColorPair("DEFAULT", DEFAULTCOLOR);
	/**
	 * This one array is shared by every default-constructed instance.
	 */
	private static ColorPair[] DEFAULT_COLOR_ARRAY = new ColorPair[] { DEFAULT_COLOR_PAIR };
	private ColorPair[] m_colorsReference;
	@NotNull
	private final List<String> m_colorIndexArraylist;
	private int m_version;
	
	private int m_nbColors;
	private int m_nbIndexes;

	public RvColorSettings() {
		m_nbColors = 1;
		m_nbIndexes = 1;
		m_colorsReference = DEFAULT_COLOR_ARRAY;
		m_colorIndexArraylist = new ArrayList<String>();
		m_colorIndexArraylist.add(RvColorSettings.DEFAULT_COLOR_PAIR.getName());
	}
	
	public RvColorSettings(String pathToFile) {
		m_colorIndexArraylist = new ArrayList<String>();
		try {
			
			Map<String, String> parseResult = RvUtilParsing.parseFile(pathToFile);
			
			// SEPARATOR must be present and numeric. Otherwise parseInt throws, and only
			// FileNotFoundException is caught.
			int separatorIndex = Integer.parseInt(parseResult.get("SEPARATOR"));
			parseResult.remove("SEPARATOR");
			m_version = 1;
			if (parseResult.containsKey("VERSION")) {
				// The version is truncated, so "2.7" gives 2; it is 1 when VERSION is absent.
				m_version = (int)Float.parseFloat(parseResult.get("VERSION"));
				parseResult.remove("VERSION");
			}
			
			// With 5 entries left and SEPARATOR 3, nbItems is 6, which gives 3 colors and 3
			// indexes.
			int nbItems = parseResult.size() + 1;
			
			m_nbColors = nbItems - separatorIndex;
			m_nbIndexes = nbItems - m_nbColors;
			// Returning here leaves m_colorsReference null and the index list empty. getColor(int)
			// then answers DEFAULTCOLOR, and getColor(String) answers null.
			if (m_nbIndexes < 0 || m_nbColors < 0) {
				Rvlog.logger.error("Color.conf file is in a wrong format");
				return;
			}
			assert (m_nbColors + m_nbIndexes == nbItems);
			m_colorsReference = new ColorPair[m_nbColors];
			m_colorIndexArraylist.clear();

			int i = 0;
			for (Map.Entry<String, String> e : parseResult.entrySet()) {
				
				if(RvUtilFrom.isInteger(e.getKey())) {
					// Fill arrayList to make sure the value be at the correct index
					int index = Integer.parseInt(e.getKey());
					// Map order is arbitrary, so a lower index may arrive after a higher one and
					// replace its null placeholder.
					if (index < m_colorIndexArraylist.size()) {
						m_colorIndexArraylist.set(index, e.getValue());
					} else {
						// Pads with nulls so the value lands at its own position; index 3 on an
						// empty list adds nulls at 0 to 2.
						for(int filler = m_colorIndexArraylist.size(); filler< index; filler++){ 
							m_colorIndexArraylist.add(null);
						}
						m_colorIndexArraylist.add(index, e.getValue());
					}
				}
				else {
					// i is incremented before storing, so with 3 colors the names fill slots 1, 2,
					// then 0. Any further names overwrite earlier slots.
					i++;
					String name = e.getKey().toString();

					Color color = RvUtilParsing.parseColor(e.getValue().toString());
					
					m_colorsReference[i % m_nbColors] = new ColorPair(name, color);
				}
			}

		} catch (FileNotFoundException e1) {
			if (Rvlog.logger != null) {
				Rvlog.logger.error(e1.toString());
			}
		}

	}
	public int getVersion() {
		return m_version;
	}
	public String getColorName(int i) {
		// An index at or past the list size throws from get, and a null entry reads as
		// "DEFAULTCOLOR".
		return ((m_colorIndexArraylist != null && m_colorIndexArraylist.get(i) != null) ? m_colorIndexArraylist.get(i) : "DEFAULTCOLOR");
	}
	public Color getColor(int i) {
		if (m_colorIndexArraylist.isEmpty())
			return DEFAULTCOLOR;
		// With 4 indexes, i = 6 resolves to index 2.
		int index = i % m_colorIndexArraylist.size();
		// A null entry is looked up under the name "DEFAULTCOLOR", which matches only a pair with
		// that name.
		String colorName = (m_colorIndexArraylist.get(index)!=null) ? m_colorIndexArraylist.get(index).toUpperCase() : "DEFAULTCOLOR";
		for (int j=0; j<m_colorsReference.length; ++j) {
			if (colorName.equals(m_colorsReference[j].getName().toUpperCase())) {
				return m_colorsReference[j].getColor();
			}
		}
		return DEFAULTCOLOR;
	}
	
	/**
	 * Matching ignores case. An unknown name is logged and gives DEFAULTCOLOR.
	 */
	public Color getColor(String name) {
		if (m_colorsReference == null)
			return null;
		for (int i = 0; i < m_colorsReference.length; i++) {
			if (m_colorsReference[i].getName().toUpperCase().equals(name.toUpperCase())) {
				return m_colorsReference[i].getValue();
			}
		}
		Rvlog.logger.error("La couleur " + name + " n'existe pas.");
		return DEFAULTCOLOR;
	}

	public static boolean isDefaultColor(int r, int g, int b, int a) {
		if (r == DEFAULTCOLOR.getRed() && g == DEFAULTCOLOR.getGreen() && b == DEFAULTCOLOR.getBlue() && a == DEFAULTCOLOR.getAlpha()) {
			return true;
		}
		return false;
	}

	/**
	 * A null color counts as the default.
	 */
	public static boolean isDefaultColor(Color col) {
		if (col == null)
			return true;
		return isDefaultColor(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
	}
	public int getNumberOfColors() {
		return m_nbColors;
	}
	public int getNumberOfDefinedIndexes() {
		return m_nbIndexes;
	}
	/**
	 * Uses the javafx Pair with the color name as key and the Color as value.
	 */
	public static class ColorPair extends Pair<String, Color> {
		public ColorPair(String name, Color color) {
			super(name, color);
		}		
		public String getName() {
			return this.getKey();
		}
		public Color getColor() {
			return this.getValue();
		}
	}
}
