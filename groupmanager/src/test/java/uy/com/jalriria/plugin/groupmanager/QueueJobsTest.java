/*
 * Drives the queue path end to end: clients write to an entry point, wait in a jastserv queue, get
 * dispatched to an agent, chat through a per-session port and leave. Along the way the tests check
 * the stanzas, the requests jastserv receives and the database rows. The five tests run in @Order
 * sequence on one shared host. Only the first calls Host.fresh(); the rest call Host.get() and
 * rely on state that earlier tests leave behind, such as ana being online and free.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xmpp.packet.JID;

/** Queues between the plug-in and jastserv. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QueueJobsTest {

	@Test
	@Order(1)
	void waitDispatchChatAndEnd() throws Exception {
		// Three clients arrive before any agent is online. c1 and c2 take positions 1 and 2, and
		// c3 is turned away because ventas is full at two waiting clients.
		Host host = Host.fresh();
		host.say("c1@test/pc", "cola", "quiero comprar");
		host.next("c1@test/pc", "Por favor espere");
		host.next("c1@test/pc", "Su posicion es 1");
		host.request("jabber enqueue", "<queue>ventas</queue><position>1</position><client>c1@test/pc</client>");
		host.next("c1@test/pc", "Por favor espere");
		host.say("c2@test/pc", "cola", "hola");
		host.next("c2@test/pc", "Su posicion es 2");
		host.say("c3@test/pc", "cola", "hola");
		host.next("c3@test/pc", "La cola esta llena");
		// c1 writes again while still waiting. The position stays 1, and this text, not the first
		// one, is what the agent receives once connected.
		host.say("c1@test/pc", "cola", "segundo");
		host.next("c1@test/pc", "Su posicion es 1");

		// ana's presence logs her in. Jastserv then dispatches the queues with waiting clients
		// that she belongs to, which connects c1.
		host.send("<presence from=\"ana@test/pc\"/>");
		host.next("c1@test/pc", "Esta conectado con ana");
		// The agent's first stanza comes from the session port, which is the queue name and the
		// client node joined by a dash, and it carries the wait time.
		assertTrue(host.next("to=\"ana@test\"", "Tiempo de espera 00:0").contains("from=\"ventas-c1@grupos.test\""));
		host.next("to=\"ana@test\"", "segundo");
		// The text that opened the wait must not be among the stanzas passed over, so ana never
		// got it.
		assertFalse(host.skipped.toString().contains("quiero comprar"));
		host.request("jabber select agent", "<agent>ana</agent><client>c1@test/pc</client>");
		assertEquals(List.of("ana@test|1"), Host.rows("SELECT username, sessions FROM pluginGroupManagerStatus"));

		// c2 is still waiting and times out, and the plug-in dequeues it. The log table then holds
		// exactly that one row, so the served client c1 is not logged there.
		host.next("c2@test/pc", "Se agoto el tiempo");
		host.request("jabber dequeue", "c2@test/pc");
		assertEquals(List.of("ventas|c2@test/pc"), Host.rows("SELECT queue, username FROM pluginGroupManagerLog"));

		host.say("c1@test/pc", "cola", "tienen stock?");
		host.next("to=\"ana@test\"", "from=\"ventas-c1@grupos.test\"", "tienen stock?");
		Thread.sleep(5); // the archive orders by sentDate, a millisecond clock: the answer comes later
		host.say("ana@test/pc", "ventas-c1", "si");
		// The agent's reply reaches the client's full JID from the entry point, so the client
		// never sees the per-session port.
		host.next("to=\"c1@test/pc\"", "from=\"cola@grupos.test\"", "si");
		// #fin from the agent closes the session. The plug-in then frees ana in jastserv and
		// forces a dispatch for her.
		host.say("ana@test/pc", "ventas-c1", "#fin");
		host.next("c1@test/pc", "El agente termino la sesion");
		host.request("jabber free member", "<member>ana</member><client>c1@test/pc</client>");
		host.request("jabber force dispatch", "<agent>ana</agent>");
		// The archive has one conversation with exactly three messages, so neither the opening
		// text nor #fin is stored.
		assertEquals(1, Host.rows("SELECT * FROM ofConversation WHERE messageCount = 3").size());
		// Both participants carry the queue, but only the client has a wait time; the third column
		// is 1 when waitTime is null.
		assertEquals(List.of("ana@test|ventas|1", "c1@test|ventas|0"),
				Host.rows("SELECT bareJID, queue, waitTime IS NULL FROM ofConParticipant ORDER BY bareJID"));
		assertEquals(List.of("c1@test>ana@test|segundo", "c1@test>ana@test|tienen stock?", "ana@test>c1@test|si"),
				Host.rows("SELECT CONCAT(fromJID, '>', toJID), body FROM ofMessageArchive ORDER BY sentDate"));
		// Once the session has ended, the client's next message starts a new wait instead of
		// reaching ana.
		host.say("c1@test/pc", "cola", "sigo?");
		host.next("c1@test/pc", "Por favor espere");
	}

	@Test
	@Order(2)
	void idleSessionClosesAndGoneEndsIt() throws Exception {
		// ana is still online and free from the previous test, so c4 is connected at once.
		Host host = Host.get();
		host.say("c4@test/pc", "cola", "hola");
		host.next("c4@test/pc", "Esta conectado con ana");
		// Nobody writes, so the idle session closes by itself and both sides are told.
		host.next("to=\"ana@test\"", "El cliente se desconecto");
		host.next("c4@test/pc", "El agente termino la sesion");
		host.request("jabber free member", "c4@test/pc");
		host.say("c6@test/pc", "cola", "hola");
		host.next("c6@test/pc", "Esta conectado con ana");
		// A chat-state gone sent by the agent to the session port also ends the session.
		host.send("<message type=\"chat\" from=\"ana@test/pc\" to=\"ventas-c6@grupos.test\"><gone xmlns=\"http://jabber.org/protocol/chatstates\"/></message>");
		host.next("c6@test/pc", "El agente termino la sesion");
		host.request("jabber free member", "c6@test/pc");
	}

	@Test
	@Order(3)
	void transferToAnotherAgent() throws Exception {
		Host host = Host.get();
		host.say("c5@test/pc", "cola", "hola");
		host.next("c5@test/pc", "Esta conectado con ana");
		// beto is offline, so the failure goes back to ana's full JID and the session stays with
		// her.
		host.say("ana@test/pc", "ventas-c5", "#transferir beto");
		host.next("to=\"ana@test/pc\"", "No se pudo transferir a beto@test");
		// Once beto is online the same command works. beto is told from the session port, jastserv
		// gets a link for beto and a free for ana, and later client text goes to beto.
		host.send("<presence from=\"beto@test/pc\"/>");
		host.say("ana@test/pc", "ventas-c5", "#transferir beto");
		host.next("to=\"ana@test/pc\"", "Transferido a beto@test");
		host.next("to=\"beto@test\"", "from=\"ventas-c5@grupos.test\"", "Le transfieren al cliente c5@test de parte de ana@test");
		host.request("jabber link", "<agent>beto</agent><linkedTo>c5@test/pc</linkedTo>");
		host.request("jabber free member", "<member>ana</member><client>c5@test/pc</client>");
		host.say("c5@test/pc", "cola", "sigue ahi?");
		host.next("to=\"beto@test\"", "sigue ahi?");
	}

	@Test
	@Order(4)
	void chattyQueueTakesOnlyChatAgentsWithinTheLimit() throws Exception {
		// ana and beto are already online with a plain presence. Only carla shows chat, and this
		// queue takes only such agents.
		Host host = Host.get();
		host.send("<presence from=\"carla@test/pc\"><show>chat</show></presence>");
		host.say("d1@test/pc", "ayuda", "primero");
		host.next("d1@test/pc", "Por favor espere");
		host.next("d1@test/pc", "Esta conectado con un agente");
		host.next("to=\"carla@test\"", "primero");
		// No agent is eligible for d2, because carla already holds d1 and the others do not show
		// chat.
		host.say("d2@test/pc", "ayuda", "hola");
		host.request("jabber select agent", "<error>No agents logged</error>");
		// beto now shows chat. The administrator's dispatch makes jastserv send a dispatch for
		// soporte, the queue that entry point ayuda feeds, and d2 goes to beto.
		host.send("<presence from=\"beto@test/pc\"><show>chat</show></presence>");
		host.jastserv.command("dispatch soporte");
		host.next("d2@test/pc", "Esta conectado con un agente");
		host.next("to=\"beto@test\"", "from=\"soporte-d2@grupos.test\"", "hola");
	}

	@Test
	@Order(5)
	void adminEventsChangeQueuesAndIvr() throws Exception {
		Host host = Host.get();
		host.say("t1@test/pc", "temp", "hola");
		host.request("jabber enqueue", "t1@test/pc");
		JalririaQueue soporte = host.plugin().ipcQueues.get("soporte");
		// The new configuration renames soporte to ayuda2, adds nueva and drops temporal, which
		// holds t1. Reload sends a reload event for each queue and a delete for temporal.
		Host.config(Host.queue("ventas", "fewchats", 2, false, false, 2, 3, "yes", 1, true, true, null, "ana:1")
				+ Host.queue("ayuda2", "fewchats", 0, true, true, 1, 60, "once", 0, false, false, "soporte", "carla:1")
				+ Host.queue("nueva", "random", 0, false, false, 1, 60, "no", 0, false, false, null));
		JalririaQueue temporal = host.plugin().ipcQueues.get("temporal");
		// ThreadInfo.getLockName gives a class name, @ and the hex identity hash, so this string
		// matches only a wait on this queue's monitor.
		String lock = JalririaQueue.class.getName() + "@" + Integer.toHexString(System.identityHashCode(temporal));
		synchronized (temporal) { // held as addWaitingClient holds it while it takes the waiting list
			host.jastserv.command("reload");
			long end = System.currentTimeMillis() + 15000;
			// Polls every 50 ms, for up to 15 s, until the plug-in's network thread, which handles
			// the delete event, blocks on that monitor.
			while (!lock.equals(ManagementFactory.getThreadMXBean().getThreadInfo(host.plugin().net.getId()).getLockName())) {
				assertTrue(System.currentTimeMillis() < end, "the deletion never waits for the queue");
				Thread.sleep(50);
			}
			// the deletion waits for the queue without holding its waiting list
			IDHandler t1 = new IDHandler(new JID("t1@test/pc"), "temp", null, null, null);
			// The position query runs on another thread and must finish within 5 s. A new
			// IDHandler finds t1 because equality uses the bare JID, the port and the agent flag.
			assertEquals(1, CompletableFuture.supplyAsync(() -> temporal.getWaitingClientPosition(t1)).get(5, TimeUnit.SECONDS));
		}
		host.next("t1@test/pc", "La cola fue eliminada");
		assertNull(host.plugin().ipcQueues.get("temporal"));
		assertEquals("FEWCHATS", host.plugin().ipcQueues.get("ventas").getStrategy());
		// The rename keeps the same queue object and changes its name in place; strategies read
		// back in upper case.
		assertSame(soporte, host.plugin().ipcQueues.get("ayuda2"));
		assertEquals("ayuda2", soporte.getName());
		assertNull(host.plugin().ipcQueues.get("soporte"));
		assertEquals("RANDOM", host.plugin().ipcQueues.get("nueva").getStrategy());

		// temp loses its IVR rows and menu gains a step. The imr command reloads both entry
		// points.
		Host.sql("DELETE FROM pluginGroupManagerIVR WHERE entryPoint = 'temp'");
		Host.ivr("menu", "init", 9, "nuevo", "SEND:paso nuevo", "init");
		host.jastserv.command("imr temp menu");
		// The reload happens on another thread, so this polls for up to 5 s until temp, which now
		// has no rows, leaves the IVR map.
		long end = System.currentTimeMillis() + 5000;
		while (host.plugin().ivr.get("temp") != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(host.plugin().ivr.get("temp"));
		host.say("u1@test/pc", "menu", "nuevo");
		host.next("u1@test/pc", "paso nuevo");
	}
}
