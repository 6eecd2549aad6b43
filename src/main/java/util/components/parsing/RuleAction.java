package util.components.parsing;

import java.util.List;
import java.util.Objects;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * An action of the custom rules, such as OUT_BUBBLE(diameter): a method call whose method is a
 * {@link RuleActionType}. It applies to the objects that pass the conditions above it.
 */
public class RuleAction extends RuleNode {

	/** The actions of the rules code, called by their name. */
	public enum RuleActionType implements IMethodParse {
		/** OUT_PM(attribute): shows the attribute in the control panel */
		OUT_PM,
		/** OUT_BUBBLE(attribute [, text]): shows the attribute, or the evaluated text, in the bubble */
		OUT_BUBBLE,
		/** SET_FLAG(key, value): sets a global flag, see {@link ParserRules.FlagKeys} */
		SET_FLAG,
		/** REMARKABLE(): marks the object as remarkable */
		REMARKABLE,
		/** SUBLIST_COLUMN(attribute): adds the attribute as a column of the sub-list of a group */
		SUBLIST_COLUMN,
		/** ASSEMBLY(): assembles the group at import */
		ASSEMBLY,
		/** ADD_META_IMPORT(key, value): adds the metadata at import */
		ADD_META_IMPORT;

		@Override
		public String getKey() { return name(); }

		/** @return the action of that name, whatever its case, or null */
		@Nullable
		public static RuleActionType find(@Nullable String sKey) {
			for (RuleActionType eType : values())
				if (eType.name().equalsIgnoreCase(sKey))
					return eType;
			return null;
		}
	}

	@NotNull protected final ElementCodeMethod m_element;

	RuleAction(@Nullable RuleNode parent, @NotNull ElementCodeMethod element) {
		super(parent);
		m_element = Objects.requireNonNull(element);
	}

	@NotNull public ElementCodeMethod getElement() { return m_element; }
	@NotNull public RuleActionType getType() { return (RuleActionType) m_element.getType(); }
	@NotNull public List<IElementCode> getParams() { return m_element.getList(); }

	/** An action applies to any object that reaches it. */
	@Override
	protected boolean test(IRvPropertyProvider prov) { return true; }

	@Override
	public RuleNode cloneBlank() { return new RuleAction(null, m_element); }

	@Override
	public String toString() { return m_element.toString(); }
}
