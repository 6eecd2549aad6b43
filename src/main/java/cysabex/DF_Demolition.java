package cysabex;

import app.appstate.RvSelectionManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;

import demolition.RvDemoManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JToolBar;

import lorranix.RvDemoRegionStructure;
import lorranix.RvDemoTreeBrowser;

import main.MySurvey_Core;

import rv3D.NotNull;

import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.ButtonFeatures;
import util.orga.RvConfigurationManager;

/**
 * Demolition docking frame: the regions of the demolition manager with one state column per
 * campaign, and buttons to import and export the campaigns.
 */
@SuppressWarnings("serial")
public class DF_Demolition extends DF_Browser
{
	public DF_Demolition( @NotNull MySurvey_Core core, @NotNull Path placeHolder,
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
		return Paths.get( "icons/menus/", "demolition.png" );
	}

	@Override
	public String getTitleText() {
		return RvTranslation.getString( "MySurvey_Core.ttc.moduleDemolition" );
	}

	@Override
	protected JToolBar createToolBar()
	{
		JToolBar toolbar = super.createToolBar();
		toolbar.add( new JToolBar.Separator() );
		addButton( toolbar, "Demolition.ttc.import", "import", () -> {
			File file = JFXFileChooser.showFileChooser( IFileChooser.SelectMode.OPEN_ONE, null,
			    List.of( RvDemoManager.EXT_STANDALONE.getFileExtFilter( new RvTranslation( "RvDemoBrowserFrame.0" ) ) ) ).getFile();
			if ( file != null && RvDemoManager.getInstance().importCampaigns( file ) )
				updateStructures();
		} );
		addButton( toolbar, "Demolition.ttc.export", "export", () -> {
			File file = RvDemoManager.browseForExportFile( getCore().getFrame(), null );
			if ( file != null )
				RvDemoManager.getInstance().exportCampaigns( file );
		} );
		return toolbar;
	}

	private void addButton( JToolBar toolbar, String sTooltipKey, String sIcon, Runnable run )
	{
		AbstractAction action = new AbstractAction( null ) {
			@Override
			public void actionPerformed( java.awt.event.ActionEvent e ) {
				run.run();
			}
		};
		List<String> icons = ButtonFeatures.createIconStates( sIcon );
		JButton button = ButtonFeatures.createButton( RvTranslation.EMPTY, icons, "icons/menus/", null, action,
		    new RvTranslation( sTooltipKey ), 32 );
		toolbar.add( button );
	}

	/**
	 * Registers the items of the active project in the managers (once), loads the campaigns of the
	 * project, which the manager could not load before the project was, then rebuilds the browser
	 * over the current region structure of the demolition manager.
	 */
	public void updateStructures()
	{
		if ( RvSelectionManager.getActiveProject() != null )
			createManagers();
		RvDemoManager.getInstance().hydrate();
		layoutBrowser();
	}

	private void layoutBrowser()
	{
		addComponents();
		m_tabbedPane = createTabbedPane();
		RvDemoRegionStructure structure = RvDemoManager.getInstance().createStructure();
		if ( structure != null )
		{
			m_tabbedPane.addBrowserTab( structure, m_paramManager, new RvDemoTreeBrowser( structure, m_paramManager ) );
			m_tabbedPane.removeTabsIfSingle();
		}
		// addComponents put a new scroll pane in the content pane
		getContentPane().revalidate();
		getContentPane().repaint();
	}
}
