/*
 * Replies to the sender with a fixed text on the port given to execute, ignoring the message body.
 */
package uy.com.jalriria.plugin.groupmanager.commands;

import org.xmpp.packet.Message;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.IDHandler;

class Send extends Command
{
	private GroupManagerPlugin plugin;
	private String text;
	
	public Send(GroupManagerPlugin plugin, String text)
	{
		this.text = text;
		this.plugin = plugin;
	}
	
	public void execute(Message msg, IDHandler id, String port)
	{
		plugin.relayMessage(text, port, msg.getFrom());
	}

}
