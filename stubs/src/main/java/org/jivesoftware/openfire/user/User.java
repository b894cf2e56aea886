// Stand-in for the XMPP host's API (see README): a user of the host, read from ofUser.
package org.jivesoftware.openfire.user;

public class User {
	private final String username;

	public User(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
