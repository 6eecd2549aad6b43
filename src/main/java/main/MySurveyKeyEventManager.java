/*
 * Maps keyboard shortcuts to application actions through one global KeyEventDispatcher that is
 * registered when the manager is built and sees every key event before normal component dispatch.
 * The dispatcher first lets MySurveyAppState claim the event, then checks the RvSystemDef gate,
 * then switches on key code, separately for presses and releases. Most actions go to m_appState
 * and its core, to the active panel, or to the POV views that match the focused panel. The
 * remaining public methods are experimental detection and analysis routines; F9 reaches the plane
 * detection one, and the others run only when called directly.
 */
package main;

import IO.video.VideoRecordingManager;

import algo.detection.RvAlgoFerraillage;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import campaign.RvAcquisitionCampaign;

import components.notification.NotifMessage;

import cysabex.DF_PovView;

import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.swing.JFrame;

import notifications.RvNotificationsManager;

import object.misc.RvPovItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import pov.MipmapUpdatingTask;
import pov.RvLocator;

import properties.IRvPropertyProvider;

import resource.ImageResource;
import resource.ResourceManager;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import subscriptions.SubscriptionDialog;

import system.MySurveyConfiguration;

import tag.object.RvSegmentationItemHelper;

import tasks.RvPanelFade;
import tasks.RvTaskAutodetectCylinders;
import tasks.RvTaskAutodetectPlanes;

import tools.ManualRFEdition;

import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvSystemDef;
import util.components.RvIconHelper;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.debug.RvDebugWindow;
import util.debug.RvOctreeAnalyzer;
import util.debug.RvScoringTweaker;
import util.gen.RvBoundingBox;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimCircularTorus;
import util.orga.Feature;
import util.orga.RvMethodHandler;

import view.gen.CanvasMovements;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

import lorranix.RegionContainer;

/**
 * Has no state of its own beyond the app state reference and the debug providers. Every instance
 * adds another dispatcher to the global KeyboardFocusManager, so constructing it twice makes every
 * shortcut run twice.
 */
public class MySurveyKeyEventManager {

	private MySurveyAppState		m_appState		= null;
	private RvProgressDialog	infoDialog		= null;

	/**
	 * Registration happens here, so shortcuts are live as soon as the constructor returns.
	 */
	public MySurveyKeyEventManager(MySurveyAppState appState) {
		m_appState = appState;
		initializeGlobalKeyEventDispatcher();
	}


	/**
	 * Any exception thrown while registering is caught and logged at the end of this method, so
	 * the application keeps running without shortcuts instead of failing to start.
	 */
	private void initializeGlobalKeyEventDispatcher() {
		try {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
				private VideoRecordingManager vrm;
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					// If the app state consumes the event, returning false hands it back to normal
					// AWT dispatch and skips every shortcut below, so the app state's handling
					// takes priority.
					if (m_appState.consumeKeyEvent(e)) {
						return false;
					}
					// Computed once per event and shared by the F9 to F12 branches. It is true
					// when the DebugMode feature is available or when running in the development
					// environment.
					final boolean bDebugMode = Feature.DebugMode.isAvailable() || RvDebug.isDevelopmentEnvironment();

					// The project, DE and group structure are read for every key event, even
					// though only a few branches use them.
					RvProject activeProject = RvSelectionManager.getActiveProject();
					RvDE activeDE = activeProject.getDE();
					RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();

					boolean discardEvent = false;
					// When this global switch is off, no shortcut is processed and the method
					// falls through to return false.
					if (RvSystemDef.getProcessKeyForApplication()) {
						int keyCode = e.getKeyCode();
						// Presses and releases are handled in separate switches. Hold-style
						// shortcuts (Alt, L) act on the press and undo the action on the release.
						if (e.getID() == KeyEvent.KEY_PRESSED) {
							switch (keyCode) {
							// Backspace steps back in the view history, and Shift+Backspace steps
							// forward; Alt+Left and Alt+Right do the same on release.
							case KeyEvent.VK_BACK_SPACE:
								if(e.isShiftDown()) {
									doForward();
								} else {
									doBack();
								}
								break;

							// Holding Alt hides points of view until the release case shows them
							// again. Returning true tells the KeyboardFocusManager to dispatch the
							// Alt press no further, unlike most other keys.
							case KeyEvent.VK_ALT:
								m_appState.setShowPointsOfViewEnabled(false);
								m_appState.getCore().updateButtons(null);
								return true;

							// Escape passes the focused component to the app state's panic
							// handling.
							case KeyEvent.VK_ESCAPE:
								m_appState.processPanicKey(m_appState.activeComponent());
								break;

							// Space replays the core's latest action.
							case KeyEvent.VK_SPACE:
								final MySurvey_Core core = m_appState.getCore();
								core.performLatestAction();
								break;

							// Both the main-row 0 and the numpad 0 toggle walk mode, but only
							// without Ctrl and only when the active panel is a 3D panel (see
							// switchWalkMode).
							case KeyEvent.VK_0:
							case KeyEvent.VK_NUMPAD0:
								if (!e.isControlDown()) {
									switchWalkMode(m_appState.activePanel());
								}
								break;

							// Ctrl+3 toggles wireframe, and only in debug or development builds.
							case KeyEvent.VK_3:
							case KeyEvent.VK_NUMPAD3:
								if (e.isControlDown() && RvDebug.isDebugOrDev()) {
									m_appState.setIsWireframe(!m_appState.isWireframe());
								}
								break;

							case KeyEvent.VK_A:
								m_appState.getCore().toggleDisplayParamsDialog();
								break;

							// Ctrl+B toggles quick mode only when
							// RvGraphicalSettings.ALLOW_QUICK_MODE is set; plain B toggles the
							// split pane position.
							case KeyEvent.VK_B:
								if(e.isControlDown()) {									
									if(RvGraphicalSettings.ALLOW_QUICK_MODE) {
										m_appState.toggleQuickmode();
									}
								} else {
									m_appState.getCore().splitPane_TogglePosition();
								}
								break;					

							// C, P, R and T act only when the focused component is a point-of-view
							// panel; each routes to the DF_PovView bound to it.
							case KeyEvent.VK_C:
								switchColorImageType(m_appState.activeComponent());
								break;

							// Ctrl+D opens the debug window in debug or development builds;
							// otherwise, including Ctrl+D in a release build, D toggles the
							// distance laser.
							case KeyEvent.VK_D:
								if (e.isControlDown() && RvDebug.isDebugOrDev()) {
									showDebugWindow();
								} else {
									m_appState.getCore().toggleDistanceLaserEnabled();
								}
								break;

							// Ctrl+E runs the fade chain on the current app state's active panel
							// in debug or development builds. Each stage is created inside the
							// previous stage's thenRun, which keeps the stages in order; a null
							// panel does nothing.
							case KeyEvent.VK_E:
								RvAppState.ifCurrent(appState -> {
									final RvPanel activePanel = appState.activePanel();
									if (e.isControlDown() && RvDebug.isDebugOrDev()) {
										if (activePanel != null) {
											// fade out, then hide, then fade back in
											final RvPanelFade fadeComponent = new RvPanelFade(activePanel, RvPanelFade.FadeMode.FADE_OUT, 500, true);
											fadeComponent.thenRun(() -> {
												final RvPanelFade hideComponent = new RvPanelFade(activePanel, RvPanelFade.FadeMode.HIDE, 500, true);
												hideComponent.thenRun(() -> {
													final RvPanelFade showComponent = new RvPanelFade(activePanel, RvPanelFade.FadeMode.FADE_IN, 500, true);
												});
											});
										}
									}
								});
								break;
							// Alt+F flips the static mouse-logging flag on RvPanel when DebugMode
							// is available. Ctrl+F shows the search dock. Plain F calls
							// layerMapWindows only when visiting mode is available for the main
							// acquisition, and it assumes that acquisition's spatial index is an
							// RvOctreeSpatialIndexingHelper; the cast throws otherwise.
							case KeyEvent.VK_F:
								if (Feature.DebugMode.isAvailable() && e.isAltDown()) {
									RvPanel.mousedebug = !RvPanel.mousedebug;
									if (RvPanel.mousedebug) {
										Rvlog.logger.debug("[PERF] Now logging mouse events");
									} else {
										Rvlog.logger.debug("[PERF] stopped logging mouse events");
									}
								} else if (e.isControlDown()) {
									m_appState.getCore().getDockSearch().doShow();
								}
								else {									
									if(activeProject.isVisitingModeAvailable(activeProject.getMainAcquisitionKey())) {										
										RvAcquisitionCampaign mainAcquisitionCampaign = activeProject.getMainAcquisitionCampaign();
										RvOctreeSpatialIndexingHelper spatialIndexingHelper = (RvOctreeSpatialIndexingHelper)mainAcquisitionCampaign.spatialIndexingHelper();
										spatialIndexingHelper.layerMapWindows();
									}
								}
								break;

							// H switches the UHD scan mode of the focused POV panel. If the
							// feature is not available, the feature's error message is shown as
							// red warning text with a duration argument of 5. Other component
							// types are ignored.
							case KeyEvent.VK_H:
								if (m_appState.activeComponent() instanceof RvPanelPointOfView) {
									if(Feature.UHDMode.isAvailable()){
										RvPanelPointOfView panelPov = (RvPanelPointOfView) m_appState.activeComponent();
										panelPov.switchLocatorSCANUHDMode(null);
									} else {
										String msg = Feature.UHDMode.errorMessage();
										m_appState.InformationStateLabel().setWarningText(msg, 5, null, Color.RED, null, null);
									}
								}
								break;

							case KeyEvent.VK_I:
								String groupstructureStr = activeGroupStructure.parseStructure();
								String dEstructureStr = activeDE.parseStructure();
								Rvlog.logger.info("------- request information on structure ---------------");
								Rvlog.logger.info(groupstructureStr);
								Rvlog.logger.info("-------------------------------");
								Rvlog.logger.info(dEstructureStr);
								Rvlog.logger.info("-------------------------------");
								break;

							// K runs automatic plane and level segmentation with a 0.1 altitude
							// step, and only in debug or development builds.
							case KeyEvent.VK_K:
								if(RvDebug.isDebugOrDev()) {
									final double altitudeStep = 0.1;
									RvSegmentationItemHelper.doAutoPlaneAndLevelSegmentation(altitudeStep);
								}
								break;

							// L is a hold-to-enable shortcut: the press enables hooking POVs and
							// the release case disables it.
							case KeyEvent.VK_L:
								m_appState.getCore().enableHookPOVs(true);
								break;

							case KeyEvent.VK_M:
								m_appState.getCore().toggleMagnetEnabled();
								break;

							case KeyEvent.VK_N:
								RvSelectionManager.getCurrent().startAngleSelect();
								break;

							case KeyEvent.VK_O:
								m_appState.getCore().resetWindowsLayout();
								break;

							// Ctrl+P starts screenshot editing only if ENHANCED_SCREENSHOT is
							// available, otherwise it logs a warning; plain P toggles the mask
							// image on the focused POV view.
							case KeyEvent.VK_P:
								if(e.isControlDown()) {
									if(Feature.ENHANCED_SCREENSHOT.isAvailable()) {	
										ManualRFEdition.startDefault();
									}
									else { Rvlog.logger.warn("the screenshot edition was not started because the feature isn't available"); }
								} else {
									switchMaskImageType(m_appState.activeComponent());
								}
								break;

							// Q and W toggle translation and rotation; they match the
							// shortcut_TranslateTool and shortcut_RotateTool constants further
							// down.
							case KeyEvent.VK_Q:
								m_appState.getCore().toggleTranslationEnabled();
								break;

							case KeyEvent.VK_R:
								switchEPCmode(m_appState.activeComponent());
								break;

							// Only Ctrl+S saves; plain S does nothing.
							case KeyEvent.VK_S:
								if(e.isControlDown()){
									m_appState.saveWhatsNeeded();									
								}
								break;

							case KeyEvent.VK_T:
								switchTranspMode(m_appState.activeComponent());
								break;

							case KeyEvent.VK_W:
								m_appState.getCore().toggleRotationEnabled();
								break;

							// F8 builds a fresh RvGraphicalSettings, loads it from configuration,
							// hands it to the app state as a LOAD_GRAPHICAL_SETTINGS after-action,
							// and then shows a hover notification that the graphical settings were
							// updated.
							case KeyEvent.VK_F8:
								RvGraphicalSettings graphSettings = new RvGraphicalSettings(m_appState);
								graphSettings.load_ConfigurationGraphical(m_appState);
								m_appState.performAfterAction(RvAppState.OperationType.LOAD_GRAPHICAL_SETTINGS, graphSettings);
								
								RvNotificationsManager notificationManager = m_appState.getNotificationManager();
								NotifMessage notif = new NotifMessage(notificationManager);			
								notif.setText("");
								notif.setTitle("Les paramètres graphiques ont été mis à jour.");
								notificationManager.makeNotificationHover(notif);
								break;


							// F9 works only in debug mode: Ctrl runs as-built cylinder detection
							// on the main project, Shift runs the voxel grid routine, and plain F9
							// runs plane detection. The octree segmentation setting is passed as
							// its mask filter flag.
							case KeyEvent.VK_F9:
								if(bDebugMode) {
									if(e.isControlDown()) {
										RvAlgoFerraillage.POC_EIFFAGE_DETECT_AS_BUILT_CYLINDERS((RvProject)RvProjectManager.getCurrent().getMainProject(), m_appState.mainProgressBar());
									} else if(e.isShiftDown()) {
										RvAlgoFerraillage.POC_VOXEL_GRID((RvProject)RvProjectManager.getCurrent().getMainProject(), m_appState.mainProgressBar());
									} else {
										TEST_AUTODETECT_PLANES(RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION);
									}
								}
								break;

							// Ctrl+F10 requests garbage collection and Alt+F10 logs a warning
							// whatever the debug mode; the reflection logs and the resource and
							// selector steps further down run only in debug mode.
							case KeyEvent.VK_F10:
								if (e.isControlDown()) {
									System.gc();
								}
								if (e.isAltDown()) {
									Rvlog.logger.warn("[REFLECTION] touches alt-F10 enfoncées : ");
								}

								if (bDebugMode) {
									if (e.isAltDown()) {
										if (e.isShiftDown()) {
											// Alt+Shift+F10 and Alt+F10 both call logMisses; only
											// the log heading differs.
											final String successes = RvMethodHandler.logMisses();
											Rvlog.logger.debug("[REFLECTION] Liste des appels réussis :");
											Rvlog.logger.debug(successes);
										} else {
											final String misses = RvMethodHandler.logMisses();
											Rvlog.logger.debug("[REFLECTION] Liste des appels ratés:");
											Rvlog.logger.debug(misses);
										}
									} else {
										// Plain F10 in debug mode logs resource sizes and then
										// reinitialises the POV item selectors.
										ResourceManager.DEFAULT.logSizes();
										RvPovItem.initSelectors();

									}
								}
								break;

							// Plain F11 toggles full screen unless the core forces full screen; a
							// null current app state does nothing. Ctrl+Shift+F11 prints every
							// panel's scene graph description to standard output in debug mode.
							// Ctrl+F11 logs the image resource list.
							case KeyEvent.VK_F11:
								if(e.isControlDown()) {
									if(e.isShiftDown()) {
										//Print Contents of Scenegraph if debug environment
										if(bDebugMode) {							
											String allScenegraphsDescription = "CURRENT SCENEGRAPHS CONTENT :";
											for (RvPanel panel : m_appState.panels()) {
												allScenegraphsDescription += "\n" + panel.canvas().getMyDescription(true, false, false, false);
											}
											System.out.println(allScenegraphsDescription);
										}
									} else {
										final StringBuilder b = new StringBuilder();
										final Collection<ImageResource> listResources = ResourceManager.DEFAULT.listImageResources();
										b.append("resourceMap length :: ").append(listResources.size()).append(System.lineSeparator());
										// Resources are numbered from 1 in the log, for example
										// the third one is written as tab, (3), tab, then its
										// toString.
										int i = 1;
										for (final ImageResource res : listResources) {
											final String v = res.toString();
											b.append(String.format("\t(%d)\t%s%n", i, v));
											i++;
										}

										Rvlog.logger.debug(b.toString());

										if(bDebugMode) {
											RvIconHelper.logToDo(Paths.get("D:\\iconsToDo.txt"));
										}
									}

								} else {
									MySurveyAppState as = MySurveyAppState.getCurrent();
									if (as != null && !as.getCore().isFullScreenForced()) {
										as.toggleFullScreen();
									}
								}
								break;

							// F1, F2 and F3 reset every 3D panel to the front, right and top view;
							// panels of other types are left alone.
							case KeyEvent.VK_F1:
								for (RvPanel pan : m_appState.panels()) {
									if (pan instanceof RvPanel3D) {
										pan.resetView(CanvasMovements.FRONT);
									}
								}
								break;

							case KeyEvent.VK_F2:
								for (RvPanel pan : m_appState.panels()) {
									if (pan instanceof RvPanel3D) {
										pan.resetView(CanvasMovements.RIGHT);
									}
								}
								break;

							case KeyEvent.VK_F3:
								for (RvPanel pan : m_appState.panels()) {
									if (pan instanceof RvPanel3D) {
										pan.resetView(CanvasMovements.UP);
									}
								}
								break;

							// F4 flips each 3D panel's projection separately, so panels that were
							// in different modes stay opposite to each other after the toggle.
							case KeyEvent.VK_F4:
								for (RvPanel pan : m_appState.panels()) {
									if (pan instanceof RvPanel3D) {
										if (pan.canvas().projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
											pan.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
										} else {
											pan.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
										}
									}
								}
								break;

							// Ctrl+F5 opens the subscription dialog modally; plain F5 refreshes
							// the subscription record states with a false argument.
							case KeyEvent.VK_F5:
								if (e.isControlDown()) {
									SubscriptionDialog.doModal(m_appState);
								}
								else {
									m_appState.getSubscriptionMan().updateRecordStates(false);
								}
								break;

							// Ctrl+F6 toggles the field-of-view display on mipmap tasks and then
							// reoptimises all POVs, only in the development environment.
							case KeyEvent.VK_F6:

								if (e.isControlDown() && RvDebug.isDevelopmentEnvironment()) {
									MipmapUpdatingTask.toggleShowFOV();
									m_appState.OptimizeAllPovs();
								}

								break;

							// In the development environment Ctrl+F7 reoptimises all POVs before
							// the debug branch below also runs, so in that case both happen on one
							// press.
							case KeyEvent.VK_F7:
								if (e.isControlDown() && RvDebug.isDevelopmentEnvironment()) {
									m_appState.OptimizeAllPovs();
								}
								if(bDebugMode) {
									// Ctrl+F7 in debug mode checks the main top view and the main
									// 3D panel (null ones are skipped) for agreement between
									// RvCanvas3D and RvCanvas3DSupportFields. It compares camera
									// position within geometryEpsilon, camera direction, and the
									// ray through each pixel of a sample grid, then logs every
									// line at debug level.
									if(e.isControlDown()) {
										final List<RvPanel> panelsToCheck = new ArrayList<RvPanel>();
										panelsToCheck.add(m_appState.getMainPanelTopView());
										panelsToCheck.add(m_appState.getMainPanel3D());
										
										List<String> statusMsgLst = new ArrayList<>(); 
										for(RvPanel panel : panelsToCheck) {
											if (panel == null) continue;
											
											// 1. RETRIEVE CAMERA POSITION AND DIRECTION THROUGH CLASS RvCanvas3D
											statusMsgLst.add("CHECKING PANEL "+panel.customName());
											final RvCanvas3D canvas = panel.canvas();
											final int W = canvas.getWidth();
											final int H = canvas.getHeight();
											final Vectors.Vector3d retrievedDir = new Vectors.Vector3d();
											final Points.Point3d retrievedEye = new Points.Point3d();
											final Vectors.Vector3d retrievedUp = new Vectors.Vector3d();						
											canvas.getLookAtParameters(retrievedDir, retrievedEye, retrievedUp, null);
											RvUtilGeom.additionne(retrievedEye, retrievedDir);

											// 2. RETRIEVE CAMERA POSITION AND DIRECTION THROUGH CLASS RvCanvas3DSupportFields
											final RvCanvas3DSupportFields canvasSupportFields = new RvCanvas3DSupportFields(canvas, null);
											final Points.Point3d csfEye = canvasSupportFields.getCameraCoordinates(null);
											final Vectors.Vector3d csfDir = canvasSupportFields.getDirection();
											
											// 3. COMPARE CAMERA POSITION AND ORIENTATION
											statusMsgLst.add("   RvCanvas3D - RvCanvas3DSupportFields sanity check :");
											statusMsgLst.add(RvUtilGeom.distance(retrievedEye, csfEye)<RvAlgoSettings.geometryEpsilon ?
													"      Positions are equal" : "      Positions are DIFFERENT");
											statusMsgLst.add(RvUtilGeom.areSimilar(retrievedDir, csfDir) ?
													"      Directions are equal" : "      Directions are DIFFERENT");

											// 4. CHECK THAT RAY DIRECTION COMPUTATIONS BY RETRIEVED SPECS ARE SIMILAR TO 
											// RAY DIRECTION COMPUTATIONS BY CANVAS3D METHODS
											final int n = 10; // GRID
											// The 10 by 10 grid gives 100 samples per panel and
											// never reaches the right or bottom edge; with W =
											// 1000 the columns are 0, 100, …, 900.
											for(int ix=0; ix<n; ix++) {
												for(int iy=0; iy<n; iy++) {

													// Casting to int truncates, so for W = 1005 and ix =
													// 3 the column is (int)301.5 = 301.
													final int xpix = (int)(W*(double)ix/(double)n);
													final int ypix = (int)(H*(double)iy/(double)n);

													// CANVAS3D METHODS
													final Points.Point3d cnvP = canvas.get2DTo3DPoint(xpix, ypix);
													final Vectors.Vector3d cnvRayDir = RvUtilGeom.vecteurUnitaire(retrievedEye, cnvP);

													// SPECS RETRIEVED FROM CANVAS3D
													final Points.Point3d csfP = canvasSupportFields.get2DTo3DPoint(xpix, ypix);
													// Both rays start from the eye read through
													// RvCanvas3D, so only the unprojected points differ
													// between the two paths; they count as equal at a
													// similarity threshold of 0.999.
													final Vectors.Vector3d csfRayDir = RvUtilGeom.vecteurUnitaire(retrievedEye, csfP);

													final String str = "      ("+xpix+", "+ypix+") Ray directions are "+
															(RvUtilGeom.areSimilar(cnvRayDir, csfRayDir, 0.999, false) ? "equal" : "DIFFERENT") ;
													statusMsgLst.add(str);

												}
											}
										}

										for(String str : statusMsgLst) {
											Rvlog.logger.debug(str);
										}
									} else {
										// Plain F7 in debug mode dumps the main project's user
										// database to testDumpDB.xlsx in the project export
										// folder. The folder is created if it is missing, but a
										// failed mkdirs is only logged and the dump is still
										// attempted.
										final RvProject mainProject = (RvProject)RvProjectManager.getCurrent().getMainProject();
										final RvConfiguration config = MySurveyConfiguration.getcurrent();
										final File defaultFolderfile = config.get_EXPORTFOLDER_PATH(mainProject).toFile();
										if(!(defaultFolderfile.exists())) {
											if(!(defaultFolderfile.mkdirs())) {
												final String errorMessage = "Can't create export folder: "+defaultFolderfile.getAbsolutePath();
												Rvlog.logger.error(errorMessage);
											}
										}
										final Path exportPath = Paths.get(defaultFolderfile.toString(),"testDumpDB.xlsx");
										Rvlog.logger.debug("DUMPING USER DB CONTENT TO "+exportPath.toFile().getAbsolutePath());
										mainProject.getDE().databaseManager().dump(exportPath.toFile().getAbsolutePath());
										Rvlog.logger.debug("DUMPING DONE");

									}

								}
								break;

							// F12 in debug mode opens a separate 1000 by 800 window holding a new
							// ortho panel. The panel is registered as a DE item listener and
							// plugged into the app before it is shown, and the window is disposed
							// on close.
							case KeyEvent.VK_F12:
								if (bDebugMode) {

									JFrame frame = new JFrame();
									frame.setTitle("ORTHO VIEW");
									frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

									RvPanelOrtho panelOrtho = new RvPanelOrtho(m_appState, RvAppState.PanelContentMode.AUTOMATIC, "");
									m_appState.addDEItemListener(panelOrtho);
									panelOrtho.canvas().plugMeToApp();
									panelOrtho.setShown(true);

									// use the selected site node, or else the first node found under the operational root
									RvSiteStructureNode ssnode = RvSelectionManager.getCurrent().selectedSiteStructureNode();
									if (ssnode == null) {
										RvSiteStructureNode opRoot = RvSelectionManager.getActiveSiteStructure().operationalRoot();
										final RvSiteStructureNode[] ssnodePtr = new RvSiteStructureNode[] {null};
										// Returning true keeps the traversal going, but the null
										// check keeps only the first node visited. If the root has
										// no children, ssnode stays null and is passed on as null.
										opRoot.forAllChildrenRecursive(node -> {
											if(ssnodePtr[0]==null) {
												ssnodePtr[0] = node;
											}
											return true;
										});
										ssnode = ssnodePtr[0];
									}

									panelOrtho.applySiteLevel(ssnode, null, null);
									frame.add(panelOrtho);
									frame.pack();
									frame.setSize(1000, 800);
									frame.setVisible(true);
								}
								break;

							// Delete removes whatever the app state has selected, and Insert
							// switches the app state into insert-vertex mode.
							case KeyEvent.VK_DELETE:
								m_appState.deleteWhateverIsSelected();
								break;

							case KeyEvent.VK_INSERT:
								m_appState.activateInsertVertexMode();
								break;
							default:

							}
						} else if (e.getID() == KeyEvent.KEY_RELEASED) {
							// Release events handle only the keys below; every other release is
							// ignored.
							switch (e.getKeyCode()) {
							case KeyEvent.VK_L:
								m_appState.getCore().enableHookPOVs(false);
								break;

							case KeyEvent.VK_ALT:
								m_appState.setShowPointsOfViewEnabled(true);
								m_appState.getCore().updateButtons(null);
								return true;

							// Alt+Left and Alt+Right act on release, while Backspace acts on
							// press.
							case KeyEvent.VK_LEFT:
								if(e.isAltDown()) {
									doBack();
								}								
								break;
							case KeyEvent.VK_RIGHT:
								if(e.isAltDown()) {
									doForward();
								}									
								break;		
							// Releasing Up or Down reoptimises rendering of the active panel, but
							// only when its canvas shows a point of view.
							case KeyEvent.VK_UP:
							case KeyEvent.VK_DOWN:
								final RvPanel pan = m_appState.activePanel();
								if(pan!=null && pan.canvas().getPointOfView()!=null){
									pan.optimizeRendering();
								}
								break;
							// X, Y and Z act on release by clicking the matching coordinate
							// constraint button, so its listeners run as for a mouse click; a
							// missing button is skipped.
							case KeyEvent.VK_X:
								if (m_appState.getCoordinateConstraintButtonX() != null) {
									m_appState.getCoordinateConstraintButtonX().doClick();
								}
								break;
							case KeyEvent.VK_Y:
								if (m_appState.getCoordinateConstraintButtonY() != null) {
									m_appState.getCoordinateConstraintButtonY().doClick();
								}
								break;
							case KeyEvent.VK_Z:
								if (m_appState.getCoordinateConstraintButtonZ() != null) {
									m_appState.getCoordinateConstraintButtonZ().doClick();
								}
								break;
							default:
							}
						}
					}
					// discardEvent is never set to true, so apart from the Alt cases above every
					// event goes on to normal dispatch after the shortcuts run.
					return discardEvent;
				}
				// Flips the octree normals and octree segmentation flags together and toggles
				// normals in every 3D view's scene graph. Because both flags flip in one call,
				// they keep the relation they had before.
				private void toggleNormals() {
					RvAppState.POC_SETTING_USE_OCTREE_NORMALS = !RvAppState.POC_SETTING_USE_OCTREE_NORMALS;
					RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION = !RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION;
					RvAppState.getCurrent().getPanelsForType(RvAppState.FrameType.VIEW3D).forEach(p -> {
						p.canvas().getSceneGraphManager().toggleNormals();
					});
				}
			});
		} catch (Exception e) {
			Rvlog.logger.error("ERROR initializeGlobalKeyEventDispatcher "+Rvlog.toString(e));
		}
	}
	/**
	 * Uses the active panel, or the most recently active POV panel when none is active; if both
	 * are null, nothing happens. doBack follows the same fallback.
	 */
	private void doForward() {
		RvPanel panel = m_appState.activePanel();
		if(panel==null){
			panel = RvPanelPointOfView.getLatestActive();
		}
		if(panel !=null) {
			panel.forwardInHistory();
		}
	}

	/**
	 * Shared by all instances and created at most once, on the first debug window request; later
	 * calls reuse them.
	 */
	static RvScoringTweaker s_provScoring = null;
	static RvOctreeAnalyzer s_provAnalyzer = null;

	/**
	 * synchronized so that two concurrent calls cannot both create and register the providers.
	 * Each call activates both providers, shows the window, and adds a listener that deactivates
	 * them once the window is closed.
	 */
	private synchronized void showDebugWindow() {
		if (s_provScoring == null) {
			s_provScoring = new RvScoringTweaker();
			addTabToDebugWindow(s_provScoring, "scoring");
		}
		if (s_provAnalyzer == null) {
			s_provAnalyzer = new RvOctreeAnalyzer();
			addTabToDebugWindow(s_provAnalyzer, "Octree Analysis");
		}
		s_provScoring.setActive(true);
		s_provAnalyzer.setActive(true);
		final JFrame f = RvDebugWindow.show();
		f.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent e) {
				if (s_provScoring != null) {
					s_provScoring.setActive(false);
				}
				if (s_provAnalyzer != null) {
					s_provAnalyzer.setActive(false);
				}
			}
		});
	}

	/**
	 * Registers the provider's fields under a tab title in the debug window.
	 */
	private void addTabToDebugWindow(final IRvPropertyProvider provider, final String sTitle) {
		RvDebugWindow.register(sTitle, provider.fields());
	}

	private void doBack() {
		RvPanel panel = m_appState.activePanel();
		if(panel==null){
			panel = RvPanelPointOfView.getLatestActive();
		}
		if(panel !=null) {
			panel.backInHistory();
		}
	}

	/**
	 * These values match the W and Q cases of the press switch, which toggle rotation and
	 * translation.
	 */
	public static final int shortcut_RotateTool = KeyEvent.VK_W;
	public static final int shortcut_TranslateTool = KeyEvent.VK_Q;

	/**
	 * Logs the canvas look-at of a panel; null is ignored, and an object that is not an RvPanel
	 * throws ClassCastException.
	 */
	public void printLookAt(Object panel) {
		if(panel==null){
			return;
		}
		Rvlog.logger.info(((RvPanel)panel).canvas().getLookAt());
	}

	/**
	 * Panels that are not 3D panels, including null, are ignored.
	 */
	public void switchWalkMode(RvPanel panel) {
		if (!(panel instanceof RvPanel3D)) {
			return;
		}
		((RvPanel3D) panel).toggleWalkMode();
	}

	/**
	 * Searches the core's POV views for the ones whose panel is this exact instance (compared by
	 * reference) and toggles the mask button on each. The loop does not stop at the first match,
	 * so every matching view is toggled. A null panel, a non-POV panel or a null array does
	 * nothing.
	 */
	public void switchMaskImageType(Object panel) {
		if (panel == null) {
			return;
		}
		if (panel instanceof RvPanelPointOfView) {					
			final DF_PovView[] tabDFPov = m_appState.getCore().df_PovViews();
			if (tabDFPov != null) {
				DF_PovView dfPov = null;
				for (int i = 0; i < tabDFPov.length; i++) {
					if (tabDFPov[i].panel() == panel) {
						dfPov = tabDFPov[i];
						dfPov.toggleButtonMask();
					}
				}
			}
		}
	}

	/**
	 * Works like switchMaskImageType, but toggles the colour/black-and-white button on each
	 * matching POV view.
	 */
	public void switchColorImageType(Object panel) {
		if (panel == null) {
			return;
		}
		if (panel instanceof RvPanelPointOfView) {					
			final DF_PovView[] tabDFPov = m_appState.getCore().df_PovViews();
			if (tabDFPov != null) {
				DF_PovView dfPov = null;
				for (int i = 0; i < tabDFPov.length; i++) {
					if (tabDFPov[i].panel() == panel) {
						dfPov = tabDFPov[i];
						dfPov.toggleButtonColorBW();
					}
				}
			}
		}
	}


	/**
	 * Works like switchMaskImageType, but switches the rendering button on each matching POV view.
	 */
	public void switchEPCmode(Object panel) {
		if (panel == null) {
			return;
		}
		if (panel instanceof RvPanelPointOfView) {					
			final DF_PovView[] tabDFPov = m_appState.getCore().df_PovViews();
			if (tabDFPov != null) {
				DF_PovView dfPov = null;
				for (int i = 0; i < tabDFPov.length; i++) {
					if (tabDFPov[i].panel() == panel) {
						dfPov = tabDFPov[i];
						dfPov.switchButtonRendu();
					}
				}
			}
		}
	}

	/**
	 * Works like switchMaskImageType, but switches the solid/transparent button on each matching
	 * POV view.
	 */
	public void switchTranspMode(Object panel) {
		if (panel == null) {
			return;
		}
		if (panel instanceof RvPanelPointOfView) {					
			final DF_PovView[] tabDFPov = m_appState.getCore().df_PovViews();
			if (tabDFPov != null) {
				DF_PovView dfPov = null;
				for (int i = 0; i < tabDFPov.length; i++) {
					if (tabDFPov[i].panel() == panel) {
						dfPov = tabDFPov[i];
						dfPov.switchButtonPleinTransparent();
					}
				}
			}
		}
	}


	/**
	 * Merges cylinders of the active project and builds elbow junctions between them. Cylinders
	 * are gathered from the root item group, pieces within a 0.8 distance tolerance are
	 * concatenated, and the pieces returned as redundant are deleted. The remaining cylinders are
	 * gathered again and passed to torus junction creation; any junctions are stored as items of a
	 * new ELBOWS group. Without any cylinders nothing happens.
	 */
	public void TEST_FUSION_CYLINDRES() {
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvDE activeDE = activeProject.getDE();
		final RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		final RvDEItemGroup activeGroup = activeGroupStructure.root().getItemGroup();
		final List<RvGenericCylinderItem> allCylinders = new ArrayList<>();
		activeGroup.forAllItemsRecursive(item -> {
			if(item instanceof RvGenericCylinderItem) {
				allCylinders.add((RvGenericCylinderItem)item);
			}
		});
		if(!(RvUtil.isNullOrEmpty(allCylinders))) {			
			final double ratioToleranceDiametreSurRayonDeCourbure = 0.5;
			final double inclinaisonMin = 0.05;
			final double elbowAngularThresholdCos = RvAlgoSettings.elbowAngularThresholdCos;
			final double ratioToleranceEquidistance = 0.1;
			final double distanceBetweenCylindersTolerance = 0.8;
			// Deleting through processChangeInApplication updates the item tree, which is why the
			// list is rebuilt below instead of reused.
			final List<RvGenericCylinderItem> cylindresASupprimer = RvGenericCylinderItem.concatenateCylindersFromSameProject(allCylinders, distanceBetweenCylindersTolerance);
			m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, cylindresASupprimer);
			// Re-Collecte des cylindres
			allCylinders.clear();
			activeGroup.forAllItemsRecursive(item -> {
				if(item instanceof RvGenericCylinderItem) {
					allCylinders.add((RvGenericCylinderItem)item);
				}
			});
			// Calcul des jonctions
			final boolean bAllowModifyCylinders = true;
			final double distanceThresholdBetweenCylinders = 1.0;
			// Passing bAllowModifyCylinders as true allows junction creation to alter the
			// cylinders; cylinders farther apart than 1.0 are not joined.
			final List<RvPrimCircularTorus> lesJonctions = RvPrimCircularTorus.createJunctions(allCylinders, elbowAngularThresholdCos, RvAlgoSettings.ratioToleranceDeltaRadius, RvAlgoSettings.ratioToleranceDesaxage, ratioToleranceDiametreSurRayonDeCourbure, bAllowModifyCylinders, distanceThresholdBetweenCylinders);
			if(!(RvUtil.isNullOrEmpty(lesJonctions))) {			
				final RvDEItemGroup grp = RvSelectionManager.getActiveGroup(true);
				final RvGroupStructureNode fatherGroupNode = grp.getGroupStructureNode();
				@SuppressWarnings("unused")
				final RvSiteStructure siteStructure = fatherGroupNode.getItemGroup().getRelatedSiteStructure();

				final Date dateCreation = new Date();

				final RvDEItemGroup thisGroup = new RvDEItemGroup(m_appState);
				thisGroup.setName("ELBOWS", false);
				thisGroup.setDateCreation(dateCreation);
				thisGroup.setDateModified(dateCreation, false); 					
					
				// The ELBOWS group is added under the active group's structure node. It is added
				// before any item exists, so it stays even if every torus fails to convert below.
				final RvGroupStructureNode gsNode = activeDE.processAddGroup(thisGroup, fatherGroupNode, true);

				int ctr = 0;
				for(RvPrimCircularTorus prim : lesJonctions){

					RvDEItem anItem = null;
					// A torus whose conversion throws is logged and skipped, so one bad junction
					// does not stop the others.
					try {
						anItem = prim.createDEItem(true, m_appState, activeProject, false, false);
					} catch (Exception e2) {
						Rvlog.logger.error("Error trying to create DEItem from primitive "+prim.getName()+" (type = "+prim.type+")");
					}
					// Each created item loses its metadata, gets its torus name and the shared
					// creation date, and is added to the ELBOWS node; ctr counts only these
					// successes.
					if(anItem!=null){
						if(anItem.getMetadataSet()!=null) {
							anItem.getMetadataSet().removeAll();
						}
						anItem.name(prim.getName(), false);						
						anItem.setDateCreation(dateCreation);
						anItem.setDateLastModified_DUM(dateCreation);
						activeDE.processAddItem(anItem, gsNode, new RvElementStatusFlag(true, true, false), true, -1, null);
						ctr++;
					}					
				}
				// GROUP_ADDED fires once for the whole batch, and only when at least one item was
				// added.
				if(ctr!=0){
					activeGroupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, gsNode, false, null);					
				}
			}

		}
	}

	/**
	 * Logs, axis by axis, how the given as-built cylinders correspond to the theoretical cylinders
	 * under theoGroupNode. prefixPerAxis must have an entry for each index of axisNPerAxis, and
	 * the as-built map is keyed by the same axis indices. enhanceBB enlarges each theoretical
	 * bounding box before the overlap test.
	 */
	public void POC_EIFFAGE_ANALYZE_AS_BUILT_VS_THEORIC(RvGroupStructureNode theoGroupNode, Map<Integer, List<RvGenericCylinderItem>> asBuiltCylindersPerAxis, String[] prefixPerAxis, Vectors.Vector3d[] axisNPerAxis, double enhanceBB) {

		// 0. get theoric cylinders
		final RvDEItemGroup grpTheo = theoGroupNode.getItemGroup();
		final List<RvDEItem> theoricCylinders = new ArrayList<>();
		grpTheo.forAllItemsRecursive(item -> {
			if(item instanceof RvGenericCylinderItem) {
				theoricCylinders.add(item);
			}
		});

		// 1. classify theoric cylinders per axis
		final Map<Integer, List<RvGenericCylinderItem>> theoricCylindersPerAxis = new HashMap<>();
		// FIND THEO AXES
		double sameAxisAngularThreshold = 0.3490658503988659; // 20 degrees in radians
		// cos(20°) ≈ 0.940 is the threshold that areSimilar compares against when matching a
		// cylinder axis to a reference axis.
		double sameAxisAngularThresholdCos = Math.cos(sameAxisAngularThreshold);
		for(RvDEItem item : theoricCylinders) {
			RvGenericCylinderItem theoricCyl = (RvGenericCylinderItem) item;
			boolean bFoundAxis = false;
			// Axes are tried in order and the first match wins. With three axes, indices 0 and 1
			// are tested by angle and index 2 takes everything else. With one axis, every cylinder
			// lands in axis 0; with none, no cylinder is classified.
			for(int iAxe = 0; iAxe<axisNPerAxis.length; iAxe++) {
				// the last axis takes every cylinder not matched before
				bFoundAxis = false;
				if(iAxe==axisNPerAxis.length-1) {
					bFoundAxis = true;
				} else {
					bFoundAxis = RvUtilGeom.areSimilar(theoricCyl.getAxis_double(false), axisNPerAxis[iAxe], sameAxisAngularThresholdCos, true);
				}
				if(bFoundAxis) {
					// keep theoric cylinder
					List<RvGenericCylinderItem> cylindersThisAxis = theoricCylindersPerAxis.get(iAxe);
					if(cylindersThisAxis==null) {
						cylindersThisAxis = new ArrayList<>();
						theoricCylindersPerAxis.put(iAxe, cylindersThisAxis);
					}
					cylindersThisAxis.add(theoricCyl);
					break;
				}
			}
		}

		// 2. FOR EACH AXIS CHECK CYLINDERS COLLISION
		for(int iAxe=0; iAxe<axisNPerAxis.length; iAxe++) {
			// Axes without cylinders on either side get an empty list, so every axis is still
			// logged.
			final List<RvGenericCylinderItem> theoricCylindersThisAxis = theoricCylindersPerAxis.getOrDefault(iAxe, new ArrayList<>());
			final List<RvGenericCylinderItem> asBuiltCylindersThisAxis = asBuiltCylindersPerAxis.getOrDefault(iAxe, new ArrayList<>());
			// One flag per as-built cylinder marks that it is already matched. Each as-built
			// cylinder is assigned to at most one theoretical cylinder, namely the first one in
			// list order whose enlarged box overlaps it.
			final boolean[] asBuiltCylindersFlagsThisAxis = new boolean[asBuiltCylindersThisAxis.size()];

			final Map<RvGenericCylinderItem, List<RvGenericCylinderItem>> mapCorrespondancesThisAxis = new HashMap<>();
			final List<RvGenericCylinderItem> orphanAsBuiltCylindersThisAxis = new ArrayList<>();
			for(RvGenericCylinderItem theoricCyl : theoricCylindersThisAxis) {
				// find colliding Cylinders
				final List<RvGenericCylinderItem> asBuiltCollidingCyls = new ArrayList<>();
				mapCorrespondancesThisAxis.put(theoricCyl, asBuiltCollidingCyls);
				// A theoretical cylinder with no overlap still gets an entry with an empty list,
				// so it is logged as having 0 matches.
				for(int i=0;i<asBuiltCylindersThisAxis.size();i++) {
					if(!(asBuiltCylindersFlagsThisAxis[i])) {
						RvGenericCylinderItem asBuiltCyl = asBuiltCylindersThisAxis.get(i);
						RvBoundingBox theoricEnhancedBB = theoricCyl.getBoundingBox().getEnhanced(enhanceBB);
						if(theoricEnhancedBB.intersectsRoughAABB(asBuiltCyl)) {
							asBuiltCollidingCyls.add(asBuiltCyl);
							asBuiltCylindersFlagsThisAxis[i] = true;
						}
					}
				}
			}
			// As-built cylinders never flagged are the orphans, counted in the last log line for
			// the axis.
			for(int i=0;i<asBuiltCylindersThisAxis.size();i++) {
				if(!(asBuiltCylindersFlagsThisAxis[i])) {
					orphanAsBuiltCylindersThisAxis.add(asBuiltCylindersThisAxis.get(i));
				}
			}

			// LOG
			Rvlog.logger.debug(prefixPerAxis[iAxe]+" => Correspondance status : ");
			// The correspondence map is a HashMap, so theoretical cylinders are logged in no fixed
			// order.
			for(Map.Entry<RvGenericCylinderItem, List<RvGenericCylinderItem>> entry : mapCorrespondancesThisAxis.entrySet()) {
				RvGenericCylinderItem theoricCyl = entry.getKey();
				List<RvGenericCylinderItem> asBuiltCyls = entry.getValue();
				Rvlog.logger.debug("    theoric cylinder "+theoricCyl.name()+" : found "+(asBuiltCyls!=null ? asBuiltCyls.size() : 0)+" matching as-built cylinders");
			}
			Rvlog.logger.debug("As-built cylinders with no correspondance : "+(orphanAsBuiltCylindersThisAxis!=null ? orphanAsBuiltCylindersThisAxis.size() : 0));
		}


	}

	/**
	 * Detects planes in the active project from seed points and runs RvTaskAutodetectPlanes on the
	 * main progress bar. Seeds come from the first level of the octree root or, when
	 * bSeedsFromOctree is false, from point items of DE type 3201. Each seed pairs a point in the
	 * active project's frame with a unit vector towards the scanner locator when one exists. With
	 * bFilteredWithMask set, only records flagged flat are kept and the task uses that field too.
	 */
	public void TEST_AUTODETECT_PLANES(boolean bFilteredWithMask) {
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		activeProject.getDE();
		activeProject.getGroupStructure();
		final RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		// These local switches fix the detection options; with the values set here seeds come from
		// the octree, only the root's records are used, and textures are built from panoramas.
		boolean bSeedsFromOctree = true;	

		boolean bWithLevel0and1 = false;

		final List<RegionContainer> exclusionVolumes = new ArrayList<>();
		boolean bExcludeDetectedStructuresForFurtherSearch = true;
		final float searchHalfThickness = 0.03f;
		boolean bSimplifyPolygon = true;
		boolean bWithHoles = false;
		boolean bUpdateOnTheFly = false;
		boolean bCreateTextures = true;
		boolean bUsingPanoForTextures = true;

		final List<RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject>> seeds = new ArrayList<>();
		if(bSeedsFromOctree) {
			final RvSpatialIndexingHelper spatialIndexingHelper = activeProject.getSpatialIndexingHelper("");
			boolean bAbort = false;
			if(!bAbort) {
				if(!(spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)) {
					bAbort = true;
				}
			}
			final RvOctreeSpatialIndexingHelper octreeSpatialIndexingHelper = (RvOctreeSpatialIndexingHelper) spatialIndexingHelper;
			final RvPointCloudOctree octree = octreeSpatialIndexingHelper.getOctree();
			if(!bAbort) {
				if(octree==null) {
					bAbort = true;
				}
			}
			final RvPointCloudOctreeNode rootNode = octree.getRoot();
			List<IRvSpatialIndexingRecord> records = rootNode.stream(1, true).map(p -> new IRvSpatialIndexingRecord.Default(p)).collect(Collectors.toList());  
			if(!bAbort) {
				if(records==null) {
					bAbort = true;
				}
			}
			// Filtering keeps a record when any of its FIELD_isFlat values is true.
			if(bFilteredWithMask) {
				List<IRvSpatialIndexingRecord> recordsFiltered = new ArrayList<>();
				for(IRvSpatialIndexingRecord record : records) {
					if(record.isAnyFieldTrue(RvPanoramicSegmentationHelper.FIELD_isFlat)) {
						recordsFiltered.add(record);
					}
				}
				records = recordsFiltered;
			}
			if(bAbort) {
				Rvlog.logger.error("AUCUNE RACINE TROUVEE");
				return;
			}

			// When enabled, this replaces the root records, including any mask filtering above,
			// with the first-level records of each child node.
			if(bWithLevel0and1) {
				final List<IRvSpatialIndexingRecord> recordsFinal = new ArrayList<>();
				rootNode.forAllChildren(node -> {
					if(node instanceof RvPointCloudOctreeNode) {
						RvPointCloudOctreeNode child = (RvPointCloudOctreeNode) node;
						final List<IRvSpatialIndexingRecord> recordsThisChild = child.stream(1, true).map(p -> new IRvSpatialIndexingRecord.Default(p)).collect(Collectors.toList());
						if(!RvUtil.isNullOrEmpty(recordsThisChild)) {
							recordsFinal.addAll(recordsThisChild);
						}
					}
				});
				records = recordsFinal;
			}

			// The record's id is looked up as a locator id. The record and locator positions are
			// both converted into the active project's frame before the direction is taken, and
			// without a locator the direction stays null.
			for(IRvSpatialIndexingRecord record : records) {
				final RvLocator locator = activeSiteStructure.getLocatorById(record.getId());
				final Points.Point3d P = RvProjectManager.getPoint(record.getCoordsD(), activeProject, activeProject);
				Vectors.Vector3d towards = null;
				if(locator!=null) {
					final Points.Point3d C = RvProjectManager.getPoint(locator.position(), locator.getRelatedProject(), activeProject);
					towards = RvUtilGeom.vecteurUnitaire(P, C);
				}
				final RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject> seed = new RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject>(P, towards, activeProject);
				seeds.add(seed);
			}
		} else {
			// For tag seeds, the direction points towards the item's best visible locator,
			// converted into the item's project frame; the item is cast to RvPointItem for its
			// centre.
			final List<RvDEItem> tags = activeProject.getDE().getItemsOfType(3201);
			if(tags!=null) {
				for(RvDEItem item : tags) {
					final RvLocator locator = item.getBestVisibleLocator(false, true, true);
					final Points.Point3d P = new Points.Point3d(((RvPointItem) item).getCenter());
					Vectors.Vector3d towards = null;
					if(locator!=null) { 
						final Points.Point3d C = RvProjectManager.getPoint(locator.position(), locator.getRelatedProject(), item.getRelatedProject());
						towards = RvUtilGeom.vecteurUnitaire(P, C);
					}
					final RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject> seed = new RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject>(P, towards, activeProject);
					seeds.add(seed);
				}
			}
		}

		// No seeds means nothing to detect, so the same error as for a missing octree root is
		// logged and no task starts.
		if(RvUtil.isNullOrEmpty(seeds)) {
			Rvlog.logger.error("AUCUNE RACINE TROUVEE");
			return;
		}

		RvTaskAutodetectPlanes task = new RvTaskAutodetectPlanes(activeProject, seeds, exclusionVolumes, bFilteredWithMask, RvPanoramicSegmentationHelper.FIELD_isFlat, bExcludeDetectedStructuresForFurtherSearch, bSimplifyPolygon, bWithHoles, bUpdateOnTheFly, bCreateTextures, bUsingPanoForTextures, m_appState.mainProgressBar());
		task.execute();
	}

	/**
	 * Works like TEST_AUTODETECT_PLANES, but for cylinders. Seeds are plain points paired with the
	 * active project, without direction vectors, and the mask field is FIELD_isPossibleCylinder.
	 * Here bWithLevel0and1 is true, and stretching, propagation and on-the-fly updates are all
	 * enabled.
	 */
	public void TEST_AUTODETECT_CYLINDERS(boolean bFilteredWithMask) {
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		activeProject.getDE();
		activeProject.getGroupStructure();

		boolean bSeedsFromOctree = true;
		boolean bWithLevel0and1 = true;
		boolean bExcludeDetectedCylindersForFurtherSearch = true;
		boolean bTryToStrech = true;
		boolean bTryToPropagate = true;
		boolean bUpdateOnTheFly = true;

		final List<RegionContainer> exclusionVolumes = new ArrayList<>();
		final List<Pair<Points.Point3d, RvProject>> seeds = new ArrayList<>();
		if(bSeedsFromOctree) {
			final RvSpatialIndexingHelper spatialIndexingHelper = activeProject.getSpatialIndexingHelper("");
			boolean bAbort = false;
			if(!bAbort) {
				if(!(spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)) {
					bAbort = true;
				}
			}
			final RvOctreeSpatialIndexingHelper octreeSpatialIndexingHelper = (RvOctreeSpatialIndexingHelper) spatialIndexingHelper;
			final RvPointCloudOctree octree = octreeSpatialIndexingHelper.getOctree();
			if(!bAbort) {
				if(octree==null) {
					bAbort = true;
				}
			}
			final RvPointCloudOctreeNode rootNode = octree.getRoot();
			final List<IRvSpatialIndexingRecord> records = rootNode.stream(1, true).map(p -> new IRvSpatialIndexingRecord.Default(p)).collect(Collectors.toList());
			if(!bAbort) {
				if(records==null) {
					bAbort = true;
				}
			}
			if(bAbort) {
				Rvlog.logger.error("AUCUNE RACINE TROUVEE");
				return;
			}

			// Unlike the plane version, the children's first-level records are appended to the
			// root's records rather than replacing them, so with the settings here both levels are
			// used as seeds.
			if(bWithLevel0and1) {
				rootNode.forAllChildren(node -> {
					if(node instanceof RvPointCloudOctreeNode) {
						RvPointCloudOctreeNode child = (RvPointCloudOctreeNode) node;
						final List<IRvSpatialIndexingRecord> recordsThisChild = child.stream(1, true).map(p -> new IRvSpatialIndexingRecord.Default(p)).collect(Collectors.toList());
						if(!RvUtil.isNullOrEmpty(recordsThisChild)) {
							records.addAll(recordsThisChild);
						}
					}
				});
			}

			// Record coordinates are used as they are, without the project frame conversion that
			// the plane version applies.
			for(IRvSpatialIndexingRecord record : records) {
				final Pair<Points.Point3d, RvProject> pair = new Pair(record.getCoordsD(), activeProject);
				seeds.add(pair);
			}
		} else {
			final List<RvDEItem> cylinderTags = activeProject.getDE().getItemsOfType(3201);
			if(cylinderTags!=null) {
				for(RvDEItem item : cylinderTags) {
					final Pair<Points.Point3d, RvProject> pair = new Pair(new Points.Point3d(((RvPointItem) item).getCenter()), activeProject);
					seeds.add(pair);
				}
			}
		}

		if(RvUtil.isNullOrEmpty(seeds)) {
			Rvlog.logger.error("AUCUNE RACINE TROUVEE");
			return;
		}

		// The cylinder detection task runs with the configured switches and reports progress on
		// the main progress bar; its exclusion volume list starts empty.
		RvTaskAutodetectCylinders task = new RvTaskAutodetectCylinders(activeProject, seeds, exclusionVolumes, bFilteredWithMask, RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder, bExcludeDetectedCylindersForFurtherSearch, bTryToStrech, bTryToPropagate, bUpdateOnTheFly, m_appState.mainProgressBar());
		task.execute();
	}
}
