/*
 * Bridges an external XMPP server to the plugin through a Smack connection. Calls must run in
 * order: connect builds the connection and registers the chat listener, login authenticates and
 * loads the roster, and only then does sendMessage reach anyone. Roster contacts are indexed by a
 * normalized display name, and RListener keeps that index current as the roster changes. Incoming
 * chat messages are rewritten as plugin messages addressed to the entry point. Their bare senders
 * are recorded in the clients set, which isClientOrigin checks.
 */
package uy.com.jalriria.plugin.groupmanager.external;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;

public abstract class ExternalXMPPConnection implements ExternalConnection {
	
	private final String XMPP_HOST;
	private final int XMPP_PORT;
	private final String XMPP_SERVICE;
	private final String XMPP_DOMAIN;
	
    private ConnectionConfiguration config;
    private XMPPConnection connection;
    private Map<String, RosterEntry> friends = new ConcurrentHashMap<String, RosterEntry>();//<name@domain, RosterEntry>
    /**
     * Holds the bare JIDs of senders seen by ExternalListener, in the same form that
     * processMessage writes into the forwarded "from".
     */
    private Set<String> clients = Collections.synchronizedSet(new HashSet<String>());
    private ExternalListener listener;
    private RListener rosterListener;
    private GroupManagerPlugin plugin;
    private String entryPoint;
    

    private static final Logger log =LoggerFactory.getLogger(ExternalXMPPConnection.class);

    /**
     * Separate constructor, if the domain ant service is not the same as the host (for example gmail, where the host is talk.google.com and the domain is gmail.com) 
     * @param plugin
     * @param entryPoint
     * @param xmppHost
     * @param xmppPort
     * @param xmppService
     * @param xmppDomain
     */
    protected ExternalXMPPConnection(GroupManagerPlugin plugin, String entryPoint, String xmppHost, int xmppPort, String xmppService, String xmppDomain) {
    	this.plugin = plugin;
    	this.entryPoint = entryPoint;
    	this.XMPP_HOST = xmppHost;
    	this.XMPP_PORT = xmppPort;
    	this.XMPP_SERVICE = xmppService;
    	this.XMPP_DOMAIN = xmppDomain;
    }
    
    
    /**
     * Default shared constructor, the domain is the same as the host
     * @param plugin
     * @param entryPoint
     * @param xmppHost
     * @param xmppPort
     */
    protected ExternalXMPPConnection(GroupManagerPlugin plugin, String entryPoint, String xmppHost, int xmppPort) {
    	this.plugin = plugin;
    	this.entryPoint = entryPoint;
    	this.XMPP_HOST = xmppHost;
    	this.XMPP_PORT = xmppPort;
    	// Here the service and the roster domain both fall back to the host.
    	this.XMPP_SERVICE = xmppHost;
    	this.XMPP_DOMAIN = XMPP_HOST;
    }
    
	/**
	 * Hook that runs after the base configuration is set and before the XMPPConnection is built,
	 * so subclasses can register extra settings in time.
	 */
	protected void extraConnectConfig() {
	
	}
	
	/**
	 * Connect and initialize connection listener
	 * @throws XMPPException
	 */
	 public void connect() throws XMPPException {
		 config = new ConnectionConfiguration(XMPP_HOST, XMPP_PORT, XMPP_SERVICE);

		 config.setSASLAuthenticationEnabled(true);
		 
		 config.setDebuggerEnabled(false); //disable debug prints
		 
		 extraConnectConfig();
		            
		 connection = new XMPPConnection(config);
		 connection.connect();
	        
        //Initialize message listener
        listener = new ExternalListener(); 
        // Only chats opened by the remote side get this listener through chatCreated; chats opened
        // locally get it in sendMessage.
        connection.getChatManager().addChatListener(listener);
	 }
	 
	 public void disconnect() {
	        if (connection != null && connection.isConnected())
	        {
	                Presence presence = new Presence(Presence.Type.unavailable);
	                presence.setStatus("offline");
	                connection.disconnect(presence);
	                connection.getChatManager().removeChatListener(listener);
	        }
	 }

	 public void login(String userName, String password) throws Exception {
		 if (connection != null && connection.isConnected()) {
				// Logs in with the fixed resource "JalriRia".
				connection.login(userName, password, "JalriRia");
				
				//Initialze roster data
			    Roster roster = connection.getRoster();
				
				for (RosterEntry entry : roster.getEntries()) {
					// Unnamed entries are skipped, so sendMessage will use the address it is given
					// for them.
					if (entry.getName() != null)
						friends.put(getRosterName(entry.getName()), entry);
				}
				
				//Initialize roster listener
		        rosterListener = new RListener();
				connection.getRoster().addRosterListener(rosterListener);
		 }
		 else {

		     // Logging in before connect fails here, not later inside Smack.
		     throw new XMPPException("Not connected");
		 }
			
	 }
	 
	public boolean isClientOrigin(JID client) {
		// Compares bare JIDs only, so the resource of the queried JID is ignored.
		return clients.contains(client.toBareJID());
	}
	
	public void removeOrigin(JID client) {
		clients.remove(client.toBareJID());
	}

	 /**
	  * @param to may be a JID or a name (without domain)
	  */
	 public void sendMessage(String to, String text) throws Exception {
		// If there is no live connection, the message is silently dropped.
		if (connection != null && connection.isConnected()) {
			
			//Used in case of user set as its name in the Roster
			if (friends.containsKey(to)) {
				// Turns a normalized name back into the real roster JID, for example when replying
				// to a "from" that processMessage built from a roster name.
				to = friends.get(to).getUser();
			}
			
			 ChatManager chatManager = connection.getChatManager();
			 Chat chat = chatManager.createChat(to, listener);

			 chat.sendMessage(text);
		     log.debug("Your message has been sent to "+to);

		 }
	}
	 
	 private String getRosterName(String name) {
		 // Lowercases the name, turns each space into a dot and appends the domain, e.g. "Ann Lee"
		 // becomes "ann.lee@" plus XMPP_DOMAIN.
		 return name.toLowerCase().replaceAll(" ", ".")+"@"+XMPP_DOMAIN;
	 }
	 
	 private class RListener implements RosterListener {

		public void entriesAdded(Collection<String> addresses) {
			for (String added : addresses) {
				RosterEntry entry = connection.getRoster().getEntry(added);
				if (entry.getName() != null)
					friends.put(getRosterName(entry.getName()), entry);
			}
		}

		public void entriesDeleted(Collection<String> addresses) {
			for (String deleted : addresses) {
				// The entry has already left the roster, so its mapping is found by JID.
				friends.values().removeIf(entry -> entry.getUser().equals(deleted));
			}
		}

		public void entriesUpdated(Collection<String> addresses) {
			for (String updated : addresses) {
				RosterEntry entry = connection.getRoster().getEntry(updated);
				
				// Drops the old mapping for this JID first, so a renamed contact does not stay
				// reachable under its previous key.
				for (Iterator<RosterEntry> itr =friends.values().iterator(); itr.hasNext();) {
					RosterEntry etr = itr.next();
					if (etr.getUser().equals(updated)) {
						itr.remove();
						break;
					}
				}
				// The entry is re-added under its current name, or left out if it has lost its
				// name.
				if (entry.getName() != null)
					friends.put(getRosterName(entry.getName()), entry);
			}
			
		}

		public void presenceChanged(Presence presence) {
			
		}
		 
	 }
	 
	 private class ExternalListener implements MessageListener, ChatManagerListener {

		public void processMessage(Chat chat, Message message) {
			// Splits at the first slash to strip the resource, so "a@b/res" is looked up as "a@b".
			RosterEntry value = connection.getRoster().getEntry(message.getFrom().split("/", 2)[0]);
			
			if (message != null && message.getBody() != null) {
				
				log.debug("New message from " + (value != null ? (value.getName()+" ("+message.getFrom()+")") : message.getFrom()));
				org.xmpp.packet.Message msg = new org.xmpp.packet.Message();
				msg.setType(org.xmpp.packet.Message.Type.chat);
				// A named contact is forwarded under its normalized name, which is also a friends
				// key, so replies sent there resolve back to the contact's JID.
				if (value != null && value.getName() != null)
				
					msg.setFrom(getRosterName(value.getName()));
				else
					msg.setFrom(message.getFrom());
				
				// Records the sender so that isClientOrigin can later tell that this JID came
				// through this connection.
				clients.add(msg.getFrom().toBareJID());
				// Every forwarded message targets the entry point on the plugin's own domain.
				msg.setTo(entryPoint+"@"+plugin.DOMAIN);
				msg.setBody(message.getBody());
					
				plugin.processPacket(msg);
			}

		}
		
		public void chatCreated(Chat chat, boolean createdLocally) {
	        // Attaches the listener only to remote chats, which avoids adding it twice to chats
	        // created in sendMessage.
	        if (!createdLocally) {
	             chat.addMessageListener(this);
	        }
		}
		 
	 }
}
