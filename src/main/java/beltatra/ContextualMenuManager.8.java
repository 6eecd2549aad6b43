package beltatra;

import IO.Export_import_Objects;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvEditableSiteStructureNode;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import clash.ClashDEElement;
import clash.RvClashManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;
import io.files.GroupFileFormat;
import io.project.IRvProject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import main.MySurvey_Core;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.lines.RvLineItem;

import octree.RvOctreeContext;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tasks.RvTask;

import trajectories.TrajectoryBrowser;
import tuples.Points;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.opencv.RvUtilOCR;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

public class ContextualMenuManager extends RvContextualMenuManager
{
	/**
	 * Returns true only when the user confirms. On "No" the caller's flag comes back unchanged and
	 * nothing is removed.
	 */
	private boolean handleRegisteredChildren( RvTranslation translation, RvClashManager clashManager, List<ClashDEElement> registeredChildren, boolean bDoClashDetection  )
	{
		StringBuilder msg = new StringBuilder( RvTranslation.getString( "MySurvey_Core.ttc.moduleClash.alreadyInList" ) );

		for( ClashDEElement clashElem : registeredChildren )
			msg.append( System.lineSeparator() ).append( "- " ).append( clashElem.getName() );

		msg.append( System.lineSeparator() );
		msg.append( RvTranslation.getString( "MySurvey_Core.ttc.moduleClash.confirmDialog" ) );

		int result = JOptionPane.showConfirmDialog( RvAppState.getCurrent().getApplicationFrame(), msg, translation.toString(), JOptionPane.YES_NO_OPTION );

		if( result == JOptionPane.YES_OPTION )
		{
			// For each confirmed element, clear its clash registration, its trajectory data and,
			// for RvDEItem, its contributor flag.
			for( ClashDEElement clashElem : registeredChildren )
			{
				clashManager.removeClashElement( clashElem.getElement(), true );
				TrajectoryBrowser.getCurrent().removeTrajectoryDataIfExists( clashElem.getElement() );

				RvDEElement element = clashElem.getElement();

				if( element instanceof RvDEItem )
				{
					RvDEItem castItem = (RvDEItem) element;
					castItem.setIsClashContributor( false );
				}
			}

			bDoClashDetection = true;
		}
		return bDoClashDetection;
	}

	// Legacy clash detection entry.
	void clashMenuEntry_LEGACY( RvDEItem item,List<IRvMenuItem> contextualMenuItems )
	{
		// Adds nothing, not even the separator, when the feature is off, the item is null or it
		// cannot join clash detection.
		if( !Feature.COLLISION.isAvailable() || (item == null) || !item.canBeUsedInClashDetection() )
			return;

		final RvAppState appState = getAppState();
		final RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem( "ITEM", item );
		final RvClashManager clashManager = RvClashManager.getInstance();

		// Only the label depends on participation. Both labels run the same doClashDetection with
		// the item stored under "ITEM".
		final String itemText = clashManager.isParticipating( item ) ? 
			"ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";

		final Runnable r = () -> appState.doClashDetection( params );
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( new RvTranslation( itemText ), "icons/contextmenu/cloudClash.png", r );
		contextualMenuItems.add( menuItem );

		contextualMenuItems.add( new RvPopupMenu.Separator() );		
	}

	public void addContextualMenuItems_RvLineItem( RvConfigurationManager configMgr )
	{
		// The caller must store an RvLineItem under "ITEM", an ArrayList under "CONTEXTUAL MENU
		// ITEMS" and a Component under "COMPONENT", or the casts throw. The entry is appended to
		// that caller-owned list.
		final RvLineItem item = (RvLineItem) configMgr.getConfigurationItem( "ITEM" );
		ArrayList<IRvMenuItem> contextualMenuItems = (ArrayList<IRvMenuItem>) configMgr.getConfigurationItem( "CONTEXTUAL MENU ITEMS" );
		Component fromThisComponent = (Component)configMgr.getConfigurationItem("COMPONENT");

		final Runnable r = () -> extrudeItem( item, fromThisComponent );
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( "ContextualMenuManager.ttc.extrudeLine", "icons/contextmenu/fullfold.png", r );
		contextualMenuItems.add( menuItem );
	}

	public void addContextualMenuItems_RvGenericSegmentItem( RvConfigurationManager configMgr )
	{
		// Segment items share the line entries, so their "ITEM" must also be an RvLineItem.
		addContextualMenuItems_RvLineItem( configMgr );
	}

	public void addContextualMenuItems_RvGenericPolygonItem( RvConfigurationManager configMgr )
	{
		addContextualMenuItems_RvLineItem( configMgr );
	}

	public void addContextualMenuItems_RvGenericRectangleItem( RvConfigurationManager configMgr )
	{
		addContextualMenuItems_RvLineItem( configMgr );
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructureNode( @NotNull RvContextMenuEvent e )
	{
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		final RvAppState appState = getAppState();
		final RvSiteStructureNode siteNode = (RvSiteStructureNode) e.prov();
		boolean canCollapseParent = true;
		String parentName = siteNode.parentname();

		// Nodes directly under "[ROOT]" get no "fold parent" entry.
		if( "[ROOT]".equals( parentName ) )
			canCollapseParent = false;

		addEntriesNode( contextualMenuItems, appState, siteNode, canCollapseParent );
		return contextualMenuItems;
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvAcquisitionCampaign( @NotNull RvContextMenuEvent e )
	{
		// Always returns an empty list.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		return contextualMenuItems;
	}

	protected void addEntriesNode( List<IRvMenuItem> vEntries, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent )
	{
		// Without a site browser no entries are added, because the collapse action needs it.
		if( appState.siteBrowser() == null )
			return;

		// Contextual menu entries for a node in the site structure
		// depend on the access state of the related project.

		final IRvProject project = RvProjectManager.getRelatedProject( siteNode );
		String itemText = siteNode.name();
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem( new RvNonTranslation( itemText ), "icons/treetable/pastille.png" );

		vEntries.add( menuItem );
		vEntries.add( new RvPopupMenu.Separator() );

		// An invalid or restricted project gets only the title and one disabled entry, and every
		// other entry is skipped.
		if( !project.isValid() )
		{
			menuItem = new RvPopupMenu.RvMenuItem( "ContextualMenuManager.accessImpossible", null );
			menuItem.disable();
			vEntries.add( menuItem );
			return;
		}
		else if( project.isRestrictedAccess() )
		{
			menuItem = new RvPopupMenu.RvMenuItem( "ContextualMenuManager.accessIsRestricted", null );
			menuItem.disable();
			vEntries.add( menuItem );
			return;
		}

		RvSiteStructureNode node = siteNode;

		// Only editable nodes get project, level, POV, delete and export entries.
		if( node instanceof RvEditableSiteStructureNode )
		{
			RvEditableSiteStructureNode castNode = (RvEditableSiteStructureNode) node;
			addNodeEntries( vEntries, castNode );
		}
		addCollapseEntry( vEntries, appState, siteNode, canCollapseParent );
		addPointCloudEntry( vEntries, siteNode );

		addEntryOCRBatch( vEntries, siteNode );
	}

	protected void addNodeEntries( List<IRvMenuItem> vEntries, RvEditableSiteStructureNode siteNode )
	{
		final boolean isProject = siteNode.isProject();
		final RvProject project = siteNode.getRelatedProject();
		// iNum holds the list size before this node's entries, so a separator is added only when
		// something was appended. In the project branch it is reset after the project entries, so
		// the final separator depends only on the CSV entry.
		int iNum = vEntries.size();

		if( isProject )
		{
			List<IRvMenuItem> vProjectEntries = project.getProjectContextualMenu( false, siteNode );
			vEntries.addAll( vProjectEntries );
			iNum = vEntries.size();
		}
		else
		{
			RvProject.addNewLevelEntry( vEntries, siteNode );
			addNodePOVEntry( vEntries, siteNode );
			createConvertLevelEntry( vEntries, siteNode );
			createDeleteNodeEntry( vEntries, siteNode );

			// Ligne de séparation si des entrées de menu ont été ajoutées.

			if( iNum != vEntries.size() )
			{
				vEntries.add( new RvPopupMenu.Separator() );
				iNum = vEntries.size();
			}
		}
		createEntryExportPovCSV( vEntries, siteNode );

		// Ligne de séparation si des entrées de menu ont été ajoutées.

		if( iNum != vEntries.size() )
			vEntries.add( new RvPopupMenu.Separator() );
	}

	private void createDeleteNodeEntry( List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode )
	{
		if( !siteNode.allowsDelete() )
			return;

		// The separator sets the delete entry apart from the entries above it.
		vEntries.add( new RvPopupMenu.Separator() );

		final RvTranslation tText = new RvTranslation( "ContextualMenuManager.ttc.handlerDeleteLevel" );
		final String itemIcon = "icons/contextmenu/delete.png";
		final Runnable r = () -> getAppState().callSiteStructureNodeDeletion( siteNode );
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tText, itemIcon, r );
		vEntries.add( menuItem );
	}

	protected void addCollapseEntry( List<IRvMenuItem> contextualMenuItems, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent )
	{
		if( canCollapseParent && (siteNode.parent() != null) )
		{
			final RvTranslation tr = new RvTranslation( "ContextualMenuManager.ttc.foldparent" );
			final Runnable r = () -> appState.siteBrowser().collapse( siteNode.parent() );
			final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tr, "icons/contextmenu/fullfold.png", r );
			contextualMenuItems.add( menuItem );
		}
	}

	protected void addPointCloudEntry( List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode )
	{
		// Needs POINT_CLOUD plus either POCFeatures or a development environment.
		if( !Feature.POINT_CLOUD.isAvailable() || !(Feature.POCFeatures.isAvailable() || RvDebug.isDevelopmentEnvironment()) )
			return;

		final RvBoundingBox bb = siteNode.getBoundingBox();
		final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		// If a clipping container already covers the node's box, the entry stops isolating it.
		// Otherwise a new ClippingContainer is built, and toggling adds it.
		RegionContainer cont = manClipping.getFirstContainer( bb );
		final boolean bIsIso = (cont != null);

		if( !bIsIso )
			cont = new ClippingContainer( bb, siteNode.getRelatedProject() );

		final RvTranslation trPrefix = new RvTranslation( bIsIso ? "ContextualMenuManager.stopIsolating"
				: "ContextualMenuManager.isolate" );
		RvTranslation trPointCloud = new RvTranslation( "ContextualMenuManager.inPointCloud", trPrefix );
		// Any container returned by getFirstContainer must be a ClippingContainer, or this cast
		// throws.
		final ClippingContainer ev = (ClippingContainer) cont;
		final Runnable rIso = () -> manClipping.toggleInList( ev, false );

		final RvPopupMenu.RvMenuItem menuIso = new RvPopupMenu.RvMenuItem( trPointCloud, "icons/treetable/cloudviolet.png", rIso );
		contextualMenuItems.add( menuIso );
		contextualMenuItems.add( new RvPopupMenu.Separator() );
	}

	protected void addEntryOCRBatch( @NotNull List<IRvMenuItem> subMenuItems,@NotNull RvSiteStructureNode siteNode  )
	{
		if( !Feature.OCR.isAvailable( ) )
			return;

		// One SwingWorker is built per menu. A SwingWorker runs doInBackground only once, however
		// often execute is called.
		SwingWorker<Boolean, Boolean> worker =(new SwingWorker<Boolean, Boolean>(){
			@Override
			protected Boolean doInBackground()
			{
				final IRvNotifProgress notif = RvDemoManager.getInstance().createDemoProgressNotif( RvTranslation.getString( "ContextualMenuManager.ttc.ocrBatch" ) );
				notif.setText( RvTranslation.getString( "ContextualMenuManager.ttc.ocrWait" ) );
				int num = siteNode.getNumNodesRecursive();
				// Lambda captures must be effectively final, so the counters are AtomicIntegers.
				// getAndIncrement returns the value before the increment, so the first locator
				// reports 0%. For example, with num = 4 and i = 2, the bar shows 50%.
				final AtomicInteger i = new AtomicInteger(0);
				final AtomicInteger numFailed = new AtomicInteger(0);
				siteNode.forAllChildrenRecursive( node -> 
					{
						for( RvLocator loc : node.locators( ) )
						{
							// A failed locator is only counted, and the loop goes on with the
							// remaining locators.
							if( !RvUtilOCR.run(loc , notif) )
								numFailed.incrementAndGet();
							notif.setPercent( 100f * i.getAndIncrement( ) / num );
						}
						return true;
					} );
				if( numFailed.get( ) > 0 )
					notif.addInfo( numFailed.get( ) + " station(s) failed." );
				else
					notif.addInfo( "All stations succeeded." );
				notif.finish( );
				return true;
			}
		} );
		RvTranslation  tr = new RvTranslation( "ContextualMenuManager.ttc.ocrBatch" );
		IRvMenuItem entry = new RvPopupMenu.RvMenuItem(tr,
			"DAC/contextmenu/attach_front.png", worker::execute );

		entry.disable( );
		subMenuItems.add( entry );
		if( !RvUtil.isNullOrEmpty( subMenuItems ) )
			subMenuItems.add( new RvPopupMenu.Separator( ) );
	}

	private void createConvertLevelEntry( List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel )
	{
		if( (nodeLevel == null) || !getAppState().getEditorMode() )
			return;

		final RvTranslation tText = new RvTranslation( "ContextualMenuManager.ttc.handlerConvertLevel" );
		final String itemIcon = "icons/toolbar/managerSave.png";

		final Runnable r = () ->
		{
			final RvTask task = new RvTask();
			final IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif( "",
					RvTranslation.getString( "RvLocatorDemolitionInfo.newStation", "Batch" ),  0f  );
			task.setNotif( notif );
			final RvSiteStructure ss = nodeLevel.getRelatedSiteStructure();
			// Short-circuits on a missing site structure. Saving and refreshing happen only on
			// success, but the notification is always finished.
			final boolean bSuccess = (ss != null) && ss.batchConvertNodes( nodeLevel, true, task );

			if( bSuccess )
			{
				RvProjectManager.getCurrent().saveSiteStructureFile( nodeLevel.getRelatedProject(), true, notif );
				RvSelectionManager.getCurrent().refreshPM();
			}
			notif.finish();
		};

		// The Thread is created once when the entry is built, and the click only starts it. A Java
		// Thread can be started only once.
		final IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tText, itemIcon, ( new Thread( r ) )::start );
		contextualMenuItems.add( menuItem );
	}

	private void addNodePOVEntry( List<IRvMenuItem> contextualMenuItems, @Nullable RvSiteStructureNode nodeLevel )
	{
		if( !getAppState().getEditorMode() )
			return;

		RvTranslation tr = new RvTranslation( "ContextualMenuManager.ttc.handlerEmptyPOV" );
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/contextmenu/loadProject", nodeLevel::addLocatorIncomplete );
		contextualMenuItems.add( menuItem );


		tr = new RvTranslation( "ContextualMenuManager.ttc.handlerAddPOV" );
		MySurvey_Core core = getCore();
		menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/contextmenu/loadProject", 
			()-> core.openImportPanoDlg( nodeLevel ) );

		contextualMenuItems.add( menuItem );

		// Only the label varies with MSCREATOR_SCAN, and the action is the same.
		tr = new RvTranslation( Feature.MSCREATOR_SCAN.isAvailable( )
			? "ContextualMenuManager.ttc.handlerImportPOV"
			: "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly" );
		menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/contextmenu/loadProject", () ->
		{
			IRvNotifProgress notif = core.importLocatorsExternal( nodeLevel );
			notif.finish();
		} );
		contextualMenuItems.add( menuItem );

	}

	private void createEntryExportPovCSV( List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel )
	{
		// CSV export is not offered on touch-screen setups.
		if( (nodeLevel == null) || Feature.TOUCH_SCREEN.isAvailable() )
			return;

		RvTranslation tr = new RvTranslation( "ContextualMenuManager.ttc.handlerExportCSV" );
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/toolbar/managerExportCSV",
				() -> Export_import_Objects.exportPovsRecursively( GroupFileFormat.CSV, nodeLevel, tr ) );

		contextualMenuItems.add( menuItem );
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructurePov( @NotNull RvContextMenuEvent e )
	{
		final RvSiteStructurePov sspov = (RvSiteStructurePov) e.prov();
		final List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		sspov.addPOVEntries( contextualMenuItems, true );

		return contextualMenuItems;
	}

	public void getContextualMenuItems_RvPanel( RvProject refProject, @NotNull RvContextMenuEvent e,
			List<IRvMenuItem> contextualMenuItems )
	{
		// The event component must be an RvCanvas3D.
		final RvPanel panel = ( (RvCanvas3D) e.component() ).panel();
		createPickNorth( e, contextualMenuItems );

		RvPopupMenu.RvMenuItemGroup pocEntries = createPOCMenuEntries( refProject, panel );

		if( pocEntries != null )
			pocEntries.setAdvanced( true );

		RvPopupMenu.addSection( contextualMenuItems, pocEntries );

		createMenuDetect( refProject, panel, e, contextualMenuItems );
	}

	private void createPickNorth( @NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems )
	{
		// With no app state this counts as not being in editor mode.
		if( !RvUtil.defaultIfNull( getAppState(), RvAppState::getEditorMode, false ) )
			return;

		Object prov = e.prov();
		if( !( prov instanceof RvPanelPointOfView panelPOV ) )
			return;

		RvLocator locator = panelPOV.locator();
		if( ( locator == null ) ||  !locator.isUHD( ) )
			return;

		// The angle is computed from the mouse position when the menu is built, so the click
		// applies the direction under the right-click point, not the cursor position at selection
		// time.
		double imageRotationatGivenPickedPoint = 
			panelPOV.getNorthAngleFromMouse( locator );

		Runnable r = () ->
			locator.setNorthAngle( imageRotationatGivenPickedPoint );

		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
			new RvTranslation( "ContextualMenuManager.ttc.pickNorthDir" ), "", r );

		contextualMenuItems.add( menuItem );		
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView( @NotNull RvContextMenuEvent e )
	{
		return getContextualMenuItems_RvPanelPointOfView( e, new ArrayList<IRvMenuItem>() );
	}

	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView( @NotNull RvContextMenuEvent e, 
		@NotNull List<IRvMenuItem> menuItems )
	{
		// Assumes the canvas panel is an RvPanelPointOfView.
		final RvPanelPointOfView panelPOV = (RvPanelPointOfView) ( (RvCanvas3D) e.component() ).panel();
		final RvLocator locator = panelPOV.locator();

		// Without a locator the given list is returned unchanged.
		if( locator == null )
			return menuItems;

		final RvSiteStructurePov sspov = locator.siteStructurePov();
		final RvProject refProject = locator.getRelatedProject();

		// 3D position of the click target on the panel
		final Points.Point3d pivot = getClickedPosition( refProject, panelPOV, e, locator );
		sspov.createLocate3DEntry( locator, pivot, pivot, menuItems );

		createDemolRefreshEntry( menuItems, panelPOV );
		sspov.addEntryOCR( menuItems, panelPOV.locator() );
		// General panel entries come after the POV-specific ones.
		getContextualMenuItems_RvPanel( refProject, e, menuItems );
		return menuItems;
	}
}
