/*
 * Stand-in for the comment service client's Comment (the maker's library is not available).
 */
package com.ralnoro.svcs.comments.client;

public class Comment {
	private final long id;

	public Comment(final long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
