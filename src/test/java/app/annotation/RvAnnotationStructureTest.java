/*
 * Checks how RvAnnotationStructure builds its category tree from a folder on disk. Each test first
 * sets the application paths from RvAnnotationStructure's class, then builds a structure over a
 * fresh MySurveyAppState and loads an ANNOTATIONS folder under a JUnit temporary directory. One
 * test loads a folder that was never created and still expects the default node. The other writes
 * small PNG images into nested folders and expects the nested folder's node under its parent's
 * node.
 */
package app.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import main.MySurveyAppState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.config.RvConfiguration;

class RvAnnotationStructureTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, so no folder carries over between
	 * the two.
	 */
	@TempDir
	Path m_dir;

	/** Without an annotation folder, the default "annotation" category draws with the bundled icon. */
	@Test
	void theDefaultAnnotationHasTheBundledIconAsTexture() {
		RvConfiguration.getcurrent().initialize_ApplicationPaths(RvAnnotationStructure.class);
		RvAnnotationStructure structure = new RvAnnotationStructure(new MySurveyAppState());
		// Nothing is written under m_dir in this test, so the load runs with no annotation folder
		// on disk.
		structure.load_fromFolder(m_dir.resolve("ANNOTATIONS"));

		RvAnnotationStructureNode node = structure.root().getChildById("annotation.png");
		assertNotNull(node.icon());
		assertNotNull(node.texture());
	}

	/** An image named like its folder, two levels down, stands for that folder under its parent folder's node. */
	@Test
	void aNestedFolderNamedByItsImageHangsUnderItsParentFolder() throws Exception {
		RvConfiguration.getcurrent().initialize_ApplicationPaths(RvAnnotationStructure.class);
		Path dir = Files.createDirectories(m_dir.resolve("ANNOTATIONS").resolve("pipes").resolve("valves"));
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", m_dir.resolve("ANNOTATIONS").resolve("marker.png").toFile());
		ImageIO.write(image, "png", dir.getParent().resolve("pipes.png").toFile());
		ImageIO.write(image, "png", dir.resolve("valves.png").toFile());
		RvAnnotationStructure structure = new RvAnnotationStructure(new MySurveyAppState());
		structure.load_fromFolder(m_dir.resolve("ANNOTATIONS"));

		RvAnnotationStructureNode pipes = structure.root().getChildById("pipes");
		// The nested node's id is the two folder names joined by the platform separator, while its
		// parent's id is the bare folder name.
		assertNotNull(pipes.getChildById("pipes" + File.separator + "valves"));
	}
}
