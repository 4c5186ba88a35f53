package com.ralnoro.svcs.security.authentication.users;

/**
 * One logged-on session: the user, the TGT id that is the session id, when it was created (epoch
 * milliseconds) and the user's person, if any.
 */
public class Session {

	private final String userId;

	private final String sessionId;

	private final long creationTime;

	private final String person;

	public Session(String userId, String sessionId, long creationTime, String person) {
		this.userId = userId;
		this.sessionId = sessionId;
		this.creationTime = creationTime;
		this.person = person;
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getPerson() {
		return person;
	}
}
