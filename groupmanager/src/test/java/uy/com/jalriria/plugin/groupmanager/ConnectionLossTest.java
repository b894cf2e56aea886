package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import jastserv.Jastserv;

import uy.com.jalriria.plugin.groupmanager.net.Const;

import org.jivesoftware.openfire.XMPPServer;

import org.junit.jupiter.api.Test;

/** jastserv goes away and comes back, or is down when the plug-in starts. */
class ConnectionLossTest {

	@Test
	void routedUsersAreToldAndThePluginLogsInAgain() throws Exception {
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

	@Test
	void startWaitsForJastservToComeUp() throws Exception {
		Host.fresh().stop();
		// jastserv's port, closing each connection before the greeting, until the plug-in has tried twice
		ServerSocket closing = new ServerSocket(Const.JASTSERV_PORT, 50, InetAddress.getLoopbackAddress());
		AtomicInteger tries = new AtomicInteger();
		Thread closer = new Thread(() -> {
			try {
				while (true) {
					closing.accept().close();
					tries.incrementAndGet();
				}
			} catch (Exception e) {
				// closed by the test
			}
		});
		closer.start();
		XMPPServer server = new XMPPServer("test", Host.HOME, line -> {});
		Thread start = new Thread(() -> {
			try {
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		start.start();
		long end = System.currentTimeMillis() + 30000 + 15000; // the plug-in tries again every 30 s
		while (tries.get() < 2) {
			assertTrue(System.currentTimeMillis() < end, "the plug-in does not try jastserv again");
			Thread.sleep(100);
		}
		closing.close();
		closer.join(); // the port is free once its accept() returns
		Jastserv jastserv = new Jastserv(new File(Host.HOME, "jastserv.xml"));
		jastserv.start();
		start.join(30000 + 15000);
		GroupManagerPlugin plugin = (GroupManagerPlugin) server.getPluginManager().getPlugin("groupmanager");
		assertNotNull(plugin.ipcQueues.get("ventas"), "queues loaded from jastserv");
		server.stop();
		jastserv.stop();
	}
}
