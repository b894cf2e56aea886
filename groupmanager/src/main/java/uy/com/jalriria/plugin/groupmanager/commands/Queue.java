/*
 * Places a client in a named queue: unless the queue is full, the client and its first message are
 * stored, the client's later messages are routed to a new QueueHandler, and the plugin is told to
 * enqueue the client at its position. The full-queue, wait and position notices are sent to the
 * client's own port and JID.
 */
package uy.com.jalriria.plugin.groupmanager.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Message;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.Handler;
import uy.com.jalriria.plugin.groupmanager.HandlerFactory;
import uy.com.jalriria.plugin.groupmanager.IDHandler;
import uy.com.jalriria.plugin.groupmanager.JalririaQueue;
import uy.com.jalriria.plugin.groupmanager.QueueHandler;

public class Queue extends Command implements HandlerFactory
{
	private GroupManagerPlugin plugin;
	private String name;
	private JalririaQueue iQueue;

	private static final Logger log = LoggerFactory.getLogger(Queue.class);
	
	public Queue(GroupManagerPlugin plugin, String name, JalririaQueue iQueue)
	{
		this.plugin = plugin;
		this.name = name;
		this.iQueue = iQueue;
	}

	public void execute(Message msg, IDHandler id, String port)
	{
		if (iQueue.isFull())
		{
			// A full queue only sends the notice; no route or waiting entry is made for the
			// client.
			plugin.relayMessage(iQueue.getNotificationFullQueue(), id.getPort(), id.getJID());
		} 
		else
		{
			int position = iQueue.addWaitingClient(id);
			log.info("new client in queue " + name + " in position " + position + " : " + id);
			Handler handler = createHandler();
			iQueue.addWaitingMessage(id, msg);
			plugin.routes.put(id, handler);
			// Both "yes" and "once" send the notice on joining.
			if ("yes".equals(iQueue.getNotificationWaitEnabled()) || "once".equals(iQueue.getNotificationWaitEnabled()))
			{
				plugin.relayMessage(iQueue.getNotificationWait(), id.getPort(), id.getJID());
				if (iQueue.isNotificationPositionEnabled())
				{
					plugin.relayMessage(iQueue.getNotificationPosition() + " " + position, id.getPort(), id.getJID());
				}
			}
			plugin.enqueueClient(iQueue.getName(), iQueue.getNotificationSendError(), position, id);
		}
	}

	public Handler createHandler(String... data)
	{
		return new QueueHandler(iQueue, plugin);
	}
}
