/*
 * Checks lookups in the bundle shipped with RvTranslation: parameters fill known keys, and missing
 * keys are marked and stay missing. A second test checks that the EMPTY field is set even when
 * class loading starts from RvNonTranslation.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class RvTranslationTest {

	@Test
	void shippedBundleResolvesKeysAndMarksMissingOnes() {
		assertEquals("Activation failed", RvTranslation.getString("Licensing.ttc.error.tryActivation.title"));
		// The two arguments take the places of the text's parameters.
		assertEquals("The license key KEY-1 could not be activated: refused", RvTranslation.getString("Licensing.ttc.error.tryActivation.body", "KEY-1", "refused"));
		assertEquals("Add a new pipe extra", RvTranslation.getString("ContextualMenuManager.addNew", "pipe", "extra"));
		assertTrue(RvTranslation.hasString("Licensing.ttc.error.tryActivation.title"));

		assertFalse(RvTranslation.hasString("No.such.key"));
		// A missing key comes back wrapped in '!', and any arguments follow it after a space.
		assertEquals("!No.such.key!", RvTranslation.getString("No.such.key"));
		assertEquals("!No.such.key! x", RvTranslation.getString("No.such.key", "x"));
		assertFalse(RvTranslation.hasString("No.such.key"), "a missed key stays missing");
	}

	@Test
	void emptyIsSetWhenTheNonTranslationIsLoadedFirst() throws Exception {
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		// A fresh loader whose parent is the platform loader loads and initialises the classes
		// anew. This lets the test choose which class is initialised first.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Class.forName("util.RvNonTranslation", true, loader);
			assertNotNull(loader.loadClass("util.RvTranslation").getField("EMPTY").get(null));
		}
	}
}
