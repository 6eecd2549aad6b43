package preferences;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PerformanceRepresentationTest {

	/**
	 * The image quality LOW chosen in the performance panel is read back as LOW from the settings
	 * that it applied, so the panel reopens on it and saves it as it was.
	 */
	@Test
	void anAppliedLowImageQualityIsReadBackAsLow() {
		new PerformanceRepresentation(QualityDB.MEDIUM, Quality.LOW, false, 4, 4).apply(false);
		assertEquals(Quality.LOW, PerformanceRepresentation.getCurrentClone().imgQuality());
	}
}
