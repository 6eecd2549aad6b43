/*
 * Tests the length editor's spinner. It must show its initial value as soon as its component
 * exists. Its text field must also make the app state consume key events while it has focus, and
 * stop once focus is lost.
 */
package properties;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JSpinner;

import main.MySurveyAppState;

import org.junit.jupiter.api.Test;

import util.components.RvUtilComponent;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

class RvMeasurementPropertyEditorTest {

	@Test
	void theSpinnerShowsTheValueFromTheStart() {
		// the move and turn spinners of the main toolbar only use the editor's spinner
		RvMeasurementPropertyEditor editor = RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.METRE, 2.5f, "LENGTH", null);
		// Only the sub-component is built, as the toolbar does, before the value is read back from
		// the GUI.
		editor.getSubComp();
		RvMeasurement<?> shown = editor.getValueFromGUI();
		assertNotNull(shown);
		// 2.5 m must come back unchanged once converted to metres.
		assertEquals(2.5, shown.convertTo(UnitOfLength.METRE).doubleValue(), 1e-9);
	}

	@Test
	void theKeysTypedInTheSpinnerRunNoShortcutWhileItHasTheFocus() {
		MySurveyAppState as = new MySurveyAppState();
		JComponent field = ((JSpinner.DefaultEditor) ((JSpinner) RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.METRE, 2.5f, "X", null).getSubComp()).getEditor()).getTextField();
		// Delete typed in the centre's field would delete the selected item
		KeyEvent delete = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		// Before any focus, consumeKeyEvent returns false for Delete.
		assertFalse(as.consumeKeyEvent(delete));
		// The focus listeners are called by hand, as no window gives the field focus in the test.
		for (FocusListener l : field.getFocusListeners())
			l.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
		assertTrue(as.consumeKeyEvent(delete));
		for (FocusListener l : field.getFocusListeners())
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		// After focus is lost, the same Delete is no longer consumed.
		assertFalse(as.consumeKeyEvent(delete));
	}
}
