/*
 * Holds one search condition (a property, an operator and a value string) and converts it to and
 * from a flat JSON object. readJSON chooses how to rebuild the property from "propertyType":
 * BaseProperty.valueOf for "BaseProperty", or a custom property keyed by the name for
 * "CustomProperty". writeJSON writes "CustomProperty" only when the type is an RvCustomProperty,
 * and "BaseProperty" otherwise.
 */
package search;

import app.de.RvDEBase;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import properties.IProperty;

import rv3D.NotNull;

import util.config.RvCustomProperty;
import util.logging.Rvlog;

public class SearchCriteria implements IJsonIO {
	public SearchCriteria(JsonObject from) {
		super();
		readJSON(from);
	}

	public SearchCriteria() {
	}

	private IProperty m_type;
	
	public void setType(IProperty searchType) {
		m_type = searchType;
	}
	
	private String m_value = "";

	public void setSearchValue(String searchValue) {
		m_value = searchValue;
	}
	
	private Operator m_operator = Operator.NONE;
	public void setOperator(Operator operator) {
		m_operator = operator;
	}

	public SearchCriteria(@NotNull IProperty searchType) {
		m_type = searchType;
	}

	public SearchCriteria(Operator operator, @NotNull IProperty type, String value) {
		this.m_type = type;
		m_value = value;
		this.m_operator = operator;
	}

	public IProperty getType() {
		return m_type;
	}

	public String getSearchValue() {
		return m_value;
	}

	public Operator getOperator() {
		return m_operator;
	}
	
	@Override
	public String toString() {
		return m_type + " " + m_operator + " " + m_value;
	}

	/*
	 * {
	 * "propertyType": "CustomProperty"/"BaseProperty",
	 * "searchType": name of the property,
	 * "searchValue": value,
	 * "operator": name of the Operator constant }
	 */

	@Override
	public boolean readJSON(JsonObject from) {
		// getString throws when a key is absent, and valueOf throws for an unknown operator name.
		// These exceptions propagate rather than returning false. The operator is already
		// overwritten before an unknown propertyType makes the method return false.
		this.m_operator = Operator.valueOf(from.getString("operator"));
		String searchTypeName = from.getString("searchType");
		switch (from.getString("propertyType")) {
		case "BaseProperty":
			m_type = RvDEBase.BaseProperty.valueOf(searchTypeName);
			break;
		case "CustomProperty":
			// The overridden toString returns the key, so writeJSON's "searchType" is the same
			// name that was read.
			m_type = new RvCustomProperty(searchTypeName) { // TODO create an internal class for this
				@Override
				public String toString() {
					return getKey();
				}
			};
			break;
		default:
			Rvlog.logger.error("Parsing search propertyType error");
			return false;
		}
		m_value = from.getString("searchValue");
		return true;
	}
	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
		try {
			// "searchType" comes from toString, so reading it back works only if that text is a
			// name BaseProperty.valueOf accepts.
			into.add("propertyType", this.getType() instanceof RvCustomProperty ? "CustomProperty" : "BaseProperty")
			.add("searchType", this.getType().toString()).add("searchValue", this.getSearchValue())
			.add("operator", this.getOperator().name());
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("Parsing search propertyType error");
		}
		return false;
	}
}
