package util.cursor;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

import app.appstate.RvAppState;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import view.gen.RvPanel;

/**
 * The 3D cursor: a point of the common system (its target) seen from the viewer along a direction, at a distance.
 * It follows the picked point, or slides along the view line when no point is picked.
 */
public class RvCursor3D {

	private final Point3d m_target = new Point3d();
	private final Vector3d m_direction = new Vector3d(0, 0, -1);
	private double m_distanceToViewer = 1;
	private RvPanel m_pivotPanel;

	/** @return a copy of the target, in the common system */
	public Point3d target() {
		return new Point3d(m_target);
	}

	public double distanceToViewer() {
		return m_distanceToViewer;
	}

	public void setDistanceToViewer(double distance) {
		m_distanceToViewer = distance;
	}

	/** @return the panel that the mouse interacts in */
	public RvPanel pivotPanel() {
		return m_pivotPanel;
	}

	public void setPivotPanel(RvPanel panel) {
		m_pivotPanel = panel;
	}

	private Point3d viewer() {
		Point3d viewer = new Point3d(m_direction);
		viewer.scale(-m_distanceToViewer);
		viewer.add(m_target);
		return viewer;
	}

	/**
	 * Puts the target on the given point, seen from the same viewer.
	 * @param matToCommon the transform of the point into the common system, null when it is given in it
	 */
	public void setTarget(@NotNull Point3d point, @Nullable Mat4d matToCommon) {
		Point3d viewer = viewer();
		m_target.set(point);
		if (matToCommon != null) matToCommon.transform(m_target);
		Vector3d v = new Vector3d(m_target.x - viewer.x, m_target.y - viewer.y, m_target.z - viewer.z);
		if (v.length() > 0) {
			m_distanceToViewer = v.length();
			v.normalize();
			m_direction.set(v);
		}
	}

	/**
	 * Turns the view line of the cursor about the viewer: the target keeps its distance to the viewer.
	 * @param matToCommon the transform of the direction into the common system, null when it is given in it
	 */
	public void changeDirection(@NotNull Vector3d direction, @Nullable Mat4d matToCommon) {
		Vector3d dir = new Vector3d(direction);
		if (matToCommon != null) matToCommon.transform(dir);
		if (dir.length() == 0) return;
		dir.normalize();
		Point3d viewer = viewer();
		m_direction.set(dir);
		m_target.scaleAdd(m_distanceToViewer, dir, viewer);
	}

	/**
	 * Follows the mouse: onto the picked point when one was found and may be picked, else along the clicked direction.
	 */
	public void updateMe(@NotNull Point3d point, @Nullable Mat4d matPointToCommon, @NotNull Vector3d direction, @Nullable Mat4d matDirToCommon,
			boolean bFoundPoint, boolean bAllowPicking) {
		if (bFoundPoint && bAllowPicking) {
			setTarget(point, matPointToCommon);
		} else {
			changeDirection(direction, matDirToCommon);
		}
	}

	/**
	 * @return the 3D representation of the cursor on target seen from eye: a sphere of the cursor's radius, in the
	 *         given colour (else the configured one); the cursor takes this target and distance.
	 */
	public BranchGroup getBG(@Nullable Color color, @NotNull Point3d eye, @NotNull Point3d target) {
		m_target.set(target);
		Vector3d v = new Vector3d(target.x - eye.x, target.y - eye.y, target.z - eye.z);
		m_distanceToViewer = v.length();
		if (m_distanceToViewer > 0) {
			v.normalize();
			m_direction.set(v);
		}
		RvAppState as = RvAppState.getCurrent();
		double radius = setting(as, "CURSOR3D RADIUS CURSOR", 0.02);
		Color3f col = color != null ? new Color3f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f) : as != null && as.getDisplaySetting("CURSOR3D COLOR CURSOR") instanceof Color3f c ? c : new Color3f(1, 0.5f, 0);
		Appearance app = new Appearance();
		Material mat = new Material();
		mat.setDiffuseColor(col);
		mat.setEmissiveColor(col);
		mat.setShininess((float) setting(as, "CURSOR3D SHININESS CURSOR", 64));
		app.setMaterial(mat);
		float transparency = (float) setting(as, "CURSOR3D TRANSPARENCY CURSOR", 0);
		if (transparency > 0) app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, transparency));
		Transform3D t3d = new Transform3D();
		t3d.setTranslation(new Vector3d(target));
		TransformGroup tg = new TransformGroup(t3d);
		tg.addChild(new Sphere((float) radius, app));
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(tg);
		return bg;
	}

	private static double setting(@Nullable RvAppState as, String name, double defaultValue) {
		return as != null && as.getDisplaySetting(name) instanceof Number n ? n.doubleValue() : defaultValue;
	}
}
