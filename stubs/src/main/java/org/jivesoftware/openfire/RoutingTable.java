// Stand-in for the XMPP host's API (see README): routes a stanza to the given address.
package org.jivesoftware.openfire;

import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

public class RoutingTable {
	public void routePacket(JID jid, Packet packet, boolean fromServer) {
		packet.setTo(jid);
		XMPPServer.getInstance().deliver(packet);
	}
}
