/*
 * Checks that a listener added by addChangeListener may set the text of the field it listens to,
 * here cutting it to eight characters.
 */
package util.components;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RvUtilComponentTest {

	@Test
	void changeListenerMayCutTheTextItIsToldOf() throws Exception {
		JTextField field = new JTextField();
		// as ProtectionCodeDialog keeps its code to its length
		RvUtilComponent.addChangeListener(field, e -> {
			if (field.getText().length() > 8) field.setText(field.getText().substring(0, 8));
		});
		SwingUtilities.invokeAndWait(() -> field.setText("abcdefghijkl"));
		// An empty task queued after the first one runs only after whatever the first left on the
		// event thread. The check therefore sees the text as the listener left it.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("abcdefgh", field.getText());
	}
}
