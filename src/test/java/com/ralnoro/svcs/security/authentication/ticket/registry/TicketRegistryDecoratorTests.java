/*
 * Drives the decorator as SasLogonConfiguration wires it, each test on a fresh context from
 * Tickets.CONTEXT. It checks the decorator's side effects: sessions in UserTicketDao, clearpass
 * keys in its cache, the concurrent-user limit, cleanup when a ticket is deleted or expires, and
 * the TGT tree of a root.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.CONTEXT;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.pgt;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.registry;
import static com.ralnoro.svcs.security.authentication.ticket.registry.Tickets.tgt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;
import com.ralnoro.svcs.security.authentication.users.Session;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apereo.cas.logout.LogoutManager;
import org.apereo.cas.ticket.ServiceTicketImpl;
import org.apereo.cas.ticket.TicketGrantingTicket;
import org.apereo.cas.ticket.TicketGrantingTicketImpl;
import org.apereo.cas.ticket.expiration.NeverExpiresExpirationPolicy;
import org.apereo.cas.ticket.registry.DefaultTicketRegistryCleaner;
import org.apereo.cas.util.lock.LockRepository;
import org.junit.jupiter.api.Test;

class TicketRegistryDecoratorTests {

	/**
	 * User ids of the recorded sessions in the DAO's unspecified order; the tests compare the list
	 * only when it holds one entry.
	 */
	private static List<String> users(UserTicketDao dao) {
		return dao.getSessions().stream().map(Session::getUserId).collect(Collectors.toList());
	}

	@Test
	void logOnRecordsTheSession() {
		CONTEXT.run(context -> {
			TicketGrantingTicketImpl tgt = tgt("TGT-1", "casuser", Map.of("person", List.of("Jane Person")));
			registry(context).addTicket(tgt);

			List<Session> sessions = context.getBean(UserTicketDao.class).getSessions();
			assertEquals(1, sessions.size());
			Session session = sessions.get(0);
			assertEquals("casuser", session.getUserId());
			assertEquals("TGT-1", session.getSessionId());
			assertEquals(tgt.getCreationTime().toInstant().toEpochMilli(), session.getCreationTime());
			assertEquals("Jane Person", session.getPerson());
		});
	}

	@Test
	void clearPassKeyIsCachedByTgtId() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			registry.addTicket(tgt("TGT-1", "casuser", Map.of("clearpass.key", List.of("key1"))));
			// TGT-2 has a URL as its principal and also carries a clearpass.key, yet the test
			// expects no cache entry for it.
			registry.addTicket(tgt("TGT-2", "http://app", Map.of("clearpass.key", List.of("key2"))));

			assertEquals(Map.of("TGT-1", "key1"), registry.cache);
		});
	}

	@Test
	void concurrentUsersAreLimited() {
		CONTEXT.withPropertyValues("logon.concurrent-users.max=1").run(context -> {
			TicketRegistryDecorator registry = registry(context);
			UserTicketDao dao = context.getBean(UserTicketDao.class);
			registry.addTicket(tgt("TGT-1", "first", Map.of()));

			Exception refused = assertThrows(IllegalStateException.class,
					() -> registry.addTicket(tgt("TGT-2", "second", Map.of())));
			// The message carries the limit, here 1.
			assertTrue(refused.getMessage().contains("1"));
			// The refused TGT must not be stored, and no session is recorded for it.
			assertNull(registry.getTicket("TGT-2"));
			assertEquals(List.of("first"), users(dao));

			// first already holds a session, so a second logon by the same user is admitted.
			registry.addTicket(tgt("TGT-3", "first", Map.of()));
			// The limit is full and generated holds no session, so ConcurrentUserHandler alone
			// would refuse this. The test expects the ticket with the generatedpassworddomain
			// attribute to be admitted anyway, giving three sessions.
			registry.addTicket(tgt("TGT-4", "generated", Map.of("generatedpassworddomain", List.of("d"))));
			assertEquals(3, dao.getSessions().size());
		});
	}

	@Test
	void logOffRemovesSessionAndClearPassEntries() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			TicketGrantingTicketImpl tgt = tgt("TGT-1", "casuser", Map.of("clearpass.key", List.of("key1")));
			registry.addTicket(tgt);
			// Username and password entries derived from key1, plus an unrelated entry that must
			// survive.
			registry.cache.put(ClearPassHelper.createUserNameKey("key1"), "user");
			registry.cache.put(ClearPassHelper.createPasswordKey("key1"), "password");
			registry.cache.put("other", "kept");
			registry.addTicket(new ServiceTicketImpl("ST-1", tgt, Tickets.service("http://localhost/app"),
					false, NeverExpiresExpirationPolicy.INSTANCE));

			// Deleting a service ticket of the TGT must leave the session in place.
			registry.deleteTicket("ST-1");
			assertEquals(1, context.getBean(UserTicketDao.class).getSessions().size());
			registry.deleteTicket("TGT-1");

			assertTrue(context.getBean(UserTicketDao.class).getSessions().isEmpty());
			// Deleting TGT-1 removes its TGT-to-key entry and the key1.username and key1.password
			// entries, leaving only other.
			assertEquals(Map.of("other", "kept"), registry.cache);
		});
	}

	@Test
	void expiredTgtLeavesTheStoreWithItsSession() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			TicketGrantingTicketImpl tgt = tgt("TGT-1", "casuser", Map.of());
			registry.addTicket(tgt);
			registry.addTicket(tgt("TGT-2", "other", Map.of()));
			// Only TGT-1 is expired; TGT-2 must survive the clean.
			tgt.markTicketExpired();

			// A no-op lock and a mocked LogoutManager let CAS's cleaner run alone. It removes the
			// expired ticket from the store, and the test expects its session to go with it
			// through the region's destroy callback.
			new DefaultTicketRegistryCleaner(LockRepository.noOp(), mock(LogoutManager.class), registry).clean();

			assertNull(registry.getTicket("TGT-1"));
			assertEquals(List.of("other"), users(context.getBean(UserTicketDao.class)));
		});
	}

	@Test
	void childTgtKeepsTheRootSession() {
		CONTEXT.withPropertyValues("logon.concurrent-users.max=1").run(context -> {
			TicketRegistryDecorator registry = registry(context);
			TicketGrantingTicketImpl tgt = tgt("TGT-1", "casuser", Map.of());
			registry.addTicket(tgt);
			// TGT-9 is never added. With the limit at 1, the PGT of user second is still accepted,
			// so the test expects no logon check for a child TGT.
			registry.addTicket(pgt("PGT-1", tgt("TGT-9", "second", Map.of())));

			registry.deleteTicket("PGT-1");

			// Deleting the child must not remove the root's session.
			assertEquals(List.of("casuser"), users(context.getBean(UserTicketDao.class)));
		});
	}

	@Test
	void deleteSingleTicketCountsZeroOrOne() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			TicketGrantingTicketImpl tgt = tgt("TGT-1", "casuser", Map.of());
			registry.addTicket(tgt);
			registry.addTicket(pgt("PGT-1", tgt));

			// The first delete counts one ticket and takes the child PGT with it; the second finds
			// nothing and counts zero.
			assertEquals(1, registry.deleteSingleTicket("TGT-1"));
			assertEquals(0, registry.deleteSingleTicket("TGT-1"));
			assertNull(registry.getTicket("PGT-1"));
		});
	}

	@Test
	void getAllTgtsHoldsTheTreeOfOneRoot() {
		CONTEXT.run(context -> {
			TicketRegistryDecorator registry = registry(context);
			TicketGrantingTicketImpl root = tgt("TGT-1", "casuser", Map.of());
			TicketGrantingTicket child = pgt("PGT-1", root);
			registry.addTicket(root);
			registry.addTicket(child);
			// PGT-2 hangs under PGT-1, so its root is still TGT-1.
			registry.addTicket(pgt("PGT-2", child));
			registry.addTicket(tgt("TGT-2", "other", Map.of()));

			Set<String> ids = registry.getAllTgts(root).stream().map(TicketGrantingTicket::getId).collect(Collectors.toSet());
			// TGT-2 has its own root, so it is left out of the set, yet it stays stored.
			assertEquals(Set.of("TGT-1", "PGT-1", "PGT-2"), ids);
			assertNotNull(registry.getTicket("TGT-2"));
		});
	}
}
