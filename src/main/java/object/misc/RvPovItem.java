/*
 * Represents a station as a scene item that follows one locator and takes its position as the
 * item's center. To the inherited shape it adds a square that turns to face the viewer, textured
 * with an eye icon. The icon's appearance depends on selection or hover and on whether the station
 * is visible from the viewing panel's locator. Visibility answers are cached per viewing locator,
 * and setLocator empties that cache. Eye icon textures are registered in the app state by key and
 * remembered so that initSelectors can register them again. The locator is persisted only by its
 * name, as text or binary, and found again through the project's site structure.
 */
package object.misc;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.resource.Rv_Resourceloader;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvScenegraphHelper;
import view.pov.RvPanelPointOfView;

/**
 * The item of a point of view (a station): an eye icon at the position of its locator, always
 * facing the viewer, drawn differently when it is hidden from the locator of the view (depth
 * buffer test, cached by viewing locator), selected or hovered.
 */
public class RvPovItem extends RvDEItem {

	/**
	 * Returned by classId; the camera subclass overrides classId to return its own value.
	 */
	public static final int classId = 1001;

	/** User data of the transform group of the eye icon: primary, so that it stays when the secondary groups go. */
	private static final String EYE_KEY = "PRIMARY;POV EYE";

	/** The eye icons registered for the keys of the appearances, to reload them. */
	private static final Map<String, Path> s_eyeIcons = new LinkedHashMap<>();

	/**
	 * Null until setLocator; without a locator no eye icon is added and appearance updates fall
	 * through to the inherited handling.
	 */
	protected RvLocator m_locator = null;
	/** Visibility of this station from each viewing locator. */
	protected final Map<RvLocator, Boolean> m_visibleCache = new HashMap<>();

	public RvPovItem() {
		super();
	}

	public RvPovItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	public RvPovItem(RvAppState appState, RvProject project, RvLocator locator) {
		super(appState, project);
		// setLocator also moves the center and marks the shape obsolete, so a locator passed here
		// is applied exactly like a later change.
		setLocator(locator);
	}

	/** Loads an eye icon (a file, or a path under the application resources) and registers it as the texture of the appearance key. */
	public static void setEyeIconTexture(String key, Path file, RvAppState appState) {
		// Any missing argument makes the call a silent no-op: nothing is loaded and nothing is
		// recorded for initSelectors.
		if (key == null || file == null || appState == null) {
			return;
		}
		try {
			// A path naming an existing file is read directly; any other path is looked up as an
			// application resource, and if that lookup gives null the path is still read as a
			// file.
			URL resource = file.toFile().isFile() ? null : Rv_Resourceloader.getResource(file);
			BufferedImage image = resource != null ? ImageIO.read(resource) : ImageIO.read(file.toFile());
			if (image == null) {
				Rvlog.logger.error("Eye icon not readable : " + file);
				return;
			}
			// The key is recorded only after the texture is set, so a load that failed or threw is
			// never replayed by initSelectors.
			ImageResource img = ResourceManager.DEFAULT.register(ImageDescriptor.createConcrete(image), image).addOwner(IOwner.permanent());
			appState.setTextureResource(key, img);
			s_eyeIcons.put(key, file);
		} catch (Exception e) {
			Rvlog.logger.error("Eye icon " + file + " : " + Rvlog.toString(e));
		}
	}

	/** Registers again the eye icons of all the keys, in the current app state. */
	public static void initSelectors() {
		RvAppState appState = RvAppState.getCurrent();
		// Iterates over a copy of the entries because each call writes its key back into the same
		// map; with no current app state every call returns at once.
		for (Map.Entry<String, Path> e : new ArrayList<>(s_eyeIcons.entrySet())) {
			setEyeIconTexture(e.getKey(), e.getValue(), appState);
		}
	}

	public RvLocator locator() {
		return m_locator;
	}

	public void setLocator(RvLocator locator) {
		m_locator = locator;
		// Cached answers belong to the previous locator, so they are dropped; the center moves
		// only when the new locator has a position, otherwise it stays where it was.
		m_visibleCache.clear();
		if (locator != null && locator.position() != null) {
			setCenter_raw((float) locator.position().x, (float) locator.position().y, (float) locator.position().z, false);
		}
		// Marked obsolete after the center moved, so the next build places the icon at the new
		// position.
		makeShapeObsolete();
	}

	/** The distance to the station's position. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// Measured from the center point alone, whatever the icon's size.
		Point3f C = getCenter();
		return RvUtilGeom.distance(x, y, z, C.x, C.y, C.z);
	}

	/** Whether this station is seen from the locator (computed when forced or not cached). */
	public boolean checkVisibility(RvLocator fromLocator, boolean bForceComputation) {
		try {
			// The helper is given this item's cache, so an answer stays stored for fromLocator
			// until setLocator clears the cache or a forced computation replaces it.
			return RvPovItemHelper.checkVisibility(fromLocator, m_locator, m_visibleCache, bForceComputation, true);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			// On failure the station counts as visible, the same default that
			// checkVisibility_noComputation gives for an uncached locator.
			return true;
		}
	}

	/** The visibility known from the locator, without computing it: visible when unknown. */
	public boolean checkVisibility_noComputation(RvLocator fromLocator) {
		Boolean bVisible = m_visibleCache.get(fromLocator);
		// Example: no cache entry gives true, a cached true gives true, a cached false gives
		// false.
		return (bVisible == null) || bVisible;
	}

	/** Rebuilds the shape now. */
	public void renderSelfNow() {
		makeShapeObsolete();
		// The shape is marked obsolete before the recalculation event fires, so whatever handles
		// the event finds it stale.
		fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
	}

	/**
	 * Without a branch group or a locator there is nowhere to attach the icon or nothing to show,
	 * so the inherited result is returned as is.
	 */
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
		RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
		if (mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null || m_locator == null) {
			return mgrShapeBG;
		}
		// h is half the icon size, so the square spans physicalSize on each side, centered on the
		// local origin in the z = 0 plane.
		final float h = (float) (RvPovItemHelper.physicalSize / 2);
		QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		quad.setCoordinates(0, new org.jogamp.vecmath.Point3f[] { new org.jogamp.vecmath.Point3f(-h, -h, 0), new org.jogamp.vecmath.Point3f(h, -h, 0),
				new org.jogamp.vecmath.Point3f(h, h, 0), new org.jogamp.vecmath.Point3f(-h, h, 0) });
		// Texture corners follow the vertex order: (0,0) at the lower left, then (1,0), (1,1) and
		// (0,1) at the upper left.
		quad.setTextureCoordinates(0, 0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });

		Appearance appearance = createEyeAppearance(canvas);
		// Rotating about the local origin keeps the square facing the viewer; the user data ties
		// the shape back to this item.
		OrientedShape3D shape = new OrientedShape3D(quad, appearance, OrientedShape3D.ROTATE_ABOUT_POINT, new org.jogamp.vecmath.Point3f(0, 0, 0));
		shape.setUserData(this);
		// Needed so that updateAppearance can swap the appearance later without rebuilding the
		// shape.
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		Mat4f mtx = RvMatrixTransformation.createIdentityMatrix_4f();
		Point3f center = getCenter();
		RvMatrixTransformation.setTranslation(mtx, center.x, center.y, center.z);
		// The square is placed by a translation to the center rather than by moving its vertices,
		// so it turns around the station point itself.
		TransformGroup tg = RvScenegraphHelper.createTG(mtx, false);
		// This marker is how updateAppearance finds the icon group again among the branch group's
		// children.
		tg.setUserData(EYE_KEY);
		tg.setCapability(Group.ALLOW_CHILDREN_READ);
		tg.addChild(shape);
		mgrShapeBG.itemBranchGroup.addChild(tg);
		return mgrShapeBG;
	}

	/** The eye icon: kind of station, hidden from the view's locator or not, selected or hovered or not. */
	private Appearance createEyeAppearance(RvCanvas3D canvas) {
		// Only a point-of-view panel supplies a viewing locator; any other canvas, or none, gives
		// null and the 3D view frame type.
		RvLocator fromLocator = (canvas != null && canvas.panel() instanceof RvPanelPointOfView pov) ? pov.locator() : null;
		RvAppState.FrameType frameType = (fromLocator != null) ? RvAppState.FrameType.POV : RvAppState.FrameType.VIEW3D;
		Appearance appearance = new Appearance();
		// Selected and hovered share one highlighted look; the cache is handed over so the helper
		// can use what is known for fromLocator.
		RvPovItemHelper.PovItemAppearance povAppearance = RvPovItemHelper.getAppearanceForLocator(fromLocator, m_locator, isSelected() || isHovered(), m_visibleCache, false);
		povAppearance.updateAppearanceFor(m_locator, appearance, frameType, false);
		return appearance;
	}

	/** The eye icon takes the appearance of the current state. */
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
		// Only the first child marked with EYE_KEY that holds a Shape3D gets the new appearance,
		// and then the inherited update is skipped; if none is found the parent class handles it.
		if (mgrShapeBG != null && mgrShapeBG.itemBranchGroup != null && m_locator != null) {
			for (int i = 0; i < mgrShapeBG.itemBranchGroup.numChildren(); i++) {
				Node node = mgrShapeBG.itemBranchGroup.getChild(i);
				if (EYE_KEY.equals(node.getUserData()) && node instanceof TransformGroup tg && tg.numChildren() > 0 && tg.getChild(0) instanceof Shape3D shape) {
					shape.setAppearance(createEyeAppearance(mgrShapeBG.canvas));
					return true;
				}
			}
		}
		return super.updateAppearance(mgrShapeBG);
	}

	@Override
	public void calculateInnerFields() {
		// Both boxes are rebuilt from scratch: a cube of side physicalSize around the local origin
		// and the same cube around the center. Example: size 2 at center (5,0,0) gives (4,-1,-1)
		// to (6,1,1).
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		double h = RvPovItemHelper.physicalSize / 2;
		m_innerBB.add(-h, -h, -h);
		m_innerBB.add(h, h, h);
		Point3f c = getCenter();
		m_BB.add(c.x - h, c.y - h, c.z - h);
		m_BB.add(c.x + h, c.y + h, c.z + h);
	}

	@Override
	public int nbVertices() {
		// One vertex, the center: getCopyVertex gives the origin in local coordinates, the center
		// otherwise, and null for any other index.
		return 1;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return (i == 0) ? (bInLocalSystem ? new Point3f() : getCenter()) : null;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	@Override
	public String type() {
		return "Pov";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		// Four points and two triangles, those of the icon's square.
		return 4;
	}

	@Override
	public int nbTriangles3DHR() {
		return 2;
	}

	@Override
	public int nbPoints3DInShape() {
		return 4;
	}

	@Override
	public int nbTriangles3DInShape() {
		return 2;
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

	@Override
	@Nullable
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		return null;
	}

	@Override
	public boolean canProvideMesh() {
		return false;
	}

	/** The station is found again by the name of its locator. */
	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = new ArrayList<>();
		// Written as "LOCATOR:: name"; the reader splits each line on "::" and trims the name
		// before looking it up.
		lines.add("LOCATOR:: " + ((m_locator != null) ? m_locator.name() : ""));
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		for (String line : lines) {
			String[] split = line.split("::");
			// Lines with another key, or with more than one "::", are ignored; without a site
			// structure the locator stays unset, yet the item is still marked created.
			if ("LOCATOR".equals(split[0]) && split.length == 2 && siteStructure != null) {
				setLocator(siteStructure.getLocator(split[1].trim()));
			}
		}
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream out = params.getDataOut();
			// Only the locator's name is stored; a missing locator is written as an empty string,
			// which the binary reader skips.
			out.writeUTF((m_locator != null) ? m_locator.name() : "");
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			String locatorName = dis.readUTF();
			// The name is resolved through the related project's site structure; with no
			// structure, or an empty name, the item keeps no locator but still counts as created.
			RvSiteStructure ss = (getRelatedProject() != null) ? getRelatedProject().getSiteStructure() : null;
			if (ss != null && !locatorName.isEmpty()) {
				setLocator(ss.getLocator(locatorName));
			}
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			// Read failures are logged at debug level and reported by returning false, without
			// marking the item created.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
