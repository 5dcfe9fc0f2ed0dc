/*
 * Runs Search against a live Solr collection and checks the configuration map built from the XML,
 * the counts addReplace reports, group-filtered queries, typed indexing, merging updates, refusal
 * of bad JSON, and index info, ping and clear. setUp empties the index before each test. Every
 * test that queries calls forceCommit first so the added documents are visible. ITEMS is the
 * shared data: two cases, one person and one item whose kind matches neither configured type,
 * which is why four items are received but only three are indexed.
 */
package com.ralnoro.fcs.search;

import static com.ralnoro.fcs.search.SearchTestSupport.numFound;
import static com.ralnoro.fcs.search.SearchTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The library's core jobs against the real Solr: configuration, indexing, query, index info. */
public class SearchTest {
	/**
	 * Case 2 gives its id and amount as strings, and case 1 gives a date with a -05:00 offset; the
	 * typed-field test relies on both. Groups decide visibility: case 1 is in g1 and g2, case 2
	 * only in g2, the person only in g1, and the unknown item has none.
	 */
	private static final String ITEMS = "["
			+ "{\"kind\":\"case\",\"caseId\":1,\"title\":\"Alpha harbour\",\"status\":\"open\",\"amount\":10.5,"
			+ "\"urgent\":true,\"openedOn\":\"2024-03-01T10:00:00-0500\",\"groups\":[\"g1\",\"g2\"]},"
			+ "{\"kind\":\"case\",\"caseId\":\"2\",\"title\":\"Beta harbour\",\"status\":\"closed\",\"amount\":\"99\",\"groups\":[\"g2\"]},"
			+ "{\"kind\":\"person\",\"personId\":\"p1\",\"fullName\":\"Ada Harbour\",\"groups\":[\"g1\"]},"
			+ "{\"kind\":\"unknown\",\"caseId\":3}]";

	private Search search;

	@Before
	public void setUp() throws Exception {
		search = SearchTestSupport.search("/config/search-config.xml");
		// Emptied before each test so that the counts asserted below see only what that test adds.
		search.clearIndex();
	}

	@Test
	public void configurationShowsBothTypesTheirFieldsFacetsAndLayouts() {
		final Map<String, Object> config = search.getConfig();
		assertEquals(2, ((List) config.get("document_types")).size());
		// Facet keys are compared in order, so the map must keep status before the amount facet.
		assertEquals(Arrays.asList("status", "__double_amount"),
				Arrays.asList(((Map) config.get("facet_configuration")).keySet().toArray()));
		assertEquals(SearchTestSupport.SOLR_URL, ((Map) config.get("search_engine")).get("url"));
		// The admin URL is the engine URL with its collection path removed.
		assertEquals("http://127.0.0.1:8983/solr", ((Map) config.get("search_engine")).get("solrAdminURL"));

		final Map<String, Object> caseType = search.getDocumentTypeConfigByName("case");
		assertEquals("com.ralnoro.fcs.search.GenericIndexer", caseType.get("indexer_class"));
		// Three settings joined with spaces in one comparison: security field, discriminator field
		// name and discriminator value.
		assertEquals("groups kind case", caseType.get("security_field") + " " + caseType.get("type_discriminator_field_name")
				+ " " + caseType.get("type_discriminator_field_value"));
		final Map<String, String> dataSource = ((List<Map<String, String>>) caseType.get("data_sources")).get(0);
		assertEquals("com.ralnoro.fcs.search.HttpRestFetcher", dataSource.get("fetcher_class"));
		assertEquals("items", dataSource.get("items_property"));
		// Data source flags come back as the strings "true" and "false", not as booleans.
		assertEquals("true", dataSource.get("append_cas_ticket"));
		assertEquals("false", dataSource.get("debug_disable_paging"));
		// Index 3 is the fourth field of the case type.
		final Map<String, String> opened = ((List<Map<String, String>>) caseType.get("fields")).get(3);
		assertEquals("openedOn", opened.get("name_out"));
		assertEquals("date", opened.get("datatype"));
		final Map<String, Object> caseLayout = (Map<String, Object>) caseType.get("display_layout");
		assertEquals(Arrays.asList(singletonMap("field_name", "{title}")), caseLayout.get("title_fields"));
		// The case layout gives no limit, so the default constant is filled in; the person layout
		// below gives its own limit, kept as the string "3".
		assertEquals(Search.SHOW_MORE_LIMIT_DEFAULT, caseLayout.get("show_more_limit"));

		final Map<String, Object> personLayout = (Map<String, Object>) search.getDocumentTypeConfigByName("person").get("display_layout");
		final Map<String, String> meta = ((List<Map<String, String>>) personLayout.get("meta_fields")).get(0);
		assertEquals("Id", meta.get("field_label"));
		assertEquals("true", meta.get("display_field_name_or_label"));
		assertEquals("false", ((List<Map<String, String>>) personLayout.get("title_fields")).get(0).get("display_field_name_or_label"));
		assertEquals("3", personLayout.get("show_more_limit"));
		// An unknown type name yields null rather than an exception.
		assertNull(search.getDocumentTypeConfigByName("nothing"));
	}

	@Test
	public void itemsOfBothTypesAreIndexedAndFoundOnlyForTheirGroups() throws Exception {
		final Map<String, Object> result = search.addReplace(ITEMS);
		assertEquals(4, result.get(Search.NUMBER_OF_ITEMS_RECEIVED_KEY));
		assertEquals(3, result.get(Search.NUMBER_OF_ITEMS_INDEXED_KEY));
		// The item of unknown kind is counted as not indexed; the call does not fail.
		assertEquals(1, result.get(Search.NUMBER_OF_ITEMS_NOT_INDEXED_KEY));
		// Commits so that the queries below can see the three new documents.
		search.forceCommit();

		final JsonObject reply = query(search, "alpha", "g1");
		assertEquals(1, reply.getAsJsonObject("response").get("numFound").getAsLong());
		// The id joins kind and caseId: kind "case" and caseId 1 give "case_1".
		assertEquals("case_1", reply.getAsJsonObject("response").getAsJsonArray("docs").get(0).getAsJsonObject().get("__id").getAsString());
		// The reply carries the layouts of all types, keyed in upper case, even though only a case
		// matched.
		assertTrue(reply.getAsJsonObject("SISearchDisplayLayout").has("PERSON"));
		assertTrue(reply.getAsJsonObject("facet_configuration").has("__double_amount"));
		// The locale comes from the request bound in SearchTestSupport, whose Locale.CANADA_FRENCH
		// renders as fr_CA.
		assertTrue(reply.toString().contains("\"queryRequestLocale\":\"fr_CA\""));
		assertTrue(reply.getAsJsonObject("stats").toString().contains("__double_amount"));

		// No item carries group g3, so nothing is visible.
		assertEquals(0, numFound(search, "alpha", "g3"));
		// "harbour" in g1 finds case 1 and the person (2), and "beta" in g2 finds case 2 (1), so
		// the sum is 3.
		assertEquals(3, numFound(search, "harbour", "g1") + numFound(search, "beta", "g2"));
		// The "&fq=" text inside q acts as a filter: of the two g1 harbour hits, only the person
		// remains.
		assertEquals(1, numFound(search, "harbour&fq=__type:PERSON", "g1"));
		// Case 2 is the only closed case, but it is not in g1, so the filters leave nothing.
		assertEquals(0, numFound(search, "harbour&fq=__type:CASE&fq=status:closed", "g1"));
		// Without a leading "&", the "fq=1" text does not stop case 1 from matching.
		assertEquals(1, numFound(search, "alpha fq=1", "g1"));
		// With null groups the reply is a plain error text, not JSON, so it is compared as a
		// string.
		assertEquals("error, this user does not belong to any OMR groups", search.query("alpha", null, 0, 10, null));
	}

	@Test
	public void datesWithAnOffsetAndNumbersGivenAsStringsAreIndexedTyped() throws Exception {
		search.addReplace(ITEMS);
		search.forceCommit();
		// 10:00 at offset -0500 is 15:00 UTC, so the date is stored normalised to Z.
		assertEquals(1, numFound(search, "__date_openedOn:\"2024-03-01T15:00:00Z\"", "g1"));
		// The string caseId "2" is indexed as a long and the string amount "99" as a double, which
		// falls in the range 98 to 100.
		assertEquals(1, numFound(search, "__long_caseId:2 AND __double_amount:[98 TO 100]", "g2"));
		// Case 1 is in g2 as well as g1, so its boolean field is visible to g2.
		assertEquals(1, numFound(search, "__boolean_urgent:true", "g2"));
	}

	@Test
	public void addReplaceOfAListKeepsOnlyTheNamedType() throws Exception {
		// Builds the parsed item list that the list overload takes instead of raw JSON.
		final List<Map<String, Object>> items = SearchJsonParser.jsonArrayToList(
				new com.google.gson.JsonParser().parse(ITEMS).getAsJsonArray());
		// Only the person is indexed; both cases and the unknown item are skipped.
		assertEquals(1, search.addReplace(items, "person").get(Search.NUMBER_OF_ITEMS_INDEXED_KEY));
		search.forceCommit();
		// Counts are keyed by upper-case type with Long values, and a type with no documents has
		// no key.
		assertEquals(singletonMap("PERSON", 1L), search.showIndexInfo());
	}

	@Test
	public void addUpdateMergesIntoTheIndexedItem() throws Exception {
		search.addReplace(ITEMS);
		// A null value removes the status field, and fields not named keep their indexed values.
		search.addUpdate("[{\"kind\":\"case\",\"caseId\":1,\"title\":\"Gamma\",\"status\":null}]");
		search.forceCommit();
		final JsonObject doc = query(search, "__id:case_1", "g1").getAsJsonObject("response")
				.getAsJsonArray("docs").get(0).getAsJsonObject();
		// The title comes back as a one-element array.
		assertEquals("[\"Gamma\"]", doc.get("title").toString());
		assertFalse(doc.has("__string_status") || doc.has("status"));
		// Queried in g2, which case 1 also belongs to, to show that the amount and date survived
		// the update.
		assertEquals(1, numFound(search, "gamma AND __double_amount:10.5 AND __date_openedOn:[* TO *]", "g2"));
	}

	@Test
	public void aJsonThatIsNotANonEmptyArrayIsRefused() throws Exception {
		try {
			// A JSON object instead of an array is refused.
			search.addReplace("{\"kind\":\"case\"}");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("parameter 'jsonMessage' must contain a json array", e.getMessage());
		}
		try {
			// An empty array is refused with its own message.
			search.addUpdate("[]");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("parameter 'jsonMessage' must contain a json array with length greater than 0", e.getMessage());
		}
	}

	@Test
	public void indexInfoPingAndClear() throws Exception {
		search.addReplace(ITEMS);
		search.forceCommit();
		final Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("CASE", 2L);
		expected.put("PERSON", 1L);
		// Two cases and one person; the unknown item is not counted.
		assertEquals(expected, search.showIndexInfo());
		assertEquals("OK", search.ping().get("status"));
		assertTrue(search.isAvailable());
		search.clearIndex();
		// After clearing, the map is empty rather than holding zero counts.
		assertTrue(search.showIndexInfo().isEmpty());
		// An engine URL that is neither a Solr URL nor a ZooKeeper address gives no server.
		assertFalse(SearchTestSupport.searchAt("nosolr", null, null, "/config/search-config.xml").isAvailable());
	}

	/**
	 * Builds a one-entry map, compared through Map.equals so the map class on the other side does
	 * not matter.
	 */
	private static Map<String, Object> singletonMap(final String key, final Object value) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
}
