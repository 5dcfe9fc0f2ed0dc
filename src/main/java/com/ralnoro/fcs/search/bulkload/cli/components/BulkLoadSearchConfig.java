/*
 * Stores search engine settings and the configuration XML strings for SearchConfig callers, who
 * read them back through the getters. All state is static, so each construction overwrites the
 * values every instance returns. Each XML string has the AttachmentIndexer indexer_class element
 * removed.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

import com.ralnoro.fcs.search.SearchConfig;

import java.util.ArrayList;
import java.util.List;

public class BulkLoadSearchConfig implements SearchConfig {

	private static String searchEngineUrl;
	private static String searchEngineType;
	private static List<String> configXmlAsStringList;
	private static String collection;
	private static String httpProtocol;

	/**
	 * Overloaded constructor with constructor arguments. Strips out the AttachmentIndexer indexer class definition from
	 * each configuration XML.
	 * 
	 * @param searchEngineType
	 * @param searchEngineUrl
	 * @param collection
	 * @param httpProtocol
	 * @param configXmlAsStringList
	 */
	public BulkLoadSearchConfig(final String searchEngineType, final String searchEngineUrl, final String collection,
			final String httpProtocol, final List<String> configXmlAsStringList) {
		BulkLoadSearchConfig.searchEngineType = searchEngineType;
		BulkLoadSearchConfig.searchEngineUrl = searchEngineUrl;
		BulkLoadSearchConfig.configXmlAsStringList = configXmlAsStringList;
		BulkLoadSearchConfig.collection = collection;
		BulkLoadSearchConfig.httpProtocol = httpProtocol;
		List<String> xmlList = new ArrayList<String>();
		// A null list throws NullPointerException here, after the other four fields have already
		// been overwritten.
		for (String xml : configXmlAsStringList) {
			xmlList.add(xml.replaceAll("<indexer_class>com.ralnoro.fcs.search.AttachmentIndexer</indexer_class>", ""));
		}
		// The filtered copy replaces the caller's list, so later changes to the caller's list are
		// not seen.
		BulkLoadSearchConfig.configXmlAsStringList = xmlList;
	}

	/**
	 * Sets nothing, so an instance made here reads whatever the last public construction stored.
	 */
	private BulkLoadSearchConfig() {
		// Default constructor intentionally does nothing.
	}

	@Override
	public List<String> getConfigXmlAsString() {
		// Returns the shared filtered list itself, so changes through it affect every instance.
		return configXmlAsStringList;
	}

	@Override
	public String getSearchEngineType() {
		return searchEngineType;
	}

	@Override
	public String getSearchEngineUrl() {
		return searchEngineUrl;
	}

	@Override
	public String getSearchCollection() {
		return collection;
	}

	@Override
	public String getSearchGetProtocol() {
		return httpProtocol;
	}
}
