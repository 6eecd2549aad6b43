/*
 * Docked view holding the group browser taken from the app state, with a filter box above it and
 * the browser in a scroll pane. Two title bar buttons create a new group or delete the selected
 * element. If there is no app state or no browser, the view gets no content and no title text, but
 * both buttons are still added. The filter box and the browser are linked both ways, and showing
 * or closing the view toggles the browser's visibility.
 */
package cysabex;

import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.project.RvProject;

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
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;

/**
 * Container for the group tree.
 */
@SuppressWarnings("serial")
public class DF_TreeGroupView extends DF_Background {
	
	/**
	 * Fixed at construction; null when there is no app state.
	 */
	@Nullable private final RvGroupBrowser rvGroupBrowser;
	
    @Override
    @Nullable
    public RvGroupBrowser component() {
        return (rvGroupBrowser);
    }

   

    @Override
    final protected @NotNull DefaultDockActionSource getDefActionOffers() {
        return new DefaultDockActionSource(
                new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
    }
    
    /**
     * Cstor
     */

    public DF_TreeGroupView(@NotNull MySurvey_Core core, @NotNull Path placeHolder) {
        super(core,placeHolder);
        rvGroupBrowser = getAppState() != null ? getAppState().groupBrowser() : null;
        DefaultDockActionSource actions=getDefActionOffers();
        // This same source instance is installed first and then filled by the two addAction
        // methods below.
        setActionOffers(actions);
        updateTitleIcon();
        setLayout(new BorderLayout());
        setupGUI();
		addAction_newGroup(actions);
        addAction_deletedSelectedGroup(actions);
    }

    /**
     * Creates the GUI.
     */

    private void setupGUI()
    {
		// Both must exist; otherwise the view stays empty and untitled.
		if(getAppState()==null ||rvGroupBrowser==null) return;
		// The filter box starts from the app state's group filter conditions and the browser's
		// default selected filters.
		final RvFilterBox panelSearch = new RvFilterBox(getAppState(),
				this.getAppState().getGroupBrowserFilterConditions(),RvGroupBrowser.defaultSelectedFilters);
    	// Links both ways: the browser listens to filter changes and also keeps a reference to the
    	// box.
    	panelSearch.addListener(rvGroupBrowser);
    	rvGroupBrowser.setFilterBox(panelSearch);
    	
    	JPanel panel=new JPanel(new BorderLayout());
    	
    	panel.add(panelSearch,BorderLayout.NORTH);
    	
    	
        JScrollPane scrollPane = new JScrollPane(rvGroupBrowser);
		rvGroupBrowser.setHorizontalScrollEnabled(true);
		
		panel.add(scrollPane,BorderLayout.CENTER);
        this.add(panel);
        
        this.setTitleText(Translation.getString("DF_TreeGroupView.ttc.2"));
    }

	public void addAction_newGroup(final DefaultDockActionSource d) {
		final SimpleButtonAction button = new SimpleButtonAction();
		button.setText(Translation.getString("DF_TreeGroupView.ttc.3"));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "group_add", 18));
		button.addActionListener(e -> {
			// The name is the translated prefix plus one more than the project's last group id for
			// user purposes; for example, a last id of 4 gives the prefix followed by 5.
			RvProject activeProject = RvSelectionManager.getActiveProject();

			RvDE activeDE = activeProject.getDE();
			String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
			int currMaxId = activeDE.getDBGroupLastId_forUserPurpose();
			String groupName = groupPrefix + String.valueOf(currMaxId + 1);

			// The new node goes into the active group's structure under that group's id; the
			// active group is fetched with true.
			final RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup(true);

			RvGroupStructure groupStructure = activeGroup.getRelatedGroupStructure();
			groupStructure.createGroupStructureNode(
					groupName,
					0,
					activeGroup != null ? activeGroup.id() : 0L,
					null);
		});
		d.add(button);
	}
	
	public void addAction_deletedSelectedGroup(DefaultDockActionSource d) {
        final SimpleButtonAction button = new SimpleButtonAction();
        button.setText(Translation.getString("DF_TreeGroupView.ttc.6"));
        button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "pouby", 18));
        button.addActionListener(e -> {
            // Deletion is left to the browser, which acts on its own selection; with no browser
            // the click does nothing.
            if (component() != null) component().processSelectedElementDeletion();
        });
        d.add(button);
    }



    @Override
    public void doShow() {
        super.doShow();
        // Browser visibility follows the dockable; a view without an app state has no browser.
        if (this.rvGroupBrowser != null) this.rvGroupBrowser.setVisible(true);
    }

    @Override
    public void doClose() {
        super.doClose();
        // Mirrors doShow: the base close runs first, then the browser, if present, is hidden.
        if (this.rvGroupBrowser != null) this.rvGroupBrowser.setVisible(false);
    }

    @Override
    protected java.nio.file.Path getIconPathRel() {
        return Paths.get("icons/titlebars/s18/","groups");
    }
}
