package deviation;

import java.util.ArrayList;
import java.util.List;

import util.browser.RvTabbedPane;
import util.orga.RvConfigurationManager;

/**
 * Settings of the deviation analysis module, read from CONFIG_DEVIATION.xml: the analysis
 * parameters, the thresholds of the element status and the browser table of the deviation frame.
 */
public class RvDeviationAnalysisConfig
{
	/** Browser type of the deviation table in the configuration keys */
	public static final String BROWSER_TYPE = "DEVIATION";

	/** Side of the analysis cells, in meters */
	public static float precision = 0.02f;
	/** Distance under which a cell conforms, in meters */
	public static double deviationTolerance = 0.02;
	/** Distance beyond which no point is matched to a cell, in meters */
	public static double deviationLimit = 0.5;
	/** Share of deviant cells beyond which an element does not conform */
	public static double ratioDeviant = 0.1;
	/** Share of unmatched cells beyond which an element is not assessed */
	public static double ratioOuterLimit = 0.5;
	/** Whether the deviation frame shows the 3D view */
	public static boolean with3DView = true;

	private static RvConfigurationManager s_paramManager = new RvConfigurationManager();
	private static RvConfigurationManager s_browserTableManager = null;

	/** Takes the settings of the configuration, the ones it lacks keep their value */
	public static void set(RvConfigurationManager paramManager)
	{
		s_paramManager = paramManager;
		precision = paramManager.getFloat("precision", precision);
		deviationTolerance = paramManager.getDouble("deviationTolerance", deviationTolerance);
		deviationLimit = paramManager.getDouble("deviationLimit", deviationLimit);
		ratioDeviant = paramManager.getDouble("ratioDeviant", ratioDeviant);
		ratioOuterLimit = paramManager.getDouble("ratioOuterLimit", ratioOuterLimit);
		with3DView = paramManager.getBoolean("with3DView", with3DView);
		s_browserTableManager = RvTabbedPane.setBrowserTableManager(paramManager, null, BROWSER_TYPE);
	}

	public static String[] browserTableStructure()
	{
		return RvTabbedPane.browserTableStructure(s_browserTableManager, BROWSER_TYPE);
	}

	public static boolean browserTableIsSortable()
	{
		return RvTabbedPane.browserTableIsSortable(s_browserTableManager, BROWSER_TYPE);
	}

	public static int browserTableRowHeight()
	{
		return RvTabbedPane.browserTableRowHeight(s_browserTableManager, BROWSER_TYPE);
	}

	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer()
	{
		List<RvConfigurationManager> list = RvTabbedPane.browserTableTitleRenderer(s_browserTableManager, BROWSER_TYPE);
		return list == null ? null : new ArrayList<>(list);
	}

	public static RvConfigurationManager browserTableRendererManager()
	{
		return RvTabbedPane.browserTableRendererManager(s_browserTableManager, BROWSER_TYPE);
	}

	public static String browserTableFilterConditions()
	{
		return RvTabbedPane.browserTableFilterConditions(s_paramManager, BROWSER_TYPE);
	}
}
