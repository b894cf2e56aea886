package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import jastserv.Jastserv;

import org.junit.jupiter.api.Test;

/** J16: jastserv goes away and comes back. */
class ConnectionLossTest {

	@Test
	void j16RoutedUsersAreToldAndThePluginLogsInAgain() throws Exception {
		Host host = Host.fresh();
		host.say("c9@test/pc", "menu", "hola");
		host.next("c9@test/pc", "Bienvenido");
		host.jastserv.stop();
		host.next("c9@test/pc", "Ha ocurrido un error grave. Intente luego.");
		Thread.sleep(500);
		assertTrue(host.plugin().routes.isEmpty());
		host.jastserv = new Jastserv(new File(Host.HOME, "jastserv.xml"));
		host.jastserv.start();
		long end = System.currentTimeMillis() + 40000;
		while (host.jastserv.getRequests().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		host.request("<username>admin</username>");
		host.request("groupManager");
		host.say("c9@test/pc", "cola", "hola");
		host.next("c9@test/pc", "Su posicion es 1");
		host.request("jabber enqueue", "c9@test/pc");
	}
}
