/*
 * Builds Search the way a host would: it reads config XML from the test classpath, binds a fake
 * servlet request on the current thread and passes an inline SearchConfig that points at either a
 * Solr URL or a ZooKeeper address. query and numFound wrap Search.query for one group and parse
 * its JSON reply. Tests must build Search here, on their own thread, because the request is held
 * in a ThreadLocal.
 */
package com.ralnoro.fcs.search;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

/** Builds Search the way a host does, against the Solr that scripts/solr.sh starts. */
public final class SearchTestSupport {
	/**
	 * The collection URL used by most tests; SearchTest also checks that it reappears in the
	 * configuration map.
	 */
	public static final String SOLR_URL = "http://127.0.0.1:8983/solr/EntCaseMgmtCollection";
	/**
	 * The ZooKeeper address of the cloud setup; searchAt accepts it in place of a Solr URL.
	 */
	static final String ZOOKEEPER_ADDRESS = "127.0.0.1:9983";

	private SearchTestSupport() {
	}

	public static String resource(final String name) {
		final InputStream in = SearchTestSupport.class.getResourceAsStream(name);
		// The "\A" delimiter makes the single token the whole stream. A missing resource gives a
		// null stream, which Scanner refuses, and an empty resource makes next() throw.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** A Search over the named config XML resources, with a request bound in RequestHolder as a host does. */
	static Search searchAt(final String url, final AttachmentServiceInterface attachmentService,
			final CommentServiceInterface commentService, final String... configResources) throws Exception {
		final List<String> xml = new ArrayList<String>();
		for (String name : configResources) {
			xml.add(resource(name));
		}
		// Bound on this thread before the Search is built; a Search used from another thread sees
		// no request.
		RequestHolder.setRequest(request("http", "127.0.0.1", 8080));
		return new Search(new SearchConfig() {
			public List<String> getConfigXmlAsString() { return xml; }
			public String getSearchEngineType() { return "solr"; }
			public String getSearchEngineUrl() { return url; }
			// No collection and no protocol are set, so only the engine URL locates Solr.
			public String getSearchCollection() { return null; }
			public String getSearchGetProtocol() { return null; }
		}, attachmentService, commentService);
	}

	public static Search search(final String... configResources) throws Exception {
		return searchAt(SOLR_URL, null, null, configResources);
	}

	static HttpServletRequest request(final String scheme, final String serverName, final int port) {
		// A dynamic proxy answers only locale, scheme, server name and port. Any other request
		// method throws UnsupportedOperationException naming it, which shows when Search starts
		// calling a new one.
		return (HttpServletRequest) Proxy.newProxyInstance(SearchTestSupport.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getLocale": return Locale.CANADA_FRENCH;
						case "getScheme": return scheme;
						case "getServerName": return serverName;
						case "getServerPort": return port;
						default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/** The parsed reply of Search.query for one group. */
	static JsonObject query(final Search search, final String q, final String group) {
		// Asks for rows 0 to 50 with a one-group list; the reply text is parsed as a JSON object,
		// so an error-text reply fails here.
		return new JsonParser().parse(search.query(q, Arrays.asList(group), 0, 50, null)).getAsJsonObject();
	}

	public static long numFound(final Search search, final String q, final String group) {
		return query(search, q, group).getAsJsonObject("response").get("numFound").getAsLong();
	}
}
