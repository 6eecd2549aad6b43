package util.components.parsing;

import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * Single text element, considered as to be a preprocessor name or value, in
 * the custom rules code sense. May have to be evaluated afterwards, using
 * {@link ParserRules#eval(IElementCode, IRvPropertyProvider)}.
 * <br> Wildcard check may happen at creation or when {@link #setWord(String)} is called.
 *
 */
class ElementCodeWord implements IElementCode {
	
	/**
	 * The constructor and setWord never store null here.
	 */
	@Nullable protected String m_sWord;
	
	/** True if string contains * or ?  */
	protected boolean m_bWild;

	@Override public boolean isWord() { return true; }
	@Override public boolean isArray() { return false;}
	@Override public String getWord() { return m_sWord; }
	@Override @Nullable public List<IElementCode> getList() { return null; }
	@Override public List<String> getListAsStrings() { return null; }
	
	@Override
	public boolean setWord(@NotNull String sWord) {
		// Null is rejected and leaves both the word and the wildcard flag unchanged.
		if (sWord == null)
			return false;
		m_sWord = sWord;
		setWild();//keep the wildcard flag in line with the new word
		return true;
	}

	@Override public boolean setList(@NotNull List<IElementCode> vStrings) { return false; /*has no internal list*/ }

	@Override public boolean isEmpty() { return m_sWord.isEmpty(); }
	
	@Override
	public boolean isWild() { return m_bWild; }
	
	@Override
	public boolean equals(Object other) {
		// The wildcard flag is not compared, so two words with the same text are equal even if
		// setWild(boolean) gave them different flags.
		if( !( other instanceof ElementCodeWord el) )
			return false;
		return Objects.equals(this.m_sWord, el.m_sWord);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(m_sWord);
	}
	
	public ElementCodeWord(@NotNull String sWord) {
		setWord( Objects.requireNonNull(sWord) );
	}

	@Override
	public String toString() {
		// Wraps the word in double quotes, so abc prints as "abc".
		return "\""+m_sWord+"\"";
	}
	
	@Override @Nullable
	public ElementCodeMethod parseTokensAsMethod() {
		// Returns null when the word names no method, and a new method element on each call
		// otherwise.
		IMethodParse eMethod = ElementCodeMethod.findMethod(m_sWord);
		if(eMethod==null)
			return null;
		return new ElementCodeMethod(eMethod);
	}
	
	@Override
	public void setWild(boolean bWild) { m_bWild = bWild; }

	@Override
	public boolean setWild() {
		// Null or empty is never wild. For example "a*b" and "x?" are wild, and "ab" is not.
		if( RvUtil.isNullOrEmpty(m_sWord) )
			m_bWild = false;
		else
			m_bWild = m_sWord.contains("*") || m_sWord.contains("?");
		return m_bWild;
	}

	@Override
	public boolean needsEval() {
		return false;
	}
}
