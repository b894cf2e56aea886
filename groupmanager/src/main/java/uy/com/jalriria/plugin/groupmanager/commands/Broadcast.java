/*
 * Sends the incoming message body from its sender to group members: the single name all goes
 * through the plugin's broadcast, and otherwise each listed group's members get a copy. Missing
 * groups and refused broadcasts are only logged, so the sender gets no reply.
 */
package uy.com.jalriria.plugin.groupmanager.commands;

import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.IDHandler;

class Broadcast extends Command
{
	private GroupManagerPlugin plugin;
	private String[] groups;
	private static final String ALL = "all";
	
	private static final Logger log = LoggerFactory.getLogger(Broadcast.class);

	public Broadcast(GroupManagerPlugin plugin, String[] groups)
	{
		this.groups = groups;
		this.plugin = plugin;
	}

	public void execute(Message msg, IDHandler id, String port)
	{
		// Only the first name decides; if it is all, any other names are ignored, and all
		// elsewhere in the list is looked up as an ordinary group name.
		if (groups[0].trim().equals(ALL))
		{
			try
			{
				plugin.broadcastMessage("Broadcast a todos\n" + msg.getBody(), msg.getFrom());
			} 
			catch (UnauthorizedException ue)
			{
				log.info("error al enviar broadcast", ue);
			}
		} 
		else
		{
			for(String group: groups)
			{
				group = group.trim();
				try
				{
					Group g = plugin.groupManager.getGroup(group);

					for (JID user : g.getMembers())
					{
						plugin.relayMessage("Broadcast a " + port + "\n" + msg.getBody(), msg.getFrom(), user);
					}
				} catch (GroupNotFoundException gnfe)
				{
					log.info("no existe el grupo " + group , gnfe);
				}
			}
		}
	}
}
