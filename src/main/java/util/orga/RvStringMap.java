package util.orga;

import java.util.LinkedHashMap;
import java.util.Set;

import rv3D.NotNull;

/**
 * Text attributes: string keys and values, kept in the order they were first set.
 */
public class RvStringMap extends LinkedHashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	public RvStringMap() { super(); }

	@NotNull public Set<String> getKeys()						{ return keySet(); }

	/** The value of the key, "" when there is none */
	@NotNull public String getSafe(String key)
	{
		String value = get(key);
		return value == null ? "" : value;
	}
}
