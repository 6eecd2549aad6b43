/*
 * Clipping browser frame built on DF_Browser. The constructor runs the base setup and then
 * setupGUI, which builds the toolbar, the tabbed pane and the content layout, and installs the
 * title-bar actions. The toolbar adds a separator followed by "new" and "settings" buttons made
 * with ButtonFeatures. The clipping manager is taken from the octree context's default.
 */
package cysabex;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;

import demolition.RvClippingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import octree.RvOctreeContext;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.orga.RvConfigurationManager;

/**
 * Clipping docking frame
 */
public class DF_Clipping extends DF_Browser
{
	public DF_Clipping( @NotNull MySurvey_Core core, @NotNull Path placeHolder,
	    @NotNull RvConfigurationManager paramManager )
	{
		super( core, placeHolder, paramManager );
		setupGUI( paramManager );
	}

	/**
	 * Initialize the GUI (initialize the base class)
	 * 
	 * @param paramManager
	 */
	protected final void setupGUI( RvConfigurationManager paramManager )
	{
		// Defining content pane
		updateTitleIcon();
		updateTitleText();

		// The toolbar must exist before addComponents, which places m_toolbar inside the main
		// component.
		m_toolbar = createToolBar();

		// Also stores paramManager as m_paramManager and wraps the main component in a new
		// RvTabbedPane.
		m_tabbedPane = createBrowserViewer( paramManager );
		// Clears the content pane and the main component, wraps the main component in a scroll
		// pane and puts the toolbar back in.
		addComponents();

		DefaultDockActionSource actions = getDefActionOffers();
		// Replaces the action source set by the base constructor with a fresh one, then fills it
		// through the inherited addActions, which adds the close button.
		setActionOffers( actions );

		addActions( actions );
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get( "DAC/ICONS/clouddeviation.png" );
	}

	/**
	 * @see cysabex.DF_Background#getTitleText()
	 */
	@Override
	public String getTitleText() {
		return RvTranslation.getString( "MySurvey_Core.ttc.moduleClipping.caption" );
	}

	/**
	 * @see cysabex.DF_Background#getMenuText()
	 */
	@Override
	public String getMenuText() {
		return RvTranslation.getString( "MySurvey_Core.ttc.moduleClipping" );
	}

	/**
	 * Extends the base horizontal, non-floatable toolbar; being final, subclasses cannot change
	 * this button set.
	 */
	@Override
	protected final JToolBar createToolBar()
	{

		JToolBar toolbar = super.createToolBar();

		// Separator
		toolbar.add( new JToolBar.Separator() );
		addButtonNew( toolbar );
		addButtonSettings( toolbar );


		return toolbar;
	}

	public void addButtonNew( JToolBar toolbar )
	{
		Action actionNew = new AbstractAction( null )
		{
			private static final long	serialVersionUID	= -5290487863856268655L;

			@Override
			public void actionPerformed( ActionEvent e )
			{

			}
		};

		RvTranslation trAdd = new RvTranslation( "Clippings.ttc.addNew" );

		// Two icon states, looked up under "Demolition/" at size 32, with no label and a
		// translated tooltip.
		List<String> listNew = ButtonFeatures.createIconStates( "new", "new2" );
		JButton btnNew =
			    ButtonFeatures.createButton( RvTranslation.EMPTY, listNew, "Demolition/", null, actionNew, trAdd, 32 );
		toolbar.add( btnNew );
	}

	public void addButtonSettings( JToolBar toolbar )
	{

		// Gear
		List<String> listSettings = ButtonFeatures.createIconStates( "config" );
		RvTranslation trToolTip = new RvTranslation( "Clippings.ttc.settings" );
		Action actionSettings = new AbstractAction( null )
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed( ActionEvent e )
			{

			}
		};
		JButton btnSettings = ButtonFeatures.createButton( RvTranslation.EMPTY, listSettings, "icons/menus/", null,
		    actionSettings, trToolTip, 32 );
		toolbar.add( btnSettings, BorderLayout.EAST );
	}

	public void updateStructures()
	{}

	protected RvClippingManager getClippingMan()
	{
		// Always returns the default clipping manager of the octree context rather than one held
		// by this frame.
		return RvOctreeContext.getDefaultClippingMan();
	}
}
