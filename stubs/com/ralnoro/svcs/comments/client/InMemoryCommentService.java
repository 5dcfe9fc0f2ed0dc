/*
 * Stand-in for the comment service (the maker's server is not available): comments held in
 * memory, filled by the host.
 */
package com.ralnoro.svcs.comments.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryCommentService implements CommentServiceInterface {
	private final Map<String, List<Comment>> byParent = new HashMap<String, List<Comment>>();

	/** Stores a comment under its parent entity. */
	public synchronized void add(final long entityTypeId, final String parentKey, final Comment comment) {
		final String key = entityTypeId + "|" + parentKey;
		if (!byParent.containsKey(key)) {
			byParent.put(key, new ArrayList<Comment>());
		}
		byParent.get(key).add(comment);
	}

	@Override
	public synchronized List<Comment> find(final long entityTypeId, final String parentKey) {
		final List<Comment> found = byParent.get(entityTypeId + "|" + parentKey);
		return found == null ? new ArrayList<Comment>() : new ArrayList<Comment>(found);
	}
}
