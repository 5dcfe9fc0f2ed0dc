package com.ralnoro.fcs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;
import com.ralnoro.svcs.standin.ServiceStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Background bulk loads from the data service stand-in, with their tracking entries. */
public class BulkLoadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceStandIn service;
	private HttpServletRequest request;
	private Search search;

	/** Writes {"property":[items]} with count generated items of the given kind. */
	public static void writeItems(final File file, final String property, final String kind, final String idField, final int first, final int count) throws Exception {
		// For example, ("people", "person", "personId", 1, 2) writes
		// {"people":[{"kind":"person","personId":1,"title":"harbour item 1","groups":["g1"]}, and
		// the same for 2]}.
		final StringBuilder sb = new StringBuilder("{\"" + property + "\":[");
		for (int i = first; i < first + count; i++) {
			sb.append(i == first ? "" : ",").append("{\"kind\":\"").append(kind).append("\",\"").append(idField).append("\":")
					.append(i).append(",\"title\":\"harbour item ").append(i).append("\",\"groups\":[\"g1\"]}");
		}
		// Creates the data folder on the first write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	public static int freePort() throws Exception {
		final ServerSocket socket = new ServerSocket(0);
		final int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Before
	public void setUp() throws Exception {
		// 150 cases take two pages at a page size of 100. The 3 more cases are numbered from 1001
		// so they don't overwrite these, which makes 153 in all.
		writeItems(new File(folder.getRoot(), "data/cases.json"), "items", "case", "caseId", 1, 150);
		writeItems(new File(folder.getRoot(), "data/more_cases.json"), "items", "case", "caseId", 1001, 3);
		writeItems(new File(folder.getRoot(), "data/people.json"), "people", "person", "personId", 1, 2);
		Files.write(new File(folder.getRoot(), "search-config.xml").toPath(),
				SearchTestSupport.resource("/config/search-config.xml").getBytes(StandardCharsets.UTF_8));
		final int port = freePort();
		service = new ServiceStandIn(port, folder.getRoot(), SearchTestSupport.SOLR_URL);
		final AuthenticationClient authenticationClient = new AuthenticationClient("http://127.0.0.1:" + port + "/SASLogon");
		authenticationClient.logon("tester", "secret");
		AuthenticationClientHolder.set(authenticationClient);
		request = SearchTestSupport.request("http", "127.0.0.1", port);
		// memo.xml adds a memo type with no data sources, which the refusal test relies on.
		search = SearchTestSupport.search("/config/search-config.xml", "/config/memo.xml");
		search.clearIndex();
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private void waitForTasks() throws Exception {
		// At most 600 polls of 100 ms, about one minute; the commit happens even if tasks remain.
		for (int i = 0; i < 600 && !TaskLauncherSingleton.getInstance().getSubmittedTasksMap().isEmpty(); i++) {
			Thread.sleep(100L);
		}
		search.forceCommit();
	}

	@Test
	public void bulkLoadAllIndexesEveryDataSourceAndTracksIt() throws Exception {
		search.bulkLoadAll(request);
		waitForTasks();
		final Map<String, Object> expected = new HashMap<String, Object>();
		// The counts from showIndexInfo are Long values, so the expected map uses 153L and 2L.
		expected.put("CASE", 153L);
		expected.put("PERSON", 2L);
		assertEquals(expected, search.showIndexInfo());
		assertEquals(1, SearchTestSupport.numFound(search, "__long_caseId:150", "g1"));

		final Map<String, String> tracked = new HashMap<String, String>();
		for (Map<String, String> entry : search.queryTrackingEntries()) {
			// The key is type name and zero-based data source index; the value is the pull URL and
			// the indexed total.
			tracked.put(entry.get("doc_type_name") + "|" + entry.get("datasource_index"),
					entry.get("pull_url") + " " + entry.get("num_items_indexed"));
		}
		// The total reaches 150 only if both pages were indexed and tracked.
		assertEquals("/data/cases.json 150", tracked.get("case|0"));
		assertEquals("/data/more_cases.json 3", tracked.get("case|1"));
		assertEquals("/data/people.json 2", tracked.get("person|0"));
	}

	@Test
	public void bulkLoadOfOneTypeLoadsOnlyItsDataSources() throws Exception {
		search.bulkLoad(request, "person");
		waitForTasks();
		final Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("PERSON", 2L);
		assertEquals(expected, search.showIndexInfo());
	}

	@Test
	public void theSubmittedTasksAreHandedOutAsASnapshot() throws Exception {
		// A data service that takes the request and never answers keeps the task running.
		final ServerSocket silent = new ServerSocket(0);
		try {
			final Map<Future, FetchAndIndexTask> before = TaskLauncherSingleton.getInstance().getSubmittedTasksMap();
			search.bulkLoad(SearchTestSupport.request("http", "127.0.0.1", silent.getLocalPort()), "person");
			// If the getter returned the live map, before would grow along with it and the
			// difference would be 0.
			assertEquals(1, TaskLauncherSingleton.getInstance().getSubmittedTasksMap().size() - before.size());
		} finally {
			// The socket is closed before waiting so that the stalled connection is dropped.
			silent.close();
		}
		waitForTasks();
	}

	@Test
	public void bulkLoadRefusesUnknownTypesAndTypesWithoutDataSources() throws Exception {
		assertRefused(search, "nothing", "Document type nothing not found in search config, cannot bulk load items of this document type.");
		assertRefused(search, "memo", "Document type memo has no declared data sources, cannot bulk load items of this document type.");
		// A Search built from memo.xml alone has no type with data sources, so bulkLoadAll itself
		// refuses.
		assertRefused(SearchTestSupport.search("/config/memo.xml"), null,
				"None of the document types contain any data source declarations; cannot submit any bulk loading tasks.");
	}

	private void assertRefused(final Search s, final String documentTypeName, final String message) {
		try {
			if (documentTypeName == null) {
				s.bulkLoadAll(request);
			} else {
				s.bulkLoad(request, documentTypeName);
			}
			// fail throws an AssertionError, which is not an Exception, so the catch below lets it
			// through and the test fails.
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
