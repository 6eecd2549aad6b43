/*
 * Writes a tag element placed on a UHD station to a byte stream with writeBinary, then reads it
 * back with readBinary, which finds the station through the site structure it is given.
 */
package tag.object;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.project.HeadlessProject;
import app.site.RvSiteStructure;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import notifications.NullNotification;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pov.RvLocator;
import pov.RvLocatorHelper;

import tuples.Points.Point2i;

/**
 * A tag element on a UHD station of a CSV, written with its item and read back as a reopened
 * project reads it.
 */
class RvTagElementTest {

	@Test
	void aTagOnAStationOfAUHDCsvFindsItsStationWhenReadBack(@TempDir Path dir) throws Exception {
		RvSiteStructure ss = HeadlessProject.get().getRelatedSiteStructure();
		assertTrue(ss.load());
		// the station colours that the program's config.xml gives
		RvAppState.getCurrent().configurationManager().setConfigurationItem("STATION ITEM TOP VIEW FILL COLOR", Color.RED);
		RvAppState.getCurrent().configurationManager().setConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR", Color.BLACK);
		ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("pano7.jpg").toFile());
		RvLocator loc = RvLocatorHelper.lineToUHDLocator(dir, "pano7.jpg;U7;2.0;2.0;1.5;75;L7").locator;
		// as LocatorImporterCSV adds the stations of its CSV
		ss.addLocatorNew(loc, ss.getOrCreateLevelNode("L7"), false, NullNotification.NULL);
		// The structure is compiled after the station is added and before the element is read back
		// and looks its station up.
		ss.compile(true);

		RvTagElement elem = new RvTagElement();
		elem.set(List.of(new Point2i(1000, 500), new Point2i(1020, 500), new Point2i(1020, 520), new Point2i(1000, 520)), 2048, loc);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The same two version strings are passed to the write and to the read.
		elem.writeBinary(new DataOutputStream(bytes), "V1.0", "v1.0");
		RvTagElement read = new RvTagElement();
		read.readBinary(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "V1.0", "v1.0", ss);
		// The element read back holds the very locator object that was added.
		assertSame(loc, read.getLocatorUHD());
		// An id that no station carries, U9, gives no locator.
		assertNull(ss.getLocatorUHD("U9", "P"));
	}
}
