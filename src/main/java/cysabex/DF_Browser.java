package cysabex;

import app.appstate.RvSelectionManager;
import app.project.RvProject;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.util.Path;

import clash.RvClashManager;

import demolition.RvDemoManager;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import main.MySurvey_Core;

import properties.RvConstraints;

import rv3D.NotNull;

import tuples.Col3f;

import util.browser.RvTabbedPane;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Base for non-modal browser frames. The main component is a one-column layout with a toolbar row
 * and a growing row below it.
 */
public abstract class DF_Browser extends DF_Background
{
	// TODO : do we need s_bReady anymore?
	/**
	 * if true, the manager has already been created. false otherwise.
	 */
	private static boolean	s_bReady = false;
	
	/**
	 * The main component
	 */
	@NotNull
	private final JPanel		 m_componentMain;
	protected JToolBar		 m_toolbar;
	@NotNull
	protected RvTabbedPane m_tabbedPane;
	/**
	 * if true, the current tabbed pane given by m_tabbedPane is focused.
	 */
	protected boolean

	m_isCurrentDialogFocused = false;

	/**
	 * The resource manager that retrieves specific configuration parameters from the main configuration
	 * file.
	 */
	protected RvConfigurationManager m_paramManager;

	public RvConfigurationManager getParamManager()
	{
		return m_paramManager;
	}

	@Deprecated
	protected JRadioButton	m_btnAlwaysOnTop = null;

	/**
	 * @return the main component.
	 */
	@Override
	@NotNull
	public JPanel component()
	{
		return m_componentMain;
	}

	/**
	 * @return whether the managers have already been initialized or not.
	 */
	public static boolean isReady()
	{
		return s_bReady;
	}

	@Override
	@NotNull
	protected final DefaultDockActionSource getDefActionOffers()
	{
		return new DefaultDockActionSource( //
		    new LocationHint( LocationHint.DOCKABLE, LocationHint.LEFT ) );
	}

	/**
	 * Creates a docking frame designed to read and edit a set of elements without the need of a modal
	 * dialog.
	 *
	 * @param core
	 *            the main program
	 * @param placeHolder
	 *            the place holder for the dock frame
	 * @param paramManager
	 *            the resource manager used to retrieve the buttons, icons, and translation keys.
	 */
	public DF_Browser( @NotNull MySurvey_Core core, @NotNull Path placeHolder,
	    @NotNull RvConfigurationManager paramManager )
	{
		super( core, placeHolder );
		// The main component exists before subclass setup runs. The parameter manager is stored
		// only later, by createBrowserViewer.
		m_componentMain = createMainComponent();

		DefaultDockActionSource actions = getDefActionOffers();
		setActionOffers( actions );
	}

	/**
	 * Creates the main component of this window which main layout is a grid (a wrap column).
	 *
	 * @return the main component.
	 */
	protected final JPanel createMainComponent()
	{
		JPanel comp = new JPanel();
		// "ins 0, wrap 1" gives zero insets and one column. The first row keeps its natural height
		// and the second grows and fills.
		RvConstraints.Mig mig = new RvConstraints.Mig( "ins 0, wrap 1", "[grow, fill]", "[][grow,fill]" );
		comp.setLayout( mig.construct() );
		return comp;
	}

	/**
	 * Adds actions in the give actions source. Subclasses can override this method without calling super(
	 * {@link #addActions(DefaultDockActionSource)} ), which allows them to change the order of the
	 * actions.
	 *
	 * @param actions
	 *            the place where the actions are added.
	 */
	protected void addActions( DefaultDockActionSource actions )
	{
		// Add close button in the title bar and in the menu
		addActionClose( actions );
	}

	/**
	 * Creates the tabbed pane for this browser, using the standard layout.
	 *
	 * @param resourceManager
	 *            the resource manager used to retrieve specific configration parameters.
	 * @return the RvTabbedPane created.
	 */
	protected RvTabbedPane createBrowserViewer( @NotNull RvConfigurationManager resourceManager )
	{
		// A null manager is only logged and is still stored. createManagers later reads it.
		if ( resourceManager == null )
		{
			Rvlog.logger.warn( "createBrowserViewer missing params!" );
		}

		m_paramManager = resourceManager;

		return createTabbedPane();
	}

	protected void addComponents()
	{
		// Rebuilds from scratch, so m_toolbar must already be set. The toolbar becomes the first
		// row inside a scroll pane.
		getContentPane().removeAll();

		component().removeAll();

		JScrollPane scrollPaneDlg = new JScrollPane( component() );
		getContentPane().add( scrollPaneDlg );

		component().add( m_toolbar );
	}

	/**
	 * Builds an empty, non floatable horizontal toolbar.
	 * 
	 * @return the toolbar added to the main interface.
	 */
	protected JToolBar createToolBar()
	{
		JToolBar toolbar = new JToolBar( SwingConstants.HORIZONTAL );
		toolbar.setFloatable( false );
		return toolbar;
	}

	// TODO : is this method relevant at all anymore?
	/**
	 * Registers the items of the active project in the demolition and clash managers, once.
	 * 
	 * @return SKIP if already done, SUCCESS otherwise.
	 */
	protected static RvUtil.Result initVolManagers()
	{
		// s_bReady is static, so registration runs at most once for all browsers together.
		if ( isReady() )
		{
			return RvUtil.Result.SKIP;
		}

		// The active project must not be null here.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		if ( activeProject.getGroupStructure() != null )
		{
			activeProject.getGroupStructure().forAllItems( item -> {
				RvDemoManager.getInstance().addFromDE( item );
				RvClashManager.getInstance().addFromDE( item );
			} );
		}

		// Set even when there was no group structure, so items are not registered by a later call.
		s_bReady = true;

		return RvUtil.Result.SUCCESS;
	}

	/**
	 * Reads the panel background color from the configuration and initializes the managers.
	 *
	 * @return SKIP if already done, otherwise the result of the managers initialization.
	 */
	public RvUtil.Result createManagers()
	{
		if ( isReady() )
		{
			return RvUtil.Result.SKIP;
		}

		// read for background associated with the focused tabbed plane
		if ( m_paramManager.containsConfigurationItem( "panelBackgroundColor" ) )
		{
			// Color components are floats in 0..1. The result goes into a static field shared by
			// every RvTabbedPane.
			Col3f col3f = m_paramManager.get( "panelBackgroundColor", Col3f.class,
			    new Col3f( 0f, 0.5882353f, 0f ) );
			RvTabbedPane.s_panelBackgroundColor = new Color( col3f.getX(),
			    col3f.getY(), col3f.getZ() );
		}

		RvUtil.Result res = initVolManagers();

		return res;
	}

	/**
	 * Creates the viewer of the browsing as a RvTabbedPane.
	 * 
	 * @return the tabbed pane created.
	 */
	public RvTabbedPane createTabbedPane()
	{
		// Creates a new pane on the main component on each call.
		return new RvTabbedPane( component() );
	}
}
