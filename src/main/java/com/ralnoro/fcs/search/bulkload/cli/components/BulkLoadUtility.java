package com.ralnoro.fcs.search.bulkload.cli.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnoro.fcs.search.Search;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.SearchConfigBean;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This utility is used to load the search index in bulk.
 * <p>
 * BulkLoadUtility pushes the data to the shared queue directory or pops the data from the shared queue directory
 * depending upon the property search.action.push.to.q or search.action.pop.from.q from the command line.
 * <p>
 * If the search.action.push.to.q property is true, the data is pushed into the shared queue directory.
 * <p>
 * If the search.action.pop.from.q property is true, the data is loaded from the shared queue directory into the search
 * index.
 */
public class BulkLoadUtility {
	private static final Logger logger = Logger.getLogger(BulkLoadUtility.class);
	private static int cores = Runtime.getRuntime().availableProcessors();

	private static String logonUrl = null;
	private static String username = null;
	private static String password = null;

	private static AuthenticationClient authenticationClient = null;
	private static HttpClient httpClient = null;

	private static SearchConfigBean searchConfigBean = null;
	private static Map<String, File> sharedQueueFileMap = null;
	private static String searchIndexServiceUrl = null;
	private static String searchAttachmentsTempDirectory = null;
	private static String searchIndexServiceConfigEndpointUrl = null;
	private static String searchIndexServiceConfigXmlFilesEndpointUrl = null;
	private static List<String> searchConfigXmlFiles = null;

	private static String sharedQueueDirectory = null;
	private static boolean clearSharedQueueDirectory = false;
	private static File folderSharedQueueDirectoryFile = null;
	private static File folderAcceptedFile = null;
	private static File folderProcessedFile = null;
	private static File folderRejectedFile = null;
	private static File folderUnprocessedFile = null;
	private static List<String> selectedDocumentTypes = null;
	private static boolean pushToSharedQueue = false;
	private static boolean popFromSharedQueue = false;
	private static Search searchBean = null;

	/** Filter for all .json files which is used at the time of bulk load q processing for searching them */
	private static FilenameFilter filenameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File directory, String fileName) {
			return fileName.endsWith(".json");
		}
	};

	/** Filter for all .lock files for identifying stale files and deleting them */
	private static FilenameFilter filenameLockFilter = new FilenameFilter() {
		@Override
		public boolean accept(File directory, String fileName) {
			return fileName.endsWith(".lock");
		}
	};

	/**
	 * Order matters here: logon must come before the HTTP client and search configuration calls,
	 * because those acquire tickets through the stored authentication client. Any missing required
	 * property ends the JVM with exit code 1.
	 */
	public static void promptAndConfigure() {
		String log4jPropertiesPath = System.getProperty(Constants.PROPERTY_LOG4J_CONFIGURATION);
		if (log4jPropertiesPath == null) {
			System.out.println("Required JVM parameter [-D" + Constants.PROPERTY_LOG4J_CONFIGURATION
					+ "=...] is not set.  Exiting.");
			System.exit(1);
		}

		// Configure Log4J using the supplied log4j.properties file.
		if (new File(log4jPropertiesPath).exists()) {
			PropertyConfigurator.configure(log4jPropertiesPath);
		} else {
			System.out.println("Log4j can not be configured from [" + log4jPropertiesPath
					+ "] as this file does not exist. Exiting.");
			System.exit(1);
		}

		// Get logon properties.
		logonUrl = System.getProperty(Constants.PROPERTY_LOGON_URL);
		if (logonUrl == null) {
			logger.fatal("Required JVM parameter [-D" + Constants.PROPERTY_LOGON_URL + "=...] is not set.  Exiting.");
			System.exit(1);
		}
		username = System.getProperty(Constants.PROPERTY_USERNAME);
		if (username == null) {
			logger.fatal("Required JVM parameter [-D" + Constants.PROPERTY_USERNAME + "=...] is not set.  Exiting.");
			System.exit(1);
		}
		password = System.getProperty(Constants.PROPERTY_PASSWORD);
		if (password == null) {
			// With no password property, the password is read from standard input, and the Scanner
			// is left open on System.in.
			System.out.println("Please enter password for user [" + username + "].");
			Scanner scanner = new Scanner(System.in);
			password = scanner.nextLine();
		}

		// Logon.
		try {
			authenticationClient = new AuthenticationClient(logonUrl);
			authenticationClient.logon(username, password);
			AuthenticationClientHolder.set(authenticationClient);
		} catch (Exception e) {
			logger.fatal(
					"Unable to logon user [" + username + "] with the provided password to site [" + logonUrl + "].  Exiting.", e);
			System.out.println("FATAL: Unable to logon user [" + username + "] with the provided password to site ["
					+ logonUrl + "].  Exiting.");
			e.printStackTrace();
			System.exit(1);
		}

		// Create the HTTP client.
		httpClient = new DefaultHttpClient();

		// Get search index service properties.
		searchIndexServiceUrl = System.getProperty(Constants.PROPERTY_SEARCH_INDEX_SERVICE_URL);
		if (searchIndexServiceUrl == null) {
			logger.fatal("Required JVM parameter [-D" + Constants.PROPERTY_SEARCH_INDEX_SERVICE_URL
					+ "=...] is not set.  Exiting.");
			System.exit(1);
		}
		if (!searchIndexServiceUrl.endsWith("/")) {
			searchIndexServiceUrl = searchIndexServiceUrl.concat("/");
		}
		searchIndexServiceConfigEndpointUrl = searchIndexServiceUrl.concat(Constants.SEARCH_INDEX_SERVICE_CONFIG_ENDPOINT);
		searchIndexServiceConfigXmlFilesEndpointUrl = searchIndexServiceUrl.concat(Constants.SEARCH_INDEX_SERVICE_CONFIG_XML_FILES_ENDPOINT);
		// This request needs both authenticationClient and httpClient to be set, so it has to stay
		// after logon and client creation.
		searchConfigXmlFiles = getSearchConfigurationXmlFilesList();

		// Get search shared queue properties.
		sharedQueueDirectory = System.getProperty(Constants.PROPERTY_Q_DIRECTORY);
		if (sharedQueueDirectory == null) {
			logger.fatal("Required JVM parameter [-D" + Constants.PROPERTY_Q_DIRECTORY + "=...] is not set.  Exiting.");
			System.exit(1);
		}
		folderSharedQueueDirectoryFile = new File(sharedQueueDirectory);
		folderAcceptedFile = new File(sharedQueueDirectory + System.getProperty("file.separator") + Constants.FOLDER_ACCEPTED);
		folderProcessedFile = new File(sharedQueueDirectory + System.getProperty("file.separator") + Constants.FOLDER_PROCESSED);
		folderRejectedFile = new File(sharedQueueDirectory + System.getProperty("file.separator") + Constants.FOLDER_REJECTED);
		folderUnprocessedFile = new File(sharedQueueDirectory + System.getProperty("file.separator")
				+ Constants.FOLDER_UNPROCESSED);

		// Get additional search properties
		cores = Integer.valueOf(System.getProperty(Constants.PROPERTY_CORES,
				Integer.toString(Runtime.getRuntime().availableProcessors())));
		clearSharedQueueDirectory = Boolean.valueOf(System.getProperty(Constants.PROPERTY_ACTION_CLEAR_Q_FOLDERS, "false"));
		pushToSharedQueue = Boolean.valueOf(System.getProperty(Constants.PROPERTY_ACTION_PUSH_TO_Q, "false"));
		popFromSharedQueue = Boolean.valueOf(System.getProperty(Constants.PROPERTY_ACTION_POP_FROM_Q, "false"));
		String docTypeStr = System.getProperty(Constants.PROPERTY_SELECTED_DOCUMENT_TYPES);
		if (docTypeStr == null) {
			logger.fatal("Required JVM parameter [-D" + Constants.PROPERTY_SELECTED_DOCUMENT_TYPES + "=...] is not set.  Exiting.");
			System.exit(1);
		}
		// Split on "," without trimming, so "a, b" gives "a" and " b".
		selectedDocumentTypes = Arrays.asList(docTypeStr.split(","));

		// Delete and create all the needed Q subdirectories.
		if (clearSharedQueueDirectory) {
			deleteSharedQueueDirectory();
		}
		createSharedQueueDirectory();

		// Get and remember the search configuration as a bean.
		searchConfigBean = getSearchConfigurationAsBean();

		// Create Map of all the Q folders.
		sharedQueueFileMap = new HashMap<String, File>();
		sharedQueueFileMap.put(Constants.FOLDER_SHAREDQUEUE, folderSharedQueueDirectoryFile);
		sharedQueueFileMap.put(Constants.FOLDER_ACCEPTED, folderAcceptedFile);
		sharedQueueFileMap.put(Constants.FOLDER_PROCESSED, folderProcessedFile);
		sharedQueueFileMap.put(Constants.FOLDER_REJECTED, folderRejectedFile);
		sharedQueueFileMap.put(Constants.FOLDER_UNPROCESSED, folderUnprocessedFile);

		// Get directory for downloaded attachments but create directory if it does not exist.
		searchAttachmentsTempDirectory = System.getProperty(Constants.PROPERTY_SEARCH_ATTACHMENTS_TEMP_DIRECTORY);
		if (searchAttachmentsTempDirectory == null) {
			logger.fatal("Required JVM parameter [-D" + Constants.PROPERTY_SEARCH_ATTACHMENTS_TEMP_DIRECTORY
					+ "=...] is not set.  Exiting.");
			System.exit(1);
		}
		File satd = new File(searchAttachmentsTempDirectory);
		if (!satd.exists()) {
			try {
				FileUtils.forceMkdir(satd);
			} catch (IOException e) {
				logger.warn("Could not make attachments temp directory [" + satd.getAbsolutePath() + "] ", e);
			}
		}

		// Log the search config bean and then create the search bean.
		logger.debug("searchConfigBean=" + searchConfigBean);
		BulkLoadSearchConfig bulkLoadSearchConfig = new BulkLoadSearchConfig(searchConfigBean.search_engine.type,
				searchConfigBean.search_engine.url, searchConfigBean.search_engine.collection, searchConfigBean.search_engine.httpProtocol, searchConfigXmlFiles);
		try {
			searchBean = new Search(bulkLoadSearchConfig, null, null);
		} catch (Exception e) {
			logger.fatal("Unable to create the search object from the search configuration.  Exiting.", e);
			System.exit(1);
		}


	}

	/*
	 * Used to get the search configuration XML files from the search index service configxml endpoint.
	 * 
	 * @return list of String representations of the search configuration XML files
	 */
	private static List<String> getSearchConfigurationXmlFilesList() {
		// Both the value returned by this ticket request and the result of the parse below are
		// dropped; the map from gson is what gets used.
		authenticationClient.acquireTicket(searchIndexServiceConfigXmlFilesEndpointUrl);
		logger.debug("Request URL for the search configuration is [" + searchIndexServiceConfigXmlFilesEndpointUrl + "].");
		String content = getContent(authenticationClient, searchIndexServiceConfigXmlFilesEndpointUrl, httpClient);
		if (content == null) {
			logger.fatal("Unable to get the search configuration from [" + searchIndexServiceConfigXmlFilesEndpointUrl + "].  Exiting.");
			System.out.println("FATAL: Unable to get the search configuration from [" + searchIndexServiceConfigXmlFilesEndpointUrl + "].  Exiting.");
			System.exit(1);
		}
		logger.debug("Content for the search configuration is [" + content + "]");
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonParser jp = new JsonParser();
		jp.parse(content);
		List<String> list = new ArrayList<String>();
		// The response must be a flat JSON object of string values, and only those values are
		// kept, in the map's key order.
		Map<String, String> map = gson.fromJson(content, new TypeToken<Map<String, String>>() {
		}.getType());
		for (String key : map.keySet()) {
			list.add(map.get(key));
		}
		return list;
	}

	/**
	 * Used to get the String representation of the data pointed by the specified url using http get request.
	 * 
	 * @param ac
	 * @param url
	 * @param client
	 * @return String representation of the data pointed by the url, or null if it could not be acquired.
	 */
	public static String getContent(final AuthenticationClient ac, final String url, final HttpClient client) {
		String content = null;
		HttpResponse response = null;
		try {
			String ticket = ac.acquireTicket(url);
			URL reconnectUrl = new URL(logonUrl + "?direct_authentication_ticket=" + ticket + "&service="
					+ URLEncoder.encode(url.toString(), "UTF-8"));
			// Up to 100 redirects, circular ones included, are followed so the ticket login hop
			// can redirect back to the service URL.
			client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			client.getParams().setParameter("http.protocol.max-redirects", 100);
			HttpGet request = new HttpGet(reconnectUrl.toString());
			response = client.execute(request);
			// The whole body is read as UTF-8 whatever the response status; on an IOException null
			// is returned instead.
			content = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
		} catch (IOException e) {
			logger.error("Problem acquiring content with CAS ticket.", e);
		} finally {
			// Consumed on failure too, so that the client's connection is released.
			if (response != null) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
		return content;
	}

	/**
	 * Used to stream the data pointed by the specified url into a file using http get request.
	 * 
	 * @param ac
	 * @param url
	 * @param file
	 * @param client
	 * @throws IOException if the data could not be acquired, in which case the file may be partly written
	 */
	public static void streamContentToFile(final AuthenticationClient ac, String url, final File file,
			final HttpClient client) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			url = logonUrl.replace("/SASLogon", "").concat(url);
			logger.info("url=" + url);

			String ticket = ac.acquireTicket(url);
			URL reconnectUrl = new URL(logonUrl + "?direct_authentication_ticket=" + ticket + "&service="
					+ URLEncoder.encode(url.toString(), "UTF-8"));
			client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			client.getParams().setParameter("http.protocol.max-redirects", 100);
			HttpGet request = new HttpGet(reconnectUrl.toString());
			HttpResponse response = client.execute(request);
			inputStream = response.getEntity().getContent();
			outputStream = new FileOutputStream(file);
			int read = 0;
			byte[] bytes = new byte[1024];
			// The copy goes in 1024-byte chunks. A failure is logged and rethrown, as the file can be
			// left partly written.
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (Exception e) {
			logger.error("Problem acquiring content with CAS ticket.", e);
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Used to create the Shared Queue directory and its processed and unprocessed subdirectories. Exits the program if
	 * the directory creation is unsuccessful.
	 */
	private static void createSharedQueueDirectory() {
		// Only the root, processed and unprocessed folders are created here; the accepted and
		// rejected folders are not.
		try {
			FileUtils.forceMkdir(folderSharedQueueDirectoryFile);
			FileUtils.forceMkdir(folderProcessedFile);
			FileUtils.forceMkdir(folderUnprocessedFile);
		} catch (IOException e) {
			logger.fatal("Unable to create folders in directory [" + folderSharedQueueDirectoryFile.getAbsolutePath() + "].  Exiting.", e);
			System.exit(1);
		}
	}

	/** Used to delete the Shared Queue directory with all its contents. */
	private static void deleteSharedQueueDirectory() {
		try {
			File sqd = new File(sharedQueueDirectory);
			if (sqd.exists()) {
				FileUtils.deleteDirectory(sqd);
			}
		} catch (IOException e) {
			logger.error("Problem deleting search queue directory [" + sharedQueueDirectory + " ].", e);
		}
	}

	/**
	 * Used to get the json representation of the data from the search index service config endpoint using http get
	 * request and conversion to object once it got the json object from source.
	 * 
	 * @return bean representation of the search configuration.
	 */
	private static SearchConfigBean getSearchConfigurationAsBean() {
		authenticationClient.acquireTicket(searchIndexServiceConfigEndpointUrl);
		logger.debug("Request URL for the search configuration is [" + searchIndexServiceConfigEndpointUrl + "].");
		String content = getContent(authenticationClient, searchIndexServiceConfigEndpointUrl, httpClient);
		if (content == null) {
			logger.fatal("Unable to get the search configuration from [" + searchIndexServiceConfigEndpointUrl + "].  Exiting.");
			System.out.println("FATAL: Unable to get the search configuration from [" + searchIndexServiceConfigEndpointUrl + "].  Exiting.");
			System.exit(1);
		}
		logger.debug("Content for the search configuration is [" + content + "]");
		Gson gson = new GsonBuilder().create();
		SearchConfigBean scb = gson.fromJson(getJsonObject(content), SearchConfigBean.class);
		logger.debug("searchConfigBean=" + scb.toString());
		return scb;
	}

	/**
	 * Parses JSON text to an object, unwrapping a single-element array. If parsing fails, the error
	 * is logged and rethrown. An array with more than one element throws in getAsJsonObject.
	 */
	public static JsonObject getJsonObject(final String content) {
		JsonParser jp = new JsonParser();
		JsonElement root = null;

		try {
			root = jp.parse(content.trim());
		} catch (Exception e) {
			logger.error("Problem parsing from json to JsonObject.", e);
			throw e;
		}

		// A single-element array is unwrapped to its element.
		if (root.isJsonArray()) {
			JsonArray ja = root.getAsJsonArray();
			if (ja.size() == 1) {
				root = ja.get(0);
			}
		}
		return root.getAsJsonObject();
	}

	/**
	 * Uses the following system properties in the following configurations:
	 * <p>
	 * a.pushToSharedQueue = false AND popFromSharedQueue = false <-- do nothing <br>
	 * b.pushToSharedQueue = true AND popFromSharedQueue = true <-- push everything to the queue then pop it all into
	 * solr <br> c.pushToSharedQueue = true AND popFromSharedQueue = false <-- push everything to the queue and stay on
	 * that task <br> d.pushToSharedQueue = false AND popFromSharedQueue = true <-- watch the queue folder and pop things
	 * in as they are dropped into the queue folder by other instances of the tool
	 */
	public void execute() {
		System.out.println("Starting bulk load utility for search. See 'log.txt' for logging messages.");
		promptAndConfigure();
		logger.info("Starting.");

		// Basic properties for managing the threads i.e. required properties for creating executor and
		// monitoring shared queue doing processing.
		final int corePoolSize = cores;
		// The work queue is unbounded, so the pool never grows past corePoolSize and maxPoolSize
		// has no effect.
		final int maxPoolSize = cores * 2;
		final long keepAliveTime = 5000L;

		// Create an executor with cores number of threads.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());
		if (pushToSharedQueue) {
			// If this instance of the tool was invoked for pushing to the queue, then hand a push thread to the
			// executor to populate the queue with items.
			PushToQueueThread ptqt = new PushToQueueThread(selectedDocumentTypes, searchConfigBean, sharedQueueFileMap,
					logonUrl, username, password);
			executor.execute(ptqt);
		}
		if (popFromSharedQueue) {
			// If popFromSharedQueue is set to true then this instance of the tool is meant to process items from the
			// queue folder, including items dropped onto the queue by other invocations of this tool. This code must
			// verify the item is not being processed already and is locked for this instance. If so proceed with
			// creating a new thread to handle the bulk load.
			System.setProperty(Constants.KEY_WATCHQUEUE, "true");

			// Create a separate thread to stop this watcher.
			ShutdownPromptThread shutdownPrompt = new ShutdownPromptThread();
			shutdownPrompt.start();

			int clearTick = 0;
			Map<String, Long> filesInProcess = new HashMap<String, Long>();
			// The loop runs until some other thread sets the watch property to anything other than
			// "true", case-insensitive.
			while (System.getProperty(Constants.KEY_WATCHQUEUE).compareToIgnoreCase("true") == 0) {
				// Process some items from the queue.
				if (executor.getActiveCount() < executor.getCorePoolSize()) {

					// Get a file that does not have a lock and is not being processed.
					File qFile = getStillQFileRandomly(folderUnprocessedFile, filenameFilter);
					File qFileLock = null;
					boolean proceed = false;
					// The name is recorded whenever a file is picked, even if it is not
					// dispatched, so that the same file is skipped for about a minute.
					if (qFile != null && !filesInProcess.containsKey(qFile.getName())) {
						filesInProcess.put(qFile.getName(), Long.valueOf(System.currentTimeMillis()));
						qFileLock = new File(qFile.getAbsolutePath() + Constants.LOCK_EXTENSION);
						// The lock was created by getStillQFileRandomly; when it is missing,
						// touching it failed and the file is not handed on.
						if (qFileLock != null && qFileLock.exists()) {
							proceed = true;
						}
					}

					// Only proceed if we have conditions for a good payload to process from the QUEUE folder.
					if (proceed) {
						logger.debug("Selected qFile=" + qFile);
						PopFromQueueThread pfqt = new PopFromQueueThread(searchBean, searchConfigBean, sharedQueueFileMap,
								searchConfigXmlFiles, qFile, searchAttachmentsTempDirectory, logonUrl, username, password);
						executor.execute(pfqt);
					}
				}

				// Pause a bit.
				try {
					Thread.sleep(100L);
					clearTick += 1;

					// Update files in process data every cycle and delete old lock files every 600 cycles of 100ms.
					updateFileInProcess(filesInProcess);
					// 600 cycles of 100 ms is at least a minute between stale lock sweeps, since
					// the sleep time comes on top of the work in each cycle.
					if (clearTick >= 600) {
						clearOldLocks();
						clearTick = 0;
					}
				} catch (InterruptedException e) {
					logger.error("Problem watching the queue.", e);
				}
			}
		}

		// Shutdown executor when all threads are completed.
		executor.shutdown();
		// Once shutdown has been called, this waits in 1-second steps until every queued push and
		// pop thread is done.
		while (!executor.isTerminated()) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				logger.error("Problem with executor shutdown.", e);
			}
		}

		// The commit is made once, after all pop threads have finished, so that no document added
		// later is left uncommitted.
		if (popFromSharedQueue) {
			// Run a commit on Solr since all the documents have been added.
			System.out.println("Executing a Solr commit.");
			BulkLoadSearchConfig bulkLoadSearchConfig = new BulkLoadSearchConfig(searchConfigBean.search_engine.type,
					searchConfigBean.search_engine.url, searchConfigBean.search_engine.collection,
					searchConfigBean.search_engine.httpProtocol, searchConfigXmlFiles);
			try {
				Search searchBean = new Search(bulkLoadSearchConfig, null, null);
				searchBean.forceCommit();
			} catch (Exception e) {
				e.printStackTrace();
				logger.fatal("The Solr commit failed, documents may be left uncommitted.  Exiting.", e);
				System.exit(1);
			}
		}

		System.out.println("Finished.");
		logger.info("Finished.");
	}

	public static void main(final String[] args) {
		new BulkLoadUtility().execute();
	}

	/*
	 * Used to pick a random queue file from the specified directory and lock it.
	 * 
	 * @return the picked file, or null if there is none or the picked file is already locked
	 */
	private File getStillQFileRandomly(final File directory, final FilenameFilter filenameFilter) {
		// Picks one queue file at random so that several instances are less likely to pick the
		// same file. The lock is created atomically, so only one instance gets a given file.
		if (directory == null) {
			return null;
		}
		File[] qFiles = directory.listFiles(filenameFilter);
		if (qFiles == null) {
			return null;
		}
		if (qFiles.length == 0) {
			return null;
		}
		File file = qFiles[new Random().nextInt(qFiles.length)];
		File lockFile = new File(file.getAbsolutePath() + Constants.LOCK_EXTENSION);
		if (lockFile.exists()) {
			return null;
		}
		try {
			// When another instance created the lock since the check above, the file is not
			// returned. A failed creation is only logged and the file is still returned; the
			// caller checks whether the lock exists.
			if (!lockFile.createNewFile()) {
				return null;
			}
		} catch (IOException e) {
			logger.error("Problem locking search queue file [" + file.getAbsolutePath() + "].", e);
		}
		return file;
	}

	/** Used to delete lock files older than ten minutes from the unprocessed files directory. */
	private void clearOldLocks() {
		// If the folder cannot be listed, listFiles returns null and the loop below throws
		// NullPointerException.
		File[] qFiles = sharedQueueFileMap.get(Constants.FOLDER_UNPROCESSED).listFiles(filenameLockFilter);
		Date now = new Date();
		for (File f : qFiles) {
			long diff = now.getTime() - f.lastModified();
			// Ten minutes, in milliseconds: 10 * 60 * 1000 = 600000.
			if (diff > 10L * 60L * 1000L) {
				try {
					FileUtils.forceDelete(f);
				} catch (Exception e) {
					logger.error("Problem deleting stale lock file [" + f.getAbsolutePath() + "].", e);
				}
			}
		}
	}

	/**
	 * Used to update files in process data, forgetting entries older than one minute.
	 * 
	 * @param filesInProcess
	 */
	private void updateFileInProcess(final Map<String, Long> filesInProcess) {
		long rightNow = System.currentTimeMillis();
		List<String> toRemove = new ArrayList<String>();
		for (String key : filesInProcess.keySet()) {
			long diff = rightNow - filesInProcess.get(key).longValue();
			// Entries older than 60000 ms (one minute) are dropped, which makes those files
			// eligible for another pick.
			if (diff > 60000L) {
				toRemove.add(key);
			}
		}
		for (String key : toRemove) {
			filesInProcess.remove(key);
		}
	}
}
