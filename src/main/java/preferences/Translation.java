/*
 * Loads a locale resource bundle and serves translated strings from it, registering its lookup
 * with the base translation class.
 */
package preferences;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class Translation extends RvTranslation{
	private static final String BUNDLE_NAME = "PROGRAMDATA.locales.lang";
	private static ResourceBundle s_bundle;
	
	public static void init() {
		// If the bundle is missing, s_bundle stays null and each lookup here returns null.
		try{s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, s_locale);
		addFunction(Translation::internalGet);
		}catch(MissingResourceException e){
			Rvlog.logger.error("can't init Translations :"+e.getMessage());
		}
	}
	
	public static void setLocalemsg(Locale locale) {
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
		setLocale(locale);
		// Unlike in init(), a missing bundle here is not caught.
		s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
	private static String internalGet(String propertyKey) {
		if(s_bundle == null)
			return null;
		try {
			return s_bundle.getString(propertyKey);
		}
		catch (MissingResourceException e) {
			return null ;
		}
	}

	@Deprecated
	public static String getString(String key) {
		if(s_bundle == null)
			return null;
		try {
			return s_bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, so "title" gives "!title!".
			return '!' + RvUtil.defaultIfNull(key, "") + '!';
		}
	}
}
