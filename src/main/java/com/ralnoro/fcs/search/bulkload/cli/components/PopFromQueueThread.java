/*
 * Processes one page file that the push side wrote to the shared queue. It reads the document type
 * name and data source index from the file name, then reads the page's items array under that
 * source's items_property. Items of attachment types also get the text extracted from their
 * downloaded content. The items are indexed under the named type, and the outcome is written to a
 * log file named after the queue file: in the accepted folder with Search's result, or in the
 * rejected folder with the exception. In either case the queue file is then moved to the processed
 * folder, and only after that is its lock file deleted.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

import com.ralnoro.fcs.search.AttachmentIndexer;
import com.ralnoro.fcs.search.Search;
import com.ralnoro.fcs.search.SearchJsonParser;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.SearchConfigBean;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Indexes one locked queue file, {@code <document_type_name>_<i>_<start>.json}, logs the outcome in
 * the accepted or rejected logs folder, moves the file to the processed files folder and unlocks it.
 */
public class PopFromQueueThread implements Runnable {
	private static final Logger logger = Logger.getLogger(PopFromQueueThread.class);
	private static final String ATTACHMENT_INDEXER_CLASS = AttachmentIndexer.class.getName();
	/**
	 * Matches {name} with no whitespace inside. The reluctant quantifier stops at the first
	 * closing brace, so "{a}/{b}" yields a and b rather than one group.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\S+?)\\}");

	private final Search search;
	private final SearchConfigBean searchConfigBean;
	private final Map<String, File> sharedQueueFileMap;
	private final File qFile;
	private final String searchAttachmentsTempDirectory;
	private final String logonUrl;
	private final String username;
	private final String password;

	public PopFromQueueThread(final Search search, final SearchConfigBean searchConfigBean,
			final Map<String, File> sharedQueueFileMap, final List<String> searchConfigXmlFiles, final File qFile,
			final String searchAttachmentsTempDirectory, final String logonUrl, final String username, final String password) {
		this.search = search;
		this.searchConfigBean = searchConfigBean;
		this.sharedQueueFileMap = sharedQueueFileMap;
		this.qFile = qFile;
		this.searchAttachmentsTempDirectory = searchAttachmentsTempDirectory;
		this.logonUrl = logonUrl;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {
		final String logName = qFile.getName() + ".log";
		try {
			// The name is <document_type_name>_<data source index>_<start>.json.
			final String baseName = qFile.getName().substring(0, qFile.getName().length() - ".json".length());
			final String typeAndIndex = baseName.substring(0, baseName.lastIndexOf('_'));
			final String documentTypeName = typeAndIndex.substring(0, typeAndIndex.lastIndexOf('_'));
			final int dataSourceIndex = Integer.parseInt(typeAndIndex.substring(typeAndIndex.lastIndexOf('_') + 1));
			SearchConfigBean.DocumentType documentType = null;
			// If several types share the name, the last one is kept. An unknown name leaves null,
			// so the next line throws and the file is logged as rejected.
			for (SearchConfigBean.DocumentType dt : searchConfigBean.document_types) {
				if (dt.document_type_name.equals(documentTypeName)) {
					documentType = dt;
				}
			}
			final String itemsProperty = documentType.data_sources.get(dataSourceIndex).items_property;
			final List<Map<String, Object>> items = SearchJsonParser.jsonArrayToList(
					BulkLoadUtility.getJsonObject(FileUtils.readFileToString(qFile, "UTF-8")).getAsJsonArray(itemsProperty));
			// Content is downloaded only when indexer_class is exactly AttachmentIndexer's fully
			// qualified name.
			if (ATTACHMENT_INDEXER_CLASS.equals(documentType.indexer_class)) {
				addAttachmentContents(items, documentType.display_layout.contentUrl.url);
			}
			final Map<String, Object> result = search.addReplace(items, documentTypeName);
			FileUtils.writeStringToFile(new File(sharedQueueFileMap.get(Constants.FOLDER_ACCEPTED), logName),
					Constants.STATUS_SUCCESSFUL + "\n" + result + "\n", "UTF-8");
		} catch (Exception e) {
			logger.error("Problem indexing queue file [" + qFile.getAbsolutePath() + "].", e);
			// A failure to write the rejected log is only logged, so the move and unlock below
			// still run.
			try {
				FileUtils.writeStringToFile(new File(sharedQueueFileMap.get(Constants.FOLDER_REJECTED), logName),
						Constants.STATUS_UNSUCCESSFUL + "\n" + e + "\n", "UTF-8");
			} catch (Exception le) {
				logger.error("Problem writing the log of queue file [" + qFile.getAbsolutePath() + "].", le);
			}
		}
		try {
			final File processed = new File(sharedQueueFileMap.get(Constants.FOLDER_PROCESSED), qFile.getName());
			// Commons IO moveFile refuses an existing destination, so a processed file of the same
			// name from an earlier run is removed first.
			FileUtils.deleteQuietly(processed);
			FileUtils.moveFile(qFile, processed);
		} catch (Exception e) {
			logger.error("Problem moving queue file [" + qFile.getAbsolutePath() + "] to the processed files.", e);
		}
		// Runs even if the move failed, so the lock is always released at the end.
		FileUtils.deleteQuietly(new File(qFile.getAbsolutePath() + Constants.LOCK_EXTENSION));
	}

	/**
	 * Downloads each item's content from the content URL, with each {field} filled from the item, and
	 * adds what Tika extracts from it; keys the item already has win.
	 */
	private void addAttachmentContents(final List<Map<String, Object>> items, final String contentUrl) throws IOException {
		// One logon per queue file, shared by the downloads of all its items.
		final AuthenticationClient ac = new AuthenticationClient(logonUrl);
		ac.logon(username, password);
		final HttpClient client = new DefaultHttpClient();
		final AttachmentIndexer attachmentIndexer = new AttachmentIndexer();
		for (Map<String, Object> item : items) {
			final Matcher matcher = PLACEHOLDER.matcher(contentUrl);
			final StringBuffer url = new StringBuffer();
			while (matcher.find()) {
				// A field missing from the item becomes "null" through String.valueOf, and
				// quoteReplacement keeps any $ or \ in a value literal. For example,
				// "/files/{attachmentId}" with attachmentId 7 gives "/files/7".
				matcher.appendReplacement(url, Matcher.quoteReplacement(String.valueOf(item.get(matcher.group(1)))));
			}
			matcher.appendTail(url);
			// Each download gets its own temporary file in the configured folder. The finally
			// block deletes it even when the download or the extraction fails.
			final File download = File.createTempFile("attachment", null, new File(searchAttachmentsTempDirectory));
			try {
				BulkLoadUtility.streamContentToFile(ac, url.toString(), download, client);
				for (Map.Entry<String, Object> entry : attachmentIndexer.extractTika(download).entrySet()) {
					// Keys already on the item win over those Tika extracts.
					if (!item.containsKey(entry.getKey())) {
						item.put(entry.getKey(), entry.getValue());
					}
				}
			} finally {
				FileUtils.deleteQuietly(download);
			}
		}
	}
}
