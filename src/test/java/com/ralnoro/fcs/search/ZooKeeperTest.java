package com.ralnoro.fcs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The library's jobs through the ZooKeeper address of the project's SolrCloud. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZooKeeperTest {

	// Runs first: the ZooKeeper connection, once made, is kept for the JVM.
	@Test
	public void a_anAddressWhereNothingListensFailsWithSearchsMessage() throws Exception {
		// Building the Search does not fail; the error surfaces at the first call that needs the
		// engine.
		final Search search = SearchTestSupport.searchAt("127.0.0.1:1", null, null, "/config/search-config.xml");
		try {
			search.showIndexInfo();
			fail();
		} catch (Exception e) {
			assertEquals("Problem with ZooKeeper communication at [127.0.0.1:1]", e.getMessage());
		}
	}

	@Test
	public void b_itemsAreIndexedQueriedAndCountedThroughZooKeeper() throws Exception {
		final Search search = SearchTestSupport.searchAt(SearchTestSupport.ZOOKEEPER_ADDRESS, null, null, "/config/search-config.xml");
		// Cleared so that the per-type counts below are exact.
		search.clearIndex();
		search.addReplace("[{\"kind\":\"case\",\"caseId\":7,\"title\":\"Cloud harbour\",\"groups\":[\"g1\"]},"
				+ "{\"kind\":\"person\",\"personId\":\"p7\",\"fullName\":\"Cloud Walker\",\"groups\":[\"g2\"]}]");
		// The update adds the status that the query below filters on, so the query finds the case
		// only if the update merged into it.
		search.addUpdate("[{\"kind\":\"case\",\"caseId\":7,\"status\":\"open\"}]");
		search.forceCommit();
		final JsonObject reply = SearchTestSupport.query(search, "cloud AND status:open", "g1");
		assertEquals(1, reply.getAsJsonObject("response").get("numFound").getAsLong());
		assertTrue(reply.has("SISearchDisplayLayout") && reply.has("facet_configuration"));
		// showIndexInfo counts every type regardless of group, so the person in g2 is counted too.
		assertEquals(1L, search.showIndexInfo().get("CASE"));
		assertEquals(1L, search.showIndexInfo().get("PERSON"));
	}
}
