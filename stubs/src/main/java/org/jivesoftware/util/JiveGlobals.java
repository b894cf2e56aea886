// Stand-in for the XMPP host's API (see README): the host's properties, kept in the table ofProperty.
// A property marked encrypted is stored with AES under a key kept in <home>/conf/security.key.
package org.jivesoftware.util;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.database.DbConnectionManager;

/**
 * Reads and writes the host's properties directly in the ofProperty table on each call, with no
 * cache. A row whose encrypted flag is 1 holds AES-GCM ciphertext: a random 12-byte IV followed by
 * the sealed bytes, Base64-encoded, under a 16-byte key created in conf/security.key on first use.
 */
public class JiveGlobals {

	public static synchronized String getProperty(String name, String defaultValue) {
		try (Connection c = DbConnectionManager.getConnection();
				PreparedStatement sta = c.prepareStatement("SELECT propValue, encrypted FROM ofProperty WHERE name = ?")) {
			sta.setString(1, name);
			try (ResultSet rs = sta.executeQuery()) {
				if (rs.next() && rs.getString(1) != null) {
					return rs.getInt(2) == 1 ? crypt(rs.getString(1), false) : rs.getString(1);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return defaultValue;
	}

	public static int getIntProperty(String name, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(name, null));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static synchronized void setProperty(String name, String value) {
		boolean encrypted = isEncrypted(name);
		save(name, encrypted && value != null ? crypt(value, true) : value, encrypted);
	}

	public static synchronized void setPropertyEncrypted(String name, boolean encrypted) {
		String value = getProperty(name, null);
		save(name, encrypted && value != null ? crypt(value, true) : value, encrypted);
	}

	private static boolean isEncrypted(String name) {
		try (Connection c = DbConnectionManager.getConnection();
				PreparedStatement sta = c.prepareStatement("SELECT encrypted FROM ofProperty WHERE name = ?")) {
			sta.setString(1, name);
			try (ResultSet rs = sta.executeQuery()) {
				return rs.next() && rs.getInt(1) == 1;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void save(String name, String value, boolean encrypted) {
		try (Connection c = DbConnectionManager.getConnection();
				PreparedStatement sta = c.prepareStatement("REPLACE INTO ofProperty (name, propValue, encrypted) VALUES (?, ?, ?)")) {
			sta.setString(1, name);
			sta.setString(2, value);
			sta.setInt(3, encrypted ? 1 : 0);
			sta.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String crypt(String value, boolean encrypt) {
		try {
			File keyFile = new File(System.getProperty("home", "."), "conf/security.key");
			if (!keyFile.exists()) {
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				keyFile.getParentFile().mkdirs();
				Files.write(keyFile.toPath(), key);
			}
			SecretKeySpec key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			if (encrypt) {
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
				byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
				byte[] all = new byte[iv.length + data.length];
				System.arraycopy(iv, 0, all, 0, iv.length);
				System.arraycopy(data, 0, all, iv.length, data.length);
				return java.util.Base64.getEncoder().encodeToString(all);
			}
			byte[] all = java.util.Base64.getDecoder().decode(value);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
			return new String(cipher.doFinal(all, 12, all.length - 12), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException("property encryption failed", e);
		}
	}
}
