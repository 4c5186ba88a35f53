/*
 * Test fixtures: a context runner that loads only the logon configuration, and builders of real
 * CAS tickets and services that never expire.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import com.ralnoro.svcs.security.authentication.config.SasLogonConfiguration;
import com.ralnoro.svcs.webapp.servlet.http.DirectorServlet;

import java.util.List;
import java.util.Map;

import org.apereo.cas.authentication.DefaultAuthenticationBuilder;
import org.apereo.cas.authentication.principal.DefaultPrincipalFactory;
import org.apereo.cas.authentication.principal.Service;
import org.apereo.cas.authentication.principal.WebApplicationServiceFactory;
import org.apereo.cas.ticket.ProxyGrantingTicketImpl;
import org.apereo.cas.ticket.ServiceTicketImpl;
import org.apereo.cas.ticket.TicketGrantingTicket;
import org.apereo.cas.ticket.TicketGrantingTicketImpl;
import org.apereo.cas.ticket.expiration.NeverExpiresExpirationPolicy;
import org.apereo.cas.ticket.registry.TicketRegistry;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

/**
 * Real CAS tickets, and the ticket registry as SasLogonConfiguration wires it over GemFire.
 */
public final class Tickets {

	/**
	 * DirectorServlet and cas.server.prefix are supplied because directorServletRegistration and
	 * urlGenerator need them. Each run builds a fresh context, so registries and sessions do not
	 * carry over between tests.
	 */
	public static final ApplicationContextRunner CONTEXT = new ApplicationContextRunner()
			.withUserConfiguration(SasLogonConfiguration.class)
			.withBean(DirectorServlet.class)
			.withPropertyValues("cas.server.prefix=http://localhost:8080/cas");

	private Tickets() {
	}

	static TicketRegistryDecorator registry(ApplicationContext context) {
		// The cast fails with ClassCastException if the bean is not the decorator.
		return (TicketRegistryDecorator) context.getBean(TicketRegistry.BEAN_NAME);
	}

	/**
	 * The principal is userId with the given attributes, which is where the tests put person,
	 * clearpass.key and generatedpassworddomain.
	 */
	public static TicketGrantingTicketImpl tgt(String id, String userId, Map<String, List<Object>> attributes) {
		return new TicketGrantingTicketImpl(id, new DefaultAuthenticationBuilder(
				new DefaultPrincipalFactory().createPrincipal(userId, attributes)).build(),
				NeverExpiresExpirationPolicy.INSTANCE);
	}

	/** A PGT granted, as on validation with a pgtUrl, by a service ticket of parent. */
	static ProxyGrantingTicketImpl pgt(String id, TicketGrantingTicket parent) {
		return (ProxyGrantingTicketImpl) new ServiceTicketImpl("ST-" + id, parent, service("http://localhost:9999/" + id),
				false, NeverExpiresExpirationPolicy.INSTANCE)
				.grantProxyGrantingTicket(id, parent.getAuthentication(), NeverExpiresExpirationPolicy.INSTANCE);
	}

	static Service service(String url) {
		return new WebApplicationServiceFactory().createService(url);
	}
}
