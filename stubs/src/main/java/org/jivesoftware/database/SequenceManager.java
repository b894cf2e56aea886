// Stand-in for the XMPP host's API (see README): unique ids per type, kept in the table ofID so that
// they stay unique after a restart.
package org.jivesoftware.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceManager {

	public static synchronized long nextID(int type) {
		Connection c = null;
		try {
			c = DbConnectionManager.getConnection();
			c.setAutoCommit(false);
			long id = 1;
			try (PreparedStatement select = c.prepareStatement("SELECT id FROM ofID WHERE idType = ? FOR UPDATE")) {
				select.setInt(1, type);
				try (ResultSet rs = select.executeQuery()) {
					if (rs.next()) {
						id = rs.getLong(1);
					}
				}
			}
			try (PreparedStatement save = c.prepareStatement("REPLACE INTO ofID (idType, id) VALUES (?, ?)")) {
				save.setInt(1, type);
				save.setLong(2, id + 1);
				save.executeUpdate();
			}
			c.commit();
			return id;
		} catch (SQLException e) {
			throw new IllegalStateException("no id for type " + type, e);
		} finally {
			DbConnectionManager.closeConnection(c);
		}
	}
}
