// Stand-in for the XMPP host's API (see README): only the members the plug-in calls.
package org.jivesoftware.openfire.group;

public class GroupNotFoundException extends Exception {
	public GroupNotFoundException(String message) {
		super(message);
	}
}
