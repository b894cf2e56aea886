/*
 * Runs the plug-in for the integration tests: jastserv from a generated jastserv.xml, and a chat
 * server with domain "test" that loads the plug-in copied from target/plugins/groupmanager. get()
 * builds the host on first use and keeps it in a static field until stop(), so tests share one
 * host unless they call fresh(). Every stanza the server routes to users goes into the queue out.
 * next() consumes that queue in order, and request() searches jastserv's recorded requests. sql()
 * and rows() use the host's database for seeding and checks, and get() needs them before the
 * server starts.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import jastserv.Jastserv;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;

/**
 * The plug-in as the stand-in host joins it: jastserv on its configured port, the host with domain
 * "test" loading target/plugins/groupmanager, and the stanzas it routes to users in a queue.
 */
public class Host {
	/**
	 * Emptied at each start of the host. Tables that do not exist yet are skipped.
	 */
	static final String[] TABLES = { "pluginGroupManagerIVR", "pluginGroupManagerExternal", "pluginGroupManagerLog",
			"pluginGroupManagerStatus", "ofConversation", "ofConParticipant", "ofMessageArchive", "ofProperty",
			"ofUser", "ofGroup", "ofGroupUser" };
	private static Host running;

	static final File HOME = new File("target/test-home");
	/**
	 * Public and not final, so a test can put a new jastserv here after stopping the old one;
	 * stop() stops whichever one is held.
	 */
	public Jastserv jastserv;
	/** The stanzas next() passed over on its last call. */
	public final List<String> skipped = new ArrayList<String>();
	public final XMPPServer server;
	/**
	 * Filled by the callback given to the server. next() removes what it reads, so each stanza is
	 * matched at most once.
	 */
	public final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();

	private Host(Jastserv jastserv, File home) throws Exception {
		this.jastserv = jastserv;
		server = new XMPPServer("test", home, out::add);
		server.start();
	}

	/** The running host, started with a clean database on first use or after stop. */
	public static synchronized Host get() throws Exception {
		if (running == null) {
			File home = HOME;
			// Both properties must be set before the server starts. A port of 0 lets the console
			// take a free port.
			System.setProperty("home", home.getAbsolutePath());
			System.setProperty("admin.port", "0");
			File plugins = new File(home, "plugins/groupmanager");
			plugins.mkdirs();
			// Only plugin.xml and web.xml are copied. Each target folder is made first so the copy
			// has somewhere to go.
			for (String file : new String[] { "plugin.xml", "web/WEB-INF/web.xml" }) {
				plugins.toPath().resolve(file).getParent().toFile().mkdirs();
				Files.copy(Paths.get("target/plugins/groupmanager", file), plugins.toPath().resolve(file),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			compileCommands(new File(home, "groupManagerPlugins"));
			for (String table : TABLES) {
				// A failed delete is ignored, because the plug-in's own tables appear only after
				// its first start.
				try {
					sql("DELETE FROM " + table);
				} catch (Exception e) {
					// made by the plug-in on its first start
				}
			}
			// Three queues. "ventas" is round robin with a maximum length of 2, a chat limit of 2
			// and a 3 s session timeout, with position and connected-to notices, and members ana
			// and beto. "soporte" has members carla and beto. "temporal" has no members.
			config(queue("ventas", "roundrobin", 2, false, false, 2, 3, "yes", 1, true, true, null, "ana:1", "beto:2")
					+ queue("soporte", "fewchats", 0, true, true, 1, 60, "once", 0, false, false, null, "carla:1", "beto:1")
					+ queue("temporal", "roundrobin", 0, false, false, 1, 60, "no", 0, false, false, null));
			// jastserv's use_ssl setting comes from the jastserv.tls system property, and is
			// "false" when it is unset.
			sql("UPDATE jalriria.configuration SET value = ? WHERE module = 'jalriria_connection' AND setting = 'use_ssl'",
					System.getProperty("jastserv.tls", "false"));
			// jastserv is started and the data seeded before the host's constructor starts the
			// server, which connects the plug-in.
			Jastserv jastserv = new Jastserv(new File(HOME, "jastserv.xml"));
			jastserv.start();
			seed();
			running = new Host(jastserv, home);
		}
		return running;
	}

	/** A host started anew, with a clean database and plug-in. */
	public static synchronized Host fresh() throws Exception {
		// Stops the current host first, so get() rebuilds everything from a cleared database.
		if (running != null) {
			running.stop();
		}
		return get();
	}

	/** Writes jastserv's configuration file with the given queues. */
	static void config(String queues) throws Exception {
		HOME.mkdirs();
		// The jastserv ports and admin credentials are fixed; AdminPageTest posts the same user
		// and password.
		Files.writeString(new File(HOME, "jastserv.xml").toPath(),
				"<jastserv port=\"6038\" sslPort=\"6037\" user=\"admin\" password=\"changeme\">" + queues + "</jastserv>");
	}

	/** One queue of jastserv's configuration; members are "agent:priority". */
	static String queue(String name, String strategy, int maxlen, boolean chatty, boolean passFirst, int chatLimit, int timeout,
			String wait, int frequency, boolean position, boolean connectedTo, String oldName, String... members) {
		// Field order follows jastserv's queue elements. Numbers and booleans are written as text,
		// for example chatty false becomes <chatty>false</chatty>.
		String[][] fields = { { "name", name }, { "info", "" }, { "strategy", strategy }, { "maxlen", "" + maxlen },
				{ "service_level", "60" }, { "chatty", "" + chatty }, { "pass_first_message", "" + passFirst },
				{ "chat_limit", "" + chatLimit }, { "session_timeout", "" + timeout }, { "prefix_end_session", "#fin" },
				{ "prefix_transfer_session", "#transferir" }, { "notification_wait", "Por favor espere" },
				{ "notification_wait_frequency", "" + frequency }, { "notification_wait_enabled", wait },
				{ "notification_position", "Su posicion es" }, { "notification_position_enabled", "" + position },
				{ "notification_report_htime", "Tiempo de espera" }, { "notification_report_htime_enabled", "" + connectedTo },
				{ "notification_send_error", "Error al encolar" }, { "notification_connected_to", "Esta conectado con" },
				{ "notification_connected", "Esta conectado con un agente" },
				{ "notification_connected_to_enabled", "" + connectedTo },
				{ "notification_agent_disconnect", "El agente termino la sesion" },
				{ "notification_client_disconnect", "El cliente se desconecto" },
				{ "notification_transfer_error", "No se pudo transferir a" }, { "notification_transfer_success", "Transferido a" },
				{ "notification_transfer_client_transfer", "Le transfieren al cliente" }, { "notification_transfer_for", "de parte de" },
				{ "notification_full_queue", "La cola esta llena" }, { "notification_timeout", "Se agoto el tiempo" },
				{ "notification_queue_deleted", "La cola fue eliminada" } };
		// oldName marks a renamed queue by its previous name.
		StringBuilder xml = new StringBuilder(oldName == null ? "<queue>" : "<queue oldName=\"" + oldName + "\">");
		for (String[] field : fields) {
			xml.append('<').append(field[0]).append('>').append(field[1]).append("</").append(field[0]).append('>');
		}
		for (String member : members) {
			// "ana:1" becomes <member priority="1">ana</member>.
			String[] m = member.split(":");
			xml.append("<member priority=\"").append(m[1]).append("\">").append(m[0]).append("</member>");
		}
		return xml.append("</queue>").toString();
	}

	/** Stops the plug-in and jastserv; the next get() starts both again. */
	public synchronized void stop() throws Exception {
		// The server stops before jastserv, and running is cleared so the next get() starts both
		// again.
		server.stop();
		jastserv.stop();
		running = null;
	}

	public GroupManagerPlugin plugin() {
		return (GroupManagerPlugin) server.getPluginManager().getPlugin("groupmanager");
	}

	/** Users, groups and IVR steps the job tests use, one entry point per job. */
	private static void seed() throws Exception {
		for (String user : new String[] { "ana", "beto", "carla", "juan" }) {
			sql("INSERT INTO ofUser (username) VALUES (?)", user);
		}
		sql("INSERT INTO ofGroup (groupName) VALUES ('soporte')");
		sql("INSERT INTO ofGroupUser (groupName, username) VALUES ('soporte', 'ana'), ('soporte', 'beto')");
		// The probe query fails when the IVR table is missing, and the table is created only then.
		try {
			sql("SELECT 1 FROM pluginGroupManagerIVR");
		} catch (Exception e) {
			sql("CREATE TABLE pluginGroupManagerIVR (entryPoint varchar(32) NOT NULL default '',context varchar(32) NOT NULL default '',step int(11) NOT NULL default '0',pattern varchar(32) NOT NULL default '',command text NOT NULL,nextContext varchar(32) NOT NULL default '',PRIMARY KEY (entryPoint,context,step)) ENGINE=InnoDB");
		}
		// In "menu", "hola" in any case answers "Bienvenido, 1 o 2" and moves to "opciones".
		// There, "1" returns to "init" and "2" stays in "opciones", so "2" can be sent again.
		ivr("menu", "init", 1, "(?i)hola", "SEND:Bienvenido, 1 o 2", "opciones");
		ivr("menu", "opciones", 1, "1", "SEND:Elegiste uno", "init");
		ivr("menu", "opciones", 2, "2", "SEND:Elegiste dos", "opciones");
		ivr("agentes", "init", 1, "1", "AGENT:ana", "init");
		ivr("agentes", "init", 2, "2", "AGENT:ana,chatty", "init");
		ivr("agentes", "init", 3, "3", "AGENT:nadie", "init");
		ivr("aviso", "init", 1, "grupo .*", "BROADCAST:soporte", "init");
		ivr("aviso", "init", 2, "todos .*", "BROADCAST:all", "init");
		// An OTHER command names a class and its comma-separated arguments, here custom.Eco with
		// "uno" and "dos".
		ivr("extra", "init", 1, "eco", "OTHER:custom.Eco,uno,dos", "init");
		ivr("extra", "init", 2, "hola", "OTHER:custom.Hola", "init");
		ivr("contacto", "init", 1, ".*", "SEND:hola", "init");
		ivr("cola", "init", 1, ".*", "QUEUE:ventas", "init");
		ivr("ayuda", "init", 1, ".*", "QUEUE:soporte", "init");
		ivr("temp", "init", 1, ".*", "QUEUE:temporal", "init");
	}

	static void ivr(String entryPoint, String context, int step, String pattern, String command, String next) throws Exception {
		sql("INSERT INTO pluginGroupManagerIVR (entryPoint, context, step, pattern, command, nextContext) VALUES (?,?,?,?,?,?)",
				entryPoint, context, step, pattern, command, next);
	}

	/** Custom commands, compiled into the plug-in's groupManagerPlugins folder as a user would. */
	private static void compileCommands(File folder) throws Exception {
		File src = new File("target/test-commands/custom");
		src.mkdirs();
		// Source text for the commands' answer: it fetches the running plug-in from the server and
		// calls relayMessage with a text, the port and the sender.
		String reply = "((uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin) org.jivesoftware.openfire.XMPPServer.getInstance()"
				+ ".getPluginManager().getPlugin(\"groupmanager\")).relayMessage(";
		String head = "package custom;\nimport org.xmpp.packet.Message;\nimport uy.com.jalriria.plugin.groupmanager.IDHandler;\n";
		Files.writeString(new File(src, "Eco.java").toPath(), head
				+ "public class Eco extends uy.com.jalriria.plugin.groupmanager.commands.Command {\n String[] args;\n"
				+ " public Eco(String[] args) { this.args = args; }\n"
				+ " public void execute(Message msg, IDHandler id, String port) { " + reply
				+ "\"eco \" + String.join(\",\", args), port, msg.getFrom()); }\n}\n");
		Files.writeString(new File(src, "Hola.java").toPath(), head
				+ "public class Hola extends uy.com.jalriria.plugin.groupmanager.commands.Command {\n"
				+ " public void execute(Message msg, IDHandler id, String port) { " + reply
				+ "\"hola sin argumentos\", port, msg.getFrom()); }\n}\n");
		folder.mkdirs();
		// The commands are compiled against the test classpath into the plug-in's
		// groupManagerPlugins folder. A nonzero result fails the current test.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", folder.getPath(), new File(src, "Eco.java").getPath(), new File(src, "Hola.java").getPath());
		if (rc != 0) {
			fail("custom commands did not compile");
		}
	}

	public void send(String xml) throws Exception {
		server.receive(xml);
	}

	/** A chat message from a user to an address of the component. */
	public void say(String from, String to, String body) throws Exception {
		send("<message type=\"chat\" from=\"" + from + "\" to=\"" + to + "@grupos.test\"><body>" + body + "</body></message>");
	}

	/** The next routed stanza that holds every one of the texts; the ones before it are dropped. */
	public String next(String... texts) throws Exception {
		return next(15000, texts);
	}

	/** As next(texts), waiting up to the given milliseconds. */
	public String next(long millis, String... texts) throws Exception {
		// Polls in 200 ms steps until the deadline. Stanzas that do not match are recorded in
		// skipped and dropped from out.
		long end = System.currentTimeMillis() + millis;
		List<String> seen = skipped;
		// skipped is cleared at each call, so it shows only what the latest next() passed over.
		seen.clear();
		while (System.currentTimeMillis() < end) {
			String line = out.poll(200, TimeUnit.MILLISECONDS);
			if (line == null) {
				continue;
			}
			boolean all = true;
			for (String text : texts) {
				// A stanza matches only if it contains every text. With no texts, the first stanza
				// matches.
				all &= line.contains(text);
			}
			if (all) {
				return line;
			}
			seen.add(line);
		}
		fail("no stanza with " + String.join(" + ", texts) + "; seen " + seen);
		return null;
	}

	/** The last request to jastserv that holds every one of the texts, waiting for it up to 15 s. */
	public String request(String... texts) throws Exception {
		// Searches from the newest request back. Requests are never removed, so one request can
		// satisfy several calls.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			List<String> requests = jastserv.getRequests();
			for (int i = requests.size() - 1; i >= 0; i--) {
				boolean all = true;
				for (String text : texts) {
					all &= requests.get(i).contains(text);
				}
				if (all) {
					return requests.get(i);
				}
			}
			Thread.sleep(100);
		}
		fail("no request with " + String.join(" + ", texts));
		return null;
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement sta = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are numbered from 1.
			sta.setObject(i + 1, params[i]);
		}
		return sta;
	}

	public static int sql(String sql, Object... params) throws Exception {
		try (Connection c = DbConnectionManager.getConnection(); PreparedStatement sta = prepare(c, sql, params)) {
			// A statement that returns a result set gives 0, and any other statement gives its
			// update count.
			return sta.execute() ? 0 : sta.getUpdateCount();
		}
	}

	/** The rows of a query, each as its columns joined by "|". */
	public static List<String> rows(String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DbConnectionManager.getConnection(); PreparedStatement sta = prepare(c, sql, params)) {
			try (ResultSet rs = sta.executeQuery()) {
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					// Columns are joined by "|", and a null column appends "null". Two columns
					// "menu" and "empresa" give "menu|empresa".
					for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
						row.append(col > 1 ? "|" : "").append(rs.getString(col));
					}
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}
}
