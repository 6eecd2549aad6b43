package properties;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.components.RvUtilComponent;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

class RvMeasurementPropertyEditorTest {

	@Test
	void theSpinnerShowsTheValueFromTheStart() {
		// the move and turn spinners of the main toolbar only use the editor's spinner
		RvMeasurementPropertyEditor editor = RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.METRE, 2.5f, "LENGTH", null);
		editor.getSubComp();
		RvMeasurement<?> shown = editor.getValueFromGUI();
		assertNotNull(shown);
		assertEquals(2.5, shown.convertTo(UnitOfLength.METRE).doubleValue(), 1e-9);
	}
}
