package search;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * An object that reads itself from, and writes itself into, a JSON object. Classes read through
 * RvUtilParsing.readJsonArray need a constructor without arguments.
 */
public interface IJsonIO {

	/** @return false if the object could not be read */
	boolean readJSON(JsonObject from);

	/** @return false if the object could not be written */
	boolean writeJSON(JsonObjectBuilder into);
}
