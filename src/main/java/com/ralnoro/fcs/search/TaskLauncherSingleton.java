package com.ralnoro.fcs.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A lazily initialized singleton for launching and tracking the submitted tasks that should keep
 * the index up to date.
 */

public final class TaskLauncherSingleton {
	
	private final static Logger LOGGER = Logger.getLogger(TaskLauncherSingleton.class);

	/**
	 * A single worker runs tasks one at a time. At most 10 tasks can wait in the queue, and
	 * anything beyond that is rejected. The worker ends after a minute without tasks, so that it
	 * does not outlive the web application, and a new one starts with the next task.
	 */
	private final ThreadPoolExecutor execService = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(10));
	/**
	 * Guarded by this object's lock. Every access is made from a synchronized method or from
	 * removeFinishedTasks, which is called only inside them.
	 */
	private Map<Future,FetchAndIndexTask> submittedTasksMap = new HashMap<Future,FetchAndIndexTask>();

	//holder class for lazy initialization
	private static class TaskLauncherSingletonHolder { 
		public static final TaskLauncherSingleton INSTANCE = new TaskLauncherSingleton();
	}


	//the holder class is initialized only on first use
	public static TaskLauncherSingleton getInstance() {
		return TaskLauncherSingletonHolder.INSTANCE;
	}


	private TaskLauncherSingleton() {
		execService.allowCoreThreadTimeOut(true);
	}

	
	/**
	 * Submits an indexing task to the executor queue.
	 * 
	 * @param search the {@link com.ralnoro.fcs.search.Search Search} object that is the parent of this task.  
	 * @param documentTypeName the subject of the indexing
	 * @param dataSourceIndex the index in the dataSources list of the data source class to be instantiated
	 * @param request the servlet request that triggered the task
	 * @param indexOnlyOneType true if only this one doc type will be indexed; false if everything will be indexed.
	 * @return <code>true</code> if the task was accepted by the executor.
	 */
	public synchronized boolean submitTask(final Search search, final String documentTypeName, final int dataSourceIndex, HttpServletRequest request, final boolean indexOnlyOneType) {
		LOGGER.debug("entering submitTask() with params documentTypeName=" + documentTypeName + ", dataSourceIndex=" + dataSourceIndex + ", indexOnlyOneType=" + indexOnlyOneType);
		
		// Once the pool is shutting down, new tasks are refused here, before a task object is even
		// created.
		if(execService.isShutdown() || execService.isTerminated() || execService.isTerminating()) {
		    LOGGER.info("indexer is terminating or has already shut down, rejected this request");
		    return false;
		}

		search.getDocumentTypeConfigByName(documentTypeName);
        FetchAndIndexTask fit = new FetchAndIndexTask(search, documentTypeName, dataSourceIndex, request, indexOnlyOneType);
		try {
			// When the queue is full, submit throws RejectedExecutionException, and the caller
			// gets false.
			final Future future = execService.submit(fit);
			submittedTasksMap.put(future, fit);
		}catch (RejectedExecutionException ree) {
			LOGGER.error(ree,ree);
			return false;
		}
		
		removeFinishedTasks();
		return true;
	}
	
	
	/**
	 * Return a Map containing the tasks that have been submitted to the executor.
	 * 
	 * @return an unmodifiable snapshot of the unfinished submitted tasks, keyed by their Futures
	 */
	public synchronized Map<Future,FetchAndIndexTask> getSubmittedTasksMap() {
		removeFinishedTasks();
		// A snapshot taken under the lock, so callers may iterate it while tasks are submitted.
		return Collections.unmodifiableMap(new HashMap<Future,FetchAndIndexTask>(this.submittedTasksMap));
	}
	
	
	/**
	 * A housekeeping method to remove finished tasks from the Map of Futures.  This method only
	 * detects completed Futures (Futures in the cancelled or done state).
	 */
	private void removeFinishedTasks() {
		//collect the keys first, then remove them, to avoid modifying the map while iterating over it.
		final List<Future> keysToRemove = new ArrayList<Future>();
		for(Future f : submittedTasksMap.keySet()) {
			// A cancelled Future also reports isDone, so both checks catch the same set of tasks.
			if(f.isDone() || f.isCancelled()) keysToRemove.add(f);
		}
		for(Future f : keysToRemove) {
			submittedTasksMap.remove(f);
		}
	}
}
