/*
 * Models a rule-code method call: a resolved method key held in m_eMethod plus a comma-delimited
 * parameter list kept by the ElementCodeList superclass. The key doubles as the element's word,
 * and toString prints that key followed by the parameters in parentheses. findMethod turns a plain
 * word into a method key, and parseTokensAsMethod on a method simply returns itself.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilParsing;
import util.logging.Rvlog;

/**
 * Method call in the custom rule code sense.
 *
 */
public class ElementCodeMethod extends ElementCodeList {
	/** Method call, invoking a keyword. */
	@NotNull protected IMethodParse m_eMethod;
	
	ElementCodeMethod(@NotNull IMethodParse eMethod) {
		this(eMethod,new ArrayList<>());
	}
	
	ElementCodeMethod(@NotNull IMethodParse eMethod, List<IElementCode> vParams) {
		super(vParams, ',');
		m_eMethod = Objects.requireNonNull(eMethod);
		// A wildcard method is only logged as an error; construction still completes.
		if( isWild() )
			Rvlog.logger.error("Wild methods are not allowed: "+toString());
	}
	
	/**
	 * Both conditions must hold: no key and no parameters.
	 */
	@Override
	public boolean isEmpty() { return getWord()==null  &&  super.isEmpty(); }
	
	public IMethodParse getType() { return m_eMethod; }
	
	/** The symbol associated with the method. */
	@Override @Nullable
	public String getWord() {
		return getType()==null ? null : getType().getKey();
	}
	
	@Override
	public boolean equals(Object other) {
		if( super.equals(other)
			&& Objects.equals(this.getType(), ((ElementCodeMethod)other).getType())
		)
			return true;
		return false;
	}
	
	@Override
	public boolean isArray() {return false;}
	
	@Override
	public int hashCode() {
		// Mixes the superclass hash with the method key so that objects equal under equals also
		// hash alike.
		return Objects.hash(super.hashCode(), m_eMethod);
	}

	@Override
	public String toString() {
		var vList = new ArrayList<String>(getList().size());
		for( var el : getList() )
			vList.add(el.toString());
		return getWord()
			+ RvUtilParsing.printList(vList, ""+m_cDelim, "(", ")");
	}

	/** @return a Method if found, null otherwise. */
	@Nullable
	public static IMethodParse findMethod(String sKey) {
		// A run-time method wins over a rule action type that shares the same key; null only when
		// neither lookup matches.
		IMethodParse eMethod = ParserRules.RunTimeMethod.find( sKey );
		if( eMethod != null )
			return eMethod;
		return RuleAction.RuleActionType.find(sKey);
	}

	@Override
	public ElementCodeMethod parseTokensAsMethod() {
		// Already a method call, so no lookup or new object is needed.
		return this;
	}
}
