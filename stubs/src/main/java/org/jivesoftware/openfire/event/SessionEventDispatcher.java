// Stand-in for the XMPP host's API (see README): tells the listeners when a user's session starts or ends.
package org.jivesoftware.openfire.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.Session;

public class SessionEventDispatcher {
	private static final List<SessionEventListener> listeners = new CopyOnWriteArrayList<SessionEventListener>();

	public static void addListener(SessionEventListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(SessionEventListener listener) {
		listeners.remove(listener);
	}

	public static void dispatchEvent(Session session, boolean created) {
		for (SessionEventListener listener : listeners) {
			if (created) {
				listener.sessionCreated(session);
			} else {
				listener.sessionDestroyed(session);
			}
		}
	}
}
