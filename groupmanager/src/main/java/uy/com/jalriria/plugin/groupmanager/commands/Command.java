/*
 * Builds commands from text of the form TYPE:arguments; SEND, QUEUE, AGENT and BROADCAST map to
 * classes in this package and OTHER loads a named class. Text that cannot be turned into a
 * command, including any failure while loading or constructing it, yields null.
 */
package uy.com.jalriria.plugin.groupmanager.commands;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Message;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.IDHandler;
import uy.com.jalriria.plugin.groupmanager.JalririaQueue;

public abstract class Command
{
	private static final Logger log = LoggerFactory.getLogger(Command.class);
	/**
	 * Subclases instancias de esta clase ejecutan distintas ordenes y comandos
	 * válidos. Por lo tanto este es el método _COMANDO_ característico, llama
	 * implementaciones de deferentes comandos dependiendo de que subclase es la
	 * instancia que lo invoca
	 */
	public abstract void execute(Message msg, IDHandler id, String port);
	
	public static Command createCommand(GroupManagerPlugin plugin, String command, ClassLoader loader)
	{
		// Only text between the first and second colon is used; e.g. "SEND: hi: there" gives the
		// text "hi".
		String[] data = command.split(":");
		Class<?> otherCommand;
		String type = data[0].trim();

		if (data.length > 1)
		{
			String[] params = data[1].split(",");
			
			if (type.equals("SEND"))
			{
				return new Send(plugin, data[1].trim());
			} 
			else if (type.equals("QUEUE"))
			{
				// The queue must already exist in plugin.ipcQueues under the whole trimmed
				// argument.
				JalririaQueue iQueue = plugin.ipcQueues.get(data[1].trim());
				
				if (params.length == 1 && iQueue != null)
				{
					return new Queue(plugin, iQueue.getName(), iQueue);
				}

			} 
			else if (type.equals("AGENT"))
			{
				if (params.length == 1)
				{
					return new Agent(plugin, data[1].trim());
				} 
				else if (params.length == 2)
				{
					// E.g. "AGENT: sales, chatty" gives an agent sales that only counts chat
					// presence; any other second word means not chatty.
					return new Agent(plugin, params[0].trim(), params[1].trim().equalsIgnoreCase("chatty"));
				}
			} 
			else if (type.equals("BROADCAST"))
			{
				return new Broadcast(plugin, params);
			} 
			else if (type.equals("OTHER"))
			{
				try
				{
					if (loader != null)
					{
						otherCommand = loader.loadClass(params[0].trim());
					}
					else
					{
						otherCommand = Class.forName(params[0].trim());
					}
					try
					{
						// A constructor taking all split parameters, class name first, is tried
						// before a no-argument one.
						Constructor<?> ctor = otherCommand.getDeclaredConstructor(String[].class);
						return (Command)ctor.newInstance((Object)params);
					} catch (NoSuchMethodException nsme)
					{
						Constructor<?> ctor = otherCommand.getDeclaredConstructor();
						return (Command)ctor.newInstance();
					}
				} catch (Exception e)
				{
					log.info("error al instanciar la clase " + data[1].trim(), e);
				}
			}
			else
			{
				log.warn("Comando invalido '" + command);
			}
		}
		else
		{
			log.info("comando invalido: " + command);
		}
		return null;
	}
	

}
