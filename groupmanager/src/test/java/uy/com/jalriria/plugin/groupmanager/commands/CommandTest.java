/*
 * Checks how Command.createCommand turns an IVR step text of the form TYPE:arguments into a
 * command object, reading the parsed fields by name through Fixtures.get. The two nested classes
 * give OTHER steps something to load, one with a no-argument constructor and one taking a
 * String[]. A step that cannot be parsed or resolved yields null rather than an exception.
 */
package uy.com.jalriria.plugin.groupmanager.commands;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.xmpp.packet.Message;

import uy.com.jalriria.plugin.groupmanager.Fixtures;
import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.IDHandler;

/** How an IVR step's text becomes a command. */
class CommandTest {

	public static class NoArgs extends Command {
		public void execute(Message msg, IDHandler id, String port) {
		}
	}

	/**
	 * Receives every comma-separated part of the OTHER step, the class name included.
	 */
	public static class WithArgs extends Command {
		final String[] args;

		public WithArgs(String[] args) {
			this.args = args;
		}

		public void execute(Message msg, IDHandler id, String port) {
		}
	}

	@Test
	void eachTypeMakesItsCommand() throws Exception {
		GroupManagerPlugin plugin = Fixtures.plugin();
		plugin.ipcQueues.put("ventas", Fixtures.queue(plugin, "ventas", "roundrobin", 0));

		// SEND keeps the text after the colon with its outer spaces trimmed and its commas kept.
		Command send = Command.createCommand(plugin, "SEND: hola, que tal", null);
		assertEquals("hola, que tal", Fixtures.get(send, "text"));
		// QUEUE trims the name and resolves it to the queue object in ipcQueues.
		assertSame(plugin.ipcQueues.get("ventas"), Fixtures.get(Command.createCommand(plugin, "QUEUE: ventas ", null), "iQueue"));

		Command agent = Command.createCommand(plugin, "AGENT:ana", null);
		assertEquals("ana", Fixtures.get(agent, "agent"));
		assertEquals(false, Fixtures.get(agent, "chatty"));
		// AGENT trims both parts. A second part matches chatty regardless of case, and any other
		// second part leaves chatty false.
		Command chatty = Command.createCommand(plugin, "AGENT: ana , Chatty", null);
		assertEquals("ana", Fixtures.get(chatty, "agent"));
		assertEquals(true, Fixtures.get(chatty, "chatty"));
		assertEquals(false, Fixtures.get(Command.createCommand(plugin, "AGENT:ana,otro", null), "chatty"));

		// BROADCAST splits on commas without trimming.
		assertArrayEquals(new String[] { "a", " b" }, (String[]) Fixtures.get(Command.createCommand(plugin, "BROADCAST:a, b", null), "groups"));
		assertInstanceOf(NoArgs.class, Command.createCommand(plugin, "OTHER:" + NoArgs.class.getName(), null));
		// A class loader can be passed in, while null still finds NoArgs.
		WithArgs other = (WithArgs) Command.createCommand(plugin, "OTHER:" + WithArgs.class.getName() + ",x,y", getClass().getClassLoader());
		assertArrayEquals(new String[] { WithArgs.class.getName(), "x", "y" }, other.args);
	}

	@Test
	void badStepsMakeNoCommand() throws Exception {
		GroupManagerPlugin plugin = Fixtures.plugin();
		// A step without a colon, an unknown type, an unknown queue, two queue names, three agent
		// parts or a class that cannot be loaded all give null.
		assertNull(Command.createCommand(plugin, "SEND", null));
		assertNull(Command.createCommand(plugin, "HABLAR:hola", null));
		assertNull(Command.createCommand(plugin, "QUEUE:noexiste", null));
		plugin.ipcQueues.put("ventas", Fixtures.queue(plugin, "ventas", "roundrobin", 0));
		assertNull(Command.createCommand(plugin, "QUEUE:ventas,soporte", null));
		assertNull(Command.createCommand(plugin, "AGENT:a,b,c", null));
		assertNull(Command.createCommand(plugin, "OTHER:no.existe.Clase", null));
	}
}
