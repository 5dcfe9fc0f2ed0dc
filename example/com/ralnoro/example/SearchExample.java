/*
 * Runs the Search library once from the command line, the way a host web application would. It
 * reads every .xml file of the config folder as search config, in file-name order, and binds a
 * proxy servlet request and a logged-on authentication client into their holders. It then builds
 * Search, indexes a JSON file, commits, queries, and prints the index info and availability. Last,
 * it starts a background bulk load of all data sources, polls the task launcher until no submitted
 * task is left, commits again and exits.
 */
package com.ralnoro.example;

import com.ralnoro.fcs.search.Search;
import com.ralnoro.fcs.search.SearchConfig;
import com.ralnoro.fcs.search.TaskLauncherSingleton;
import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.svcs.attachments.client.InMemoryAttachmentService;
import com.ralnoro.svcs.comments.client.InMemoryCommentService;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The host's part of using the Search library, as a web application does it, and the library's jobs.
 * Usage: SearchExample <config folder> <items.json> <Solr URL or ZooKeeper address> <service URL> <group> [query]
 */
public final class SearchExample {

	public static void main(final String[] args) throws Exception {
		final File[] files = new File(args[0]).listFiles();
		// listFiles gives no order, so sorting makes the config documents reach Search in
		// file-name order.
		Arrays.sort(files);
		final List<String> configXml = new ArrayList<String>();
		for (File f : files) {
			if (f.getName().endsWith(".xml")) {
				configXml.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		}
		final String searchEngineUrl = args[2];
		final URL serviceUrl = new URL(args[3]);
		// The query is made for a list holding just this one group.
		final List<String> groups = Arrays.asList(args[4]);
		// Without a sixth argument, the Solr query *:* matches every document.
		final String q = args.length > 5 ? args[5] : "*:*";

		// The host binds the current request, and logs on for the background tasks.
		final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SearchExample.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, a) -> {
					switch (method.getName()) {
						case "getLocale": return Locale.US;
						case "getScheme": return serviceUrl.getProtocol();
						case "getServerName": return serviceUrl.getHost();
						// URL.getPort returns -1 when the service URL has no explicit port, so a
						// bulk load task's base URL would end in ":-1".
						case "getServerPort": return serviceUrl.getPort();
						default: throw new UnsupportedOperationException(method.getName());
					}
				});
		RequestHolder.setRequest(request);
		final AuthenticationClient authenticationClient = new AuthenticationClient(serviceUrl + "/SASLogon");
		authenticationClient.logon("example", "example");
		AuthenticationClientHolder.set(authenticationClient);

		// By the SearchConfig docs, a null collection means the default one and a null get
		// protocol means http.
		final Search search = new Search(new SearchConfig() {
			public List<String> getConfigXmlAsString() { return configXml; }
			public String getSearchEngineType() { return "solr"; }
			public String getSearchEngineUrl() { return searchEngineUrl; }
			public String getSearchCollection() { return null; }
			public String getSearchGetProtocol() { return null; }
		}, new InMemoryAttachmentService(), new InMemoryCommentService());

		// The whole items file is handed over as one JSON string.
		System.out.println("addReplace: " + search.addReplace(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8)));
		search.forceCommit();
		System.out.println("query " + q + " for " + groups + ": " + search.query(q, groups, 0, 10, null));
		System.out.println("showIndexInfo: " + search.showIndexInfo());
		System.out.println("isAvailable: " + search.isAvailable());

		search.bulkLoadAll(request);
		// Waits, checking every 200 ms and with no time limit, until the launcher's map of
		// submitted tasks is empty.
		while (!TaskLauncherSingleton.getInstance().getSubmittedTasksMap().isEmpty()) {
			Thread.sleep(200L);
		}
		// A second commit covers the items that the background tasks added.
		search.forceCommit();
		System.out.println("showIndexInfo after bulkLoadAll: " + search.showIndexInfo());
		// The task launcher's worker thread would keep the JVM alive.
		System.exit(0);
	}
}
