/*
 * Bulk loads one data source of one document type in the background. It looks up the source's
 * config in Search by type name and zero-based index, then creates the fetcher named by
 * fetcher_class. Each page the fetcher returns goes to Search.addReplace. After each page, the
 * task adds the page's indexed count to a running total and hands itself to Search as its tracking
 * entry, so the getters report progress while it runs. The first exception ends the loop and is
 * logged.
 */
package com.ralnoro.fcs.search;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A background task that pulls the items of one data source of one document type and indexes
 * them through its {@link Search}, page by page, keeping its tracking entry up to date.
 */
public final class FetchAndIndexTask implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(FetchAndIndexTask.class);

	private final Search search;
	private final String documentTypeName;
	private final int dataSourceIndex;
	private final boolean indexOnlyOneType;
	// Scheme, server name and port of the request that created this task.
	private final String baseUrl;
	private final Date submittedDate = new Date();
	/**
	 * Written only by the thread running this task, and volatile so that threads reading the
	 * tracking entry see the latest total.
	 */
	private volatile int numOfItemsIndexedSoFar = 0;

	FetchAndIndexTask(final Search search, final String documentTypeName, final int dataSourceIndex,
			final HttpServletRequest request, final boolean indexOnlyOneType) {
		this.search = search;
		this.documentTypeName = documentTypeName;
		this.dataSourceIndex = dataSourceIndex;
		this.indexOnlyOneType = indexOnlyOneType;
		this.baseUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}

	public String getDocumentTypeName() {
		return documentTypeName;
	}

	public int getDataSourceIndex() {
		return dataSourceIndex;
	}

	/**
	 * Looked up from Search's current config on each call rather than stored.
	 */
	public String getPullUrl() {
		return getDataSourceConfig().get("pull_url");
	}

	public Date getSubmittedDate() {
		return submittedDate;
	}

	public int getNumOfItemsIndexedSoFar() {
		return numOfItemsIndexedSoFar;
	}

	private Map<String, String> getDataSourceConfig() {
		final List<Map<String, String>> dataSources =
				(List<Map<String, String>>) search.getDocumentTypeConfigByName(documentTypeName).get("data_sources");
		// An index at or past the size of the list throws IndexOutOfBoundsException.
		return dataSources.get(dataSourceIndex);
	}

	@Override
	public void run() {
		try {
			final Map<String, String> dataSourceConfig = getDataSourceConfig();
			// fetcher_class must name HttpRestFetcher or a subclass with a no-argument
			// constructor; any other class fails here and the failure is caught below.
			final HttpRestFetcher fetcher = (HttpRestFetcher) Class.forName(dataSourceConfig.get("fetcher_class")).newInstance();
			fetcher.init(dataSourceConfig, baseUrl);
			List<Map<String, Object>> items;
			while ((items = fetcher.fetchNextPage()) != null) {
				// The two-argument form names the document type explicitly; otherwise the
				// one-argument form is used.
				final Map<String, Object> result = indexOnlyOneType
						? search.addReplace(items, documentTypeName) : search.addReplace(items);
				// For example, pages indexing 100 and then 50 items make the total 100 and then
				// 150.
				numOfItemsIndexedSoFar += ((Number) result.get(Search.NUMBER_OF_ITEMS_INDEXED_KEY)).intValue();
				search.addOrReplaceTrackingEntry(this);
			}
		} catch (Exception e) {
			LOGGER.error("Bulk loading of document type " + documentTypeName + ", data source index (zero based) "
					+ dataSourceIndex + " failed.", e);
		}
	}
}
