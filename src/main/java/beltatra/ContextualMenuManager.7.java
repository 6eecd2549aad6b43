package beltatra;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import clash.ClashDEElement;
import clash.RvClashManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvOctreeContext;

import trajectories.TrajectoryBrowser;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSphere4PointsSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

public class ContextualMenuManager extends RvContextualMenuManager
{
	// ========================================================================
	// Menu entries - method definitions
	// ========================================================================
	// Duplicate item
	// ========================================================================	
	private void createDuplicateMenuEntry(RvAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvGroupStructureNode groupnode)
    {
	    // only if not in create mode and if operation is allowed
	    if (appState.createMode() || !groupnode.getItemGroup().allowsOperation(8))
	    {
	    	return;
	    }
	    // ---
	    RvGroupStructureNode destgsnode = groupnode;
	    String itemText = "ContextualMenuManager.ttc.copyItem";
	    Runnable r = () ->
	    {
	    	// The copy takes the source name with " (copy)" appended.
	    	appState.copyItem(item, destgsnode, item.name() + " (copy)");
	    };
	    RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
	    contextualMenuItems.add(menuItem);
    }
	// ========================================================================
	// Sequential Selector related methods
	// ========================================================================
	 /**
     * Creates the sub-menu for the creation of new items: points, cylinders, etc...
     */
    private void createSeqSelMenuEntries(RvDEItem item, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems)
    {
    	// On touch screens no creation sub-menu is added at all, including the duplicate entry.
    	if (Feature.TOUCH_SCREEN.isAvailable())
    	{
    		return;
    	}
    	// ---
    	List<IRvMenuItem> subMenuItems = new ArrayList<>();
    	// Duplicating needs the item's group node, so items without a group get no duplicate entry
    	// and no leading separator.
    	if (item != null && item.getGroup() != null)
    	{
    		createDuplicateMenuEntry(getAppState(), item, subMenuItems, item.getGroup().getGroupStructureNode());
    		subMenuItems.add(new RvPopupMenu.Separator());
    	}
    	if (Feature.ObjectConstruction.isAvailable())
    	{
	    	createSequentialMenuEntries(item, subMenuItems);
	    	createCenterPointMenuEntry(item, subMenuItems);
	    	createCSMenuEntry(item, subMenuItems);
	    	// generic cylinder or cone
	    	if (item instanceof RvGenericCylinderItem || item instanceof RvGenericConeItem)
	    	{
	    		createLineAxisMenuEntry(item, subMenuItems);
	    	}
	    	// circle or generic cylinder
	    	if (item instanceof RvCircleItem || item instanceof RvGenericCylinderItem)
	    	{
	    		createConeFromCircleMenuEntry(item, fromThisComponent, subMenuItems);
	    	}
	    	// circle or generic cylinder or generic cone
	    	if (item instanceof RvCircleItem || item instanceof RvGenericCylinderItem || item instanceof RvGenericConeItem)
	    	{
	    		createConeFromCircleDialogMenuEntry(item, fromThisComponent, subMenuItems);
	    	}
			// Circle and ellipse creation is offered only for line items that form a rectangle.
			if (item instanceof RvLineItem itemLine && itemLine.isRectangle())
			{
				createCircleMenuEntry(itemLine, subMenuItems);
				createEllipseMenuEntry(itemLine, subMenuItems);
			}
    	}
    	// With nothing to offer, neither the group nor its trailing separator is added, so the
    	// menu has no empty sub-menu.
    	if (subMenuItems.isEmpty())
    	{
    		return;
    	}
    	RvMenuItemGroup mgCreation = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.createItems"), "icons/toolbar/trihedron.png");
    	mgCreation.add(subMenuItems);
    	contextualMenuItems.add(mgCreation);
    	contextualMenuItems.add(new RvPopupMenu.Separator());
    }	
    /**
     * Adds the sequential selector entries to the given sub-menu.
     */
    private void createSequentialMenuEntries(RvDEItem itemFirst, List<IRvMenuItem> subMenuItems)
    {
    	// Also guarded here so the method can be called on its own, not only from
    	// createSeqSelMenuEntries.
    	if (!Feature.ObjectConstruction.isAvailable())
    	{
    		return;
    	}
    	// The selector objects are discarded, so each entry can only come from the selector's
    	// constructor acting on subMenuItems. The construction order sets the menu order.
    	final int iSize = 16;
    	new RvSpherePlaneSelector(subMenuItems, iSize);
    	new RvSphere2PlaneSelector(subMenuItems, iSize);
    	new RvPointPlaneSelector(subMenuItems, iSize);
    	new RvPlaneSelector(subMenuItems, iSize);
    	new RvCylinderPlaneSelector(subMenuItems, iSize);
    	new RvLineSphereSelector(subMenuItems, iSize);
    	new RvLineCylinderSelector(subMenuItems, iSize);
    	new RvLinePlaneInterSelector(subMenuItems, iSize);
    	new RvLinePlaneSelector(subMenuItems, iSize);
    	new RvPointLineSelector(subMenuItems, iSize);
    	new RvThreePlaneSelector(subMenuItems, iSize);
    	new RvTwoLineSelector(subMenuItems, iSize);
    	new RvTwoPlaneSelector(subMenuItems, iSize);
    	new RvSphere4PointsSelector(subMenuItems, iSize);
    }
	private void loadImageEntry(List<IRvMenuItem> contextualMenuItems)
	{
	    Runnable rLoadImg = () ->
	    {
		    File file = Paths.get("D:\\OCLA\\DATA\\STRUCTURE\\HANGAR\\Stations\\H_1\\IMG\\H_ 1_G.jpg").toFile();
		    BufferedImage img = RvUtilImage.load(file);
		    RvUtilImage.debugImg(img, "LARGE JPG");
	    };
	    RvMenuItem menuItem = new RvMenuItem("HUGE", false, "icons/contextmenu/import.png", rLoadImg);
	    contextualMenuItems.add(menuItem);
    }	
	// ========================================================================
	private void createCircleMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCircle");
		String sIcon = "icons/toolbar/sphere.png";
		Runnable rCreateCS = () ->
		{
			// A null result adds nothing and leaves the selection unchanged. A circle that is
			// created goes into the rectangle's group and site path and then becomes the
			// selection.
			RvCircleItem itemCircle = RvCircleItem.createFromRectangle(itemLine);
			if (itemCircle == null)
			{
				return;
			}
			itemCircle.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemCircle);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}
	private void createEllipseMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createEllipse");
		String sIcon = "icons/toolbar/sphere.png";
		Runnable rCreateCS = () ->
		{
			// Same rule as for the circle: null adds nothing, otherwise the ellipse joins the
			// rectangle's group and site path and is selected.
			RvEllipseItem itemEllipse = RvEllipseItem.createFromRectangle(itemLine);
			if (itemEllipse == null)
			{
				return;
			}
			itemEllipse.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemEllipse);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}	
	private void createLineAxisMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createLineAxis");
		String sIcon = "icons/toolbar/segment.png";
		Runnable rCreateCS = () ->
		{
			RvLineItem itemLine = null;
			// Only cylinders and cones produce an axis line. For any other item the line stays
			// null and nothing is added.
			if (item instanceof RvGenericCylinderItem cylinder)
			{
				itemLine = RvLineItem.createFromCylinderAxis(cylinder);
			}
			else if (item instanceof RvGenericConeItem cone)
			{
				itemLine = RvLineItem.createFromConeAxis(cone);
			}
			if (itemLine == null)
			{
				return;
			}
			itemLine.introduceToDE(item.getGroup(), item.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemLine);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}
	private void createConeFromCircleMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreation ");
		String sIcon = "icons/treetable/cone.png";
		Runnable rCreateCone = () ->
		{
			RvGenericConeItem itemCone = null;
			// Circles and generic cylinders are the only sources. Any other item leaves the cone
			// null, so nothing is added.
			if (itemWithCircle instanceof RvCircleItem circleItem)
			{
				itemCone = RvGenericConeItem.createFromCircle(circleItem);
			}
			else if (itemWithCircle instanceof RvGenericCylinderItem cylinderItem)
			{
				itemCone = RvGenericConeItem.createFromCylinder(cylinderItem);
			}
			if (itemCone == null)
			{
				return;
			}
			itemCone.introduceToDE(itemWithCircle.getGroup(), itemWithCircle.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemCone);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
		contextualMenuItems.add(menuEntry);
	}
	private void createConeFromCircleDialogMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreationDialog");
		String sIcon = "icons/treetable/cone.png";
		Runnable rCreateCone = () ->
		{
			RvDEItem extrusion = extrudeToConeItem(itemWithCircle, fromThisComponent);
			// A null extrusion adds nothing. Otherwise the result joins the source item's group
			// and site path and is selected.
			if (extrusion == null)
			{
				return;
			}
			extrusion.introduceToDE(itemWithCircle.getGroup(), itemWithCircle.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(extrusion);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
		contextualMenuItems.add(menuEntry);
	}
	// ========================================================================
	private void createCenterPointMenuEntry(final RvDEItem item, List<IRvMenuItem> contextualMenuItems)
	{
		if (item ==  null)
		{
			return;
		}
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCenterPoint");
		String sIcon = "icons/toolbar/point.png";
		Runnable rCreateCS = () ->
		{
			RvPointItem itemPoint = RvDEItem.createPointFromItem(item);
			if (itemPoint == null)
			{
				return;
			}
			itemPoint.introduceToDE(item.getGroup(), item.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemPoint);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}
	// ========================================================================
	private void createCSMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems)
	{
		if (item ==  null)
		{
			return;
		}
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCS");
		String sIcon = "icons/toolbar/trihedron.png";
		Runnable rCreateCS = () ->
		{
			RvCartesianSystem cartSys = item.createCSFromVertex();
			if (cartSys == null)
			{
				return;
			}
			// The trihedron goes into the currently active group, not the item's own group, and it
			// is not selected afterwards.
			RvGroupStructureNode activeGroupNode = RvSelectionManager.getActiveGroup().getGroupStructureNode();
			RvCoordinateSystem coordSys = new RvCoordinateSystem(cartSys, item.getRelatedProject(), IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED, item.getName() + " CS", null);
			RvTrihedronItem itemTH = RvTrihedronItem.createFromCS(coordSys, activeGroupNode);
			// Both drawn flags are set so the new trihedron appears in the 3D view right away.
			itemTH.setValue(ElementProperty.DRAWN, true, true);
			itemTH.setValue(ElementProperty.DRAWN_IN_3D, true, true);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
		// This entry adds its own trailing separator, so the entries after it in the sub-menu
		// start a new block.
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}
	// ========================================================================
	// DEMOLITION / RECONSTRUCTION
	// ========================================================================
	private void demoMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems, Object fromThisComponent)
	{
		// demolition manager frame must be visible
		if (!getCore().isDemoManFrameVisible() || !Feature.DEMOL_EDIT.isAvailable())
		{
			return;
		}
		// No entry is offered unless the item can be demolished or constructed.
		if (!item.canDemolish() && !item.canConstruct())
		{
			return;
		}
		// Items already held in a clipping container get no demolition entry.
		if (item.canClip())
		{
			final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
			RegionContainer cont = manClipping.getFirstContainer(item);
			boolean isInClippingList = cont instanceof ClippingContainer;
			if (isInClippingList)
			{
				return;
			}
		}
		// ---
		final RvDemoManager hDemoMan = RvDemoManager.getInstance();
		// This state is captured when the menu is built, so the entry text, the icon and the
		// action all flip relative to the state at that moment, not at click time.
		boolean isDemolished = hDemoMan.isParticipating(item);
		// ===========================================================
		// menu text
		// ===========================================================
		String demoText;
		// Constructable items take priority: an item that can both construct and demolish gets the
		// construct/deconstruct wording.
		if (item.canConstruct())
		{
			demoText = isDemolished ? "ContextualMenuManager.ttc.deconstructInStation" : "ContextualMenuManager.ttc.constructInStation";
		}
		else
		{
			demoText = isDemolished ? "ContextualMenuManager.ttc.undemolishInStation" : "ContextualMenuManager.ttc.demolishInStation";
		}
		String demoIcon = isDemolished ? "icons/contextmenu/undemolition_16x16.png" : "icons/contextmenu/demolition_16x16.png";
		final RvDemoCampaign camp = hDemoMan.getActiveCampaign();
		// ---
		final boolean bFromCanvas = fromThisComponent instanceof RvCanvas3D;
		Runnable rDemo = () ->
		{
			// Hides the item in point-of-view panels when it is being demolished or constructed,
			// and shows it again when that is undone.
			item.setDrawnOnPovView(isDemolished, true);
			RvSelectionManager.getCurrent().deselectElement(item);
			final boolean bAuto = hDemoMan.isAutoPreview();
			// user option for automatic refresh view
			if (bFromCanvas && !isDemolished && !bAuto)
			{
				// OK_OPTION and YES_OPTION share the value 0, so this test matches the Yes button
				// of the YES_NO dialog.
				if (JOptionPane.showConfirmDialog(getAppState().getApplicationFrame(), RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView"), RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
				{
					hDemoMan.setAutoPreview(true);
				}
			}
			// ---restrict operation to the point of view panel, if it is present
			if (bFromCanvas)
			{
				RvPanel panel = ((RvCanvas3D)fromThisComponent).panel();
				if (panel instanceof RvPanelPointOfView pov)
				{
					hDemoMan.restrictTo(pov);
				}
			}
			// ---
			try
			{
				// Undoing sets the status to NONE. Otherwise the item gets the active campaign's
				// current status.
				if (!camp.setGlobalStatus(item, item.getRelatedProject(), isDemolished ? RvDemoManager.DEMO_STATUS.NONE : camp.getStatus(), true)) 
				{
					String sError = RvTranslation.getString("RvLocatorDemolitionInfo.noLocators");
					Rvlog.logger.warn(sError);
					IRvNotifProgress notif = hDemoMan.createDemoProgressNotif("Error");
					notif.fail(sError);
				}
			}
			catch (Exception e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
				// The finally block still runs after this return, so the preview flag and the view
				// restriction are reset on failure too.
				return;
			}
			finally 
			{
				// Restores the auto-preview flag read before the dialog, so a Yes answer above
				// only lasts for this one operation. Because this is in finally, it also runs
				// after an exception, and the view restriction is always cleared.
				hDemoMan.setAutoPreview(bAuto);
				hDemoMan.restrictTo(null);
			}
		};
		RvMenuItem menuDemo = new RvMenuItem(demoText, demoIcon, rDemo);
		contextualMenuItems.add(menuDemo);
		contextualMenuItems.add(new RvPopupMenu.Separator());		
	}
	void clashMenuEntry(RvDEElement elem, List<IRvMenuItem> items)
	{
		// ---
		if (Feature.COLLISION.isAvailable() && elem != null)
		{
			// ===========================================================
			// Check pre-conditions for collision detection
			// ===========================================================
			// cannot add a locked or default group
			if (elem instanceof RvDEItemGroup group)
			{
				if (group.isLocked() || group.isDefaultGroup())
				{
					return;
				}
			}
			// cannot add a locked item
			if (elem instanceof RvDEItem item)
			{
				if (item.isLocked())
				{
					return;
				}
			}
			if (!elem.canBeUsedInClashDetection())
			{
				return;
			}
			// ===========================================================
			// check if in clash menu and thus if the rest of the gui should be displayed
			// ===========================================================
			RvConfigurationManager params = new RvConfigurationManager();
			// The element travels to the clash detection run under the key "ELEM".
			params.setConfigurationItem("ELEM", elem);
			RvClashManager  clashManager = RvClashManager.getInstance();
			// check if element belongs to a registered group/item
			boolean belongsToRegisteredElement = clashManager.belongsToRegisteredClashElement(elem, false);
			if (belongsToRegisteredElement)
			{
				return;
			}
			// offer removal if the element itself is registered, addition otherwise
			boolean bIsDirectlyRegistered = clashManager.isElementInList(elem);
			String itemText = bIsDirectlyRegistered ? "ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";
			RvTranslation translation = new RvTranslation(itemText); 
			Runnable r = clashDetectionRunnable(elem, params, bIsDirectlyRegistered, translation);
			RvMenuItem menuItem = new RvMenuItem(translation, "icons/contextmenu/cloudClash.png", r);
			// The entry is added as its own section and marked as advanced.
			RvPopupMenu.addSection(items, menuItem.advanced());
		}
	}
	private Runnable clashDetectionRunnable(RvDEElement elem, RvConfigurationManager params, boolean bIsDirectlyRegistered, RvTranslation translation)
	{
		return () ->
		{
			RvAppState appState = getAppState();
			// automatically add/remove children of the current group
			boolean bDoClashDetection = false;
			RvClashManager clashManager = RvClashManager.getInstance();
			List<ClashDEElement> registeredChildren = null;
			// Only groups can have registered children. For any other element the list stays null
			// and the else branch runs.
			if (elem instanceof RvDEItemGroup group)
			{
				registeredChildren = clashManager.getRegisteredChildren(group);
			}
			if (!RvUtil.isNullOrEmpty(registeredChildren))
			{
				// bDoClashDetection is always false at this point and is only passed in as the
				// starting value.
				bDoClashDetection = handleRegisteredChildren(translation, clashManager, registeredChildren, bDoClashDetection);
			}
			else
			{
				bDoClashDetection = handleElemAlreadyInList(elem, bIsDirectlyRegistered);
			}
			if (bDoClashDetection)
			{
				appState.doClashDetection(params);
			}
		};
	}
	private boolean handleElemAlreadyInList(RvDEElement elem, boolean bIsDirectlyRegistered)
	{
		// On removal, the trajectory browser is closed if it needs to be and the element's
		// trajectory data is dropped. On addition this is skipped.
		if (bIsDirectlyRegistered)
		{
			// clean up any related trajectory data
			TrajectoryBrowser trajectoryBrowser = TrajectoryBrowser.getCurrent();
			trajectoryBrowser.closeTrajectoryBrowserIfNeeded(elem);
			trajectoryBrowser.removeTrajectoryDataIfExists(elem);
		}
		// Always true, so clash detection reruns after both an addition and a removal.
		boolean bDoClashDetection = true;
		return bDoClashDetection;
	}
}
