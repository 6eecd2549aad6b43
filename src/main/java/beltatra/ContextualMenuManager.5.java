package beltatra;
import algo.detection.RvAlgoCylinderDetection;

import app.appstate.RvAppState;
import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import io.files.CloudFileFormat;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import notifications.NullNotification;
import object.obj3d.volumes.RvMeshItem;
import org.jogamp.vecmath.AxisAngle4d;
import planning.RvMy4DModule;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import system.MySurveyConfiguration;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Vectors;

import ui.edition.RvManipulator;
import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.pointcloud.RvUtilPointCloud;

/**
 * Context menu builder that adds a submenu of POC and debug entries for a group node.
 */
public class ContextualMenuManager extends RvContextualMenuManager {
	@Nullable
	private IRvMenuItem createPOCMenuEntries(RvGroupStructureNode gsnode) {
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return null;
		}
		if (gsnode == null) {
			return null;
		}
		RvDEItemGroup group = gsnode.getItemGroup();
		if (group == null) {
			return null;
		}
		RvProject project = group.getRelatedProject();
		// The default root group is excluded from the entries that change the group's structure.
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
		RvAppState appState = getAppState();
		List<IRvMenuItem> subMenuItems = new ArrayList<>();
		// ------------------------------------------------
		// FUSION MESH CREATION
		// ------------------------------------------------
		if (!group.isSystemGroup()
				&& group != current_root_group_MY_OBJECTS
				&& !RvDE.isTransient(group)
				&& !group.containsLockedElements()
		) {
			final String itemText = "ContextualMenuManager.ttc.merge";
			final boolean bOneSingleGroup = true;
			Runnable r = () -> RvFunctionPOC.createFusionMesh(group, null, bOneSingleGroup, false);
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		if (group != current_root_group_MY_OBJECTS) {
			final String itemText = "PreparationVR";
			Runnable r = () -> group.preparationVR(appState);
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		// ------------------------------------------------
		// Convert to primitives when possible
		// ------------------------------------------------
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			final String itemText = "Convertir en primitives";
			Runnable r = () -> group.convertToPrimitivesWhenPossible();
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		// ------------------------------------------------
		// Deviation analysis
		// ------------------------------------------------
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");
		// Offered whatever the group's system, transient or locked state. When the helper returns
		// no task, nothing runs.
		Runnable r = () -> {
			RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, false,
					RvDeviationAnalysisConfig.precision,
					RvDeviationAnalysisConfig.deviationTolerance,
					RvDeviationAnalysisConfig.deviationLimit);
			if (task != null) {
				task.execute();
			}
		};
		RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
		subMenuItems.add(menuitem);

		// ------------------------------------------------
		// Deviation analysis compacted
		// ------------------------------------------------
		RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysisCompacted");
		// Same as the entry above, except that the compacted flag is true.
		Runnable r1 = () -> {
			RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, true,
					RvDeviationAnalysisConfig.precision,
					RvDeviationAnalysisConfig.deviationTolerance,
					RvDeviationAnalysisConfig.deviationLimit);
			if (task != null) {
				task.execute();
			}
		};
		RvPopupMenu.RvMenuItem menuitem1 = new RvPopupMenu.RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
		subMenuItems.add(menuitem1);
		// ------------------------------------------------
		// Simplify group
		// ------------------------------------------------
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText2 = new RvTranslation("Simplifier le groupe");
			Runnable r2 = () -> {
				// On va supprimer les groupes sans enfant et sans item
				// POUR CHAQUE ITEM
				// ---> on remonte les groupes parents qui ne contiennent que lui
				// ---> on remonte le nom du plus haut niveau de groupe supprimé
				// ---> on supprime lesdits groupes
				// ---> on renomme les items qui n'avaient qu'eux au final dans leurs groupes
				List<RvDEItemGroup> groupsToRemove = new ArrayList<>();
				Map<RvDEItem, RvDEItemGroup> mapNewParents = new HashMap<>();
				Map<RvDEItem, String> mapNewNames = new HashMap<>();
				group.forAllItemsRecursive(item -> {
					// for each item
					RvDEItemGroup groupContainer = item.getGroup();
					// Items sitting directly in the selected group are left as they are.
					if (groupContainer == group) {
						// cannot remove group
						return;
					}
					// A container with child groups or with more than one item is kept.
					if (groupContainer.nbChildren() > 0 || groupContainer.nbRelatedItems() > 1) {
						// this group survives
						return;
					}
					// this group is a lonely one
					// we will find the first upper not lonely group
					// to do it, we will move up in the tree, each time the parent group have 1 single child
					RvDEItemGroup highestLevelDeletableGroup = groupContainer;
					boolean bDone = false;
					while (!bDone) {
						final RvDEItemGroup parentGroup = highestLevelDeletableGroup.getParent();
						if (parentGroup.nbChildren() == 1 && parentGroup != group) {
							// we never remove group
							highestLevelDeletableGroup = parentGroup;
						} else {
							bDone = true;
							break;
						}
					}
					mapNewParents.put(item, highestLevelDeletableGroup.getParent());
					mapNewNames.put(item, highestLevelDeletableGroup.name());

					groupsToRemove.add(highestLevelDeletableGroup);
				});
				Rvlog.logger.debug("going to rename " + mapNewNames.size());
				// Order is rename, then move, then delete, so each item has left the group being
				// removed before that group is deleted.
				for (Map.Entry<RvDEItem, String> entry : mapNewNames.entrySet()) {
					entry.getKey().name(entry.getValue(), true);
				}
				Rvlog.logger.debug("going to move " + mapNewParents.size() + " items");
				for (Map.Entry<RvDEItem, RvDEItemGroup> entry : mapNewParents.entrySet()) {
					RvDEItemGroup newParent = entry.getValue();
					RvDEItem item = entry.getKey();
					// Re-parenting goes through the GROUP property, which holds the new parent's
					// id.
					item.setValue(RvDEItem.ItemProperty.GROUP, newParent.id(), true);
				}
				Rvlog.logger.debug("going to remove " + groupsToRemove.size() + " groups");
				for (RvDEItemGroup grp : groupsToRemove) {
					Rvlog.logger.debug("going to remove " + grp.name());
					// Each deletion gets its own configuration, holding the node and the force
					// flag.
					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("GROUP NODE", grp.getGroupStructureNode());
					mgr.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));
					appState.deleteGroupImmediate(mgr, NullNotification.NULL);
				}
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText2 = new RvTranslation("Clean deviation analysis");
			Runnable r2 = () -> {
				group.forAllItemsRecursive(item -> {
					// for each item
					item.removeDeviationAnalysisStatus(true);
				});
				// One STRUCTURE_MODIFIED event is fired after all items are cleared, not one per
				// item.
				project.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnode, false, null);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Test behaviours
		// ------------------------------------------------
		{
			RvTranslation itemText2 = new RvTranslation("BEHAVIOR HOVERED ONLY");
			Runnable r2 = () -> {
				// The three view flags are saved, the group is hidden in all three views during
				// the per-item change, and the saved flags are restored afterwards. The name and
				// comment overlays are passed through unchanged.
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY");
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ---
		{
			RvTranslation itemText2 = new RvTranslation("BEHAVIOR NOT HOVERABLE");
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE");
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ---
		{
			RvTranslation itemText2 = new RvTranslation("BEHAVIOR STANDARD");
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setGlobalBehaviorType_DUM("");
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ---
		{
			RvTranslation itemText2 = new RvTranslation("SWITCH PICKABLE");
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setPickable_DUM(!item.isPickable());
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Multi-ring detection
		// ------------------------------------------------
		{
			final RvTranslation itemText2 = new RvTranslation("MULTI RING DETECTION");
			final String resultGroupName = "Ring - results";
			// Ring parameters differ from the cylinder ones only by having no tryToStretch. The
			// pipe parameters below use tryToPropagate and no selectResult.
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramRing = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			// The helper can return null, and then the entry is left out.
			RvPopupMenu.RvMenuItem menuitem2 = multiPipeDetectionMenuItem(itemText2, "noicon.png", group, resultGroupName, paramRing);
			if (menuitem2 != null) {
				subMenuItems.add(menuitem2);
			}
		}
		// ------------------------------------------------
		// Multi-cylinder detection
		// ------------------------------------------------
		{
			final RvTranslation itemText2 = new RvTranslation("MULTI CYLINDER DETECTION");
			final String resultGroupName = "Cylinder - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramCylinder = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToStretch(true)
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			RvPopupMenu.RvMenuItem menuitem2 = multiPipeDetectionMenuItem(itemText2, "noicon.png", group, resultGroupName, paramCylinder);
			if (menuitem2 != null) {
				subMenuItems.add(menuitem2);
			}
		}
		// ------------------------------------------------
		// Multi-pipe detection
		// ------------------------------------------------
		{
			final RvTranslation itemText2 = new RvTranslation("MULTI PIPE DETECTION");
			final String resultGroupName = "Pipe - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramTube = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToPropagate(true)
					.updateDEOnTheFly(true)
					.verbose(true);
			RvPopupMenu.RvMenuItem menuitem2 = multiPipeDetectionMenuItem(itemText2, "noicon.png", group, resultGroupName, paramTube);
			if (menuitem2 != null) {
				subMenuItems.add(menuitem2);
			}
		}
		// ------------------------------------------------
		// Simulate point cloud
		// ------------------------------------------------
		{
			final String actionName = "SIMULATE POINT CLOUD";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> {
				final double voxelSize = 0.005;
				final double coordPrecision = 0.;
				final boolean bGreyscale = false;
				// With no current app state there is no progress bar, so every use of
				// m_progressBar below is guarded.
				final RvTask task = new RvTask(RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null) {
					@Override
					public Integer doInBackground() {
						super.doInBackground();
						int progress = 0;

						//Initialize progress property.
						publish(progress);
						if (m_progressBar != null) {
							m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString(actionName), 0);
							// Cancel only raises a request. The item loop polls
							// isRequestingCancellation.
							Action action = new AbstractAction("") {
								@Override
								public void actionPerformed(ActionEvent e) {
									cancelMe();
								}
							};
							m_progressBar.setCancelAction(action);
						}
						try {
							final String destDir = group.getRelatedDE().DEDirectory();
							final Path destFolder = Paths.get(destDir);
							final CloudFileFormat formatExport = CloudFileFormat.XYZ;
							// Falls back to "no_name" when the group name is null or empty. The
							// extension comes from the XYZ format's main extension.
							final String pointCloudFileNameNoExtension = !RvUtil.isNullOrEmpty(group.name()) ? group.name() : "no_name";
							final String pointCloudFileName = pointCloudFileNameNoExtension + formatExport.getExtensionMain().getDotExt();
							final Path pathOut = destFolder.resolve(pointCloudFileName);
							// recursive count
							final int nbItems = group.nbItemsRecursive();
							// An empty group only shows a message. This also keeps the division
							// below away from zero.
							if (nbItems == 0) {
								JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "Le groupe s\u00e9lectionn\u00e9 ne contient aucun item !", itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
							} else {
								// Each item gets an equal share of 100. Example: 8 items give 12.5
								// each.
								final double progressRangePerItem = 100.0 / nbItems;
								final RvPointCloudSimulator simulator = new RvPointCloudSimulator(pathOut, formatExport, voxelSize, coordPrecision, bGreyscale, new Random());
								final RvMutable.Boolean bAbort = new RvMutable.Boolean(false);
								group.forAllItemsRecursive(item -> {
									// Returning here skips only the current item. The walk still
									// visits the rest, and each of them returns at once.
									if (this.isRequestingCancellation()) {
										setCancellable(true);
										bAbort.set(true);
										return;
									}
									item.simulateToPointCloud(simulator, m_progressBar, progressRangePerItem);
								});
								// finish() runs even after a cancel, before the partial output
								// file is deleted.
								simulator.finish();

								if (bAbort.get()) {
									JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "Action interrompue", itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
									RvUtilFile.deleteFile(pathOut);
								} else {
									String strMsg = "Simulation termin\u00e9e. Fichier g\u00e9n\u00e9r\u00e9 : " + pathOut.toString();

									// Create SIOC octree
									strMsg += "\nSouhaitez-vous g\u00e9n\u00e9rer \u00e9galement un SIOC ?";
									if (JOptionPane.showConfirmDialog(ContextualMenuManager.this.getCore().getFrame(), strMsg, itemText2.toString(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
										this.setPercent(Math.min(progress, 0));
										final Path rootFolderSIOC = destFolder.resolve("SIOC").resolve(pointCloudFileNameNoExtension);
										final Path workspaceFolder = destFolder.resolve("SIOC_tmp");
										boolean bCreateSIOC = RvUtilPointCloud.createOctreeFromFile(workspaceFolder,
												pathOut, rootFolderSIOC, this, 100);
										if (bCreateSIOC) {
											JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "SIOC g\u00e9n\u00e9r\u00e9 : " + rootFolderSIOC.toString(), itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
										} else {
											JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "La g\u00e9n\u00e9ration du SIOC a \u00e9chou\u00e9", itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						progress = 100;
						this.setPercent(Math.min(progress, 100));
						publish(Math.min(progress, 100));
						if (m_progressBar != null) {
							m_progressBar.setMyComponentsVisible(false);
						}
						return null;
					}

					@Override
					public void then() {

					}
				};
				task.execute();
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "noicon.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Inspect group ?
		// ------------------------------------------------
		{
			final String actionName = "INSPECT GROUP";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> {
				// inspection
				RvMessageManager messageMgr = new RvMessageManager();
				RvMutable.Int nbItemsPointLike = new RvMutable.Int();
				RvMutable.Int nbItemsHugeMesh = new RvMutable.Int();
				RvMutable.Int nbItemsInvalid = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidBoundingBox = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidInfluence = new RvMutable.Int();
				RvMutable.Int nbItemsTinyInfluence = new RvMutable.Int();
				RvMutable.Int nbItems = new RvMutable.Int();
				// Counters are mutable holders because the lambda cannot assign captured locals.
				final Consumer<RvDEItem> whatToDoForEachItem = item -> {
					final String prefixStr = "id = " + item.id() + ", path =" + item.getPath(true);

					// parse all items and get many stats
					// ---
					// count point like
					nbItems.increment();
					if (item.isPointLike()) {
						nbItemsPointLike.increment();
					}
					// count huge meshes
					if (item instanceof RvMeshItem) {
						RvMeshItem mesh = (RvMeshItem) item;
						if (mesh.nbPoints3DHR() > RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD) {
							nbItemsHugeMesh.increment();
							messageMgr.logMessage("HUGE MESHES", prefixStr + ", nb vertices = " + mesh.nbPoints3DHR());
						}
					}
					// count invalid items
					if (!item.isValid()) {
						nbItemsInvalid.increment();
						messageMgr.logMessage("INVALID ITEMS", prefixStr);
					}
					// count invalid bounding box
					RvBoundingBox bb = item.getBoundingBox();
					if (!RvBoundingBox.isValid(bb)) {
						nbItemsInvalidBoundingBox.increment();
						messageMgr.logMessage("INVALID ITEM BOUNDING BOXES", prefixStr);
					}
					// count invalid items due to invalid influence
					RvBoundingBox influence = item.getBoundingInfluence();
					// Counts items whose influence box is invalid or shorter than
					// EPSILON_INFLUENCE.
					if (!RvBoundingBox.isValid(influence) || influence.lengthMax() < RvAlgoSettings.EPSILON_INFLUENCE) {
						nbItemsInvalidInfluence.increment();
						messageMgr.logMessage("INVALID ITEM INFLUENCES", prefixStr);
					}
					// count tiny influences
					if (RvBoundingBox.isValid(influence)) {
						if (influence.lengthMax() < RvAlgoSettings.geometryEpsilon) {
							nbItemsTinyInfluence.increment();
							messageMgr.logMessage("TINY ITEM INFLUENCES", prefixStr + ", influence = " + influence.lengthMax());
						}
					}
				};
				group.forAllItemsRecursive(whatToDoForEachItem);
				// actual generation of the file, inside the export folder
				final RvProject mainProject = (RvProject) RvProjectManager.getCurrent().getMainProject();
				final RvConfiguration config = MySurveyConfiguration.getcurrent();
				final File defaultFolderfile = config.get_EXPORTFOLDER_PATH(mainProject).toFile();
				final Path exportFolder = defaultFolderfile.toPath();
				RvUtilFile.ensureFolderExists(exportFolder);
				// Only a null name falls back to "noname". An empty name gives a file named
				// ".log".
				final String groupName = group.name() != null ? group.name() : "noname";
				final Path exportPath = exportFolder.resolve(groupName + ".log");
				// Messages are written grouped by their key, one section per category logged
				// above.
				messageMgr.writeAllKeys(exportPath.toString());
				// summary display
				String msg = "Inspection done for group " + groupName;
				msg += "\nnbItems\t\t\t \t\t\t= " + nbItems.get();
				msg += "\nnbItemsPointLike \t\t\t= " + nbItemsPointLike.get();
				msg += "\nnbItemsHugeMesh \t\t\t\t= " + nbItemsHugeMesh.get();
				msg += "\nnbItemsInvalid \t\t\t\t= " + nbItemsInvalid.get();
				msg += "\nnbItemsInvalidBoundingBox \t= " + nbItemsInvalidBoundingBox.get();
				msg += "\nnbItemsInvalidInfluence \t\t= " + nbItemsInvalidInfluence.get();
				msg += "\nnbItemsTinyInfluence \t\t= " + nbItemsTinyInfluence.get();
				msg += "\n\nFor details, see file " + exportPath.toString();
				JOptionPane.showMessageDialog(getCore().getFrame(), msg, "INSPECT GROUP", JOptionPane.INFORMATION_MESSAGE);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Store current property of all children as reference
		// ------------------------------------------------
		{
			final String actionName = "STORE CURRENT PROPS AS REF";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> group.storeCurrentPropertiesAsReference();
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Move group
		// ------------------------------------------------
		if (RvBoundingBox.isValid(group.getBoundingBox())) {
			final String actionName = "TEST MOVE";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> {
				// ---
				List<Matrices.Mat4d> displacementsLst = new ArrayList<>();
				{
					Matrices.Mat4d displacement = RvMatrixTransformation.createIdentityMatrix();
					final Vectors.Vector3d translation = new Vectors.Vector3d(10.0, 0.0, 0.0);
					displacement.setTranslation(translation);
					displacementsLst.add(displacement);
				}
				{
					AxisAngle4d axisAngle = new AxisAngle4d();
					axisAngle.set(new Vectors.Vector3d(0., 1., 0.), RvUtilGeom.deg2rad(90f));
					Matrices.Mat4d displacement = RvMatrixTransformation.createIdentityMatrix();
					displacement.setRotation(axisAngle);
					displacementsLst.add(displacement);
				}
				// For each displacement, start a live move, register the same matrix that is
				// applied, then acknowledge, so each move is recorded on its own.
				for (Matrices.Mat4d matOffset : displacementsLst) {
					// create a move params
					group.startMoveLive();
					// the offset matrix registered in params should be the same that will be applied
					group.getMoveParamsDirect().setMatrix(matOffset);
					RvManipulator.applyMatrix(group, matOffset, false);
					group.acknowledgeStructureModificationDone();
				}
				// ---
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
		// ------------------------------------------------------------------------------------------
		// PLANNING
		// ------------------------------------------------------------------------------------------
		if (Feature.PLANNING.isAvailable() && getAppStateMS().getMy4DModule() != null
				&& (group.getRelatedProject() == RvSelectionManager.getActiveProject()) &&
				(
						!group.isOrBelongsToAssembly() ||
								(
										group.getAssemblyRoot() ==
												group
								)
				)
		) {
			final RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
			// ------------------------------------------------
			// Animated object menu
			// ------------------------------------------------
			addOrRemoveAnimatedObjectMenu(group, subMenuItems, my4dModule);
			addSeparatortoContextualMenu(subMenuItems);

			// ------------------------------------------------
			// Localiser dans l'onglet objets animés
			// ------------------------------------------------
			if (appState.isContributor4D(group)) {
				// Reusing itemText and r does not touch the deviation analysis entry, which
				// already holds its own text and action.
				itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
				r = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, group);
				RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
				subMenuItems.add(item);

				addSeparatortoContextualMenu(subMenuItems);

				// ------------------------------------------------
				// Add object to "pilotables" list
				// ------------------------------------------------

				if (Feature.MY4D_EXTENDED.isAvailable()) {

					String remote_control_item_ids = (String) group.getMetadata("KEY_REMOTE_CONTROL_OBJECT");

					// The add entry appears only while the group has no remote-control metadata.
					if (remote_control_item_ids == null) {

						itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
						// it is no remote control yet
						Runnable rAddRemoteControl = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, group);
						RvPopupMenu.RvMenuItem item1 = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, rAddRemoteControl);
						subMenuItems.add(item1);

					}
				}

			}

		}
		// All collected entries go under the single POC group, which is returned in its advanced
		// form.
		mgPOC.add(subMenuItems);
		return mgPOC.advanced();
	}
}
