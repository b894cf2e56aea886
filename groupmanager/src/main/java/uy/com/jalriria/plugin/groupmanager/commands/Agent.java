/*
 * Connects a client to a named agent when the agent's presence shows it can take chats, recording
 * the pairing in the plugin's routes in both directions. Each agent gets one IDHandlerFactory,
 * created on first use and cached in plugin.agents. Every other outcome sends the client a notice
 * instead.
 */
package uy.com.jalriria.plugin.groupmanager.commands;

import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Presence;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.IDHandler;
import uy.com.jalriria.plugin.groupmanager.IDHandlerFactory;

class Agent extends Command
{
	private GroupManagerPlugin plugin;
	private String agent;
	/**
	 * When true, only a presence shown as chat counts as available; when false, plain available
	 * presence also counts.
	 */
	private boolean chatty;
	
	private static final Logger log = LoggerFactory.getLogger(Agent.class);
	
	public Agent(GroupManagerPlugin plugin, String agent)
	{
		this.agent = agent;
		this.chatty = false;
		this.plugin = plugin;
	}

	public Agent(GroupManagerPlugin plugin, String agent, boolean chatty)
	{
		this.agent = agent;
		this.chatty = chatty;
		this.plugin = plugin;
	}

	public void execute(Message msg, IDHandler id, String port)
	{
		boolean found = false;
		
		IDHandlerFactory agentId = plugin.agents.get(agent);
		if (agentId == null)
		{
			agentId = new IDHandlerFactory(new JID(agent, plugin.SERVER, null), plugin);
			plugin.agents.put(agent, agentId);
		}

		try
		{
			Presence presence = plugin.presenceManager.getPresence(plugin.userManager.getUser(agentId.getUserName()));
			if (presence != null)
			{
				// A null show means plain available; e.g. with chatty false, available or chat
				// succeed, while away or dnd fail.
				if ((presence.getShow() == null && !chatty) || (presence.getShow() == Presence.Show.chat))
				{
					found = true;
				}
			}
		} 
		catch (UserNotFoundException e)
		{
			log.error("no existe el usuario " + agent, e);
			plugin.relayMessage(GroupManagerPlugin.getPropertyNotificationAgentNotExist(), port, msg.getFrom());
			return;
		}

		if (found)
		{
			// The client's node and the max-session setting, as text, are passed to the factory; a
			// null result is reported to the client as the agent not being available.
			IDHandler handler = (IDHandler) agentId.createHandler(agent, msg.getFrom().getNode(), Integer.toString(GroupManagerPlugin.getPropertyMaxSession()));
			if (handler == null)
			{
				plugin.relayMessage(GroupManagerPlugin.getPropertyNotificationAgentNotAvailable(), port, msg.getFrom());
			} 
			else
			{
				plugin.routes.put(id, handler);
				plugin.routes.put(handler, id);
				plugin.relayMessage(GroupManagerPlugin.getPropertyNotificationConnectedToAgent() + agentId.getUserName(), port, msg.getFrom());
			}
		} 
		else
		{
			plugin.relayMessage(GroupManagerPlugin.getPropertyNotificationAgentNotAvailable(), port, msg.getFrom());
		}
	}
}
