/*
 * Holds the jastserv connection settings as mutable statics with built-in defaults. When the class
 * is first loaded, they are overwritten from configuration rows whose module is
 * 'jalriria_connection'. Each row's setting name chooses the field its value replaces, and
 * unrecognised names are ignored. If loading fails, a warning is logged and any fields not yet
 * read keep their defaults. The resulting values are then logged.
 */
package uy.com.jalriria.plugin.groupmanager.net;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;

public class Const {
	private static final Logger log = LoggerFactory.getLogger(Const.class);
	/** Host del jastserv */
	public static String JASTSERV_HOST = "127.0.0.1";
	/** Puerto del jastserv */
	public static int JASTSERV_PORT = 6038;
	/** Puerto del jastserv TLS */
	public static int JASTSERV_TLS_PORT = 6037;
	/** Define si se utiliza TLS o no */
	public static boolean JASTSERV_USE_TLS = false;
	/** Definicion de suites y algoritmos que soporta la comunicacion con jastserv */
	public static String CIPHER_SUITES[] = {"TLS_DH_anon_WITH_AES_128_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"};
	/** Timeout de esperando por consultas en milisegundos */
	public static int TIMEOUT = 30000;
	/** Tag para el registro */
	public static final String JASTSERV_TAG = "groupManager";
	
	static {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// The schema name comes from the plugin and is concatenated into the SQL, so it must
			// be a valid identifier.
			pstmt = con.prepareStatement(
					"SELECT setting, value FROM " + GroupManagerPlugin.getJalriRiaDB() + ".configuration " +
					"WHERE module = 'jalriria_connection'");
			rs = pstmt.executeQuery();
			log.info("Cargando la configuración.. ");
			while (rs.next()) {
				if ("host".equals(rs.getString(1))) {
					JASTSERV_HOST = rs.getString(2);					
				} else if ("port".equals(rs.getString(1))) {
					// getInt yields 0 when the stored value is SQL NULL.
					JASTSERV_PORT = rs.getInt(2);
				} else if ("ssl_port".equals(rs.getString(1))) {
					JASTSERV_TLS_PORT = rs.getInt(2);
				} else if ("timeout".equals(rs.getString(1))) {
					// The stored timeout is in seconds and is converted to milliseconds, so 30
					// becomes 30000.
					TIMEOUT = rs.getInt(2) * 1000;
				} else if ("use_ssl".equals(rs.getString(1))) {
					try {
						// parseBoolean returns true only for "true" in any letter case; anything
						// else, including null, gives false.
						JASTSERV_USE_TLS = Boolean.parseBoolean(rs.getString(2));
					} catch (Exception exx) {
						JASTSERV_USE_TLS = false;
					}
				}
			}
		} catch (Exception exx) {
			log.warn("Error loading configuration values", exx);
		} finally {
			// Cerrar la sentencia cierra tambien su resultado
			try {
				pstmt.close();
			} catch (Exception exx) {
			}
			// Runs on success and on failure alike, so the pooled connection is always returned.
			DbConnectionManager.closeConnection(con);
		}
		
		log.info("JASTSERV_HOST: " + JASTSERV_HOST);
		log.info("JASTSERV_PORT: " + JASTSERV_PORT);
		log.info("JASTSERV_TLS_PORT: " + JASTSERV_TLS_PORT);
		log.info("USE_TLS: " + JASTSERV_USE_TLS);
		log.info("TIMEOUT: " + TIMEOUT);
	}
}
