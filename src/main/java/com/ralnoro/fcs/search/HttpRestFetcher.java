package com.ralnoro.fcs.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The default fetcher of a data source: GETs its pull_url, page by page, and reads the array of
 * items under its items_property. A data source's fetcher_class names this class or a subclass.
 */
public class HttpRestFetcher {

	/** Number of items asked for in one page (the limit parameter). */
	public static final int PAGE_SIZE = 100;

	private final HttpClient httpClient = new DefaultHttpClient();
	private Map<String, String> dataSourceConfig;
	private String baseUrl;
	private int start = 0;
	private boolean done = false;

	public HttpRestFetcher() {
	}

	/**
	 * @param dataSourceConfig the data source's config map (pull_url, items_property, append_cas_ticket,
	 *        debug_disable_paging)
	 * @param baseUrl scheme, server name and port that a relative pull_url is resolved against
	 */
	void init(final Map<String, String> dataSourceConfig, final String baseUrl) {
		this.dataSourceConfig = dataSourceConfig;
		this.baseUrl = baseUrl;
	}

	/**
	 * @return the next page of items, or null once the last page has been read
	 * @throws Exception if the request or the parsing fails
	 */
	List<Map<String, Object>> fetchNextPage() throws Exception {
		if (done) {
			return null;
		}
		String url = new URL(new URL(baseUrl + "/"), dataSourceConfig.get("pull_url")).toString();
		// With debug_disable_paging set to "true", one request without paging parameters reads the
		// whole source.
		final boolean paging = !"true".equals(dataSourceConfig.get("debug_disable_paging"));
		if (paging) {
			// The second page of a source asks for start=100&limit=100.
			url += (url.contains("?") ? "&" : "?") + "start=" + start + "&limit=" + PAGE_SIZE;
		}
		if ("true".equals(dataSourceConfig.get("append_cas_ticket"))) {
			// Appended last, so the ticket is acquired for the URL that already carries the paging
			// parameters.
			url += (url.contains("?") ? "&" : "?") + "ticket="
					+ URLEncoder.encode(AuthenticationClientHolder.get().acquireTicket(url), "UTF-8");
		}
		final String body = httpClient.execute(new HttpGet(url), new BasicResponseHandler());
		final JsonArray itemsArray = new JsonParser().parse(body).getAsJsonObject()
				.getAsJsonArray(dataSourceConfig.get("items_property"));
		final List<Map<String, Object>> items = SearchJsonParser.jsonArrayToList(itemsArray);
		start += items.size();
		// A short page ends the source. 150 items take pages of 100 and 50. Exactly 100 items take
		// a second request that returns an empty list, and the next call gives null.
		done = !paging || items.size() < PAGE_SIZE;
		return items;
	}
}
