package view.gen;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import java.awt.Color;

import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3d;
import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;

class RvCanvas3DAppearanceTest {

	/**
	 * The shapes that an item gives the 3D view: an opaque item is drawn opaque (Java 3D draws a
	 * shape that has transparency attributes in its transparent pass, where it covers or is covered
	 * by whatever that pass draws after it), an override colour with transparency is drawn see-through,
	 * and a point stands out of the face that it lies on by the radius it is drawn at.
	 */
	@Test
	void anItemIsDrawnOpaqueUnlessItsColourIsSeeThroughAndAPointStandsOutOfItsFace() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(700, 0, 0);
		bb.add(704, 3, 2);
		RvGenericBoxItem box = new RvGenericBoxItem(project.getAppState(), project, bb);
		assertNull(transparency(shape(box)));

		box.setOverrideColor(new Color(200, 100, 0, 128), false, false);
		assertEquals(1 - 128 / 255.f, transparency(shape(box)).getTransparency(), 1e-6);

		RvPointItem point = new RvPointItem(project.getAppState(), project);
		point.setPosition_raw(new tuples.Points.Point3d(702, 1.5, 2), null, false);
		Shape3D pointShape = shape(point);
		assertNull(transparency(pointShape));
		BoundingBox bounds = new BoundingBox(pointShape.getBounds());
		Point3d upper = new Point3d();
		bounds.getUpper(upper);
		assertEquals(point.radiusWhenPointLike(), upper.z, 1e-3);
	}

	/** The first shape of the item's branch group, as the 3D view adds it. */
	private static Shape3D shape(RvDEItem item) {
		Node node = item.createAndFillShapeManager(null, item).itemBranchGroup;
		while (node instanceof Group group)
			node = group.getChild(0);
		return (Shape3D) node;
	}

	/** The transparency that the shape is drawn with, null for an opaque shape. */
	private static TransparencyAttributes transparency(Shape3D shape) {
		TransparencyAttributes ta = shape.getAppearance().getTransparencyAttributes();
		return ta == null || ta.getTransparencyMode() == TransparencyAttributes.NONE ? null : ta;
	}
}
