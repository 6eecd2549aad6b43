package cysabex;

import app.appstate.RvSelectionManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;

import clash.RvClashBrowser;
import clash.RvClashManager;
import clash.RvClashStructure;

import java.nio.file.Paths;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import main.MySurvey_Core;

import rv3D.NotNull;

import util.RvTranslation;
import util.browser.RvTabbedPane;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.orga.RvConfigurationManager;

/**
 * Clash docking frame: the elements found in collision by the clash manager, in a tree table
 * described by the clash parameters.
 */
@SuppressWarnings("serial")
public class DFClash extends DF_Browser
{
	/** The clash structure, listening to the clash manager. */
	private RvClashStructure m_structure = null;
	/** The browser over the structure, built once. */
	private RvClashBrowser m_browser = null;

	public DFClash( @NotNull MySurvey_Core core, @NotNull Path placeHolder,
	    @NotNull RvConfigurationManager paramManager )
	{
		super( core, placeHolder, paramManager );
		updateTitleIcon();
		updateTitleText();

		m_toolbar = createToolBar();
		m_tabbedPane = createBrowserViewer( paramManager );
		layoutBrowser();

		DefaultDockActionSource actions = getDefActionOffers();
		setActionOffers( actions );
		addActions( actions );
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get( "icons/menus/", "clash.png" );
	}

	@Override
	public String getTitleText() {
		return RvTranslation.getString( "MySurvey_Core.ttc.moduleClash" );
	}

	/**
	 * Registers the items of the active project in the managers (once), then lays the clash
	 * browser out again; the browser and its structure are created once and then follow the
	 * manager.
	 */
	public void updateStructures()
	{
		if ( RvSelectionManager.getActiveProject() != null )
			createManagers();
		layoutBrowser();
	}

	private void layoutBrowser()
	{
		addComponents();
		m_tabbedPane = createTabbedPane();
		if ( m_browser == null )
			m_browser = createBrowser();
		JPanel panel = new JPanel( new java.awt.BorderLayout() );
		panel.add( new JScrollPane( m_browser ) );
		m_tabbedPane.addPanelAsTab( panel, m_browser.getBrowserName(), null, m_browser.getBrowserTip() );
		m_tabbedPane.removeTabsIfSingle();
		component().revalidate();
		component().repaint();
	}

	private RvClashBrowser createBrowser()
	{
		m_structure = new RvClashStructure();
		String type = RvClashManager.getInstance().getBrowserType();
		String[] tableStructure = RvTabbedPane.browserTableStructure( m_paramManager, type );
		return new RvClashBrowser( m_structure,
		    new RvTreeTableModel( m_structure.toTreeTableUserObjectStructure(), tableStructure ),
		    m_paramManager,
		    RvTabbedPane.browserTableIsSortable( m_paramManager, type ),
		    RvTabbedPane.browserTableRowHeight( m_paramManager, type ),
		    RvTreeTableHelper.getColumnRendererLinkManager( tableStructure ),
		    RvTreeTableHelper.getColumnWidthManager( tableStructure ),
		    RvTabbedPane.browserTableTitleRenderer( m_paramManager, type ),
		    RvTabbedPane.browserTableRendererManager( m_paramManager, type ) );
	}
}
