// Stand-in for the XMPP host's API (see README): a user's connected session.
package org.jivesoftware.openfire.session;

import java.net.UnknownHostException;

import org.xmpp.packet.JID;

public class Session {
	private final JID address;
	private final String hostAddress;

	public Session(JID address, String hostAddress) {
		this.address = address;
		this.hostAddress = hostAddress;
	}

	public JID getAddress() {
		return address;
	}

	public String getHostAddress() throws UnknownHostException {
		return hostAddress;
	}
}
