/*
 * Tests attachment indexing against the Solr at SearchTestSupport.SOLR_URL, using in-memory
 * attachment and comment services. The methods run in name order. The first seeds two attachment
 * documents directly through SolrJ and checks that deleteAttachment on a new Search removes only
 * one of them. The second indexes attachment items belonging to a parent and to its comments, then
 * checks which texts and metadata become searchable and that a later delete removes one text only.
 * Each test empties the index before it starts.
 */
package com.ralnoro.fcs.search;

import static com.ralnoro.fcs.search.SearchTestSupport.numFound;
import static com.ralnoro.fcs.search.SearchTestSupport.query;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.InMemoryAttachmentService;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.InMemoryCommentService;
import com.ralnoro.svcs.dav.client.ContentDTO;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Attachments of a parent and of its comments, indexed with Tika's text through Search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachmentIndexerTest {
	/**
	 * Parents use this entity type; in this data, attachments of comments are added under entity
	 * type 6, keyed by the comment id.
	 */
	private static final long CASE_ENTITY_TYPE = 10L;
	private static final String[] CONFIG = {"/config/search-config.xml", "/config/attachments.xml"};

	private static String item(final long attachmentId, final long parentKey) {
		// An item carries only ids and groups. The filename, creator, size and text queried below
		// come from the attachment service.
		return "{\"kind\":\"attachment\",\"attachmentId\":" + attachmentId
				+ ",\"parent_entityTypeID\":" + CASE_ENTITY_TYPE + ",\"parent_key\":" + parentKey + ",\"groups\":[\"g1\"]}";
	}

	private static Attachment attachment(final long id, final String name, final String content) {
		// The size is the UTF-8 byte length of the content; "The zebra crossed the harbour." is 30
		// bytes, as the size query below expects.
		return new Attachment(id, name, "about " + name, "jsmith", new Date(),
				new ContentDTO(content.getBytes(StandardCharsets.UTF_8)));
	}

	// Runs first in its JVM: deleteAttachment must obtain the Solr server itself.
	@Test
	public void a_deleteAttachmentAsTheFirstCallRemovesOnlyThatAttachment() throws Exception {
		final HttpSolrServer solr = new HttpSolrServer(SearchTestSupport.SOLR_URL);
		// Emptying the index first means only the two seeded documents exist.
		solr.deleteByQuery("*:*");
		for (long id = 1; id <= 2; id++) {
			final SolrInputDocument doc = new SolrInputDocument();
			// Built by hand with the __id, __type and __long_attachmentId fields, which
			// deleteAttachment and showIndexInfo are expected to match.
			doc.setField("__id", "attachment_" + id);
			doc.setField("__type", "ATTACHMENT");
			doc.setField("__long_attachmentId", id);
			solr.add(doc);
		}
		solr.commit();
		final Search search = SearchTestSupport.search(CONFIG);
		search.deleteAttachment(1L);
		search.forceCommit();
		assertEquals(1L, search.showIndexInfo().get("ATTACHMENT"));
		assertEquals(1L, solr.query(new SolrQuery("__long_attachmentId:2")).getResults().getNumFound());
	}

	@Test
	public void b_attachmentsOfTheParentAndOfItsCommentsAreIndexedWithTheirText() throws Exception {
		// The service may give null for a parent without attachments.
		final InMemoryAttachmentService attachments = new InMemoryAttachmentService() {
			@Override
			public List<Attachment> find(final long entityTypeId, final String parentKey) {
				final List<Attachment> found = super.find(entityTypeId, parentKey);
				// Empty results are turned into null, so indexing is checked against a service
				// that answers null.
				return found.isEmpty() ? null : found;
			}
		};
		final InMemoryCommentService comments = new InMemoryCommentService();
		attachments.add(CASE_ENTITY_TYPE, "100", attachment(1L, "Notes.TXT", "The zebra crossed the harbour."));
		comments.add(CASE_ENTITY_TYPE, "100", new Comment(55L));
		attachments.add(6L, "55", attachment(2L, "page.html", "<html><body><p>A quokka smiled.</p></body></html>"));
		attachments.add(CASE_ENTITY_TYPE, "100", attachment(3L, "diagram.bin", "walrus"));
		attachments.add(CASE_ENTITY_TYPE, "100", attachment(5L, "empty.txt", ""));
		comments.add(CASE_ENTITY_TYPE, "200", new Comment(56L));
		attachments.add(6L, "56", attachment(8L, "otter.txt", "An otter floated by."));
		final Search search = SearchTestSupport.searchAt(SearchTestSupport.SOLR_URL, attachments, comments, CONFIG);
		search.clearIndex();

		final String items = "[" + item(1, 100) + "," + item(2, 100) + "," + item(3, 100) + "," + item(4, 100) + ","
				+ item(5, 100) + "," + item(8, 200) + "]";
		// Six items, but four are indexed: attachment 4 is not in the service, and the count of 4
		// plus the four hits found below (1, 2, 3 and 8) show that empty attachment 5 is left out
		// as well.
		assertEquals(4, search.addReplace(items).get(Search.NUMBER_OF_ITEMS_INDEXED_KEY));
		search.forceCommit();

		final JsonObject zebra = query(search, "zebra", "g1").getAsJsonObject("response")
				.getAsJsonArray("docs").get(0).getAsJsonObject();
		assertEquals("attachment_1", zebra.get("__id").getAsString());
		assertEquals(1, numFound(search, "quokka AND __id:attachment_2", "g1"));
		assertEquals(1, numFound(search, "attachment_filename:\"Notes.TXT\" AND attachment_extension:txt"
				+ " AND __long_attachment_size:30 AND attachment_creator:jsmith", "g1"));
		// Not an accepted extension: indexed with its service metadata only.
		assertEquals(1, numFound(search, "attachment_filename:\"diagram.bin\"", "g1"));
		// The .bin document's content text is not indexed.
		assertEquals(0, numFound(search, "walrus", "g1"));
		// The parent of the otter has no attachments of its own, only its comment has.
		assertEquals(1, numFound(search, "otter AND __id:attachment_8", "g1"));
		assertEquals(4L, search.showIndexInfo().get("ATTACHMENT"));

		// Deleting attachment 2 must remove its text while leaving attachment 1's.
		search.deleteAttachment(2L);
		search.forceCommit();
		assertEquals(0, numFound(search, "quokka", "g1"));
		assertEquals(1, numFound(search, "zebra", "g1"));
	}
}
