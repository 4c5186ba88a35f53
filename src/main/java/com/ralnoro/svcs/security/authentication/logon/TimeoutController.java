package com.ralnoro.svcs.security.authentication.logon;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Renders the time-out page with the absolute URL of the CAS login page as "logonUrl".
 */
public class TimeoutController implements Controller {

	private UrlGeneratorInterface urlGenerator;

	public void setUrlGenerator(UrlGeneratorInterface urlGenerator) {
		this.urlGenerator = urlGenerator;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		return new ModelAndView("timeoutView", "logonUrl", urlGenerator.generateUrl("/login"));
	}
}
