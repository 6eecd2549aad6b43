package util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RvTranslationTest {

	@Test
	void shippedBundleResolvesKeysAndMarksMissingOnes() {
		assertEquals("Activation failed", RvTranslation.getString("Licensing.ttc.error.tryActivation.title"));
		assertEquals("The license key KEY-1 could not be activated: refused", RvTranslation.getString("Licensing.ttc.error.tryActivation.body", "KEY-1", "refused"));
		assertEquals("Add a new pipe extra", RvTranslation.getString("ContextualMenuManager.addNew", "pipe", "extra"));
		assertTrue(RvTranslation.hasString("Licensing.ttc.error.tryActivation.title"));

		assertFalse(RvTranslation.hasString("No.such.key"));
		assertEquals("!No.such.key!", RvTranslation.getString("No.such.key"));
		assertEquals("!No.such.key! x", RvTranslation.getString("No.such.key", "x"));
		assertFalse(RvTranslation.hasString("No.such.key"), "a missed key stays missing");
	}
}
