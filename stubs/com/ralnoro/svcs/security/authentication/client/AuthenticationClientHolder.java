/*
 * Stand-in for the sign-in client's holder (the maker's library is not available): the logged-on
 * client, kept statically so that background tasks can read it.
 */
package com.ralnoro.svcs.security.authentication.client;

public final class AuthenticationClientHolder {
	private static volatile AuthenticationClient client;

	private AuthenticationClientHolder() {
	}

	public static void set(final AuthenticationClient authenticationClient) {
		client = authenticationClient;
	}

	public static AuthenticationClient get() {
		return client;
	}
}
