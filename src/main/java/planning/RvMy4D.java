/*
 * Holds the 4D module's settings in static state: the configuration handed to set, the
 * browser-table settings taken from it for nine browser types, and a cache of images loaded from
 * resource paths named by configuration keys. The per-browser accessors read s_browserTables at
 * the moment they are called, so they reflect whatever set last built, and before any call to set
 * they read a manager made by the no-argument constructor. The structure accessors fall back to a
 * single name column when the configuration describes none, and the title-renderer accessors
 * return a new list each time.
 */
package planning;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import util.browser.RvTabbedPane;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

/**
 * Settings of the 4D module, read from its configuration file: the table of each browser of the
 * module (columns, renderers, row height, sorting) and its images. A browser whose table the
 * configuration does not describe shows the name of its rows.
 */
public class RvMy4D
{
	/** the configuration of the module */
	public static RvConfigurationManager paramManager = new RvConfigurationManager();

	/**
	 * Table settings for every browser type below, rebuilt from scratch by set. All accessors read
	 * this field, so it must always follow the current paramManager.
	 */
	private static RvConfigurationManager s_browserTables = new RvConfigurationManager();
	/**
	 * Images by configuration key, filled lazily by getBufferedImage. set clears it because the
	 * same key can name a different path in a new configuration.
	 */
	private static final HashMap<String, BufferedImage> s_images = new HashMap<>();

	/**
	 * Keys under which each browser's table is described in the configuration. set reads all nine,
	 * and each accessor group below uses exactly one.
	 */
	private static final String COACTIVITY = "planningCoActivity";
	private static final String MOVE_CONFLICT = "planningMoveConflict";
	private static final String INCONSISTENCY = "planningInconsistency";
	private static final String VOLUME = "planningVolume";
	private static final String SCENARIO = "planningScenario";
	private static final String TASK = "planningTask";
	private static final String KINEMATIC = "planningKinematic";
	private static final String ANIMATED_OBJECT = "planningAnimatedObject";
	private static final String REMOTE_CONTROL_OBJECT = "planningRemoteControlObject";
	/**
	 * Fallback structure: one column headed Nom, filled through getAttributeString#getName. It is
	 * used for any type whose structure the configuration leaves undescribed.
	 */
	private static final String[] DEFAULT_TABLE_STRUCTURE = { "header: Nom, field: getAttributeString#getName" };

	/** Takes the configuration of the module and the browser tables it describes. */
	public static void set(RvConfigurationManager configuration)
	{
		// paramManager is replaced first, so that after the cache is cleared every image lookup
		// resolves its key against the new configuration.
		paramManager = configuration;
		// Starting from a fresh manager keeps settings from an earlier configuration out. Each
		// setBrowserTableManager call receives the manager returned by the previous call, and its
		// own result replaces the field.
		s_browserTables = new RvConfigurationManager();
		for (String type : new String[] { COACTIVITY, MOVE_CONFLICT, INCONSISTENCY, VOLUME, SCENARIO, TASK, KINEMATIC, ANIMATED_OBJECT, REMOTE_CONTROL_OBJECT })
			s_browserTables = RvTabbedPane.setBrowserTableManager(configuration, s_browserTables, type);
		s_images.clear();
	}

	/** The image of the configuration key (a resource path), null when it cannot be read. */
	public static BufferedImage getBufferedImage(String key)
	{
		// Null and empty keys return null at once and never reach the cache or the configuration.
		if (key == null || key.isEmpty())
			return null;
		// computeIfAbsent records nothing when the loader returns null. A key whose image cannot
		// be read is therefore looked up and read again on every call, while a successful read is
		// loaded only once.
		return s_images.computeIfAbsent(key, k -> {
			// The configuration value is used as a resource path only when it is a String. Any
			// other value gives a null URL and therefore a null image.
			Object path = paramManager.getConfigurationItem(k);
			URL url = path instanceof String ? Rv_Resourceloader.getResource((String) path) : null;
			try
			{
				// ImageIO.read returns null for data that no installed reader accepts, and such a
				// null result is not cached either.
				return url != null ? ImageIO.read(url) : null;
			}
			catch (Exception e)
			{
				// Read errors are logged at debug level only and turned into null, so callers must
				// handle a missing image.
				Rvlog.logger.debug(Rvlog.toString(e));
				return null;
			}
		});
	}

	/**
	 * Returns the configured column structure for one type, or DEFAULT_TABLE_STRUCTURE when
	 * browserTableStructure returns null. The same default array instance is returned for every
	 * unconfigured type.
	 */
	private static String[] tableStructure(String type)
	{
		String[] structure = RvTabbedPane.browserTableStructure(s_browserTables, type);
		return structure != null ? structure : DEFAULT_TABLE_STRUCTURE;
	}

	/**
	 * Copies the configured renderer list into a new ArrayList: callers get their own list, but
	 * its RvConfigurationManager elements are the same objects. A null list passes through as
	 * null.
	 */
	private static ArrayList<RvConfigurationManager> titleRenderer(String type)
	{
		List<RvConfigurationManager> renderer = RvTabbedPane.browserTableTitleRenderer(s_browserTables, type);
		return renderer != null ? new ArrayList<>(renderer) : null;
	}

	/**
	 * Coactivity is one of three groups that have all six accessors; the others are scenario and
	 * animatedObject. Each group differs only in the type key it passes to RvTabbedPane.
	 */
	public static String[] coactivityBrowserTableStructure() { return tableStructure(COACTIVITY); }
	/**
	 * The sortable flag and the row height come straight from RvTabbedPane, with no fallback here,
	 * unlike the structure.
	 */
	public static boolean coactivityBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, COACTIVITY); }
	public static int coactivityBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, COACTIVITY); }
	public static String coactivityBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, COACTIVITY); }
	public static ArrayList<RvConfigurationManager> coactivityBrowserTableTitleRenderer() { return titleRenderer(COACTIVITY); }
	public static RvConfigurationManager coactivityBrowserTableRendererManager() { return RvTabbedPane.browserTableRendererManager(s_browserTables, COACTIVITY); }

	/**
	 * The move-conflict group has no renderer-manager accessor.
	 */
	public static String[] moveConflictBrowserTableStructure() { return tableStructure(MOVE_CONFLICT); }
	public static boolean moveConflictBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, MOVE_CONFLICT); }
	public static int moveConflictBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, MOVE_CONFLICT); }
	public static String moveConflictBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, MOVE_CONFLICT); }
	public static ArrayList<RvConfigurationManager> moveConflictBrowserTableTitleRenderer() { return titleRenderer(MOVE_CONFLICT); }

	/**
	 * The inconsistency group has neither a title-renderer nor a renderer-manager accessor.
	 */
	public static String[] inconsistencyBrowserTableStructure() { return tableStructure(INCONSISTENCY); }
	public static boolean inconsistencyBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, INCONSISTENCY); }
	public static int inconsistencyBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, INCONSISTENCY); }
	public static String inconsistencyBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, INCONSISTENCY); }

	public static String[] volumeBrowserTableStructure() { return tableStructure(VOLUME); }
	public static boolean volumeBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, VOLUME); }
	public static int volumeBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, VOLUME); }
	public static String volumeBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, VOLUME); }
	public static ArrayList<RvConfigurationManager> volumeBrowserTableTitleRenderer() { return titleRenderer(VOLUME); }

	/**
	 * The scenario group's renderer manager is reached through
	 * scenarioObjectBrowserTableRendererManager, but it reads the same SCENARIO settings as the
	 * rest of this group.
	 */
	public static String[] scenarioBrowserTableStructure() { return tableStructure(SCENARIO); }
	public static boolean scenarioBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, SCENARIO); }
	public static int scenarioBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, SCENARIO); }
	public static String scenarioBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, SCENARIO); }
	public static ArrayList<RvConfigurationManager> scenarioBrowserTableTitleRenderer() { return titleRenderer(SCENARIO); }
	public static RvConfigurationManager scenarioObjectBrowserTableRendererManager() { return RvTabbedPane.browserTableRendererManager(s_browserTables, SCENARIO); }

	public static String[] taskBrowserTableStructure() { return tableStructure(TASK); }
	public static boolean taskBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, TASK); }
	public static int taskBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, TASK); }
	public static String taskBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, TASK); }
	public static ArrayList<RvConfigurationManager> taskBrowserTableTitleRenderer() { return titleRenderer(TASK); }

	public static String[] kinematicBrowserTableStructure() { return tableStructure(KINEMATIC); }
	public static boolean kinematicBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, KINEMATIC); }
	public static int kinematicBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, KINEMATIC); }
	public static String kinematicBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, KINEMATIC); }
	public static ArrayList<RvConfigurationManager> kinematicBrowserTableTitleRenderer() { return titleRenderer(KINEMATIC); }

	public static String[] animatedObjectBrowserTableStructure() { return tableStructure(ANIMATED_OBJECT); }
	public static boolean animatedObjectBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, ANIMATED_OBJECT); }
	public static int animatedObjectBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, ANIMATED_OBJECT); }
	public static String animatedObjectBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, ANIMATED_OBJECT); }
	public static ArrayList<RvConfigurationManager> animatedObjectBrowserTableTitleRenderer() { return titleRenderer(ANIMATED_OBJECT); }
	public static RvConfigurationManager animatedObjectBrowserTableRendererManager() { return RvTabbedPane.browserTableRendererManager(s_browserTables, ANIMATED_OBJECT); }

	/**
	 * The remote-control-object group has a renderer manager but no title-renderer accessor.
	 */
	public static String[] remoteControlObjectBrowserTableStructure() { return tableStructure(REMOTE_CONTROL_OBJECT); }
	public static boolean remoteControlObjectBrowserTableIsSortable() { return RvTabbedPane.browserTableIsSortable(s_browserTables, REMOTE_CONTROL_OBJECT); }
	public static int remoteControlObjectBrowserTableRowHeight() { return RvTabbedPane.browserTableRowHeight(s_browserTables, REMOTE_CONTROL_OBJECT); }
	public static String remoteControlObjectBrowserTableTypeFieldName() { return RvTabbedPane.browserTableTypeFieldName(s_browserTables, REMOTE_CONTROL_OBJECT); }
	public static RvConfigurationManager remoteControlObjectBrowserTableRendererManager() { return RvTabbedPane.browserTableRendererManager(s_browserTables, REMOTE_CONTROL_OBJECT); }
}
