/*
 * Tracks the port names one agent JID currently holds and creates IDHandlers for new ones.
 * createHandler builds a unique name, enforces an optional limit and reports the new count to the
 * plugin. delMapping releases a name and reports the count again. Both methods are synchronized,
 * so the check-and-add and the reported size stay consistent.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.HashSet;
import java.util.Set;

import org.xmpp.packet.JID;

public class IDHandlerFactory implements HandlerFactory {

	private JID jid;
	private Set<String> mappings = new HashSet<String>();
	private GroupManagerPlugin plugin;
	
	public enum Strategy {ROUNDROBIN, RANDOM, MANYCHATS, FEWCHATS};

	public IDHandlerFactory(JID jid, GroupManagerPlugin plugin) {
		this.jid = jid;
		this.plugin = plugin;
	}

	public synchronized void delMapping(String port) {
		mappings.remove(port);
		plugin.setAgentSessions(jid, mappings.size());
	}

	public int getMappings() {
		return mappings.size();
	}

	public JID getJID() {
		return jid;
	}
	
	public String getUserName() {
		return jid.getNode();
	}
	
	/**
	 * The object can also be compared to a String, which is matched against the JID's text. Any
	 * other type, including null, throws ClassCastException.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IDHandlerFactory)
			return ((IDHandlerFactory)obj).getJID().equals(jid);
		if (obj instanceof String)
			return ((String)obj).equals(jid.toString());
		throw new ClassCastException("Can't compare to AgentID");
	}
	
	public int hashCode() {
		return jid.hashCode();
	}

	@Override
	public synchronized Handler createHandler(String...data) {
		if (data.length == 0)
			throw new IllegalArgumentException();
		boolean found = false;
		String port = data[0];
		int max = 0;
		if (data.length > 1) port+= "-"+data[1];
		// A non-numeric third argument throws NumberFormatException. A value of zero or less means
		// there is no limit.
		if (data.length > 2) max = Integer.parseInt(data[2]);
		if (max <= 0 || mappings.size() < max) {
			// append the first free numeric suffix if the port is already taken
			if (mappings.contains(port)) {
				// Example: with data {"5000","x","3"} and mappings {"5000-x","5000-x1"}, the size
				// 2 is below 3, so the new port becomes "5000-x2".
				int i = 1;
				while (mappings.contains(port+i))
					++i;
				port+=i;
			}
			mappings.add(port);
			plugin.setAgentSessions(jid, mappings.size());
			found = true;
		}
		// The queue is looked up by data[0] alone. A null return means the limit was reached.
		if (found)
				return new IDHandler(jid, port, this, plugin.ipcQueues.get(data[0]), plugin);
		return null;		
	}
}
