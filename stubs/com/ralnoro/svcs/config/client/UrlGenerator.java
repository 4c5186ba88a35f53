/*
 * Stand-in for the maker's configuration client, which is not published: makes absolute URLs from
 * a prefix such as the cas.server.prefix setting.
 */
package com.ralnoro.svcs.config.client;

public class UrlGenerator implements UrlGeneratorInterface {

	private final String prefix;

	public UrlGenerator(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String generateUrl(String path) {
		return prefix + path;
	}
}
