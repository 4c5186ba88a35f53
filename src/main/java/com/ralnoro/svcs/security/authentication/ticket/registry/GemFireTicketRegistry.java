package com.ralnoro.svcs.security.authentication.ticket.registry;

import java.util.HashSet;
import java.util.Set;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apereo.cas.ticket.Ticket;
import org.apereo.cas.ticket.TicketGrantingTicket;
import org.apereo.cas.ticket.registry.DefaultTicketRegistry;
import org.apereo.cas.util.crypto.CipherExecutor;

/**
 * Keeps the tickets in a GemFire region. Every ticket that leaves the region, removed or expired,
 * is handed to the ticket cleaner.
 */
public class GemFireTicketRegistry extends DefaultTicketRegistry {

	private final Region<String, Ticket> region;

	private GemFireTicketCleaner ticketCleaner;

	public GemFireTicketRegistry(final Region<String, Ticket> region) {
		super(region, CipherExecutor.noOp());
		this.region = region;
		region.getAttributesMutator().addCacheListener(new CacheListenerAdapter<String, Ticket>() {
			@Override
			public void afterDestroy(EntryEvent<String, Ticket> event) {
				if (null != event.getOldValue()) {
					ticketCleaner.cleanUpAfterDelete(event.getOldValue());
				}
			}
		});
	}

	public void setTicketCleaner(GemFireTicketCleaner ticketCleaner) {
		this.ticketCleaner = ticketCleaner;
	}

	/**
	 * @return every TGT in the region whose root is rootTgt, rootTgt included
	 */
	public Set<TicketGrantingTicket> getAllTgts(TicketGrantingTicket rootTgt) {
		Set<TicketGrantingTicket> tgts = new HashSet<TicketGrantingTicket>();
		for (Ticket ticket : region.values()) {
			if (ticket instanceof TicketGrantingTicket
					&& rootTgt.getId().equals(((TicketGrantingTicket) ticket).getRoot().getId())) {
				tgts.add((TicketGrantingTicket) ticket);
			}
		}
		return tgts;
	}
}
