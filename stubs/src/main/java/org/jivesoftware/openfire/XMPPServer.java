// Stand-in for the XMPP server that hosts the plug-in (see README). It does the host's part and no
// more: loads the plug-ins under <home>/plugins, registers their components, reads XML stanzas from
// standard input (one a line) and routes them as a server does, and writes every stanza routed to a
// user on standard output, one a line; and serves the admin console (embedded Jetty, loopback only)
// with each plug-in's web/WEB-INF/web.xml under /plugins/<plugin>/. Settings are system properties:
// xmpp.domain, home, admin.port, db.url, db.user, db.password.
package org.jivesoftware.openfire;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.servlet.Servlet;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.event.SessionEventDispatcher;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentException;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.ComponentManagerFactory;
import org.xmpp.component.IQResultListener;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class XMPPServer {
	private static final Logger log = LoggerFactory.getLogger(XMPPServer.class);
	private static XMPPServer instance;

	private final String domain;
	private final File home;
	private final Consumer<String> output;
	private final ServerInfo serverInfo = new ServerInfo();
	private final UserManager userManager = new UserManager();
	private final PresenceManager presenceManager = new PresenceManager();
	private final PacketRouter packetRouter = new PacketRouter();
	private final SessionManager sessionManager = new SessionManager();
	private final RoutingTable routingTable = new RoutingTable();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Component> components = new ConcurrentHashMap<String, Component>();
	private Server console;

	public XMPPServer(String domain, File home, Consumer<String> output) {
		this.domain = domain;
		this.home = home;
		this.output = output;
		instance = this;
	}

	public static XMPPServer getInstance() {
		return instance;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public PresenceManager getPresenceManager() {
		return presenceManager;
	}

	public PacketRouter getPacketRouter() {
		return packetRouter;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public RoutingTable getRoutingTable() {
		return routingTable;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** Registers the component manager, loads every plug-in folder under home/plugins, serves the console. */
	public void start() throws Exception {
		ComponentManagerFactory.setComponentManager(new HostComponentManager());
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		console = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("admin.port", 9090)));
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		console.setHandler(contexts);
		File[] folders = new File(home, "plugins").listFiles(File::isDirectory);
		if (folders != null) {
			for (File folder : folders) {
				Plugin plugin = pluginManager.loadPlugin(folder);
				File webXml = new File(folder, "web/WEB-INF/web.xml");
				if (webXml.exists()) {
					contexts.addHandler(adminPages(folder.getName(), webXml, plugin.getClass().getClassLoader()));
				}
			}
		}
		console.start();
	}

	/** The plug-in's admin pages: each servlet its web.xml maps, with sessions on. */
	@SuppressWarnings("unchecked")
	private ServletContextHandler adminPages(String name, File webXml, ClassLoader loader) throws Exception {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/plugins/" + name);
		context.setClassLoader(loader);
		Element root = new SAXReader().read(webXml).getRootElement();
		for (Element mapping : (List<Element>) root.elements("servlet-mapping")) {
			for (Element servlet : (List<Element>) root.elements("servlet")) {
				if (servlet.elementTextTrim("servlet-name").equals(mapping.elementTextTrim("servlet-name"))) {
					Class<? extends Servlet> type = loader.loadClass(servlet.elementTextTrim("servlet-class")).asSubclass(Servlet.class);
					context.addServlet(new ServletHolder(type), mapping.elementTextTrim("url-pattern"));
				}
			}
		}
		return context;
	}

	/** The admin console's address, http://127.0.0.1:<port>/. */
	public URI getAdminConsoleURI() {
		return console.getURI();
	}

	public void stop() {
		pluginManager.shutdown();
		try {
			console.stop();
		} catch (Exception e) {
			log.warn("admin console did not stop", e);
		}
	}

	/** Takes one stanza as a connected user would send it. */
	public void receive(String xml) throws Exception {
		Element element = DocumentHelper.parseText(xml).getRootElement();
		if ("presence".equals(element.getName())) {
			Presence presence = new Presence(element, true);
			if (presence.getTo() == null) {
				userPresence(presence);
			} else {
				deliver(presence);
			}
		} else if ("message".equals(element.getName())) {
			deliver(new Message(element, true));
		} else if ("iq".equals(element.getName())) {
			deliver(new IQ(element, true));
		}
	}

	/** A user's own presence opens its session, changes its presence, or (unavailable) ends it. */
	private void userPresence(Presence presence) {
		// The sender is taken from the stanza's from attribute as written, whereas Openfire stamps
		// a client's stanzas with the address of the session that sent them.
		JID from = presence.getFrom();
		Map<JID, Session> sessions = sessionManager.getSessionMap();
		if (presence.getType() == Presence.Type.unavailable) {
			presenceManager.setPresence(presence);
			Session session = sessions.remove(from);
			if (session != null) {
				SessionEventDispatcher.dispatchEvent(session, false);
			}
		} else if (presence.getType() == null) {
			// A session opens here on the user's first available presence and fires sessionCreated
			// then, whereas Openfire creates the session when the client logs in, before any
			// presence.
			presenceManager.setPresence(presence);
			if (!sessions.containsKey(from)) {
				Session session = new Session(from, "127.0.0.1");
				sessions.put(from, session);
				SessionEventDispatcher.dispatchEvent(session, true);
			}
		}
	}

	/** A stanza for a component goes to it; any other goes out to its user, one a line. */
	void deliver(Packet packet) {
		JID to = packet.getTo();
		if (to != null && to.getDomain().endsWith("." + domain)) {
			Component component = components.get(to.getDomain().substring(0, to.getDomain().length() - domain.length() - 1));
			if (component != null) {
				component.processPacket(packet);
				return;
			}
		}
		// Anything not addressed to a component is written out whether or not the recipient has a
		// session here, whereas Openfire routes it to the recipient's sessions.
		output.accept(packet.toXML().replace("\r", "&#13;").replace("\n", "&#10;"));
	}

	public static void main(String[] args) throws Exception {
		XMPPServer server = new XMPPServer(System.getProperty("xmpp.domain", "localhost"),
				new File(System.getProperty("home", ".")), line -> {
					synchronized (System.out) {
						System.out.println(line);
						System.out.flush();
					}
				});
		server.start();
		log.info("admin console: " + server.getAdminConsoleURI());
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) {
				try {
					server.receive(line);
				} catch (Exception e) {
					log.warn("stanza not understood: " + line, e);
				}
			}
		}
		System.exit(0);
	}

	public class ServerInfo {
		public String getXMPPDomain() {
			return domain;
		}
	}

	/** The host's component manager: a component gets the address <subdomain>.<domain>. */
	private class HostComponentManager implements ComponentManager {
		public void addComponent(String subdomain, Component component) throws ComponentException {
			component.initialize(new JID(null, subdomain + "." + domain, null), this);
			components.put(subdomain, component);
			component.start();
		}

		public void removeComponent(String subdomain) {
			Component component = components.remove(subdomain);
			if (component != null) {
				component.shutdown();
			}
		}

		public void sendPacket(Component component, Packet packet) {
			deliver(packet);
		}

		public IQ query(Component component, IQ packet, long timeout) {
			// This always throws here, whereas Openfire's component manager sends the IQ and waits
			// up to the timeout for its reply.
			throw new UnsupportedOperationException();
		}

		public void query(Component component, IQ packet, IQResultListener listener) {
			// This always throws here, whereas Openfire sends the IQ and calls the listener back
			// when the reply arrives.
			throw new UnsupportedOperationException();
		}

		public String getProperty(String name) {
			return JiveGlobals.getProperty(name, null);
		}

		public void setProperty(String name, String value) {
			JiveGlobals.setProperty(name, value);
		}

		public String getServerName() {
			return domain;
		}

		public boolean isExternalMode() {
			return false;
		}
	}
}
