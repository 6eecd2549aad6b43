/*
 * Writes rule code to a temporary file and parses it with ParserRules.parseResource. It then
 * checks the results: the attribute read, the global flag set, and the actions left under the root
 * once the conditions are evaluated. Other tests check that broken blocks give failed results, and
 * that custom rules are refused without their feature.
 */
package util.components.parsing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import notifications.ConsoleNotification;

class ParserRulesTest {

	@TempDir
	Path m_dir;

	/**
	 * Every call overwrites the same main.rules, so each parse reads only the code it was given.
	 */
	private File rules(String code) throws Exception {
		File file = m_dir.resolve("main.rules").toFile();
		Files.writeString(file.toPath(), code);
		return file;
	}

	@Test
	void rulesAreCompiledAndWalkedByTheirConditions() throws Exception {
		// "Pi" joined with "pe" gives "Pipe", which the pattern "P?pe" matches. The first
		// condition's outcome shows in the actions list below.
		ParserRules parser = ParserRules.parseResource(rules("""
				// bubbles of the pipes
				ATTRIBUTE diameter CAPTION "Pipe diameter" BUBBLE SHOW
				IF EQUALS(TYPE(), "Pipe*") {
				  OUT_BUBBLE(diameter)
				} ELSE {
				  OUT_PM(diameter)
				}
				IF EQUALS(CONCAT("Pi", "pe"), "P?pe") { /* always */
				  REMARKABLE()
				}
				SET_FLAG(VERBOSITY, 3)
				"""), new ConsoleNotification());
		ParserResults results = parser.getResults();
		assertTrue(results.ok(), results.getMessage());
		// SET_FLAG sets the parser's verbosity and also the global VERBOSITY, which is kept as the
		// text "3".
		assertEquals(3, parser.m_iVerbosity);
		assertEquals("3", ParserRules.getGlobal("VERBOSITY"));
		assertEquals(RvRuleManager.PropertyVisibility.SHOW, parser.streamAttributes().findFirst().get().getBubble());

		List<RuleAction.RuleActionType> applied = new ArrayList<>();
		// The root keeps only the actions of the branches taken: OUT_PM from the ELSE branch
		// rather than OUT_BUBBLE, then REMARKABLE, then SET_FLAG.
		results.getRoot().forAllChildrenRecursive(node -> applied.add(((RuleAction) node).getType()), null);
		assertEquals(List.of(RuleAction.RuleActionType.OUT_PM, RuleAction.RuleActionType.REMARKABLE, RuleAction.RuleActionType.SET_FLAG), applied);
	}

	@Test
	void badBlocksAreReported() throws Exception {
		// A closing brace with no open block fails, and the failure is kept as a ParsingException.
		ParserResults stray = ParserRules.parseResource(rules("OUT_PM(a)\n}\n"), new ConsoleNotification()).getResults();
		assertFalse(stray.ok());
		assertInstanceOf(ParsingException.class, stray.getException());
		// A block left open, an ELSE with no IF, and an unknown action each give a failed result.
		assertFalse(ParserRules.parseResource(rules("IF TRUE {\nOUT_PM(a)\n"), new ConsoleNotification()).getResults().ok());
		assertFalse(ParserRules.parseResource(rules("ELSE {\n}\n"), new ConsoleNotification()).getResults().ok());
		assertFalse(ParserRules.parseResource(rules("NOT_AN_ACTION(a)\n"), new ConsoleNotification()).getResults().ok());
	}

	@Test
	void customRulesNeedTheirLicensedFeature() throws Exception {
		// Without the feature, readCustomRules returns false and leaves the manager with no
		// results.
		assertFalse(RvRuleManager.getCurrent().readCustomRules(rules("OUT_PM(a)\n")));
		assertFalse(RvRuleManager.getCurrent().hasResults());
	}
}
