/*
 * Contract for a link to an outside chat network: connect, log in, send text, and remember or
 * forget which clients originated messages.
 */
package uy.com.jalriria.plugin.groupmanager.external;

import org.xmpp.packet.JID;

public interface ExternalConnection {
	public void connect() throws Exception;
	
	public void disconnect();
	
	public void login(String userName, String password) throws Exception;
	
	public boolean isClientOrigin(JID client);
	
	public void sendMessage(String to, String text) throws Exception;
	
	public void removeOrigin(JID client);
}
