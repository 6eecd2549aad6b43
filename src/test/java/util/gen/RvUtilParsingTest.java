/*
 * Exercises RvUtilParsing's text readers: key/value files, numbers in US and European forms with
 * defaults and range checks, splitting with trimming, and loading a shipped settings file into a
 * configuration manager.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import util.orga.RvConfigurationManager;

class RvUtilParsingTest {

	@Test
	void keyValueFileIsReadWithCommentsAndSeparatorLine() {
		// Keys come back upper-cased and values trimmed. The later name line replaces the first,
		// and the comment and junk lines add no keys.
		String text = "# comment\nname:: Site A \njunk line\n**\nunits::m\nname::Site B\n";
		Map<String, String> map = RvUtilParsing.parseFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Site B", map.get("NAME"));
		assertEquals("m", map.get("UNITS"));
		assertEquals("2", map.get("SEPARATOR"));
		// The ** line adds a SEPARATOR entry, so three keys remain.
		assertEquals(3, map.size());
	}

	@Test
	void numbersAreReadInUsAndEuropeanFormsAndCheckedAgainstTheirRange() {
		assertEquals(-0.456, RvUtilParsing.string2Number("-0.456").doubleValue(), 1e-12);
		assertEquals(12.5, RvUtilParsing.string2Number("12,50").doubleValue(), 1e-12);
		assertEquals(7, RvUtilParsing.string2Number("abc", 7));
		assertEquals(7, RvUtilParsing.string2Number("30O", 7), "a number is read whole, not its leading digits");
		assertFalse(RvUtilParsing.isNumeric("12abc"));
		// With both separators present, the dot is read as thousands grouping and the comma as the
		// decimal mark, so 1.234,5 reads 1234.5.
		assertEquals(1234.5, RvUtilParsing.string2Number("1.234,5").doubleValue(), 1e-12);
		assertEquals(3.0, RvUtilParsing.toDouble(3, -1.0), "a whole number as JSON reads it");
		assertThrows(NumberFormatException.class, () -> RvUtilParsing.string2Number("abc"));
		assertThrows(NumberFormatException.class, () -> RvUtilParsing.string2NumberInRange("12", 0, 10));
		// Given a default, an out-of-range value yields that default, -1, instead of throwing.
		assertEquals(-1.0, RvUtilParsing.string2NumberInRange("12", -1, 0, 10).doubleValue());
		assertArrayEquals(new String[] { "a", "b", "" }, RvUtilParsing.splitAndTrim(" a ,, b ,", ",", true));
	}

	@Test
	void theShippedAlgoSettingsAreReadWithoutUnknownKeys() throws Exception {
		RvConfigurationManager manager = new RvConfigurationManager();
		File file = new File(getClass().getResource("/PROGRAMDATA/algo.conf").toURI());
		// An empty returned string means the file held no unknown keys.
		assertEquals("", RvUtilParsing.readConfigFile(file, manager));
		assertEquals("0.005", manager.getString("circleSearchCellSize"));
	}
}
