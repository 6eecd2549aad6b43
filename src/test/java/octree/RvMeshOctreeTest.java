package octree;

import static org.junit.jupiter.api.Assertions.*;

import app.project.HeadlessProject;
import app.project.MySurveyProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;

import org.jogamp.java3d.Appearance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryInstance;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.pointcloud.RvUtilPointCloud;

/**
 * The deviation analysis of a box against the cloud of the plane z = 0 over [0, 2]² (real
 * coordinates (x, y, z), which are (-x, z, y) in the project's data system), the box standing
 * 0.01 above it.
 */
class RvMeshOctreeTest {

	@Test
	void boxOverThePlaneGetsTheDistancesMade(@TempDir Path dir) throws Exception {
		MySurveyProject project = HeadlessProject.get();
		StringBuilder points = new StringBuilder();
		for (int i = 0; i <= 200; i++)
			for (int j = 0; j <= 200; j++)
				points.append(String.format(Locale.ROOT, "%.2f %.2f 0 100 200 200 200%n", 0.01 * i, 0.01 * j));
		Path cloud = Files.writeString(dir.resolve("plane.pts"), 201 * 201 + "\n" + points);
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, project.getSpatialIndexRootFolder(), null, 100));
		assertTrue(project.reloadSIOC(new RvTask()));

		// 1 m x 1 m, 0.1 m high: its bottom lies 0.01 over the plane, its top 0.11
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-1.5, 0.01, 0.5), new Point3d(-0.5, 0.11, 1.5)), project);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		box.doDeviationAnalysis(0.02f, 0.02, 0.5, null, 0, false);

		// the 2500 cells of 0.02 of the bottom are within the tolerance, those of the top beyond it
		// (a few have no point of the cloud read at that spacing), and the sides have no point in
		// front of them: the plane lies below their lower edge, outside them
		int under = box.getDeviationAnalysisNbVoxelsUnderTolerance(), deviants = box.getDeviationAnalysisNbVoxelsDeviants();
		assertTrue(under > 2450 && under <= 2500, "under the tolerance " + under);
		assertTrue(deviants > 2450 && deviants <= 2500, "deviants " + deviants);
		assertEquals(6000 - under - deviants, box.getDeviationAnalysisNbVoxelsOuterLimit());

		// the mesh of the result, stored with its geometry in its attached file, reads it back
		RvMeshItem result = (RvMeshItem) box.getDeviationItem();
		assertTrue(result.deportDescriptionInAttachedFile());
		assertNotNull(result.getPrimFromAttachedFile());

		// read back as a reopened project reads it, from its description and its attached file: its
		// cells keep the colours of their deviation map
		RvMeshItem reopened = new RvMeshItem(null, project);
		reopened.setIdForced_DUM(result.id());
		reopened.instantiateInnerFieldsWithThisDescription(result.getMyInnerDescription(), null);
		RvAppearanceDescriptor map = ((RvGeometryInstance) ((List<?>) reopened.createGeometryInstance()).get(0)).getAppearanceDescriptor();
		Appearance shown = map.createAppearanceInstance(null, reopened.getTextureRootPath());
		assertNotNull(shown.getTexture(), "the deviation map");
		assertTrue(shown.getTransparencyAttributes() == null || shown.getTransparencyAttributes().getTransparency() < 1, "drawn");
	}

	/**
	 * The root splits at its 17th face, all near the origin, which empties the octant of the last
	 * face: that face is still stored, and a point on it lies at distance 0.
	 */
	@Test
	void faceInAnOctantLeftEmptyBySplitIsFound() {
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.tabVerticesLocal = new Point3d[] { new Point3d(0, 0, 0), new Point3d(0.1, 0, 0), new Point3d(0, 0.1, 0),
				new Point3d(10, 10, 10), new Point3d(10.1, 10, 10), new Point3d(10, 10.1, 10) };
		RvIndexedGroup group = new RvIndexedGroup("");
		for (int i = 0; i <= RvMeshOctree.s_nbFacesMaxPerLeaf + 1; i++) {
			RvIndexedFace face = new RvIndexedFace();
			int first = (i <= RvMeshOctree.s_nbFacesMaxPerLeaf) ? 0 : 3;
			for (int k = 0; k < 3; k++)
				face.addVertexIndex(first + k);
			group.faces.add(face);
		}
		prim.indexedGroups.add(group);

		assertEquals(0, new RvMeshOctree(prim, 0.01f).distanceToSigned(10.02f, 10.02f, 10), 1e-5);
	}
}
