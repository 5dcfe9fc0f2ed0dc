/*
 * Stand-in for the sign-in client (the maker's logon server is not available). A plain stand-in:
 * logon accepts the user, and each ticket is a new unique string.
 */
package com.ralnoro.svcs.security.authentication.client;

import java.util.UUID;

public class AuthenticationClient {
	private final String logonUrl;
	private String username;

	public AuthenticationClient(final String logonUrl) {
		this.logonUrl = logonUrl;
	}

	public void logon(final String username, final String password) {
		this.username = username;
	}

	/** @return a new ticket for the given service URL */
	public String acquireTicket(final String serviceUrl) {
		return "ST-" + UUID.randomUUID() + "-" + username;
	}
}
