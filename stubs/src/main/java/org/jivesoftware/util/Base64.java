// Stand-in for the XMPP host's API (see README): hands on to java.util.Base64.
package org.jivesoftware.util;

public class Base64 {

	public static String encodeBytes(byte[] source, int off, int len) {
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		return java.util.Base64.getEncoder().encodeToString(part);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
