package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import uy.com.jalriria.plugin.groupmanager.net.Const;

/** The use_ssl branch: the plug-in reaches jastserv over TLS on ssl_port (run in its own JVM). */
class TlsTest {

	@Test
	void pluginTalksToJastservOverTls() throws Exception {
		Host host = Host.fresh();
		try {
			assertTrue(Const.JASTSERV_USE_TLS);
			assertInstanceOf(SSLSocket.class, Fixtures.get(host.plugin().net, "sock"));
			host.say("c1@test/pc", "cola", "hola");
			host.request("jabber enqueue", "c1@test/pc");
		} finally {
			host.stop();
			Host.sql("UPDATE jalriria.configuration SET value = 'false' WHERE setting = 'use_ssl'");
		}
	}
}
