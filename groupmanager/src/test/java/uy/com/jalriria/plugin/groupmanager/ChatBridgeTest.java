/*
 * Registers one Facebook and one Google account on the "menu" entry point and connects them with
 * applyExternal. For each service it logs a friend into that chat server with Smack, walks the
 * menu IVR by sending "hola" and then "2", and checks the replies. It also checks that the plug-in
 * holds a route for the friend's nickname address. The accounts are removed and applyExternal runs
 * again in finally, even when an assertion fails.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.jupiter.api.Test;

/** Friends on the Facebook and Google chat stand-in (Prosody) talk to the IVR. */
class ChatBridgeTest {

	private static String talk(XMPPConnection friend, PacketCollector replies, String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		friend.sendPacket(message);
		Message reply = (Message) replies.nextResult(15000);
		assertNotNull(reply, "no reply to " + body);
		return reply.getFrom().split("/")[0] + " " + reply.getBody();
	}

	/**
	 * host_ is the server to connect to and service is its XMPP domain. nickname is the bare
	 * address under which the plug-in is expected to route this friend, and it differs from the
	 * login name.
	 */
	private static void friendTalks(Host host, String host_, String service, String friend, String password, String account, String nickname)
			throws Exception {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(host_, 5222, service));
		connection.connect();
		connection.login(friend, password, "movil");
		PacketCollector replies = connection.createPacketCollector(new PacketTypeFilter(Message.class));
		// The pause lets stored messages arrive, and the loop then discards them, so the first
		// talk() reads the answer to "hola" and not an older message.
		Thread.sleep(500);
		while (replies.pollResult() != null) {
			// messages kept for the friend while it was offline
		}
		try {
			assertEquals(account + " Bienvenido, 1 o 2", talk(connection, replies, account, "hola"));
			assertEquals(account + " Elegiste dos", talk(connection, replies, account, "2"));
			// The nickname is passed as the failure message, so a miss shows which address was not
			// routed.
			assertTrue(host.plugin().routes.keySet().stream().anyMatch(id -> id.getJID().toBareJID().equals(nickname)), nickname);
		} finally {
			connection.disconnect();
		}
	}

	@Test
	void friendsOfBothServicesReachTheIvr() throws Exception {
		Host host = Host.get();
		host.plugin().addExternalConnection("menu", "empresa", "clave", "Facebook");
		host.plugin().addExternalConnection("menu", "negocio", "clave", "Google");
		// The added accounts take effect only when applyExternal is called.
		host.plugin().applyExternal();
		try {
			friendTalks(host, "chat.facebook.com", "chat.facebook.com", "amigo", "amigo", "empresa@chat.facebook.com", "amigo.uno@chat.facebook.com");
			friendTalks(host, "talk.google.com", "gmail.com", "amiga", "amiga", "negocio@gmail.com", "amiga.dos@public.talk.google.com");
		} finally {
			host.plugin().delExternalConnection("empresa");
			host.plugin().delExternalConnection("negocio");
			host.plugin().applyExternal();
		}
	}
}
