// Stand-in for the XMPP host's API (see README): only the members the plug-in calls.
package org.jivesoftware.util;

import java.security.SecureRandom;

/**
 * Draws random alphanumerics from a shared SecureRandom and escapes markup characters; null passes
 * through.
 */
public class StringUtils {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	public static String escapeHTMLTags(String in) {
		return in == null ? null : in.replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String escapeForXML(String in) {
		return in == null ? null : in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
