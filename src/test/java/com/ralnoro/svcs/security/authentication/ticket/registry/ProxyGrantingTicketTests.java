/*
 * Checks how a proxy ticket for the keep-alive service is tracked across the TGTs of one logon.
 * Through the decorator, each TGT under the root gets a tracked ticket, and a repeat grant
 * replaces the ticket rather than adding one. Other services touch only the granting PGT, and
 * logging off the root removes the PGTs. The last test uses a plain in-memory registry for
 * contrast.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.CONTEXT;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.pgt;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.registry;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.service;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.tgt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.svcs.security.authentication.users.UserTicketDao;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apereo.cas.authentication.principal.Service;
import org.apereo.cas.configuration.CasConfigurationProperties;
import org.apereo.cas.ticket.AuthenticatedServicesAwareTicketGrantingTicket;
import org.apereo.cas.ticket.DefaultServiceTicketSessionTrackingPolicy;
import org.apereo.cas.ticket.ProxyGrantingTicketImpl;
import org.apereo.cas.ticket.TicketGrantingTicket;
import org.apereo.cas.ticket.TicketGrantingTicketImpl;
import org.apereo.cas.ticket.expiration.NeverExpiresExpirationPolicy;
import org.apereo.cas.ticket.proxy.ProxyTicket;
import org.apereo.cas.ticket.registry.DefaultTicketRegistry;
import org.apereo.cas.ticket.registry.TicketRegistry;
import org.junit.jupiter.api.Test;

class ProxyGrantingTicketTests {

	/**
	 * The tests expect proxy tickets for this target to be tracked on every TGT of the root; any
	 * other URL counts as an ordinary service.
	 */
	private static final String KEEP_ALIVE = "http://tgt.keepali.ve";

	/**
	 * What CAS does on /proxy: grants through the ticket that getTicket hands out, then updates it
	 * and adds the proxy ticket.
	 */
	private static ProxyTicket proxy(TicketRegistry registry, String pgtId, String ptId, String targetService) throws Exception {
		ProxyGrantingTicketImpl pgt = (ProxyGrantingTicketImpl) registry.getTicket(pgtId);
		ProxyTicket pt = pgt.grantProxyTicket(ptId, service(targetService), NeverExpiresExpirationPolicy.INSTANCE,
				new DefaultServiceTicketSessionTrackingPolicy(new CasConfigurationProperties(), registry));
		// Updating stores the PGT with its new tracked service; the proxy ticket is added only
		// afterwards.
		registry.updateTicket(pgt);
		registry.addTicket(pt);
		return pt;
	}

	/** The services tracked on the stored ticket, not on a wrapper of it. */
	private static Map<String, Service> services(TicketRegistryDecorator registry, String tgtId) {
		// Reads through the decorator's inner ticketRegistry field, so the cast applies to the
		// ticket as stored.
		return ((AuthenticatedServicesAwareTicketGrantingTicket) registry.ticketRegistry.getTicket(tgtId)).getServices();
	}

	private static Set<String> prefixes(TicketRegistryDecorator registry, String tgtId) {
		Map<String, Service> services = services(registry, tgtId);
		services.values().forEach(s -> assertEquals(KEEP_ALIVE, s.getId()));
		// Keeps the first three characters of each tracked ticket id, such as ST- or PT-, because
		// the test does not fix the rest of those ids.
		return services.keySet().stream().map(id -> id.substring(0, 3)).collect(Collectors.toSet());
	}

	/** One logon, two applications each holding a PGT under the same root. */
	private static void logOnWithTwoPgts(TicketRegistry registry) throws Exception {
		// TGT-1 of casuser is the root, and PGT-1 and PGT-2 are its children, each granted through
		// its own service ticket.
		TicketGrantingTicketImpl root = tgt("TGT-1", "casuser", Map.of());
		registry.addTicket(root);
		registry.addTicket(pgt("PGT-1", root));
		registry.addTicket(pgt("PGT-2", root));
	}

	@Test
	void keepAliveTracksATicketOnEveryTgtOfTheRoot() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			logOnWithTwoPgts(registry);

			ProxyTicket pt = proxy(registry, "PGT-1", "PT-1", KEEP_ALIVE);

			// The proxy ticket itself targets the keep-alive URL and was granted by PGT-1.
			assertEquals(KEEP_ALIVE, pt.getService().getId());
			assertEquals("PGT-1", pt.getTicketGrantingTicket().getId());
			// The root tracks one ST- ticket and the sibling PGT one PT- ticket, while PGT-1
			// tracks PT-1 itself.
			assertEquals(Set.of("ST-"), prefixes(registry, "TGT-1"));
			assertEquals(Set.of("PT-"), prefixes(registry, "PGT-2"));
			assertEquals(Set.of("PT-1"), services(registry, "PGT-1").keySet());
		});
	}

	@Test
	void secondKeepAliveActsAsTheFirstAndStoresNoWrapper() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			logOnWithTwoPgts(registry);

			proxy(registry, "PGT-1", "PT-1", KEEP_ALIVE);
			proxy(registry, "PGT-1", "PT-2", KEEP_ALIVE);

			// The stored PGT-1 must stay the plain CAS ticket even after it has granted twice.
			assertFalse(registry.ticketRegistry.getTicket("PGT-1") instanceof ProxyGrantingTicket);
			// PT-2 replaces PT-1 on PGT-1, and PGT-2 still holds a single tracked ticket, not two.
			assertEquals(Set.of("PT-2"), services(registry, "PGT-1").keySet());
			assertEquals(1, services(registry, "PGT-2").size());
		});
	}

	@Test
	void otherTargetServiceGetsOnlyTheProxyTicket() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			logOnWithTwoPgts(registry);

			proxy(registry, "PGT-1", "PT-1", "http://localhost:9999/other");

			// A service other than keep-alive leaves both the root and the sibling PGT untracked.
			assertTrue(services(registry, "TGT-1").isEmpty());
			assertTrue(services(registry, "PGT-2").isEmpty());
		});
	}

	@Test
	void logOffRemovesTheTicketsOfTheRoot() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			logOnWithTwoPgts(registry);
			proxy(registry, "PGT-1", "PT-1", KEEP_ALIVE);

			// Deleting the root alone must remove its session and both child PGTs.
			registry.deleteTicket("TGT-1");

			assertTrue(context.getBean(UserTicketDao.class).getSessions().isEmpty());
			assertNull(registry.getTicket("PGT-1"));
			assertNull(registry.getTicket("PGT-2"));
		});
	}

	@Test
	void withoutTheDecoratorOnlyTheRootIsTracked() throws Exception {
		// A plain in-memory registry, with no decorator, no GemFire and no session DAO.
		DefaultTicketRegistry registry = new DefaultTicketRegistry();
		TicketGrantingTicketImpl root = tgt("TGT-1", "casuser", Map.of());
		ProxyGrantingTicketImpl pgt2 = pgt("PGT-2", root);
		// PGT-1 is wrapped directly, and none of the tickets is added to the registry.
		ProxyGrantingTicket pgt1 = new ProxyGrantingTicket(pgt("PGT-1", root), registry);

		pgt1.grantProxyTicket("PT-1", service(KEEP_ALIVE), NeverExpiresExpirationPolicy.INSTANCE,
				new DefaultServiceTicketSessionTrackingPolicy(new CasConfigurationProperties(), registry));

		// Only the root gets a tracked ST- ticket; the sibling PGT-2 gets none.
		assertEquals(1, root.getServices().size());
		assertTrue(root.getServices().keySet().iterator().next().startsWith("ST-"));
		assertTrue(pgt2.getServices().isEmpty());
	}
}
