// Stand-in for the XMPP host's API (see README): the last presence of each user's sessions.
package org.jivesoftware.openfire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.user.User;
import org.xmpp.packet.JID;
import org.xmpp.packet.Presence;

public class PresenceManager {
	private final Map<JID, Presence> presences = new ConcurrentHashMap<JID, Presence>();

	void setPresence(Presence presence) {
		if (presence.getType() == Presence.Type.unavailable) {
			presences.remove(presence.getFrom());
		} else {
			presences.put(presence.getFrom(), presence);
		}
	}

	/** The most available presence of the user's sessions, or null when the user is offline. */
	public Presence getPresence(User user) {
		Presence best = null;
		for (Presence presence : getPresences(user.getUsername())) {
			if (best == null || presence.getPriority() > best.getPriority()) {
				best = presence;
			}
		}
		return best;
	}

	public Collection<Presence> getPresences(String username) {
		Collection<Presence> list = new ArrayList<Presence>();
		for (Presence presence : presences.values()) {
			if (username.equals(presence.getFrom().getNode())) {
				list.add(presence);
			}
		}
		return list;
	}
}
