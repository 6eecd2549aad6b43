/*
 * Hosts browser panels as tabs in a parent panel and reads per-browser table settings from
 * configuration managers. The first addPanelAsTab call creates the JTabbedPane and adds it to the
 * parent. removeTabsIfSingle can later swap a lone tab back to its bare panel, and getComponent
 * returns whichever of the two is current. The static helpers build each key from a base name plus
 * "_" and the browser type, with no suffix when the type is null or empty. setBrowserTableManager
 * copies parsed values from a parameter manager under those keys, and the browserTable readers
 * fetch them back; three of the readers fall back to a fixed generic key.
 */
package util.browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import properties.RvConstraints;

import util.components.treeTable.RvTreeTableHelper;
import util.gen.RvUtil;
import util.orga.RvConfigurationManager;

import lorranix.RvRegionStructure;

public class RvTabbedPane
{
    /**
     * Base keys; each gets the browser-type suffix, so type "X" turns browserTableStructure into
     * browserTableStructure_X.
     */
    public static final String BROWSER_TABLE_STRUCTURE_BASE_KEY           = "browserTableStructure";
    public static final String BROWSER_TABLE_PARAM_BASE_KEY               = "browserTableParam";
    public static final String BROWSER_TABLE_TITLE_RENDERER_BASE_KEY      = "browserTableTitleRenderer";
    public static final String BROWSER_TABLE_RENDERERS_BASE_KEY           = "browserTableRenderers";
	public static final String BROWSER_TABLE_FILTER_CONDITIONS_BASE_KEY   = "browserTableFilterConditions";
	/**
	 * Returned by browserTableRowHeight as the default row height when no rowHeight entry applies.
	 */
	public static final int    BROWSER_TABLE_ROW_HEIGHT_KEY               = 18;
    public static Color s_panelBackgroundColor = new Color(0f, 0.5f, 0f);

    /**
     * Filter definitions used by addBrowserTab unless the resource manager holds a
     * filterConditions entry for the browser type, whose ';'-separated value replaces them.
     */
    protected static final String[] defaultFilterConditions = {
	    "header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
	    "header: Commentaires, \t\t\tfield: comments,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
	    "header: Type, \t\t\t\t\tfield: type,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
	};
    
    /**
     * Null until the first tab is added, and set back to null when removeTabsIfSingle collapses a
     * single tab.
     */
    protected JTabbedPane m_tabbedPane = null;
    protected JPanel      m_parent;
    /**
     * Always the most recently added panel; it is the one re-added to the parent when the tabs are
     * collapsed.
     */
    private JPanel        m_panel = null;
    
    public RvTabbedPane(JPanel parent)
    {
        m_parent = parent;
    }

    /**
     * Adding components as tabs
     */
    public JPanel addBrowserTab(IRvStructure      struct
                               ,RvConfigurationManager resourceManager
                               ,RvTreeBrowser     browserTree)
    {
        // MiG constraints: no insets, horizontal flow, and one column and one row whose min,
        // preferred and max sizes fill and grow.
        RvConstraints.Mig mig = new RvConstraints.Mig("ins 0, flowx"
                ,"[50px:150px:100%, fill, grow]"
                ,"[50px:100px:100%, fill, grow]"
                );
        // createBrowserPanel registers the tree as a structure listener and stacks a filter box
        // above the scrolled tree.
        var panel = RvTreeBrowser.createBrowserPanel(struct, resourceManager, browserTree, mig, defaultFilterConditions);
        addPanelAsTab(panel, struct.getBrowserName(), struct.getIcon(), struct.getBrowserTip());
        return panel;
    }
    
    public void addPanelAsTab(JPanel panel, String sTitle, Icon icon, String sToolTip)
    {
        // Lazy creation keeps a parent with no tabs free of an empty tabbed pane.
        if (m_tabbedPane == null)
        {
        	m_tabbedPane = new JTabbedPane();
            m_parent.add(m_tabbedPane);
        }
        // With several tabs, getPanel ends up returning only the last one added.
        m_panel = panel;
        m_tabbedPane.addTab(sTitle, icon, panel, sToolTip);
    }

    
    public JPanel addBrowserTab(RvRegionStructure struct)
    {
        JPanel panel = new JPanel(new BorderLayout());
        addPanelAsTab(panel, struct.getBrowserName(), null, struct.getBrowserTip());
        return panel;
    }
    
    /**
     * Collapses at most one tab into a plain panel: the tabbed pane leaves the parent and the
     * tab's panel is added directly. A later addPanelAsTab builds a fresh tabbed pane, while the
     * collapsed panel stays in the parent.
     */
    public void removeTabsIfSingle()
    {
		if ((getPanel() != null) && (m_tabbedPane != null) && (m_tabbedPane.getTabCount() <= 1))
		{
			m_parent.remove(m_tabbedPane);
			// Removing tab 0 detaches the panel from the tabbed pane before it is re-added to the
			// parent.
			m_tabbedPane.removeTabAt(0);
			m_tabbedPane = null;
			m_parent.add(getPanel());
		}
    }

    
	/**
	 * Fills browserTableManager, creating it when null, so callers must keep the returned
	 * instance. Each entry is copied only when the parameter manager has its suffixed key. With
	 * type "X", browserTableStructure_X is read and stored under the same key.
	 */
	public static RvConfigurationManager setBrowserTableManager(RvConfigurationManager paramManager, RvConfigurationManager browserTableManager, String browserType)
	{
		String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
		
		String browserTableStructureKey  = BROWSER_TABLE_STRUCTURE_BASE_KEY + suffix;
		String browserTableParamKey      = BROWSER_TABLE_PARAM_BASE_KEY + suffix;
		String browserTableTitleRendererKey = BROWSER_TABLE_TITLE_RENDERER_BASE_KEY + suffix;
		String browserTableRenderersKey  = BROWSER_TABLE_RENDERERS_BASE_KEY + suffix;

		if (browserTableManager == null) {
			browserTableManager = new RvConfigurationManager();
		}
		
		if (paramManager.containsConfigurationItem(browserTableStructureKey)) {
			// The structure string is split on ';', so "name;type" is stored as {"name","type"}.
			browserTableManager.setConfigurationItem(browserTableStructureKey, ((String)paramManager.getConfigurationItem(browserTableStructureKey)).split(";"));
		}
		if (paramManager.containsConfigurationItem(browserTableTitleRendererKey)) {
			String titleRendererName = (String)paramManager.getConfigurationItem(browserTableTitleRendererKey);
			// A key that is present but holds null is skipped, leaving no title renderer entry.
			if (titleRendererName != null) {
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(titleRendererName);
				browserTableManager.setConfigurationItem(browserTableTitleRendererKey, iconFieldMgrs);
			}
		}
		if (paramManager.containsConfigurationItem(browserTableRenderersKey)) {
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String)paramManager.getConfigurationItem(browserTableRenderersKey));
			browserTableManager.setConfigurationItem(browserTableRenderersKey, rendererManager);
		}
		if (paramManager.containsConfigurationItem(browserTableParamKey))
		{
			// The parameter string and the suffix are both handed on to setConfigurationItems.
			browserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem(browserTableParamKey), suffix);
		}
	    return browserTableManager;
	}



	/**
	 * Returns null for a null manager; otherwise the type-specific structure array, or the one
	 * under "STRUCTURE" when that is absent.
	 */
	public static String[] browserTableStructure(RvConfigurationManager browserTableManager ,String browserType)
	{
		if (browserTableManager == null) return null;

		String browserTableStructureKey = BROWSER_TABLE_STRUCTURE_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
		String[] list = (String[])browserTableManager.getConfigurationItem(browserTableStructureKey);
		if (list == null) {
			list = (String[])browserTableManager.getConfigurationItem("STRUCTURE");
		}
		return list;
	}


    /**
     * Renderer for title
     */
	@SuppressWarnings("unchecked")
	public static List<RvConfigurationManager> browserTableTitleRenderer(RvConfigurationManager browserTableManager, String browserType)
	{
		// Same lookup pattern, falling back to the "TITLE RENDERER" entry.
		if (browserTableManager == null) return null;
		String browserTableTitleRendererKey = BROWSER_TABLE_TITLE_RENDERER_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
		List<RvConfigurationManager> list = (List<RvConfigurationManager>)browserTableManager.getConfigurationItem(browserTableTitleRendererKey);
		if (list == null) {
			list = (List<RvConfigurationManager>)browserTableManager.getConfigurationItem("TITLE RENDERER");
		}
		return list;
	}


	public static RvConfigurationManager browserTableRendererManager(RvConfigurationManager browserTableManager
			,String browserType)
	{
		// Same lookup pattern, falling back to the "RENDERER MANAGER" entry.
		if (browserTableManager == null) return null;
		String browserTableRenderersKey  = BROWSER_TABLE_RENDERERS_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
		RvConfigurationManager man = (RvConfigurationManager)browserTableManager.getConfigurationItem(browserTableRenderersKey);
		if (man == null) {
			man = (RvConfigurationManager)browserTableManager.getConfigurationItem("RENDERER MANAGER");
		}
		return man;
	}


	/**
	 * Reads from the parameter manager, not the table manager, which must therefore be non-null.
	 * The value is the raw ';'-separated string that createBrowserPanel splits.
	 */
	public static String browserTableFilterConditions(RvConfigurationManager paramManager, String browserType)
	{
		String browserTableFilterConditionsKey = BROWSER_TABLE_FILTER_CONDITIONS_BASE_KEY + (RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType);
		return (String)paramManager.getConfigurationItem(browserTableFilterConditionsKey);
	}



	/**
	 * An entry rowHeight_X = "22" gives 22. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException, and a missing entry or null manager gives 18.
	 */
	public static int browserTableRowHeight(RvConfigurationManager browserTableManager, String browserType)
	{
	    if (browserTableManager == null) return BROWSER_TABLE_ROW_HEIGHT_KEY;
	    
	    String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
	    String key = "rowHeight" + suffix;
	    if (browserTableManager.containsConfigurationItem(key)) {
	        return Integer.parseInt((String)browserTableManager.getConfigurationItem(key));
	    }
	    return BROWSER_TABLE_ROW_HEIGHT_KEY;
	}


	/**
	 * Only the value "false", in any case, disables sorting; any other value, a missing key or a
	 * null manager leaves it sortable.
	 */
	public static boolean browserTableIsSortable(RvConfigurationManager browserTableManager, String browserType)
	{
	    if (browserTableManager == null) return true;
	    
	    String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
	    String key = "sortable" + suffix;
	    if (browserTableManager.containsConfigurationItem(key)) {
	        String val = (String)browserTableManager.getConfigurationItem(key);
	        if (val.equalsIgnoreCase("false"))
	            return false;
	    }
	    return true;
	}


	public static String browserTableTypeFieldName(RvConfigurationManager browserTableManager, String browserType)
	{
	    // There is no generic fallback key here; a missing entry yields whatever the manager
	    // returns for an absent key.
	    if (browserTableManager == null) return null;
	    
	    String suffix = RvUtil.isNullOrEmpty(browserType) ? "" : "_" + browserType;
	    String key = "typeFieldName" + suffix;
	    return (String)browserTableManager.getConfigurationItem(key);
	}


	public JPanel getPanel()
	{
		return m_panel;
	}

	
	/**
	 * Returns the tabbed pane while one exists, otherwise the last added panel, which is null if
	 * no tab was ever added.
	 */
	public Component getComponent() {
	    if (m_tabbedPane != null) {
	        return m_tabbedPane;
	    } else {
	        return m_panel;
	    }
	}
}
