package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilParsing;

/**
 * List of elements in the custom rules code, such as [a, b, c], joined by a delimiter.
 */
public class ElementCodeList implements IElementCode {
	@NotNull protected List<IElementCode> m_vList;
	protected char m_cDelim;

	public ElementCodeList(@NotNull List<IElementCode> vList, char cDelim) {
		m_vList = Objects.requireNonNull(vList);
		m_cDelim = cDelim;
	}

	@Override public boolean isWord() { return false; }
	@Override public boolean isArray() { return true; }
	@Override @Nullable public String getWord() { return null; }
	@Override @NotNull public List<IElementCode> getList() { return m_vList; }

	@Override
	public List<String> getListAsStrings() {
		List<String> vStrings = new ArrayList<>(m_vList.size());
		for (IElementCode el : m_vList)
			vStrings.add(el.getWord() != null ? el.getWord() : el.toString());
		return vStrings;
	}

	@Override public boolean setWord(@NotNull String sWord) { return false; /*has no word*/ }

	@Override
	public boolean setList(@NotNull List<IElementCode> vElements) {
		if (vElements == null)
			return false;
		m_vList = vElements;
		return true;
	}

	@Override public boolean isEmpty() { return m_vList.isEmpty(); }

	/** Set through setWild(boolean); besides, a method whose name holds * or ? is wild. */
	protected boolean m_bWild = false;

	@Override
	public boolean isWild() {
		String sWord = getWord();
		return m_bWild || (sWord != null && (sWord.contains("*") || sWord.contains("?")));
	}

	@Override
	public void setWild(boolean bWild) { m_bWild = bWild; }

	@Override
	public boolean setWild() {
		m_bWild = false;
		return isWild();
	}

	/**
	 * A list whose first element names a method is that method, called with the other elements.
	 * @return null if the first element names no method
	 */
	@Override @Nullable
	public ElementCodeMethod parseTokensAsMethod() {
		if (m_vList.isEmpty() || m_vList.get(0).getWord() == null)
			return null;
		IMethodParse eMethod = ElementCodeMethod.findMethod(m_vList.get(0).getWord());
		if (eMethod == null)
			return null;
		return new ElementCodeMethod(eMethod, new ArrayList<>(m_vList.subList(1, m_vList.size())));
	}

	/** A method call, or a list holding one, is evaluated. */
	@Override
	public boolean needsEval() {
		if (getWord() != null)
			return true;
		for (IElementCode el : m_vList)
			if (el.needsEval())
				return true;
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass())
			return false;
		ElementCodeList list = (ElementCodeList) other;
		return m_cDelim == list.m_cDelim && m_vList.equals(list.m_vList);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_vList, m_cDelim);
	}

	@Override
	public String toString() {
		List<String> vList = new ArrayList<>(m_vList.size());
		for (IElementCode el : m_vList)
			vList.add(el.toString());
		return RvUtilParsing.printList(vList, "" + m_cDelim, "[", "]");
	}
}
