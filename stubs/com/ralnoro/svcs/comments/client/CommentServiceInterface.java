/*
 * Stand-in for the comment service client interface (the maker's library is not available).
 */
package com.ralnoro.svcs.comments.client;

import java.util.List;

public interface CommentServiceInterface {

	/** @return the comments on one parent entity, never null */
	List<Comment> find(long entityTypeId, String parentKey);
}
