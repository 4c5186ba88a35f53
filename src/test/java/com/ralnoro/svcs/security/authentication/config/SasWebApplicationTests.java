/*
 * Boots the whole CAS web application behind MockMvc and checks, over HTTP, the sessions list, the
 * pass-through views and the time-out page.
 */
package com.ralnoro.svcs.security.authentication.config;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.svcs.security.authentication.ticket.registry.Tickets;

import java.util.List;
import java.util.Map;

import org.apereo.cas.ticket.TicketGrantingTicketImpl;
import org.apereo.cas.ticket.registry.TicketRegistry;
import org.apereo.cas.web.CasWebApplication;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * CAS booted with the settings of etc/cas/config, as the start command runs it.
 */
@SpringBootTest(classes = CasWebApplication.class, properties = "cas.standalone.configuration-directory=etc/cas/config")
@AutoConfigureMockMvc
class SasWebApplicationTests {

	@Autowired
	private MockMvc mvc;

	/**
	 * The qualifier picks the registry bean that SasLogonConfiguration defines under CAS's bean
	 * name.
	 */
	@Autowired
	@Qualifier(TicketRegistry.BEAN_NAME)
	private TicketRegistry ticketRegistry;

	@Test
	void usersListsTheLoggedOnSessions() throws Exception {
		TicketGrantingTicketImpl tgt = Tickets.tgt("TGT-1", "casuser", Map.of("person", List.of("Jane Person")));
		// Adding the TGT through the registry is what records the session that /users is expected
		// to list.
		ticketRegistry.addTicket(tgt);

		// The expected values are the user id, TGT id and person attribute of the ticket added
		// above.
		mvc.perform(get("/users").accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$[0].userId").value("casuser"))
				.andExpect(jsonPath("$[0].sessionId").value("TGT-1"))
				.andExpect(jsonPath("$[0].person").value("Jane Person"));
	}

	@Test
	void passThroughUrlsRenderTheirViews() throws Exception {
		// Each URL must answer 200 with a page that holds its view's text.
		mvc.perform(get("/formLogin")).andExpect(status().isOk()).andExpect(content().string(containsString("<h1>Log On</h1>")));
		mvc.perform(get("/formLoginError")).andExpect(status().isOk()).andExpect(content().string(containsString("not valid")));
		mvc.perform(get("/unlicensed")).andExpect(status().isOk()).andExpect(content().string(containsString("not licensed")));
	}

	@Test
	void timeoutShowsTheLogonUrl() throws Exception {
		// Both the /timeout path and the /TimedOut.do path are expected to show the time-out page.
		for (String url : new String[] {"/timeout", "/TimedOut.do"}) {
			mvc.perform(get(url)).andExpect(status().isOk())
					.andExpect(content().string(containsString("href=\"http://localhost:8080/cas/login\"")));
		}
	}
}
