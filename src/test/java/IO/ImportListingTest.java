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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTaskImportUniqueFile;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.orga.Feature;
import util.orga.RvMessageManager;

/**
 * A list of coordinates, a list of boxes and an OBJ file hold the user's (real) coordinates, which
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
	}
}
