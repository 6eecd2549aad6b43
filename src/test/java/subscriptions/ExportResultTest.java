/*
 * Checks that an ExportResult starts at NONE, turns to ERROR once an error is added to its
 * notification, and that a state set afterwards takes over from that error.
 */
package subscriptions;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItemGroup.SharedStatus;

import org.junit.jupiter.api.Test;

class ExportResultTest {

	@Test
	void anErrorOfTheExportMakesItsResultAnError() {
		ExportResult result = new ExportResult();
		assertEquals(SharedStatus.NONE, result.getState());
		result.getNotif().addError("Failed to export RVM");
		assertEquals(SharedStatus.ERROR, result.getState());
		result.setState(SharedStatus.FILEOK);
		assertEquals(SharedStatus.FILEOK, result.getState(), "a state that is set stands");
	}
}
