package decision;

import java.awt.geom.Point2D;

import util.logging.Rvlog;

/**
 * A node is composed of a condition AND the logical operation to be accomplished
 * with the results of the operands and the result related to the condition
 */
public class RvBooleNode
{
	public enum LogicalOperator
	{
		L_AND,
		L_OR
	}
	
	/** The condition related to this node */
	private RvBooleCondition condition = null;
	/** The operand that should be ANDed with the result of the condition. */
	private RvBooleNode operandAND = null;
	/** The operand that should be ORed with the result of the condition. */
	private RvBooleNode operandOR = null;

	/**
	 * Constructor with the condition related to the node
	 * 
	 * @param condition the condition related to this node
	 */
	public RvBooleNode(RvBooleCondition condition)
	{
		this.condition = condition;
	}
	
	/**
	 * Each slot holds one operand, and a second call with the same operator replaces it. Any
	 * operator other than L_AND fills the OR slot.
	 */
	public void setOperand(RvBooleNode child, LogicalOperator op)
	{
		switch (op)
		{
		case L_AND:
			operandAND = child;
			break;
		default:
			operandOR = child;
		}
	}
	
	/**
	 * Evaluates operandAND AND (condition OR operandOR), in that order, stopping early. A missing
	 * AND operand counts as true and a missing OR operand as false.
	 */
	public boolean verifiesCondition(Object obj)
	{
		// A node without a condition fails even when its operands would match.
		if (condition == null)
		{
			return false;
		}

		// Verifies the first operand
		boolean myResultOperandAND = true;
		if (operandAND != null)
		{
			myResultOperandAND = operandAND.verifiesCondition(obj);
		}
		
		// A false AND operand also skips the OR operand, so the OR branch cannot rescue it.
		if (!myResultOperandAND)
			return false;	// a AND b where a is false, result is false whatever the value of b
		
		// Its own condition
		boolean myResult = condition.verifiesCondition(obj);
		if (myResult)
			return true;	// true OR next_operand is always true
		
		// And the last operand
		boolean myResultOperandOR = false;
		if (operandOR != null)
		{
			myResultOperandOR = operandOR.verifiesCondition(obj);
		}
		
		return myResultOperandOR;
	}
	
	/**
	 * Test cases
	 */
	public static void main(String[] args)
	{
		// Test with a point
		RvBooleNode rootNode = new RvBooleNode(new RvBooleCondition("getX", RvBooleCondition.BooleOperator.O_LESS_OR_EQUAL, Double.valueOf(0.5), RvBooleCondition.BooleValueType.V_DECIMAL));
		RvBooleNode operand = new RvBooleNode(new RvBooleCondition("getY", RvBooleCondition.BooleOperator.O_HIGHER_OR_EQUAL, Double.valueOf(0.5), RvBooleCondition.BooleValueType.V_DECIMAL));
		rootNode.setOperand(operand, LogicalOperator.L_AND);
		boolean bRes = rootNode.verifiesCondition(new Point2D.Double(0.4, 0.8));
		Rvlog.logger.debug("Resultat = " + bRes);

		// Test with a String
		rootNode = new RvBooleNode(new RvBooleCondition(null, RvBooleCondition.BooleOperator.O_CONTAINS_CASE_SENSITIVE, "Toto", RvBooleCondition.BooleValueType.V_STRING));
		operand = new RvBooleNode(new RvBooleCondition(null, RvBooleCondition.BooleOperator.O_STARTS_WITH, "A", RvBooleCondition.BooleValueType.V_STRING));
		rootNode.setOperand(operand, LogicalOperator.L_AND);
		bRes = rootNode.verifiesCondition("A gkjgkjgT\u00f4toqsfqqsf");
		Rvlog.logger.debug("Resultat = " + bRes);
	}

}
