/*
 * Stand-in for the maker's framework library, which is not published: a per-thread holder of the
 * current session identifier, with only the member this program calls.
 */
package com.ralnoro.framework.commons.holders;

public final class SessionHolder {

	private static final ThreadLocal<String> holder = new ThreadLocal<String>();

	private SessionHolder() {
	}

	public static void set(String sessionId) {
		holder.set(sessionId);
	}
}
