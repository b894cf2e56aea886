/*
 * Handles one agent-side conversation, identified by a JID and a port string. Each call to process
 * cancels any pending cleanup task, adopts the queue from the passed handler if it has none, and
 * reschedules cleanup through the plugin using that queue's session timeout. It then records any
 * non-null body as MessageData and relays the message through the plugin with this handler's port
 * and JID. The message list, conversation ID and wait time are read and reset from outside through
 * package-private accessors.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class IDHandler implements Handler {

	private JID jid;
	private long conversationID = -1;
	private String port;
	private GroupManagerPlugin plugin;
	private IDHandlerFactory agentID;
	private JalririaQueue queue;
	private Future<?> clearEvent;
	private List<MessageData> messages = new ArrayList<MessageData>();
	private long waitTime;
	
	/**
	 * The JID is stored as given here, while the comparison constructor reduces it to a bare JID.
	 */
	IDHandler(JID jid, String port, IDHandlerFactory agentID, JalririaQueue queue, GroupManagerPlugin plugin){
		this.jid = jid;
		this.port = port;
		this.plugin = plugin;
		this.agentID = agentID;
		this.queue = queue;
		clearEvent = null;
	}
	
	/**
	 * Simple constructor for creating a valid IDHandler to check equality against. Setting agent will only create a mock AgentIDHandler
	 */
	IDHandler(JID jid, String port, boolean agent) {
		this.jid = jid.asBareJID();
		this.port = port;
		// Only whether agentID is null matters to equals, so an empty factory is enough to mark
		// the handler as an agent.
		this.agentID = agent ? new IDHandlerFactory(null, null) : null;
	}
	
	@Override
	public void process(Message msg, IDHandler id) {
		// cancel(false) does not interrupt a cleanup that is already running; it only stops one
		// that has not started yet.
		if (clearEvent != null) {
			clearEvent.cancel(false);
		}
		// The queue can be null when the factory found no queue for the port, so the first inbound
		// message borrows it from the handler it is given.
		if (queue == null) {
			queue = id.getQueue();
		}
		if (queue != null) {
			clearEvent = plugin.scheduleCleanSessions(this, queue.getSessionTimeout());
		}
		String body = msg.getBody();
		if (body != null) {
			messages.add(new MessageData(body));
		}
		plugin.relayMessage(msg, port, jid);
	}
	
	@Override
	public boolean equals(Object o) {
		// equal when JID and port match and both or neither are agents; conversation ID is ignored
		if ( (o instanceof IDHandler)
			 ) {
			IDHandler id = (IDHandler)o;
			return id.jid.equals(this.jid) && id.getPort().equals(this.port) 
					&& ((id.agentID == null) == (this.agentID == null));
		} 
		return false;
	}
	
	@Override
	public int hashCode() {
		// The agent flag is left out of the hash, so two handlers that differ only in that flag
		// share a hash code but are not equal.
		return jid.hashCode()+port.hashCode();
	}
	
	public String getPort() {
		return port;
	}
	
	public JID getJID() {
		return jid;
	}
	
	public String toString() {
		return jid + " (port "+port+")";
	}
	
	public IDHandlerFactory getAgentID() {
		return agentID;
	}
	
	public JalririaQueue getQueue() {
		return queue;
	}
	
	List<MessageData> getMessages() {
		return messages;
	}

	void clearMessages() {
		messages.clear();
	}

	long getConversationID() {
		return conversationID;
	}

	void setConversationID(long conversationID) {
		this.conversationID = conversationID;
	}

	long getWaitTime() {
		return waitTime;
	}

	void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * True when no cleanup was ever scheduled, or when the scheduled one has finished or been
	 * cancelled.
	 */
	boolean isEventDone() {
		return clearEvent == null || clearEvent.isDone();
	}
	
	/**
	 * Restarts the cleanup timer without handling a message. It does nothing while no queue is
	 * known.
	 */
	void setClearEvent() {
		if (queue != null) {
			if (clearEvent != null) {
				clearEvent.cancel(false);
			}
			clearEvent = plugin.scheduleCleanSessions(this, queue.getSessionTimeout());
		}
	}
}
