// Stand-in for the XMPP host's API (see README): routes a stanza to a component or to a user.
package org.jivesoftware.openfire;

import org.xmpp.packet.Packet;

public class PacketRouter {
	public void route(Packet packet) {
		XMPPServer.getInstance().deliver(packet);
	}
}
