package util.components.parsing;

import rv3D.NotNull;

/**
 * A block of the custom rules code that is open, from its '{' until its '}'. The parser keeps
 * the open blocks on a stack: one left there at the end was never closed.
 */
public class ParsedBlockInfo {
	@NotNull protected final String m_sHeader;
	protected final int m_iLine;
	@NotNull protected final RuleNode m_node;

	public ParsedBlockInfo(@NotNull String sHeader, int iLine, @NotNull RuleNode node) {
		m_sHeader = sHeader;
		m_iLine = iLine;
		m_node = node;
	}

	public int getLine() { return m_iLine; }
	@NotNull public RuleNode getNode() { return m_node; }

	@Override
	public String toString() {
		return "Block not closed: " + m_sHeader + " (line " + m_iLine + ")";
	}
}
