package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import jastserv.Jastserv;

import uy.com.jalriria.plugin.groupmanager.net.Const;

import org.junit.jupiter.api.Test;

/** J16: jastserv goes away and comes back. */
class ConnectionLossTest {

	@Test
	void j16RoutedUsersAreToldAndThePluginLogsInAgain() throws Exception {
		Host host = Host.fresh();
		host.say("c9@test/pc", "menu", "hola");
		host.next("c9@test/pc", "Bienvenido");
		host.jastserv.stop();
		// A request pending at the loss holds the reconnection for up to the jastserv timeout.
		host.next(Const.TIMEOUT + 15000, "c9@test/pc", "Ha ocurrido un error grave. Intente luego.");
		long end = System.currentTimeMillis() + 15000;
		while (!host.plugin().routes.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(host.plugin().routes.isEmpty());
		host.jastserv = new Jastserv(new File(Host.HOME, "jastserv.xml"));
		host.jastserv.start();
		end = System.currentTimeMillis() + 30000 + 15000; // the plug-in tries again every 30 s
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
