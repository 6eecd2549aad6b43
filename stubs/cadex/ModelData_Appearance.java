/*
 * Stand-in for the CAD exchange SDK (no registry serves it): an appearance, holding an optional
 * colour and an optional texture set.
 */
package cadex;

public class ModelData_Appearance {
	private final Base_UTF16String m_name = new Base_UTF16String("");
	private ModelData_Color m_color;
	private ModelData_TextureSet m_textureSet;

	public Base_UTF16String Name() {
		return m_name;
	}

	public void Set(ModelData_Color theColor) {
		m_color = theColor;
	}

	/** Copies the held colour into theColor; false when the appearance has none. */
	public boolean ToColor(ModelData_Color theColor) {
		if (m_color == null) {
			return false;
		}
		theColor.Set(m_color);
		return true;
	}

	/** The texture set, null when the appearance has none. */
	public ModelData_TextureSet TextureSet() {
		return m_textureSet;
	}

	/** Takes in what the other appearance holds: its colour and texture set replace these. */
	public void CopyAndCombineWith(ModelData_Appearance theOther) {
		if (theOther.m_color != null) {
			m_color = theOther.m_color;
		}
		if (theOther.m_textureSet != null) {
			m_textureSet = theOther.m_textureSet;
		}
	}
}
