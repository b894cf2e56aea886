// Stand-in for the XMPP host's API (see README): users are the rows of ofUser in the host's database.
package org.jivesoftware.openfire.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jivesoftware.database.DbConnectionManager;

public class UserManager {

	public User getUser(String username) throws UserNotFoundException {
		try (Connection c = DbConnectionManager.getConnection();
				PreparedStatement sta = c.prepareStatement("SELECT username FROM ofUser WHERE username = ?")) {
			sta.setString(1, username);
			try (ResultSet rs = sta.executeQuery()) {
				if (rs.next()) {
					return new User(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		throw new UserNotFoundException("User " + username + " not found");
	}
}
