package object.obj3d.lines;

import static org.junit.jupiter.api.Assertions.*;

import app.de.RvDEElement.ElementProperty;
import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItem.ItemProperty;
import app.deitem.RvDEItemLegacyManager;
import app.project.HeadlessProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.MySurveyAppState;

import object.obj3d.lines.RvLineItem.LineProperty;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvGenericTubeItem.TubeProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import properties.IFieldDescriptor;
import properties.IProperty;
import properties.PM_RvLineItem;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvArrayPoint3f;
import util.picking.RvPickingItemElements;
import util.units.RvMeasurement;

class RvLineItemTest {

	private static RvProject s_project;

	@BeforeAll
	static void project() {
		s_project = new RvProject("lines", Paths.get("target", "lines"), false);
		RvProjectManager.initMainProject(s_project, null, null);
	}

	private static RvLineItem line(boolean bClosed, double... xyz) {
		RvLineItem line = new RvLineItem(null, s_project);
		List<Point3f> vertices = new ArrayList<>();
		for (int i = 0; i < xyz.length; i += 3)
			vertices.add(new Point3f((float) xyz[i], (float) xyz[i + 1], (float) xyz[i + 2]));
		line.setGeometry_DUM(vertices);
		line.setCloseLine_DUM(bClosed);
		line.doneCreating_DUM();
		return line;
	}

	private static double metres(RvLineItem line, LineProperty prop) {
		return ((RvMeasurement<?>) line.getValue(prop)).doubleValue();
	}

	private static List<Object> fields(RvLineItem line) {
		List<Object> props = new ArrayList<>();
		for (IFieldDescriptor field : new PM_RvLineItem().getBodyFields(line))
			props.add(field.getProperty());
		return props;
	}

	@Test
	void polylineShowsItsLengthAndAngleAndPolygonItsPerimeterAndArea() {
		RvLineItem polyline = line(false, 0, 0, 0, 3, 0, 0, 3, 4, 0);
		assertEquals(7, metres(polyline, LineProperty.LENGTH), 1e-6);
		assertEquals(Math.PI / 2, polyline.angle(), 1e-6);
		assertTrue(fields(polyline).containsAll(List.of(LineProperty.LENGTH, LineProperty.ANGLE)));
		assertFalse(fields(polyline).contains(LineProperty.AREA));

		// a 4 m square with a 1 m square hole
		RvLineItem polygon = line(true, 0, 0, 0, 4, 0, 0, 4, 4, 0, 0, 4, 0);
		RvArrayPoint3f hole = new RvArrayPoint3f();
		hole.addAll(List.of(new Point3f(1, 1, 0), new Point3f(2, 1, 0), new Point3f(2, 2, 0), new Point3f(1, 2, 0)));
		polygon.setGeometry_DUM(polygon.getCopyCalculatedVertices(false), List.of(hole));
		assertEquals(16, metres(polygon, LineProperty.PERIMETER), 1e-6);
		assertEquals(15, metres(polygon, LineProperty.AREA), 1e-6);
		assertTrue(fields(polygon).containsAll(List.of(LineProperty.PERIMETER, LineProperty.AREA)));
		assertFalse(fields(polygon).contains(LineProperty.LENGTH));
		assertFalse(polygon.setValue(LineProperty.AREA, metres(polygon, LineProperty.AREA), false), "a measurement is not set");
	}

	@Test
	void angleIsTakenAtTheSelectedVertexAndWrapsOnAClosedLine() {
		RvLineItem triangle = line(true, 0, 0, 0, 1, 0, 0, 0, 1, 0);
		triangle.setSelectedVertexIndex(0);
		assertEquals(Math.PI / 2, triangle.angle(), 1e-6);
		triangle.setSelectedVertexIndex(2);
		assertEquals(Math.PI / 4, triangle.angle(), 1e-6);
		RvLineItem open = line(false, 0, 0, 0, 1, 0, 0, 0, 1, 0);
		open.setSelectedVertexIndex(0);
		assertEquals(0, open.angle(), "an end of an open line has one edge");
	}

	@Test
	void creationToolsParametersCloseTheLineAndEndSegmentsAndRectangles() {
		RvLineItem segment = (RvLineItem) RvDEItemLegacyManager.createItem(RvLineItem.classId, "isSegment:1", null, s_project);
		assertFalse(click(segment, 0, 0, 0));
		assertTrue(click(segment, 2, 0, 0), "a segment is made with its second vertex");
		assertTrue(segment.isSegment());

		RvLineItem polygon = (RvLineItem) RvDEItemLegacyManager.createItem(RvLineItem.classId, "isSurface:1", null, s_project);
		assertTrue(polygon.isCloseLine());
		for (int i = 0; i < 4; i++)
			assertFalse(click(polygon, i, i * i, 0), "a polygon goes on until the user ends it");

		// a side from (0,0) to (2,0), the third click 3 m away from it and a little along it
		RvLineItem rectangle = (RvLineItem) RvDEItemLegacyManager.createItem(RvLineItem.classId, "isRectangle:1", null, s_project);
		click(rectangle, 0, 0, 0);
		click(rectangle, 2, 0, 0);
		assertTrue(click(rectangle, 2.5, 3, 0));
		assertTrue(rectangle.isRectangle());
		assertEquals(6, rectangle.area(), 1e-5);

		// the tube tool's radius, its length through the clicks; the view shows it from its second vertex on
		RvGenericTubeItem tube = (RvGenericTubeItem) RvDEItemLegacyManager.createItem(RvGenericTubeItem.classId, "radius:0.1", null, s_project);
		click(tube, 0, 0, 0);
		assertFalse(tube.isValid(), "one vertex makes no tube to draw");
		click(tube, 3, 0, 0);
		assertTrue(tube.isValid());
		assertFalse(click(tube, 3, 4, 0), "a tube goes on until the user ends it");
		assertEquals(0.2, ((RvMeasurement<?>) tube.getValue(TubeProperty.DIAMETER)).doubleValue(), 1e-6);
		assertEquals(7, ((RvMeasurement<?>) tube.getValue(TubeProperty.LENGTH)).doubleValue(), 1e-6);
		// a pick passing 5 cm from its axis, off the plane of its vertices, meets its surface (the view's pick tries its box first)
		Point3d hit = tube.getRayCastedSurfaceElement_raw(new Point3d(1.5, -5, 0.05), new Vector3d(0, 1, 0), Double.POSITIVE_INFINITY).getCoordsD();
		assertEquals(-Math.sqrt(0.01 - 0.0025), hit.y, 0.01);
	}

	@Test
	void panelIsToldTheCentreAndBoxOfALineAsItIsDrawnAndMoved() {
		RvLineItem line = (RvLineItem) RvDEItemLegacyManager.createItem(RvLineItem.classId, "", null, s_project);
		Map<IProperty, Object> announced = new HashMap<>();
		for (IProperty prop : List.of(ItemProperty.CENTER, ElementProperty.POS_MAX))
			line.observeProperty(prop, (o, e) -> announced.put(prop, line.getValue(prop)));
		click(line, 0, 0, 0);
		click(line, 4, 0, 0);
		click(line, 4, 2, 0);
		assertEquals(new Point3f(2, 1, 0), announced.get(ItemProperty.CENTER));
		Object maxDrawn = announced.get(ElementProperty.POS_MAX);
		assertEquals(line.getValue(ElementProperty.POS_MAX), maxDrawn);

		assertTrue(line.setValue(ItemProperty.CENTER, new Point3f(12, 1, 0), false));
		assertNotEquals(maxDrawn, announced.get(ElementProperty.POS_MAX));
		assertEquals(line.getValue(ElementProperty.POS_MAX), announced.get(ElementProperty.POS_MAX));
	}

	/**
	 * As the line tools used by hand: the mouse moves between the clicks, the vertex that follows it
	 * is placed by the next click, and Navigate or Escape end the creation with the mouse moved on;
	 * the line is stored with its clicked vertices only, and one ended at its first click, with no
	 * size yet, is deleted.
	 */
	@Test
	void aLineEndedEarlyIsStoredWithItsClickedVerticesAndOneWithNoSizeIsDeleted() throws Exception {
		RvDE de = HeadlessProject.get().getDE();
		MySurveyAppState as = (MySurveyAppState) RvAppState.getCurrent();
		de.connectToCurrentAppState();
		try {
			RvLineItem segment = startCreation(as, de, "isSegment:1");
			handMove(segment, true, 0, 0, 0);
			handMove(segment, false, 1, 0, 0);
			assertFalse(segment.isFullyCreated(), "a move of the mouse does not end a segment");
			handMove(segment, false, 1.5, 0, 0);
			handMove(segment, true, 2, 0, 0);
			assertTrue(segment.isFullyCreated());
			assertEquals(new Point3f(2, 0, 0), segment.getCopyVertex(1, false));
			as.terminateCreateMode(null);

			RvLineItem polyline = startCreation(as, de, "");
			handMove(polyline, true, 0, 0, 0);
			handMove(polyline, false, 1, 0, 0);
			handMove(polyline, true, 3, 0, 0);
			handMove(polyline, false, 3, 1, 0);
			handMove(polyline, true, 3, 4, 0);
			handMove(polyline, false, 5, 5, 0);
			handMove(polyline, false, 6, 6, 0);
			as.terminateCreateMode(null);
			assertEquals(List.of(new Point3f(0, 0, 0), new Point3f(3, 0, 0), new Point3f(3, 4, 0)), polyline.getCopyCalculatedVertices(false));
			assertEquals(polyline.getMyDescription(), de.getItemSpecificData((int) polyline.id()));

			RvLineItem oneClick = startCreation(as, de, "isSegment:1");
			handMove(oneClick, true, 0, 0, 0);
			handMove(oneClick, false, 1, 1, 0);
			as.terminateCreateMode(null);
			assertNull(oneClick.getGroup());
			assertNull(de.getItemSpecificData((int) oneClick.id()));
		} finally {
			RvProjectManager.initMainProject(s_project, null, null);
		}
	}

	/**
	 * As the 3D view edits a line: the vertex that the pick found under the press is selected, the drag
	 * hands the point under the mouse, and the release acknowledges the change; that vertex alone moves,
	 * and the project stores the new shape.
	 */
	@Test
	void aDragFromAPickedVertexMovesThatVertexAloneAndIsStored() throws Exception {
		RvDE de = HeadlessProject.get().getDE();
		de.connectToCurrentAppState();
		try {
			RvLineItem polyline = new RvLineItem(null, HeadlessProject.get());
			polyline.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(3, 0, 0), new Point3f(3, 4, 0)));
			de.processAddItem(polyline, de.getActiveGroup(true).getGroupStructureNode());
			RvPickingItemElements picked = new RvPickingItemElements();
			picked.setVertexIndex(1);
			polyline.setSelectedElements(picked);
			polyline.updateStructure(false, null, null, -1, -1, new Point3d(5, 1, 0), true, false);
			polyline.acknowledgeStructureModificationDone();
			assertEquals(List.of(new Point3f(0, 0, 0), new Point3f(5, 1, 0), new Point3f(3, 4, 0)), polyline.getCopyCalculatedVertices(false));
			assertEquals(polyline.getMyDescription(), de.getItemSpecificData((int) polyline.id()));
		} finally {
			RvProjectManager.initMainProject(s_project, null, null);
		}
	}

	/** the line tool with its parameters started, its item added as the first click adds it */
	private static RvLineItem startCreation(MySurveyAppState as, RvDE de, String params) {
		assertTrue(as.tryStartItemManualCreation(RvLineItem.classId, params));
		RvLineItem line = (RvLineItem) as.itemCreateModeClass();
		de.processAddItem(line, de.getActiveGroup(true).getGroupStructureNode());
		as.setItemCreateMode(line);
		return line;
	}

	/** a click, or a move of the mouse, over the given point in the creation mode, as the 3D view hands them on */
	private static void handMove(RvLineItem line, boolean bClicked, double x, double y, double z) {
		line.updateStructure(bClicked, null, null, -1, -1, new Point3d(x, y, z), true, !bClicked);
	}

	/** a click of the creation mode at the given point; @return whether the item is created */
	private static boolean click(RvLineItem line, double x, double y, double z) {
		return line.updateStructureAtGivenStage("CREATE_MODE_CREATE_VERTEX", null, null, null, 0, 0, new Point3d(x, y, z), true, null);
	}
}
