/*
 * Sends a file from a client to an agent through the plug-in, using SOCKS5 in one test and in-band
 * bytestreams in the other, and compares the bytes the agent gets. connected() brings the agent
 * ana online and joins a client to her through the "agentes" entry point. offer() sends the
 * client's file offer, and receiveAsAgent() plays the agent: it accepts the plug-in's new offer in
 * band and rebuilds the data from the ibb data stanzas until close. For SOCKS5, streamhost()
 * serves local sockets that play the client's proxy.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Random;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** A client in a session with an agent sends a file; the agent gets it in band. */
class FileTransferTest {
	private static final String SI = "http://jabber.org/protocol/si";

	/**
	 * Seeding the generator with the size gives the same bytes on every run for a given size.
	 */
	private static byte[] payload(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	/**
	 * ana's presence makes her available. Saying "1" to "agentes" runs AGENT:ana, and the test
	 * waits for the "conectado" notice before any file is offered.
	 */
	private Host connected(String client) throws Exception {
		Host host = Host.get();
		host.send("<presence from=\"ana@test/pc\"/>");
		host.say(client + "@test/pc", "agentes", "1");
		host.next(client + "@test/pc", "conectado");
		return host;
	}

	/**
	 * The offer lists bytestreams and ibb, and the plug-in's answer must pick bytestreams.
	 */
	private void offer(Host host, String client, String sid) throws Exception {
		host.send("<iq type=\"set\" id=\"o-" + sid + "\" from=\"" + client + "@test/pc\" to=\"agentes@grupos.test\"><si xmlns=\"" + SI
				+ "\" id=\"" + sid + "\" profile=\"" + SI + "/profile/file-transfer\"><file xmlns=\"" + SI
				+ "/profile/file-transfer\" name=\"datos.bin\"/><feature xmlns=\"http://jabber.org/protocol/feature-neg\">"
				+ "<x xmlns=\"jabber:x:data\" type=\"form\"><field var=\"stream-method\" type=\"list-single\">"
				+ "<option><value>http://jabber.org/protocol/bytestreams</value></option>"
				+ "<option><value>http://jabber.org/protocol/ibb</value></option></field></x></feature></si></iq>");
		host.next("id=\"o-" + sid + "\"", "type=\"result\"", "<value>http://jabber.org/protocol/bytestreams</value>");
	}

	/** The agent accepts the plug-in's offer in band and gets the file's bytes. */
	private byte[] receiveAsAgent(Host host, String client, int size) throws Exception {
		// The plug-in re-offers the file to the agent from the session address
		// "ana-<client>@grupos.test", with the original size.
		Element offer = DocumentHelper.parseText(host.next("to=\"ana@test/pc\"", "datos.bin")).getRootElement();
		assertEquals("ana-" + client + "@grupos.test", offer.attributeValue("from"));
		assertTrue(offer.asXML().contains("size=\"" + size + "\""), offer.asXML());
		// The agent chooses ibb, so the plug-in forwards the data in band whatever way it received
		// it.
		host.send("<iq type=\"result\" id=\"" + offer.attributeValue("id") + "\" from=\"ana@test/pc\" to=\"ana-" + client
				+ "@grupos.test\"><si xmlns=\"" + SI + "\"><feature xmlns=\"http://jabber.org/protocol/feature-neg\">"
				+ "<x xmlns=\"jabber:x:data\" type=\"submit\"><field var=\"stream-method\"><value>http://jabber.org/protocol/ibb</value>"
				+ "</field></x></feature></si></iq>");
		host.next("<open", "to=\"ana@test/pc\"");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (true) {
			Element iq = DocumentHelper.parseText(host.next("to=\"ana@test/pc\"", "http://jabber.org/protocol/ibb")).getRootElement();
			// The first child of each ibb iq is either data, whose base64 text is appended, or
			// close, which ends the loop.
			Element child = (Element) iq.elements().get(0);
			if (child.getName().equals("close")) {
				return bytes.toByteArray();
			}
			bytes.write(Base64.getDecoder().decode(child.getText()));
		}
	}

	/**
	 * A streamhost on loopback: answers the SOCKS5 handshake (or answers it wrongly), and sends the
	 * data once the plug-in has answered streamhost-used, as the sender does.
	 */
	private static ServerSocket streamhost(Host host, byte[] data, boolean wrong) throws Exception {
		// Port 0 takes a free port, and the backlog of 1 is enough because each streamhost serves
		// a single connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				// A SOCKS5 greeting offering one method is 3 bytes, answered with version 5 and no
				// authentication.
				in.readFully(new byte[3]);
				out.write(new byte[] { 5, 0 });
				// A connect request with a domain address is 47 bytes: 4 header bytes, a length
				// byte, a 40-character host name and 2 port bytes. It is echoed back as the reply.
				byte[] request = new byte[47];
				in.readFully(request);
				request[1] = 0;
				// Byte 1 becomes 0, meaning success, and byte 3 keeps the domain address type or,
				// for the wrong host, claims an IPv4 address. A reply that no longer matches the
				// request must make the plug-in try the next streamhost.
				request[3] = (byte) (wrong ? 1 : 3);
				out.write(request);
				while (host.out.stream().noneMatch(line -> line.contains("streamhost-used"))) {
					Thread.sleep(20);
				}
				out.write(data);
			} catch (Exception e) {
				// the plug-in hung up
			}
		}).start();
		return server;
	}

	@Test
	void fileOverSocks5ReachesTheAgent() throws Exception {
		Host host = connected("f1");
		byte[] data = payload(10000);
		offer(host, "f1", "s5");
		ServerSocket bad = streamhost(host, data, true);
		ServerSocket good = streamhost(host, data, false);
		// The wrong host is listed first, so the plug-in reaches the good one only after refusing
		// it.
		host.send("<iq type=\"set\" id=\"b1\" from=\"f1@test/pc\" to=\"agentes@grupos.test\"><query xmlns=\"http://jabber.org/protocol/bytestreams\" sid=\"s5\">"
				+ "<streamhost jid=\"mal@proxy\" host=\"127.0.0.1\" port=\"" + bad.getLocalPort() + "\"/>"
				+ "<streamhost jid=\"bien@proxy\" host=\"127.0.0.1\" port=\"" + good.getLocalPort() + "\"/></query></iq>");
		host.next("id=\"b1\"", "<streamhost-used jid=\"bien@proxy\"/>");
		assertArrayEquals(data, receiveAsAgent(host, "f1", data.length));
		bad.close();
		good.close();
	}

	@Test
	void fileInBandReachesTheAgent() throws Exception {
		Host host = connected("f2");
		byte[] data = payload(5000);
		offer(host, "f2", "i5");
		// Shared tail of each ibb iq after its id: sender, receiver and the opening of the child
		// element.
		String ibb = "\" from=\"f2@test/pc\" to=\"agentes@grupos.test\"><";
		host.send("<iq type=\"set\" id=\"i1" + ibb + "open xmlns=\"http://jabber.org/protocol/ibb\" sid=\"i5\" block-size=\"4096\"/></iq>");
		host.next("id=\"i1\"", "type=\"result\"");
		// Blocks are 4096 bytes, so 5000 bytes go as seq 0 with 4096 bytes and seq 1 with the last
		// 904.
		for (int seq = 0; seq * 4096 < data.length; seq++) {
			byte[] block = java.util.Arrays.copyOfRange(data, seq * 4096, Math.min(data.length, (seq + 1) * 4096));
			host.send("<iq type=\"set\" id=\"d" + seq + ibb + "data xmlns=\"http://jabber.org/protocol/ibb\" sid=\"i5\" seq=\"" + seq + "\">"
					+ Base64.getEncoder().encodeToString(block) + "</data></iq>");
		}
		host.send("<iq type=\"set\" id=\"i2" + ibb + "close xmlns=\"http://jabber.org/protocol/ibb\" sid=\"i5\"/></iq>");
		assertArrayEquals(data, receiveAsAgent(host, "f2", data.length));
	}
}
