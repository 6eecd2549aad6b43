package decision;

import java.util.Locale;

import util.logging.Rvlog;
import util.orga.RvMethodHandler;

/**
 * A leaf condition: the value of a field of the tested object compared to a reference value.
 * The field is a method name (with a possible String argument); a null field tests the object itself.
 */
public class RvBooleCondition
{
	public enum BooleOperator
	{
		O_EQUALS,
		O_CONTAINS,
		O_CONTAINS_CASE_SENSITIVE,
		O_STARTS_WITH,
		O_LESS_OR_EQUAL,
		O_HIGHER_OR_EQUAL
	}

	public enum BooleValueType
	{
		V_STRING,
		V_NUMBER,
		V_DECIMAL
	}

	/** The method giving the tested value, null for the object itself */
	private String m_fieldName;
	private BooleOperator m_operator;
	/** The reference value */
	private Object m_value;
	private BooleValueType m_valueType;

	public RvBooleCondition(String fieldName, BooleOperator operator, Object value, BooleValueType valueType)
	{
		m_fieldName = fieldName;
		m_operator = operator;
		m_value = value;
		m_valueType = valueType;
	}

	/** The operator named in a filter definition ("CONTAINS" or "O_CONTAINS"); O_CONTAINS if unknown */
	public static BooleOperator toOperator(String name)
	{
		String key = name.trim().toUpperCase(Locale.ROOT);
		try
		{
			return BooleOperator.valueOf(key.startsWith("O_") ? key : "O_" + key);
		}
		catch (IllegalArgumentException e)
		{
			Rvlog.logger.warn("Unknown filter operator : {}", name);
			return BooleOperator.O_CONTAINS;
		}
	}

	/** The value type named in a filter definition ("STRING" or "V_STRING"); V_STRING if unknown */
	public static BooleValueType toValueType(String name)
	{
		String key = name.trim().toUpperCase(Locale.ROOT);
		try
		{
			return BooleValueType.valueOf(key.startsWith("V_") ? key : "V_" + key);
		}
		catch (IllegalArgumentException e)
		{
			Rvlog.logger.warn("Unknown filter value type : {}", name);
			return BooleValueType.V_STRING;
		}
	}

	/** The value of the field on the object */
	private Object fieldValue(Object obj)
	{
		if (m_fieldName == null || m_fieldName.isEmpty())
			return obj;
		if (obj instanceof IRvFilterable filterable)
			return filterable.getAttribute(m_fieldName);
		return RvMethodHandler.invokeMethod(m_fieldName, obj);
	}

	/**
	 * Whether the object's field compares to the reference value as the operator says. A missing
	 * value, or one that is no number for a numeric type, fails.
	 */
	public boolean verifiesCondition(Object obj)
	{
		Object val = fieldValue(obj);
		if (val == null || m_value == null || m_operator == null)
			return false;

		if (m_valueType == BooleValueType.V_NUMBER || m_valueType == BooleValueType.V_DECIMAL)
		{
			Double a = toDouble(val);
			Double b = toDouble(m_value);
			if (a == null || b == null)
				return false;
			int cmp = Double.compare(a, b);
			return switch (m_operator)
			{
				case O_LESS_OR_EQUAL -> cmp <= 0;
				case O_HIGHER_OR_EQUAL -> cmp >= 0;
				default -> cmp == 0;
			};
		}

		String s = val.toString();
		String ref = m_value.toString();
		String sLow = s.toLowerCase();
		String refLow = ref.toLowerCase();
		return switch (m_operator)
		{
			case O_EQUALS -> sLow.equals(refLow);
			case O_CONTAINS -> sLow.contains(refLow);
			case O_CONTAINS_CASE_SENSITIVE -> s.contains(ref);
			case O_STARTS_WITH -> sLow.startsWith(refLow);
			case O_LESS_OR_EQUAL -> sLow.compareTo(refLow) <= 0;
			case O_HIGHER_OR_EQUAL -> sLow.compareTo(refLow) >= 0;
		};
	}

	private static Double toDouble(Object o)
	{
		if (o instanceof Number n)
			return n.doubleValue();
		try
		{
			return Double.valueOf(o.toString().trim().replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
