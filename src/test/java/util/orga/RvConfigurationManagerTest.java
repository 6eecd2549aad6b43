/*
 * Checks that RvConfigurationManager reads typed items from shipped XML and keeps its items when a
 * file is malformed or null. It also checks that RvMetadataSet's serialize/fromString, write/read
 * and XML forms keep keys, values with backslashes or newlines, and insertion order.
 */
package util.orga;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import tuples.Col3f;

class RvConfigurationManagerTest {

	@TempDir
	Path m_dir;

	@Test
	void shippedConfigurationFilesAreReadWithTheirTypes() {
		RvConfigurationManager dac = new RvConfigurationManager();
		dac.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_DAC.xml"));
		// Items keep the type the file declares: an Integer, a Double and a Boolean here.
		assertEquals(3, dac.getConfigurationItem("nbMaxAttachedLocatorsAllowed"));
		assertEquals(5.0, dac.getDouble("shortDist", -1));
		assertFalse(dac.getBoolean("bHighQuality", true));

		RvConfigurationManager main = new RvConfigurationManager();
		main.readXML(getClass().getResource("/PROGRAMDATA/config.xml"));
		// A colour item reads as a Col3f, and the CLASH table structure as a String array of three
		// entries.
		assertEquals(new Col3f(1, 0.5f, 0), main.getConfigurationItem("CURSOR3D COLOR RAY"));
		RvConfigurationManager clash = new RvConfigurationManager();
		clash.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_CLASH.xml"));
		assertEquals(3, ((String[]) clash.getConfigurationItem("browserTableStructure_CLASH")).length);
	}

	@Test
	void unreadableFileLeavesTheItemsAsTheyWere() throws Exception {
		RvConfigurationManager mgr = new RvConfigurationManager();
		// Three items come from key:value pairs separated by a comma or a semicolon, with the keys
		// kept in order.
		mgr.setConfigurationItems("field:name, header:Name; width:12");
		Path broken = m_dir.resolve("broken.xml");
		Files.writeString(broken, "<config><item key=\"a\" type=\"Integer\">1</item>");
		// A file cut off before its closing tag, and a null URL, must both leave the three items
		// untouched.
		mgr.readXML(broken.toUri().toURL());
		mgr.readXML(null);
		assertEquals(3, mgr.nbConfigurationItems());
		assertEquals(12, mgr.getInt("width", 0));
		// header holds Name, which is not a number, so getInt returns the default 7.
		assertEquals(7, mgr.getInt("header", 7));
		assertEquals("field", mgr.configurationItemKey(0));
		assertEquals("name", mgr.getString("field"));
	}

	@Test
	void metadataTextFormsKeepKeysValuesAndOrder() throws Exception {
		RvMetadataSet set = new RvMetadataSet();
		set.addMetadata("NAME", "pump\\P-12");
		set.addMetadata("NOTE", "line one\nline two");
		set.addMetadata("DIAMETER", 0.25);

		RvMetadataSet copy = new RvMetadataSet();
		// serialize and fromString must keep the backslash, the newline inside NOTE, and the key
		// order.
		copy.fromString(set.serialize());
		assertEquals("line one\nline two", copy.getStringMetadata("NOTE"));
		assertEquals("pump\\P-12", copy.getStringMetadata("NAME"));
		assertArrayEquals(new Object[] { "NAME", "NOTE", "DIAMETER" }, copy.getKeys());

		StringWriter locator = new StringWriter();
		// write and read, then writeXML and readXML, must each give the same content as the
		// serialized copy.
		set.write(new PrintWriter(locator, true));
		RvMetadataSet read = new RvMetadataSet();
		read.read(new BufferedReader(new StringReader(locator.toString())));
		assertEquals(copy.serialize(), read.serialize());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		RvMetadataSet fromXml = new RvMetadataSet();
		fromXml.readXML(set.writeXML(doc));
		assertEquals(copy.serialize(), fromXml.serialize());
	}
}
