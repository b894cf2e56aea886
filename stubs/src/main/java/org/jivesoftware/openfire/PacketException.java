// Stand-in for the XMPP host's API (see README): only the members the plug-in calls.
package org.jivesoftware.openfire;

public class PacketException extends RuntimeException {
	public PacketException(String message) {
		super(message);
	}
}
