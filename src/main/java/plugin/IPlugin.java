package plugin;

import app.appstate.RvAppState;

import java.io.File;
import java.util.List;

import util.components.popup.IRvMenuItem;
import util.gen.VersionNumber;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * A plug-in that the PluginManager loads from a jar: it registers what it brings at init and may
 * add entries to the contextual menus.
 */
public interface IPlugin
{
	/** the ID under which the manager keeps the plug-in: its class name */
	default String getUniqueID()
	{
		return getClass().getName();
	}

	/** A plug-in runs only under an activated licence of the application. */
	default boolean checkLicence()
	{
		return RvFunctionManager.get_LicencedVersion() != LicenceVersion.UNDEFINED;
	}

	boolean init(RvAppState appState, PluginManager pluginManager);

	boolean isInitialized();

	boolean Install(File pluginDirectory);

	VersionNumber getPluginVersion();

	/** the oldest version of the application the plug-in runs with */
	VersionNumber checkMinMySurveyVersion();

	void appendContextualMenu(Object realObject, List<IRvMenuItem> list);

	void setClassLoader(ClassLoader classLoader);
}
