/*
 * Checks boolean condition trees. Each node tests one condition, either on a getter of the tested
 * object or, with a null field, on the object itself, and may chain one more node through AND or
 * OR. The cases cover decimal comparisons on Point2D getters, string matches with and without
 * case, numbers written with a decimal comma, a node with no condition, and reading an operator
 * from its name.
 */
package decision;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

import decision.RvBooleCondition.BooleOperator;
import decision.RvBooleCondition.BooleValueType;
import decision.RvBooleNode.LogicalOperator;

class RvBooleNodeTest {

	/**
	 * Builds a single-condition leaf node.
	 */
	private static RvBooleNode node(String field, BooleOperator op, Object value, BooleValueType type) {
		return new RvBooleNode(new RvBooleCondition(field, op, value, type));
	}

	@Test
	void fieldsOfThePointAreReadAndAnded() {
		RvBooleNode root = node("getX", BooleOperator.O_LESS_OR_EQUAL, 0.5, BooleValueType.V_DECIMAL);
		// (0.4, 0.8) passes both tests; (0.4, 0.2) fails y >= 0.5 and (0.6, 0.8) fails x <= 0.5,
		// so both conditions must hold.
		root.setOperand(node("getY", BooleOperator.O_HIGHER_OR_EQUAL, 0.5, BooleValueType.V_DECIMAL), LogicalOperator.L_AND);
		assertTrue(root.verifiesCondition(new Point2D.Double(0.4, 0.8)));
		assertFalse(root.verifiesCondition(new Point2D.Double(0.4, 0.2)));
		assertFalse(root.verifiesCondition(new Point2D.Double(0.6, 0.8)));
	}

	@Test
	void orOperandRescuesTheConditionButNotAFalseAndOperand() {
		RvBooleNode root = node(null, BooleOperator.O_STARTS_WITH, "a", BooleValueType.V_STRING);
		root.setOperand(node(null, BooleOperator.O_CONTAINS, "xyz", BooleValueType.V_STRING), LogicalOperator.L_OR);
		// "Abc" passes the starts-with "a" test, so that test ignores case.
		assertTrue(root.verifiesCondition("Abc"));
		assertTrue(root.verifiesCondition("bXYZ"));
		assertFalse(root.verifiesCondition("bcd"));

		// setOperand replaces the earlier OR operand instead of adding a third node: "A toto xyz"
		// contains xyz, yet it fails because the case-sensitive "Toto" test is now ANDed in.
		root.setOperand(node(null, BooleOperator.O_CONTAINS_CASE_SENSITIVE, "Toto", BooleValueType.V_STRING), LogicalOperator.L_AND);
		assertTrue(root.verifiesCondition("A Toto"));
		assertFalse(root.verifiesCondition("A toto xyz"));
	}

	@Test
	void numbersComparedAsNumbersAndNonNumbersFail() {
		RvBooleNode le = node(null, BooleOperator.O_LESS_OR_EQUAL, "10", BooleValueType.V_NUMBER);
		// "9,5" is read as 9.5, which is at most 10; a text that is not a number makes the
		// condition false without throwing.
		assertTrue(le.verifiesCondition("9,5"));
		assertFalse(le.verifiesCondition(11));
		assertFalse(le.verifiesCondition("nine"));
		// A node with a null condition verifies nothing.
		assertFalse(new RvBooleNode(null).verifiesCondition("x"));
		assertEquals(BooleOperator.O_STARTS_WITH, RvBooleCondition.toOperator("starts_with"));
		// An unknown operator name falls back to O_CONTAINS.
		assertEquals(BooleOperator.O_CONTAINS, RvBooleCondition.toOperator("nonsense"));
	}
}
