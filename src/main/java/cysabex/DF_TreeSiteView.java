/*
 * Docked view holding the application's site browser in a scroll pane, with a filter box above it
 * unless the touch-screen feature is available. The browser is not stored: every call to
 * component() or getSiteBrowser() fetches it again from the app state, which must therefore be
 * present. A Home title bar button, also left out on touch screens, sends the browser's site node
 * container to the operational root of the active site structure.
 */
package cysabex;

import app.appstate.RvSelectionManager;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.nio.file.Paths;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;

import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.orga.Feature;

import view.sitelevel.RvSiteNodeContainer;

/**
 * Container for the site tree.
 */
@SuppressWarnings("serial")
public class DF_TreeSiteView extends DF_Background {

	
	
	
	
	
	@Override
	@NotNull
	public RvSiteBrowser component() {
		// Read again on each call, so this returns whatever browser the app state holds at that
		// moment.
		return this.getAppState().siteBrowser();
	}
	
	@NotNull
	public RvSiteBrowser getSiteBrowser() {
		return component();
	}

	
	
	@Override
	final protected @NotNull DefaultDockActionSource getDefActionOffers() {
		return new DefaultDockActionSource(
				new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
	}

	/**
	 * Cstor
	 */
	public DF_TreeSiteView(@NotNull MySurvey_Core core,Path placeHolder) {
		super(core,placeHolder);
		this.setLayout(new BorderLayout());
		updateTitleIcon();
		this.setupGUI();
		// Actions are assembled after the GUI and installed once, at the end of the constructor.
		DefaultDockActionSource actions=getDefActionOffers();
        if (!Feature.TOUCH_SCREEN.isAvailable())
            addActionHome(actions);

		setActionOffers(actions);
	}


	 private void setupGUI()
	    {JPanel panel=new JPanel(new BorderLayout());
	    	if(!Feature.TOUCH_SCREEN.isAvailable()) {
				// The filter box feeds the site browser, but unlike the group view the browser is
				// not given a reference back to the box.
				final RvFilterBox panelSearch = new RvFilterBox(getAppState(),getAppState().getSiteBrowserFilterConditions());
				panelSearch.addListener(this.getAppState().siteBrowser());
				panel.add(panelSearch,BorderLayout.NORTH);
			}


			JScrollPane siteBrowserScrollPane = new JScrollPane(getSiteBrowser());
			getSiteBrowser().setHorizontalScrollEnabled(true);
			panel.add(siteBrowserScrollPane,BorderLayout.CENTER);
	        this.add(panel);
			this.setTitleText(Translation.getString("DF_TreeSiteView.ttc.2"));
	    }


	/**
	 * Add a "Go To Top Level" button to the titlebar of DF_TreeSiteView
	 */
	private void addActionHome(DefaultDockActionSource d) {
		final SimpleButtonAction button = new SimpleButtonAction();
		button.setText(Translation.getString("DF_TreeSiteView.ttc.3"));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "home", 14));
		button.addActionListener((e) -> {
			final RvSiteBrowser siteBrowser = this.component();
			final RvSiteNodeContainer component = siteBrowser.siteNodeContainer();
			// Without a site node container the click does nothing.
			if(component!=null) {
				// The site structure is looked up at click time, so the target is the operational
				// root of whichever structure is active then.
				final RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
				RvSiteStructureNode chosenNode = null;
				chosenNode = siteStructure.operationalRoot();
				component.goToSiteLevel(chosenNode, null, null, true);
			}
		});
		d.add(button);
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get("icons/titlebars/s18/","home");
	}
}
