/*
 * Checks that creating a project's CSV importer works and that the importer's LOG property reports
 * each new log text to its observers.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import app.project.AttributesImporterCSV;
import app.project.RvProject;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import properties.IProperty;
import properties.PropertyEvent;

import util.orga.RvMessageManager;

class RvInterfaceTest {

	@Test
	void logFieldOfTheDialogFollowsTheImporter() {
		// the importer of stations sends its first log before its properties are set
		assertNotNull(new RvProject("interface", Paths.get("target", "interface"), false).getOrCreateCSVImporter());

		// The importer is built with null as its first argument.
		AttributesImporterCSV importer = new AttributesImporterCSV(null, new RvMessageManager());
		// The LOG property is looked up by name, and orElseThrow fails the test if it is missing.
		IProperty log = importer.getAllPropertiesStream().filter(p -> p.name().equals("LOG")).findFirst().orElseThrow();
		List<Object> events = new ArrayList<>();
		importer.observeProperty(log, (o, e) -> events.add(((PropertyEvent) e)));
		importer.setLog("2 items received attributes");
		// One call to setLog produces exactly one event, and the property then holds the new text.
		assertEquals(1, events.size());
		assertEquals("2 items received attributes", importer.getValue(log));
	}
}
