package com.ralnoro.svcs.security.authentication.ticket.registry;

import java.util.Set;

import org.apereo.cas.authentication.principal.Service;
import org.apereo.cas.ticket.AuthenticatedServicesAwareTicketGrantingTicket;
import org.apereo.cas.ticket.ExpirationPolicy;
import org.apereo.cas.ticket.ProxyGrantingTicketImpl;
import org.apereo.cas.ticket.ProxyTicketImpl;
import org.apereo.cas.ticket.ServiceTicket;
import org.apereo.cas.ticket.ServiceTicketImpl;
import org.apereo.cas.ticket.ServiceTicketSessionTrackingPolicy;
import org.apereo.cas.ticket.TicketGrantingTicket;
import org.apereo.cas.ticket.proxy.ProxyTicket;
import org.apereo.cas.ticket.registry.TicketRegistry;
import org.apereo.cas.util.DefaultUniqueTicketIdGenerator;
import org.apereo.cas.util.InetAddressUtils;

/**
 * ProxyGrantingTicket override of the grantProxyTicket method
 * so that a keep alive request issues tickets for every TGT
 * related to the root ticket
 */
public class ProxyGrantingTicket extends ProxyGrantingTicketImpl {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The wrapped ticket that the superclass fields were copied from. Proxy tickets are granted by
	 * this ticket, not by this wrapper.
	 */
	ProxyGrantingTicketImpl ticket;
	
	/**
	 * One generator per wrapper. Its suffix is reset to the host name on every keep-alive request.
	 */
	private DefaultUniqueTicketIdGenerator uniqueTicketIdGenerator = new DefaultUniqueTicketIdGenerator();
	
	private TicketRegistry ticketRegistry; 

	public ProxyGrantingTicket(final ProxyGrantingTicketImpl ticket, final TicketRegistry ticketRegistry) {
		super(ticket.getId(),
				  ticket.getProxiedBy(),
				  ticket.getTicketGrantingTicket(),
				  ticket.getAuthentication(),
				  ticket.getExpirationPolicy());		
		this.ticket = ticket;
		this.ticketRegistry = ticketRegistry;
	}

	/**
	 * For the keep-alive service, this first builds a ticket for every other TGT under the same
	 * root. Each is only passed to trackingPolicy.track and is never added to ticketRegistry here.
	 * The normal proxy-ticket grant always runs afterwards.
	 */
	@Override
	public ProxyTicket grantProxyTicket(final String id, final Service service,
			final ExpirationPolicy expirationPolicy,
			final ServiceTicketSessionTrackingPolicy trackingPolicy) {

		// Only done for the keep alive service
		if ("http://tgt.keepali.ve".equals(service.getId())) {
			
			// Initialize suffix
			uniqueTicketIdGenerator.setSuffix(InetAddressUtils.getCasServerHostName());
			
			// Walk up to the root so that getAllTgts covers the whole tree, not just this branch.
			TicketGrantingTicket rootTicket = ticket;
			if (!rootTicket.isRoot())
				rootTicket = ticket.getRoot();

			// Issue a new ticket for every other TGT related to the root ticket
			if (ticketRegistry instanceof TicketRegistryDecorator) {
				// Holds only the root TGT unless the backing registry is GemFire.
				final Set<TicketGrantingTicket> allTgts = ((TicketRegistryDecorator) ticketRegistry).getAllTgts(rootTicket);				
			    for (final TicketGrantingTicket ticketGrantingTicket : allTgts) {
			    	String serviceTicketId = "";
			    	// This stays null for the wrapped ticket's own id, so that ticket is skipped.
			    	// It receives its proxy ticket from the normal grant below.
			    	ServiceTicket issuedTicket = null;
			    	// Init service tickets for keep alive service
			    	if (!ticketGrantingTicket.getId().equals(ticket.getId())) {
			    		// Proxy granting tickets get a proxy ticket and all others get a service
			    		// ticket.
			    		if (ticketGrantingTicket instanceof ProxyGrantingTicketImpl) {
			    			// Proxy granting ticket: issue a proxy ticket
			    			serviceTicketId = uniqueTicketIdGenerator.getNewTicketId(ProxyTicket.PROXY_TICKET_PREFIX);
			    			issuedTicket = new ProxyTicketImpl(serviceTicketId,
			    												ticketGrantingTicket,
			    												service,
			    												false,
			    												expirationPolicy);			    			
			    		}
			    		else {
			    			// Otherwise issue a service ticket
			    			serviceTicketId = uniqueTicketIdGenerator.getNewTicketId(ServiceTicket.PREFIX);
			    			issuedTicket = new ServiceTicketImpl(serviceTicketId,
			    													ticketGrantingTicket,
			    													service,
			    													false,
			    													expirationPolicy);
			    		}
			    		
			    	}			        
			        if (null != issuedTicket && ticketGrantingTicket instanceof AuthenticatedServicesAwareTicketGrantingTicket) 
			        	trackingPolicy.track((AuthenticatedServicesAwareTicketGrantingTicket)ticketGrantingTicket, issuedTicket);			        
			    }
			}
			// Fallback if the registry is not the decorator
			else {
				// Without the decorator, only the root TGT gets a keep-alive service ticket.
				final ServiceTicket serviceTicket = new ServiceTicketImpl(uniqueTicketIdGenerator.getNewTicketId(ServiceTicket.PREFIX),
																		  rootTicket,
																		  service,
																		  false,
																		  expirationPolicy);
				if (rootTicket instanceof AuthenticatedServicesAwareTicketGrantingTicket) 
					trackingPolicy.track((AuthenticatedServicesAwareTicketGrantingTicket)rootTicket, serviceTicket);
			}
		}
	    // Proceed with traditional PT granting operation
		return ticket.grantProxyTicket(id, service, expirationPolicy, trackingPolicy);
	}

}
