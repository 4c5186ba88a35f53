/*
 * Stand-in for the maker's configuration client, which is not published: makes absolute URLs of
 * this server.
 */
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {

	/**
	 * @param path a path below the server's prefix, such as "/login"
	 * @return the absolute URL of that path
	 */
	String generateUrl(String path);
}
