// Stand-in for the XMPP host's API (see README): a group and its members, read from ofGroupUser.
package org.jivesoftware.openfire.group;

import java.util.Collection;

import org.xmpp.packet.JID;

public class Group {
	private final String name;
	private final Collection<JID> members;

	Group(String name, Collection<JID> members) {
		this.name = name;
		this.members = members;
	}

	public String getName() {
		return name;
	}

	public Collection<JID> getMembers() {
		return members;
	}
}
