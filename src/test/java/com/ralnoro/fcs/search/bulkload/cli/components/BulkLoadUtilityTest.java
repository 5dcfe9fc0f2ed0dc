/*
 * Runs BulkLoadUtility as a separate java process, twice: first to push pages from the service
 * into a queue folder, then to pop and index them. The test builds a service folder of config XML,
 * data JSON and attachment content, serves it with ServiceStandIn on a free port, and plants a
 * broken queue file between the two runs. It then checks the queue subfolders, the logs, the
 * emptied download folder and the per-type counts in Solr.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.fcs.search.BulkLoadTest;
import com.ralnoro.fcs.search.Search;
import com.ralnoro.fcs.search.SearchTestSupport;
import com.ralnoro.svcs.standin.ServiceStandIn;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line tool, started with java and its -D properties, against the service stand-in and Solr. */
public class BulkLoadUtilityTest {
	/**
	 * Every file the test and the child processes write lives here and is removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set before the first start call, which reads it for the service URLs.
	 */
	private int port;

	private void write(final File file, final String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts a child JVM with this test's classpath, one -D flag naming the action, and output
	 * plus errors sent to a file named after the action. folder.newFile throws if that file
	 * exists, so each action can run only once per test.
	 */
	private Process start(final File queue, final String action) throws Exception {
		final List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dlog4j.configuration=" + new File(getClass().getResource("/log4j.properties").toURI()).getPath(),
				"-Dsearch.logon.url=http://127.0.0.1:" + port + "/SASLogon", "-Dsearch.logon.username=loader",
				"-Dsearch.logon.password=secret", "-Dsearch.index.service.url=http://127.0.0.1:" + port + "/search",
				"-Dsearch.q.directory=" + queue, "-Dsearch.selected.document.types=case,attachment",
				"-Dsearch.attachments.temp.directory=" + new File(folder.getRoot(), "downloads"), "-D" + action + "=true",
				BulkLoadUtility.class.getName()));
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(folder.newFile(action + ".out")).start();
	}

	private static TreeSet<String> names(final File dir) {
		final String[] names = dir.list();
		// A missing folder lists as null and is turned into an empty set; the TreeSet sorts names
		// for stable comparison.
		return new TreeSet<String>(names == null ? new ArrayList<String>() : Arrays.asList(names));
	}

	@Test
	public void pushThenPopIndexesEveryPageAndRejectsABadQueueFile() throws Exception {
		final File service = folder.newFolder("service");
		write(new File(service, "search-config.xml"), SearchTestSupport.resource("/config/search-config.xml"));
		write(new File(service, "attachments.xml"), SearchTestSupport.resource("/config/attachments.xml"));
		BulkLoadTest.writeItems(new File(service, "data/cases.json"), "items", "case", "caseId", 1, 150);
		BulkLoadTest.writeItems(new File(service, "data/more_cases.json"), "items", "case", "caseId", 1001, 3);
		// The person data is served but person is not among the selected types, so no person page
		// should appear.
		BulkLoadTest.writeItems(new File(service, "data/people.json"), "people", "person", "personId", 1, 2);
		write(new File(service, "data/attachments.json"), "{\"items\":[{\"kind\":\"attachment\",\"attachmentId\":7,\"groups\":[\"g1\"]}]}");
		write(new File(service, "content/7"), "The walrus sleeps on the pier.");
		port = BulkLoadTest.freePort();
		final ServiceStandIn serviceStandIn = new ServiceStandIn(port, service, SearchTestSupport.SOLR_URL);
		final Search search = SearchTestSupport.search("/config/search-config.xml", "/config/attachments.xml");
		search.clearIndex();
		final File queue = new File(folder.getRoot(), "queue");
		final File unprocessed = new File(queue, Constants.FOLDER_UNPROCESSED);

		assertEquals(0, start(queue, Constants.PROPERTY_ACTION_PUSH_TO_Q).waitFor());
		// Four pages: the 153 cases spread over three files, and one attachment file.
		assertEquals("[attachment_0_0.json, case_0_0.json, case_0_100.json, case_1_0.json]", names(unprocessed).toString());

		// Planted after the push, so only the pop run meets the broken file.
		write(new File(unprocessed, "case_0_900.json"), "{\"items\": [ broken");
		final Process pop = start(queue, Constants.PROPERTY_ACTION_POP_FROM_Q);
		// Polls every 100 ms, up to 1200 times (120 seconds), until the pop run has taken every
		// file. The loop ends either way, so a stuck run surfaces in the later assertions.
		for (int i = 0; i < 1200 && !names(unprocessed).isEmpty(); i++) {
			Thread.sleep(100L);
		}
		final OutputStream stdin = pop.getOutputStream();
		// A "stop" line on its input ends the pop run, which should then exit with 0.
		stdin.write("stop\n".getBytes(StandardCharsets.UTF_8));
		stdin.close();
		assertEquals(0, pop.waitFor());
		serviceStandIn.stop();
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), Constants.PROPERTY_ACTION_POP_FROM_Q + ".out").toPath()),
				StandardCharsets.UTF_8).contains("Finished."));

		// All five files end in processed, but only the four good ones are accepted; the broken
		// one leaves a rejection log instead.
		assertEquals(5, names(new File(queue, Constants.FOLDER_PROCESSED)).size());
		assertEquals(4, names(new File(queue, Constants.FOLDER_ACCEPTED)).size());
		assertEquals("[case_0_900.json.log]", names(new File(queue, Constants.FOLDER_REJECTED)).toString());
		assertTrue(new String(Files.readAllBytes(new File(queue, Constants.FOLDER_REJECTED + "/case_0_900.json.log").toPath()),
				StandardCharsets.UTF_8).startsWith(Constants.STATUS_UNSUCCESSFUL));
		// No downloaded attachment content is left in the temp directory.
		assertTrue(names(new File(folder.getRoot(), "downloads")).isEmpty());

		final Map<String, Object> expected = new HashMap<String, Object>();
		// 150 plus 3 cases; no person count, since that type was not selected.
		expected.put("CASE", 153L);
		expected.put("ATTACHMENT", 1L);
		assertEquals(expected, search.showIndexInfo());
		// The attachment's text content from content/7 is searchable for its group g1.
		assertEquals(1, SearchTestSupport.numFound(search, "walrus", "g1"));
	}
}
