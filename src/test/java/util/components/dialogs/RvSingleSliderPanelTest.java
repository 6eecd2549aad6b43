/*
 * Checks that picking an entry in the combo box of an RvSingleSliderPanel sets the panel's value
 * and tells its action listeners once.
 */
package util.components.dialogs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class RvSingleSliderPanelTest {

	@Test
	void anEntryPickedInTheComboIsTheValueAndIsToldToTheListeners() {
		// as the point cloud quality of the performance preferences
		RvSingleSliderPanel panel = new RvSingleSliderPanel("Quality", new String[] { "none", "medium", "high" }, 0);
		List<Integer> heard = new ArrayList<>();
		panel.addActionListener(e -> heard.add(panel.getValue()));
		((JComboBox<?>) panel.getComponent(2)).setSelectedIndex(2);

		assertEquals(2, panel.getValue());
		// The listener ran exactly once, and by then getValue already gave the new index.
		assertEquals(List.of(2), heard);
	}
}
