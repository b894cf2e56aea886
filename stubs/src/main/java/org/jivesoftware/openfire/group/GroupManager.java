// Stand-in for the XMPP host's API (see README): groups are the rows of ofGroup and ofGroupUser.
package org.jivesoftware.openfire.group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.xmpp.packet.JID;

public class GroupManager {
	private static final GroupManager INSTANCE = new GroupManager();

	public static GroupManager getInstance() {
		return INSTANCE;
	}

	public Group getGroup(String name) throws GroupNotFoundException {
		try (Connection c = DbConnectionManager.getConnection();
				PreparedStatement exists = c.prepareStatement("SELECT groupName FROM ofGroup WHERE groupName = ?");
				PreparedStatement members = c.prepareStatement("SELECT username FROM ofGroupUser WHERE groupName = ? ORDER BY username")) {
			exists.setString(1, name);
			try (ResultSet rs = exists.executeQuery()) {
				if (!rs.next()) {
					throw new GroupNotFoundException("Group " + name + " not found");
				}
			}
			// Every ofGroupUser row of the group counts as a member here, whereas Openfire's
			// getMembers leaves out the group's administrators.
			members.setString(1, name);
			List<JID> list = new ArrayList<JID>();
			try (ResultSet rs = members.executeQuery()) {
				while (rs.next()) {
					list.add(new JID(rs.getString(1), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null));
				}
			}
			return new Group(name, list);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
