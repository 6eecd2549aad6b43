package util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * String that will be translated when toString is called (or other reference to the string)
 * The string is determined via key (using resource bundles) and given parameters (if any) 
 * Here the parameters might or might be not Strings to be translated
 */
public class RvTranslation
{

	
	public static final String NAMESPACE_ITEMS = "RvSystem.items";

	protected static Locale s_locale = Locale.getDefault();
	private final static String BUNDLE_NAME = "PROGRAMDATA.locales.lang";

	private static Map<String, String> s_missings = new HashMap<>();
	private static ResourceBundle s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, s_locale);
	/**
	 * Functions run before the bundle. The first is the cache of missed keys, so a key missed once
	 * resolves to its marker without another log entry.
	 */
	@SuppressWarnings("unchecked")
	private static final Collection<Function<String, String>> funcs = new ArrayList<>(RvUtil.listOf(
			new Function[] { s_missings::get }));

	public static Locale getLocale()
	{
		return s_locale;
	}
	/** Denotes empty strings or strings without values */
	public static final RvTranslation EMPTY = new RvNonTranslation("");
	/** Key to translate with potential args */
	protected String m_sKey;
	/** Values */
	private Object[] m_vParams = null;
	
	/**
	 * @return Translation key
	 */
	public String getKey() 
	{
		return m_sKey;
	}
	/**
	 * @param sKey Translation key
	 */
	public void setKey(String sKey)
	{
		m_sKey = sKey;
	}
	
	/**
	 * @return Parameters to insert into this translation
	 */
	public Object[] getParams()
	{
		return m_vParams;
	}

	/**Construction with key and parameters
	 * @param sKey the key to the new RvTranslation's text
	 * @param vParams translation parameters
	 */
	public RvTranslation(String sKey, Object... vParams) 
	{
		m_sKey = sKey;
		m_vParams = vParams;
		// With neither a key nor a String first parameter, the parameters become "INVALID TEXT",
		// which toString shows when the key is null.
		if (isEmpty())
		{
			Rvlog.logger.error("Translation has no key or string param!");
			m_vParams = new Object[1];
			m_vParams[0] = "INVALID TEXT";
		}
	}
	
	/** Construction with an empty key and no parameters */
	public RvTranslation()
	{ 
		m_sKey = "";
		m_vParams = new Object[0];
	}

	/** @return If this class has a string, either as value or from key */
	public boolean hasString()
	{
		// A null key with a String first parameter renders that parameter directly, see toString.
		if ((m_sKey == null && !RvUtil.isNullOrEmpty(m_vParams) && m_vParams[0] instanceof String) || hasString(m_sKey))
			return true;
		return false;
	}

	/**Set default locale
	 * @param localemsg the locale to use
	 */
	public static void setLocale(Locale localemsg)
	{
		s_locale = localemsg;
		// The cache of missed keys is kept, so keys missed under the old locale still show their
		// marker.
		s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, localemsg);
	}

	@Override
	public String toString()
	{
		// The constructor guarantees a String first parameter for a null key; setKey(null) does
		// not.
		if (m_sKey == null)
			return (String) m_vParams[0];
		return getString(m_sKey, m_vParams);
	}
	
	/**
	 * Duplicate this translation, this will translate to a translated string with appendix
	 * @param sKeyAppend The appendix added to this text
	 * @return New translation with appended key
	 */
	public RvTranslation appendKey(String sKeyAppend)
	{
		// The new translation shares this one's parameter array.
		return new RvTranslation(m_sKey + sKeyAppend, m_vParams);
	}
	

	/** Adding a custom translation function which is run **before** the normal translation. 
	 * Careful when adding a new mapping, this might break things during runtime in very silent ways. 
	 * Only add functions when surely needed!
	 * E.g. For runtime generated translations
	 *
	 * @param f The function to translate stuff
	 */ 
	protected static void addFunction(Function<String, String> f)
	{
		funcs.add(f);
	}
	/**
	 * @param key Key of the translation
	 * @return If there is an translation for this
	 */
	public static boolean hasString(String key)
	{
		if (key == null) return false;
		// Keys are normalised before lookup: "file.save as" becomes "file.saveas".
		String trimedkey = StringUtils.stripAccents(key).replaceAll(" ", ""); 
		if (s_bundle.containsKey(trimedkey)) return true;
		for (Function<String, String> f : funcs)
		{
			String s;
			// a key recorded as missed has its marker in the cache, not a translation
			if ((s = f.apply(trimedkey)) != null && !s_missings.containsKey(trimedkey)) return true; 
		}
		return false;
	}
	/** Call to translate
	 * @param key representing the translated part (e.g. menu.file.save)
	 **/
	protected static String getString(String key)
	{
		if (key == null)
		{
			Rvlog.logger.error("Null translation key!");
			return "NULL";
		}
		String trimedkey = StringUtils.stripAccents(key).replaceAll(" ", "");
		try {
			for (Function<String, String> f : funcs)
			{
				String s;
				if ((s = f.apply(trimedkey)) != null) return s;
			}
			return s_bundle.getString(trimedkey);
		} catch (MissingResourceException e) {

			Throwable t = new Throwable();
			StackTraceElement[] se = t.getStackTrace();

			// se[1] is the direct caller; when reached through getString(key, params), it is that
			// overload. Only the part from "(" on, the source location, is kept.
			String str = se[1].toString(); // The caller of this method
			if (str.indexOf("(") > -1)
				str = str.substring(str.indexOf("("), str.length());
			if (Rvlog.logger != null)
				Rvlog.logger.log(Rvlog.FLASH, " In " + str + ": no translation for \'" + key + "\'");
			else
				System.err.println( " In " + str + ": no translation for \'" + key + "\'");
		}  
		catch (Exception e) {
			System.err.println(" No translation for \'" + key + "\'");
		}
		// Every failure path ends here and returns the key wrapped in '!'.
		s_missings.put(key, '!' + key + '!');
		return '!' + key + '!';		
	}
	
	/**
	 * Call to translate, inserting parameters
	 *
	 * @param sKey Key to be translated
	 * @param params Parameters for Formatting
	 * @return Translated text
	 */	
	public static String getString(String sKey, Object... params)	
	{
		String pattern = getString(sKey);
		if (RvUtil.isNullOrEmpty(params)) return pattern;
			
		// Apostrophes are doubled so MessageFormat prints them literally. Bundle texts therefore
		// cannot use quoting to escape braces.
		MessageFormat mf = new MessageFormat(pattern.replace("'", "''"));	
		StringBuilder res = new StringBuilder(mf.format(params));
		// Parameters beyond the format elements are appended with spaces: "Saved {0}" with ("a",
		// "b") gives "Saved a b".
		for(int i = mf.getFormats().length; i < params.length; i++)
		{
			res.append(" " + params[i]);
		}
		return res.toString();
	}
	/**
	 * @return If this object has no key and no string param
	 */
	public boolean isEmpty()
	{
		if (RvUtil.isNullOrEmpty(m_sKey) && !hasStringParam()) return true;
		return false;
	}
	/**
	 * @return If first param is a string
	 */
	public boolean hasStringParam()
	{
		if (!RvUtil.isNullOrEmpty(m_vParams) && m_vParams[0] instanceof String ) return true;
		return false;
	}
	
	/**
	 * @return Translation of this key with ".tooltip" appended
	 */
	@NotNull public RvTranslation getTooltip()
	{
		return appendKey(".tooltip");
	}
	
	/**
	 * @return Tooltip translation of the given translation, or null if it is empty
	 */
	@Nullable public static RvTranslation getTooltipKey(@Nullable RvTranslation tr)
	{
		if (RvUtil.isNullOrEmpty(tr)) return null;
		return tr.getTooltip();
	}
}
