package uy.com.jalriria.plugin.groupmanager;

import org.xmpp.packet.Message;

/**
 * Callback for inbound messages; IVRHandler keeps its menu context between calls.
 */
public interface Handler {

	/**
	 * process processes an inbound {@link Message} this Handler is associated with.
	 * @param msg the message to process
	 * @param id IDHandler, if applicable
	 */
	public void process(Message msg, IDHandler id);
	
}
