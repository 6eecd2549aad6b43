package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.Graphics2D;

import tuples.Points.Point3d;

import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;

/**
 * A text (the item's comments) shown in the views next to a point of the data system.
 */
public class RvTextAreaItem extends RvPointBaseItem {

	public static final int classId = 3204;

	public RvTextAreaItem() {
		super();
	}

	public RvTextAreaItem(RvAppState appState, RvProject project) {
		super(appState, project);
		setItemGroupId_insideCurrentProject(0L, false);
		setPointLike(true);
	}

	/** A point read with its project stays point-like. */
	@Override
	public void setProject(RvAppState appState, RvProject project) {
		super.setProject(appState, project);
		setPointLike(true);
	}

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		super.drawOverlay(canvas, draw);
		if (!m_isValid || canvas == null || RvUtil.isNullOrEmpty(comments())) {
			return;
		}
		Point3d P = IRvProject.data2Common(new Point3d(getCenter()), getRelatedProject());
		RvUtilJava2D.drawTextInfo(P.x, P.y, P.z, comments(), true, true, RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
				10, -10, 5, paramDraw2D(isSelected() ? RvAppState.ElementStatus.SELECTED : RvAppState.ElementStatus.UNSELECTED), canvas, draw, false);
	}

	/** A text area is drawn as a point is, its text beside it. */
	@Override
	public Object createGeometryInstance() {
		return createPointLikeSphereGeometry();
	}

	@Override
	public String type() {
		return "TextArea";
	}

	@Override
	public int classId() {
		return classId;
	}
}
