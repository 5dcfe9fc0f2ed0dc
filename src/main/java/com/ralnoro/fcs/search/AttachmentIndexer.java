package com.ralnoro.fcs.search;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.dav.client.ContentDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Implements the specific logic to fetch attachment content from Attachment Service, and if necessary use Tika to extract data
 * from the attachment and index it into Solr.
 */
public final class AttachmentIndexer extends Indexer {
    private static final Logger LOGGER = Logger.getLogger(AttachmentIndexer.class);

    
    public AttachmentIndexer() {
    }


    @Override
    public int index(final List itemsIn, final SolrServer solrServer) throws Exception  {
        LOGGER.debug("entering index(), about to process this many items: " + itemsIn.size());
        int numItemsIndexedThisInvocation = 0;
        final List itemsOut = new ArrayList();


        for (final Object itemObj : itemsIn) {
            if (!(itemObj instanceof Map)) {
                throw new IllegalStateException("'itemsIn' list contains one or more objects that are not of type Map");
            }

            final Map<String, Object> itemMap = (Map) itemObj;


            // A missing key or a non-numeric value fails here with an exception, which aborts the
            // whole batch, not just this item.
            final Number attachmentIdAsNumber = (Number) itemMap.get("attachmentId");
            final long attachmentId = attachmentIdAsNumber.longValue();
            LOGGER.debug("attachmentId = " + attachmentId);
            final Number entityTypeIdAsNumber = (Number) itemMap.get("parent_entityTypeID");
            final long entityTypeId = entityTypeIdAsNumber.longValue();
            LOGGER.debug("entityTypeId = " + entityTypeId);
            final Number parentKeyAsNumber = (Number) itemMap.get("parent_key");
            final long parentKey = parentKeyAsNumber.longValue();
            LOGGER.debug("parentKey = " + parentKey);

            // The lookup is done by the parent entity, not by attachment id, so the wanted
            // attachment is picked out of the parent's list further down. A parent without
            // attachments may give null, and its comments' attachments still go into the list.
            List<Attachment> list = attachmentService.find(entityTypeId, Long.toString(parentKey));
            if (list == null)
                list = new ArrayList<Attachment>();


            // Attachments on the parent's comments are merged into the same list, so an
            // attachmentId that belongs to a comment is also found under its parent item.
            final List<Comment> comments = commentService.find(entityTypeId, Long.toString(parentKey));
            //for any comments...
            for (Comment c : comments) {
                //get the (attachment) find for the attachment service to see if it has any attachments on it.
                List<Attachment> attachmentsFromComment = attachmentService.find(6L, Long.toString(c.getId()));
                //if so, add those to the main list so they get armed up with their metadata and pumped into Solr.
                if (attachmentsFromComment != null && attachmentsFromComment.size() > 0)
                    list.addAll(attachmentsFromComment);
            }



            //no attachments, no deal.
            if (list == null || list.size() == 0) {
                LOGGER.warn("No attachments found in attachment service for entityTypeId=" + entityTypeId + ", parentKey=" + parentKey);
                continue; //goto the next item to index.
            }


            //walk the list of attachments of the item, linearly looking for a match on this id.
            Attachment attachment = null;
            for (final Attachment a : list) {
                // Matching is by id only; the first attachment with this id wins.
                if (a.getId() == attachmentId) {
                    attachment = a;
                    break;
                }
            }
            LOGGER.debug("attachment = " + attachment);
            if (attachment == null) {
                LOGGER.warn("Attachment Id " + attachmentId + " not found in attachment service for entityTypeId=" + entityTypeId + ", parentKey=" + parentKey);
                continue; //goto the next item to index.
            }


            final String filename = attachment.getName();
            itemMap.put("attachment_filename", filename);
            // The extension is lower-cased so the allow-list check below is case-insensitive, e.g.
            // "Report.PDF" gives "pdf". A name without a dot gives an empty extension.
            final String fileExtension = FilenameUtils.getExtension(filename).toLowerCase();
            itemMap.put("attachment_extension", fileExtension);


            final String description = attachment.getDescription();
            if (StringUtils.isNotBlank(description))
                itemMap.put("attachment_description", description);


            final String creator = attachment.getCreator();
            if (StringUtils.isNotBlank(creator))
                itemMap.put("attachment_creator", creator);


            final Date createdDttm = attachment.getCreatedOn();
            if (createdDttm != null)
                itemMap.put("attachment_created_dttm", createdDttm);


            // Only allowed extensions have their content fetched and parsed. Every other matched
            // attachment is still indexed, but with only the service metadata.
            if (Search.ALLOWED_EXTENSIONS.contains(fileExtension)) {
                //get the attachment again, this time with its content.
                final Attachment attachmentWithContent = attachmentService.getById(attachmentId);
                if (attachmentWithContent == null) {
                    LOGGER.warn("attachment id " + attachmentId + " with filename " + filename + " has no content, skipping.");
                    continue; //goto the next item to index.
                }

                final ContentDTO content = attachmentWithContent.getContentItem();
                if (content == null || content.getContents() == null) {
                    LOGGER.warn("attachment id " + attachmentId + " with filename " + filename + " has no content, skipping.");
                    continue; //goto the next item to index.
                }
                if (content.getContents().length == 0) {
                    LOGGER.warn("attachment id " + attachmentId + " with filename " + filename + " has content of length 0, it will not be indexed.");
                    continue; //goto the next item to index.
                }

                // The content is spooled to a temp file because extractTika works from a File,
                // both for type detection and for parsing.
                final InputStream is = content.getInputStream();
                final File tempFile = File.createTempFile("att", null);
                LOGGER.debug("tempFile = " + tempFile);
                // deleteOnExit is a fallback in case the delete below is never reached, for
                // example when the copy throws.
                tempFile.deleteOnExit();

                final OutputStream os = new FileOutputStream(tempFile);
                try {
                    IOUtils.copy(is, os);
                } finally {
                    os.close();
                    is.close();
                }
                // The size is the number of bytes written to the temp file.
                itemMap.put("attachment_size", tempFile.length());

                final Map<String,Object> extractedContentAndMetadata = extractTika(tempFile);
                if (LOGGER.isDebugEnabled()) {
                    for (Map.Entry<String,Object> fieldNVPair : extractedContentAndMetadata.entrySet()) {
                        final String key = fieldNVPair.getKey();
                        if (key.equals("content")) //don't show the content field in the logs
                            continue;
                        final Object value = fieldNVPair.getValue();
                        LOGGER.debug(key + " : " + value);
                    }
                }


                // Values already on the item win. Tika metadata only fills keys the item does not
                // have yet, so it cannot overwrite the attachment_* fields set above.
                for (Map.Entry<String,Object> entry : extractedContentAndMetadata.entrySet()) {
                    final String key = entry.getKey();
                    if (! itemMap.containsKey(key))
                        itemMap.put(key, entry.getValue());
                }


                final boolean deleteSuccess = tempFile.delete();
                if (! deleteSuccess)
                    LOGGER.warn("Delete failed for file [" + tempFile.getAbsolutePath() + "]");
            }
            else {
                LOGGER.debug("this file extension not approved for content extraction, will index only metadata provided by attachment service");
            }


            itemsOut.add(itemMap);
            LOGGER.debug("done with an item");
        }


        // Solr is called only when at least one item survived. Otherwise the result is 0.
        if (itemsOut.size() > 0)
            numItemsIndexedThisInvocation = indexImpl(itemsOut, solrServer);
        LOGGER.debug("finished AttachmentIndexer.index(), numItemsIndexedThisInvocation=" + numItemsIndexedThisInvocation);
        return numItemsIndexedThisInvocation;
    }



    /**
     * Use Tika to extract interesting fields and content from the attachment file.
     *
     * @param file the attachment file.
     * @return a map representation of the file and the interesting things that were extracted from it.
     */
    public Map<String,Object> extractTika(final File file) {
        // Any failure during extraction is logged and swallowed. The caller then gets whatever was
        // collected so far, which may be an empty map.
        final Map<String,Object> itemMap = new HashMap<String,Object>();

        try {
		    final InputStream is = new FileInputStream(file);
		    // Integer.MAX_VALUE lifts BodyContentHandler's default cap on the amount of extracted
		    // text, so large documents are not cut off.
		    final BodyContentHandler handler = new BodyContentHandler(Integer.MAX_VALUE);
		    final Metadata metadata = new Metadata();
		    final AutoDetectParser parser = new AutoDetectParser();
            //set the detected mime type as the content type before parsing.
            final String mimeType = new Tika().detect(file);
            metadata.set(Metadata.CONTENT_TYPE, mimeType);


		    try {
		        parser.parse(is, handler, metadata, new ParseContext());
		    } finally {
		        is.close();
		    }


            for (String key : metadata.names()) {
                String label = key;
                // These two keys are renamed so that they line up with the field names the item
                // map uses. All other metadata keys pass through under their Tika names.
                if (key.compareToIgnoreCase("Content-type") == 0)
                    label = "attachment_content_type";
                if (key.compareToIgnoreCase("Author") == 0)
                    label = "author";
                itemMap.put(label, metadata.get(key));
            }


            // "content" is always the last key added and holds the full body text.
            itemMap.put("content", handler.toString());
        }
        catch (Throwable e) {
            LOGGER.warn("Issue with extracting fields from file [" + file.getAbsolutePath() + "]", e);
        }

        return itemMap;
    }
}
