package util.resource;

import app.appstate.RvAppState;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import rv3D.Nullable;

import util.RvDebug;
import util.RvUtilFile;
import util.logging.Rvlog;

public class Rv_Resourceloader
{
	private final static String                  PROGRAMDATA_DIR           = "PROGRAMDATA/";
	private static String                        s_pathResDir              = PROGRAMDATA_DIR + "RESOURCES/";
	private final static String                  mySurveyIconPath          = "icons/logo32x32.png";
	private final static String                  mySurveyManagerIconPath   = "icons/logo_manager32.png";
	private final static String                  mySurveyUndefinedIconPath = "icons/MySurveyTool.png";
	private final static String                  MYSURVEYLOGO              = "icons/logo_mysurvey.png";
	private final static String                  MYSURVEYLOGOSMALL         = "icons/logo_mysurvey_small.png";
	private final static String                  MYSURVEYMANAGERLOGO       = "icons/logo_mysurvey-manager.png";
	private final static String                  MYSURVEYMANAGERLOGOSMALL  = "icons/logo_mysurvey-manager_small.png";
	private static final String                  DEFAULT_IMAGE             = "question.png";

	/**
	 * Returns Path to resources directory
	 *
	 * @return String with resource directory
	 */
	public static String getPathResDir()
	{
		return Rv_Resourceloader.s_pathResDir;
	}

	/**
	 * Sets resource directory, relative to the class loader's resource root.
	 *
	 * @param sPathUnixDelim directory of resources
	 */
	public static void setresourceDir(final String sPathUnixDelim)
	{
		// The value is prefixed verbatim to every relative path, so it needs a trailing slash:
		// "res/" + "icons/a.png".
		Rv_Resourceloader.s_pathResDir = sPathUnixDelim;
	}

	/**
	 * Returns URL of main surveytool icon resource, depending on the application mode
	 *
	 * @return URL of the icon resource
	 */
	public static URL getmySurveyIconPath()
	{
		RvAppState appstate = RvAppState.getCurrent();

		// Without a current app state the mode is unknown, so a separate undefined icon is used.
		if (appstate == null)
			return getResource(mySurveyUndefinedIconPath);

		if (appstate.getEditorMode())
			return getResource(mySurveyManagerIconPath);
		else
			return getResource(mySurveyIconPath);
	}

	/**
	 * Returns main surveytool icon
	 *
	 * @return Icon
	 */
	public static Icon getmySurveyIcon()
	{
		return new ImageIcon(getmySurveyIconPath());
	}

	/**
	 * Returns URL of main surveytool logo resource, depending on the application mode
	 *
	 * @return URL of the logo resource
	 */
	public static URL getmySurveyLogoPath(final boolean issmall)
	{
		RvAppState appstate = RvAppState.getCurrent();
		// Without an app state, the non-manager logo is used.
		if (appstate == null || !appstate.getEditorMode())
			return issmall ? getResource(MYSURVEYLOGOSMALL) : getResource(MYSURVEYLOGO);
		else
			return issmall ? getResource(MYSURVEYMANAGERLOGOSMALL) : getResource(MYSURVEYMANAGERLOGO);
	}

	/**
	 * Returns main surveytool logo icon
	 *
	 * @return Icon
	 */
	public static Icon getmySurveyLogoIcon(final boolean issmall)
	{
		return new ImageIcon(getmySurveyLogoPath(issmall));
	}

	/**
	 * Returns URL of key image resource
	 *
	 * @return URL of the key image resource
	 */
	public static URL getKeyIconPath()
	{
		return getResource("icons/key-icon_large.png");
	}

	/**
	 * Returns key icon
	 *
	 * @return Icon
	 */
	public static Icon getKeyIcon()
	{
		return new ImageIcon(getKeyIconPath());
	}

	/**
	 * Returns path of undefined image resource
	 *
	 * @return String with path relative to the resource directory
	 */
	public final static String getUndefinedIcon()
	{
		return DEFAULT_IMAGE;
	}

	/**
	 * Returns Class for getResource()
	 *
	 * @return Class
	 */
	public static Class<Rv_Resourceloader> getClassStatic()
	{
		return Rv_Resourceloader.class;
	}

	/**
	 * Returns URL of a resource below the resource directory
	 *
	 * @param dirUnixDelim
	 * @param pathUnixDelim
	 * @return URL of the resource
	 */
	public static URL getResource(final String dirUnixDelim, final String pathUnixDelim)
	{
		return getResource(dirUnixDelim + pathUnixDelim);
	}

	/**
	 * Returns URL of a resource path relative to the class loader's resource root
	 *
	 * @param pathUnixDelims
	 * @return URL of the resource, or null
	 */
	public static @Nullable URL getResourceFull(String pathUnixDelims)
	{
		if (pathUnixDelims == null)
			return null;

		if (RvDebug.isDevelopmentEnvironment() && pathUnixDelims.contains("//"))
			Rvlog.logger.error("Resource path contains Windows delimiters: " + pathUnixDelims);

		// Class-loader resource names take no leading slash, so "/icons/a.png" and "icons/a.png"
		// resolve alike.
		if (pathUnixDelims.startsWith("/"))
			pathUnixDelims = pathUnixDelims.substring(1);

		return getClassStatic().getClassLoader().getResource(pathUnixDelims);
	}

	/**
	 * Returns URL of a resource path relative to the resource directory
	 *
	 * @param pathUnixDelims
	 * @return URL of the resource, or null
	 */
	public static @Nullable URL getResource(final String pathUnixDelims)
	{
		if (pathUnixDelims == null)
			return null;

		// A path that already starts with the resource directory, as the planning panels' icon
		// paths "PROGRAMDATA/RESOURCES/icons/", is taken as it is.
		if (pathUnixDelims.startsWith(s_pathResDir))
			return getResourceFull(pathUnixDelims);

		// With the default directory, "icons/logo32x32.png" becomes
		// "PROGRAMDATA/RESOURCES/icons/logo32x32.png".
		return getResourceFull(s_pathResDir + pathUnixDelims);
	}

	/**
	 * Returns URL of a resource path relative to the resource directory
	 *
	 * @param pathData
	 * @return URL of the resource, or null
	 */
	public static @Nullable URL getResource(final Path pathData)
	{
		// The path's delimiters are converted to '/' first, as resource names require.
		return getResource(RvUtilFile.convertDelimsUnix(pathData));
	}

	/**
	 * Returns URL of a resource path relative to the class loader's resource root
	 *
	 * @param pathFull
	 * @return URL of the resource, or null
	 */
	public static @Nullable URL getResourceFull(final Path pathFull)
	{
		return getResourceFull(RvUtilFile.convertDelimsUnix(pathFull));
	}

	/**
	 * Returns URL of a resource path, logging errors
	 *
	 * @param pathUnixDelims
	 * @return URL of the resource or of the default image
	 */
	@Deprecated
	public static URL getResourceLegacy(final String pathUnixDelims)
	{
		return getResourceLegacy(pathUnixDelims, true);
	}

	/**
	 * Returns URL of a resource path; falls back to a file path and then to the default image
	 *
	 * @param pathUnixDelims
	 * @param islogError
	 * @return URL of the resource or of the default image
	 */
	@Deprecated
	public static URL getResourceLegacy(final String pathUnixDelims, final boolean islogError)
	{
		URL u = getResource(pathUnixDelims);

		// A class-loader hit is still checked, since a case-insensitive file system can match a
		// name whose case differs.
		if (u != null)
			// returns correct resource
			u = getFileRes(s_pathResDir, pathUnixDelims, u, islogError);
		else
		{
			// nothing has worked and generates URL from supplied filepath
			try
			{
				if (pathUnixDelims != null)
					// generates URL from supplied full filepath
					u = new File(pathUnixDelims).toURI().toURL();
			}
			catch (final MalformedURLException iE)
			{
				Rvlog.logger.debug(Rvlog.toString(iE));
			}

			if (u == null)
			{
				// returns standard resource instead
				u = getDefaultImageRes();

				if (islogError)
				{
					if (pathUnixDelims != null)
						Rvlog.logger.error("Resource not found (3) : " + s_pathResDir + pathUnixDelims);
					else
						Rvlog.logger.error("getRessource can't load null as a resource from : " + s_pathResDir);
				}

				// Every frame of the current stack is logged, trimmed to its "(File.java:line)"
				// part; stderr is used when no logger exists.
				final StackTraceElement[] se = Thread.currentThread().getStackTrace();

				for (int i = 0; i < se.length; i++)
				{
					String str = se[i].toString();
					if (str.indexOf("(") > -1)
						str = str.substring(str.indexOf("("), str.length());

					if (Rvlog.logger != null)
						Rvlog.logger.log(Rvlog.FLASH, " Resource load error from " + str);
					else
					{
						System.err.println(" Resource load error from " + str);
					}
				}
			}
			else if ("file".equals(u.getProtocol()))
				u = getFileRes(s_pathResDir, pathUnixDelims, u, true);
		}

		return u;
	}

	/**
	 * Checks the case of a file resource and returns the default image on mismatch or error
	 *
	 * @param pathResDir
	 * @param pathUnixDelim
	 * @param u
	 * @param islogError
	 * @return URL of the resource or of the default image
	 */
	@Deprecated
	private static URL getFileRes(final String pathResDir, final String pathUnixDelim, URL u, final boolean islogError)
	{

		// Case sensitivity check for "file"
		// return default image if case sensitivity is compromised
		try
		{
			// A name that differs from the canonical one, e.g. requested Logo.png but stored
			// logo.png, is treated as a case mismatch and replaced by the default icon.
			final File lF = new File(u.getFile());
			final File lF1 = new File(u.getFile()).getCanonicalFile();

			if (!lF.getName().equals(lF1.getName()))
			{
				if (islogError)
					Rvlog.logger.error("Case-sensitive error on resource : searched: " + pathResDir + pathUnixDelim + " / found:" + lF1.getName());

				// The default icon is looked up on the class loader directly, with the resource
				// directory prefix added here.
				u = getClassStatic().getClassLoader().getResource(pathResDir + getUndefinedIcon());
			}
		}
		catch (final IOException iE)
		{
			if (islogError)
				Rvlog.logger.error("Resource not found (1): " + pathResDir + pathUnixDelim + " : " + iE.getMessage());

			// Failure to resolve the canonical file also yields the default icon.
			u = getClassStatic().getClassLoader().getResource(pathResDir + getUndefinedIcon());
		}

		return u;
	}

	/**
	 * Creates default image resource URL<br>
	 *
	 * @return default image resource URL
	 */
	public static URL getDefaultImageRes()
	{
		// Null when the default image is missing below the current resource directory.
		return getClassStatic().getClassLoader().getResource(s_pathResDir + Rv_Resourceloader.getUndefinedIcon());
	}

	/**
	 * Resource handling. Implements default image on error resource<br>
	 * Creates URL from a file path<br>
	 *
	 * @param resourceName
	 * @return URL
	 */
	@Deprecated
	public static URL getResourceFromFolder(final String resourceName)
	{
		URL u = null;

		try
		{
			if (resourceName != null)
				// generates URL from supplied full filepath
				u = new File(resourceName).toURI().toURL();
		}
		catch (final MalformedURLException iE)
		{
			Rvlog.logger.debug(Rvlog.toString(iE));
		}

		if (u != null)
		{
			// handle resources if resource was fetched as a FILE
			if ("file".equals(u.getProtocol()))
			{
				// Case sensitivity check for "file"
				// return default image if case sensitivity is compromised
				try
				{
					final File lF = new File(u.getFile());
					final File lF1 = new File(u.getFile()).getCanonicalFile();
					if (!lF.getName().equals(lF1.getName()))
					{
						Rvlog.logger.error("Case-sensitive error on resource : searched: " + resourceName + " / found:" + lF1.getName());

						u = getResource(getUndefinedIcon());
					}
				}
				catch (final IOException iE)
				{
					Rvlog.logger.error("Resource not found (4): " + resourceName + " / " + iE.getMessage());

					u = getResource(getUndefinedIcon());
				}
			}
		}
		else
		{
			// A null name falls back to the default icon without an error log.
			u = getResource(getUndefinedIcon());

			if (resourceName != null)
				Rvlog.logger.error("Resource not found (5): " + s_pathResDir + resourceName);
		}

		return u;
	}

}
