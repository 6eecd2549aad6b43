/*
 * Checks that a date written year first with slashes is parsed by toDate back to the same instant
 * that DATE_FORMAT parses.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class RvUtilDateTest {

	@Test
	void aCreationDateWrittenYearFirstIsReadBack() throws Exception {
		Date date = RvUtilDate.getFormat(RvUtilDate.DATE_FORMAT).parse("2024/03/15");
		assertEquals(date, RvUtilDate.toDate(RvUtilDate.getDateTimeString(date, "yyyy/MM/dd")));
	}
}
