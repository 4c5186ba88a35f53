/*
 * Spring configuration that builds the login web layer's controllers, servlet and one URL handler
 * mapping. The mapping routes request paths to handlers by bean name: the form-login, login-error
 * and unlicensed paths go to a view controller that turns the URL into a view name, and the two
 * timeout paths go to the timeout controller. The timeout, users and REST controllers are
 * refresh-scoped, so a context refresh rebuilds them. The user-ticket DAO is field-injected from
 * the bean named userTicketDao and handed to the users controller.
 */
package com.ralnoro.svcs.security.authentication.config;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.logon.TimeoutController;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;
import com.ralnoro.svcs.security.authentication.users.UsersController;
import com.ralnoro.svcs.security.authentication.web.RestEndpointController;
import com.ralnoro.svcs.webapp.servlet.http.DirectorServlet;

import java.util.Properties;

import org.apereo.cas.configuration.CasConfigurationProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.UrlFilenameViewController;

@Configuration(value = "sasServletConfiguration", proxyBeanMethods = false)
@EnableConfigurationProperties(CasConfigurationProperties.class)
public class SasServletConfiguration {

	/**
	 * The qualifier selects the bean by name when more than one UserTicketDao exists;
	 * usersController reads this field, which Spring fills before bean methods on this instance
	 * run.
	 */
	@Autowired
	@Qualifier("userTicketDao")
	private UserTicketDao userTicketDao;
	
	/**
	 * Timeout controller
	 * @param urlGenerator
	 * @return TimeoutController
	 */
	@Bean
	@RefreshScope
	public TimeoutController timeoutController(UrlGeneratorInterface urlGenerator) {
		// The URL generator arrives as a method parameter, resolved by type from the context.
		TimeoutController ctrl = new TimeoutController();
		ctrl.setUrlGenerator(urlGenerator);	
		return ctrl;
	}

	/**
	 * Users Controller
	 * @return UsersController 
	 */
	@Bean
	@RefreshScope
	public UsersController usersController () {
		UsersController ctrl = new UsersController();
		ctrl.setUserTicketDao(userTicketDao);	
		return ctrl;
	}

	@Bean
	public DirectorServlet directorServlet() {
		return new DirectorServlet();
	}	

	@Bean
	public UrlFilenameViewController passThroughViewController() {
		final UrlFilenameViewController c = new UrlFilenameViewController();
		// The view name is the request path without its leading slash plus this suffix:
		// "/formLogin" gives "formLoginView" and "/unlicensed" gives "unlicensedView".
		c.setSuffix("View");
		return c;
	}
	
	/**
	 * The forms based login handler mappings
	 * @return SimpleUrlHandlerMapping
	 */
	@Bean
	public SimpleUrlHandlerMapping handlerMappingFormBasedLogin() {
		SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
		Properties prop = new Properties();
		// Values are bean names, not classes, so they must match the method names
		// passThroughViewController and timeoutController; renaming either method breaks these
		// routes.
		prop.put("/formLogin", "passThroughViewController");
		prop.put("/formLoginError", "passThroughViewController");
		prop.put("/timeout", "timeoutController");
		prop.put("/TimedOut.do", "timeoutController");
		prop.put("/unlicensed", "passThroughViewController");
		mapping.setMappings(prop);
		// Paths match against the full path within the servlet context rather than the path within
		// the servlet mapping.
		mapping.setAlwaysUseFullPath(true);
		// This mapping is consulted before other handler mappings, so these paths cannot be
		// claimed by a lower-order mapping.
		mapping.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return mapping;
	}

	/**
	 * REST endpoint controller
	 * @return RestEndpointController
	 */
	@Bean
	@RefreshScope
	public RestEndpointController restEndpointController() {
		return new RestEndpointController();
	}
	
	
}
