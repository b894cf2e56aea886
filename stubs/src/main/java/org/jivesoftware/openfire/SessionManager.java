// Stand-in for the XMPP host's API (see README): the users' open sessions.
package org.jivesoftware.openfire;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class SessionManager {
	private final Map<JID, Session> sessions = new ConcurrentHashMap<JID, Session>();

	Map<JID, Session> getSessionMap() {
		return sessions;
	}

	public Collection<Session> getSessions() {
		return sessions.values();
	}

	/** Sends a copy of the message to every open session. */
	public void broadcast(Message message) {
		for (Session session : sessions.values()) {
			Message copy = message.createCopy();
			copy.setTo(session.getAddress());
			XMPPServer.getInstance().getPacketRouter().route(copy);
		}
	}
}
