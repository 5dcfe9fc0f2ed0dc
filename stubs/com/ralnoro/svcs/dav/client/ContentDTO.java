/*
 * Stand-in for the content client's ContentDTO (the maker's library is not available): the bytes
 * of one stored content item.
 */
package com.ralnoro.svcs.dav.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContentDTO {
	private final byte[] contents;

	public ContentDTO(final byte[] contents) {
		this.contents = contents;
	}

	public byte[] getContents() {
		return contents;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(contents);
	}
}
