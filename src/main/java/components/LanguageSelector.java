package components;

import java.util.Locale;

import javax.swing.JComboBox;

/**
 * Combo box of the languages the program is translated into. Each item is a String array: the
 * language's own name, then its flag icon file (as {@link LanguageItemRenderer} reads it). The
 * selection is read and set by ISO 639 language code ("en", "fr"...).
 */
public class LanguageSelector extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	/** Codes of the available languages; English first, the fallback for any other code. */
	private static final String[] s_languageCodes = { "en", "fr", "de", "it" };

	public LanguageSelector() {
		for (String code : s_languageCodes) {
			Locale locale = new Locale(code);
			String name = locale.getDisplayLanguage(locale);
			name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
			addItem(new String[] { name, "icons/flags/" + code + ".png" });
		}
		setRenderer(new LanguageItemRenderer());
	}

	/**
	 * Selects the language of the given code; a code that is not available selects English.
	 */
	public void setSelectedLanguage(String languageCode) {
		int index = 0;
		for (int i = 0; i < s_languageCodes.length; i++) {
			if (s_languageCodes[i].equalsIgnoreCase(languageCode)) {
				index = i;
			}
		}
		setSelectedIndex(index);
	}

	/** @return the code of the selected language, English when nothing is selected */
	public String getSelectedLanguage() {
		int index = getSelectedIndex();
		return s_languageCodes[index < 0 ? 0 : index];
	}
}
