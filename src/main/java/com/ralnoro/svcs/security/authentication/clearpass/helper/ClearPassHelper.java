package com.ralnoro.svcs.security.authentication.clearpass.helper;

/**
 * Derives the ClearPass cache keys of a user name and a password from a clearpass.key.
 */
public final class ClearPassHelper {

	private ClearPassHelper() {
	}

	public static String createUserNameKey(String credKey) {
		return credKey + ".username";
	}

	public static String createPasswordKey(String credKey) {
		return credKey + ".password";
	}
}
