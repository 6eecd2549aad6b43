package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem.ItemProperty;
import app.deitem.WriteBinaryParameters;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import object.obj3d.points.RvAnnotation3DItem;

import org.junit.jupiter.api.Test;

import properties.IProperty;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.RvSystemDef;
import util.gen.RvBoundingBox;

class RvGenericBoxItemTest {

	/**
	 * As a new centre typed in the panel of a box: its Maximum and Minimum point rows are told the
	 * corners of the moved box at once.
	 */
	@Test
	void panelIsToldTheMovedBoxWhenItsCentreIsTyped() throws Exception {
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(3, 0, 0);
		bb.add(3.6f, 1, 2);
		RvGenericBoxItem box = new RvGenericBoxItem(null, HeadlessProject.get(), bb);
		Map<IProperty, Object> announced = new HashMap<>();
		Map<IProperty, Point3d> moved = new HashMap<>();
		for (IProperty prop : List.of(ElementProperty.POS_MAX, ElementProperty.POS_MIN)) {
			box.observeProperty(prop, (o, e) -> announced.put(prop, box.getValue(prop)));
			moved.put(prop, new Point3d((Point3d) box.getValue(prop)));
			moved.get(prop).x += 0.1;
		}

		assertTrue(box.setValue(ItemProperty.CENTER, new Point3f(3.4f, 0.5f, 1), false));
		for (IProperty prop : moved.keySet())
			assertEquals(0, moved.get(prop).distance((Point3d) announced.get(prop)), 1e-5, prop.toString());
	}

	/**
	 * An edge of a box of scale 2 dragged by 1 along its first axis (0.5 in its own units): the box
	 * grows by 1 and its corner opposite the edge stays where it was.
	 */
	@Test
	void cornerOppositeTheDraggedEdgeOfAScaledBoxStays() throws Exception {
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(0, 0, 0);
		bb.add(1, 1, 1);
		RvGenericBoxItem box = new RvGenericBoxItem(null, HeadlessProject.get(), bb);
		Mat4f mtx = box.getTransformationMatrix();
		mtx.setScale(2);
		box.setTransformationMatrix_DUM(mtx);
		Point3f corner = RvGenericBoxItem.getLocalBoxCorner(0, box.getDimensionU(true), box.getDimensionV(true), box.getHeight(true));
		mtx.transform(corner);
		Point3f edge = RvGenericBoxItem.getLocalBoxCorner(2, box.getDimensionU(true), box.getDimensionV(true), box.getHeight(true));
		mtx.transform(edge);

		Vector3f move = new Vector3f(0.5f, 0, 0);
		mtx.transform(move);
		box.applyModification(edge, move, mtx, box.getDimensionU(false), box.getDimensionV(false), box.getHeight(false), 0);

		Point3f cornerAfter = RvGenericBoxItem.getLocalBoxCorner(0, box.getDimensionU(true), box.getDimensionV(true), box.getHeight(true));
		box.getTransformationMatrix().transform(cornerAfter);
		assertEquals(3, box.getDimensionU(false), 1e-5);
		assertEquals(0, corner.distance(cornerAfter), 1e-5);
	}

	/**
	 * A disk that fills up while the own data of a box, a dish, an annotation or a segmentation, or
	 * a group's record, is written: the write fails instead of going on after a cut record.
	 */
	@Test
	void aWriteErrorInARecordFailsTheWrite() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(1, 1, 1)), project);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		RvAnnotation3DItem note = new RvAnnotation3DItem(RvAppState.getCurrent(), project);
		note.setPosition_raw(new Point3d(1, 2, 3), null, false);
		RvSegmentationItem segmentation = RvClippingItem.createFromAndAddToDE(box, RvSegmentationItem.class);

		assertCutWriteFails(out -> box.writeBinary(params(out)), 1);
		assertCutWriteFails(out -> new RvDishItem(RvAppState.getCurrent(), project).writeBinary(params(out)), 1);
		// an annotation ends with its coordinates, whose own writer keeps its errors: the disk fills
		// up in the station's name before them
		assertCutWriteFails(out -> note.writeBinary(params(out)), 13);
		assertCutWriteFails(out -> segmentation.writeBinary(params(out)), 1);
		assertCutWriteFails(out -> box.getGroup().writeBinary(params(out)), 1);
	}

	private static WriteBinaryParameters params(DataOutputStream out) {
		return new WriteBinaryParameters().setDataOut(out).setVersionId(RvSystemDef.get_Version_File_MSB()).setFormat("complete");
	}

	/** write fails on a stream that takes all but the last bytesLeft bytes of what it writes */
	private static void assertCutWriteFails(Consumer<DataOutputStream> write, int bytesLeft) {
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		write.accept(new DataOutputStream(whole));
		int room = whole.size() - bytesLeft;
		DataOutputStream full = new DataOutputStream(new OutputStream() {
			private int m_written;

			@Override
			public void write(int b) throws IOException {
				if (++m_written > room)
					throw new IOException("No space left on device");
			}
		});
		assertThrows(RuntimeException.class, () -> write.accept(full));
	}
}
