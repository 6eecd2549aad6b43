package util.picking;

import static org.junit.jupiter.api.Assertions.*;

import algo.octree.RvModel3DOctree;
import algo.primitives.RvFrustum;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import java.util.List;

import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;

import view.gen.RvCanvas3DSupportFields;

class RvUtilPickingTest {

	/**
	 * As a click in the 3D view looking down on a box with a point and a 3D annotation made on its
	 * top face, 10 m below the eye, one pixel 5 cm there: the model octree's ray cast, sorted by
	 * distance from the eye as the picking sorts it, meets the point first when the ray passes
	 * 5 cm from it, within the radius it is displayed at, and the face when the ray passes 15 cm
	 * from it. The annotation takes no part in the picking: the face behind it gives the point,
	 * and the annotation, nearer the eye, is the item the click selects.
	 */
	@Test
	void aClickOnAPointOrAnAnnotationLyingOnAFaceSelectsIt() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvDEItemGroup group = project.getDE().getActiveGroup(true);
		// as PROGRAMDATA/config.xml gives it to the program
		project.getAppState().configurationManager().setConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE", 0.1);
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(500, 0, 0);
		bb.add(504, 3, 2);
		RvGenericBoxItem box = new RvGenericBoxItem(project.getAppState(), project, bb);
		RvPointItem point = new RvPointItem(project.getAppState(), project);
		point.setPosition_raw(new Point3d(502, 1.5, 2), null, false);
		RvAnnotation3DItem annotation = new RvAnnotation3DItem(project.getAppState(), project);
		annotation.setPosition_raw(new Point3d(501, 1.5, 2), null, false);
		for (RvDEItem item : List.of(box, point, annotation))
			project.getDE().processAddItem(item, group.getGroupStructureNode());

		assertSame(point, pick(project, new Point3d(502, 1.5, 12), 1).get(0).getUserData());
		assertSame(box, pick(project, new Point3d(502, 1.5, 12), 3).get(0).getUserData());

		List<RvPickPointInfo> hits = pick(project, new Point3d(501, 1.5, 12), 1);
		assertSame(annotation, hits.get(0).getUserData());
		assertSame(box, hits.get(1).getUserData());
		RvPickingManager picked = new RvPickingManager(null);
		picked.eyeInCommonSystem = new Point3d(501, 1.5, 12);
		picked.contributor = box;
		picked.setPickedPoint(hits.get(1).getPoint());
		picked.nonContributor = annotation;
		picked.pickedNonContributorPointInCommonSystem = hits.get(0).getPoint();
		assertSame(annotation, RvUtilPicking.getHoveredDEItem(picked, null));
	}

	/**
	 * As the same click in a project whose items hold too many triangles to be all drawn whatever
	 * their size on screen: the point, drawn as a point-like item whatever its size, is picked too.
	 */
	@Test
	void aPointIsPickedWhateverItsSizeOnScreen() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvPointItem point = new RvPointItem(project.getAppState(), project);
		point.setPosition_raw(new Point3d(502, 1.5, 2), null, false);
		RvModel3DOctree octree = new RvModel3DOctree(new RvBoundingBox(-1000, -1000, -1000, 1000, 1000, 1000), 1, project);
		octree.addModel(point, true);
		List<RvPickPointInfo> hits = octree.getPickResults(51, 50, null, view(project, new Point3d(502, 1.5, 12)), null, 1, -1, null, false);
		assertSame(point, hits.get(0).getUserData());
	}

	/** A view 101 pixels wide from the eye straight down, one pixel 5 cm at 10 m. */
	private static RvCanvas3DSupportFields view(MySurveyProject project, Point3d eye) {
		double halfTheta = Math.atan(0.005 * 101 / 2);
		RvFrustum frustum = new RvFrustum(eye, new Vector3d(0, 0, -1), new Vector3d(0, 1, 0), halfTheta, halfTheta, 0.1, 1000);
		return new RvCanvas3DSupportFields(project, 0.1, 1000, 101, frustum);
	}

	/** The items that the click, pixelsRight to the right of the view's centre, meets, nearest first. */
	private static List<RvPickPointInfo> pick(MySurveyProject project, Point3d eye, int pixelsRight) {
		List<RvPickPointInfo> hits = view(project, eye).getPickResults(50 + pixelsRight, 50, null, null, 1, false);
		RvPickPointInfo.sortByDistance(hits, eye);
		return hits;
	}
}
