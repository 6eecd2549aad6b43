/*
 * Docked view showing the site level navigator: a site node container whose main component is
 * either HTML content wrapped in a scroll pane or an ortho image panel. The constructor subscribes
 * the view to site structure events of the current project, builds the title bar actions and
 * initialises from the app state. After that, setSiteNodeContainer must run before panel(),
 * doShow(), doClose() or updateCurrentPanel(), because those dereference the container. Selection
 * events show the view or bring it to the front, node modifications go to the ortho panel, and the
 * other structure events are ignored.
 */
package cysabex;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.awt.Component;
import java.nio.file.Paths;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

import view.html.RvPanelSiteLevelHTML;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Holds the site level navigator represented by the component field.
 * The current specializations are 
 * {@link RvPanelSiteLevelHTML} for html content and
 * {@link RvPanelOrtho} for image content.
 * 
 */
@SuppressWarnings("serial")
public class DF_SiteLevelView extends DF_Background.WithPanel implements RvSiteStructureListener, IRvDF {

    


    // ##################################### Attributes ############################################
    @Nullable
    private RvSiteNodeContainer m_siteNodeContainer = null;
    @Deprecated
    private boolean m_selfIgnoreEvent = false;

    @Nullable
    public RvSiteNodeContainer getSiteNodeContainer() {
        return m_siteNodeContainer;
    }

    @Override
    @Nullable
    public JComponent component() {
        // Null until setSiteNodeContainer supplies a container.
        return m_siteNodeContainer == null ? null : m_siteNodeContainer.getMainComponent();
    }

    @NotNull
    public RvAppState appState() {
        return this.getAppState();
    }

    @Override
    public RvPanelOrtho panel() {
        // Needs a container to have been set; the ortho panel it returns can itself be null, which
        // doClose, doShow and siteStructureNodeModified test for.
        return getSiteNodeContainer().panelOrtho();
    }

    /**
     * Reused wrapper for HTML content: updateCurrentPanel swaps it in or out and resets its
     * viewport, while setSiteNodeContainer replaces it with a fresh pane around an HTML component.
     */
    @NotNull
    private JScrollPane m_scrollPaneForHTML=new JScrollPane();


    @Override
    final protected @NotNull DefaultDockActionSource getDefActionOffers() {
        // Returns a new source on each call; the constructor fills one instance and installs it,
        // so later calls leave the title bar unchanged.
        return new DefaultDockActionSource(
                new LocationHint(LocationHint.ACTION_GUARD, LocationHint.RIGHT_OF_ALL));
    }

    public DF_SiteLevelView(MySurvey_Core core, Path placeHolder) {
        super(core,placeHolder);
		// Subscribes to whichever project is current at construction time.
		RvProjectManager.getCurrent().addSiteStructureListener(this);
		this.setLayout(new BorderLayout());
        updateTitleIcon();
        // Buttons are added to the source before it is installed as the action offers.
        DefaultDockActionSource actions=getDefActionOffers();
        addActions(actions);
        setActionOffers(actions);
        init(getAppState());
    }

    private void addActions(DefaultDockActionSource actions) {
        // On touch screens neither the screenshot nor the close button is added, but the empty
        // source is still installed.
        if (Feature.TOUCH_SCREEN.isAvailable())
            return;
        addActionScreenshot(actions);
        addActionClose(actions);
    }

    public void setSiteNodeContainer(RvSiteNodeContainer component) {
        m_siteNodeContainer = component;

        // A container without a main component is stored, but nothing is added to the view and the
        // title is not updated.
        if (component() == null)
            return;
        
        // HTML content is wrapped in a new scroll pane that replaces the field's earlier pane; any
        // other component is added directly.
        if (component() instanceof RvPanelSiteLevelHTML) {
            m_scrollPaneForHTML = new JScrollPane(component());
            add (m_scrollPaneForHTML);
        } else {
            add(component());
        } 

        setTitleAccordingToCurrentUrl();
    }

    

    /**
     * Switches the visible child to match the container's current mode, adding the wanted
     * component if it is absent and removing the other one if it is present.
     */
    public void updateCurrentPanel() {


        Component cmpAdd = null;
        Component cmpRemove = null;
        JComponent cmpNext = m_siteNodeContainer.getMainComponent();
        // set scroller if necessary
        if (m_siteNodeContainer.isHTML()) {
            // In HTML mode the main component becomes the scroll pane's viewport and the ortho
            // panel is the one to drop; otherwise the main component is shown directly and the
            // scroll pane is dropped.
            cmpAdd = m_scrollPaneForHTML;
            cmpRemove = m_siteNodeContainer.panelOrtho();
            m_scrollPaneForHTML.setViewportView(cmpNext);
        } else {
            cmpAdd = cmpNext;
            cmpRemove = m_scrollPaneForHTML;
        }

        // never remove the component that is to be added
        if (cmpAdd == cmpRemove)
            cmpRemove = null;

        Rvlog.logger.debug("switching to panel");

        // check which of both components are currently added
        boolean containsToAdd = false;
        boolean containsToRemove = false;

        // One pass over the children sets both flags; because cmpRemove was nulled when it equals
        // cmpAdd, a child can match at most one flag. Example: in HTML mode with only the ortho
        // panel shown, the scroll pane is not found and the ortho panel is, so the pane is added
        // and the panel removed.
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            Component c = getComponent(i);
            if (c == cmpRemove) {
                containsToRemove = true;
            } else if (c == cmpAdd) {
                containsToAdd = true;
            }
        }

        // These guards make a repeated call in the same mode change nothing.
        if (cmpAdd != null && !containsToAdd)
            add(cmpAdd);
        if (cmpRemove != null && containsToRemove)
            remove(cmpRemove);

    }

    /**
     * Set the title according to the current text of the site node container.
     */
    public void setTitleAccordingToCurrentUrl() {
        // With no container the title is cleared to an empty string.
        if (m_siteNodeContainer != null)
            setTitleText(m_siteNodeContainer.getCurrentText());
        else
            setTitleText("");
    }

    private void addActionScreenshot(DefaultDockActionSource actions) {
        SimpleButtonAction button = new SimpleButtonAction();

        button.setText(Translation.getString("DF_SiteLevelView.ttc.Screenshot"));
        button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "export", 18));
        // Clicks call this view's screenShot method.
        button.addActionListener(this::screenShot);
        actions.add(button);
    }



    @Override
    public void doClose() {
        // The base class runs first, then the container and, if it exists, its ortho panel are
        // marked hidden; doShow follows the same order with true.
        super.doClose();
        m_siteNodeContainer.setShown(false);
        if (panel() != null)
			panel().setShown(false);
    }

    @Override
    public void doShow() {
        super.doShow();
        m_siteNodeContainer.setShown(true);
        if (panel() != null)
			panel().setShown(true);
    }

    // ##################################### RvSiteStructureListener methods
    // #####################################

    public void DEItemAdded(RvSiteStructureEvent e) {
    }

    public void DEItemRemoved(RvSiteStructureEvent e) {
    }

    public void DEItemModified(RvSiteStructureEvent e) {
    }

    @Override
    public void DEItemGroupModified(RvSiteStructureEvent e) {
    }

    @Override
    public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {
    }

    public void siteStructureNodeSelectionModified(final RvSiteStructureEvent e) {
        // Events whose node is not a site structure node are ignored.
        if (!(e.node() instanceof RvSiteStructureNode))
            return;
    
        // A hidden view is shown; a view that is already showing is brought to the front of its
        // dock parent.
        if (!isDockableShowing())
            this.doShow();
        else
            getDockParent().setFrontDockable(this);
    }

    public void siteStructureNodeModified(RvSiteStructureEvent e) {
        // Without an ortho panel the event is dropped; otherwise the event's node is applied to
        // the panel as a site level.
        if (panel() == null)
            return;
        panel().applySiteLevel((RvSiteStructureNode) e.node());
    }

    public void siteStructurePovModified(RvSiteStructureEvent e) {
    }

    public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {
    }

    public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
    }

    public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
    }

    public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
    }

    public void metadataSetModified(RvSiteStructureEvent e) {
    }

    public void structureModified(RvSiteStructureEvent e) {
    }

    public void siteStructureNodeAdded(RvSiteStructureEvent e) {
    }

    public void siteStructureNodeRemoved(RvSiteStructureEvent e) {
    }

    @Override
    public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    public void octreeContextSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    public void transientDataManagerSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    public void transientDataSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    protected java.nio.file.Path getIconPathRel() {
        // Relative icon path built from the menus directory and the map icon name.
        return Paths.get("icons/menus/", "map");
    }
}
