/*
 * For four start languages, checks that a terms-of-use file is found, has a date that can be
 * parsed and renders to a top-level heading.
 */
package main.launch.licenceagreement;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import system.MySurveyConfiguration;
import util.MarkDownUtil;
import util.config.RvConfiguration;

class Dialog_UsageAgreementTest {

	@Test
	void theTermsOfUseShipInEachLanguageOfTheStart() {
		String before = RvConfiguration.get_USERLANGUAGE();
		try {
			for (String language : new String[] { "en", "fr", "de", "it" }) {
				RvConfiguration.set_USERLANGUAGE(language);
				Path file = Dialog_UsageAgreement.getAppropriateLicLanguage(MySurveyConfiguration.getcurrent());
				assertNotNull(file, language);
				assertNotNull(RvConfiguration.parseLicAgreementDate(file), file.toString());
				assertTrue(MarkDownUtil.parseFile(file).contains("<h1>"), file.toString());
			}
		} finally {
			// Restores the language the test started with, even when an assertion fails.
			RvConfiguration.set_USERLANGUAGE(before);
		}
	}
}
