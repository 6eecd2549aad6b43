/*
 * Sets mouse, height and unit values through RvConfiguration's static setters and writes the user
 * config file. It then changes every value and parses the file back, checking that the written
 * values return. A second test checks that resolving a value built on an empty PROJECT_NAME gives
 * back its token within five seconds.
 */
package util.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;

import util.gen.RvUtilParsing;
import util.orga.RvConfigurationManager;
import util.units.Measurable;
import util.units.UnitOfLength;

class RvConfigurationTest {

	@TempDir
	Path m_dir;

	@Test
	void navigationAndUnitsWrittenAreReadAtTheNextStart() throws Exception {
		// the point-cloud lines of the file go to the application state
		new MySurveyAppState();
		RvConfiguration config = new RvConfiguration();
		RvConfiguration.set_MOUSEROTATIONMODE(RvConfiguration.MouseRotationType.SMOOTH);
		// A negative speed is kept, so the read-back checks that the sign survives the file.
		RvConfiguration.set_MOUSEROTATIONSPEED(-17);
		RvConfiguration.set_MOUSEROTATIONSPEEDIN3D(9);
		RvConfiguration.set_MOUSEZOOMSPEED(0);
		RvConfiguration.set_MOUSEZOOMCONTROLINVERTIN3D(true);
		RvConfiguration.setHeightHuman(1.6f);
		Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.FOOT, false);
		File file = m_dir.resolve("MySurvey.conf").toFile();
		// writeConfigFile returns true once the file is written.
		assertTrue(config.createUserConfigWriter().writeConfigFile(file));
		// a speed of 0 is not written, so the next start keeps its default
		assertFalse(Files.readString(file.toPath()).contains("MOUSE_ZOOM_SPEED::"));

		// Each value is changed from what was written, so each assert after the parse shows that
		// the file restored it.
		RvConfiguration.set_MOUSEROTATIONMODE(RvConfiguration.MouseRotationType.MANUAL);
		RvConfiguration.set_MOUSEROTATIONSPEED(5);
		RvConfiguration.set_MOUSEROTATIONSPEEDIN3D(-5);
		RvConfiguration.set_MOUSEZOOMSPEED(5);
		RvConfiguration.set_MOUSEZOOMCONTROLINVERTIN3D(false);
		RvConfiguration.setHeightHuman(1.75f);
		Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.METRE, false);
		RvUtilParsing.parseConfigFile(config.createUserConfigParser(), file);

		assertEquals(RvConfiguration.MouseRotationType.SMOOTH, RvConfiguration.get_MOUSEROTATIONMODE());
		assertEquals(-17, RvConfiguration.get_MOUSEROTATIONSPEED());
		assertEquals(9, RvConfiguration.get_MOUSEROTATIONSPEEDIN3D());
		// No MOUSE_ZOOM_SPEED line was written, so the parse leaves the 5 set just before it.
		assertEquals(5, RvConfiguration.get_MOUSEZOOMSPEED());
		assertTrue(RvConfiguration.get_MOUSEZOOMCONTROLINVERTIN3D());
		assertEquals(1.6f, RvConfiguration.getHeightHuman());
		assertEquals(UnitOfLength.FOOT, Measurable.LENGTH_GENERIC.getCurrent());
		// The unit is shared state, so it is set back to metre for later tests.
		Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.METRE, false);
	}

	@Test
	void aValueReferringToAnEmptyProjectNameKeepsItsToken() {
		RvConfigurationManager cm = new RvConfigurationManager();
		cm.setConfigurationItem("PROJECT_NAME", "");
		cm.setConfigurationItem("EXPORT_NAME", "<PROJECT_NAME>_export");
		// The timeout makes the test fail, rather than hang, if resolving the token does not end.
		assertEquals("<PROJECT_NAME>_export", assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> RvConfiguration.solveStringValueWithProjectVariables(cm, false, null, "<EXPORT_NAME>")));
	}
}
