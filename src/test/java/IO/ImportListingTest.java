package IO;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.site.RvTransformations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericBoxItem.BoxProperty;
import object.obj3d.volumes.RvMeshItem;

import org.jogamp.vecmath.Tuple3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTaskImportUniqueFile;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.orga.Feature;
import util.orga.RvMessageManager;

/**
 * A list of coordinates, a list of boxes, an OBJ and an RVM file hold the user's (real) coordinates, which
 * are (-x, z, y) in the project's data system: what they import shows with the numbers of the files.
 */
class ImportListingTest {

	@TempDir
	Path m_dir;

	private static <T extends RvDEItem> T last(RvDEItemGroup group, Class<T> itemClass) {
		List<T> items = new ArrayList<>();
		group.forAllItemsRecursive(item -> {
			if (itemClass.isInstance(item))
				items.add(itemClass.cast(item));
		});
		return items.get(items.size() - 1);
	}

	private static Point3d real(Point3d motor) {
		return RvTransformations.getMotorToReal(motor);
	}

	@Test
	void importedFilesShowTheNumbersOfTheirFiles() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvDEItemGroup group = project.getDE().getActiveGroup(true);

		ImportListingPoint points = new ImportListingPoint(project, new RvMessageManager());
		points.setPathToCSV(Files.writeString(m_dir.resolve("points.csv"), "P1;1;2;3\n"));
		assertTrue(points.validate());
		Point3f p1 = last(group, RvPointItem.class).getCenter();
		assertEquals(new Point3d(1, 2, 3), real(new Point3d(p1)));

		List<String> errors = new ArrayList<>();
		assertEquals(1, ImportListingBox.importBoxes(Files.writeString(m_dir.resolve("boxes.csv"), "B1;4.5;0;0;5.5;1;2.5\n").toFile(), project, errors));
		assertEquals(List.of(), errors);
		RvGenericBoxItem box = last(group, RvGenericBoxItem.class);
		assertEquals(new Point3d(5, 0.5, 1.25), real(new Point3d(box.getCenter())));
		// its dimensions along the real x, y and z, as its panel shows them
		assertEquals(new Point3f(1, 1, 2.5f), box.getValue(BoxProperty.DIMENSIONS));

		// the format that a licence grants
		Feature.ImportFormat_OBJ.setAllowedExt(true);
		Path obj = Files.writeString(m_dir.resolve("cube.obj"), "o cube\nv 5 5 0\nv 7 5 0\nv 7 7 0\nv 5 7 0\nv 5 5 2\nv 7 5 2\nv 7 7 2\nv 5 7 2\n"
				+ "f 1 3 2\nf 1 4 3\nf 5 6 7\nf 5 7 8\nf 1 2 6\nf 1 6 5\nf 2 3 7\nf 2 7 6\nf 3 4 8\nf 3 8 7\nf 4 1 5\nf 4 5 8\n");
		RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(Dialog_Import.operationFor(RvAppState.getCurrent(), obj.toFile(), group));
		task.doInBackground();
		RvBoundingBox bb = last(task.getHighestLevelGroup(), RvMeshItem.class).getBoundingBox();
		RvBoundingBox bbReal = new RvBoundingBox(real(bb.min()), real(bb.max()));
		assertTrue(bbReal.min().epsilonEquals(new Point3d(5, 5, 0), 1e-5), "min " + bbReal.min());
		assertTrue(bbReal.max().epsilonEquals(new Point3d(7, 7, 2), 1e-5), "max " + bbReal.max());

		// a box of six quadrangles, 1 x 2 x 3 along x, y and z, off the origin: its dimensions those of the file, in a
		// direct frame, so that its faces turn outwards, lit and picked as the other boxes'
		task = new RvTaskImportUniqueFile(Dialog_Import.operationFor(RvAppState.getCurrent(), Files.writeString(m_dir.resolve("box.obj"),
				"o box\nv 5 2 1\nv 6 2 1\nv 6 4 1\nv 5 4 1\nv 5 2 4\nv 6 2 4\nv 6 4 4\nv 5 4 4\nf 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\n").toFile(), group));
		task.doInBackground();
		box = last(task.getHighestLevelGroup(), RvGenericBoxItem.class);
		assertTrue(new Point3f(1, 2, 3).epsilonEquals((Tuple3f) box.getValue(BoxProperty.DIMENSIONS), 1e-5f), "dims " + box.getValue(BoxProperty.DIMENSIONS));
		assertTrue(real(new Point3d(box.getCenter())).epsilonEquals(new Point3d(5.5, 3, 2.5), 1e-5));
		assertEquals(1, box.getTransformationMatrix().determinant(), 1e-5);

		// the box 2 x 3 x 4 at (10, 20, 30) and the triangle (0, 0, 0) (1, 0, 0) (0, 1, 0) of a model
		Feature.ImportFormat_RVM.setAllowedExt(true);
		task = new RvTaskImportUniqueFile(Dialog_Import.operationFor(RvAppState.getCurrent(),
				Files.write(m_dir.resolve("plant.rvm"), io.rvm.RvLoaderRVMTest.binaryModel()).toFile(), group));
		task.doInBackground();
		box = last(task.getHighestLevelGroup(), RvGenericBoxItem.class);
		assertTrue(new Point3f(2, 3, 4).epsilonEquals((Tuple3f) box.getValue(BoxProperty.DIMENSIONS), 1e-5f), "dims " + box.getValue(BoxProperty.DIMENSIONS));
		assertTrue(real(new Point3d(box.getCenter())).epsilonEquals(new Point3d(10, 20, 30), 1e-5));
		bb = last(task.getHighestLevelGroup(), RvMeshItem.class).getBoundingBox();
		bbReal = new RvBoundingBox(real(bb.min()), real(bb.max()));
		assertTrue(bbReal.min().epsilonEquals(new Point3d(0, 0, 0), 1e-5), "min " + bbReal.min());
		assertTrue(bbReal.max().epsilonEquals(new Point3d(1, 1, 0), 1e-5), "max " + bbReal.max());
	}
}
