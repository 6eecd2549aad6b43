package app.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import main.MySurveyAppState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.config.RvConfiguration;

class RvAnnotationStructureTest {

	@TempDir
	Path m_dir;

	/** Without an annotation folder, the default "annotation" category draws with the bundled icon. */
	@Test
	void theDefaultAnnotationHasTheBundledIconAsTexture() {
		RvConfiguration.getcurrent().initialize_ApplicationPaths(RvAnnotationStructure.class);
		RvAnnotationStructure structure = new RvAnnotationStructure(new MySurveyAppState());
		structure.load_fromFolder(m_dir.resolve("ANNOTATIONS"));

		RvAnnotationStructureNode node = structure.root().getChildById("annotation.png");
		assertNotNull(node.icon());
		assertNotNull(node.texture());
	}
}
