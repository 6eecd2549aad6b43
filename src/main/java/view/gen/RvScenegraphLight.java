/*
 * Builds and maintains the Java 3D scene graph that one canvas uses to show a project. A root
 * BranchGroup holds a TransformGroup whose transform maps data coordinates into the common system.
 * Under it sit named containers for items, stations, point-cloud octrees, manipulators, model
 * octrees and moving (kinematic) groups. Containers are found again by scanning children for their
 * String user data, so the key constants are the only link between construction and lookup. Items
 * enter and leave through the add, remove and update methods, which wrap each representation in an
 * item branch group whose user data is the item; every "currently displayed" query rebuilds its
 * answer from those children. Displayed octree contexts are tracked in a list plus a map to their
 * group nodes, and additions and removals are reported to the scenegraph manager.
 */
package view.gen;

import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructureEvent;
import app.project.RvProject;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import io.project.IRvProject;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.misc.RvPovItem;
import object.obj3d.points.RvPointBaseItem;

import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvOctreeContextGroup;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.LocImageType;
import pov.RvLocator;
import pov.StationType;

import resource.IOwner;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.RvDebug;
import util.RvMutable;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.pov.RvPanelPointOfView;

/**
 * One instance serves one canvas of one project; the canvas and panel are reached through the
 * scenegraph manager given to the constructor, and many public methods return early when that
 * canvas is not active.
 */
public class RvScenegraphLight {

	/**
	 * User-data tags of the fixed containers. The lookup helpers compare children's user data with
	 * these exact strings, so a key changed here without the matching lookup leaves that container
	 * unreachable and the callers fall back to their null branches.
	 */
	private final static String keyScenegraph = "SCENEGRAPH";
	private final static String keyScenegraphTG = "SCENEGRAPH TRANSFORMGROUP";
	private final static String keyItemsBG = "ITEMS BRANCHGROUP";
	private final static String keyStationsBG = "STATIONS BRANCHGROUP";
	private final static String keyOctreesBG = "OCTREES BRANCHGROUP";
	private final static String keyOctreesTG = "OCTREES TRANSFORMGROUP";
	private final static String keyManipulatorBG = "MANIPULATOR BRANCHGROUP";
	private final static String keyModelOctreesBG = "MODEL OCTREES BRANCHGROUP";
	private final static String keyModelOctreesTG = "MODEL OCTREES TRANSFORMGROUP";
	private final static String keyKinematicBG = "KINEMATIC BRANCHGROUP";
	private final static String keyKinematicTG = "KINEMATIC TRANSFORMGROUP";

	public static final int nbChildrenMax = 256;
	/**
	 * Slot positions in the two-element array built by getRootBranchGroups: the items container
	 * goes in slot 0 and the stations container in slot 1. rootBranchGroupSanityCheck and both
	 * multi-container scans walk that array in the same order.
	 */
	private static final int indexItem = 0;
	private static final int indexStation = 1;

	/**
	 * Owning project, compared by identity. Items whose related project is another instance are
	 * refused in addItemImmediateLight, and octree contexts are added or removed only when their
	 * octree's project is this same instance.
	 */
	private RvProject m_project;
	@NotNull
	private RvScenegraphManagerLight m_scenegraphManager;

	enum ModificationFlags implements IRvMaskEnum {
		SOMETHING_DONE,
		REPROCESS_LOD,
		NOT_INTERRUPTED;
	}

	public enum DisplayedElementType {
		ITEM,STATION}

	/**
	 * Result of updateDisplayedItemImmediateLight, which reports UPDATE_ITEM when a new branch
	 * group was attached and NOTHING otherwise.
	 */
	public enum ActionType {
		ADD_ITEM,REMOVE_ITEM,UPDATE_ITEM,MOVE_ITEM,NOTHING}

	public RvProject getProject() {
		return m_project;
	}

	@Deprecated
	@Nullable
	private RvPanel getPanel() {
		return m_scenegraphManager.getPanel();
	}

	@NotNull
	private RvCanvas3D getCanvas() {
		// Marked NotNull: isActiveCanvas and most other methods call through it without a null
		// check.
		return m_scenegraphManager.getCanvas();
	}

	// graphe de scène
	// -------------------------------------------------------------------------------------------------------------------

	private BranchGroup m_bgRoot = null;

	public BranchGroup getRoot() {
		return m_bgRoot;
	}

	/**
	 * Parent of every named container. orientToTheCommonCoordinateSystem rewrites its transform,
	 * and every lookup helper scans its direct children.
	 */
	private TransformGroup m_tgRoot = null;

	/**
	 * Returns a fresh array with the items container in slot 0 and the stations container in slot
	 * 1. A slot stays null when no child carries the matching key; if two children carried the
	 * same key, the later one would win.
	 */
	public BranchGroup[] getRootBranchGroups() {
		BranchGroup[] rootBranchGroups = new BranchGroup[2];

		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			// Only String user data is compared. Item branch groups carry items as user data, so
			// this check keeps them out of the key comparison.
			if (node.getUserData() instanceof String) {
				if (keyItemsBG.equals(node.getUserData())) {
					rootBranchGroups[RvScenegraphLight.indexItem] = (BranchGroup)node;
				} else if (keyStationsBG.equals(node.getUserData())) {
					rootBranchGroups[RvScenegraphLight.indexStation] = (BranchGroup)node;
				}
			}
		}
		return rootBranchGroups;
	}

	/**
	 * Méthode pour savoir quel est le conteneur des stations
	 *
	 * @return	le conteneur des stations s'il y a, null sinon
	 */
	private BranchGroup bgStations() {
		// Linear scan of the root TransformGroup's direct children, returning the first one tagged
		// with the stations key. The constructor adds six children there, so the cost stays small,
		// but the scan runs again on each call.
		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			if (node.getUserData() instanceof String) {
				if (keyStationsBG.equals(node.getUserData())) {
					return (BranchGroup)node;
				}
			}
		}
		return null;
	}

	/**
	 * Méthode pour savoir quel est le conteneur des items
	 *
	 * @return	le conteneur des items s'il y a, null sinon
	 */
	private BranchGroup bgDEItems() {
		// Same scan as bgStations, keyed on the items container. Returns null if that container
		// was detached from the root TransformGroup.
		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			if (node.getUserData() instanceof String) {
				if (keyItemsBG.equals(node.getUserData())) {
					return (BranchGroup)node;
				}
			}
		}
		return null;
	}

	/**
	 * Méthode pour savoir quel est le conteneur où ajouter un octree
	 * @return le conteneur d'octree
	 */
	private TransformGroup tgOctree() {
		// Two-level lookup that mirrors the constructor's nesting: first the octree BranchGroup
		// under the root TransformGroup, then the TransformGroup inside it. Octree context group
		// nodes and the frustum group are attached to that inner TransformGroup.
		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			if (node.getUserData() instanceof String) {
				if (keyOctreesBG.equals(node.getUserData())) {
					BranchGroup octreeBG = (BranchGroup)node;
					for (int j=0; j<octreeBG.numChildren(); j++) {
						Node node2 = octreeBG.getChild(j);
						if (node2.getUserData() instanceof String) {
							if (keyOctreesTG.equals(node2.getUserData())) {
								return (TransformGroup)node2;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Méthode pour savoir quel est le conteneur où ajouter un model octree
	 * @return le conteneur d'octree
	 */
	private TransformGroup tgModelOctree() {
		// Same two-level lookup for the model-octree BranchGroup and its inner TransformGroup.
		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			if (node.getUserData() instanceof String) {
				if (keyModelOctreesBG.equals(node.getUserData())) {
					BranchGroup octreeBG = (BranchGroup)node;
					for (int j=0; j<octreeBG.numChildren(); j++) {
						Node node2 = octreeBG.getChild(j);
						if (node2.getUserData() instanceof String) {
							if (keyModelOctreesTG.equals(node2.getUserData())) {
								return (TransformGroup)node2;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Méthode pour savoir quel est le conteneur où ajouter les manipulateurs
	 * @return le conteneur de manipulateurs s'il y a, null sinon
	 */
	private BranchGroup bgManipulator() {
		// The manipulator container holds at most what updateManipulator or
		// updateManipulatorOnKinematicGroup last added, because both empty it before rebuilding.
		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			if (node.getUserData() instanceof String) {
				if (keyManipulatorBG.equals(node.getUserData())) {
					return (BranchGroup)node;
				}
			}
		}
		return null;
	}


	/**
	 * l'afficheur de frustum Bounding Box
	 */
	private BranchGroup m_bgDisplayFrustumBB = null;

	// points cloud
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * la liste des contextes d'octrees en cours d'affichage
	 */
	private List<RvOctreeContext> m_listOctreeContexts = new ArrayList<>();

	/**
	 * la map qui fait correspondre aux contextes d'octrees le noeud du graphe de scène
	 */
	private Map<RvOctreeContext, RvOctreeContextGroup> m_mapOctreeContextGroup = new HashMap<>();

	// géométries affichées
	// -------------------------------------------------------------------------------------------------------------------
	private final Object m_itemlistLock = new Object();

	/**
	 * Retourne la matrice de passage de la coord syst. data à la commune
	 * @return	la matrice de passage
	 */
	public Matrices.Mat4d getMatrixDataToGlobal() {
		// Falls back to the identity in two cases: when there is no project, and when the project
		// has no data-to-common matrix. Identity means data and common coordinates coincide, so
		// orienting the scene then leaves it untransformed.
		IRvProject project = getProject();
		if (project==null) return RvMatrixTransformation.getIdentity4d();
		if (project.matrixDataToCommonExists()) {
			return project.getMatDataToCommon(false);
		} else {
			return RvMatrixTransformation.getIdentity4d();
		}
	}

	/**
	 * Retourne la matrice de passage de la coord syst. commune à la data
	 * @return	la matrice de passage
	 */
	public Matrices.Mat4d getMatrixGlobalToData() {
		// Inverse direction of getMatrixDataToGlobal, with the same identity fallbacks for a
		// missing project or a missing matrix.
		IRvProject project = getProject();
		if (project==null) return RvMatrixTransformation.getIdentity4d();
		if (project.matrixDataToCommonExists()) {
			return project.getMatCommonToData(false);
		} else {
			return RvMatrixTransformation.getIdentity4d();
		}
	}

	/**
	 * Retourne l'octree associé à la campagne principale du projet dont ce panel affiche le nuage de points
	 * @return	l'octree en question
	 */
	public RvPointCloudOctree getMainCampaignOctree() {
		RvProject project = getProject();
		// Null when there is no project; otherwise the project decides which octree is the main
		// campaign's.
		return project != null ? project.getMainCampaignOctree() : null;
	}

	/**
	 * Retourne la bounding box des octrees en cours d'affichage
	 * @param bInDataCoordSystem true si à rendre dans le système cartésien de données ; false si c'est à rendre dans le système commun
	 * @return	la bounding box si on a trouvé, null sinon
	 */
	public RvBoundingBox getOctreeBoundingBox(boolean bInDataCoordSystem) {
		// Returns null when no context is displayed. Otherwise it builds the union of each
		// context's box, skipping invalid ones. If every box is invalid, the data-system request
		// returns that empty union, while the common-system request returns null through
		// getCommonSystemTransformedBB.
		if (RvUtil.isNullOrEmpty(m_listOctreeContexts)) {
			return null;
		}
		RvBoundingBox boundsInDataSyst = new RvBoundingBox();
		for (RvOctreeContext octreeContext : m_listOctreeContexts) {
			RvBoundingBox boundsInDataSystThisContext = octreeContext.getBoundingBox();
			if (RvBoundingBox.isValid(boundsInDataSystThisContext)) {
				boundsInDataSyst.add(boundsInDataSystThisContext);
			}
		}
		if (bInDataCoordSystem) {
			return boundsInDataSyst;
		} else {
			return getCommonSystemTransformedBB(boundsInDataSyst);
		}
	}

	private RvBoundingBox getCommonSystemTransformedBB(RvBoundingBox boundsInDataSyst) {
		// An invalid box is returned as null rather than transformed, so callers must handle null
		// whenever the box is asked for in common coordinates.
		if (!RvBoundingBox.isValid(boundsInDataSyst)) {
			return null;
		}
		// Moves the box into the common system with the data-to-global matrix; with the identity
		// fallback the result matches the input box.
		return boundsInDataSyst.getTransformedBoundingBox(getMatrixDataToGlobal());
	}


	// Constructeur :
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Constructeur
	 *
	 * @param project
	 * @param scenegraphManager
	 */
	public RvScenegraphLight(RvProject project, RvScenegraphManagerLight scenegraphManager) {
		// Builds the whole container tree once. Every lookup helper depends on this structure: six
		// children under the root TransformGroup, with the octree and model-octree branches each
		// wrapping a TransformGroup.
		m_project = project;
		m_scenegraphManager = scenegraphManager;
		m_bgRoot = RvScenegraphHelper.createBG(keyScenegraph, true);
		m_tgRoot = RvScenegraphHelper.createTG(keyScenegraphTG, true);
		// Transform write capability is set before the graph can go live, because Java 3D rejects
		// capability changes on live nodes and orientToTheCommonCoordinateSystem rewrites this
		// transform later.
		m_tgRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_bgRoot.addChild(m_tgRoot);

		BranchGroup bgDEItems = RvScenegraphHelper.createBG(keyItemsBG, true);
		m_tgRoot.addChild(bgDEItems);

		BranchGroup bgStations = RvScenegraphHelper.createBG(keyStationsBG, true);
		m_tgRoot.addChild(bgStations);

		BranchGroup bgOctree = RvScenegraphHelper.createBG(keyOctreesBG, true);
		TransformGroup tgOctree = RvScenegraphHelper.createTG(keyOctreesTG, true);
		bgOctree.addChild(tgOctree);
		m_tgRoot.addChild(bgOctree);

		BranchGroup bgManipulator = RvScenegraphHelper.createBG(keyManipulatorBG, true);
		m_tgRoot.addChild(bgManipulator);

		BranchGroup bgModelOctree = RvScenegraphHelper.createBG(keyModelOctreesBG, true);
		TransformGroup tgModelOctree = RvScenegraphHelper.createTG(keyModelOctreesTG, true);
		bgModelOctree.addChild(tgModelOctree);
		m_tgRoot.addChild(bgModelOctree);

		// The kinematic container is created with a different flag from the other containers and
		// is also kept in a field, so the kinematic methods use it directly instead of scanning
		// for its key.
		m_bgKinematic = RvScenegraphHelper.createBG(keyKinematicBG, false);
		m_tgRoot.addChild(m_bgKinematic);

		// on affecte un conteneur vide d'octrees que l'on stocke dans le GROUPE_OCTREE
		setEmptyOctreeContainer();
	}

	/**
	 * Removes every child of the octree TransformGroup, including any octree context group nodes
	 * still attached, then installs a fresh frustum BranchGroup and keeps it in
	 * m_bgDisplayFrustumBB. The list of displayed contexts is cleared separately by
	 * detachAllPointCloudOctrees.
	 */
	private void setEmptyOctreeContainer() {
		// on affecte un conteneur vide d'octrees que l'on stocke dans le GROUPE_OCTREE
		TransformGroup m_tgOctree = tgOctree();
		if (m_tgOctree!=null) {
			m_tgOctree.removeAllChildren();
			m_bgDisplayFrustumBB = RvScenegraphHelper.createBGSimple("FRUTUM", true);
			m_tgOctree.addChild(m_bgDisplayFrustumBB);
		}
	}

	// Fonctions publiques :
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Méthode pour orienter la scène si jamais celle-ci contient un Transformgroup définissant une rotation
	 * par rapport au repère commun
	 */
	public void orientToTheCommonCoordinateSystem() {
		// A null matrix falls back to the identity passed by reference; Transform3D.set copies the
		// values into the transform's own storage.
		Matrices.Mat4d mtx = getMatrixDataToGlobal();
		Transform3D t = new Transform3D();
		if (mtx != null) {
			t.set(mtx);
		} else {
			t.set(RvMatrixTransformation.getIdentity4dByRef());
		}
		m_tgRoot.setTransform(t);
	}

	/**
	 * Méthode pour updater le display si les éléments adéquats sont dirty
	 * On remplace les éléments qui ont besoin d'être mis à jour pour qu'ils réagissent au changement de position de la caméra
	 */
	public void updateBilboardDisplay() {
		// Refreshes only point items whose geometry depends on where the viewer stands. Each match
		// goes through processSingleItemModificationLight with a null modification type. Because
		// each map entry has a branch group, the outcome is a full update when the item is still
		// to be shown and a removal when it is not.
		if (!isActiveCanvas()) {
			return;
		}
		try {
			Predicate<RvDEItem> predicate = (item) -> {
				if (item instanceof RvPointBaseItem) {
					RvPointBaseItem pt = (RvPointBaseItem) item;
					if (pt.needGeometryUpdateWhenViewerMoved(getCanvas())) {
						return true;
					}
				}
				return false;
			};

			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(predicate);
			if (currentlyDisplayedElems != null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) { // modification de chaque élément
					processSingleItemModificationLight(new Pair<>(entry.getKey(), entry.getValue()), null);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 *
	 * Get all contexts of an octree
	 *
	 * @param octree1
	 * @return	the contexts
	 */
	@Nullable
	private synchronized List<RvOctreeContext> getRelatedContexts(RvPointCloudOctree octree1) {
		// Compares octrees by identity. Returns null for a null octree and otherwise a possibly
		// empty new list. The list is built before any removal, so callers can then modify
		// m_listOctreeContexts without iterating it at the same time.
		if (octree1==null) {
			return null;
		}
		List<RvOctreeContext> relatedContexts = new ArrayList<>();
		for (RvOctreeContext ctx : m_listOctreeContexts) { // pour chaque contexte
			if (ctx.getOctree() == octree1) {
				relatedContexts.add(ctx);
			}
		}
		return relatedContexts;
	}

	/**
	 * Empties the octree TransformGroup and then the list of displayed contexts. It sends no
	 * acknowledgement to the scenegraph manager, unlike removeOctreeContexts.
	 */
	private synchronized void detachAllPointCloudOctrees() {
		try {
			setEmptyOctreeContainer();
			m_listOctreeContexts.clear();
		} catch (Exception e) {
			Rvlog.logger.error("error in detachAllPointCloudOctrees");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Returns the data-system box unchanged when bInDataCoordSystem is true and transforms it
	 * otherwise, so the flag decides the coordinate system regardless of the method name.
	 */
	public RvBoundingBox getCurrentDisplayedItemsCommonSystemBB(boolean bIncludingOctrees, boolean bInDataCoordSystem) {
		RvBoundingBox boundsInDataSyst = getCurrentDisplayedItemsBB(bIncludingOctrees);
		return bInDataCoordSystem ? boundsInDataSyst : getCommonSystemTransformedBB(boundsInDataSyst);
	}

	@Deprecated
	@NotNull
	public Set<RvPovItem> getDisplayedStationsCopy() {
		// Builds a new set on each call from the station container's children whose user data is a
		// point-of-view item. The set collapses duplicate representations of the same station.
		Set<RvPovItem> list = new HashSet<>();
		final BranchGroup m_bgStations = bgStations();
		if (m_bgStations==null) {
			return list;
		}
		for (int i=0; i<m_bgStations.numChildren(); i++) {
			try {
				Node child = m_bgStations.getChild(i);
				if (child.getUserData() instanceof RvPovItem) {
					list.add((RvPovItem)child.getUserData());
				}
			} catch (Exception e) {
				Rvlog.logger.error("error in getNbDisplayedStationsLight");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return list;
	}

	/**
	 * Counts the same children as getDisplayedStationsCopy. A station represented twice is counted
	 * twice here, while the set there holds it once.
	 */
	public int getNbDisplayedStationsLight() {
		int nbStations = 0;
		final BranchGroup m_bgStations = bgStations();
		if (m_bgStations==null) {
			return 0;
		}
		for (int i=0; i<m_bgStations.numChildren(); i++) {
			try {
				Node child = m_bgStations.getChild(i);
				if (child.getUserData() instanceof RvPovItem) {
					nbStations++;
				}
			} catch (Exception e) {
				Rvlog.logger.error("error in getNbDisplayedStationsLight");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return nbStations;
	}
	// compilation du graphe de scène
	// -------------------------------------------------------------------------------------------------------------------

	public void compile_Immediate() {}

	/**
	 * Vérifie que le graphe de scène de la vue est cohérent
	 *
	 * @return	true Si le graphe est cohérent
	 * @return	false sinon
	 */
	public boolean rootBranchGroupSanityCheck() {
		// The array comes from scanning the same children, so a flag stays false exactly when its
		// slot is null. Example: if the stations container has been detached, slot 1 is null, no
		// child equals it, index 1 is logged and the result is false.
		BranchGroup[] rootBranchGroups = getRootBranchGroups();
		boolean[] flags = new boolean[2];
		// on fait le tour des noeud enfants pour vérifier si on a tout trouvé
		for (int i=0; i<m_tgRoot.numChildren(); i++) {
			Node node = m_tgRoot.getChild(i);
			for (int j=0; j<rootBranchGroups.length; j++) {
				if (node == rootBranchGroups[j]) {
					flags[j] = true;
				}
			}
		}
		// on fait le tour de flags pour voir si qqchose cloche
		boolean bOk = true;
		for (int j=0; j<rootBranchGroups.length; j++) {
			if (!flags[j]) {
				Rvlog.logger.error("DIDN'T FIND rootBranchGroups[" + j + "] IN SCENEGRAPH!!!");
				bOk = false;
			}
		}
		// on recalcule les dessins de modèle s'il y a une arborescence de modèle
		boolean bDebugSetting = false;
		if (bDebugSetting && m_project != null) {
			if (m_project.getGroupStructure()!=null) {
				RvModel3DOctree modelOctree = m_project.getGroupStructure().getModel3DOctree();
				if (modelOctree != null) {
					TransformGroup tgModelOctree = tgModelOctree();
					if (tgModelOctree!=null) {
						tgModelOctree.removeAllChildren();
						modelOctree.addMyRepresentation(tgModelOctree);
					}
				}
			}
		}
		return bOk;
	}

	/**
	 * Fonction pour afficher les points de vue
	 *
	 * @param concernedTypes
	 */
	public synchronized void setStationsLight(List<StationType> concernedTypes) {
		// Rebuilds the stations from scratch: the container is emptied, and then each
		// site-structure station with a locator and a point-of-view item is re-added. A station is
		// re-added when its type is listed (a null list accepts every type) and the item says it
		// belongs in this panel. Selection boxes are not refreshed, and addItemImmediateLight
		// still applies allowsStationDisplay.
		if(!isActiveCanvas()){return;}

		BranchGroup m_bgStations = bgStations();
		if (m_bgStations==null) {
			return;
		}
		try {
			m_bgStations.removeAllChildren();
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.exceptionToString(e, "error when cleaning stations :"));
		}
		// The site structure is dereferenced without a check, so a project must have one before
		// stations are set.
		Collection<RvSiteStructurePov> allPovNodes = m_project.getSiteStructure().allPovNodesFlatList();
		if (allPovNodes==null) {
			return;
		}
		for (RvSiteStructurePov povnode : allPovNodes) {
			if (povnode.locator()!=null) {
				if (povnode.pointOfViewItem() != null) {
					if (concernedTypes==null || concernedTypes.contains(povnode.locator().getStationType())) {
						if (povnode.pointOfViewItem().checkIfShouldBeDisplayed(getPanel())) {
							addItemImmediateLight(povnode.pointOfViewItem(), 0, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Null or empty class-id lists do nothing. Matching entries are re-resolved through
	 * getCurrentBranchGroup, which searches only the item's own root container. A pair whose
	 * branch group comes back null is skipped by removeDisplayedItemsImmediateLight.
	 */
	public void removeAllItemsOfTypeLight(List<Integer> concernedClassIds) {
		if(!isActiveCanvas()){return;}

		if (RvUtil.isNullOrEmpty(concernedClassIds)) {
			return;
		}
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(null,concernedClassIds);
			List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemove = new ArrayList<>();
			for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) {
				if (concernedClassIds.contains(entry.getKey().classId())) {
					elemsToRemove.add(new Pair<>(entry.getKey(), getCurrentBranchGroup(entry.getKey() )));
				}
			}
			removeDisplayedItemsImmediateLight(elemsToRemove,false);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	/**
	 * Only calls makeShapeObsolete on the matching displayed items; no branch group is replaced
	 * here. With a null id list the scan accepts every item, but the loop condition then marks
	 * nothing.
	 */
	public void setDirtyAllItemsOfTypeLight(List<Integer> concernedClassIds) {
		if(!isActiveCanvas()){return;}

		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(null, concernedClassIds); // on prend les noeuds des types concernés
			if (currentlyDisplayedElems != null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) {
					if (concernedClassIds != null && concernedClassIds.contains(entry.getKey().classId())) {
						entry.getKey().makeShapeObsolete();
					}
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * A null id list selects every displayed item and station. Each entry is reprocessed with a
	 * null modification type, so it gets a full update, or is removed if it should no longer be
	 * shown.
	 */
	public void updateAllItemsOfTypeLight(List<Integer> concernedClassIds) {
		if(!isActiveCanvas()){return;}

		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(null, concernedClassIds); // on prend les noeuds des types concernés
			if (currentlyDisplayedElems != null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) { // modification de chaque élément
					processSingleItemModificationLight(new Pair<>(entry.getKey(), entry.getValue()), null);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * Empties the station container and then re-adds every station whose type is not in
	 * concernedTypes. With a null or empty list, nothing is re-added, so all stations disappear.
	 * Re-added stations skip the checkIfShouldBeDisplayed filter used in setStationsLight, though
	 * allowsStationDisplay still applies.
	 */
	public void removeStationsLight(List<StationType> concernedTypes) {
		if(!isActiveCanvas()){return;}

		BranchGroup m_bgStations = bgStations();
		if (m_bgStations==null) {
			return;
		}
		// on détache tout
		m_bgStations.removeAllChildren();
		m_bgStations.removeAllChildren();
		List<RvDEItem> stationsToDisplay = new ArrayList<>();
		if(!RvUtil.isNullOrEmpty(concernedTypes)){ // s'il y a des types à enlever
			Collection<RvSiteStructurePov> allPovNodes = m_project.getSiteStructure().allPovNodesFlatList();
			if (allPovNodes != null) {
				for(RvSiteStructurePov povnode : allPovNodes){
					if(povnode.locator() != null && !concernedTypes.contains(povnode.locator().getStationType())){
						// pointOfViewItem may be null here; addItemImmediateLight returns at once
						// for a null item.
						stationsToDisplay.add(povnode.pointOfViewItem());
					}
				}
			}
		}
		addItemsImmediateLight(stationsToDisplay,false);
	}

	/**
	 * A station needs a locator to be shown. In a point-of-view panel, a station whose locator is
	 * equivalent to or a partner of the panel's own locator is refused, so a panel never draws the
	 * station it is looking from.
	 */
	private boolean allowsStationDisplay(RvPovItem station) {
		final boolean bAllowAddOrUpdateIfStation = true;
		RvLocator locator = station.locator();
		if (locator == null) {
			return false;
		}
		if (getPanel() instanceof RvPanelPointOfView) {
			// pas d'affichage d'une station dans le panel correspondant à cette station
			if (locator.equivalentOrPartner( ((RvPanelPointOfView)getPanel()).locator())) {
				return false;
			}
		}
		return bAllowAddOrUpdateIfStation;
	}


	/**
	 * Chooses the stations or items container from the item's type, and silently drops the item
	 * when that container is missing.
	 */
	private void addItemBG(RvDEItemShapeManager mgrItem) {
		if (mgrItem == null) {
			Rvlog.logger.error("addItemBG : mgrItem is null and should not be!");
			return;
		}
		BranchGroup rootBG = getRootBranchGroup(mgrItem.item);
		if (rootBG == null) {
			return;
		}
		addItemBG(mgrItem, rootBG);
	}

	/**
	 * affiche un item
	 *
	 * @param mgrItem
	 * @param parentGroup
	 */

	private void addItemBG(@NotNull RvDEItemShapeManager mgrItem, @NotNull Group parentGroup) {
		// The duplicate guard is skipped for the stations container. Under any other parent, an
		// existing item branch group whose item id equals either the new branch group's id or the
		// item's id blocks the add. Example: with item 42 already shown, a second add is logged
		// and refused. Java 3D throws if the branch group already has a parent; that error is
		// caught and logged.
		try {
			boolean bAlreadyDisplayed = false;
			if (parentGroup != bgStations()) {
				for (int i=0; i<parentGroup.numChildren(); i++) {
					Node child = parentGroup.getChild(i);
					if (child instanceof RvDEItem.RvDEItemBranchGroup) {
						RvDEItem.RvDEItemBranchGroup itemBg = (RvDEItem.RvDEItemBranchGroup) child;
						if (itemBg.getItemId()==mgrItem.itemBranchGroup.getItemId() || itemBg.getItemId()==mgrItem.item.id()) {
							Rvlog.logger.error("item " + mgrItem.item.name() + " is already displayed (don't display it twice)");
							bAlreadyDisplayed = true;
							break;
						}
					}
				}
			}
			if (!bAlreadyDisplayed) {
				parentGroup.addChild(mgrItem.itemBranchGroup);
			}
		} catch (Exception e) {
			Rvlog.logger.error("error in addItemBG");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Mise à jour du manipulateur pour l'objet focussé
	 */
	private void updateManipulator() {
		// The manipulator container is emptied before any check on the selection, so a stale
		// manipulator disappears even when nothing is selected or the selection belongs to another
		// project.
		if(!isActiveCanvas()){return;}

		BranchGroup bgManipChapeau = bgManipulator();
		if (bgManipChapeau == null) {
			return;
		}
		bgManipChapeau.removeAllChildren();
		RvDEElement selectedNode = RvSelectionManager.getSelectedElement();
		if (selectedNode == null) {
			return;
		}
		if (selectedNode.getRelatedProject() != m_project) {
			return;
		}
		if (!selectedNode.checkIfShouldBeDisplayed(getPanel())) {
			return;
		}
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		BranchGroup manipulatorBG = getManipulatorBranchGroup(selectedNode, getCanvas(), editContextManager.actionType);
		if (manipulatorBG != null) {
			bgManipChapeau.addChild(manipulatorBG);
		}
	}

	/**
	 * Mise à jour du manipulateur pour le groupe en mouvement
	 */
	private void updateManipulatorOnKinematicGroup(@NotNull RvDEItemGroup group, Matrices.Mat4d matDelta) {
		// Rebuilds the manipulator while a group is being moved. The container is emptied first,
		// and it stays empty when any prerequisite fails: another project, a group not shown in
		// this panel, a group not selected, an action the group does not allow, or no manipulator
		// manager or manipulator.
		if(!isActiveCanvas()){return;}

		// on commence par nettoyer
		BranchGroup bgManipChapeau = bgManipulator();
		if (bgManipChapeau == null) {
			return;
		}
		bgManipChapeau.removeAllChildren();

		// puis on le recrée
		if (group.getRelatedProject() != m_project) {
			return;
		}
		if (!group.checkIfShouldBeDisplayed(getPanel())) {
			return;
		}
		if (!group.isSelected()) {
			return;
		}
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvEditMode.ActionType actionType = editContextManager.actionType;

		RvCanvas3D canvas = getCanvas();

		if (!group.allowsActionType(editContextManager.actionType, canvas)) {
			return;
		}
		RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
		if (manipulatorManager==null) {
			return;
		}
		RvManipulator manipulator = RvAppState.getCurrent().getCurrentManipulator();
		if (manipulator == null) {
			return;
		}
		Points.Point3d pivotPos = null;
		Pair<RvDEItem, RvPivot> selectedPivot = group.getSelectedPublicItemPivot();
		// With a selected public item pivot, the absolute pivot position is moved by matDelta, the
		// group's current motion matrix, so the manipulator follows the moving group. Without one,
		// the group's best pick pivot is used unchanged. If neither yields a point, no manipulator
		// is shown.
		if (selectedPivot != null) { // le groupe n'est pas tout seul. Il faut prendre en compte l'item au sein du groupe
			Points.Point3f pivotPos3f = group.getAbsolutePivotPosition(group.getCurrentProperties());
			pivotPos = RvMatrixTransformation.getTransformed(pivotPos3f, matDelta);
		} else { // le groupe est tout seul
			Points.Point3f pivotPos3f = group.getBestPickPivot();
			if (pivotPos3f != null) {
				pivotPos = pivotPos3f.toPoint3d();
			}
		}
		if (pivotPos == null) {
			return;
		}
		// The manipulator returns the coordinate system it attaches to; null stops here and leaves
		// the container empty.
		RvCartesianSystem cartesian = manipulator.hookToItemAndCoordinateSystem(group, pivotPos, canvas, actionType);
		if (cartesian == null) {
			return;
		}
		BranchGroup manipulatorBG = manipulator.getManipulatorBranchGroup(group, cartesian, canvas, actionType, manipulatorManager.manipulatorSelectedPartKey);
		if (manipulatorBG != null) {
			bgManipChapeau.addChild(manipulatorBG);
		}
	}

	/**
	 * Ajoute un élément au graphe. Attention : toujours appliquer une mise à jour de la bouding box du graphe dans la foulée
	 *
	 * @param item
	 * @param nbDisplayedTriangles
	 * @param bManageSelectionBoxes
	 * @return	le nombre de triangles affichés, incluant ceux de l'item
	 */
	public int addItemImmediateLight(RvDEItem item, int nbDisplayedTriangles, boolean bManageSelectionBoxes) {
		// Returns the running triangle total. Example: called with 100 for an item whose shape has
		// 20 triangles, it returns 120; a null, refused or unplaceable item returns 100 unchanged.
		// Callers that ignore the total, such as addItemsImmediateLight, pass 0.
		if (item==null) {
			return nbDisplayedTriangles;
		}

		if (item instanceof RvPovItem && !allowsStationDisplay((RvPovItem)item)) {
			return nbDisplayedTriangles;
		}
		// Items of another project are refused and logged, so one scene graph never mixes
		// projects.
		if (item.getRelatedProject() != m_project) {
			Rvlog.logger.error("Trying to add item from project  {} to scenegraph of project {} => THIS IS NOT ALLOWED (abort)",item.getRelatedProject().getDisplayName(), m_project.getDisplayName() );
			return nbDisplayedTriangles;
		}
		RvDEItemShapeManager mgrItem = RvScenegraphHelper.createItemShapeManager(item, getCanvas());
		// When bManageSelectionBoxes is set, the manipulator is refreshed before the new branch
		// group is attached, and the selection boxes after it.
		if (bManageSelectionBoxes) {
			updateManipulator();
		}
		// addItemBG resolves the container again from the item; this check only avoids the later
		// steps when the container is missing.
		BranchGroup parentBG = getRootBranchGroup(item);
		if (parentBG == null) {
			return nbDisplayedTriangles;
		}
		addItemBG(mgrItem);

		if (bManageSelectionBoxes) {
			m_scenegraphManager.updateSelectionBBs();
		}

		// gestion de l'octree dans le cadre de la ségmentation
		if (item instanceof RvSegmentationItem) {

			RvSegmentationItem seg = (RvSegmentationItem) item;
			RvOctreeContext octreeContext = seg.getOctreeContext();
			if (octreeContext != null) {
				addOctreeContext(octreeContext, true);
			}
		}
		return nbDisplayedTriangles +item.nbTriangles3DInShape();
	}


	/**
	 * Single-item form of removeDisplayedItemsImmediateLight; returns the number of triangles
	 * removed.
	 */
	private int removeDisplayedItemImmediateLight(Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup> elemToRemove, boolean bManageSelectionBoxes) {
		List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemove = new ArrayList<>();
		elemsToRemove.add(elemToRemove);
		return removeDisplayedItemsImmediateLight(elemsToRemove, bManageSelectionBoxes);
	}

	/**
	 * Returns null at the first missing prerequisite: a null item, an unselected item, an action
	 * the item does not allow on this canvas, or no app state, manipulator manager or current
	 * manipulator.
	 */
	private static BranchGroup getManipulatorBranchGroup(RvDEElement item, RvCanvas3D canvas, RvEditMode.ActionType actionType) {
		if (item==null) {
			return null;
		}

		if (!item.isSelected()) {
			return null;
		}

		if (!item.allowsActionType(actionType, canvas)) {
			return null;
		}

		RvAppState appState = RvAppState.getCurrent();
		if (appState == null) {
			return null;
		}
		RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
		if (manipulatorManager==null) {
			Rvlog.logger.debug(" There is no manipulator manager");
			return null;
		}
		RvManipulator manipulator = appState.getCurrentManipulator();

		if (manipulator == null) {
			return null;
		}
		return manipulator.getManipulatorBranchGroup(item, canvas, actionType, manipulatorManager.manipulatorSelectedPartKey);
	}


	/**
	 * Detaches each listed branch group and returns the sum of the triangles that were removed.
	 * Pairs with a null item or a null branch group are skipped. With bManageSelectionBoxes, the
	 * manipulator and selection boxes are refreshed before anything is detached.
	 */
	public int removeDisplayedItemsImmediateLight(List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemove, boolean bManageSelectionBoxes) {
		int nbDisplayedTrianglesRemoved = 0;
		List<RvOctreeContext> octreeContextsToRemove = new ArrayList<>();
		if (bManageSelectionBoxes) {
			updateManipulator();
		}
		if (bManageSelectionBoxes) {
			m_scenegraphManager.updateSelectionBBs();
		}
		for (Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup> elem : elemsToRemove) {
			RvDEItem item = elem.getKey();
			RvDEItem.RvDEItemBranchGroup bgItem = elem.getValue();
			if (item==null || bgItem==null) {
				continue;
			}

			// gestion de l'octree dans le cadre de la ségmentation
			for (RvOctreeContext octreeContext : m_listOctreeContexts) {
				if (octreeContext.getUserData() == item) { // normalement un seul...
					octreeContextsToRemove.add(octreeContext);
				}
			}
			bgItem.detach();
			nbDisplayedTrianglesRemoved += item.nbTriangles3DInShape();
		}
		if (!RvUtil.isNullOrEmpty(octreeContextsToRemove)) {
			if (m_scenegraphManager != null) {
				removeOctreeContexts(octreeContextsToRemove, true);
			}
		}
		return nbDisplayedTrianglesRemoved;
	}

	/**
	 * Ajoute les éléments spécifiés au graphe
	 *
	 * @param itemsToAddThisProject
	 * @param bManageSelectionBoxes
	 */
	private void addItemsImmediateLight(Collection<RvDEItem> itemsToAddThisProject, boolean bManageSelectionBoxes) {
		// Adds each item with a start count of 0 and discards the returned totals. Null or empty
		// collections do nothing.
		if (RvUtil.isNullOrEmpty(itemsToAddThisProject)) {
			return;
		}
		for (RvDEItem item : itemsToAddThisProject) {
			addItemImmediateLight(item, 0, bManageSelectionBoxes);
		}
	}

	/**
	 * Modifie l'item passé en paramètre à l'intérieur du graphe
	 *
	 * @param elemToPerform
	 * @param bOnlyMatrixChanged
	 */
	private ActionType updateDisplayedItemImmediateLight(Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup> elemToPerform, boolean bOnlyMatrixChanged) {
		if (elemToPerform==null) {
			return ActionType.NOTHING;
		}
		// Mask value 2 is always set. A full update adds 8 and 4, giving 14, while a matrix-only
		// update stays at 2. Value 1 is never set here, so the item's updateShapeManager gets a
		// chance to update in place before any recreation.
		int actionMask = 2;
		if (!bOnlyMatrixChanged) {
			actionMask |= 8 | 4;
		}
		return updateDisplayedItemImmediateLight(elemToPerform.getKey(), elemToPerform.getValue(), actionMask);
	}

	/**
	 * Wraps the existing branch group in a shape manager, then either updates it in place or
	 * replaces it with a freshly created representation. Afterwards it refreshes the manipulator
	 * and selection boxes and reconciles a segmentation item's octree context. Returns UPDATE_ITEM
	 * only when a new branch group was attached.
	 */
	private ActionType updateDisplayedItemImmediateLight(RvDEItem item, RvDEItem.RvDEItemBranchGroup bgItem, int actionMask) {

		if (item==null || bgItem==null) {
			return ActionType.NOTHING;
		}
		ActionType actionReallyDone = ActionType.NOTHING;
		// récupération du BG à actualiser
		RvDEItemShapeManager mgrItem = new RvDEItemShapeManager();
		mgrItem.item = item;
		mgrItem.itemBranchGroup = bgItem;
		mgrItem.shapeVersionId = item.getShapeVersionId();
		mgrItem.overlayShapeVersionId = item.getOverlayShapeVersionId();
		mgrItem.canvas = getCanvas();

		boolean bNewBranchGroup = false;
		// le bit 1 du masque impose la recréation de la représentation
		boolean bCreate = (actionMask & 1) != 0;
		if (bCreate) {
			bNewBranchGroup = true;
		} else  {
			// A false return from updateShapeManager means the existing branch group could not be
			// updated in place and must be replaced.
			bNewBranchGroup = !item.updateShapeManager(mgrItem, actionMask);
		}

		//update bgItem
		if (bNewBranchGroup) {

			if (mgrItem.itemBranchGroup != null) {
				// The old branch group is detached before the new one is added. If it stayed
				// attached, addItemBG would see the same item id and refuse the replacement.
				mgrItem.itemBranchGroup.detach(); // we remove it to add new BG
			}
			RvDEItemShapeManager mgrTmp = RvScenegraphHelper.createItemShapeManager(item, getCanvas());
			if (mgrTmp != null && mgrTmp.itemBranchGroup != null) {
				mgrItem.itemBranchGroup = mgrTmp.itemBranchGroup;
				mgrItem.shapeVersionId = mgrTmp.shapeVersionId;
				mgrItem.setAdditionalData(mgrTmp.getAdditionalData());
				mgrItem.canvas = getCanvas();
				mgrTmp.itemBranchGroup = null; // par sécurité, mais inutile...
			} else {
				// When creation yields no branch group, nothing is attached and the result stays
				// NOTHING.
				bNewBranchGroup = false;
			}
		}
		updateManipulator();
		if (bNewBranchGroup) {

			addItemBG(mgrItem);
			actionReallyDone = ActionType.UPDATE_ITEM;
		}

		// on reconstruit les bounding boxes de sélection
		m_scenegraphManager.updateSelectionBBs();

		// gestion de l'octree dans le cadre de la modification rigide de la ségmentation
		if (item instanceof RvSegmentationItem) {
			// Reconciles the displayed context with the item's current one. If the context shown
			// for this item is still the item's context, its transform is applied in place and it
			// is not re-added. Any other context tied to the item is removed after the loop.
			// Example: when the item's context changes from A to B, A is removed, B is added, and
			// the panel is told.
			boolean bSomeOctreeContextChanged = false;
			RvOctreeContext contextToRemove = null;
			RvSegmentationItem segItem = (RvSegmentationItem) item;
			RvOctreeContext contextToAdd = segItem.getOctreeContext();
			for (RvOctreeContext octreeContext : m_listOctreeContexts) {
				if (octreeContext.getUserData() == item) { // normalement un seul...
					if (contextToAdd == octreeContext) {
						// on applique au lieu de recréer
						RvOctreeContextGroup group = getOctreeContextGroup(octreeContext);
						if (group != null) {
							octreeContext.applyTransform(segItem.calcMtxContainerToSource(), group);
						}
						contextToAdd = null;
						bSomeOctreeContextChanged = true;
					} else {
						contextToRemove = octreeContext;
					}
				}
			}
			if (contextToRemove != null) {
				bSomeOctreeContextChanged = true;
				removeOctreeContexts(RvUtil.listOf(contextToRemove), true);
			}
			if (contextToAdd != null) {
				bSomeOctreeContextChanged = true;
				addOctreeContext(contextToAdd, true);
			}
			if (bSomeOctreeContextChanged) {
				getPanel().onOctreeContextsChanged();
			}
		}
		return actionReallyDone;
	}

	/**
	 * Tout enlever du graphe de scène
	 */
	public void removeAllItemsAndOctreeContextsLight() {
		// Empties only the items container and the octree contexts; stations and kinematic groups
		// stay in the graph.
		BranchGroup m_bgDEItems = bgDEItems();
		if (m_bgDEItems!=null) {
			m_bgDEItems.removeAllChildren();
		}
		removeAllOctreeContexts();
	}


	/**
	 * Enlève tous les octree contexts
	 */
	public void removeAllOctreeContexts() {
		// Gathers the distinct octrees behind the displayed contexts, and detachOctrees then
		// removes every context of those octrees. Contexts whose octree belongs to another project
		// are skipped there and stay displayed.
		if (!RvUtil.isNullOrEmpty(m_listOctreeContexts)) {
			List<RvPointCloudOctree> octrees = new ArrayList<>();
			for (RvOctreeContext octreeContext : m_listOctreeContexts) {
				RvPointCloudOctree octree1 = octreeContext.getOctree();
				if (octree1!=null && !octrees.contains(octree1)) {
					octrees.add(octree1);
				}
			}
			detachOctrees( octrees);
		}
	}

	/**
	 * Showing adds the main campaign octree's default context, and hiding removes that same
	 * context. Both pass false for the point-cloud info update. Hiding does not check whether the
	 * context was shown.
	 */
	public synchronized void doDisplayMainCampaignPointCloud(boolean bDisplay) {
		if(!isActiveCanvas()){return;}

		if (bDisplay) {
			RvAcquisitionCampaign campaign1 = m_project != null? m_project.getMainAcquisitionCampaign() : null;
			RvPointCloudOctree octree1 = campaign1!=null ? campaign1.getOctree() : null;
			RvOctreeContext octreeContext = octree1!=null ? octree1.defaultContext() : null;

			// Without a project, main campaign, octree or default context, nothing is shown.
			if (octreeContext==null) {
				return;
			}
			addOctreeContext(octreeContext, false);
		} else {
			RvAcquisitionCampaign campaign1 = m_project != null? m_project.getMainAcquisitionCampaign() : null;
			RvPointCloudOctree octree1 = campaign1!=null ? campaign1.getOctree() : null;
			if (octree1!=null) {
				removeOctreeContexts(RvUtil.listOf(octree1.defaultContext()), false);
			}
		}
	}


	/**
	 * Enlève les contextes des octrees donnés
	 *
	 * @param octrees
	 */
	private void detachOctrees(List<RvPointCloudOctree> octrees) {
		// Collects all related contexts before removing any, because getRelatedContexts iterates
		// m_listOctreeContexts and removal changes that list.
		if(RvUtil.isNullOrEmpty(octrees)){return;}
		List<RvOctreeContext> relatedContexts = new ArrayList<>();
		for (RvPointCloudOctree octree1 : octrees) {
			RvProject project = octree1.getProject();
			if (project != null && m_project == project ) {
				List<RvOctreeContext> relatedContextsThisOctree = getRelatedContexts(octree1);
				if (!RvUtil.isNullOrEmpty(relatedContextsThisOctree)) {
					relatedContexts.addAll(relatedContextsThisOctree);
				}
			}
		}
		if(RvUtil.isNullOrEmpty(relatedContexts)){return;}
		try {
			removeOctreeContexts( relatedContexts, true);
		} catch (Exception e) {
			Rvlog.logger.error("error in detachPointCloudOctree");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Adds one context and reports it to the manager. Null contexts and contexts without an octree
	 * are ignored, as is everything while the canvas is inactive. An octree without a root is only
	 * logged, and adding still goes ahead. The context is added only when the octree's project is
	 * this same project instance.
	 */
	public void addOctreeContext(RvOctreeContext octreeContext, boolean bUpdatePCInfo) {
		if (octreeContext==null) {
			return;
		}
		if (!isActiveCanvas()) {
			return;
		}
		RvPointCloudOctree octree1 = octreeContext.getOctree();
		if (octree1==null) {
			return;
		}
		if (!octree1.hasRoot()) {
			Rvlog.logger.error("Octree needs to be loaded.");
		}
		RvProject project = octree1.getProject();
		if (project != null && m_project == project ) {
			List<RvOctreeContext> octreeContextsToAdd = RvUtil.listOf(octreeContext);
			addOctreeContexts(octreeContextsToAdd);
			m_scenegraphManager.acknowledgeOctreeContextsAdded(octreeContextsToAdd, bUpdatePCInfo);
		}
	}

	/**
	 * Retire les contextes d'octrees spécifiés
	 *
	 * @param octreeContexts
	 */
	public void removeOctreeContexts(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
		// Removes only contexts whose octree belongs to this project. The manager is told about
		// the removed list even when filtering leaves it empty.
		if (RvUtil.isNullOrEmpty(octreeContexts)) {
			return;
		}
		List<RvOctreeContext> octreeContextsRemoved = new ArrayList<>();
		for (RvOctreeContext octreeContext : octreeContexts) {
			RvPointCloudOctree octree1 = octreeContext.getOctree();
			if (octree1==null) {
				continue;
			}
			RvProject project = octree1.getProject();
			if (project != null && m_project == project ) {
				removeOctreeContext(octreeContext);
				octreeContextsRemoved.add(octreeContext);
			}
		}
		m_scenegraphManager.acknowledgeOctreeContextsRemoved(octreeContextsRemoved, bUpdate);
	}


	/**
	 * Fonctions de mise à jour de la scène
	 */
	public void setItemsToDisplayManualImmediateLight(Set<RvDEItem> modelsToDisplayThisProject, boolean bAddToCurrentlyDisplayedItems) {
		// Computes a difference against what is displayed, including items in moving groups.
		// Example: with {A, B} shown and {B, C} requested, A is removed and C added; with
		// bAddToCurrentlyDisplayedItems set, only C is added. Removal runs before addition, and
		// both manage selection boxes.
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedBranchGroups = getCurrentlyDisplayedItemBranchGroups();
		List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemoveThisProject = new ArrayList<>();
		Set<RvDEItem> modelsToAddThisProject = new HashSet<>();
		if (!RvUtil.isNullOrEmpty(currentlyDisplayedBranchGroups) && !bAddToCurrentlyDisplayedItems) {
			// recherche des éléments à enlever
			for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedBranchGroups.entrySet()) { // modification de chaque élément
				RvDEItem.RvDEItemBranchGroup bgItem = entry.getValue();
				RvDEItem item = (RvDEItem) bgItem.getUserData();
				// The requested set must not be null; it is read without a check both here and in
				// the add loop.
				if (!modelsToDisplayThisProject.contains(item)) {
					elemsToRemoveThisProject.add(new Pair<>(item, bgItem));
				}
			}
		}

		// recherche des éléments à ajouter
		for (RvDEItem item : modelsToDisplayThisProject) {
			if (currentlyDisplayedBranchGroups != null && currentlyDisplayedBranchGroups.get(item) != null) {
				continue;
			}
			modelsToAddThisProject.add(item);
		}

		// exécution

		// 1. enlever les éléments
		if (!RvUtil.isNullOrEmpty(elemsToRemoveThisProject)) {
			Rvlog.logger.debug("Panel " + getCanvas().customName() + " : Removing " + elemsToRemoveThisProject.size() + " items");
			long timeStart = System.currentTimeMillis();
			removeDisplayedItemsImmediateLight(elemsToRemoveThisProject, true);
			Rvlog.logger.debug("Removed " + elemsToRemoveThisProject.size() + " items in " + (System.currentTimeMillis() - timeStart) + " ms");
		}

		// 2. ajout de ceux qu'il faut
		if (!RvUtil.isNullOrEmpty(modelsToAddThisProject)) {
			Rvlog.logger.debug("Panel " + getCanvas().customName() + " : Adding " + modelsToAddThisProject.size() + " items");
			long timeStart = System.currentTimeMillis();
			addItemsImmediateLight(modelsToAddThisProject, true);
			Rvlog.logger.debug("Added " + modelsToAddThisProject.size() + " items in " + (System.currentTimeMillis() - timeStart) + " ms");
		}
	}

	/**
	 * clear scene
	 */
	public void clear(boolean bClearStations, boolean bClearItems, boolean bClearOctree) {
		// Only recalculateInnerFields runs under m_itemlistLock; the container clearing after it
		// does not hold the lock.
		synchronized (this.m_itemlistLock) {
			m_scenegraphManager.recalculateInnerFields();
		}
		if (bClearStations) {
			BranchGroup m_bgStations = bgStations();
			if (m_bgStations != null) m_bgStations.removeAllChildren();
		}
		if (bClearOctree) {
			detachAllPointCloudOctrees();
		}
		if (bClearItems) {
			BranchGroup m_bgDEItems = bgDEItems();
			if (m_bgDEItems != null) m_bgDEItems.removeAllChildren();
		}
	}

	/**
	 * Modification éventuelle d'un élément
	 *
	 * @param elemToPerform
	 * @param modificationType
	 */
	private void processSingleItemModificationLight(Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup> elemToPerform, RvDEItemEvent.Type modificationType) {
		// Picks one action from display state and event type. Not to be shown but present: remove.
		// Not to be shown and absent: nothing, since the empty string matches no case. To be shown
		// but absent: add. Present with MATRIX_MODIFIED: matrix-only update with mask 2.
		// Otherwise: full update with mask 14. Exceptions are logged at debug level.
		if(!isActiveCanvas()){return;}

		RvDEItem item = elemToPerform.getKey();
		RvDEItem.RvDEItemBranchGroup bgItem = elemToPerform.getValue();
		if (item == null) {
			return;
		}
		try {
			String actionType = "";
			if (!item.checkIfShouldBeDisplayed(getPanel())) {
				if (bgItem != null) {
					actionType = "REMOVE ITEM";
				}
			} else {
				if (bgItem == null) {
					actionType = "ADD ITEM";
				} else if (modificationType == RvDEItemEvent.Type.MATRIX_MODIFIED) {
					actionType = "UPDATE ITEM MATRIX";
				} else {
					actionType = "UPDATE ITEM";
				}
			}
			boolean bNotInterrupted = true;
			switch (actionType) {
			case "REMOVE ITEM":
				removeDisplayedItemImmediateLight(elemToPerform, true);
				break;
			case "ADD ITEM":
				addItemImmediateLight(item, 0, true);
				break;
			case "UPDATE ITEM MATRIX":
				updateDisplayedItemImmediateLight(elemToPerform, true);
				break;
			case "UPDATE ITEM":
				updateDisplayedItemImmediateLight(elemToPerform, false);
				break;
			}
			if (bNotInterrupted) {
				return;
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}


	// GESTION KINEMATIQUE
	// -------------------------------------------------------------------------------------------------------------------
	@NotNull
	private BranchGroup m_bgKinematic;
	/**
	 * Moves a group's items under a new moving BranchGroup tagged with the group id. It wraps one
	 * TransformGroup, which updateKinematicBG later rewrites while live, hence the read and write
	 * capabilities. Only items and stations from the static containers are looked up.
	 */
	public void migrateToKinematicBG(RvDEItemGroup group) {
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> displayedElems = getCurrentlyDisplayedBranchGroups(); // on prend tous les noeuds du graphe
		BranchGroup bgMovingGroup = RvScenegraphHelper.createBG(String.valueOf(group.id()), false);
		final TransformGroup tgMovingGroup = RvScenegraphHelper.createTG("", false);
		tgMovingGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgMovingGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		bgMovingGroup.addChild(tgMovingGroup);
		boolean bV4dTest = RvAppState.getCurrent().isContributor4D(group);
		// For a 4D contributor group, each item's displayed branch group is detached, and a new
		// representation is created under the moving TransformGroup, even for items that were not
		// displayed. Otherwise the existing branch groups are moved as they are, and undisplayed
		// items are skipped.
		if (bV4dTest) {
			group.forAllItemsRecursive(item -> {
				RvDEItem.RvDEItemBranchGroup bgItem = displayedElems.get(item);
				if (bgItem != null) {
					bgItem.detach();
				}
				RvDEItemShapeManager mgrItem = RvScenegraphHelper.createItemShapeManager(item, getCanvas());
				if (mgrItem != null) {
					addItemBG(mgrItem, tgMovingGroup);
				}
			});
		} else {
			group.forAllItemsRecursive(item -> {
				RvDEItem.RvDEItemBranchGroup bgItem = displayedElems.get(item);
				if (bgItem != null) {
					bgItem.detach();
					tgMovingGroup.addChild(bgItem);
				}
			});
		}
		m_bgKinematic.addChild(bgMovingGroup);
	}

	@Nullable
	public void updateKinematicBG(RvDEItemGroup group, RvGroupStructureEvent e) {
		// Applies the event matrix to the group's moving TransformGroup. It relies on
		// migrateToKinematicBG having put that TransformGroup at child 0. Nothing happens if the
		// group was never migrated.
		BranchGroup movingGroupBG = getKinematicBG(group);
		if (movingGroupBG==null) {
			return;
		}

		TransformGroup movingGroupTG = (TransformGroup) movingGroupBG.getChild(0);
		Transform3D t = new Transform3D(e.getMatrix());
		movingGroupTG.setTransform(t);

		updateManipulatorOnKinematicGroup(group, e.getMatrix());
	}

	@Nullable
	private BranchGroup getKinematicBG(RvDEItemGroup group) {
		if (m_bgKinematic.numChildren()>1) {
			RvDebug.doNothing();
		}
		// Returns the first child whose String user data equals the group id. It relies on
		// createBG storing its key as user data, the same way the fixed containers are found.
		for (int i=0; i<m_bgKinematic.numChildren(); i++) {
			Node child = m_bgKinematic.getChild(i);
			if (child instanceof BranchGroup) {
				BranchGroup movingGroupBG = (BranchGroup) child;
				Object userData = child.getUserData();
				if (userData instanceof String) {
					String sID = (String) userData;
					if (String.valueOf(group.id()).equals(sID)) {
						return movingGroupBG;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The items' branch groups leave the scene together with the moving BranchGroup; nothing here
	 * re-attaches them to the items container.
	 */
	public void detachKinematicBG(RvDEItemGroup group) {
		BranchGroup bg = getKinematicBG(group);
		if (bg != null) {
			bg.detach();
		}
	}

	/**
	 * Every displayed item of the group, recursively, gets a matrix-only update. The lookup covers
	 * the static containers only, so items already moved under a kinematic group are not found
	 * here.
	 */
	public void processItemsMatrixModifiedLight(RvDEItemGroup group) {
		if (group == null) {
			return;
		}
		if(!isActiveCanvas()){return;}
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> displayedElems = getCurrentlyDisplayedBranchGroups(); // on prend tous les noeuds du graphe
			group.forAllItemsRecursive(item -> {
				RvDEItem.RvDEItemBranchGroup bgItem = displayedElems.get(item);
				if (bgItem != null) {
					processSingleItemModificationLight(new Pair<>(item, bgItem), RvDEItemEvent.Type.MATRIX_MODIFIED); // modification de chaque élément
				}
			});
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * For a single item, only the root container for its type is searched, so an item held in a
	 * moving group counts as not displayed here. A call whose argument has static type RvDEItem
	 * resolves to the other overload, which also searches moving groups.
	 */
	public boolean isCurrentlyDisplayed(RvDEElement item) {
		if (item instanceof RvDEItemGroup) {
			// todo aller scruter les enfants (callback Java3D)
			// pour l'instant, quand on déplace un groupe, comme tous ses enfants sont définitivement affichés, la réponse est oui.
			return true;
		} else if (item instanceof RvDEItem) {
			if (getCurrentBranchGroup((RvDEItem)item) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// utilities
	// -------------------------------------------------------------------------------------------------------------------

	private BranchGroup getRootBranchGroup(RvDEItem item) {
		// Point-of-view items go to the stations container; every other item goes to the items
		// container.
		return (item instanceof RvPovItem)? bgStations() : bgDEItems();
	}

	private BranchGroup getRootBranchGroup(DisplayedElementType elemType) {
		return elemType==DisplayedElementType.STATION? bgStations() : bgDEItems();
	}

	/**
	 * The redraw is applied only when processSingleModificationLight reports that it did
	 * something.
	 */
	public void processSingleModificationLight(RvDEItem item, RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed, RvGraphicalSettings.RedrawMethod redrawMethod) {
		boolean bSomethingWasDone = processSingleModificationLight(item, modificationType, bOnlyIfIsCurrentlyDisplayed);
		if (!bSomethingWasDone) {
			return;
		}
		applyRedrawMethod(redrawMethod);
	}

	/**
	 * Returns false when the canvas is inactive or the item is null. It also returns false for an
	 * undisplayed item when only displayed items may be touched, or when the item should not be
	 * shown in this panel. Otherwise the item is added or processed, which may itself remove it,
	 * and the result is true.
	 */
	public  boolean processSingleModificationLight(RvDEItem item, RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed) {
		if(!isActiveCanvas()){return false;}
		if (item == null) {
			return false;
		}
		RvDEItem.RvDEItemBranchGroup bgItem = getCurrentBranchGroup(item);
		if (bgItem == null) { // c'est qu'il pré-existe pas, mais on ne fait que sa modif : on est un addItem caché
			if (bOnlyIfIsCurrentlyDisplayed) {
				return false;
			}
			if (item.checkIfShouldBeDisplayed(getPanel())) {
				addItemImmediateLight(item, 0, true);
			} else {
				return false;
			}
		} else { // c'est qu'il y avait quelque chose à l'écran
			Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup> elemToPerform = new Pair<>(item, bgItem);
			processSingleItemModificationLight(elemToPerform, modificationType);
		}
		return true;
	}

	/**
	 * Selection boxes are rebuilt before the representation is detached, and the redraw method
	 * runs even when the item was not displayed.
	 */
	public  void processSingleDeletionLight(RvDEItem item, RvGraphicalSettings.RedrawMethod redrawMethod) {
		if (item == null) {
			return;
		}
		// on reconstruit les bounding boxes de sélection
		m_scenegraphManager.updateSelectionBBs();
		RvDEItem.RvDEItemBranchGroup bgItem = getCurrentBranchGroup(item);
		if (bgItem!=null) { // c'est qu'il pré-existe
			List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemove = new ArrayList<>();
			elemsToRemove.add(new Pair<>(item, bgItem));
			removeDisplayedItemsImmediateLight(elemsToRemove, true);
		}
		applyRedrawMethod(redrawMethod);
	}

	/**
	 * A redraw method is applied to the panel. Nothing happens for an inactive canvas, a null
	 * method or no panel.
	 */
	private void applyRedrawMethod(RvGraphicalSettings.RedrawMethod redrawMethod) {
		if(!isActiveCanvas()){return;}
		if (redrawMethod==null) {
			return;
		}
		if(getPanel() != null) {
			redrawMethod.accept(getPanel());
		}
	}

	// appearance
	// -------------------------------------------------------------------------------------------------------------------

	public void updateManipulatorWithSelectedElement() {
		updateManipulator();
	}

	/**
	 * Modifier l'apparence light
	 *
	 * @param item
	 * @param bgItem
	 */
	private void modifyAppearanceLight(RvDEItem item, RvDEItem.RvDEItemBranchGroup bgItem) {
		// Tries an appearance-only update first; on success only the manipulator is refreshed.
		// Otherwise parameters are synchronized from the app state and the item goes through the
		// update path with mask 8. Bit value 1 is not set, so an in-place shape update is still
		// attempted before recreation.
		if (item == null || bgItem == null) {
			return;
		}
		RvDEItemShapeManager mgrItem = new RvDEItemShapeManager();
		mgrItem.item = item;
		mgrItem.itemBranchGroup = bgItem;
		mgrItem.shapeVersionId = item.getShapeVersionId();
		mgrItem.overlayShapeVersionId = item.getOverlayShapeVersionId();
		mgrItem.canvas = getCanvas();
		if (item.updateAppearance(mgrItem)) {
			updateManipulator();
		} else {
			item.synchronizeParametersWithAppState(false);
			int actionMask = 8;
			updateDisplayedItemImmediateLight(item, bgItem, actionMask);
		}
	}

	/**
	 * Builds a status per item and recomputes appearance only for items that end up purely
	 * deselected or purely selected. An item inside an assembly group spreads its status to every
	 * item of that group. Example: deselecting A and selecting B in the same group gives every
	 * member status 2, so no appearance changes. Items of other projects are skipped.
	 */
	public void acknowledgeItemsSelectionModifiedLight(List<RvDEItem> itemsChangedToUnselected,
													   List<RvDEItem> itemsChangedToSelected) {
		if(!isActiveCanvas()){return;}
		int statusNone = -1;
		int statusDeselected = 0;
		int statusSelected = 1;
		int statusReselected = 2; // cela arrive en cas de sélection de plusieurs items

		Map<RvDEItem, Integer> mapItemStatus = new HashMap<>();
		if (!RvUtil.isNullOrEmpty(itemsChangedToUnselected)) {
			for (RvDEItem item : itemsChangedToUnselected) {
				if (item.getRelatedProject() != m_project)continue;
				RvDENode assemblyGroup = item.getAssemblyRoot();
				if (assemblyGroup instanceof RvDEItemGroup) {
					((RvDEItemGroup) assemblyGroup).forAllItemsRecursive(it -> mapItemStatus.put(it, statusDeselected));
				} else {
					mapItemStatus.put(item, statusDeselected);
				}
			}
		}
		if (!RvUtil.isNullOrEmpty(itemsChangedToSelected)) {
			for (RvDEItem item : itemsChangedToSelected) {
				if (item.getRelatedProject() != m_project)continue;
				RvDENode assemblyGroup = item.getAssemblyRoot();
				if (assemblyGroup instanceof RvDEItemGroup) {
					((RvDEItemGroup) assemblyGroup).forAllItemsRecursive(it -> {
						int currentStatus = mapItemStatus.getOrDefault(it, statusNone);
						int status = statusSelected;
						if (currentStatus == statusDeselected) {
							status = statusReselected;
						}
						mapItemStatus.put(it, status);
					});

				} else {
					int currentStatus = mapItemStatus.containsKey(item) ? mapItemStatus.get(item) : statusNone;
					int status = statusSelected;
					if (currentStatus == statusDeselected) {
						status = statusReselected;
					}
					mapItemStatus.put(item, status);
				}
			}
		}
		Set<RvDEItem> itemsToModifyAppearance = new HashSet<>();
		for (Map.Entry<RvDEItem, Integer> entry : mapItemStatus.entrySet()) {
			int status = entry.getValue();
			if (status == statusDeselected || status == statusSelected) { // cas standard
				itemsToModifyAppearance.add(entry.getKey());
			}
		}
		recalculateAppearancesLight(itemsToModifyAppearance, false);
	}

	public void acknowledgeItemNameOrCommentsModifiedLight(RvDEItem item) {
		if (item == null) {
			return;
		}
		// A name or comment change needs no geometry change; only the LOOKAT redraw runs.
		applyRedrawMethod(RvGraphicalSettings.RedrawMethod.LOOKAT);
	}

	public void acknowledgeItemOverlayShapeModifiedLight(RvDEItem item) {
		if (item == null) {
			return;
		}
		if(!isActiveCanvas()){return;}
		// Overlay changes only need a repaint of the canvas.
		getCanvas().repaint();
	}

	public boolean isActiveCanvas(){
		return getCanvas().isActive();
	}

	/**
	 * Compares each displayed station's cached visibility from the canvas's point of view with a
	 * fresh check, using the standard version of the source locator when there is one. Only
	 * stations whose visibility flipped get their appearance recomputed. Without a depth-render
	 * resource, every station counts as invisible. Example: a station seen before with no depth
	 * buffer now flips and is redrawn.
	 */
	public void recalculatePovItemsVisibilityLight() {
		if(!isActiveCanvas()){return;}
		RvLocator locSource = null;
		if (getCanvas().getPointOfView()!=null) {
			locSource = getCanvas().getPointOfView().locator();
		}
		if (locSource==null) {
			return;
		}
		if (locSource.getStandardVersion() != null) {
			locSource = locSource.getStandardVersion();
		}
		boolean bPatch = locSource.hasDemoOnDisk(false);
		Object keepAlive = new Object();
		// The owner is tied to a local object and registered on the locator before the visibility
		// checks; it is released at the end of the method.
		IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked(keepAlive);
		locSource.addOwner(owner);
		LocImageType type = LocImageType.getDepthRender();
		if (bPatch) {
			type = type.setPatch(true);
		}
		boolean bHasDB = locSource.hasResource(type);
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedStations = getCurrentlyDisplayedStationBranchGroups(); // on prend toutes les stations du graphe
		if (currentlyDisplayedStations == null) {
			return;
		}
		for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedStations.entrySet()) {
			final RvPovItem povitem = (RvPovItem) entry.getKey();
			final RvDEItem.RvDEItemBranchGroup povBG = entry.getValue();
			if (povitem != null && povBG != null) {
				boolean bWasVisible = povitem.checkVisibility_noComputation(locSource);
				boolean bVisible = bHasDB && povitem.checkVisibility(locSource, true);
				if (bVisible != bWasVisible) {
					modifyAppearanceLight(povitem, povBG);
				}
			}
		}
		locSource.freeFrom(owner);
	}

	// miscellaneous
	// -------------------------------------------------------------------------------------------------------------------

	public String getMyDescription(boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails) {
		// Returns the string "null" when no root exists. Otherwise it returns a header with the
		// canvas name and the displayed item count, followed by the helper's description of the
		// whole tree from the root at depth 0.
		if (m_bgRoot==null) {
			return "null";
		}
		String myDescription = "SCENEGRAPH FOR PANEL "+getCanvas().customName();
		Set<RvDEItem> displayedItems = getCurrentlyDisplayedItems();
		if (displayedItems!=null) {
			myDescription += "\nNbr of displayed items = " +displayedItems.size();
		}
		int depth = 0;
		myDescription += "\n"+ RvScenegraphHelper.getNodeDescription(m_bgRoot, bWithItems, bWithStations, bWithExtras, bWithItemDetails, depth);
		return myDescription;
	}

	public void recalculateAllStationsLight() {

		// Stations are rebuilt only when the panel both enables and displays points of view;
		// otherwise the current stations stay as they are.
		if (getPanel().isEnabledShowPointsOfView() && getPanel().displayPointsOfViewIsEnabled()) {
			setStationsLight(getPanel().getStationTypesToDisplay());
		}
	}

	public void synchronizeStationsLight() {
		// A null type list makes setStationsLight re-add every station type.
		setStationsLight(null);
	}



	/**
	 * Recomputes the appearance of the displayed items and stations that are in the given set.
	 * Nothing happens for an inactive canvas, a missing items container or an empty set. More than
	 * 1000 items only adds a debug log. The panel is forced to redraw only on request.
	 */
	public void recalculateAppearancesLight(Set<RvDEItem> concernedItems, boolean bForceRedraw) {
		if(!isActiveCanvas()){return;}
		if(bgDEItems()==null){return;}
		if (RvUtil.isNullOrEmpty(concernedItems)) {
			return;
		}
		int nbItems = concernedItems.size();
		if (nbItems > 1000) {
			Rvlog.logger.debug(getCanvas().customName()+" => recalculateAppearancesLight : nb of items to change is huge = " + nbItems);
		}
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(concernedItems, null); // on prend en compte le filtre
			if (currentlyDisplayedElems != null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) { // modification de chaque élément
					modifyAppearanceLight(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if (bForceRedraw) {
			if (getPanel() != null) {
				getPanel().forcePanelToRedraw();
			}
		}
	}

	/**
	 * Forces every displayed item, static or in a moving group, to be rebuilt. The shape is marked
	 * obsolete, then the item is updated with mask 1, which skips the in-place attempt and always
	 * recreates the branch group.
	 */
	public void recalculateAllItemGeometries() {
		if(!isActiveCanvas()){return;}
		int actionMask = 1;
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedItemBranchGroups(); // on prend tous les items du graphe
			if (currentlyDisplayedElems!=null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) {
					entry.getKey().makeShapeObsolete();
					updateDisplayedItemImmediateLight(entry.getKey(), entry.getValue(), actionMask);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if(isActiveCanvas()) {
			getPanel().forcePanelToRedraw();
		}
	}

	/**
	 * Each displayed item and station draws its overlay. Then the selected group of this project
	 * draws its pivots when its PIVOTS_DRAWN property is true. That property is cast to Boolean,
	 * so it must hold one.
	 */
	public void drawOverlay(Graphics2D draw) {
		if(!isActiveCanvas()){return;}

		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(); // on prend tous les noeuds du graphe
			if (!RvUtil.isNullOrEmpty(currentlyDisplayedElems)) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) {
					entry.getKey().drawOverlay(getCanvas(), draw);
				}
			}
			RvDEItemGroup selectedGroup = RvSelectionManager.getSelectedGroup();
			if (selectedGroup!=null) {
				if (selectedGroup.getRelatedProject() !=m_project) {
					return;
				}
				if ((Boolean)selectedGroup.getValue(RvDEItemGroup.GroupProperty.PIVOTS_DRAWN)) {
					selectedGroup.drawOverlay(getCanvas(), draw);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * Picks the closest hit over all displayed contexts. It compares squared distances from the
	 * eye after moving each hit into common coordinates. Example: context A gives 25 and B gives
	 * 9, so B's record is kept together with B as the related context. An exception mid-loop keeps
	 * the best hit found so far.
	 */
	public RvPickPointInfo getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking) {
		if (RvUtil.isNullOrEmpty(m_listOctreeContexts)) {
			return null;
		}
		double normMin = Double.POSITIVE_INFINITY;
		IRvSpatialIndexingRecord closestRecord = null;
		RvOctreeContext relatedContext = null;
		try {
			for (RvOctreeContext octreeContext : m_listOctreeContexts) {
				Predicate<RvOctreeNode> predicate = null;
				// With bOnlyLoadedNodes set, picking is limited to nodes that are loaded and
				// displayed in this canvas.
				if (paramPicking.bOnlyLoadedNodes) {
					predicate = (RvOctreeNode node) ->  {
						RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
						if (pcnode.isLoaded() && pcnode.isDisplayed(getCanvas())) {
							return true;
						} else {
							return false;
						}
					};
				}
				IRvSpatialIndexingRecord pickedRecordInDataSystem = octreeContext.getHoveredPointOfTheCloud(paramPicking, predicate);
				if (pickedRecordInDataSystem != null) {
					Points.Point3d pointInDataSystem = pickedRecordInDataSystem.getCoordsD();
					Points.Point3d pointInCommonSystem = IRvProject.data2Common(pointInDataSystem, getProject());
					double norm = RvUtilGeom.distanceCarree(pointInCommonSystem, paramPicking.pickRayParam.eye);
					if (norm < normMin) {
						closestRecord = new IRvSpatialIndexingRecord.Enrich(pickedRecordInDataSystem);
						normMin = norm;
						relatedContext = octreeContext;
					}
				}
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		if (closestRecord == null) {
			return null;
		}
		RvPickPointInfo res = new RvPickPointInfo(closestRecord);
		res.setUserData(relatedContext, RvPickPointInfo.UserDataType.OCTREE_CONTEXT);
		res.userDataDetail = relatedContext.getUserData();
		return res;
	}


	// octree contexts contents manager
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Ajoute le contexte octree donné à la liste des éléments en cours d'affichage
	 *
	 * @param octreeContext
	 */
	private void addOctreeContext(RvOctreeContext octreeContext) {
		// Ignores null and already listed contexts. The new group node is detached before it is
		// attached, because a Java 3D node can have only one parent. If the octree TransformGroup
		// is missing, the context is still listed and mapped but not drawn.
		if (octreeContext != null) {
			if (m_listOctreeContexts.contains(octreeContext)) {
				return;
			}
			m_listOctreeContexts.add(octreeContext);
			// création du node
			RvOctreeContextGroup groupNode = octreeContext.createGroupNode();
			groupNode.detach();
			TransformGroup m_tgOctree = tgOctree();
			if (m_tgOctree != null) {
				m_tgOctree.addChild(groupNode);
			}
			m_mapOctreeContextGroup.put(octreeContext, groupNode);
		}
	}

	private boolean isOctreeContextHandled(RvOctreeContext octreeContext) {
		return m_listOctreeContexts.contains(octreeContext);
	}

	/**
	 * The project is used without a null check. The result is true only when the main campaign
	 * octree's default context is among the displayed contexts.
	 */
	public boolean isMainCampaignPointCloudDisplayedIfExists() {
		RvAcquisitionCampaign campaign1 = m_project.getMainAcquisitionCampaign();
		RvPointCloudOctree octree1 = campaign1!=null ? campaign1.getOctree() : null;
		if (octree1==null) {
			return false;
		}
		return isOctreeContextHandled(octree1.defaultContext());
	}

	/**
	 * Ajoute les contextes octree donnés à la fois à la liste des contextes octree et au TRANSFORMGROUP utilisé pour l'affichage du nuage de points
	 *
	 * @param octreeContexts
	 */
	private void addOctreeContexts(List<RvOctreeContext> octreeContexts) {
		// Adds each context through the single-context method, so contexts already listed are
		// skipped.
		if (RvUtil.isNullOrEmpty(octreeContexts)) {
			return;
		}
		for (RvOctreeContext octreeContext : octreeContexts) {
			addOctreeContext(octreeContext);
		}
	}

	/**
	 * Retire le contexte octree donné à la fois du TRANSFORMGROUP utilisé pour l'affichage du nuage de points, et de la liste des contextes octree en cours d'affichage
	 *
	 * @param octreeContext
	 */
	private void removeOctreeContext(RvOctreeContext octreeContext) {
		// Detaches the mapped group node and drops the context from the list. The map entry stays
		// until the context is added again, when the new group node replaces it.
		RvOctreeContextGroup groupNode = getOctreeContextGroup(octreeContext);
		if (groupNode!=null) {
			groupNode.detach();
		}
		m_listOctreeContexts.remove(octreeContext);
	}

	/**
	 * @param octreeContext
	 * @return	the RvOctreeContextGroup corresponding to this context
	 */
	@Deprecated
	public RvOctreeContextGroup getOctreeContextGroup(RvOctreeContext octreeContext){
		// Returns null for a context that was never added.
		return m_mapOctreeContextGroup.get(octreeContext);
	}

	/**
	 * Utilitaire générique pour réaliser une action quelconque sur chaque contexte d'octree qui est affiché par ce panel
	 *
	 * @param whatToDo	l'action à faire
	 */
	public void forAllOctreeContext(@NotNull Consumer<RvOctreeContext> whatToDo) {
		// détail d'implémentation : on passe par la liste des contextes plutôt que par le groupe d'octree de l'arbre de scène
		if (m_listOctreeContexts==null) {
			return;
		}
		// Iterates the live list, so the consumer must not add or remove octree contexts.
		for (RvOctreeContext octreeContext : m_listOctreeContexts) {
			whatToDo.accept(octreeContext);
		}
	}

	// item currently displayed
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Retourne la liste complète des éléments de la scène courante (par exemple pour la statistique)
	 *
	 * @return
	 */
	public Set<RvDEItem> getCurrentlyDisplayedItems() {
		// Only the items container is scanned; items in moving groups are not included.
		return getCurrentlyDisplayedItems(bgDEItems());
	}

	public Set<RvDEItem> getCurrentlyDisplayedStations() {
		return getCurrentlyDisplayedItems(bgStations());
	}

	/**
	 * Returns null when the container is missing and otherwise a new set, possibly empty.
	 */
	private Set<RvDEItem> getCurrentlyDisplayedItems(BranchGroup rootBG) {
		if (rootBG==null) {
			return null;
		}
		Set<RvDEItem> listCurrentlyDisplayedItems = new HashSet<>();
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(rootBG, null);
			if (currentlyDisplayedElems!=null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) {
					listCurrentlyDisplayedItems.add(entry.getKey());
				}
			} else {
				return listCurrentlyDisplayedItems;
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return listCurrentlyDisplayedItems;
	}

	public Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedItemStaticBranchGroups() {
		// Static items only. The scan itself detaches any duplicate branch group it meets.
		return getCurrentlyDisplayedBranchGroups(bgDEItems(), null);
	}

	/**
	 * Merges items in moving groups into the static map, logging any item found in both; the
	 * moving entry wins. The static map is a fresh HashMap, so adding to it changes no shared
	 * state.
	 */
	public Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedItemBranchGroups() {
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> items = getCurrentlyDisplayedItemStaticBranchGroups();
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> movingItems = getCurrentlyDisplayedItemKinematicBranchGroups();
		for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : movingItems.entrySet()) {
			RvDEItem item = entry.getKey();
			RvDEItem.RvDEItemBranchGroup itemBG = entry.getValue();
			if (items.get(item) != null) {
				Rvlog.logger.error("item " + item.name()+ " of id " + item.id() + " is displayed twice in the scenegraph !");
			}
			items.put(item, itemBG);
		}
		return items;
	}

	/**
	 * Only moving BranchGroups that hold exactly one TransformGroup are read, which is the shape
	 * migrateToKinematicBG builds.
	 */
	private Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedItemKinematicBranchGroups() {
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> items = new HashMap<>();
		for (int i=0; i<m_bgKinematic.numChildren(); i++ ) {
			Node child = m_bgKinematic.getChild(i);
			if (child instanceof BranchGroup) {
				BranchGroup movingGroupBG = (BranchGroup) child;
				if (movingGroupBG.numChildren() == 1) {
					Node child1 = movingGroupBG.getChild(0);
					if (child1 instanceof TransformGroup) {
						TransformGroup movingGroupTG = (TransformGroup) child1;
						Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> movingItems = getCurrentlyDisplayedBranchGroups(movingGroupTG, null);
						if (movingItems != null) {
							items.putAll( movingItems);
						}

					}
				}
			}
		}
		return items;
	}

	private Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedStationBranchGroups() {
		return getCurrentlyDisplayedBranchGroups(bgStations(), null);
	}

	/**
	 * Empties only the items container after recalculating the manager's inner fields; stations,
	 * octrees and moving groups stay.
	 */
	public void undisplayAllItemsLight(){
		BranchGroup m_bgDEItems = bgDEItems();
		m_scenegraphManager.recalculateInnerFields();
		m_bgDEItems.removeAllChildren();
	}

	/**
	 * Compares by identity across the static items and every moving group. The consumer only sets
	 * a flag, so the walk continues after a match.
	 */
	public boolean isCurrentlyDisplayed(@NotNull RvDEItem item) {
		RvMutable.Boolean bDisplayed = new RvMutable.Boolean(false);
		Consumer<RvDEItem> whatToDo = it -> {
			if (!bDisplayed.get()) {
				if (it == item) {
					bDisplayed.set(true);
				}
			}
		};
		forAllCurrentlyDisplayedItems(whatToDo);
		return bDisplayed.get();
	}

	private void forAllCurrentlyDisplayedItems(Consumer<RvDEItem> whatToDo) {
		forAllCurrentlyDisplayedItems(bgDEItems(), whatToDo);
		for (int i=0; i<m_bgKinematic.numChildren(); i++ ) {
			Node child = m_bgKinematic.getChild(i);
			if (child instanceof BranchGroup) {
				BranchGroup movingGroupBG = (BranchGroup) child;
				if (movingGroupBG.numChildren() == 1) {
					Node child1 = movingGroupBG.getChild(0);
					if (child1 instanceof TransformGroup) {
						TransformGroup movingGroupTG = (TransformGroup) child1;
						forAllCurrentlyDisplayedItems(movingGroupTG, whatToDo);
					}
				}
			}
		}
	}

	/**
	 * A failure on one child is logged, and the walk goes on with the next child.
	 */
	private synchronized void forAllCurrentlyDisplayedItems(Group rootGroup, Consumer<RvDEItem> whatToDo) {
		if (rootGroup != null && whatToDo != null) {
			for (int i=0; i<rootGroup.numChildren(); i++) {
				try {
					Node child = rootGroup.getChild(i);
					if (child instanceof RvDEItem.RvDEItemBranchGroup) {
						RvDEItem item = (RvDEItem) child.getUserData();
						if (item!=null) {
							whatToDo.accept(item);
						}
					}
				} catch (Exception e) {
					Rvlog.logger.error("error in forAllCurrentlyDisplayedItems");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
	}


	/**
	 * Returns the number of duplicates detached here. The scan through
	 * getCurrentlyDisplayedBranchGroups already detaches the duplicate branch groups it meets
	 * while building its map.
	 */
	public int identifyAndDetachRepDuplicates() {
		BranchGroup m_bgDEItems = bgDEItems();
		if (m_bgDEItems==null) {
			return 0;
		}
		Set<RvDEItem> items = new HashSet<>();
		List<RvDEItem.RvDEItemBranchGroup> doublons = new ArrayList<>();
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = getCurrentlyDisplayedBranchGroups(); // on prend tous les noeuds du graphe
			if (currentlyDisplayedElems!=null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedElems.entrySet()) { // modification de chaque élément
					if (!items.contains(entry.getKey())) {
						items.add(entry.getKey());
					} else {
						doublons.add(entry.getValue());
					}
				}
			} else {
				return 0;
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		if (!RvUtil.isNullOrEmpty(doublons)) {
			Rvlog.logger.error(getCanvas().customName()+" => Found " + doublons.size()+ " rep duplications in scenegraph => removing them...");
			for (RvDEItem.RvDEItemBranchGroup bg : doublons) {
				bg.detach();
				RvDEItem item = (RvDEItem) bg.getUserData();
				Rvlog.logger.error(getCanvas().customName()+" => Detaching doublon "+item.name()+" of type "+item.getClass().getSimpleName());
			}
		}
		return doublons.size();
	}

	/**
	 * Union of the valid boxes of items, static and moving, in data coordinates; stations are not
	 * included. The octree box is added on request. Returns null when the union is invalid, for
	 * example when nothing is shown.
	 */
	public RvBoundingBox getCurrentDisplayedItemsBB(boolean bIncludingOctrees) {
		RvBoundingBox boundsInDataSyst = new RvBoundingBox();
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedItems = getCurrentlyDisplayedItemBranchGroups();
			if (currentlyDisplayedItems!=null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedItems.entrySet()) {
					RvBoundingBox BBinDataSyst = entry.getKey().getBoundingBox();
					if (RvBoundingBox.isValid(BBinDataSyst)) {
						boundsInDataSyst.add(BBinDataSyst);
					}
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if (bIncludingOctrees) {
			RvBoundingBox BBinDataSyst = getOctreeBoundingBox(true);
			if (RvBoundingBox.isValid(BBinDataSyst)) {
				boundsInDataSyst.add(BBinDataSyst);
			}
		}
		if (!RvBoundingBox.isValid(boundsInDataSyst)) {
			return null;
		}
		return boundsInDataSyst;
	}




	/**
	 * x sums points, y sums shape triangles and z counts items. Example: items with 100 points and
	 * 50 triangles, and 10 points and 4 triangles, give (110, 54, 2).
	 */
	public Points.Point3i getDisplayedNumberOfPointsAndTrianglesAndItems() {
		Points.Point3i res = new Points.Point3i();
		try {
			Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedItems = getCurrentlyDisplayedItemBranchGroups();
			if (currentlyDisplayedItems!=null) {
				for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedItems.entrySet()) { // modification de chaque élément
					res.x += entry.getKey().nbPoints3DHR(); // somme
					res.y += entry.getKey().nbTriangles3DInShape(); // somme
					res.z += 1;
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return res;
	}

	/**
	 * Returns the first item, in child order of the items container, whose overlay reports a hit
	 * at the given pixel. Stations and items in moving groups are not tested.
	 */
	public RvDEItem getFirstFoundOverlayPickedItem(int pixelPosX, int pixelPosY) {
		BranchGroup rootBG = getRootBranchGroup(DisplayedElementType.ITEM);
		if (rootBG == null) {
			return null;
		}
		for (int i=0; i<rootBG.numChildren(); i++) {
			try {
				Node child = rootBG.getChild(i);
				if (!(child instanceof RvDEItem.RvDEItemBranchGroup)) {
					continue;
				}
				RvDEItem item = (RvDEItem) child.getUserData();
				if (!item.selectOverlay(pixelPosX, pixelPosY, getCanvas())) {
					continue;
				}
				return item;
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------------------------------

	private synchronized Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedBranchGroups(@NotNull Group rootGroup, Predicate<RvDEItem> predicate) {
		// Keeps the first branch group seen for each item that passes the predicate; a null
		// predicate accepts all. Later branch groups of the same item are detached after the loop,
		// not during it, since detaching would shift child indices under the running loop. A read
		// here can therefore change the scene graph.
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> listCurrentlyDisplayedItems = new HashMap<>();
		List<RvDEItem.RvDEItemBranchGroup> doublons = new ArrayList<>();
		for (int i=0; i<rootGroup.numChildren(); i++) {
			try {
				Node child = rootGroup.getChild(i);
				if (child instanceof RvDEItem.RvDEItemBranchGroup) {
					RvDEItem item = (RvDEItem) child.getUserData();
					if (predicate==null || predicate.test(item)) {
						if (!listCurrentlyDisplayedItems.containsKey(item)) {
							listCurrentlyDisplayedItems.put(item, (RvDEItem.RvDEItemBranchGroup) child);
						} else {
							doublons.add((RvDEItem.RvDEItemBranchGroup) child);
						}
					}
				}
			} catch (Exception e) {
				Rvlog.logger.error("error in getCurrentlyDisplayedBranchGroups");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}

		if (!RvUtil.isNullOrEmpty(doublons)) {
			Rvlog.logger.debug("getCurrentlyDisplayedBranchGroups : we found " + doublons.size()+ " doublons => we remove them..............");
			for (RvDEItem.RvDEItemBranchGroup doublon : doublons) {
				doublon.detach();
			}
			return listCurrentlyDisplayedItems;
		}

		return listCurrentlyDisplayedItems;
	}


	/**
	 * Cherche le groupe représentatif de l'item fourni, si celui-ci est représenté
	 *
	 * @param item
	 * @return	le groupe représentatif de l'élément fourni
	 */
	private RvDEItem.RvDEItemBranchGroup getCurrentBranchGroup(RvDEItem item) {
		// Finds the representation by identity of user data, searching only the root container for
		// the item's type. An item held in a moving group yields null.
		if (item==null) {
			return null;
		}
		BranchGroup rootBG = getRootBranchGroup(item);
		if (rootBG==null) {
			return null;
		}
		for (int i=0; i<rootBG.numChildren(); i++) {
			try {
				Node child = rootBG.getChild(i);
				if (child instanceof RvDEItem.RvDEItemBranchGroup) {
					if ((RvDEItem)child.getUserData() == item) {
						return (RvDEItem.RvDEItemBranchGroup) child;
					}
				}
			} catch (Exception e) {
				Rvlog.logger.error("error in getCurrentBranchGroup");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return null;
	}

	@NotNull
	private Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedBranchGroups(Set<RvDEItem> withinTheseItems, List<Integer> concernedClassIds) {
		// Each null filter accepts everything. Example: a null item set with class ids [3] selects
		// every displayed item and station of class 3.
		Predicate<RvDEItem> predicate = (RvDEItem item)  -> {
			boolean itemCompliant = withinTheseItems==null || withinTheseItems.contains(item);
			boolean idCompliant = concernedClassIds==null || concernedClassIds.contains(item.classId());
				if (itemCompliant && idCompliant){
					return true;
				}
				return false;
		};
		// parcourt TOUS les graphes de scène de cette fenêtre (il y a deux graphes : graphe des points de vue et graphe des modèles 3D)
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = new HashMap<>();
		try {
			// A null slot makes the inner scan throw. The catch logs it at debug level and returns
			// what was merged so far, so a missing items container also hides the stations.
			BranchGroup[] rootBranchGroups = getRootBranchGroups();
			for (int k=0; k<rootBranchGroups.length; k++) {
				BranchGroup parentBG = rootBranchGroups[k];
				Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElemsThisGroup = getCurrentlyDisplayedBranchGroups(parentBG, predicate);
				if (currentlyDisplayedElemsThisGroup!=null) {
					currentlyDisplayedElems.putAll(currentlyDisplayedElemsThisGroup);
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return currentlyDisplayedElems;
	}

	@NotNull
	private Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedBranchGroups(Predicate<RvDEItem> predicate) {
		// parcourt TOUS les graphes de scène de cette fenêtre (il y a deux graphes : graphe des points de vue et graphe des modèles 3D)
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElems = new HashMap<>();
		try {
			// Same traversal as the filtered overload, with the caller's predicate used directly.
			BranchGroup[] rootBranchGroups = getRootBranchGroups();
			for (int k=0; k<rootBranchGroups.length; k++) {
				BranchGroup parentBG = rootBranchGroups[k];
				Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedElemsThisGroup = getCurrentlyDisplayedBranchGroups(parentBG, predicate);
				if (currentlyDisplayedElemsThisGroup!=null) {
					currentlyDisplayedElems.putAll(currentlyDisplayedElemsThisGroup);
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return currentlyDisplayedElems;
	}

	@NotNull
	private Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedBranchGroups() {
		// A null predicate returns every displayed item and station from the two static
		// containers.
		return getCurrentlyDisplayedBranchGroups((Predicate<RvDEItem>)null);
	}

}
