/*
 * Stand-in for the maker's data and config service and its logon server (not available): a small
 * HTTP server over a folder, for BulkLoadUtility and HttpRestFetcher.
 *   /SASLogon?direct_authentication_ticket=..&service=URL  redirects to URL
 *   .../config.json      the JSON of Search.getConfig() for a Search built from the folder's *.xml files
 *   .../configxml.json   a flat JSON object: file name to the text of each of those *.xml files
 *   any other path       that file of the folder; for a JSON object, the start and limit query
 *                        parameters cut each of its top-level arrays to that page
 * Start: java ... com.ralnoro.svcs.standin.ServiceStandIn <port> <folder> <Solr URL or ZooKeeper address>
 */
package com.ralnoro.svcs.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnoro.fcs.search.Search;
import com.ralnoro.fcs.search.SearchConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServiceStandIn implements HttpHandler {
	/** The path of the logon server's ticket redirect. */
	public static final String LOGON_PATH = "/SASLogon";

	private final File folder;
	private final String configJson;
	private final String configXmlJson;
	private final HttpServer server;

	public ServiceStandIn(final int port, final File folder, final String solrUrl) throws Exception {
		this.folder = folder;
		final Map<String, String> xmlFiles = new LinkedHashMap<String, String>();
		final File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().endsWith(".xml")) {
				xmlFiles.put(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		}
		final List<String> xmlList = new ArrayList<String>(xmlFiles.values());
		final Search search = new Search(new SearchConfig() {
			public List<String> getConfigXmlAsString() { return xmlList; }
			public String getSearchEngineType() { return "solr"; }
			public String getSearchEngineUrl() { return solrUrl; }
			public String getSearchCollection() { return null; }
			public String getSearchGetProtocol() { return null; }
		}, null, null);
		configJson = new Gson().toJson(search.getConfig());
		configXmlJson = new Gson().toJson(xmlFiles);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		final String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals(LOGON_PATH)) {
			if (params.get("direct_authentication_ticket") == null || params.get("service") == null) {
				send(exchange, 403, "no ticket or service");
			} else {
				exchange.getResponseHeaders().set("Location", params.get("service"));
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			}
		} else if (name.equals("config.json")) {
			send(exchange, 200, configJson);
		} else if (name.equals("configxml.json")) {
			send(exchange, 200, configXmlJson);
		} else {
			final File file = new File(folder, path);
			if (!file.isFile()) {
				send(exchange, 404, "not found: " + path);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			if (name.endsWith(".json") && (params.containsKey("start") || params.containsKey("limit"))) {
				body = page(new String(body, StandardCharsets.UTF_8), params).getBytes(StandardCharsets.UTF_8);
			}
			send(exchange, 200, body);
		}
	}

	/** Cuts each top-level array of a JSON object to the page that start and limit ask for. */
	private static String page(final String body, final Map<String, String> params) {
		final JsonElement root = new JsonParser().parse(body);
		if (!root.isJsonObject()) {
			return body;
		}
		final int start = Integer.parseInt(params.containsKey("start") ? params.get("start") : "0");
		final int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
		final JsonObject object = root.getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getValue().isJsonArray()) {
				final JsonArray all = entry.getValue().getAsJsonArray();
				final JsonArray cut = new JsonArray();
				for (int i = start; i < all.size() && i - start < limit; i++) {
					cut.add(all.get(i));
				}
				entry.setValue(cut);
			}
		}
		return object.toString();
	}

	private static Map<String, String> parseQuery(final String rawQuery) throws IOException {
		final Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(final HttpExchange exchange, final int status, final byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		final OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	public static void main(final String[] args) throws Exception {
		final int port = Integer.parseInt(args[0]);
		new ServiceStandIn(port, new File(args[1]), args[2]);
		System.out.println("Service stand-in listening on http://127.0.0.1:" + port + "/ over folder " + args[1]);
	}
}
