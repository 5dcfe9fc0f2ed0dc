package com.ralnoro.fcs.search.bulkload.cli.components;

/**
 * All constants used for Bulk load utility.
 */
public class Constants {

	/** Status of a successful file processing. */
	public static final String STATUS_SUCCESSFUL = "successful";

	/** Status of an unsuccessful file processing. */
	public static final String STATUS_UNSUCCESSFUL = "unsuccessful";

	/** Represents the directory being used for the Shared Queue. */
	public static final String FOLDER_SHAREDQUEUE = "search_bulkload_queue";

	/** Represents the directory being used for rejected logs. */
	public static final String FOLDER_REJECTED = "rejected_logs";

	/** Represents the directory holding the json queue files waiting to be processed. */
	public static final String FOLDER_UNPROCESSED = "unprocessed_files";

	/**
	 * Represents the directory that receives queue files once processing is done.
	 */
	public static final String FOLDER_PROCESSED = "processed_files";

	/** Represents the directory being used for accepted logs. */
	public static final String FOLDER_ACCEPTED = "accepted_logs";

	/** Extension added to the corresponding file under the shared queue directory */
	public static final String LOCK_EXTENSION = ".lock";

	/**
	 * Field names the index uses for the security groups, the document id and the document type.
	 */
	public static final String INDEX_SECURITY_FIELD_NAME = "__groups";
	public static final String INDEX_ID_FIELD_NAME = "__id";
	public static final String INDEX_TYPE_FIELD_NAME = "__type";

	/** Path under the search index service URL that is used to get the search configuration. */
	public static final String SEARCH_INDEX_SERVICE_CONFIG_ENDPOINT = "config.json?";

	/** Path under the search index service URL that is used to get the search configuration XML files. */
	public static final String SEARCH_INDEX_SERVICE_CONFIG_XML_FILES_ENDPOINT = "configxml.json?";

	/** JVM -D option to specify the path (within the JVM) to the log4j.properties configuration file. */
	public static final String PROPERTY_LOG4J_CONFIGURATION = "log4j.configuration";

	/** JVM -D option to specify the URL to a SAS security server (e.g. http://example.com:80/SASLogon). */
	public static final String PROPERTY_LOGON_URL = "search.logon.url";

	/** JVM -D option to specify the username to use to logon to the SAS security server. */
	public static final String PROPERTY_USERNAME = "search.logon.username";

	/** JVM -D option to specify the password for the user to use to logon to the SAS security server. */
	public static final String PROPERTY_PASSWORD = "search.logon.password";

	/** JVM -D option to specify the URL to the search index service. */
	public static final String PROPERTY_SEARCH_INDEX_SERVICE_URL = "search.index.service.url";

	/**
	 * JVM -D option to specify the temporary directory for downloaded attachment files. The directory is created if it
	 * does not exist.
	 */
	public static final String PROPERTY_SEARCH_ATTACHMENTS_TEMP_DIRECTORY = "search.attachments.temp.directory";

	/**
	 * JVM -D option to specify the directory that is to be monitored for files of work in JSON format. There are
	 * designated directories underneath the sharedQueueDirectory for accepted, rejected, processed and pending messages.
	 */
	public static final String PROPERTY_Q_DIRECTORY = "search.q.directory";

	/**
	 * JVM -D optional option to specify how many threads should be used to do processing of files of work from the
	 * directory denoted by sharedQueueDirectory. If not provided, the property will default to the number of cores
	 * present at runtime.
	 */
	public static final String PROPERTY_CORES = "search.q.processing.cores";

	/**
	 * JVM -D optional option to specify if the directory denoted by sharedQueueDirectory, including all its folders,
	 * should be deleted prior to the start of processing.
	 */
	public static final String PROPERTY_ACTION_CLEAR_Q_FOLDERS = "search.action.clean.q.directory";

	/**
	 * JVM -D option to specify if the tool should push document representations into the directory identified by the
	 * sharedQueueDirectory property.
	 */
	public static final String PROPERTY_ACTION_PUSH_TO_Q = "search.action.push.to.q";

	/**
	 * JVM -D option to specify if the tool should do search indexing from the directory identified by the
	 * sharedQueueDirectory property.
	 */
	public static final String PROPERTY_ACTION_POP_FROM_Q = "search.action.pop.from.q";

	/** JVM -D option with a comma delimited list that selects which document types are to be processed. */
	public static final String PROPERTY_SELECTED_DOCUMENT_TYPES = "search.selected.document.types";

	/**
	 * System property that keeps the queue watcher running. It will keep looking for more work to do as long as
	 * search.q.watch equals true.
	 */
	public static final String KEY_WATCHQUEUE = "search.q.watch";

	/** Suffix for the data type information of a field. */
	public static final String SUFFIX_FIELDBEANDATATYPE = "_feildBeanDataType";

	public static final String ESCAPE_COMMA = "_blu_comma_";
	public static final String ESCAPE_DQUOTE = "_blu_dquote_";
	public static final String ESCAPE_TYPE_OBJECT_ARRAY = "_blu_object_array_";
	public static final String ESCAPE_TYPE_OBJECT_LIST = "_blu_object_list_";

	/**
	 * Default private constructor to avoid instantiation.
	 */
	private Constants() {
		// Default constructor intentionally does nothing.
	}
}
