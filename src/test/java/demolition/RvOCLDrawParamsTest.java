/*
 * Round-trips DEMO_PATCH draw parameters through their one-line text form and through the copy
 * constructor. Both pattern colours must come back equal, and Color equality includes alpha.
 */
package demolition;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class RvOCLDrawParamsTest {

	@Test
	void savedPatternColoursAreReadBackWithTheirTransparency() {
		RvOCLDrawParams saved = new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH);
		StringWriter line = new StringWriter();
		saved.serialize(new PrintWriter(line, true));

		// trim removes any line separator the writer added, so the parsing constructor gets the
		// bare line.
		RvOCLDrawParams read = new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH, line.toString().trim());
		assertEquals(saved.getColor1(), read.getColor1());
		assertEquals(saved.getColor2(), read.getColor2());
		assertEquals(saved.getColor2(), new RvOCLDrawParams(saved).getColor2());
	}
}
