package com.ralnoro.fcs.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns gson trees into the plain Java values that the indexers work with.
 */
public final class SearchJsonParser {

	private SearchJsonParser() {
	}

	/**
	 * @param jsonArray an array whose elements are all json objects
	 * @return one Map per element; values are String, Number, Boolean, null, List or Map
	 */
	public static List<Map<String, Object>> jsonArrayToList(final JsonArray jsonArray) {
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Every element must be a json object; getAsJsonObject throws on any other element.
		for (JsonElement element : jsonArray) {
			list.add(toMap(element.getAsJsonObject()));
		}
		return list;
	}

	private static Map<String, Object> toMap(final JsonObject jsonObject) {
		// LinkedHashMap keeps the keys in their JSON order.
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
			map.put(entry.getKey(), toValue(entry.getValue()));
		}
		return map;
	}

	private static Object toValue(final JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonObject()) {
			return toMap(element.getAsJsonObject());
		}
		if (element.isJsonArray()) {
			final List<Object> values = new ArrayList<Object>();
			for (JsonElement e : element.getAsJsonArray()) {
				values.add(toValue(e));
			}
			return values;
		}
		final JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			// Integral text becomes a Long, and anything Long cannot parse becomes a Double: "42"
			// gives 42L, "4.2" gives 4.2, "1e3" gives 1000.0, and so does a number beyond the long
			// range.
			final String number = primitive.getAsString();
			try {
				return Long.valueOf(number);
			} catch (NumberFormatException e) {
				return Double.valueOf(number);
			}
		}
		return primitive.getAsString();
	}
}
