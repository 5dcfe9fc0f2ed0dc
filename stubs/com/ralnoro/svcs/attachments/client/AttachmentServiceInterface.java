/*
 * Stand-in for the attachment service client interface (the maker's library is not available).
 */
package com.ralnoro.svcs.attachments.client;

import java.util.List;

public interface AttachmentServiceInterface {

	/** @return the attachments of one parent entity, in a list the caller may add to */
	List<Attachment> find(long entityTypeId, String parentKey);

	/** @return the attachment with its content, or null if there is none with that id */
	Attachment getById(long id);
}
