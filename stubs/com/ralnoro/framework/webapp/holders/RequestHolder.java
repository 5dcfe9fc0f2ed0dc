/*
 * Stand-in for the web framework's request holder (the maker's framework is not available): the
 * request bound to the current thread by the host.
 */
package com.ralnoro.framework.webapp.holders;

import javax.servlet.ServletRequest;

public final class RequestHolder {
	private static final ThreadLocal<ServletRequest> REQUEST = new ThreadLocal<ServletRequest>();

	private RequestHolder() {
	}

	public static ServletRequest getRequest() {
		return REQUEST.get();
	}

	public static void setRequest(final ServletRequest request) {
		REQUEST.set(request);
	}
}
