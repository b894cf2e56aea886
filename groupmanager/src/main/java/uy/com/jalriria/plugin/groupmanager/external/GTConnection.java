/*
 * Google Talk link to talk.google.com:5222 with service gmail.com, which names roster contacts
 * under public.talk.google.com.
 */
package uy.com.jalriria.plugin.groupmanager.external;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;

public class GTConnection extends ExternalXMPPConnection {

	public static final String DOMAIN = "public.talk.google.com";
	
	public GTConnection(GroupManagerPlugin plugin, String entryPoint) {
		super(plugin, entryPoint, "talk.google.com", 5222, "gmail.com", DOMAIN);
	}
}
