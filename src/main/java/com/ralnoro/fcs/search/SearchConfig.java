package com.ralnoro.fcs.search;

import java.util.List;

/**
 * The configuration a host hands to {@link Search}: the search config XML strings and where the
 * search engine is.
 */
public interface SearchConfig {

	/** @return the search config XML documents, each as one string */
	List<String> getConfigXmlAsString();

	/** @return the kind of search engine, e.g. "solr" */
	String getSearchEngineType();

	/** @return a Solr collection URL, or a ZooKeeper address (host:port, no "/") for SolrCloud */
	String getSearchEngineUrl();

	/** @return the collection, or null or "" for the default one */
	String getSearchCollection();

	/** @return the protocol of query requests to live SolrCloud nodes, or null or "" for http */
	String getSearchGetProtocol();
}
