package util.components.parsing;

import java.util.List;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Element of the custom rules code: a word, a list of elements, or a method call with its
 * parameters.
 */
public interface IElementCode {
	boolean isWord();
	boolean isArray();
	/** @return the word, or the key of a method; null for a plain list */
	@Nullable String getWord();
	/** @return the elements of a list or the parameters of a method; null for a word */
	@Nullable List<IElementCode> getList();
	@Nullable List<String> getListAsStrings();
	boolean setWord(@NotNull String sWord);
	boolean setList(@NotNull List<IElementCode> vElements);
	boolean isEmpty();
	/** @return true if it contains a wildcard, * or ? */
	boolean isWild();
	void setWild(boolean bWild);
	/** Computes the wildcard flag again. @return the flag */
	boolean setWild();
	/** @return the method that this element calls, or null if it calls none */
	@Nullable ElementCodeMethod parseTokensAsMethod();
	/** @return true if it must be evaluated against an object, see {@link ParserRules#eval} */
	boolean needsEval();
}
