/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a named table of properties (name and
 * text value), kept in the order they were added.
 */
package cadex;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelData_PropertyTable {
	/** Visits the properties of a table. By default it does nothing. */
	public static class VoidVisitor {
		public void Apply(Base_UTF16String theName, Base_UTF16String theValue) {
		}
	}

	private Base_UTF16String m_name = new Base_UTF16String("");
	private final Map<String, Base_UTF16String> m_properties = new LinkedHashMap<>();

	public void SetName(Base_UTF16String theName) {
		m_name = theName;
	}

	/** Adds the property; a property of the same name is replaced. */
	public void Add(Base_UTF16String theName, Base_UTF16String theValue) {
		m_properties.put(theName.toString(), theValue);
	}

	/** Adds every property of the other table. */
	void AddAll(ModelData_PropertyTable theOther) {
		m_properties.putAll(theOther.m_properties);
	}

	public void Accept(VoidVisitor theVisitor) {
		for (Map.Entry<String, Base_UTF16String> anEntry : m_properties.entrySet()) {
			theVisitor.Apply(new Base_UTF16String(anEntry.getKey()), anEntry.getValue());
		}
	}
}
