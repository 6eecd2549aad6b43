/*
 * Drives the unit panel the way a user would. Choosing a unit in the first list of lengths sets
 * the generic length measurable, and the spinner beside that list sets how many decimals distances
 * are shown with. After each test, metres and the global decimal count are restored, because these
 * settings are static and would carry into other tests.
 */
package util.units;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import util.gen.RvUtil;

class RvUnitConfigPanelTest {

	@AfterEach
	void restoreMetres() {
		Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.METRE, false);
		RvUtilUnits.setDisplayedDecimals(Measurable.LENGTH_GENERIC, null);
	}

	@Test
	void unitAndDecimalsChosenInThePanelShowInDistances() {
		JComboBox<?> lengths = findLengthUnits(new RvUnitConfigPanel());
		assertNotNull(lengths);
		lengths.setSelectedItem(UnitOfLength.FOOT);
		assertEquals(UnitOfLength.FOOT, Measurable.LENGTH_GENERIC.getCurrent());
		// 1 m is 3.2808… ft, which shows as 3.28 ft at two decimals.
		assertTrue(RvUtil.getStringDistance(1.0).matches("3.28 ft"), RvUtil.getStringDistance(1.0));

		// the spinner beside the unit sets its decimals; "default" gives back the global count
		Container section = lengths.getParent();
		// The spinner is found as the component right after the unit list in the same container,
		// so moving it in the layout breaks this lookup.
		JSpinner decimals = (JSpinner) section.getComponent(indexOf(section, lengths) + 1);
		decimals.setValue("4");
		assertTrue(RvUtil.getStringDistance(1.0).matches("3.2808 ft"));
		decimals.setValue("default");
		assertEquals(RvUtilUnits.getDisplayedDecimalsOrNull(null), Measurable.LENGTH_GENERIC.getNumDecimals());
	}

	/** the first list of lengths, the generic one's */
	private static JComboBox<?> findLengthUnits(Container parent) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JComboBox<?> cb && cb.getItemAt(0) instanceof UnitOfLength)
				return cb;
			// The search goes depth first, and it runs twice on the branch that holds the list.
			if (c instanceof Container inner && findLengthUnits(inner) != null)
				return findLengthUnits(inner);
		}
		return null;
	}

	private static int indexOf(Container parent, Component child) {
		for (int i = 0; i < parent.getComponentCount(); i++)
			if (parent.getComponent(i) == child)
				return i;
		return -1;
	}
}
