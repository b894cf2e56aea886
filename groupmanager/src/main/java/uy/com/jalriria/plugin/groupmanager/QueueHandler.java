/*
 * Handles later messages from a client already routed to a queue: messages with a body are stored
 * as waiting, and notices go back to the client's port and JID.
 */
package uy.com.jalriria.plugin.groupmanager;

import org.xmpp.packet.Message;

public class QueueHandler implements Handler
{
	private JalririaQueue queue;
	private GroupManagerPlugin plugin;

	public QueueHandler(JalririaQueue queue, GroupManagerPlugin plugin)
	{
		this.queue = queue;
		this.plugin = plugin;
	}
	
	public JalririaQueue getQueue()
	{
		return queue;
	}
	
	public void process(Message msg, IDHandler id)
	{
		if (msg.getBody() == null || msg.getBody().isEmpty())
		{
			// los mensajes sin cuerpo se ignoran
		} 
		else
		{
			queue.addWaitingMessage(id, msg);
			// Unlike Queue.execute, "once" does not match here, so with that setting the wait
			// notice goes out only with the first message.
			if ("yes".equals(queue.getNotificationWaitEnabled()))
			{
				plugin.relayMessage(queue.getNotificationWait(), id.getPort(), id.getJID());
				if (queue.isNotificationPositionEnabled())
				{
					plugin.relayMessage(queue.getNotificationPosition() + " " + queue.getWaitingClientPosition(id), id.getPort(), id.getJID());
				}
			}

		}
	}

	public String toString()
	{
		return "queue: " + queue.getName();
	}
}
