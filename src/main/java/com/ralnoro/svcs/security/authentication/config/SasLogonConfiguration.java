/*
 * Defines the beans the logon code shares. ticketRegistry ties them together: it hands CAS a
 * decorator over a GemFire-backed registry, and that decorator records sessions in the shared
 * UserTicketDao and checks the concurrent-user limit through it.
 */
package com.ralnoro.svcs.security.authentication.config;

import com.ralnoro.svcs.config.client.UrlGenerator;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.ticket.registry.GemFireTicketRegistry;
import com.ralnoro.svcs.security.authentication.ticket.registry.TicketRegistryDecorator;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;
import com.ralnoro.svcs.security.authentication.users.concurrent.ConcurrentUserHandler;
import com.ralnoro.svcs.webapp.servlet.http.DirectorServlet;

import java.util.HashMap;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apereo.cas.ticket.Ticket;
import org.apereo.cas.ticket.registry.TicketRegistry;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates what the logon classes use and nothing else creates: the user sessions, the URL
 * generator, and CAS's ticket registry as a TicketRegistryDecorator over GemFire.
 */
@Configuration(value = "sasLogonConfiguration", proxyBeanMethods = false)
public class SasLogonConfiguration {

	/**
	 * Because proxyBeanMethods is false, calling userTicketDao() from another bean method would
	 * build a second DAO, so ticketRegistry takes the bean as a parameter instead.
	 */
	@Bean
	public UserTicketDao userTicketDao() {
		return new UserTicketDao();
	}

	@Bean
	public UrlGeneratorInterface urlGenerator(@Value("${cas.server.prefix}") String prefix) {
		return new UrlGenerator(prefix);
	}

	/**
	 * The DirectorServlet is only created: this keeps it from taking a URL of its own.
	 */
	@Bean
	public ServletRegistrationBean<DirectorServlet> directorServletRegistration(DirectorServlet directorServlet) {
		ServletRegistrationBean<DirectorServlet> registration = new ServletRegistrationBean<DirectorServlet>(directorServlet);
		// Disabled, so Spring Boot registers no mapping for the servlet with the container.
		registration.setEnabled(false);
		return registration;
	}

	/**
	 * An embedded GemFire cache alone on this machine: no locator, multicast, HTTP or JMX.
	 */
	@Bean(destroyMethod = "close")
	public Cache gemFireCache() {
		return new CacheFactory()
				.set("mcast-port", "0")
				.set("locators", "")
				.set("http-service-port", "0")
				.set("disable-jmx", "true")
				.set("enable-management-rest-service", "false")
				.set("use-cluster-configuration", "false")
				.set("enable-cluster-configuration", "false")
				.create();
	}

	/**
	 * The limit defaults to 0, which ConcurrentUserHandler treats, like any negative value, as no
	 * limit.
	 */
	@Bean(name = TicketRegistry.BEAN_NAME)
	public TicketRegistry ticketRegistry(Cache gemFireCache,
			@Qualifier("userTicketDao") UserTicketDao userTicketDao,
			@Value("${logon.concurrent-users.max:0}") int maxConcurrentUsers) {
		// A LOCAL region keeps its entries in this cache only, and its destroy events drive the
		// session cleanup.
		Region<String, Ticket> region = gemFireCache.<String, Ticket>createRegionFactory(RegionShortcut.LOCAL).create("tickets");
		GemFireTicketRegistry gemFireTicketRegistry = new GemFireTicketRegistry(region);
		TicketRegistryDecorator decorator = new TicketRegistryDecorator();
		decorator.setTicketRegistry(gemFireTicketRegistry);
		decorator.setUserTicketDao(userTicketDao);
		// The handler reads the same DAO the decorator writes, so it counts exactly the sessions
		// recorded here.
		decorator.setConcurrentUserHandler(new ConcurrentUserHandler(userTicketDao, maxConcurrentUsers));
		decorator.setCache(new HashMap<String, String>());
		// Must be set before any ticket can leave the region, because the region listener calls
		// the cleaner without a null check.
		gemFireTicketRegistry.setTicketCleaner(decorator);
		return decorator;
	}
}
