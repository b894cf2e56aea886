/*
 * Facebook chat link on port 5222 with host, service and domain all set to chat.facebook.com,
 * registering a custom DIGEST-MD5 SASL mechanism before connecting.
 */
package uy.com.jalriria.plugin.groupmanager.external;

import org.jivesoftware.smack.SASLAuthentication;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;

public class FBConnection extends ExternalXMPPConnection {
	
	public static final String DOMAIN = "chat.facebook.com";

	public FBConnection(GroupManagerPlugin plugin, String entryPoint) {
		super(plugin, entryPoint, DOMAIN, 5222);
	}
	
	protected void extraConnectConfig() {
		SASLAuthentication.registerSASLMechanism("DIGEST-MD5", FBSASLDigestMD5Mechanism.class);
	}
}
