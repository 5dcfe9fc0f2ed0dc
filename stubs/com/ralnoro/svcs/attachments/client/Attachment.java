/*
 * Stand-in for the attachment service client's Attachment (the maker's library is not available):
 * the service metadata of one attachment and, when fetched by id, its content.
 */
package com.ralnoro.svcs.attachments.client;

import com.ralnoro.svcs.dav.client.ContentDTO;

import java.util.Date;

public class Attachment {
	private final long id;
	private final String name;
	private final String description;
	private final String creator;
	private final Date createdOn;
	private final ContentDTO contentItem;

	public Attachment(final long id, final String name, final String description, final String creator,
			final Date createdOn, final ContentDTO contentItem) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.creator = creator;
		this.createdOn = createdOn;
		this.contentItem = contentItem;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCreator() {
		return creator;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public ContentDTO getContentItem() {
		return contentItem;
	}
}
