package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import rv3D.Nullable;

import tuples.Points.Point3f;

import util.gen.RvArrayPoint3f;
import util.orga.RvMessageManager;

/**
 * A planar polygon with holes: the first list of contourAndHoles is its contour, the others its
 * holes, in the primitive's own system (transformMatrix leads to the data system). Its item is a
 * closed line.
 */
public class RvPrimPolygon extends RvPrimitive {

	public List<RvArrayPoint3f> contourAndHoles = new ArrayList<>();

	public RvPrimPolygon(@Nullable RvMessageManager msgMgr) {
		super("POLYGON", msgMgr);
	}

	@Override
	public boolean isValid() {
		return super.isValid() && !contourAndHoles.isEmpty() && contourAndHoles.get(0).size() >= 3;
	}

	/** The contour, in the primitive's system or (bInLocalSystem false) in the data system. */
	public List<Point3f> getContour(boolean bInLocalSystem) {
		return (contourAndHoles.isEmpty()) ? new ArrayList<>() : copy(contourAndHoles.get(0), bInLocalSystem);
	}

	private RvArrayPoint3f copy(List<Point3f> points, boolean bInLocalSystem) {
		RvArrayPoint3f result = new RvArrayPoint3f();
		for (Point3f P : points) {
			Point3f Q = new Point3f(P);
			if (!bInLocalSystem) {
				transformMatrix.transform(Q);
			}
			result.add(Q);
		}
		return result;
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvLineItem item = new RvLineItem(appState, project);
		item.name(name, false);
		item.addMetadata(metadataset, false);
		List<RvArrayPoint3f> holes = new ArrayList<>();
		for (int i = 1; i < contourAndHoles.size(); i++) {
			holes.add(copy(contourAndHoles.get(i), false));
		}
		item.setGeometry_DUM(getContour(false), holes);
		return finishItem(item, bCompleteCreation);
	}
}
