package beltatra;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import demolition.RvClippingManager;

import event.RvContextMenuEvent;
import io.files.FileFormatStyle;
import io.project.IRvProject;
import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;
import javax.swing.JOptionPane;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;
import resource.RvUtilDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;
import tuples.Points;
import tuples.Vectors;

import util.IFileChooser;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Builds contextual menu entries for clipping, segmentation, detection and test actions. Each
 * builder appends items to the list it is given and adds nothing when its preconditions fail.
 */
public class ContextualMenuManager extends RvContextualMenuManager {

	// Ajout du menu contextuel
	private void addEntryClone(List<IRvMenuItem> subMenuItems) {
		final RvTranslation tr = new RvTranslation("ContextualMenuManager.CloneOctree");
		final Runnable r = createEntryCloneRunnable();
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
	}

	protected Runnable createEntryCloneRunnable() {
		return () -> {
			final RvProject proj = RvSelectionManager.getActiveProject();
			final RvPointCloudOctree octSrc = proj.getMainCampaignOctree();
			RvOctreeSerializer.createOctreeAttachment(octSrc, null);
		};
	}

	protected void fileDialogTest(List<IRvMenuItem> subMenuItems) {
		final RvTranslation tr = new RvNonTranslation("File Dialog test");
		// Text files are added on top of the import filters, so this list must be mutable.
		final List<FileChooser.ExtensionFilter> filters = FileFormatStyle.GROUP.getImportFiltersFX(true, true);
		filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));
		final Runnable r = createFileDialogTestRunnable(filters);
		final IRvMenuItem dialogEntry = new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
		subMenuItems.add(dialogEntry);
	}

	protected Runnable createFileDialogTestRunnable(List<FileChooser.ExtensionFilter> filters) {
		return () -> {
			final IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_MULTIPLE, new File("C:\\"), filters);
			if (result.isValid()) {
				final Path pathOut = result.getFile().toPath();
				Rvlog.logger.debug("Selected file: {}", pathOut);
			}
		};
	}

	protected void compareDBs(List<IRvMenuItem> subMenuItems) {
		final RvTranslation tr = new RvNonTranslation("Compare two DBs");
		final Runnable r = createCompareDBsRunnable();
		final IRvMenuItem dialogEntry = new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
		subMenuItems.add(dialogEntry);
	}

	protected Runnable createCompareDBsRunnable() {
		return () -> {
			try {
				final List<RvPanel> vPanels = getAppState().getPanelsForType(RvAppState.FrameType.POV);
				// At least two POV panels are needed; only the first two are compared, and with
				// fewer nothing happens.
				if (vPanels.size() < 2) {
					return;
				}
				final RvPanelPointOfView p1 = (RvPanelPointOfView) vPanels.get(0);
				final RvPanelPointOfView p2 = (RvPanelPointOfView) vPanels.get(1);
				final RvLocator loc1 = p1.locator();
				final RvLocator loc2 = p2.locator();
				Rvlog.logger.debug(() -> String.format("Comparing depths of locator %s with %s...", loc1.name(), loc2.name()));
				RvUtilDepthBufferPano.compareDepths(loc1.getPack().getBestDepthBufferNow(false), loc2.getPack().getBestDepthBufferNow(false));
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
		};
	}

	/// <editor-fold desc="Detection Tools">
	private void createMenuDetect(final @Nullable RvProject activeProject, final RvPanel panel, final @NotNull RvContextMenuEvent e,
			final @NotNull List<IRvMenuItem> contextualMenuItems) {

		final boolean activeProjectExists = activeProject != null;

		// Detection entries need an active project and are never shown on touch screens.
		if (!activeProjectExists) {
			return;
		}

		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}

		final boolean bWithPOC = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();

		final RvCanvas3D canvas = panel.canvas();
		final RvPov pov1 = canvas.getPointOfView();
		// Without a point of view there is no locator, so the clicked position below comes back
		// null.
		final RvLocator locator = pov1 != null ? pov1.usedLocator() : null;

		final RvPopupMenu.RvMenuItemGroup groupDetect = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");
		final Points.Point3d pInLocatorSystem = getClickedPosition(activeProject, panel, e, locator);
		final List<IRvMenuItem> detectionMenuItems = getDetectionMenuItems(activeProject, pInLocatorSystem, e, locator, bWithPOC, panel.canvas());
		if (!RvUtil.isNullOrEmpty(detectionMenuItems)) {
			groupDetect.add(detectionMenuItems);
		}
		// The group and its separator are added only when at least one detection item exists.
		if (!groupDetect.isEmpty()) {
			contextualMenuItems.add(groupDetect);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}

		final RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
		// The pipe extension entry applies only when the selection is a tube.
		if (selectedItem instanceof RvGenericTubeItem) {
			final Point mousePositionOnClick = e.mousePos();
			addEntryPipeExtendOnGivenPoint(selectedItem, e.component(), mousePositionOnClick, contextualMenuItems);
		}
	}

	private Points.Point3d getClickedPosition(final @Nullable IRvProject activeProject, final @NotNull RvPanel panel,
			final @NotNull RvContextMenuEvent e, final @Nullable RvLocator locator) {
		// A position is computed only for POV panels with a locator, and null is returned
		// otherwise. The click direction is resolved in the locator's system and then picked in
		// its point cloud.
		if (panel.frameType() == RvAppState.FrameType.POV && locator != null) {
			final Point mousePositionOnClick = e.mousePos();
			// Falls back to the live mouse position when the event carries none.
			final Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel.getMousePosition();
			final Vectors.Vector3d clickedDirectionInLocatorSystem = panel.canvas().getClickedDirection(mousePos.x, mousePos.y, activeProject);
			return RvUtilPicking.getLocatorPickedPointCloudCoordinates(locator, clickedDirectionInLocatorSystem, getAppState().getCurrentRequestedPointQuality());
		}
		return null;
	}
	/// </editor-fold>

	/// <editor-fold desc="Clipping">
	private void createMenuClipping(final RvProject activeProject, final RvPanel panel, final Point mousePositionOnClick,
			final List<IRvMenuItem> contextualMenuItems) {
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}

		// Clipping entries need an active project plus the POC or debug feature, or a debug/dev
		// build.
		final boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
		final boolean activeProjectExists = activeProject != null && anyAvailable;

		if (activeProjectExists) {
			final RvDE relatedDE = activeProject.getDE();
			if (relatedDE == null) {
				return;
			}

			final RvPointCloudOctree octree1 = activeProject.getMainCampaignOctree();
			if (octree1 == null) {
				return;
			}

			final RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);

			// Both clipping actions size their box from this bounding box, so without a valid one
			// no entry is built.
			if (!RvBoundingBox.isValid(octreeBB)) {
				return;
			}

			final List<IRvMenuItem> subMenuItems = new ArrayList<>();

			toggleModeClipping(subMenuItems);

			// pick point with common coordinates
			final Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel.getMousePosition();
			// The point under the cursor is read in the common system and converted to data
			// coordinates, because the clipping boxes are built in the data system.
			final RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			final Points.Point3d pointHoveredInCommonSystem = recordHoveredInCommonSystem != null ? recordHoveredInCommonSystem.getPoint() : null;
			// The horizontal and plane entries appear only when a cloud point lies under the
			// cursor. The other entries do not depend on that point.
			if (pointHoveredInCommonSystem != null) {
				final Points.Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);

				// Both clipping entries share this half thickness, giving slabs 0.4 thick.
				final double clippingHalfThickness = 0.2;
				Runnable r = () -> runHorizClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
				final RvTranslation trText = new RvTranslation("Clipping horizontal");

				subMenuItems.add(new RvPopupMenu.RvMenuItem(trText, "icons/toolbar/POC.png", r));

				r = () -> runPlanarClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
				subMenuItems.add(new RvPopupMenu.RvMenuItem(new RvTranslation("Clipping plan"), "icons/toolbar/POC.png", r));
			}

			subMenuItems.add(new RvPopupMenu.Separator());

			final RvPanel panel1 = panel;
			// The half-space entry is offered only on 3D panels, and it uses the current manager's
			// main project rather than activeProject.
			if (panel1 instanceof RvPanel3D panel3D) {
				final RvPanel3D d = (RvPanel3D) panel1;
				createHalfSpace(panel3D, subMenuItems, RvProjectManager.getCurrent().getMainProject());
			}

			createMenuSegmentation(activeProject, panel, mousePositionOnClick, subMenuItems);

			subMenuItems.add(new RvPopupMenu.Separator());

			resetClipping(subMenuItems);
			if (RvUtil.isNullOrEmpty(subMenuItems)) {
				return;
			}
			final RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.segmentation-clipping"), "icons/toolbar/POC.png");
			pocMenuGroup.add(subMenuItems);
			contextualMenuItems.add(pocMenuGroup);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
	}

	private void runPlanarClipping(final RvProject activeProject, final RvBoundingBox octreeBB, final Points.Point3d pivotInDataSys, final double clippingHalfThickness) {
		final RvPointCloudNormalCalculator calculatorInDataSys = RvPointCloudNormalCalculator.getLocalNormal(pivotInDataSys, RvAlgoSettings.seedNormalSearchRadius,
				activeProject.getSpatialIndexingHelper(activeProject.getMainAcquisitionKey()), true);
		// A plane box is built only when a normal was found within seedNormalSearchRadius of the
		// pivot. Otherwise the user gets an information dialog and no clipping is added.
		if (calculatorInDataSys != null && calculatorInDataSys.normal != null) {
			final RvCartesianSystem cartesian = new RvCartesianSystem();
			cartesian.setOrigin(pivotInDataSys);
			// The fitted normal becomes the local vertical axis, so local X and Y lie in the
			// detected plane.
			cartesian.setVerticalAxis(calculatorInDataSys.normal, false);

			// Find its 2D box
			final RvBoundingBox2D bb2d = new RvBoundingBox2D();
			// Projects all 8 corners of the cloud's bounding box into the plane's local X/Y, so
			// the slab's footprint covers the whole cloud whatever the plane's tilt.
			for (int i = 0; i < 8; i++) {
				final Points.Point3d corner = octreeBB.corner(i, false);
				bb2d.add(cartesian.getLocalX(corner), cartesian.getLocalY(corner));
			}

			// The slab spans -half to +half along the local vertical (the fitted normal). With a
			// half thickness of 0.2 the kept slice is 0.4 thick, centred on the clicked point.
			final RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject, bb2d.min().x, bb2d.min().y, -clippingHalfThickness, bb2d.max().x, bb2d.max().y, clippingHalfThickness,
					"Clip Plan", 0.5f, true, true, false, false, false);

			final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
			if (manClipping != null) {
				manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0.0f);
			}
			return;
		}
		final String msg = "Clipping plan";
		JOptionPane.showMessageDialog(getCore().getFrame(), msg, "Aucun plan trouvé à cet endroit !", JOptionPane.INFORMATION_MESSAGE);
	}

	private void runHorizClipping(final RvProject activeProject, final RvBoundingBox octreeBB, final Points.Point3d pivotInDataSys, final double clippingHalfThickness) {
		final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

		// The footprint is grown by 0.1 on each side so border points stay inside. For example, x
		// from 0 to 10 gives xmin -0.1 and xmax 10.1, so hdU is 5.1 and cx is 5.
		final double inflate = 0.1d;
		final Points.Point3f min = octreeBB.minF();
		final Points.Point3f max = octreeBB.maxF();
		final float xmin = (float) (min.x - inflate);
		final float zmin = (float) (min.z - inflate);
		final float xmax = (float) (max.x + inflate);
		final float zmax = (float) (max.z + inflate);
		final float hdU = (xmax - xmin) / 2.0f;
		final float hdV = (zmax - zmin) / 2.0f;
		final float cx = (xmin + xmax) / 2.0f;
		final float cz = (zmin + zmax) / 2.0f;
		// Only the height comes from the clicked point; X and Z are centred on the cloud's
		// bounding box, so the slab is horizontal at the pick height.
		final float cy = (float) pivotInDataSys.y;
		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(new Points.Point3d(cx, cy, cz));
		cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);

		final RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject, hdU, hdV, clippingHalfThickness, "Clip Horizontal", 0.5f, true, true, false, false, false);

		if (manClipping != null) {
			manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0.0f);
		}
	}

	private void createMenuSegmentation(final RvProject activeProject, final RvPanel panel, final Point mousePositionOnClick, final List<IRvMenuItem> contextualMenuItems) {
		// Segmentation is offered only when POC or debug mode is available.
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return;
		}

		final boolean activeProjectExists = activeProject != null;

		if (activeProjectExists) {
			final RvDE relatedDE = activeProject.getDE();
			if (relatedDE == null) {
				return;
			}

			final RvPointCloudOctree octree1 = activeProject.getMainCampaignOctree();
			if (octree1 == null) {
				return;
			}

			final RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);

			if (!RvBoundingBox.isValid(octreeBB)) {
				return;
			}

			// pick point with common coordinates
			final Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel.getMousePosition();
			final RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			final Points.Point3d pointHoveredInCommonSystem = recordHoveredInCommonSystem != null ? recordHoveredInCommonSystem.getPoint() : null;
			if (pointHoveredInCommonSystem == null) {
				return;
			}
			final Points.Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);

			final RvTranslation trText = new RvTranslation("Segmenter le nuage");
			Runnable r = () -> runSegmentation(activeProject, relatedDE, pivotInDataSys);

			contextualMenuItems.add(new RvPopupMenu.RvMenuItem(trText, "icons/toolbar/POC.png", r));
		}
	}

	private void runSegmentation(final RvProject activeProject, final RvDE relatedDE, final Points.Point3d pivotInDataSys) {
		final double voxelSize = 0.05;
		final double searchVolumeSize = 100d;

		// create a sphere
		final RvSphereItem insideThat = new RvSphereItem(null, activeProject);
		insideThat.setCenter(pivotInDataSys, activeProject, false);
		// Radius is half the search volume size: 0.5 × 100 = 50 around the pivot.
		insideThat.setRadius(0.5 * searchVolumeSize, false);
		insideThat.doneCreating_DUM();
		final IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		final RvGenericBoxItem box = RvSegmentationItem.getPointCloudFormBoundingBox(voxelSize, insideThat, pivotInDataSys, csDest);
		boolean bOk = false;
		// The success path runs only when the search returned a valid box. The new item goes into
		// the DE's active group and becomes the selection.
		if (box != null && box.isValid()) {
			final RvSegmentationItem newItem = RvClippingItem.createFromAndAddToDE(box, RvSegmentationItem.class, "Segmentation", relatedDE.getActiveGroup(true));
			RvSelectionManager.getCurrent().selectElement(newItem);
			bOk = true;
		}
		if (bOk) {
			final String msg = "Segmentation";
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "Opération terminée avec succès.", JOptionPane.INFORMATION_MESSAGE);
		} else {
			final String msg = "Segmentation";
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "Aucune segmentation trouvée à cet endroit !", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	/// </editor-fold>
}
