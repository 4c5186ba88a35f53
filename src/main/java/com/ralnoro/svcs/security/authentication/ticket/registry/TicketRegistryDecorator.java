/*
 * Wraps a delegate ticket registry and adds session and credential-cache bookkeeping around it.
 * Adding a ticket-granting ticket with no parent runs the concurrent-user check, unless the
 * principal has a generatedpassworddomain attribute, and saves a session record. Adding any
 * ticket-granting ticket whose principal id is not an http(s) URL maps the ticket id to its
 * clearpass.key. Reads wrap proxy-granting tickets in ProxyGrantingTicket with this decorator as
 * their registry, and updates unwrap them, so the delegate only ever stores the originals.
 * Deletion cleanup reverses the add-time work. The four collaborators come through setters and
 * must all be set before any ticket is added or deleted.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import com.ralnoro.framework.commons.holders.SessionHolder;
import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;
import com.ralnoro.svcs.security.authentication.users.concurrent.ConcurrentUserHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apereo.cas.authentication.Authentication;
import org.apereo.cas.ticket.ProxyGrantingTicketImpl;
import org.apereo.cas.ticket.Ticket;
import org.apereo.cas.ticket.TicketGrantingTicket;
import org.apereo.cas.ticket.registry.AbstractTicketRegistry;
import org.apereo.cas.ticket.registry.TicketRegistry;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class TicketRegistryDecorator extends AbstractTicketRegistry implements GemFireTicketCleaner {
	
	private final static Logger logger = LogManager.getLogger(TicketRegistryDecorator.class);
	
	UserTicketDao userTicketDao;
	
	TicketRegistry ticketRegistry;
	
	ConcurrentUserHandler concurrentUserHandler;
	
	/**
	 * Holds ticket id to credential key, plus user-name and password entries under keys derived
	 * from that credential key; every access in this class locks on the map itself.
	 */
	Map<String, String> cache;

	public void setUserTicketDao(UserTicketDao userTicketDao) {
		this.userTicketDao = userTicketDao;
	}
	
	public void setTicketRegistry(TicketRegistry ticketRegistry) {
		this.ticketRegistry = ticketRegistry;
	}
	
	public void setConcurrentUserHandler(ConcurrentUserHandler concurrentUserHandler) {
		this.concurrentUserHandler = concurrentUserHandler;
	}
	
	public void setCache(Map<String, String> cache) {
		this.cache = cache;
	}
	
	@Transactional(readOnly=false)
	protected void addTicketInternal(final Ticket ticket) throws Exception {
		if (ticket instanceof TicketGrantingTicket) {
			final TicketGrantingTicket tgt = (TicketGrantingTicket) ticket;
			
            String userid = tgt.getAuthentication().getPrincipal().getId();
            
            //Save sessionid for this userid            
            if (null == tgt.getTicketGrantingTicket()) { // TGT is null, just creating this one
            	
            	// Attributes may be null here, so both lookups below check for null first.
            	Map<String, List<Object>> principalAttributes = tgt.getAuthentication().getPrincipal().getAttributes();
          
	            // Skip the concurrent user check for generated password logins
	            if (null != principalAttributes && principalAttributes.containsKey("generatedpassworddomain")) {
	            	logger.debug("Skipping concurrent user check for generated password login");
	            } else {	            	
	            	// Runs before saveSession below, so the new ticket's session is not yet
	            	// recorded when the handler runs; if it throws, nothing is saved or stored.
	            	concurrentUserHandler.handle(userid);	           
	            }
	            
	            String person = null;
	            if (null != principalAttributes && principalAttributes.containsKey("person")) {
	            	// Only the first value of the multi-valued person attribute is kept, cast to
	            	// String; without the attribute the session is saved with a null person.
	            	person = (String) principalAttributes.get("person").get(0);
	            }
	            
            	
            	//We are creating a TGT, lets store the user + session
            	userTicketDao.saveSession(userid, tgt.getId(), tgt.getCreationTime().toInstant().toEpochMilli(), person);
            	
            }
            
            if (userid != null && !(userid.startsWith("http://") || userid.startsWith("https://"))) {
            	Map<String, List<Object>> attributes = tgt.getAuthentication().getPrincipal().getAttributes();
            	String credKey = null;
            	
            	if (attributes.containsKey("clearpass.key")) {
            		credKey = (String) attributes.get("clearpass.key").get(0);
            	}
            	
                // hasText rejects null, empty and whitespace-only keys, so no cache entry is made
                // for them.
                if (StringUtils.hasText(credKey)) {
                	synchronized (cache) {
                		cache.put(tgt.getId(), credKey);
                		if (logger.isDebugEnabled()) {
                			logger.debug("Associating TGT with clearpass.key in ClearPass cache");
                		}
                	}
                }
            }

		}
		// Every ticket type reaches the delegate, but only after the bookkeeping above, so a
		// failure there leaves the ticket unstored.
		ticketRegistry.addTicket(ticket);
		
	}

	@Override
	public Ticket getTicket(String ticketId) {
		// Lookups go through the wrapper so proxy-granting tickets come back as
		// ProxyGrantingTicket.
		return decorateTicketIfNecessary(ticketRegistry.getTicket(ticketId));
	}

	@Override
	public Ticket getTicket(String ticketId, Predicate<Ticket> predicate) {
		return decorateTicketIfNecessary(ticketRegistry.getTicket(ticketId, predicate));
	}

	@Transactional(transactionManager = "ticketTransactionManager")
	@Override
	public void cleanUpAfterDelete(Ticket ticket) {
		if (logger.isDebugEnabled()) {
	        logger.debug("Cleaning up after delete for " + ticket.getId());
		}
        String ticketId = ticket.getId();

		
		// A ticket-granting ticket with no parent is a root; only roots own a session record.
		if (ticket instanceof TicketGrantingTicket) {
			if (null==((TicketGrantingTicket)ticket).getTicketGrantingTicket()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ticket " + ticket.getId() + " is root TGT");
				}
		             //root TGT go ahead and delete my session
				userTicketDao.deleteSession(ticketId);
			}
		}
		
		if (ticket instanceof TicketGrantingTicket) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ticket " + ticket.getId() + " is TGT, setting session holder");
			}
			Authentication authentication = ((TicketGrantingTicket) ticket).getAuthentication();
			// Only the first value is used; when the attribute is absent the session holder is
			// left as it was.
			List<Object> attrs = authentication.getAttributes().get("SAS_SESSION_IDENTIFIER");
			
			if (attrs != null) {			
				SessionHolder.set((String)attrs.get(0));
			}
		}

         //If this is a TGT backed by a clearpass session key, lets do some cache maintenance
		synchronized (cache) {
			// Removes the ticket mapping and both derived user-name and password keys; a ticket
			// with no credential key leaves the cache untouched.
			String credKey = cache.get(ticketId);
			if (StringUtils.hasText(credKey)) {
				
				//Ticket has ended, lets remove any associations with clearpass user/password
				cache.remove(ticketId);
				
				String userKey = ClearPassHelper.createUserNameKey(credKey);
				cache.remove(userKey);
				
				String passKey = ClearPassHelper.createPasswordKey(credKey);
				cache.remove(passKey);
				if (logger.isDebugEnabled()) {
	                logger.debug("Removing association with TGT for clearpass.key");
	                logger.debug("Removing user name key from ClearPass cache");
	                logger.debug("Removing password key from ClearPass cache");
				}
			}
		}
	}		

	@Override
	public Collection<Ticket> getTickets() {
		Collection<? extends Ticket> tickets = ticketRegistry.getTickets();
		// Builds a new list in the delegate's order, wrapping each ticket the same way single
		// lookups do.
		Collection<Ticket> results = new ArrayList<Ticket>(tickets.size());
		for (Ticket ticket: tickets) {
			results.add(decorateTicketIfNecessary(ticket));
		}
		return results;
	}
	
	private Ticket decorateTicketIfNecessary(Ticket ticket) {
		// Null passes through unchanged; passing this decorator as registry lets the wrapper's
		// keep-alive path find getAllTgts through its instanceof check.
		if (null != ticket && ticket instanceof ProxyGrantingTicketImpl) {
			return new ProxyGrantingTicket((ProxyGrantingTicketImpl)ticket, this);
		}
		return ticket;
	}

	@Override
	public long deleteAll() {
		return ticketRegistry.deleteAll();
	}

	public long deleteSingleTicket(String ticketId) {
		// Cleanup runs here only for registries other than the type tested, and before deletion so
		// the ticket can still be read.
		if (!(ticketRegistry instanceof GemFireTicketRegistry)) {
			Ticket ticket = ticketRegistry.getTicket(ticketId);
			cleanUpAfterDelete(ticket);
		}
		
		try {
			// The delegate's count is collapsed to 0 or 1, so 3 removed tickets report 1; an
			// exception is logged at debug and reported as 0.
			return ticketRegistry.deleteTicket(ticketId) == 0 ? 0 : 1;
		} catch(Exception e) {
			logger.debug("Error deleting ticket: " + ticketId, e);
		}
		return 0;
	}

	@Override
	public Ticket updateTicket(Ticket ticket) throws Exception {
		// Callers hold the ProxyGrantingTicket wrapper; the store keeps the wrapped original.
		if (ticket instanceof ProxyGrantingTicket) {
			ticket = ((ProxyGrantingTicket) ticket).ticket;
		}
		return ticketRegistry.updateTicket(ticket);
	}
	
	/**
	 * Retrieves all TGTs related to the specified root TGT from Gemfire
	 * @returns a set holding only the root TGT if the registry is not Gemfire
	 */
	public Set<TicketGrantingTicket> getAllTgts(TicketGrantingTicket rootTgt) {
		// Other registries give a one-element set holding just the root, so keep-alive handling
		// sees no related tickets beyond it.
		if (ticketRegistry instanceof GemFireTicketRegistry) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ticket registry was gemfire, get all Tgts");
			}
			return ((GemFireTicketRegistry) ticketRegistry).getAllTgts(rootTgt);
		}
		HashSet<TicketGrantingTicket> hashSet = new HashSet<TicketGrantingTicket>();
		hashSet.add(rootTgt);
		return hashSet;
	}

}
