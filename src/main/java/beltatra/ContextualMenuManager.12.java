package beltatra;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoFerraillage;
import algo.detection.RvAlgoRail;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionTask;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;
import io.project.IRvProject;
import java.awt.Point;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;
import tuples.Points;
import util.RvMutable;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;
import util.sequential.RvRailRailSelector;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class ContextualMenuManager extends RvContextualMenuManager
{

	/**
	 *
	 * @return A sub-menu with several actions for cylinder, plane or rectangle detection (to be inserted at the main menu)
	 */
	private List<IRvMenuItem> getDetectionMenuItems(RvProject activeProject, Points.Point3d possiblePinLocatorSystem, @Nullable RvContextMenuEvent e, RvLocator possibleLocator, boolean bWithPocs, RvCanvas3D canvas)
	{
		// The caller must handle a null result: there is no menu when there is neither a pin nor a
		// click position.
		Point possibleMousePositionOnClick = (e != null) ? e.mousePos() : null;
		if (possiblePinLocatorSystem == null && possibleMousePositionOnClick == null)
			return null;
		// The simple cylinder and plane items appear whenever POC items do, and also with
		// AutoDetection alone.
		boolean bWithSimple = bWithPocs || Feature.AutoDetection.isAvailable();

		Points.Point3d pPinLocatorSystem = possiblePinLocatorSystem; // if not null, we seek the detection plane/rectangle at given center
		// The pin takes precedence. The click position is kept only when there is no pin, so each
		// detection item gets exactly one of the two as its seed.
		Point mousePositionOnClick = pPinLocatorSystem == null ? possibleMousePositionOnClick : null; // if not null, we must find the cloud point at mouse pos

		List<IRvMenuItem> subMenuItems = new ArrayList<>();
		if (bWithSimple)
		{ // detection bague1P
			subMenuItems.add(detectionMenuItem(1,
					new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().updateDEOnTheFly(true).verbose(true).selectResult(true),
					"ContextualMenuManager.detecterDiam", "icons/toolbar/bague1P.png",
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
			// detection cylindre 1 segment
			subMenuItems.add(detectionMenuItem(1,
					new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToStretch(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
					"ContextualMenuManager.detecterCyl", "icons/toolbar/cylindre1P.png",
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		}
		if (Feature.Piping.isAvailable())
		{
			subMenuItems.add(detectionMenuItem(1,
					new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToPropagate(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
					"ContextualMenuManager.pipingDetect", "icons/contextmenu/piping_detect.png",
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		}

		// separator :
		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());

		// texture/POC detection menu
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2,
					"withHoles,updateOnTheFly,createTextures,verbose,showin3d,select", "ContextualMenuManager.detectPlaneWithHolesTextured",
					"icons/toolbar/POC.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced());
		// non texture detection menu
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2,
					"withHoles,updateOnTheFly,verbose,showin3d,select", "ContextualMenuManager.detectPlaneWithHoles", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2,
					"updateOnTheFly,verbose,showin3d,createTextures,select", "ContextualMenuManager.detectPlaneTextured",
					"icons/toolbar/POC.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced());
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2,
					"updateOnTheFly,verbose,showin3d,select", "ContextualMenuManager.detectPlane", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2,
					"rectangular,updateOnTheFly,verbose,showin3d,createTextures,select", "ContextualMenuManager.detectRectangleTextured",
					"icons/toolbar/POC.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced());
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2,
					"rectangular,updateOnTheFly,verbose,showin3d,select", "ContextualMenuManager.detectRectangle", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));

		if (bWithPocs)
		{
			RvTranslation itemText = new RvTranslation("POC_DETECT_SNAKE");
			// The snake detection does nothing if there is no project, no main campaign octree or
			// no camera position.
			Runnable r = () -> {
				if (activeProject == null)
					return;
				RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
				if (octree == null)
					return;
				Points.Point3d eye = canvas != null ? canvas.getCameraCoordinates(activeProject) : null;
				if (eye == null)
					return;
				Points.Point3d pivot = null;
				if (pPinLocatorSystem != null && possibleLocator != null)
				{ // location at pin
					// The pin is expressed in the locator's project and is converted into the
					// active project's system.
					pivot = RvProjectManager.getPoint(pPinLocatorSystem, possibleLocator.getProject(), activeProject);
				}
				else
				{
					// The picked cloud point is in the common system and is converted into the
					// active project's data system below.
					RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(mousePositionOnClick.x, mousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
					pivot = rec != null ? rec.getPoint() : null;
					if (pivot != null)
						pivot = IRvProject.common2Data(pivot, activeProject);
				}
				if (pivot == null)
					return;

				RvAlgoFerraillage.POC_DETECT_SNAKE(pivot, activeProject, RvAppState.getCurrent().mainProgressBar());
			};
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem.advanced());


			itemText = new RvTranslation("POC_DETECT_RAIL");
			r = () -> {
				if (activeProject == null)
					return;
				RvDEItemGroup activeGroup = activeProject.getDE().getActiveGroup(true);
				// The seed may stay null here (no pin and no usable pick) and is still passed on.
				Points.Point3d seed = pPinLocatorSystem;
				if (seed == null && mousePositionOnClick != null && canvas != null && canvas.panel() != null)
				{
					RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(mousePositionOnClick.x, mousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
					seed = rec != null ? rec.getPoint() : null;
					if (seed != null)
						seed = IRvProject.common2Data(seed, activeGroup.getRelatedProject());
				}

				RvAlgoRail.POC_DETECT_RAIL(seed, activeGroup,  RvAppState.getCurrent().mainProgressBar());
			};
			menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem.advanced());

			int iSize = 16;
			// The selector receives the item list. The instance itself is not kept.
			new RvRailRailSelector(subMenuItems, iSize);

		}

		// This second separator closes the detection block, again only if some item was added.
		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());
		return subMenuItems;
	}

	/**
	 * Detection menu item for cylinder, plane or rectangle detection
	 */
	private @NotNull RvPopupMenu.RvMenuItem detectionMenuItem(int detectionType, Object detectionParams, String itemTextID, String iconPath, Points.Point3d pInRefProject, Point mousePosition, RvLocator locator, RvCanvas3D canvas, RvProject refProject)
	{
		// default values
		String actionDisplayName = "";
		String resultName = "";
		// custom values if known
		if (detectionType == 2)
		{
			actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetectPlane");
			resultName = "PLANE";
		}
		else if (detectionType == 1)
		{
			actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
			switch (itemTextID)
			{
				case "ContextualMenuManager.pipingDetect":
					resultName = RvDEItem.getTranslatedNameForID(3424);
					break;
				case "ContextualMenuManager.detecterDiam":
					resultName = RvDEItem.getTranslatedNameForID(3430);
					break;
				case "ContextualMenuManager.detecterCyl":
					resultName = RvDEItem.getTranslatedNameForID(3430);
					break;
				// Unknown type-1 items fall back to the same name as piping detection.
				default:
					resultName = RvDEItem.getTranslatedNameForID(3424);
					break;
			}
		}
		else if (detectionType == 3)
		{
			actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
			resultName = RvDEItem.getTranslatedNameForID(3408);
		}
		final String actionDisplayNameFinal = actionDisplayName;
		final String resultNameFinal = resultName;
		// The active group is read when the menu is built, not when the item is clicked. Results
		// go to the group that was active at that moment.
		RvDEItemGroup thisGroup = refProject.getDE().getActiveGroup(true);
		// the action to execute :
		Runnable r = () -> {
			Path rootResultPath = Paths.get(refProject.getDEDirectory(), "detections");

			RvProgressBar progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;

			// Only one detection may be queued or running at a time. Otherwise the user is shown a
			// dialog instead.
			if (!RvDetectionFactory.isJobWaitingOrRunning())
			{
				RvDetectionTask.launchDetectionAction(
						detectionType,
						resultNameFinal, // the name of the DE item to create
						canvas,
						pInRefProject,
						refProject,
						RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
						detectionParams, // parameter object or comma-separated options
						mousePosition,
						locator,
						thisGroup.getGroupStructureNode(),
						rootResultPath, // the name of the directory to create on hard disk to store the results
						progressBar, // the progress bar to update when the task will be executed
						actionDisplayNameFinal, // the name to display on the progress bar when the task will be executed
						0.0,
						100.0,
						null);
			} else
			{
				RvAppState.getCurrent().showCannotLaunchDetectionDialog();
			}
		};
		// the icon to display :
		if (iconPath == null)
			iconPath = "icons/contextmenu/poc.png";

		// Build the menu item :
		return new RvPopupMenu.RvMenuItem(new RvTranslation(itemTextID), iconPath, r);
	}

	/**
	 * This builds an item that runs one cylinder detection per valid point-like item, searching
	 * the given group and all its subgroups.
	 */
	private RvPopupMenu.RvMenuItem multiPipeDetectionMenuItem(RvTranslation itemText, String iconPath,
												  @NotNull RvDEItemGroup groupWithSeeds,
												  @NotNull String resultGroupName, RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters param)
	{

		RvProject activeProject = groupWithSeeds.getRelatedProject();
		List<RvDEItemGroup> seedGroups = new ArrayList<>();
		RvMutable.Int nbSeeds = new RvMutable.Int();
		// Only groups that hold at least one valid point-like item are kept as seed groups.
		groupWithSeeds.forAllGroupsRecursiveIncludingMe((group) -> {
			RvMutable.Int nbSeedsThisGroup = new RvMutable.Int();
			group.forAllItems((item) -> {
				if (item.isPointLike() && item.isValid())
				{
					nbSeedsThisGroup.increment();
				}
			});
			if (nbSeedsThisGroup.get() > 0)
			{
				seedGroups.add(group);
				nbSeeds.add(nbSeedsThisGroup.get());
			}
		});
		// It returns null when there are no seeds, so the caller must not add this item.
		if (RvUtil.isNullOrEmpty(seedGroups))
			return null;

		// the action to execute :
		Runnable r = () -> {
			Path rootResultPath = Paths.get(activeProject.getDEDirectory(), "detections");

			final String actionDisplayNameFinal = RvTranslation.getString("RvTasks.ttc.multiPipeDetection");
			RvProgressBar progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;

			List<RvDetectionFactory.RvDetectionJob> jobsToPerform = new ArrayList<>();
			for (RvDEItemGroup group : seedGroups)
			{
				RvGroupStructure groupStructure = group.getRelatedGroupStructure();
				// On click, each seed group gets its own new result node, named resultGroupName
				// and taking the seed group's id and color.
				RvGroupStructureNode resultGsNode = groupStructure.createGroupStructureNode(resultGroupName, 0, group.id(), group.color());
				// The items are filtered again at click time, so seeds added or invalidated since
				// the menu opened are accounted for. Only groups that had seeds when the menu was
				// built are visited, though.
				group.forAllItems((item) -> {
					if (item.isPointLike() && item.isValid())
					{
						// Each job is named after its seed item and starts at a copy of that
						// item's center, in the item's own project.
						RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(
								1,
								item.name(), // the name of the DE item to create
								null,
								new Points.Point3d(item.getCenter()),
								item.getRelatedProject(),
								param,
								null,
								null,
								resultGsNode,
								rootResultPath, // the name of the directory to create on hard disk to store the results
								null,
								actionDisplayNameFinal, // the name to display on the progress bar when the task will be executed
								0.0,
								0.0);
						// Seeds for which no job could be created are skipped.
						if (job != null)
							jobsToPerform.add(job);
					}
				});
			}
			// All jobs run in a single task with one progress display.
			RvTask task = new RvDetectionTask(jobsToPerform, actionDisplayNameFinal, progressBar, null);
			task.execute();
		};
		// the icon to display :
		if (iconPath == null)
			iconPath = "icons/contextmenu/poc.png";

		// Build the menu item :
		return new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
	}

	/**
	 * If some panels already view through srcLoc, only their look direction is turned toward the
	 * point. Otherwise a new point of view is requested on srcLoc.
	 */
	private void centerViewInStation(RvAppState appState, RvLocator srcLoc, Points.Point3d pointToBeSeenInCommonSystem, List<RvPanel> panels)
	{
		if (srcLoc == null)
			return;
		List<Integer> panelsToProcess = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(panels))
		{
			int ctr = 0;
			for (RvPanel panel : panels)
			{
				RvLocator loc = null;
				RvPov pov = panel.canvas().getPointOfView();
				if (pov != null)
				{
					loc = pov.usedLocator();
					// Panels are matched by locator name, not by object identity.
					if (loc != null && loc.name().equals(srcLoc.name()))
					{
						panelsToProcess.add(ctr);
					}
				}
				ctr++;
			}
		}
		if (!panelsToProcess.isEmpty())
		{
			for (int ind : panelsToProcess)
			{
				RvPanel panel = panels.get(ind);
				// Each matching panel keeps its current eye position. Only the target point
				// changes.
				Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setLookAt(eye, null,
						pointToBeSeenInCommonSystem, null, true, false);

				appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}

			// No new point of view is set when at least one panel was turned.
			return;
		}

		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LOCATOR", srcLoc);
		boolean bSmoothMode = true;
		if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
			bSmoothMode = false;
		mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);

		// The target point is given in the common system, so no reference project is attached.
		mgr.setConfigurationItem("POINT AT", pointToBeSeenInCommonSystem);
		mgr.setConfigurationItem("POINT AT REF PROJECT", null);
		appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_multiDEElements(@NotNull RvContextMenuEvent e)
	{
		return ContextualMenuMultiDEElements.getContextualMenuItems(e, getAppStateMS());
	}

}
