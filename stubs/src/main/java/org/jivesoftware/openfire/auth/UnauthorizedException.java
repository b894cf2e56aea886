// Stand-in for the XMPP host's API (see README): only the members the plug-in calls.
package org.jivesoftware.openfire.auth;

public class UnauthorizedException extends Exception {
	public UnauthorizedException(String message) {
		super(message);
	}
}
