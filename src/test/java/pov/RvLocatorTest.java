/*
 * Reads a scan station from a .loc file written into the temporary folder and checks what
 * RvLocator derives from it. The tests cover its resource pack and axes, a writable pack for
 * tools, its creation date in the panel, a UHD station converted from a CSV line, and one station
 * found under two paths. They also cover the failure on an image that cannot be decoded. Most
 * tests start from readStation, which writes the file and its IMG folder before constructing the
 * locator.
 */
package pov;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.de.RvDEBase;
import app.site.RvTransformations;
import converter.pano.PanoConverter;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import tasks.RvTask;
import tuples.Vectors.Vector3d;
import util.images.ImageFileExt;

class RvLocatorTest {

	@TempDir
	Path m_dir;

	/** a station turned 30 degrees about Z, as the PTX converter writes it */
	private RvLocator readStation() throws Exception {
		// The station file sits in a folder named after the station, and the IMG folder it names
		// as its image directory is created beside it.
		Path loc = m_dir.resolve("S02").resolve("S02.loc");
		Files.createDirectories(loc.getParent().resolve("IMG"));
		Files.writeString(loc, String.join("\n", "VERSIONDATE:: 13.07.2015", "ID:: 2", "LOCATOR TYPE:: SCAN", "NAME:: S02",
				"IMAGE DIRECTORY:: IMG", "IMAGE PREFIX:: S02", "SUFFIX GREY:: _G", "SUFFIX COLOR:: _C", "SUFFIX MASK:: _MSK",
				"SUFFIX DEZOOM::  Z", "SCANNER POSITION:: -2.0 1.0 1.5", "SCANNER AXIS X:: 0.8660254037844387 0.5 0.0",
				"SCANNER AXIS Y:: -0.5 0.8660254037844387 0.0", "SCANNER AXIS Z:: 0.0 0.0 1.0", "ORIGINAL WIDTH:: 360",
				"ORIGINAL HEIGHT:: 150", "WIDTH:: 360", "HEIGHT:: 180", "PIXEL TYPE:: 1", "INFILETYPE:: PTX", ""));
		return new RvLocator(loc, null, true);
	}

	@Test
	void stationReadFromItsFileHoldsItsPackAndItsAxes() throws Exception {
		RvLocator loc = readStation();
		assertNotNull(loc.getPack());
		// Mapped back to real coordinates, the locator's X axis is the file's X, its Z axis the
		// file's Y, and its Y axis the file's Z, so its own system swaps the last two axes.
		assertTrue(RvTransformations.getMotorToReal(loc.axisX()).epsilonEquals(new Vector3d(0.8660254037844387, 0.5, 0), 1e-9));
		assertTrue(RvTransformations.getMotorToReal(loc.axisZ()).epsilonEquals(new Vector3d(-0.5, 0.8660254037844387, 0), 1e-9));
		assertTrue(RvTransformations.getMotorToReal(loc.axisY()).epsilonEquals(new Vector3d(0, 0, 1), 1e-9));
		// Activation in the panel with a null second argument is expected to run without an
		// exception.
		loc.setIsActiveInPanel(true, null);
	}

	@Test
	void toolsWriteThroughAWritablePack() throws Exception {
		RvLocator loc = readStation();
		// A station read from its file starts with a read-only pack; ensureCanWriteResources
		// reports true once writing is possible.
		assertTrue(loc.getPack().isReadOnly());
		assertTrue(loc.ensureCanWriteResources());
		// The pack is fetched again after ensureCanWriteResources, and this one must be writable.
		RvPanoResourcePack pack = loc.getPack();
		assertFalse(pack.isReadOnly());
		pack.saveImage(LocImageType.Z_RES_COLOR, new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), ImageFileExt.JPG);
		assertTrue(Files.exists(pack.generateImagePath(LocImageType.Z_RES_COLOR, ImageFileExt.JPG)));

		// Depth and normal buffers go to the same folder under different file names.
		Path depth = pack.getDepthBufferPath(null, RvLocator.ImageFormat.DEPTH, util.picking.CanvasDimensions.ORIG);
		Path normal = pack.getDepthBufferPath(null, RvLocator.ImageFormat.NORMAL, util.picking.CanvasDimensions.ORIG);
		assertEquals(depth.getParent(), normal.getParent());
		assertNotEquals(depth, normal);
	}

	@Test
	void stationAnswersItsCreationDateInItsPanel() throws Exception {
		RvLocator loc = readStation();
		// The expected text uses the default time zone with the dd.MM.yyyy HH:mm:ss pattern, the
		// format the panel is expected to show.
		loc.setDateCreation(new java.util.Date(1797294609331L));
		assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date(1797294609331L)),
				loc.getValue(RvDEBase.BaseProperty.DATE_CREATED));
	}

	@Test
	void uhdStationOfACsvConvertedInItsLocatorOpensFromItsFile() throws Exception {
		javax.imageio.ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "jpg", m_dir.resolve("pano1.jpg").toFile());
		// The CSV line names the image file and the station U1; lineToUHDLocator builds the
		// locator from it.
		RvLocator loc = RvLocatorHelper.lineToUHDLocator(m_dir, "pano1.jpg;U1;2.0;2.0;1.5;75;L0").locator;
		loc.setPathLocFile(m_dir.resolve("U1").resolve("U1.loc"), false);
		// A non-null result from the converter means the panorama was converted and the station
		// written.
		assertNotNull(PanoConverter.convertPANORAMICImage(loc, new RvTask()));

		// Reading the file anew checks what was written to disk, not the locator still in memory.
		RvLocator read = new RvLocator(loc.getPathLocFile(), null, true);
		assertTrue(read.hasImage());
		assertEquals(2048, read.originalImageWidth());
		PanoLocParams params = read.getParams();
		assertEquals("U1", params.getImageSlicePrefix());
		assertEquals(loc.getParams().getNumCols(), params.getNumCols());
		assertEquals(-1.25, params.getLimitLattitude());
	}

	@Test
	void theSameStationFoundUnderTwoPathsIsOneKey() throws Exception {
		RvLocator loc = readStation();
		Path copy = Files.createDirectories(m_dir.resolve("copy")).resolve("S02.loc");
		Files.copy(loc.getPathLocFile(), copy);
		// HashSet lookup relies on equals and hashCode agreeing for the copy, so the same station
		// under two paths counts as one key.
		assertTrue(new java.util.HashSet<>(java.util.List.of(loc)).contains(new RvLocator(copy, null, true)));
	}

	@Test
	void aStationImageThatCannotBeDecodedFailsToLoad() throws Exception {
		RvLocator loc = readStation();
		Files.writeString(m_dir.resolve("S02/IMG/S02_C Z.jpg"), "not an image");
		// Text saved under the colour image's name cannot be decoded, and loadNow must throw
		// IOException instead of returning an empty image.
		assertThrows(java.io.IOException.class, () -> loc.getPack().getResource(LocImageType.Z_RES_COLOR).loadNow());
	}
}
