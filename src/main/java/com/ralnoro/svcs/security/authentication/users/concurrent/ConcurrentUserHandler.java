package com.ralnoro.svcs.security.authentication.users.concurrent;

import com.ralnoro.svcs.security.authentication.users.Session;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;

import java.util.HashSet;
import java.util.Set;

/**
 * The concurrent-user check: at most maxUsers distinct users may hold sessions at once. A user who
 * already holds one may always log on again. 0 means no limit.
 */
public class ConcurrentUserHandler {

	private final UserTicketDao userTicketDao;

	private final int maxUsers;

	public ConcurrentUserHandler(UserTicketDao userTicketDao, int maxUsers) {
		this.userTicketDao = userTicketDao;
		this.maxUsers = maxUsers;
	}

	public void handle(String userid) {
		if (maxUsers <= 0) {
			return;
		}
		Set<String> users = new HashSet<String>();
		for (Session session : userTicketDao.getSessions()) {
			users.add(session.getUserId());
		}
		if (users.size() >= maxUsers && !users.contains(userid)) {
			throw new IllegalStateException("The limit of " + maxUsers + " concurrent users has been reached");
		}
	}
}
