package com.ralnoro.svcs.security.authentication.ticket.registry;

import org.apereo.cas.ticket.Ticket;

/**
 * Called back by GemFireTicketRegistry for every ticket that leaves its store.
 */
public interface GemFireTicketCleaner {

	void cleanUpAfterDelete(Ticket ticket);
}
