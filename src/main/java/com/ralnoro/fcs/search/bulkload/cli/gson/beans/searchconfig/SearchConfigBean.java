package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

import java.util.List;

/**
 * The search configuration (config.json of the search index service) as gson beans. Field names
 * are those of the JSON keys.
 */
public class SearchConfigBean {
	/**
	 * gson fills fields by their names, so renaming one breaks the mapping; keys missing in the
	 * JSON leave null.
	 */
	public SearchEngine search_engine;
	public List<DocumentType> document_types;

	public static class SearchEngine {
		public String type;
		public String url;
		public String collection;
		public String httpProtocol;
	}

	public static class DocumentType {
		public String document_type_name;
		public String indexer_class;
		public List<DataSource> data_sources;
		public DisplayLayout display_layout;
	}

	public static class DataSource {
		public String pull_url;
		public String items_property;
		/**
		 * A string; only the value "true" turns paging off.
		 */
		public String debug_disable_paging;
	}

	public static class DisplayLayout {
		public ContentUrl contentUrl;
	}

	public static class ContentUrl {
		public String url;
	}
}
