// Stand-in for the XMPP host's API (see README): connections to the host's MariaDB database, set by
// the system properties db.url, db.user and db.password.
package org.jivesoftware.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbConnectionManager {

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/openfire"),
				System.getProperty("db.user", "openfire"), System.getProperty("db.password", "openfire"));
	}

	public static void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			// nothing left to release
		}
	}

	public static void setLargeTextField(PreparedStatement pstmt, int parameterIndex, String value) throws SQLException {
		pstmt.setString(parameterIndex, value);
	}

	public static boolean isBatchUpdatesSupported() {
		return true;
	}
}
