/*
 * Holds a saved search and turns it into JSON and back. readJSON first resets every field, so
 * nothing from an earlier state survives, then reads each criterion through
 * SearchCriteria.readJSON. writeJSON gives each criterion its own builder inside a "criteria"
 * array. The constructor and setSearchItems copy the list given, but getSearchItems returns the
 * held list itself, so changes made through it change this request.
 */
package search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * A saved search: a name, its creation date and its criteria. Saved as
 * { "name": ..., "date": milliseconds, "criteria": [ criterion... ] }.
 */
public class Request implements IJsonIO {

	private String m_name = "";
	private Date m_date = new Date();
	private List<SearchCriteria> m_searchItems = new ArrayList<>();

	/** For reading from JSON. */
	public Request() {
	}

	public Request(String name, Date date, List<SearchCriteria> searchItems) {
		m_name = name;
		m_date = date;
		m_searchItems = new ArrayList<>(searchItems);
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public Date getDate() {
		return m_date;
	}

	public List<SearchCriteria> getSearchItems() {
		return m_searchItems;
	}

	public void setSearchItems(List<SearchCriteria> searchItems) {
		m_searchItems = new ArrayList<>(searchItems);
	}

	/** The name, as the list of requests shows it. */
	@Override
	public String toString() {
		return m_name;
	}

	@Override
	public boolean readJSON(JsonObject from) {
		m_name = from.getString("name", "");
		// A missing "date" gives the epoch (0 ms) rather than failing the read.
		m_date = new Date(from.getJsonNumber("date") == null ? 0L : from.getJsonNumber("date").longValue());
		m_searchItems = new ArrayList<>();
		if (from.containsKey("criteria")) {
			for (JsonValue value : from.getJsonArray("criteria")) {
				SearchCriteria criteria = new SearchCriteria();
				// A criterion that reports a failed read is dropped, and the rest of the request
				// is still read.
				if (criteria.readJSON(value.asJsonObject()))
					m_searchItems.add(criteria);
			}
		}
		// Returns true even when criteria were dropped.
		return true;
	}

	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
		JsonArrayBuilder criteria = Json.createArrayBuilder();
		boolean bOk = true;
		for (SearchCriteria item : m_searchItems) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			// With &=, one failed criterion makes the result false, but the loop goes on and that
			// criterion's builder is still added.
			bOk &= item.writeJSON(builder);
			criteria.add(builder);
		}
		into.add("name", m_name).add("date", m_date.getTime()).add("criteria", criteria);
		return bOk;
	}
}
