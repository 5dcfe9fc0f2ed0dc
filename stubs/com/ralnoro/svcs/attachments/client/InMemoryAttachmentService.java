/*
 * Stand-in for the attachment service (the maker's server is not available): attachments held in
 * memory, filled by the host.
 */
package com.ralnoro.svcs.attachments.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryAttachmentService implements AttachmentServiceInterface {
	private final Map<String, List<Attachment>> byParent = new HashMap<String, List<Attachment>>();
	private final Map<Long, Attachment> byId = new HashMap<Long, Attachment>();

	/** Stores an attachment under its parent entity. */
	public synchronized void add(final long entityTypeId, final String parentKey, final Attachment attachment) {
		final String key = entityTypeId + "|" + parentKey;
		if (!byParent.containsKey(key)) {
			byParent.put(key, new ArrayList<Attachment>());
		}
		byParent.get(key).add(attachment);
		byId.put(attachment.getId(), attachment);
	}

	@Override
	public synchronized List<Attachment> find(final long entityTypeId, final String parentKey) {
		final List<Attachment> found = byParent.get(entityTypeId + "|" + parentKey);
		return found == null ? new ArrayList<Attachment>() : new ArrayList<Attachment>(found);
	}

	@Override
	public synchronized Attachment getById(final long id) {
		return byId.get(id);
	}
}
