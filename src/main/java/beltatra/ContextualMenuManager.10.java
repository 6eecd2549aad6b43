package beltatra;
import IO.ImportImagePano;

import algo.IRvElement4D;
import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;

import io.LocSourceType;
import io.project.IRvProject;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import main.MySurveyAppState;
import main.MySurvey_Core;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import pov.RvLocator;
import preferences.DemoPatternDialog;
import preferences.Translation;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.IFileChooser;
import util.RvNonTranslation;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.Toggle;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public class ContextualMenuManager extends RvContextualMenuManager {
		
	/**
	 * Menu contextuel pour la vue ortho projetée
	 * @param e
	 * @param contMenuItem
	 * @return
	 */
	public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e,
			@Nullable List<IRvMenuItem> contMenuItem) {
		// No items are added here. The given list comes back unchanged, or a new empty list when
		// null.
		List<IRvMenuItem> contextualMenuItems = contMenuItem != null ? contMenuItem :new ArrayList<>(); 
		return contextualMenuItems;
	}
 
	protected void addExportStationMenu(List<IRvMenuItem> contextualMenuItems, RvLocator loc) {
		RvTranslation trText = new RvTranslation("RvDemoManager.exportLocator");
		Runnable r = RvDemoManager.getInstance()
				.getRunnableDemoExport(loc, MySurveyAppState.getCurrent().getApplicationFrame());	
		RvPopupMenu.RvMenuItem menuitem	= new RvPopupMenu.RvMenuItem(trText,"Demolition/show_demolition",r);
		
		contextualMenuItems.add(menuitem);
	}

	protected void addRefreshDemoView(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov, RvLocator loc) {
		RvDemoManager hDemoMan=RvDemoManager.getInstance();
		boolean bDirty = loc.isDirtyDemo(); 
		RvTranslation trText = new RvTranslation("RvDemoManager.refreshPOV");
		
		
		Runnable r = createRefreshDemoViewRunnable(pov, hDemoMan);
		
		RvPopupMenu.RvMenuItem menuitem	= new RvPopupMenu.RvMenuItem(trText,"Demolition/show_demolition",r);
		// The refresh entry is always listed but can be clicked only while the locator's demo is
		// dirty.
		menuitem.setEnabled(bDirty);
		contextualMenuItems.add(menuitem);
	}

	protected Runnable createRefreshDemoViewRunnable(RvPanelPointOfView pov, RvDemoManager hDemoMan) {
		// Auto-preview is forced on only for this one update, so the refresh runs whatever the
		// user's setting is. The previous value is put back afterwards.
		return () -> {
			boolean bBefore = hDemoMan.isAutoPreview();
			hDemoMan.setAutoPreview(true);
			hDemoMan.onUpdatePanel(pov, false);
			hDemoMan.setAutoPreview(bBefore);		
		};
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e) {
		// Each call starts from a fresh list, so items never pile up across menus.
		return getContextualMenuItems_RvPanel3D(e,new ArrayList<>()) ;
	}
	
	public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e,
			List<IRvMenuItem> contextualMenuItems) {

		RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvAppState appState = getAppState();
		// The event must come from an RvCanvas3D whose panel is an RvPanel3D. Otherwise this cast
		// throws ClassCastException.
		final RvPanel3D panel3D = (RvPanel3D) ((RvCanvas3D) e.component()).panel(); 
		Point mousePositionOnClick = e.mousePos();

		// The call order sets the menu order: title, locate entries, cloud toggle, shared panel
		// entries, picked locator, 4D entries, then debug info.
		addView3DMenu(contextualMenuItems);

		addLocateIn2DViewMenu(contextualMenuItems);

		addLocateIn360viewMenu(appState, panel3D, mousePositionOnClick, contextualMenuItems);

		addToogleCloudMenu(panel3D, contextualMenuItems);
		
		getContextualMenuItems_RvPanel(activeProject, e, contextualMenuItems);
		
		addLocatorFromPointCloudMenu(e, panel3D, contextualMenuItems);

		addAnimatedObjectsMenu(activeProject, panel3D, contextualMenuItems);

		addInfoScenegraphMenu(appState, panel3D, contextualMenuItems);

		return contextualMenuItems;
	}

	protected void addInfoScenegraphMenu(RvAppState appState, RvPanel3D panel3D,
			List<IRvMenuItem> contextualMenuItems) {
		// The scenegraph details entry exists only in debug mode.
		if (Feature.DebugMode.isAvailable()) {

			Runnable r = () -> appState.displayScenegraphDetails(panel3D);
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.infoScenegraph"), r);
			contextualMenuItems.add(menuItem);
		}
	}

	protected void addToogleCloudMenu(RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems) {
		if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {
			// The separator follows the toggle only when visiting mode is available, so no stray
			// separator appears otherwise.
			Consumer<Boolean>    whatToDoWhenToggled         = b -> panel3D.doDisplayMainCampaignPointClouds(b.booleanValue())   ;
			java.util.function.Supplier<Boolean> howToGetCurrentStatus       = panel3D::isSomeMainCampaignPointCloudsDisplayed       ;
			
			Toggle toggleDisplayOctree = Toggle.createToggle(new RvTranslation("RvActionPanel.ttc.toggleCloudOff"),
					new RvTranslation("RvActionPanel.ttc.toggleCloudOn"), whatToDoWhenToggled, howToGetCurrentStatus);
			contextualMenuItems.add(toggleDisplayOctree);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
	}

	protected void addLocatorFromPointCloudMenu(RvContextMenuEvent e, RvPanel3D panel3D,
			List<IRvMenuItem> contextualMenuItems) {
		// The picked-locator entry is built only in debug or POC mode, and it is added as an
		// advanced item.
		if (Feature.DebugMode.isAvailable() || Feature.POCFeatures.isAvailable()) {
			RvTranslation itemText = new RvTranslation("BASE.PLEASE_WAIT");
			String iconPath = "icons/contextmenu/localize.png";
			// Picking is done off-thread; the item title is updated once the locator is known
			
			String[] ptr = new String[1];
			// The one-element array is a mutable holder the lambda can capture. The click reads
			// whatever the picking task last stored, and a null entry becomes "".
			Runnable whenClicked=()->{RvUtilClipboard.setClipboardContents(RvUtil.defaultIfNull(ptr[0],""));}; 
			RvPopupMenu.RvMenuItem menuItem= new RvPopupMenu.RvMenuItem(itemText, iconPath, whenClicked);
			offThreadPicking(panel3D, ptr, menuItem);
			contextualMenuItems.add(menuItem.advanced());
		}
	}

	/**
	 * Picking runs on a common-pool thread, so the menu opens with the "please wait" title and
	 * this task later writes both the title and ptr[0]. Until it finishes, a click copies an empty
	 * string.
	 */
	protected void offThreadPicking(RvPanel3D panel3D, String[] ptr, RvPopupMenu.RvMenuItem menuItem) {
		CompletableFuture.runAsync(() -> {
			Point mousePos=panel3D.getMousePosition();
			RvPickPointInfo recordHoveredInCommonSystem=panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			IRvSpatialIndexingRecord spatialIndexingRecord=RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getRecord,null);
			Object userData     = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getUserData,null)  ;
			// This is -1 when nothing was hit. That value then appears in the "none" title.
			final int locatorId = RvUtil.defaultIfNull(spatialIndexingRecord      , IRvSpatialIndexingRecord::getId,           -1);
			RvLocator locatorById =null;
			// A locator is looked up only when a record was hit and its user data is an
			// RvOctreeContext. Any other user data leaves locatorById null, and the "none" title
			// is shown.
			if(spatialIndexingRecord!=null) {
				if (userData instanceof RvOctreeContext)
				{
					RvOctreeContext context=(RvOctreeContext)userData;
					RvProject project =context.getProject();
					RvSiteStructure siteStructure = project.getSiteStructure();
					if(siteStructure!=null) {
						locatorById = siteStructure.getLocatorById(locatorId);
					}
				}
			}
			// Clearing ptr[0] here makes a later click copy "" instead of a name from an earlier
			// pick.
			if(locatorById==null) {
				menuItem.setTitle("ContextualMenuManager.pickedLocator.none", locatorId);
				ptr[0]=null;
			}else {
				menuItem.setTitle("ContextualMenuManager.pickedLocator", locatorById.name());
				ptr[0]=locatorById.name();
			}
		});
	}

	/**
	 * Menu de localisation dans la vue 360.
	 * @param appState
	 * @param panel3D
	 * @param mousePositionOnClick
	 * @param contextualMenuItems
	 */
	protected void addLocateIn360viewMenu(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick,
			List<IRvMenuItem> contextualMenuItems) {
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localize3DInPOV");
		String iconPath = "icons/contextmenu/localize.png";  

		Runnable r = createLocateIn360ViewRunnable(appState, panel3D, mousePositionOnClick);

		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText,iconPath,r);
		contextualMenuItems.add(menuItem);
	}
	
	protected Runnable createLocateIn360ViewRunnable(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick) {
		return () -> {
			// The click position is preferred. The current mouse position is used only when the
			// event gave none.
			Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel3D.getMousePosition();
			
			RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(
					mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false,0, true);

			Points.Point3d pointHoveredInCommonSystem = recordHoveredInCommonSystem != null ? 
					recordHoveredInCommonSystem.getPoint() : null;

			// Nothing happens when no cloud point is under the cursor or no site structure is
			// active.
			if (pointHoveredInCommonSystem == null) return;
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			if(siteStructure==null) return;
			RvProject project = siteStructure.getProject();
			// The locator search uses the point converted for the project. centerViewInStation
			// still gets the common-system point.
			Points.Point3d pointHovered=RvProjectManager.getPoint(pointHoveredInCommonSystem,null,project);
			
			//Essayer de trouver une station  > prend la station  
			RvBoundingBox bb=new RvBoundingBox();
			bb.add(pointHovered);
			// A box is built around the single picked point and grown by 0.15, so locators that
			// see that spot can be matched.
			bb.enhance(0.15d);
			RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project, bb);
			box.doneCreating_DUM();
			RvLocator bestVisibleLocator=box.getBestVisibleLocator(true,true,false);
			if(bestVisibleLocator!=null) {
				centerViewInStation(appState, bestVisibleLocator, pointHoveredInCommonSystem, appState.panels());
			}
		};
	}

	/**
	 * Affiche le marker 3D sur le plan 2D.
	 * @param contextualMenuItems
	 */
	protected void addLocateIn2DViewMenu(List<IRvMenuItem> contextualMenuItems) {
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localize3DOnLayout");
		String iconPath = "icons/contextmenu/localize.png"; 
		
		Runnable r = getAppState()::locateCamera3DOnKeyPlan;

		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText,iconPath,r);
		contextualMenuItems.add(menuItem);
	}


	protected void addView3DMenu(List<IRvMenuItem> contextualMenuItems) {
		RvPopupMenu.RvMenuTitleItem menuItem= new RvPopupMenu.RvMenuTitleItem(new RvTranslation("MySurvey_Core.ttc.view3D"),"icons/contextmenu/vue3D_on.png");
		contextualMenuItems.add(menuItem);
	}

	private void addAnimatedObjectsMenu(RvProject activeProject, RvPanel3D panel3D,
			List<IRvMenuItem> contextualMenuItems) {
		// The 4D entries appear only when both PLANNING and MY4D_EXTENDED are available and a 4D
		// module exists.
		if(!Feature.PLANNING.isAvailable() || !Feature.MY4D_EXTENDED.isAvailable() || getAppStateMS().getMy4DModule()==null) return;
		RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
		boolean isContributor4D = getAppState().isContributor4D(panel3D);
		RvTranslation itemText = !isContributor4D ? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes") :
			new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
		Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule.getMy4DPlanning(), panel3D);	
		RvPopupMenu.RvMenuItem menuitem	= RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
		contextualMenuItems.add(menuitem);
		RvTranslation itemText1 =new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
		Runnable r1 = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);	
		RvPopupMenu.RvMenuItem menuitem1 = RvContextualMenuManager.createPopuMenuItem(itemText1,"",true,false,r1);
		contextualMenuItems.add(menuitem1);
	}

	protected void addCreateNewCameraMenu(RvProject activeProject, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems,
			RvMy4DModule my4dModule) {
		RvTranslation itemText =new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
		Runnable r = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);	
		RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
		contextualMenuItems.add(menuitem);
	}

	protected void addOrRemoveAnimatedObjectMenu(@NotNull IRvElement4D animatedObject,
			List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
		RvMy4DPlanning myPlanning4D = my4dModule!= null?my4dModule.getMy4DPlanning():null;
		if(myPlanning4D==null) return;
		RvTranslation itemText ;
		Runnable r ;
		if (getAppState().isContributor4D(animatedObject))
		{
			itemText = new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
			r = () -> RvMy4DAnimatedObjectHelper.removeAnimatedObject(myPlanning4D, animatedObject);
		} else {
			itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes");
			r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(myPlanning4D, animatedObject);	
		}
		RvPopupMenu.RvMenuItem menuitem=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
		contextualMenuItems.add(menuitem);
	}
	private void toggleModeClipping(List<IRvMenuItem> subMenuItems) {
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		// true selects UNION and false selects INTERSECTION. The supplier reports true only for
		// UNION, so the toggle state and its action stay in step.
		Consumer<Boolean> toggleAction =newMode->
			manClipping.setIntersectionMode(Boolean.TRUE.equals(newMode)?
					IRvRegion.IntersectMode.UNION:IRvRegion.IntersectMode.INTERSECTION);
		java.util.function.Supplier<Boolean> currentValue = ()-> manClipping.getIntersectionMode() == IRvRegion.IntersectMode.UNION;
		// Each label is built once, when the menu is built, from translated text and the enum
		// names. It does not follow later language changes.
		Toggle toggleIntersectMode = Toggle.createToggle(
				new RvNonTranslation(RvTranslation.getString("ContextualMenuManager.pocMode")+IRvRegion.IntersectMode.UNION+Translation.getString("ContextualMenuManager.passerA")+IRvRegion.IntersectMode.INTERSECTION),
				new RvNonTranslation(RvTranslation.getString("ContextualMenuManager.pocMode")+IRvRegion.IntersectMode.INTERSECTION+Translation.getString("ContextualMenuManager.passerA")+IRvRegion.IntersectMode.UNION),
				toggleAction,
				currentValue
				);
		// No check mark is drawn; the chosen label alone shows the current mode.
		subMenuItems.add(toggleIntersectMode.setCheckType(Toggle.Types.NONE));
	}

	private	void createVirtualHere(Matrices.Mat4d matFrustumToCommon, List<IRvMenuItem> contextualMenuItems, RvSnapshotItem snapshotItem) {
		RvTranslation tr = new RvTranslation("ContextualMenuManager.createPOIHere");
		Runnable r = createSnapshotRunnable(matFrustumToCommon, snapshotItem);
		contextualMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	protected Runnable createSnapshotRunnable(Matrices.Mat4d matFrustumToCommon, RvSnapshotItem snapshotItem) {
		return () -> {
			if (getAppState() == null) return;
			MySurvey_Core core = getCore();
			// core.m_importImPanoDialog is shared with createPOIRunnable. While either dialog is
			// visible, a second one is not opened. A hidden one is replaced.
			if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) return;		
			core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, snapshotItem);
		};
	}
	
	private void createVirtualHere(Matrices.Mat4d matFrustumToCommon,List<IRvMenuItem> subMenuItems, String sNamePreferred, LocSourceType type) {
		
		RvTranslation tr = new RvTranslation("ContextualMenuManager.createVirtualStationHere");
		Runnable r = createPOIRunnable(matFrustumToCommon, sNamePreferred, type);
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	protected Runnable createPOIRunnable(Matrices.Mat4d matFrustumToCommon, String sNamePreferred, LocSourceType type) {
		return () -> {
			if (getAppState() == null) return;
			MySurvey_Core core = getAppStateMS().getCore();
			if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) return;		
			core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, type, sNamePreferred);
		};
	}


	/**
	 * The last chosen batch file is kept across menus and offered as the chooser's starting point.
	 * It is updated only on a valid selection.
	 */
	static public File s_fileVirtualBatch = null;
	private void batchVirtual(List<IRvMenuItem> subMenuItems, @Nullable RvSiteStructure siteStructure) {
		RvTranslation tr = new RvTranslation("RvDemoCampaign.batchVirtual");
		
		Runnable r = createBatchVirtualRunnable(siteStructure);
		
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	protected Runnable createBatchVirtualRunnable(RvSiteStructure siteStructure) {
		return () -> {
			List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
			FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt");
			filters.add(extensionFilter);
			IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_ONE, s_fileVirtualBatch, filters);
			if (!result.isValid()) return;
			// The file is remembered before the pattern dialog, so it is kept even if that dialog
			// is then cancelled.
			s_fileVirtualBatch = result.getFile();
			String sCreator = getCore().get_MySurvey_Configuration().get_USER_NAME();
			// Batch creation runs only when the user confirms the pattern dialog.
			if(!DemoPatternDialog.showModal(getAppState().getApplicationFrame(),
					RvDemoManager.OctreeProjectionType.VIRTUAL, false)) return;
			RvDemoManager.getInstance().batchVirtualStations(s_fileVirtualBatch, sCreator, siteStructure);
		};
	}

	private void createHalfSpace(RvPanel3D panel3D, List<IRvMenuItem> subMenuItems, IRvProject project) {
		
		RvPopupMenu.RvMenuItem halfSpaceMenuItem = halfSpaceMenuEntry(panel3D, project);
		subMenuItems.add(halfSpaceMenuItem);
	}


	private void resetClipping(List<IRvMenuItem> subMenuItems) {
		RvTranslation tr = new RvTranslation("ContextualMenuManager.resetClipping");
		Runnable r = () ->	RvOctreeContext.getDefaultClippingMan().removeAll();
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}
	
}
