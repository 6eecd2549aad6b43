/*
 * Builds UHD stations from semicolon-separated station lines on a loaded site structure and passes
 * tag elements seen on them to RvRFItem's 3D projection. The first test locates one tag from two
 * stations, then reads its quality, tag count and radius through the item's properties. The second
 * adds a tag built from the click template to the DE, then locates it. The third converts a
 * station's panorama and checks the survey name kept on its locator. Each test first writes a
 * black panorama into its temporary folder, because the station line names that file.
 */
package tag.object;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItemLegacyManager;
import app.project.HeadlessProject;
import app.site.RvEditableSiteStructurePov;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import converter.pano.PanoConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import notifications.NullNotification;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pov.RvLocator;
import pov.RvLocatorHelper;

import properties.IProperty;

import tasks.RvTask;

import tuples.Points.Point2i;
import tuples.Points.Point3d;

/**
 * A tag seen from two UHD stations is located as the tag import locates it, and its panel reads
 * its values; a tag made by a click is located where the station views draw it from.
 */
class RvRFItemTest {

	/** the loaded site structure, and the stations' colours that config.xml gives the program */
	@BeforeEach
	void siteStructure() throws Exception {
		// Runs before each test: the load has to succeed, since every test adds stations to this
		// structure right after.
		assertTrue(HeadlessProject.get().getRelatedSiteStructure().load());
		RvAppState.getCurrent().configurationManager().setConfigurationItem("STATION ITEM TOP VIEW FILL COLOR", Color.RED);
		RvAppState.getCurrent().configurationManager().setConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR", Color.BLACK);
	}

	@Test
	void aTagSeenAtOnePointFromTwoStationsIsHighAndItsPanelReadsItsValues(@TempDir Path dir) throws Exception {
		RvSiteStructure ss = HeadlessProject.get().getRelatedSiteStructure();
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("pano.jpg").toFile());
		RvRFItem item = new RvRFItem(RvAppState.getCurrent(), HeadlessProject.get());
		List<float[]> rays = new ArrayList<>();
		List<Point3d> points = new ArrayList<>();
		List<RvLocator> locators = new ArrayList<>();
		// The two lines differ only in station id and in their first number, 2.0 and 4.0, and both
		// stations go to level node L5.
		for (String line : List.of("pano.jpg;U5;2.0;2.0;1.5;75;L5", "pano.jpg;U6;4.0;2.0;1.5;75;L5")) {
			RvLocator loc = RvLocatorHelper.lineToUHDLocator(dir, line).locator;
			ss.addLocatorNew(loc, ss.getOrCreateLevelNode("L5"), false, NullNotification.NULL);
			RvTagElement elem = new RvTagElement();
			// The element is a 20 by 20 pixel square with corners (1000, 500) and (1020, 520),
			// given with the 2048-pixel width of the panorama written above.
			elem.set(List.of(new Point2i(1000, 500), new Point2i(1020, 500), new Point2i(1020, 520), new Point2i(1000, 520)), 2048, loc);
			item.addTagElement_DUM(elem);
			// Each ray takes its first value from its station's x, so the two rays differ only
			// there.
			rays.add(new float[] {(float) loc.position().x, 2f, 1.5f, 1f, 0f, 0f});
			locators.add(loc);
		}
		// the two sightings meet the wall 2 cm apart
		points.add(new Point3d(6.0, 2.5, 1.5));
		points.add(new Point3d(6.0, 2.52, 1.5));
		// Rays, wall points and locators are built in the same order in the loop, one entry per
		// sighting, and the same locator list goes in for both locator arguments.
		item.calculerProjection_RFItem_en3D(rays, points, locators, locators);

		// The LOC_QUALITY property reads back the translated name of the quality, not the enum
		// value itself.
		assertEquals(RvRFItem.Quality.LOC_QUALITY_HIGH, item.getLocalisationQuality());
		assertEquals(RvRFItem.Quality.LOC_QUALITY_HIGH.getTranslatedName(), item.getValue(RvRFItem.RFProperty.LOC_QUALITY));
		assertEquals(2, item.getValue(RvRFItem.RFProperty.NUM_TAGS));
		// NUM_TAGS counts the two elements added in the loop; the radius reads back as 0.1f and,
		// below, cannot be edited.
		assertEquals(0.1f, item.getValue(RvRFItem.RFProperty.RADIUS));
		assertEquals(IProperty.EditableState.READ_ONLY, item.isPropertyEditable(RvRFItem.RFProperty.RADIUS, null));
	}

	@Test
	void aTagMadeByAClickIsValidOnceLocatedAndInTheModelOctreeTheViewsDrawFrom(@TempDir Path dir) throws Exception {
		RvSiteStructure ss = HeadlessProject.get().getRelatedSiteStructure();
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("pano.jpg").toFile());
		// Station U8 on level L8 gets the same 20 by 20 pixel element as in the first test.
		RvLocator loc = RvLocatorHelper.lineToUHDLocator(dir, "pano.jpg;U8;2.0;2.0;1.5;75;L8").locator;
		ss.addLocatorNew(loc, ss.getOrCreateLevelNode("L8"), false, NullNotification.NULL);
		// the template of the "Rf" button (LAUNCH.txt), added to the DE before its click locates it
		RvRFItem item = (RvRFItem) RvDEItemLegacyManager.createItem(RvRFItem.classId, "geometry:3408,radius:0.15,center:0 0 0",
				RvAppState.getCurrent(), HeadlessProject.get());
		HeadlessProject.get().getDE().processAddItem(item, null, null, false, -1, null);
		RvTagElement elem = new RvTagElement();
		elem.set(List.of(new Point2i(1000, 500), new Point2i(1020, 500), new Point2i(1020, 520), new Point2i(1000, 520)), 2048, loc);
		item.addTagElement_DUM(elem);
		// A single sighting from one station: one ray, whose first three values match the numbers
		// of the station line, and one wall point at x 6.0.
		item.calculerProjection_RFItem_en3D(List.<float[]>of(new float[] {2f, 2f, 1.5f, 1f, 0f, 0f}), List.of(new Point3d(6.0, 2.0, 1.5)),
				List.of(loc), List.of(loc));

		// After this one projection the item has to be valid and present in at least one model
		// octree node.
		assertTrue(item.isValid());
		assertFalse(item.getModelOctreeNodes().isEmpty());
	}

	@Test
	void aConvertedCsvStationKeepsTheSurveyNameTheTagImportLooksItUpBy(@TempDir Path dir) throws Exception {
		RvSiteStructure ss = HeadlessProject.get().getRelatedSiteStructure();
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("roompano.jpg").toFile());
		RvLocator loc = RvLocatorHelper.lineToUHDLocator(dir, "roompano.jpg;U7;2.0;2.0;1.5;75;L7").locator;
		RvSiteStructurePov sspov = ss.addLocatorNew(loc, ss.getOrCreateLevelNode("L7"), false, NullNotification.NULL);
		// The converter is given the editable form of the station's POV node.
		RvEditableSiteStructurePov editable = (RvEditableSiteStructurePov) RvSiteStructureNode.createNodePOV(sspov, true);
		assertTrue(PanoConverter.convertPANORAMICImage(editable, new RvTask()));

		// The survey name is the image name without its extension: "roompano.jpg" gives
		// "roompano".
		assertEquals("roompano", editable.locator().getSurveyNameWithoutSpecialCharacters());
	}
}
