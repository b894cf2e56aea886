/*
 * Drives a menu-style conversation for one port as a small state machine. The context starts at
 * "init". For each message with a body, the body is looked up in the PatternMap for the current
 * context, falling back to "init" when that context has no entry. A match moves to its next
 * context and then runs its command. No match sends an invalid-command reply to the sender.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Message;

class IVRHandler implements Handler {

	private String port;
	private String context;
	private Map<String, PatternMap<Pattern, PatternAction>> ivr;
	private GroupManagerPlugin plugin;
	private static final Logger log = LoggerFactory.getLogger(IVRHandler.class);
	
	IVRHandler(String port, 
			Map<String, PatternMap<Pattern, PatternAction>> ivr, GroupManagerPlugin plugin) {
		this.ivr = ivr;		
		this.port = port;
		this.plugin = plugin;
		this.context = "init";
	}

	@Override
	public void process(Message msg, IDHandler id) {
		if (msg.getBody() != null) {
			PatternAction action;
			if (ivr.containsKey(context))
				action = ivr.get(context).get(msg.getBody());
			else
				action = ivr.get("init").get(msg.getBody());
			if (action != null) {
				// The context changes before the command runs, so the command cannot stop the
				// transition.
				context = action.getNextContext();
				action.getCommand().execute(msg, id, port);
			} else {
				log.debug("Comando no v\u00e1lido "+msg.getBody());
				plugin.relayMessage("Comando no v\u00e1lido", port, msg.getFrom());
			}
		} else {
			log.debug("Recibi mensaje sin body");
		}
	}
	
	@Override
	public String toString() {
		return port + " " + context;
	}

}
