/*
 * Sessions are put, replaced or removed by session id and read back as a snapshot list. A null id
 * or session is rejected by ConcurrentHashMap with a NullPointerException.
 */
package com.ralnoro.svcs.security.authentication.users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the logged-on sessions in memory, keyed by session id (the TGT id).
 */
public class UserTicketDao {

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public void saveSession(String userId, String sessionId, long creationTime, String person) {
		sessions.put(sessionId, new Session(userId, sessionId, creationTime, person));
	}

	public void deleteSession(String sessionId) {
		sessions.remove(sessionId);
	}

	public List<Session> getSessions() {
		// A copy, so callers may iterate while sessions change; its order is unspecified.
		return new ArrayList<Session>(sessions.values());
	}
}
