package components.toolbars;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import util.resource.Rv_Resourceloader;

class ItemToolBarTest {

	/**
	 * Outside the editor mode the item toolbar builds its buttons from the EDIT_BUTTON lines of
	 * LAUNCH.txt ("class#action#icon#tooltip#classId#params"): each creation tool that the editor
	 * mode's toolbar builds has its line there, with the same icon, class id and parameters, and
	 * its icons ship.
	 */
	@Test
	void launchFileOffersEveryCreationToolOfTheToolbar() throws Exception {
		List<String> launch = Files.readAllLines(Path.of(getClass().getResource("/PROGRAMDATA/LAUNCH.txt").toURI()));
		List<String> buttons = new ArrayList<>();
		for (String line : launch)
			if (line.startsWith("EDIT_BUTTON::")) {
				String[] field = line.substring("EDIT_BUTTON::".length()).split("#");
				buttons.add(field[1] + "#" + field[2] + "#" + field[4] + "#" + (field.length > 5 ? field[5] : ""));
				for (String state : new String[] { "", "_O", "_B" })
					assertNotNull(Rv_Resourceloader.getResource("icons/toolbar/" + field[2] + state + ".png"), field[2] + state);
			}
		assertTrue(launch.contains("MY4DSTATIC_MODE::1") && launch.contains("MY4DEXTENDED_MODE::1"));

		String code = Files.readString(Path.of("src/main/java/components/toolbars/ItemToolBar.java"));
		Matcher tool = Pattern.compile("addRadioButton\\(\"(\\w+)\",\\s*\"(\\w+)\",\\s*(\\d+)(?:,\\s*\"([^\"]*)\")?\\)").matcher(code);
		int nbTools = 0;
		while (tool.find()) {
			nbTools++;
			String button = tool.group(2) + "#" + tool.group(1) + "#" + tool.group(3) + "#" + (tool.group(4) == null ? "" : tool.group(4));
			assertTrue(buttons.contains(button), button);
		}
		assertEquals(19, nbTools);
	}
}
