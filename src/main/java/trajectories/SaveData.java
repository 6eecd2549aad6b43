/*
 * Keeps the TrajectoryData list that a JSON object carries under "trajectories": reading fills the
 * list from that array, and writing rebuilds the array from the list. Each entry reads and writes
 * its own fields through TrajectoryData's JSON methods.
 */
package trajectories;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import search.IJsonIO;

/**
 * The trajectories saved with a project (TrajectoryObjects.json of its data folder): an array
 * "trajectories" of the trajectories of the animated objects.
 */
public class SaveData implements IJsonIO {

	private final List<TrajectoryData> m_trajList = new ArrayList<>();

	/**
	 * Returns the live list, so a caller that edits it changes what the next write saves.
	 */
	public List<TrajectoryData> getTrajList() { return m_trajList; }

	@Override
	public boolean readJSON(JsonObject from) {
		// Cleared first, so a missing array leaves an empty list rather than the previous
		// contents.
		m_trajList.clear();
		JsonArray trajectories = from.getJsonArray("trajectories");
		if (trajectories == null)
			return false;
		for (JsonObject object : trajectories.getValuesAs(JsonObject.class)) {
			TrajectoryData data = new TrajectoryData();
			// An entry whose own read fails is skipped, yet the read as a whole still succeeds.
			if (data.readJSON(object))
				m_trajList.add(data);
		}
		return true;
	}

	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
		JsonArrayBuilder trajectories = Json.createArrayBuilder();
		for (TrajectoryData data : m_trajList) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			// Writing uses the same filter: an entry that fails to write is left out, and the key
			// is still written when the array is empty.
			if (data.writeJSON(builder))
				trajectories.add(builder);
		}
		into.add("trajectories", trajectories);
		return true;
	}
}
