package com.ralnoro.fcs.search.bulkload.cli.components;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Watches standard input while the queue is watched: the line "stop" ends the watch. The end of
 * input leaves the watch running.
 */
public class ShutdownPromptThread extends Thread {
	private static final Logger logger = Logger.getLogger(ShutdownPromptThread.class);

	public ShutdownPromptThread() {
		// Daemon, so a read blocked on standard input does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		System.out.println("Watching the queue. Type 'stop' and press Enter to stop watching.");
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = reader.readLine()) != null) {
				// Case is ignored, and so is surrounding white space.
				if (line.trim().equalsIgnoreCase("stop")) {
					System.out.println("Stopping the queue watch.");
					// The watch ends through this system property; nothing else is signalled.
					System.setProperty(Constants.KEY_WATCHQUEUE, "false");
					return;
				}
			}
		} catch (IOException e) {
			logger.error("Problem reading standard input.", e);
		}
	}
}
