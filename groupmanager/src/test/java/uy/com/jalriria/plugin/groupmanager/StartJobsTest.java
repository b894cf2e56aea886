/*
 * Runs the plug-in through its start, the IVR menu, direct agent chats, broadcasts, custom
 * commands, logins, presence to entry points, disco and stop. Each test checks the stanzas the
 * plug-in routes and the requests jastserv receives. The tests run in @Order sequence on one host:
 * the first calls Host.fresh() and the rest call Host.get(), relying on earlier state such as
 * ana's presence. The test at order 99 stops the host and empties the plug-in, so it has to stay
 * last.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The plug-in started by the stand-in host, stanzas in, routed stanzas out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobsTest {

	/** The user's session ends, and jastserv gets its logout with the session id at once. */
	private static void logOutSavesLogout(Host host, String jid) throws Exception {
		// Only requests made after the unavailable presence count. The check runs straight after
		// send, with no polling.
		int logins = host.jastserv.getRequests().size();
		host.send("<presence from=\"" + jid + "\" type=\"unavailable\"/>");
		List<String> after = host.jastserv.getRequests().subList(logins, host.jastserv.getRequests().size());
		assertTrue(after.stream().anyMatch(r -> r.contains("jabber save logout") && r.contains("<userid>")), after.toString());
	}

	@Test
	@Order(1)
	void startLogsInCreatesTablesAndLoadsQueuesAndIvr() throws Exception {
		// Start order as jastserv sees it: the admin login, the tag request, then loading the
		// queues.
		Host host = Host.fresh();
		host.request("password", "<username>admin</username><password>changeme</password>");
		host.request("tag");
		host.request("jabber load queue");
		// Each plug-in table exists after start, and ofConParticipant has gained the queue and
		// waitTime columns.
		for (String table : Arrays.asList("pluginGroupManagerIVR", "pluginGroupManagerExternal", "pluginGroupManagerLog", "pluginGroupManagerStatus")) {
			assertEquals(1, Host.rows("SHOW TABLES LIKE ?", table).size(), table);
		}
		assertEquals(2, Host.rows("SHOW COLUMNS FROM ofConParticipant WHERE Field IN ('queue', 'waitTime')").size());
		assertEquals("ventas", host.plugin().ipcQueues.get("ventas").getName());
		assertEquals(3, host.plugin().ipcQueues.get("ventas").getSessionTimeout());
		assertNotNull(host.plugin().ivr.get("menu"));
		assertEquals("grupos.test", host.plugin().DOMAIN);
	}

	@Test
	@Order(2)
	void ivrMenuFollowsContexts() throws Exception {
		Host host = Host.get();
		host.say("pedro@test/pc", "menu", "Hola");
		// The greeting comes from the entry point's JID.
		assertTrue(host.next("pedro@test/pc", "Bienvenido, 1 o 2").contains("from=\"menu@grupos.test\""));
		host.say("pedro@test/pc", "menu", "2");
		host.next("pedro@test/pc", "Elegiste dos");
		// An invalid option leaves the menu where it was, so 1 still works. After 1 is chosen the
		// context changes, and 1 is no longer an option.
		host.say("pedro@test/pc", "menu", "nada");
		host.next("pedro@test/pc", "Comando no v\u00e1lido");
		host.say("pedro@test/pc", "menu", "1");
		host.next("pedro@test/pc", "Elegiste uno");
		host.say("pedro@test/pc", "menu", "1");
		host.next("pedro@test/pc", "Comando no v\u00e1lido");
		// An entry point without IVR gets an error, and the two spaces are part of the expected
		// text.
		host.say("pedro@test/pc", "noexiste", "hola");
		host.next("pedro@test/pc", "No existe el grupo  noexiste");
	}

	@Test
	@Order(3)
	void agentCommandChecksPresenceAndRoutesBothWays() throws Exception {
		Host host = Host.get();
		host.say("luis@test/pc", "agentes", "1");
		// Option 1 names ana, but it connects only once she is online.
		host.next("luis@test/pc", "El agente no esta disponible");
		host.send("<presence from=\"ana@test/pc\"/>");
		// With a plain presence, option 2 still refuses ana; option 3 names an agent that does not
		// exist.
		host.say("luis@test/pc", "agentes", "2");
		host.next("luis@test/pc", "El agente no esta disponible");
		host.say("luis@test/pc", "agentes", "3");
		host.next("luis@test/pc", "El agente no existe");
		host.say("luis@test/pc", "agentes", "1");
		host.next("luis@test/pc", "Esta conectado, puede comunicarse con el agente ana");
		host.say("luis@test/pc", "agentes", "necesito ayuda");
		// Text goes to ana's bare JID from port ana-luis, and her reply returns to luis's full JID
		// from the entry point.
		assertTrue(host.next("to=\"ana@test\"", "necesito ayuda").contains("from=\"ana-luis@grupos.test\""));
		host.say("ana@test/pc", "ana-luis", "en que le ayudo");
		assertTrue(host.next("to=\"luis@test/pc\"", "en que le ayudo").contains("from=\"agentes@grupos.test\""));

		// With show chat, option 2 accepts ana. With away, even option 1 refuses her. The final
		// plain presence leaves her available for the later tests.
		host.send("<presence from=\"ana@test/pc\"><show>chat</show></presence>");
		host.say("marta@test/pc", "agentes", "2");
		host.next("marta@test/pc", "conectado, puede comunicarse con el agente ana");
		host.send("<presence from=\"ana@test/pc\"><show>away</show></presence>");
		host.say("rosa@test/pc", "agentes", "1");
		host.next("rosa@test/pc", "El agente no esta disponible");
		host.send("<presence from=\"ana@test/pc\"/>");
	}

	@Test
	@Order(4)
	void broadcastReachesTheGroupOrEverySession() throws Exception {
		Host host = Host.get();
		host.say("luis@test/pc", "aviso", "grupo reunion");
		String first = host.next("Broadcast a aviso&#10;grupo reunion");
		String second = host.next("Broadcast a aviso&#10;grupo reunion");
		assertTrue((first + second).contains("to=\"ana@test\"") && (first + second).contains("to=\"beto@test\""));
		assertTrue(first.contains("from=\"luis@test/pc\""));
		host.send("<presence from=\"carla@test/movil\"/>");
		host.say("luis@test/pc", "aviso", "todos cierre");
		host.next("to=\"carla@test/movil\"", "Broadcast a todos&#10;todos cierre");
	}

	@Test
	@Order(5)
	void customCommandsComeFromThePluginsFolder() throws Exception {
		Host host = Host.get();
		host.say("luis@test/pc", "extra", "eco");
		// eco runs a class from an OTHER step loaded from the plugins folder, which echoes its
		// arguments with the class name first; hola maps to a step without arguments.
		host.next("luis@test/pc", "eco custom.Eco,uno,dos");
		host.say("luis@test/pc", "extra", "hola");
		host.next("luis@test/pc", "hola sin argumentos");
	}

	@Test
	@Order(6)
	void sessionsSaveLoginAndLogoutAndCleanRoutes() throws Exception {
		Host host = Host.get();
		host.send("<presence from=\"juan@test/pc\"/>");
		host.request("jabber save login", "<user>juan</user>");
		host.say("juan@test/pc", "menu", "hola");
		host.next("juan@test/pc", "Bienvenido");
		long start = System.currentTimeMillis();
		// Polls every 200 ms, for up to 15 s, for the forced dispatch that follows juan's login,
		// then checks that it did not come within 5 s.
		while (!host.jastserv.getRequests().stream().anyMatch(r -> r.contains("jabber force dispatch") && r.contains("<agent>juan</agent>"))) {
			assertTrue(System.currentTimeMillis() - start < 15000, "no forced dispatch for juan");
			Thread.sleep(200);
		}
		assertTrue(System.currentTimeMillis() - start > 5000, "the forced dispatch waits 10 s");
		logOutSavesLogout(host, "juan@test/pc");
		// After logout, 1 (valid right after the greeting) is rejected, so the menu state ended
		// with the session.
		host.say("juan@test/pc", "menu", "1");
		host.next("juan@test/pc", "Comando no v\u00e1lido");
	}

	@Test
	@Order(7)
	void presenceToAnEntryPoint() throws Exception {
		Host host = Host.get();
		host.send("<presence type=\"probe\" from=\"eva@test/pc\" to=\"contacto@grupos.test\"/>");
		// A probe to an entry point is answered with its presence, sent from its grupos resource
		// with priority 6.
		String probe = host.next("to=\"eva@test/pc\"", "<priority>6</priority>");
		assertTrue(probe.contains("from=\"contacto@grupos.test/grupos\""));
		// A subscribe is accepted, and the entry point asks for the user's presence in return.
		host.send("<presence type=\"subscribe\" from=\"eva@test/pc\" to=\"contacto@grupos.test\"/>");
		host.next("type=\"subscribed\"", "to=\"eva@test/pc\"");
		host.next("type=\"subscribe\"", "to=\"eva@test/pc\"");
		host.send("<presence type=\"subscribe\" from=\"eva@test/pc\" to=\"nadie@grupos.test\"/>");
		// Removing contacto's rows and applying the change drops the entry point and sends
		// unavailable to eva's bare JID.
		Host.sql("DELETE FROM pluginGroupManagerIVR WHERE entryPoint = 'contacto'");
		host.plugin().applyIVR(Arrays.asList("contacto"));
		assertTrue(host.next("type=\"unavailable\"").contains("to=\"eva@test\""));
		assertNull(host.plugin().ivr.get("contacto"));
	}

	@Test
	@Order(8)
	void discoInfoAnswersIdentityAndFeatures() throws Exception {
		Host host = Host.get();
		// disco#info to an entry point returns a bot client identity and the listed features, file
		// transfer among them.
		host.send("<iq type=\"get\" id=\"d1\" from=\"eva@test/pc\" to=\"menu@grupos.test\"><query xmlns=\"http://jabber.org/protocol/disco#info\"/></iq>");
		String reply = host.next("id=\"d1\"");
		assertTrue(reply.contains("type=\"result\"") && reply.contains("<identity category=\"client\" type=\"bot\" name=\"grupos\"/>"));
		for (String feature : new String[] { "disco#info", "protocol/si\"", "file-transfer", "bytestreams", "ibb", "jabber:iq:version" }) {
			assertTrue(reply.contains(feature), feature);
		}
	}

	@Test
	@Order(9)
	void anAgentChatHasNoQueueAndEndsByLogoutOrGone() throws Exception {
		Host host = Host.get();
		host.send("<presence from=\"sol@test/pc\"/>");
		host.request("jabber save login", "<user>sol</user>");
		host.say("sol@test/pc", "agentes", "1");
		host.next("sol@test/pc", "puede comunicarse con el agente ana");
		// sol's logout both reports the session id and removes sol's routes.
		logOutSavesLogout(host, "sol@test/pc");
		assertFalse(host.plugin().routes.toString().contains("sol@test"));

		host.say("tito@test/pc", "agentes", "1");
		host.next("tito@test/pc", "puede comunicarse con el agente ana");
		host.say("tito@test/pc", "agentes", "hay alguien?");
		host.next("to=\"ana@test\"", "hay alguien?");
		// gone ends this chat. Neither participant has a queue, because the chat came from an
		// agent option and not from a queue.
		host.send("<message type=\"chat\" from=\"ana@test/pc\" to=\"ana-tito@grupos.test\"><gone xmlns=\"http://jabber.org/protocol/chatstates\"/></message>");
		assertEquals(List.of("ana@test|null", "tito@test|null"),
				Host.rows("SELECT bareJID, queue FROM ofConParticipant WHERE conversationID IN (SELECT conversationID FROM ofConParticipant WHERE bareJID = 'tito@test') ORDER BY bareJID"));
		// With the route gone, text to agentes reaches the menu again, and hola is not an option
		// there.
		host.say("tito@test/pc", "agentes", "hola");
		host.next("tito@test/pc", "Comando no v\u00e1lido");
	}

	@Test
	@Order(99)
	void stopSavesLogoutAndDisconnects() throws Exception {
		Host host = Host.get();
		GroupManagerPlugin plugin = host.plugin();
		// beto logs in so that more than one session is open at stop.
		host.send("<presence from=\"beto@test/pc\"/>");
		host.request("jabber save login", "<user>beto</user>");
		host.stop();
		// Stop sends a single save logout carrying one userid for each open session, so at least
		// two.
		String logout = host.request("jabber save logout");
		assertTrue(logout.split("<userid>").length > 2, logout);
		assertTrue(plugin.routes.isEmpty() && plugin.ipcQueues.isEmpty() && plugin.ivr.isEmpty());
		plugin.net.join(5000);
		assertFalse(plugin.net.isAlive());
	}
}
