/*
 * Stand-in for the maker's web application library, which is not published: the program only
 * creates this servlet, so it handles no request of its own.
 */
package com.ralnoro.svcs.webapp.servlet.http;

import javax.servlet.http.HttpServlet;

public class DirectorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
}
