package util.components.parsing;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * A condition of the custom rules, IF, ELSEIF or ELSE, whose children apply to the objects for
 * which it holds. The root of the rules is a condition without a test.
 */
public class RuleCondition extends RuleNode {

	public enum ConditionType { IF, ELSEIF, ELSE }

	@NotNull protected final ConditionType m_eType;
	/** evaluated against the object: it holds when the result is TRUE; null always holds */
	@Nullable protected final IElementCode m_condition;

	public RuleCondition() {
		this(null, ConditionType.ELSE, null);
	}

	RuleCondition(@Nullable RuleNode parent, @NotNull ConditionType eType, @Nullable IElementCode condition) {
		super(parent);
		m_eType = eType;
		m_condition = condition;
	}

	@NotNull public ConditionType getType() { return m_eType; }

	@Override
	protected boolean test(IRvPropertyProvider prov) {
		if (m_condition == null)
			return true;
		return ParserRules.isTrue(ParserRules.eval(m_condition, prov));
	}

	@Override
	public RuleNode cloneBlank() { return new RuleCondition(null, m_eType, m_condition); }

	@Override
	public String toString() { return m_eType + (m_condition == null ? "" : " " + m_condition); }
}
