/*
 * Fills the shared queue that pop threads consume. It logs on once, then walks each selected
 * document type that has data sources, and each of its sources in order. For each source it GETs
 * pages of pull_url with start and limit parameters and saves each response body as its own file
 * in the unprocessed folder. Paging continues while a page holds at least PAGE_SIZE items; with
 * debug_disable_paging "true", exactly one request is made without those parameters. The first
 * exception stops the whole push, and pages already queued stay in the folder.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

import com.ralnoro.fcs.search.HttpRestFetcher;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.SearchConfigBean;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Pulls the pages of every data source of the selected document types into the unprocessed files
 * folder of the shared queue, one file a page named {@code <document_type_name>_<i>_<start>.json}.
 */
public class PushToQueueThread implements Runnable {
	private static final Logger logger = Logger.getLogger(PushToQueueThread.class);

	private final List<String> selectedDocumentTypes;
	private final SearchConfigBean searchConfigBean;
	private final Map<String, File> sharedQueueFileMap;
	private final String logonUrl;
	private final String username;
	private final String password;

	public PushToQueueThread(final List<String> selectedDocumentTypes, final SearchConfigBean searchConfigBean,
			final Map<String, File> sharedQueueFileMap, final String logonUrl, final String username, final String password) {
		this.selectedDocumentTypes = selectedDocumentTypes;
		this.searchConfigBean = searchConfigBean;
		this.sharedQueueFileMap = sharedQueueFileMap;
		this.logonUrl = logonUrl;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {
		try {
			final AuthenticationClient ac = new AuthenticationClient(logonUrl);
			ac.logon(username, password);
			final HttpClient client = new DefaultHttpClient();
			final File folder = sharedQueueFileMap.get(Constants.FOLDER_UNPROCESSED);
			for (SearchConfigBean.DocumentType documentType : searchConfigBean.document_types) {
				// Types without data_sources are skipped instead of failing the push.
				if (!selectedDocumentTypes.contains(documentType.document_type_name) || documentType.data_sources == null) {
					continue;
				}
				for (int i = 0; i < documentType.data_sources.size(); i++) {
					final SearchConfigBean.DataSource dataSource = documentType.data_sources.get(i);
					final boolean paging = !"true".equals(dataSource.debug_disable_paging);
					int start = 0;
					int count;
					do {
						String url = dataSource.pull_url;
						if (paging) {
							// For example, "/data/cases.json" at start 100 becomes
							// "/data/cases.json?start=100&limit=100"; a pull_url that already has
							// a query gets "&" instead.
							url += (url.contains("?") ? "&" : "?") + "start=" + start + "&limit=" + HttpRestFetcher.PAGE_SIZE;
						}
						// The source index i and the start value keep the file names of different
						// sources and different pages apart, and the pop side parses them back in
						// that layout.
						final String fileName = documentType.document_type_name + "_" + i + "_" + start + ".json";
						// Written under another name first, so that no pop thread takes a half written page.
						final File partFile = new File(folder, fileName + ".part");
						BulkLoadUtility.streamContentToFile(ac, url, partFile, client);
						count = BulkLoadUtility.getJsonObject(FileUtils.readFileToString(partFile, "UTF-8"))
								.getAsJsonArray(dataSource.items_property).size();
						// The finished page receives its real name only after the whole body is on
						// disk.
						FileUtils.moveFile(partFile, new File(folder, fileName));
						logger.info("Queued " + count + " items in [" + fileName + "].");
						// Start advances by a full page, not by count, and a short page ends the
						// loop. 150 items give pages at 0 (100 items) and 100 (50 items). Exactly
						// 200 items give a third request at 200, which queues an empty page.
						start += HttpRestFetcher.PAGE_SIZE;
					} while (paging && count >= HttpRestFetcher.PAGE_SIZE);
				}
			}
		} catch (Exception e) {
			logger.error("Problem pushing data source pages to the queue.", e);
		}
	}
}
