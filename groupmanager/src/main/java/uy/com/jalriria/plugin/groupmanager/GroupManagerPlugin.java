/*
 * Runs inside Openfire as a plugin and as an XMPP component registered under the subdomain
 * "grupos", routing chats between clients and agents through entry points, IVR plans and attention
 * queues. Incoming packets go from processPacket to processMessage, processIQ or processPresence.
 * Messages are resolved through the shared routes map, which holds each client-agent pairing in
 * both directions, or are handed to the IVR handler factory for the addressed entry point. Queue,
 * login and dispatch state is exchanged with a replicator as XML documents through net. External
 * accounts, archived conversations and IVR rows live in database tables. initializePlugin must run
 * first, because it sets the managers, scheduler, class loader and net that every other method
 * uses.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.database.SequenceManager;
import org.jivesoftware.openfire.PacketException;
import org.jivesoftware.openfire.PacketRouter;
import org.jivesoftware.openfire.PresenceManager;
import org.jivesoftware.openfire.RoutingTable;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.event.SessionEventDispatcher;
import org.jivesoftware.openfire.event.SessionEventListener;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.Base64;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.ComponentManagerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.IQ.Type;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.PacketExtension;
import org.xmpp.packet.Presence;

import uy.com.jalriria.plugin.groupmanager.commands.Command;
import uy.com.jalriria.plugin.groupmanager.external.ExternalConnection;
import uy.com.jalriria.plugin.groupmanager.external.FBConnection;
import uy.com.jalriria.plugin.groupmanager.external.GTConnection;
import uy.com.jalriria.plugin.groupmanager.external.WAConnection;
import uy.com.jalriria.plugin.groupmanager.net.Network;
import uy.com.jalriria.plugin.groupmanager.net.XMLHelper;

/**
 * The Class GroupManagerPlugin.
 */
public class GroupManagerPlugin implements Plugin, Component,
		SessionEventListener {

	/** The user manager. */
	public UserManager userManager;

	/** The presence manager. */
	public PresenceManager presenceManager;

	/** The group manager. */
	public GroupManager groupManager;

	/** DOMAIN del vhost al que he sido asignado. */
	public String DOMAIN;

	/** dominio final de servidor / agente. */
	public String SERVER;

	/** Propiedad con el número máximo de sesiones */
	private static final String MAX_SESSIONS_PROPERTY = "plugin.groupManager.maxSessions";

	/** WhatsApp Handler */
	private static final String WHATSAPP_HANDLER = "plugin.groupManager.whatsAppHandler";
	
	/**
	 * Openfire property keys for notification texts. Each key has a static setter and a getter
	 * below, and the getter falls back to a built-in Spanish text while the property is unset.
	 */
	private static final String NOTIFICATION_AGENT_NOT_EXIST = "plugin.groupManager.agentNotExist";

	/**
	 * Its text is sent to the transferring agent when the new agent's factory returns no handler
	 * during a transfer in processMessage.
	 */
	private static final String NOTIFICATION_AGENT_NOT_AVAILABLE = "plugin.groupManager.agentNotAvailable";

	private static final String NOTIFICATION_CONNECTED_TO_AGENT = "plugin.groupManager.connectedToAgent";

	private static final String NOTIFICATION_FATAL_ERROR = "plugin.groupManager.fatalError";

	/**
	 * Its text, followed by the entry point name, answers a message sent to an entry point that
	 * has neither a route nor an IVR plan.
	 */
	private static final String NOTIFICATION_GROUP_NOT_EXIST = "plugin.groupManager.groupNotExist";

	/** JalriRia database name */
	private static final String JALRIRIA_DB = "plugin.groupManager.jalririaDB";

	/** JalriRia user */
	private static final String JALRIRIA_USER = "plugin.groupManager.jalririaUser";

	/** JalriRia password */
	private static final String JALRIRIA_PASS = "plugin.groupManager.jalririaPass";

	/** Nombre del componente de presencias. */
	private static final String MY_NAME = "grupos";

	/** Prioridad por defecto de los agentes. */
	private static final String DEFAULT_PRIORITY = "6";

	/** Carpeta de plugins de agentes cargados dinamicamente */
	private static final String PLUGIN_FOLDER = "groupManagerPlugins";

	/**
	 * Tamaño del bloque cuando se realiza la transferencia de archivos vía
	 * InBand Bytestreams.
	 */
	private static final int IBB_BLOCK_SIZE = 4096;

	/** Scheduler para ejecución de tareas en background. */
	private ScheduledExecutorService scheduler;

	/** Mapeo de rutas(clientes y agentes) a handlers. */
	public Map<IDHandler, Handler> routes = Collections
			.synchronizedMap(new HashMap<IDHandler, Handler>());

	/** Mapeo de nombres de agentes a sus fábricas de handlers. */
	public Map<String, IDHandlerFactory> agents = Collections
			.synchronizedMap(new HashMap<String, IDHandlerFactory>());

	/** Mapeo de nombres a las colas de atencion. */
	public Map<String, JalririaQueue> ipcQueues = Collections
			.synchronizedMap(new HashMap<String, JalririaQueue>());

	/** Mapeo de nombres a los ivrs */
	public Map<String, IVRHandlerFactory> ivr = Collections
			.synchronizedMap(new HashMap<String, IVRHandlerFactory>());

	/** Mapeo de usuarios logueados a su identificador de sesion */
	private final Map<JID, Integer> loggedClients = Collections.synchronizedMap(new HashMap<JID, Integer>());

	/** Mapeo de cuentas externas a sus datos de conexion. */
	private final Map<String, EnumMap<Column, String>> ecData = Collections.synchronizedMap(new TreeMap<String, EnumMap<Column, String>>());

	/** Conexiones externas activas. */
	private final Set<ExternalConnection> extConnections = Collections
			.synchronizedSet(new HashSet<ExternalConnection>());

	/** Mapeo de identificadores de archivos a sus nombres */
	private final Map<String, String> fileTransferNames = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** Mapeo de identificadores de archivo a su stream de salida */
	private final Map<String, OutputStream> fileTransferOutputStreams = Collections
			.synchronizedMap(new HashMap<String, OutputStream>());

	/** Mapeo de identificadores de transferencia a archivos */
	private final Map<String, File> fileTransferFiles = Collections
			.synchronizedMap(new HashMap<String, File>());

	/** Mapeo de identificadores de IQ a identificadores de transferencia */
	private final Map<String, String> fileTransferIds = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** Mapeo de puntos de entrada a sus contactos externos */
	private final Map<String, Set<String>> friends = Collections
			.synchronizedMap(new HashMap<String, Set<String>>());

	/** Replicador. */
	public Network net;

	/** The plugin manager. */
	private PluginManager pluginManager;

	/** The component manager. */
	private ComponentManager componentManager;

	/** The session manager. */
	private SessionManager sessionManager;

	/** The packet router. */
	private PacketRouter packetRouter;

	/** The class loader. */
	private URLClassLoader classLoader;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.container.Plugin#initializePlugin(org.jivesoftware.openfire.container.PluginManager,
	 * java.io.File)
	 */
	@SuppressWarnings("deprecation")
	public void initializePlugin(PluginManager pManager, File pluginDirectory) {
		/** Obtiene el manager de usuario (para obtener los jid completos */
		userManager = XMPPServer.getInstance().getUserManager();

		/** Obtiene el manager de presencias */
		presenceManager = XMPPServer.getInstance().getPresenceManager();

		/** Obtiene el router de paquetes */
		packetRouter = XMPPServer.getInstance().getPacketRouter();

		/** Obtiene el manager de sessiones */
		sessionManager = XMPPServer.getInstance().getSessionManager();

		groupManager = GroupManager.getInstance();

		/** Obtiene server e dominio */
		SERVER = XMPPServer.getInstance().getServerInfo().getXMPPDomain();

		/** get routing table */
		routingTable = XMPPServer.getInstance().getRoutingTable();

		/** Carga el plugin manager */
		pluginManager = pManager;

		/** Configura un thread dummy si queremos hacer un schedule asincrono */
		scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
					// The executor has a single thread, so every delayed task, such as a
					// ForceDispatcher or a SessionCleaner, runs one at a time on this named
					// thread, and a slow task delays the ones queued behind it.
					public Thread newThread(Runnable r) {
						return new Thread(r, "GroupManagerPluginTimer");
					}
				});

		/** Conecta con el replicador */
		try {
			// If the replicator cannot be reached, net is left null and initialization continues.
			// Later calls such as loadQueues, saveLogin and forceDispatch wrap net.send in
			// try/catch, so they log the failure and carry on.
			net = new Network(this);
		} catch (Exception e1) {
			/** Error de conexion, no puedo conectar con el replicador */
			net = null;
			log.error("no se puede conectar el jastserv", e1);
		}

		/** Prepara a cargador de clases */
		File dir = new File(pluginDirectory.getParentFile().getParentFile(),
				PLUGIN_FOLDER);
		// The folder sits two levels above this plugin's own directory. It is created when absent.
		// If a plain file already has that name, only an error is logged, and the class loader is
		// still built on that path.
		if (!dir.exists()) {
			dir.mkdir();
			log.info("creando directorio " + PLUGIN_FOLDER);
		} else if (dir.isFile()) {
			log.error("no se puede crear el directorio " + PLUGIN_FOLDER);
		}

		try {
			// The trailing separator makes URLClassLoader treat the URL as a directory of classes
			// rather than a jar. Its parent is this plugin's loader, so command classes loaded
			// from the folder can see plugin types such as Command.
			URL[] urls = { new URL("file:" + dir + File.separator) };
			classLoader = URLClassLoader.newInstance(urls, getClass()
					.getClassLoader());
		} catch (Exception e) {
			log.error("No pude crear el cargador de plugins", e);
			classLoader = null;
		}

		/**
		 * Registra el compoente en el ComponentManager, y el jid no puede ser
		 * una ip, ni contener espacios
		 */
		componentManager = ComponentManagerFactory.getComponentManager();
		try {
			// Registration makes Openfire call initialize with the component JID, and that call is
			// what sets DOMAIN. Until it happens, every method that builds "node@DOMAIN" addresses
			// would append a null domain.
			componentManager.addComponent(MY_NAME, this);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		/** Registra el plugin a excuchador de sessiones */
		SessionEventDispatcher.addListener(this);

		/** Prepara las tablas necesarias. */
		createTables();

		/** Carga las colas. */
		loadQueues();

		/** Carga los planes de IVR. */
		loadIVR(classLoader, null);

		/** Carga las cuentas externas y sus conexiones. */
		loadExternal();
		// Order matters here. createTables runs before loadIVR and loadExternal because both read
		// those tables. loadExternal fills ecData before externalLogin iterates it. loadQueues
		// sends its request through the net connection created above.
		externalLogin();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.container.Plugin#destroyPlugin()
	 */
	public void destroyPlugin() {
		/** Remueve las rutas y terminales. */
		routes.clear();
		agents.clear();
		ipcQueues.clear();
		ivr.clear();
		friends.clear();

		/** Remueve todas las tareas */
		scheduler.shutdown();

		/**
		 * Remueve el componente en el ComponentManager, y el jid no puede ser
		 * una ip, ni contener espacios
		 */
		try {
			componentManager.removeComponent(MY_NAME);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		/** Remueve el plugin del excuchador de sessiones */
		SessionEventDispatcher.removeListener(this);

		/** Cierra todas las sesiones de JalriRia. */
		saveLogout(null);
		// saveLogout(null) must run before the clear, because it reads every stored session id
		// from loggedClients and sends them to the replicator in a single logout action. Clearing
		// first would send an empty logout.
		loggedClients.clear();
		// Disconnects every active external connection and empties extConnections, so a later
		// re-initialization starts without stale connections.
		externalLogout();

		/** Kill the network */
		if (net != null) {
			// net is null when the replicator connection failed during initializePlugin, so it is
			// only killed when it exists.
			net.kill();
		}
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return pluginManager.getDescription(this);
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return pluginManager.getName(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xmpp.component.Component#initialize(org.xmpp.packet.JID,
	 * org.xmpp.component.ComponentManager)
	 */
	public void initialize(JID jid, ComponentManager cm) {
		// DOMAIN is the component's own domain, which includes the registered subdomain. Entry
		// point addresses are built from it as port plus "@" plus DOMAIN, and processIQ uses it to
		// ignore IQs addressed elsewhere.
		DOMAIN = jid.getDomain();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xmpp.component.Component#shutdown()
	 */
	public void shutdown() {
		// The scheduler is shared with destroyPlugin, which also shuts it down. A second shutdown
		// of an ExecutorService has no further effect.
		scheduler.shutdown();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xmpp.component.Component#start()
	 */
	public void start() {
		log.info("Iniciando con nombre " + MY_NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xmpp.component.Component#processPacket(org.xmpp.packet.Packet)
	 */
	public void processPacket(Packet packet) {
		log.debug("received " + packet.toXML());
		// Each stanza kind goes to its own handler. Anything that is not a Message, IQ or Presence
		// is only logged.
		if (packet instanceof Message) {
			processMessage((Message) packet);
		} else if (packet instanceof IQ) {
			processIQ((IQ) packet);
		} else if (packet instanceof Presence) {
			processPresence((Presence) packet);
		} else {
			log.info("Mensaje ignorado de " + packet.getFrom());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.event.SessionEventListener#sessionCreated(org.jivesoftware.openfire.session.Session)
	 */
	public void sessionCreated(Session session) {
		try {
			// Records the login with the replicator, passing the client's host address. If the
			// host cannot be resolved, the login is still recorded, but without a host.
			saveLogin(session.getAddress(), session.getHostAddress());
		} catch (UnknownHostException e) {
			saveLogin(session.getAddress(), null);
		}
		// Ten seconds after the session appears, a ForceDispatcher asks the replicator to dispatch
		// waiting clients to this newly connected user.
		schedule(new ForceDispatcher(session), 10);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.event.SessionEventListener#sessionDestroyed(org.jivesoftware.openfire.session.Session)
	 */
	public void sessionDestroyed(Session session) {
		// Routes are cleaned with logoff=true before the logout is recorded, so every conversation
		// this JID took part in is archived and freed before saveLogout removes its session id.
		cleanSessions(session.getAddress(), null, true);
		saveLogout(session.getAddress());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.event.SessionEventListener#anonymousSessionCreated(org.jivesoftware.openfire.session.Session)
	 */
	public void anonymousSessionCreated(Session session) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.event.SessionEventListener#anonymousSessionDestroyed(org.jivesoftware.openfire.session.Session)
	 */
	public void anonymousSessionDestroyed(Session session) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.openfire.event.SessionEventListener#resourceBound(org.jivesoftware.openfire.session.Session)
	 */
	public void resourceBound(Session session) {
	}

	/**
	 * Relay message.
	 * 
	 * @param body
	 *            the body
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 */
	public void relayMessage(String body, JID from, JID to) {
		// Builds a chat-type message and sends it through send, so recipients reachable through an
		// external connection get the body there instead of through the router.
		Message message = new Message();
		message.setType(Message.Type.chat);
		message.setTo(to);
		message.setFrom(from);
		message.setBody(body);
		send(message);
	}

	/**
	 * Relay message.
	 * 
	 * @param body
	 *            the body
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 */
	public void relayMessage(String body, String from, JID to) {
		// A bare node is qualified with the component domain. For example, "ventas" becomes
		// "ventas@" + DOMAIN, while a value that already contains "@" is used unchanged.
		if (!from.contains("@")) {
			from += "@" + DOMAIN;
		}
		relayMessage(body, new JID(from), to);
	}

	/**
	 * Relay message.
	 * 
	 * @param message
	 *            the message
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 */
	public void relayMessage(Message message, String from, JID to) {
		// The caller's Message object is modified in place, with its recipient and sender
		// overwritten, and then sent without being copied.
		message.setTo(to);
		if (!from.contains("@")) {
			from += "@" + DOMAIN;
		}
		message.setFrom(from);
		send(message);
	}

	/**
	 * Broadcast message.
	 * 
	 * @param body
	 *            the body
	 * @param from
	 *            the from
	 * @throws UnauthorizedException
	 *             the unauthorized exception
	 */
	public void broadcastMessage(String body, JID from)
			throws UnauthorizedException {
		Message message = new Message();
		message.setType(Message.Type.chat);
		message.setFrom(from);
		message.setBody(body);
		// Broadcasts through the session manager to every connected session, so unlike
		// relayMessage it bypasses send and external connections.
		sessionManager.broadcast(message);
	}

	/**
	 * Schedule.
	 * 
	 * @param task
	 *            the task
	 * @param delaySeconds
	 *            the delay seconds
	 * @return the future
	 */
	public Future<?> schedule(Runnable task, int delaySeconds) {
		// Runs the task once, after delaySeconds, on the plugin's single scheduler thread.
		return scheduler.schedule(task, delaySeconds, TimeUnit.SECONDS);
	}

	/**
	 * Schedule.
	 * 
	 * @param task
	 *            the task
	 * @param delaySeconds
	 *            the delay and period seconds
	 * @return the future
	 */
	public Future<?> scheduleAtFixedRate(Runnable task, int delaySeconds) {
		// The same value is used for the initial delay and the period. For example, 30 runs the
		// task at 30 s, at 60 s and every 30 s after that, until the future is cancelled or the
		// scheduler shuts down.
		return scheduler.scheduleAtFixedRate(task, delaySeconds, delaySeconds,
				TimeUnit.SECONDS);
	}

	/**
	 * Schedule.
	 * 
	 * @param id
	 *            the id
	 * @param delaySeconds
	 *            the delay seconds
	 * @return the future
	 */
	public Future<?> scheduleCleanSessions(IDHandler id, int delaySeconds) {
		// The SessionCleaner looks up the route again when it runs, so nothing is cleaned if the
		// route has already gone by then.
		return schedule(new SessionCleaner(id), delaySeconds);
	}

	/**
	 * Adds the external connection.
	 * 
	 * @param entryPoint
	 *            the entry point
	 * @param account
	 *            the account
	 * @param password
	 *            the password
	 * @param type
	 *            the type
	 * @throws Exception
	 *             the exception
	 */
	public void addExternalConnection(String entryPoint, String account,
			String password, String type) throws Exception {
		// The database row is written first, and the in-memory cache is updated only if that
		// succeeds. account is the table's primary key, so a duplicate account fails the insert
		// and the cache stays untouched. The new account is not connected until applyExternal
		// runs.
		Connection c = null;
		PreparedStatement sta = null;
		String insert = "INSERT INTO pluginGroupManagerExternal (entryPoint, account, password, type) VALUES (?,?,?,?)";
		try {
			c = DbConnectionManager.getConnection();
			sta = c.prepareStatement(insert);
			sta.setString(1, entryPoint);
			sta.setString(2, account);
			sta.setString(3, password);
			sta.setString(4, type);
			sta.executeUpdate();
		} catch (Exception e) {
			log.error("error en la base de datos", e);
			// The original exception is logged and replaced by a generic message for the caller.
			throw new Exception("Error al agregar conexion externa");
		} finally {
			try {
				// The empty catch also covers a statement that was never prepared because
				// getConnection failed.
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
		}
		// ecData is keyed by account and holds the other three columns, mirroring the table row
		// just written.
		EnumMap<Column, String> data = new EnumMap<Column, String>(Column.class);
		data.put(Column.ENTRY_POINT, entryPoint);
		data.put(Column.PASSWORD, password);
		data.put(Column.TYPE, type);
		ecData.put(account, data);
	}

	/**
	 * Edits the external connection.
	 * 
	 * @param entryPoint
	 *            the entry point
	 * @param account
	 *            the account
	 * @param password
	 *            the password
	 * @param type
	 *            the type
	 * @param oldAccount
	 *            the old account
	 * @throws Exception
	 *             the exception
	 */
	public void editExternalConnection(String entryPoint, String account,
			String password, String type, String oldAccount) throws Exception {
		// The row is located by oldAccount, so the account name itself can be changed in the same
		// update. The cache is changed only after the update succeeds.
		Connection c = null;
		PreparedStatement sta = null;
		String update = "UPDATE pluginGroupManagerExternal SET entryPoint = ?, account = ?, password = ?, type = ? WHERE account = ?";
		try {
			c = DbConnectionManager.getConnection();
			sta = c.prepareStatement(update);
			sta.setString(1, entryPoint);
			sta.setString(2, account);
			sta.setString(3, password);
			sta.setString(4, type);
			sta.setString(5, oldAccount);
			sta.executeUpdate();
		} catch (Exception e) {
			log.error("error en la base de datos", e);
			throw new Exception("Error al editar conexion externa");
		} finally {
			try {
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
		}
		// The new key is put first, and the old key is removed only when the name actually
		// changed. When the names are equal, removing afterwards would delete the entry just
		// stored.
		EnumMap<Column, String> data = new EnumMap<Column, String>(Column.class);
		data.put(Column.ENTRY_POINT, entryPoint);
		data.put(Column.PASSWORD, password);
		data.put(Column.TYPE, type);
		ecData.put(account, data);
		if (!oldAccount.equals(account)) {
			ecData.remove(oldAccount);
		}
	}

	/**
	 * Del external connection.
	 * 
	 * @param account
	 *            the account
	 * @throws Exception
	 *             the exception
	 */
	public void delExternalConnection(String account) throws Exception {
		// Deletes the row and then the cache entry. An already connected session for the account
		// stays open until applyExternal reconnects from the updated data.
		Connection c = null;
		PreparedStatement sta = null;
		String delete = "DELETE FROM pluginGroupManagerExternal WHERE account = ?";
		try {
			c = DbConnectionManager.getConnection();
			sta = c.prepareStatement(delete);
			sta.setString(1, account);
			sta.executeUpdate();
		} catch (Exception e) {
			log.error("error en la base de datos", e);
			throw new Exception("Error al borrar conexion externa");
		} finally {
			try {
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
		}
		ecData.remove(account);
	}

	/**
	 * Gets the external connection.
	 * 
	 * @return the external connection
	 */
	public List<String[]> getExternalConnection() {
		// Iteration over a synchronized map must hold the map's lock. ecData is a TreeMap, so rows
		// come out sorted by account.
		List<String[]> list = new ArrayList<String[]>(ecData.size());
		synchronized (ecData) {
			for (Entry<String, EnumMap<Column, String>> entry : ecData
					.entrySet()) {
				// Each row is laid out as entry point, account, password and type, in that order.
				String[] data = new String[4];
				data[0] = entry.getValue().get(Column.ENTRY_POINT);
				data[1] = entry.getKey();
				data[2] = entry.getValue().get(Column.PASSWORD);
				data[3] = entry.getValue().get(Column.TYPE);
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * Gets the external connection.
	 * 
	 * @param account
	 *            the account
	 * @return the external connection
	 */
	public String[] getExternalConnection(String account) {
		// Returns entry point, password and type, without the account. An account missing from
		// ecData makes map null, and the call throws NullPointerException.
		String[] ret = new String[3];
		EnumMap<Column, String> map = ecData.get(account);
		ret[0] = map.get(Column.ENTRY_POINT);
		ret[1] = map.get(Column.PASSWORD);
		ret[2] = map.get(Column.TYPE);
		return ret;
	}

	/**
	 * Apply changes in ivr.
	 * 
	 * @param modifiedEntryPoints
	 *            the modified entry points
	 * @throws Exception
	 *             the exception
	 */
	public synchronized void applyIVR(List<String> modifiedEntryPoints)
			throws Exception {
		// Each listed entry point is reloaded on its own, which also handles deletion when its
		// rows are gone. A null or empty list reloads every IVR row. The method is synchronized,
		// so two reloads cannot interleave.
		if (modifiedEntryPoints != null && modifiedEntryPoints.size() > 0) {
			for (String ep : modifiedEntryPoints) {
				loadIVR(classLoader, ep);
			}
		} else {
			loadIVR(classLoader, null);
		}
	}

	/**
	 * Apply changes in external connections.
	 * 
	 */
	public void applyExternal() {
		/** Recargar los ExternalConnection */
		loadExternal();
		// ecData is refreshed first, then every existing connection is closed, and then new
		// connections are opened from the fresh data. Logging in before logging out would leave
		// the old and new connections together in extConnections.
		externalLogout();
		externalLogin();
	}

	/**
	 * Gets the default max sessions.
	 * 
	 * @return the default max sessions
	 */
	public static int getPropertyMaxSession() {
		// Falls back to 10 sessions when the property is unset or not a number.
		return JiveGlobals.getIntProperty(MAX_SESSIONS_PROPERTY, 10);
	}

	/**
	 * Sets the default max sessions.
	 * 
	 * @param maxSessions
	 *            the new default max sessions
	 */
	public static void setPropertyMaxSessions(String maxSessions) {
		JiveGlobals.setProperty(MAX_SESSIONS_PROPERTY, maxSessions);
	}

	/**
	 * Sets the notification for agent not exist.
	 * 
	 * @param agentNotExist
	 *            the new notification for agent not exist
	 */
	public static void setPropertyNotificationAgentNotExist(
			String agentNotExist) {
		JiveGlobals.setProperty(NOTIFICATION_AGENT_NOT_EXIST, agentNotExist);
	}

	/**
	 * Gets the notification for agent not exist.
	 * 
	 * @return the notification for agent not exist
	 */
	public static String getPropertyNotificationAgentNotExist() {
		return JiveGlobals.getProperty(NOTIFICATION_AGENT_NOT_EXIST,
				"El agente no existe");
	}

	/**
	 * Sets the notification for agent not available.
	 * 
	 * @param agentNotAvailable
	 *            the new notification for agent not available
	 */
	public static void setPropertyNotificationAgentNotAvailable(
			String agentNotAvailable) {
		JiveGlobals.setProperty(NOTIFICATION_AGENT_NOT_AVAILABLE,
				agentNotAvailable);
	}

	/**
	 * Gets the notification for agent not available.
	 * 
	 * @return the notification for agent not available
	 */
	public static String getPropertyNotificationAgentNotAvailable() {
		return JiveGlobals.getProperty(NOTIFICATION_AGENT_NOT_AVAILABLE,
				"El agente no esta disponible");
	}

	/**
	 * Sets the notification for connected to agent.
	 * 
	 * @param connectedToAgent
	 *            the new notification for connected to agent
	 */
	public static void setPropertyNotificationConnectedToAgent(
			String connectedToAgent) {
		JiveGlobals
				.setProperty(NOTIFICATION_CONNECTED_TO_AGENT, connectedToAgent);
	}

	/**
	 * Gets the notification for connected to agent.
	 * 
	 * @return the notification for connected to agent
	 */
	public static String getPropertyNotificationConnectedToAgent() {
		return JiveGlobals.getProperty(NOTIFICATION_CONNECTED_TO_AGENT,
				"Esta conectado, puede comunicarse con el agente ");
	}

	/**
	 * Sets the notification for fatal error.
	 * 
	 * @param fatalError
	 *            the new notification for fatal error
	 */
	public static void setPropertyNotificationFatalError(String fatalError) {
		JiveGlobals.setProperty(NOTIFICATION_FATAL_ERROR, fatalError);
	}

	/**
	 * Gets the notification for fatal error.
	 * 
	 * @return the notification for fatal error
	 */
	public static String getPropertyNotificationFatalError() {
		return JiveGlobals.getProperty(NOTIFICATION_FATAL_ERROR,
				"Ha ocurrido un error grave. Intente luego.");
	}

	/**
	 * Sets the notification for group does not exist.
	 * 
	 * @param fatalError
	 *            the new notification for group does not exist
	 */
	public static void setPropertyNotificationGroupNotExist(String fatalError) {
		JiveGlobals.setProperty(NOTIFICATION_GROUP_NOT_EXIST, fatalError);
	}

	/**
	 * Gets the notification for group does not exist.
	 * 
	 * @return the notification for group does not exist
	 */
	public static String getPropertyNotificationGroupNotExist() {
		return JiveGlobals.getProperty(NOTIFICATION_GROUP_NOT_EXIST,
				"No existe el grupo ");
	}

	/**
	 * Sets the whats app handler.
	 * 
	 * @param whatsAppHandler
	 *            the new whats app handler
	 */
	public static void setWhatsAppHandler(String whatsAppHandler) {
		JiveGlobals.setProperty(WHATSAPP_HANDLER, whatsAppHandler);
	}

	/**
	 * Gets the whats app handler.
	 * 
	 * @return the whats app handler
	 */
	public static String getWhatsAppHandler() {
		return JiveGlobals.getProperty(WHATSAPP_HANDLER,
				"/opt/openfire/bin/WhatsappSMSHandler.py");
	}

	/**
	 * Sets the IP contact database.
	 * 
	 * @param db
	 *            the new IP contact database
	 */
	public static void setJalriRiaDB(String db) {
		JiveGlobals.setProperty(JALRIRIA_DB, db);
	}

	/**
	 * Gets the IP contact database.
	 * 
	 * @return the IP contact database
	 */
	public static String getJalriRiaDB() {
		return JiveGlobals.getProperty(JALRIRIA_DB, "jalriria");
	}

	/**
	 * Sets the IP contact user.
	 * 
	 * @param user
	 *            the new IP contact user
	 */
	public static void setJalriRiaUser(String user) {
		JiveGlobals.setProperty(JALRIRIA_USER, user);
	}

	/**
	 * Gets the IP contact user.
	 * 
	 * @return the IP contact user
	 */
	public static String getJalriRiaUser() {
		return JiveGlobals.getProperty(JALRIRIA_USER, "admin");
	}

	/**
	 * Sets the IP contact password.
	 * 
	 * @param pass
	 *            the new IP contact password
	 */
	public static void setJalriRiaPass(String pass) {
		// The property is marked as encrypted before the value is written, so Openfire stores the
		// value in its encrypted form.
		JiveGlobals.setPropertyEncrypted(JALRIRIA_PASS, true);
		JiveGlobals.setProperty(JALRIRIA_PASS, pass);
	}

	/**
	 * Gets the IP contact password.
	 * 
	 * @return the IP contact password
	 */
	public static String getJalriRiaPass() {
		return JiveGlobals.getProperty(JALRIRIA_PASS, "changeme");
	}

	/**
	 * Save queue lost.
	 * 
	 * @param queue
	 *            the queue
	 * @param user
	 *            the user
	 * @param waitTime
	 *            the wait time
	 */
	public void saveQueueLost(String queue, JID user, long waitTime) {
		Connection c = null;
		PreparedStatement sta = null;
		// The log id comes from Openfire's SequenceManager, and the row is inserted without a
		// transaction. A failure is logged and swallowed, so the caller never learns of it.
		long logID = SequenceManager.nextID(86);
		String INSERT_LOG = "INSERT INTO pluginGroupManagerLog (id, queue, username, date, waitTime) VALUES (?,?,?,?,?)";
		try {
			c = DbConnectionManager.getConnection();
			sta = c.prepareStatement(INSERT_LOG);
			sta.setLong(1, logID);
			sta.setString(2, queue);
			sta.setString(3, user.toString());
			// The date is stored as epoch milliseconds at the moment of insertion, not at the
			// moment the client left.
			sta.setLong(4, System.currentTimeMillis());
			// The long wait time is cast to int, so a value above Integer.MAX_VALUE would be
			// stored wrapped.
			sta.setInt(5, (int)waitTime);
			sta.executeUpdate();
		} catch (Exception e) {
			log.error("error al insertar log de mensaje perdido", e);
		} finally {
			try {
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
		}
	}

	/**
	 * Sets the agent sessions.
	 * 
	 * @param jid
	 *            the jid
	 * @param sessions
	 *            the sessions
	 */
	public void setAgentSessions(JID jid, int sessions) {
		Connection c = null;
		PreparedStatement sta = null;
		log.debug("en set agent sessions " + jid.toBareJID() + " " + sessions);
		// REPLACE keys on the username primary key, so there is one row per bare JID and the
		// latest count overwrites the earlier one. All resources of a user share that row.
		String UPDATE_CONNECTIONS = "REPLACE INTO pluginGroupManagerStatus SET username= ?, sessions= ?";
		log.debug("Insertando log para " + jid.toBareJID() + " " + sessions);
		try {
			c = DbConnectionManager.getConnection();
			sta = c.prepareStatement(UPDATE_CONNECTIONS);
			sta.setString(1, jid.toBareJID());
			sta.setInt(2, sessions);
			sta.executeUpdate();
		} catch (Exception e) {
			log.error("error al insertar log sesiones", e);
		} finally {
			try {
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
		}
	}

	/**
	 * Load queue.
	 * 
	 * @param ret
	 *            the ret
	 * @param queue
	 *            the queue
	 * @param oldQueue
	 *            the old queue
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void loadQueue(Document ret, String queue, String oldQueue)
			throws SQLException {
		// The reply carries each queue's fields as same-named tags in document order, and index i
		// across all the parallel lists is one queue. A rename uses oldQueue as the lookup key. A
		// single reload uses queue. With both null, every listed queue is loaded, and queues the
		// document omits are deleted.
		String queueName;
		if (oldQueue != null) {
			log.debug("renaming queue " + oldQueue + " to " + queue);
		} else {
			log.debug("reloading "
					+ (queue != null ? "the queue " + queue : "all queues"));
		}
		try {
			// Every tag must appear once per queue and in the same order. A missing element or a
			// non-numeric value throws inside the per-queue try, so only that queue is skipped,
			// with a warning.
			NodeList name = ret.getElementsByTagName("name");
			NodeList info = ret.getElementsByTagName("info");
			NodeList strategy = ret.getElementsByTagName("strategy");
			NodeList maxlen = ret.getElementsByTagName("maxlen");
			NodeList serviceLevel = ret.getElementsByTagName("service_level");
			NodeList chatty = ret.getElementsByTagName("chatty");
			NodeList passFirstMessage = ret
					.getElementsByTagName("pass_first_message");
			NodeList chatLimit = ret.getElementsByTagName("chat_limit");
			NodeList sessionTimeout = ret.getElementsByTagName("session_timeout");
			NodeList prefixEndSession = ret
					.getElementsByTagName("prefix_end_session");
			NodeList prefixTransferSession = ret
					.getElementsByTagName("prefix_transfer_session");
			NodeList notificationWait = ret
					.getElementsByTagName("notification_wait");
			NodeList notificationWaitFrequency = ret
					.getElementsByTagName("notification_wait_frequency");
			NodeList notificationWaitEnabled = ret
					.getElementsByTagName("notification_wait_enabled");
			NodeList notificationPosition = ret
					.getElementsByTagName("notification_position");
			NodeList notificationPositionEnabled = ret
					.getElementsByTagName("notification_position_enabled");
			NodeList notificationReportHtime = ret
					.getElementsByTagName("notification_report_htime");
			NodeList notificationReportHtimeEnabled = ret
					.getElementsByTagName("notification_report_htime_enabled");
			NodeList notificationSendError = ret
					.getElementsByTagName("notification_send_error");
			NodeList notificationConnectedTo = ret
					.getElementsByTagName("notification_connected_to");
			NodeList notificationConnected = ret
					.getElementsByTagName("notification_connected");
			NodeList notificationConnectedToEnabled = ret
					.getElementsByTagName("notification_connected_to_enabled");
			NodeList notificationAgentDisconnect = ret
					.getElementsByTagName("notification_agent_disconnect");
			NodeList notificationClientDisconnect = ret
					.getElementsByTagName("notification_client_disconnect");
			NodeList notificationTransferError = ret
					.getElementsByTagName("notification_transfer_error");
			NodeList notificationTransferSuccess = ret
					.getElementsByTagName("notification_transfer_success");
			NodeList notificationTransferClientTransfer = ret
					.getElementsByTagName("notification_transfer_client_transfer");
			NodeList notificationTransferFor = ret
					.getElementsByTagName("notification_transfer_for");
			NodeList notificationFullQueue = ret
					.getElementsByTagName("notification_full_queue");
			NodeList notificationTimeout = ret
					.getElementsByTagName("notification_timeout");
			NodeList notificationQueueDeleted = ret
					.getElementsByTagName("notification_queue_deleted");

			Set<String> newQueues = new HashSet<String>();
			synchronized (ipcQueues) {
				for (int i = 0; i < name.getLength(); i++) {
					try {
						// In rename or single-queue mode every iteration uses the same key, so the
						// document is expected to hold just that one queue.
						if (oldQueue != null) {
							queueName = oldQueue;
						} else {
							if (queue != null) {
								queueName = queue;
							} else {
								queueName = name.item(i).getFirstChild()
										.getNodeValue();
							}
						}
						// An existing queue object is updated in place rather than replaced, which
						// keeps any state it already holds. A new JalririaQueue is built only for
						// names not yet in the map.
						JalririaQueue iQueue = ipcQueues.get(queueName);
						log.debug("tttt "+ notificationConnected.item(i).getFirstChild().getNodeValue());
						if (iQueue == null) {
							// The info element may be empty, which yields a null description.
							// Every other element must have a text child, or getFirstChild() is
							// null and the queue is skipped.
							iQueue = new JalririaQueue(
									this,
									name.item(i).getFirstChild().getNodeValue(),
									info.item(i).getFirstChild() == null ? null
											: info.item(i).getFirstChild()
													.getNodeValue(),
									strategy.item(i).getFirstChild()
											.getNodeValue(),
									Integer.parseInt(maxlen.item(i)
											.getFirstChild().getNodeValue()),
									Integer.parseInt(serviceLevel.item(i)
											.getFirstChild().getNodeValue()),
									Boolean.parseBoolean(chatty.item(i)
											.getFirstChild().getNodeValue()),
									Boolean.parseBoolean(passFirstMessage
											.item(i).getFirstChild()
											.getNodeValue()),
									Integer.parseInt(chatLimit.item(i)
											.getFirstChild().getNodeValue()),
									Integer.parseInt(sessionTimeout.item(i)
											.getFirstChild().getNodeValue()),
									prefixEndSession.item(i).getFirstChild()
											.getNodeValue(),
									prefixTransferSession.item(i)
											.getFirstChild().getNodeValue(),
									notificationWait.item(i).getFirstChild()
											.getNodeValue(),
									Integer.valueOf(notificationWaitFrequency
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationWaitEnabled.item(i)
											.getFirstChild().getNodeValue(),
									notificationPosition.item(i)
											.getFirstChild().getNodeValue(),
									Boolean.parseBoolean(notificationPositionEnabled
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationReportHtime.item(i)
											.getFirstChild().getNodeValue(),
									Boolean.parseBoolean(notificationReportHtimeEnabled
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationSendError.item(i)
											.getFirstChild().getNodeValue(),
									notificationConnectedTo.item(i)
											.getFirstChild().getNodeValue(),
									notificationConnected.item(i)
											.getFirstChild().getNodeValue(),
									Boolean.parseBoolean(notificationConnectedToEnabled
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationAgentDisconnect.item(i)
											.getFirstChild().getNodeValue(),
									notificationClientDisconnect.item(i)
											.getFirstChild().getNodeValue(),
									notificationTransferError.item(i)
											.getFirstChild().getNodeValue(),
									notificationTransferSuccess.item(i)
											.getFirstChild().getNodeValue(),
									notificationTransferClientTransfer
											.item(i).getFirstChild()
											.getNodeValue(),
									notificationTransferFor.item(i)
											.getFirstChild().getNodeValue(),
									notificationFullQueue.item(i)
											.getFirstChild().getNodeValue(),
									notificationTimeout.item(i)
											.getFirstChild().getNodeValue(),
									notificationQueueDeleted.item(i)
											.getFirstChild().getNodeValue());
						} else {
							iQueue.update(
									name.item(i).getFirstChild().getNodeValue(),
									info.item(i).getFirstChild() == null ? null
											: info.item(i).getFirstChild()
													.getNodeValue(),
									strategy.item(i).getFirstChild()
											.getNodeValue(),
									Integer.parseInt(maxlen.item(i)
											.getFirstChild().getNodeValue()),
									Integer.parseInt(serviceLevel.item(i)
											.getFirstChild().getNodeValue()),
									Boolean.parseBoolean(chatty.item(i)
											.getFirstChild().getNodeValue()),
									Boolean.parseBoolean(passFirstMessage
											.item(i).getFirstChild()
											.getNodeValue()),
									Integer.parseInt(chatLimit.item(i)
											.getFirstChild().getNodeValue()),
									Integer.parseInt(sessionTimeout.item(i)
											.getFirstChild().getNodeValue()),
									prefixEndSession.item(i).getFirstChild()
											.getNodeValue(),
									prefixTransferSession.item(i)
											.getFirstChild().getNodeValue(),
									notificationWait.item(i).getFirstChild()
											.getNodeValue(),
									Integer.valueOf(notificationWaitFrequency
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationWaitEnabled.item(i)
											.getFirstChild().getNodeValue(),
									notificationPosition.item(i)
											.getFirstChild().getNodeValue(),
									Boolean.parseBoolean(notificationPositionEnabled
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationReportHtime.item(i)
											.getFirstChild().getNodeValue(),
									Boolean.parseBoolean(notificationReportHtimeEnabled
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationSendError.item(i)
											.getFirstChild().getNodeValue(),
									notificationConnectedTo.item(i)
											.getFirstChild().getNodeValue(),
									notificationConnected.item(i)
											.getFirstChild().getNodeValue(),
									Boolean.parseBoolean(notificationConnectedToEnabled
											.item(i).getFirstChild()
											.getNodeValue()),
									notificationAgentDisconnect.item(i)
											.getFirstChild().getNodeValue(),
									notificationClientDisconnect.item(i)
											.getFirstChild().getNodeValue(),
									notificationTransferError.item(i)
											.getFirstChild().getNodeValue(),
									notificationTransferSuccess.item(i)
											.getFirstChild().getNodeValue(),
									notificationTransferClientTransfer
											.item(i).getFirstChild()
											.getNodeValue(),
									notificationTransferFor.item(i)
											.getFirstChild().getNodeValue(),
									notificationFullQueue.item(i)
											.getFirstChild().getNodeValue(),
									notificationTimeout.item(i)
											.getFirstChild().getNodeValue(),
									notificationQueueDeleted.item(i)
											.getFirstChild().getNodeValue());
						}
						/** Al renombrar, la cola deja su nombre anterior */
						ipcQueues.remove(queueName);
						// On a rename from "soporte" to "ayuda", the entry is removed under
						// "soporte" and stored under "ayuda". Without a rename, the remove and put
						// reuse the same key.
						ipcQueues.put(name.item(i).getFirstChild()
								.getNodeValue(), iQueue);
						// Only queues that parsed successfully are recorded. A queue whose entry
						// failed is therefore treated as absent by the deletion step below.
						newQueues.add(name.item(i).getFirstChild()
								.getNodeValue());
					} catch (Exception e) {
						log.warn("error adding the queue "
								+ name.item(i).getFirstChild().getNodeValue(),
								e);
					}
				}
				// Deletion happens only on a full reload. For example, a map holding a, b and c
				// with a document listing a and c deletes b. The copy of keySet avoids changing
				// the map while iterating over its key view.
				if (queue == null) {
					Set<String> toDelete = new HashSet<String>(
							ipcQueues.keySet());
					toDelete.removeAll(newQueues);
					for (String delQueue : toDelete) {
						// The call runs while the lock on ipcQueues is held. The synchronized map
						// locks on itself, and Java monitors are reentrant, so delQueue's remove
						// does not block.
						delQueue(delQueue);
					}
				}
			}
		} catch (Exception e) {
			log.error("error al recargar las colas", e);
		}
	}

	/**
	 * Del queue.
	 * 
	 * @param queue
	 *            the queue
	 */
	public void delQueue(String queue) {
		log.debug("removing the queue " + queue);
		// remove returns null for an unknown name, so deleting a queue that is not loaded throws
		// NullPointerException.
		ipcQueues.remove(queue).kill(true);
	}

	/**
	 * Save conversation to db.
	 * 
	 * @param client
	 *            the client
	 * @param agent
	 *            the agent
	 * @return the conversation id, or -1 on error
	 */
	public long saveConversationToDB(IDHandler client, IDHandler agent) {
		// Archives the message lists of one client-agent pairing into Openfire's conversation
		// tables and returns the conversation id, or -1 after a rollback. currentID records who
		// already has a conversation id: 0 means neither (a new conversation with two inserted
		// participants), 1 means the client (its row is updated, the agent's inserted), and 2
		// means the agent (the reverse).
		Connection c = null;
		PreparedStatement sta = null;
		long startDate = 0;
		long lastActivity = 0;

		String INSERT_CONVERSATION = "INSERT INTO ofConversation(conversationID, room, isExternal, startDate, lastActivity, messageCount) VALUES (?,?,?,?,?,?)";
		String UPDATE_CONVERSATION = "UPDATE ofConversation set lastActivity = ?, messageCount = messageCount + ? WHERE conversationID = ?";
		String INSERT_PARTICIPANT = "INSERT INTO ofConParticipant(conversationID, joinedDate, leftDate, bareJID, jidResource, queue, waitTime) VALUES (?,?,?,?,?,?,?)";
		String UPDATE_PARTICIPANT = "UPDATE ofConParticipant SET leftDate = ? WHERE conversationID = ? AND bareJID = ? AND jidResource = ?";
		String INSERT_MESSAGE = "INSERT INTO ofMessageArchive(conversationID, fromJID, fromJIDResource, toJID, toJIDResource, sentDate, body) VALUES (?,?,?,?,?,?,?)";

		List<MessageData> clientMsg = client.getMessages();
		List<MessageData> agentMsg = agent.getMessages();
		/** Sin cola en una charla con un agente (AGENT:) */
		String queue = agent.getQueue() != null ? agent.getQueue().getName() : null;

		long conversationID;
		int currentID;

		// The client's id is checked first. It is set after a transfer in processMessage, so the
		// segment with the new agent continues the same conversation.
		if (client.getConversationID() >= 0) {
			/** Already on conversation */
			conversationID = client.getConversationID();
			currentID = 1;
		} else if (agent.getConversationID() >= 0) {
			/** Already on conversation */
			conversationID = agent.getConversationID();
			currentID = 2;
		} else {
			/** Calculate conversation ID */
			conversationID = SequenceManager.nextID(50);
			currentID = 0;
		}

		log.debug("guardo en base de datos conversacion entre " + client
				+ " y " + agent + " con ID " + conversationID
				+ "(currentID = " + currentID + ")");

		/** Calculate conversation times */
		if (!clientMsg.isEmpty()) {
			startDate = clientMsg.get(0).getTime();
			lastActivity = clientMsg.get(clientMsg.size() - 1).getTime();
		}
		if (!agentMsg.isEmpty()) {
			if (startDate == 0 || agentMsg.get(0).getTime() < startDate) {
				startDate = agentMsg.get(0).getTime();
			}
			if (agentMsg.get(agentMsg.size() - 1).getTime() > lastActivity) {
				lastActivity = agentMsg.get(agentMsg.size() - 1).getTime();
			}
		}

		try {
			c = DbConnectionManager.getConnection();
			// Autocommit is off so that the conversation, participant and message rows commit
			// together. Any exception rolls all of them back and turns the result into -1.
			c.setAutoCommit(false);
			if (currentID == 0) {
				/** Insert conversation */
				sta = c.prepareStatement(INSERT_CONVERSATION);
				sta.setLong(1, conversationID);
				sta.setString(2, null);
				sta.setInt(3, 0);
				sta.setLong(4, startDate);
				sta.setLong(5, lastActivity);
				// A new conversation stores the total message count. An existing one gets the
				// count added to its current value, so each segment accumulates.
				sta.setInt(6, clientMsg.size() + agentMsg.size());
				sta.executeUpdate();
			} else {
				/** Update de conversation */
				sta = c.prepareStatement(UPDATE_CONVERSATION);
				sta.setLong(1, lastActivity);
				sta.setInt(2, clientMsg.size() + agentMsg.size());
				sta.setLong(3, conversationID);
				sta.executeUpdate();
			}
			sta.close();
			if (currentID != 0 && currentID != 2) {
				/** Update client participant */
				sta = c.prepareStatement(UPDATE_PARTICIPANT);
				// The client's left date is taken from the agent's last message time, or from
				// lastActivity when the agent sent nothing. The inserted client row uses the
				// agent's first and last message times the same way.
				sta.setLong(1,
						agentMsg.isEmpty() ? lastActivity : agentMsg.get(
								agentMsg.size() - 1).getTime());
				sta.setLong(2, conversationID);
				sta.setString(3, client.getJID().toBareJID());
				// A null resource is stored and matched as an empty string, so this WHERE clause
				// finds the row that the insert wrote with "".
				sta.setString(4, client.getJID().getResource() != null ? client
						.getJID().getResource() : "");
				sta.executeUpdate();
			} else {
				/** Insert client participant */
				sta = c.prepareStatement(INSERT_PARTICIPANT);
				sta.setLong(1, conversationID);
				sta.setLong(2, agentMsg.isEmpty() ? startDate : agentMsg.get(0)
						.getTime());
				sta.setLong(
						3,
						agentMsg.isEmpty() ? lastActivity : agentMsg.get(
								agentMsg.size() - 1).getTime());
				sta.setString(4, client.getJID().toBareJID());
				sta.setString(
						5,
						client.getJID().getResource() != null ? client.getJID()
								.getResource() : "");
				sta.setString(6, queue);
				// Only the client row carries a wait time, cast to int. The agent row stores SQL
				// NULL there.
				sta.setInt(7, (int) client.getWaitTime());
				sta.executeUpdate();
			}
			if (currentID != 0 && currentID != 1) {
				/** Update agent participant */
				sta = c.prepareStatement(UPDATE_PARTICIPANT);
				sta.setLong(
						1,
						clientMsg.isEmpty() ? lastActivity : clientMsg.get(
								clientMsg.size() - 1).getTime());
				sta.setLong(2, conversationID);
				sta.setString(3, agent.getJID().toBareJID());
				sta.setString(4, agent.getJID().getResource() != null ? agent
						.getJID().getResource() : "");
				sta.executeUpdate();
			} else {
				/** Insert agent participant */
				sta = c.prepareStatement(INSERT_PARTICIPANT);
				sta.setLong(1, conversationID);
				sta.setLong(2, clientMsg.isEmpty() ? startDate : clientMsg.get(
						0).getTime());
				sta.setLong(
						3,
						clientMsg.isEmpty() ? lastActivity : clientMsg.get(
								clientMsg.size() - 1).getTime());
				sta.setString(4, agent.getJID().toBareJID());
				sta.setString(
						5,
						agent.getJID().getResource() != null ? agent.getJID()
								.getResource() : "");
				sta.setString(6, queue);
				sta.setObject(7, null);
				sta.executeUpdate();
			}

			/** Insert messages client-to-agent */
			int count = 0;
			// One prepared statement serves both loops. Rows from clientMsg record the agent as
			// fromJID and the client as toJID, and rows from agentMsg record the reverse.
			sta = c.prepareStatement(INSERT_MESSAGE);
			for (MessageData msg : clientMsg) {
				/** Insert conversation message */
				sta.setLong(1, conversationID);
				sta.setString(2, agent.getJID().toBareJID());
				sta.setString(3, agent.getJID().getResource() != null ? agent
						.getJID().getResource() : "");
				sta.setString(4, client.getJID().toBareJID());
				sta.setString(
						5,
						client.getJID().getResource() != null ? client.getJID()
								.getResource() : "");
				sta.setLong(6, msg.getTime());
				DbConnectionManager.setLargeTextField(sta, 7, msg.getMessage());

				// Without batch support each row is executed immediately, and the flushes below
				// are skipped.
				if (DbConnectionManager.isBatchUpdatesSupported()) {
					sta.addBatch();
				} else {
					sta.execute();
				}
				// count starts at 0 and carries on across both loops, so a flush happens after the
				// 1st, 501st, 1001st row and so on. With 3 client and 2 agent messages, row 1 is
				// flushed here, and the remaining four are flushed after the loops.
				if (count % 500 == 0
						&& DbConnectionManager.isBatchUpdatesSupported()) {
					sta.executeBatch();
				}
				count++;
			}

			/** Insert messages agent-to-client */
			for (MessageData msg : agentMsg) {
				/** Insert conversation message */
				sta.setLong(1, conversationID);
				sta.setString(2, client.getJID().toBareJID());
				sta.setString(
						3,
						client.getJID().getResource() != null ? client.getJID()
								.getResource() : "");
				sta.setString(4, agent.getJID().toBareJID());
				sta.setString(5, agent.getJID().getResource() != null ? agent
						.getJID().getResource() : "");
				sta.setLong(6, msg.getTime());
				DbConnectionManager.setLargeTextField(sta, 7, msg.getMessage());

				if (DbConnectionManager.isBatchUpdatesSupported()) {
					sta.addBatch();
				} else {
					sta.execute();
				}
				if (count % 500 == 0
						&& DbConnectionManager.isBatchUpdatesSupported()) {
					sta.executeBatch();
				}
				count++;
			}
			if (DbConnectionManager.isBatchUpdatesSupported()) {
				sta.executeBatch();
			}
			c.commit();
		} catch (Exception e) {
			log.error("error al insertar log de la conversación", e);
			try {
				// c is null if no connection was obtained, and the empty catch absorbs that case
				// as well.
				c.rollback();
			} catch (Exception ee) {
			}
			conversationID = -1;
		} finally {
			try {
				// Autocommit is restored before the connection goes back to Openfire's pool, so
				// later users of the pooled connection get the default mode.
				c.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
		}
		return conversationID;
	}

	/**
	 * Force dispatch.
	 * 
	 * @param agent
	 *            the agent
	 */
	public void forceDispatch(JID agent) {

		/** Creo el mensaje a enviar */
		Document doc = XMLHelper.newDocument();
		// Only the node of the agent is sent, not its domain or resource. A null agent sends the
		// action with no agent element. The reply is not checked.
		Element action = XMLHelper.newElement(doc, "action", "type",
				"jabber force dispatch");
		if (agent != null) {
			XMLHelper.addElement(doc, action, "agent", agent.getNode());
		}
		doc.appendChild(action);

		/** Envio el mensaje al replicador */
		try {
			net.send(doc);
		} catch (Exception e) {
			log.warn("Error forzando el despacho", e);
		}
	}

	/**
	 * Enqueue client.
	 * 
	 * @param queueName
	 *            the queue name
	 * @param errorMessage
	 *            the error message
	 * @param position
	 *            the position
	 * @param id
	 *            the id
	 */
	public void enqueueClient(String queueName, String errorMessage,
			int position, IDHandler id) {

		/** Creo el mensaje a enviar */
		Document ret = null;
		// The queue name, position and full client JID go to the replicator. Any failure,
		// including a reply that is not "ok", sends errorMessage to the client from the handler's
		// port, so the client is not left waiting in silence.
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper
				.newElement(doc, "action", "type", "jabber enqueue");
		XMLHelper.addElement(doc, action, "queue", queueName);
		XMLHelper.addElement(doc, action, "position", Integer.toString(position));
		XMLHelper.addElement(doc, action, "client", id.getJID().toString());
		doc.appendChild(action);

		/** Envio el mensaje al replicador */
		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error encolando el mensaje en el jastserv");
			}
		} catch (Exception e) {
			log.warn("Error encolando el cliente " + id, e);
			relayMessage(errorMessage, id.getPort(), id.getJID());
		}
	}

	/**
	 * Dequeue.
	 * 
	 * @param queue
	 *            the queue
	 * @param id
	 *            the id
	 */
	public void dequeue(JalririaQueue queue, JID id) {

		/** Creo el mensaje a enviar */
		Document ret = null;
		// Failures are only logged. The local queue state has already been changed by the caller.
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper
				.newElement(doc, "action", "type", "jabber dequeue");
		XMLHelper.addElement(doc, action, "queue", queue.getName());
		XMLHelper.addElement(doc, action, "client", id.toString());
		doc.appendChild(action);

		/** Envio el mensaje al replicador */
		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error desencolando el cliente " + id
						+ " en la cola " + queue);
			}
		} catch (Exception e) {
			log.warn("Error desencolando el cliente " + id, e);
		}
	}

	/**
	 * Free member.
	 * 
	 * @param queue
	 *            the queue
	 * @param id
	 *            the id
	 * @param client
	 *            the client
	 */
	private void freeMember(JalririaQueue queue, JID id, JID client) {

		/** Creo el mensaje a enviar */
		Document ret = null;
		// The member is sent as a bare node and the client as a full JID, matching how the
		// replicator is told about agents elsewhere in this class.
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper.newElement(doc, "action", "type",
				"jabber free member");
		XMLHelper.addElement(doc, action, "queue", queue.getName());
		XMLHelper.addElement(doc, action, "member", id.getNode());
		XMLHelper.addElement(doc, action, "client", client.toString());
		doc.appendChild(action);

		/** Envio el mensaje al replicador */
		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error liberando al miembro " + id
						+ " en la cola " + queue);
			}
		} catch (Exception e) {
			log.warn("Error liberando al miembro " + id, e);
		}
	}

	/**
	 * Link.
	 * 
	 * @param queue
	 *            the queue
	 * @param destination
	 *            the destination agent
	 * @param client
	 *            the client
	 */
	private void link(JalririaQueue queue, JID destination, JID client) {

		/** Creo el mensaje a enviar */
		Document ret = null;
		// Tells the replicator that the agent, given by node, is now linked to the client within
		// the queue. This follows a transfer in processMessage.
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper.newElement(doc, "action", "type",
				"jabber link");
		XMLHelper.addElement(doc, action, "queue", queue.getName());
		XMLHelper.addElement(doc, action, "agent", destination.getNode());
		XMLHelper.addElement(doc, action, "linkedTo", client.toString());
		doc.appendChild(action);

		/** Envio el mensaje al replicador */
		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error linkeando " + destination
						+ " en la cola " + queue);
			}
		} catch (Exception e) {
			log.warn("Error linkeando al miembro " + destination, e);
		}
	}

	/**
	 * Send.
	 * 
	 * @param packet
	 *            the packet
	 */
	private void send(Packet packet) {
		// A packet goes to at most one external connection, the first whose isClientOrigin accepts
		// the recipient. Only the Message body is passed on, and a send failure is logged without
		// falling back to the Openfire router.
		log.debug("send " + packet.toXML());

		boolean isExternal = false;
		/** First check external connections */
		synchronized (extConnections) {
			for (ExternalConnection ext : extConnections) {
				if (ext.isClientOrigin(packet.getTo())) {
					isExternal = true;
					try {
						ext.sendMessage(packet.getTo().toBareJID(),
								((Message) packet).getBody());
					} catch (Exception e) {
						log.info("Unable to send message", e);
					}
					break;
				}
			}
		}

		if (!isExternal) {
			// Packets for recipients that no external connection claims are routed normally by
			// Openfire.
			packetRouter.route(packet);
		}
	}

	/**
	 * Load queues.
	 */
	private void loadQueues() {
		// The queue element is added with no value, and the reply is then applied with both names
		// null. This is a full load, so any known queue missing from the reply is deleted.
		Document ret = null;
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper.newElement(doc, "action", "type",
				"jabber load queue");
		XMLHelper.addElement(doc, action, "queue", null);
		doc.appendChild(action);

		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error cargando las colas en el jastserv");
			}
			loadQueue(ret, null, null);
		} catch (Exception e) {
			log.warn("Error al cargar las colas", e);
		}
	}

	/**
	 * Load ivr.
	 * 
	 * @param classLoader
	 *            the class loader
	 * @param entryPointToReload
	 *            the entry point to reload
	 */
	private void loadIVR(URLClassLoader classLoader, String entryPointToReload) {
		// Rows are read ordered by entry point, context and step. Each valid row adds one
		// pattern-to-action pair to its entry point's factory. A null entryPointToReload reads all
		// rows, otherwise only that entry point's rows.
		Connection c = null;
		PreparedStatement sta = null;
		ResultSet rs = null;
		boolean reloadExternal = false;

		String query = "SELECT * FROM pluginGroupManagerIVR";
		if (entryPointToReload != null) {
			query += " WHERE entryPoint = ?";
		}
		query += " ORDER BY entryPoint, context, step";

		try {
			c = DbConnectionManager.getConnection();
			sta = c.prepareStatement(query);
			if (entryPointToReload != null) {
				sta.setString(1, entryPointToReload);
			}
			rs = sta.executeQuery();

			int rowCount = 0;
			while (rs.next()) {
				rowCount++;
				// The command text from the row is turned into a Command, which can use
				// classLoader to load classes from the plugin folder. Rows whose command cannot be
				// built are logged and skipped.
				Command command = Command.createCommand(this,
						rs.getString("command"), classLoader);
				if (command != null) {
					try {
						Pattern pattern = Pattern.compile(rs
								.getString("pattern"));
						String entryPoint = rs.getString("entryPoint");
						String context = rs.getString("context");

						synchronized (ivr) {
							// For a single entry point, the old factory is dropped when the first
							// row is reached, so its contexts are rebuilt from scratch while other
							// entry points stay untouched.
							if (entryPointToReload != null && rs.isFirst()) {
								ivr.remove(entryPointToReload);
							}
							// Each factory holds a map from context name to a PatternMap of
							// pattern to action, and the action carries the command and the
							// context to move to next.
							if (!ivr.containsKey(entryPoint)) {
								ivr.put(entryPoint, new IVRHandlerFactory(
										entryPoint,
										new HashMap<String, PatternMap<Pattern, PatternAction>>(),
										this));
							}

							if (!ivr.get(entryPoint).getMap()
									.containsKey(context)) {
								ivr.get(entryPoint)
										.getMap()
										.put(context,
												new PatternMap<Pattern, PatternAction>());
							}
							ivr.get(entryPoint)
									.getMap()
									.get(context)
									.put(
											pattern,
											new PatternAction(
													command,
													rs.getString("nextContext")));
						}
					} catch (PatternSyntaxException pse) {
						log.info("Patrón inválido en ivr", pse);
					}
				} else {
					log.info("Comando inválido en ivr: "
							+ rs.getString("command"));
				}
			}
			// Zero rows for a named entry point mean it was deleted. Its factory is removed, its
			// known contacts receive unavailable presence, and external accounts mapped to it are
			// unlinked.
			if (entryPointToReload != null && rowCount == 0) {
				/** The entry point has been deleted */
				ivr.remove(entryPointToReload);
				/** Notifico la baja a los terminales. */
				synchronized (friends) {
					if (friends.get(entryPointToReload) != null) {
						for (String friend : friends.get(entryPointToReload)) {
							Presence presence = new Presence();
							// The presence comes from the entry point's own address, so contacts
							// see that particular entry point go offline.
							presence.setFrom(entryPointToReload + "@" + DOMAIN);
							presence.setTo(friend);
							presence.setType(Presence.Type.unavailable);
							send(presence);
						}
					}
					friends.remove(entryPointToReload);
				}
				/** Also delete the mapping to external entry points */
				PreparedStatement staExt = null;
				try {
					// The account row is kept but its entry point is blanked. If any row changed,
					// the external connections are rebuilt once the database resources are
					// released.
					String queryExt = "UPDATE pluginGroupManagerExternal SET entryPoint = '' WHERE entryPoint = ?";
					staExt = c.prepareStatement(queryExt);
					staExt.setString(1, entryPointToReload);
					reloadExternal = staExt.executeUpdate() > 0;
				} catch (SQLException e) {
					log.error("error al actualizar external", e);
				} finally {
					try {
						staExt.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (SQLException e) {
			log.error("error al cargar el ivr", e);
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				sta.close();
			} catch (Exception e) {
			}
			DbConnectionManager.closeConnection(c);
			// This runs after the connection is closed, and it still runs if loading failed after
			// the flag was set.
			if (reloadExternal) {
				applyExternal();
			}
		}
	}

	/**
	 * Load external.
	 */
	private void loadExternal() {
		Connection c = null;
		Statement sta = null;
		ResultSet rs = null;

		// The previous data is discarded before reading. On an SQL error the map keeps only the
		// rows read before the failure.
		ecData.clear();
		synchronized (ecData) {
			try {
				c = DbConnectionManager.getConnection();
				sta = c.createStatement();
				rs = sta.executeQuery("SELECT * FROM pluginGroupManagerExternal");
				while (rs.next()) {
					String account = rs.getString("account");
					EnumMap<Column, String> data = new EnumMap<Column, String>(
							Column.class);
					data.put(Column.ENTRY_POINT, rs.getString("entryPoint"));
					data.put(Column.PASSWORD, rs.getString("password"));
					data.put(Column.TYPE, rs.getString("type"));
					ecData.put(account, data);
				}
			} catch (SQLException e) {
				log.error("error al cargar los mapeos al MSN", e);
			} finally {
				try {
					rs.close();
				} catch (Exception e) {
				}
				try {
					sta.close();
				} catch (Exception e) {
				}
				DbConnectionManager.closeConnection(c);
			}
		}
	}

	/**
	 * Creates the tables.
	 */
	private void createTables() {
		// Each table is probed with a one-row SELECT, and any SQLException is taken to mean the
		// table is missing and is followed by its CREATE. If a CREATE fails, the outer catch logs
		// the error, and the remaining tables are not checked.
		Connection c = null;
		Statement sta = null;
		try {
			c = DbConnectionManager.getConnection();
			sta = c.createStatement();

			/** Tabla ivr */
			try {
				sta.executeQuery("SELECT * FROM pluginGroupManagerIVR LIMIT 1");
			} catch (SQLException e) {
				log.info("Creando tabla ivr");
				sta
						.executeUpdate("CREATE TABLE pluginGroupManagerIVR (entryPoint varchar(32) NOT NULL default '',context varchar(32) NOT NULL default '',step int(11) NOT NULL default '0',pattern varchar(32) NOT NULL default '',command text NOT NULL,nextContext varchar(32) NOT NULL default '',PRIMARY KEY (entryPoint,context,step)) ENGINE=InnoDB");
			}

			/** Tabla external */
			try {
				sta
						.executeQuery("SELECT * FROM pluginGroupManagerExternal LIMIT 1");
			} catch (SQLException e) {
				log.info("Creando tabla external");
				sta
						.executeUpdate("CREATE TABLE pluginGroupManagerExternal (entryPoint varchar(32) NOT NULL default '',account varchar(255) NOT NULL default '',password varchar(32) NOT NULL default '',type varchar(32) NOT NULL default '',PRIMARY KEY (account)) ENGINE=InnoDB");
			}

			/** Tabla log */
			try {
				sta.executeQuery("SELECT * FROM pluginGroupManagerLog LIMIT 1");
			} catch (SQLException e) {
				log.info("Creando tabla log");
				sta
						.executeUpdate("CREATE TABLE pluginGroupManagerLog (id bigint(20) NOT NULL,queue varchar(32) NOT NULL default '',username varchar(255) NOT NULL default '',date bigint(20) NOT NULL,waitTime INT NOT NULL,PRIMARY KEY (id)) ENGINE=InnoDB");
			}

			/** Tabla status */
			try {
				sta.executeQuery("SELECT * FROM pluginGroupManagerStatus LIMIT 1");
			} catch (SQLException e) {
				log.info("Creando tabla status");
				sta
						.executeUpdate("CREATE TABLE pluginGroupManagerStatus (username varchar(255) NOT NULL default '',sessions int(11) NOT NULL default 0,PRIMARY KEY (username)) ENGINE=InnoDB");
			}

			/** Actualizar tabla ofConParticipant */
			try {
				// The queue and waitTime columns are added to Openfire's participant table,
				// because saveConversationToDB inserts into them.
				sta.executeQuery("SELECT queue FROM ofConParticipant LIMIT 1");
			} catch (SQLException e) {
				log.info("Agregando columna queue a la tabla ofConParticipant");
				sta
						.executeUpdate("ALTER TABLE ofConParticipant ADD COLUMN queue VARCHAR(255) DEFAULT NULL");
			}
			try {
				sta.executeQuery("SELECT waitTime FROM ofConParticipant LIMIT 1");
			} catch (SQLException e) {
				log.info("Agregando columna waitTime a la tabla ofConParticipant");
				sta
						.executeUpdate("ALTER TABLE ofConParticipant ADD COLUMN waitTime INT DEFAULT NULL");
			}
		} catch (Exception e) {
			log.error("error al crear las tablas", e);
		} finally {
			try {
				sta.close();
			} catch (Exception e) {
			}
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Save login.
	 * 
	 * @param agent
	 *            the agent
	 * @param host
	 *            the host
	 */
	private void saveLogin(JID agent, String host) {
		// Sends the user's node and host, and stores the session id from the reply under the full
		// JID so that saveLogout can name that session. An empty sessionId element makes
		// parseInt("") throw, so no mapping is stored and the error is only logged at debug level.
		Document ret = null;
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper.newElement(doc, "action", "type",
				"jabber save login");
		XMLHelper.addElement(doc, action, "user", agent.getNode());
		XMLHelper.addElement(doc, action, "host", host);
		doc.appendChild(action);
		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error insertando login en el jastserv");
			}
			NodeList nl = ret.getElementsByTagName("sessionId");
			if (nl != null && nl.getLength() > 0) {
				int sessionId = Integer.parseInt(nl.item(0).getFirstChild() == null ? "": nl.item(0).getFirstChild().getNodeValue());
				loggedClients.put(agent, sessionId);
			}
		} catch (Exception e) {
			log.debug("error al insertar login de agente", e);
		}
	}

	/**
	 * Save logout.
	 * 
	 * @param agent
	 *            the agent
	 */
	private void saveLogout(JID agent) {
		// With a JID, only that user's session id is removed and sent. If none was stored, the
		// action carries no userid. With null, every stored id is sent without being removed, and
		// destroyPlugin clears the map afterwards.
		Document ret = null;
		Document doc = XMLHelper.newDocument();
		Element action = XMLHelper.newElement(doc, "action", "type",
				"jabber save logout");
		if (agent != null) {
			Integer sessionId = loggedClients.remove(agent);
			if (sessionId != null) {
				XMLHelper.addElement(doc, action, "userid", sessionId.toString());
			}
		} else {
			synchronized (loggedClients) {
				for (Integer sessionId : loggedClients.values()) {
					XMLHelper.addElement(doc, action, "userid", sessionId
							.toString());
				}
			}
		}
		doc.appendChild(action);
		try {
			ret = net.send(doc);
			if (!net.checkResult(ret, "result", "ok")) {
				throw new Exception("Error en el jastserv al insertar logout");
			}
		} catch (Exception e) {
			log.debug("error al insertar logout", e);
		}
	}

	/**
	 * Process message.
	 * 
	 * @param msg
	 *            the msg
	 */
	private synchronized void processMessage(Message msg) {
		// The method is synchronized, so messages are handled one at a time. The node of the
		// recipient names the entry point or port the sender wrote to.
		String port = msg.getTo().getNode();
		// A chat-state "gone" notification ends an active session, and it suppresses the "group
		// does not exist" reply when no route exists.
		PacketExtension gone = msg.getExtension("gone",
				"http://jabber.org/protocol/chatstates");
		try {
			IDHandler id = new IDHandler(msg.getFrom(), port, true);
			Handler route = routes.get(id);

			/** No hay ruta */
			if (route == null) {
				// Without a route or an IVR plan, the sender is told that the group does not
				// exist, unless the message was only a "gone" notification.
				if (ivr.get(port) == null) {
					/** No hay ruta ni ivr */
					if (gone == null) {
						relayMessage(getPropertyNotificationGroupNotExist()
								+ " " + port, msg.getTo(), msg.getFrom());
					}
				} else {
					/** Hay ivr */
					id = new IDHandler(msg.getFrom(), port, null, null, this);
					route = routes.get(id);
					if (route == null) {
						route = ivr.get(port).createHandler();
						routes.put(id, route);
					}
					log.debug(id + " processing route " + route);
					route.process(msg, id);
				}
			} else {
				/** Hay una ruta */
				id = (IDHandler) routes.get(route);
				JalririaQueue ipcQueue = id.getQueue();
				// A session ends on "gone" or when the body equals the queue's end-session prefix
				// exactly. Then the agent's port is unmapped, the conversation archived, both
				// route directions removed, the member freed in the replicator, a new dispatch
				// forced, and the client notified.
				if (gone != null
						|| ((ipcQueue != null) && ipcQueue.getPrefixEndSession()
								.equals(msg.getBody()))) {

					/** Gone notification o prefijo de cierre de sesion */
					log.debug("cerrando sesion entre: " + id + " y " + route);
					id.getAgentID().delMapping(port);
					saveConversationToDB((IDHandler) route, id);
					routes.remove(route);
					routes.remove(id);
					if (ipcQueue != null) {
						freeMember(ipcQueue, id.getJID(), ((IDHandler) route)
								.getJID());
					}

					log.debug("Forcing dispatch for end session with client");
					forceDispatch(id.getJID());

					cleanExternalSessions(((IDHandler) route).getJID());
					if (ipcQueue != null) {
						relayMessage(ipcQueue.getNotificationAgentDisconnect(),
								((IDHandler) route).getPort(), ((IDHandler) route)
										.getJID());
					}
				} else if ((ipcQueue != null) && msg.getBody() != null
						&& msg.getBody().startsWith(
								ipcQueue.getPrefixTransferSession())) {

					/** Transfer */
					String newAgent = msg.getBody().substring(
							ipcQueue.getPrefixTransferSession().length())
							.trim();
					JID destination = new JID(newAgent, SERVER, null);

					boolean ok = false;
					log.debug("Transfiero mensajes a " + destination);
					// A factory for the target agent is created and cached the first time that
					// agent is named.
					IDHandlerFactory newAgentID = agents.get(newAgent);
					if (newAgentID == null) {
						newAgentID = new IDHandlerFactory(destination, this);
						agents.put(newAgent, newAgentID);
					}
					/**
					 * Verificar si disponible y si puede
					 */
					try {
						// The target must be online (a null presence counts as unavailable), have
						// no show value or show chat, and hold fewer mappings than the queue's
						// chat limit. With a limit of 3 and 3 current mappings, the transfer is
						// refused.
						Presence presence = presenceManager
								.getPresence(userManager.getUser(newAgent));
						if (presence != null
								&& (presence.getShow() == null || presence
										.getShow() == Presence.Show.chat)
								&& newAgentID.getMappings() < ipcQueue
										.getChatLimit()) {
							ok = true;
						}
					} catch (UserNotFoundException e) {
						log.info("Usuario " + newAgent
								+ " no existe o está ocupado", e);
					}

					if (!ok) {
						/** Error */
						relayMessage(ipcQueue.getNotificationTransferError()
								+ " " + destination, msg.getTo(), msg
								.getFrom());
					} else {
						/** Transferencia OK */
						/** Grabo conversacion a base de datos */
						long conversationID = saveConversationToDB(
								(IDHandler) route, id);
						((IDHandler) route).setConversationID(conversationID);
						((IDHandler) route).clearMessages();

						// The new handler is built for the queue, the client's node and the chat
						// limit as text. A null result means no session could be opened, and the
						// agent is told the target is unavailable.
						IDHandler handler = (IDHandler) newAgentID
								.createHandler(ipcQueue.getName(),
										((IDHandler) route).getJID().getNode(),
										Integer.toString(ipcQueue
												.getChatLimit()));
						if (handler != null) {
							/** agrego la ruta entre cliente y agente nuevo */
							log.debug("agrego ruta entre " + route + " y "
									+ handler);
							// Both directions are mapped. The client key now points to the new
							// handler, which replaces its earlier link to the old agent.
							routes.put((IDHandler) route, handler);
							routes.put(handler, route);

							relayMessage(ipcQueue
									.getNotificationTransferSuccess()
									+ " "
									+ destination, msg.getTo(), msg.getFrom());
							// The new agent receives, from its handler's port, a note naming the
							// client's bare JID and the transferring agent.
							relayMessage(ipcQueue
									.getNotificationTransferClientTransfer()
									+ " "
									+ ((IDHandler) route).getJID().toBareJID()
									+ " "
									+ ipcQueue.getNotificationTransferFor()
									+ " " + msg.getFrom().toBareJID(),
									handler.getPort(), destination);

							/** Cierro sesion entre cliente y agente actual */
							log.debug("elimino ruta a " + id);
							// Only the old agent's key is removed, because the client key was
							// already overwritten above. The old agent's port is then unmapped and
							// the old agent freed and dispatched again.
							routes.remove(id);
							id.getAgentID().delMapping(port);

							freeMember(ipcQueue, id.getJID(),
									((IDHandler) route).getJID());

							log.debug("Forcing dispatch for transfer session");
							forceDispatch(id.getJID());

							/** Link */
							link(ipcQueue, destination, ((IDHandler) route)
									.getJID());
						} else {
							relayMessage(
									getPropertyNotificationAgentNotAvailable(),
									msg.getTo(), msg.getFrom());
						}
					}
				} else {
					/** Reenvio el mensaje */
					log.debug(id + " processing route " + route);
					// Ordinary traffic: the peer handler processes the message together with the
					// sender's stored id.
					route.process(msg, id);
				}
			}
		} catch (Exception e) {
			// Any exception drops the message after logging, so an error while handling one
			// message does not affect the next.
			log.error("error al procesar mensaje", e);
		}
	}

	/**
	 * Process presence.
	 * 
	 * @param pres
	 *            the pres
	 */
	private void processPresence(Presence pres) {
		// Only presences that carry a type and are addressed to an entry point with an IVR plan
		// are handled. Plain available presence, which has a null type, is ignored.
		String entryPoint = pres.getTo().getNode();
		if (ivr.get(entryPoint) != null && pres.getType() != null) {
			if (pres.getType().equals(Presence.Type.probe)) {
				/** Montar prioridad */
				Presence presence = new Presence();
				presence.setTo(pres.getFrom());
				// A probe is answered with presence from the entry point's MY_NAME resource,
				// carrying the default priority.
				presence.setFrom(pres.getTo().toBareJID() + "/" + MY_NAME);
				org.dom4j.Element child = presence.addChildElement("priority",
						"");
				child.addText(DEFAULT_PRIORITY);
				send(presence);
			} else if (pres.getType().equals(Presence.Type.subscribe)) {
				/** Si me suscribo, respondo afirmativamente */
				Presence presence = new Presence();
				presence.setTo(pres.getFrom());
				presence.setFrom(pres.getTo());
				presence.setType(Presence.Type.subscribed);
				send(presence);
				// The same Presence object is reused. After confirming the subscription, it is
				// switched to subscribe and sent again, so the entry point also subscribes back.
				presence.setType(Presence.Type.subscribe);
				send(presence);
			}
			/** Agregar a los contactos externos */
			synchronized (friends) {
				// Every handled presence, of any type, adds the sender's bare JID to the entry
				// point's contacts. This set is what loadIVR notifies when the entry point is
				// deleted.
				Set<String> contacts;
				if (friends.get(entryPoint) != null) {
					contacts = friends.get(entryPoint);
				} else {
					contacts = new HashSet<String>();
				}
				contacts.add(pres.getFrom().toBareJID());
				friends.put(entryPoint, contacts);
			}
		} else {
			log.info("ignorando mensaje de presencia para " + pres.getTo()
					+ ": " + pres);
		}
	}

	/**
	 * Process iq.
	 * 
	 * @param iq
	 *            the iq
	 */
	private void processIQ(IQ iq) {
		try {
			// IQs whose bare recipient does not end with DOMAIN, or that carry no child element,
			// are dropped without a reply.
			if (!iq.getTo().asBareJID().toString().endsWith(DOMAIN)
					|| iq.getChildElement() == null) {
				log.info("ignorando mensaje de iq para " + iq.getTo() + ": "
						+ iq);
				return;
			}
			org.dom4j.Element child = iq.getChildElement();
			// The disco#info reply copies the request's query, keeping any node attribute, and
			// adds a bot identity and the file-transfer features. The version feature is added
			// only when no node was asked for.
			if (child.getNamespaceURI().equals(
					"http://jabber.org/protocol/disco#info")) {

				String node = child.attributeValue("node");
				IQ reply = IQ.createResultIQ(iq);
				reply
						.setChildElement(iq.getChildElement().createCopy());
				org.dom4j.Element queryElement = reply.getChildElement();
				org.dom4j.Element identity = queryElement.addElement("identity");
				identity.addAttribute("category", "client");
				identity.addAttribute("type", "bot");
				identity.addAttribute("name", MY_NAME);

				/** Agregamos las capabilities. */
				org.dom4j.Element feature = queryElement.addElement("feature");
				feature.addAttribute("var",
						"http://jabber.org/protocol/disco#info");
				feature = queryElement.addElement("feature");
				feature.addAttribute("var",
						"http://jabber.org/protocol/si");
				feature = queryElement.addElement("feature");
				feature.addAttribute("var",
						"http://jabber.org/protocol/si/profile/file-transfer");
				feature = queryElement.addElement("feature");
				feature.addAttribute("var",
						"http://jabber.org/protocol/bytestreams");
				feature = queryElement.addElement("feature");
				feature.addAttribute("var",
						"http://jabber.org/protocol/ibb");

				/** Determine features */
				if (node == null) {
					/** Feature jabber:iq:version */
					feature = queryElement.addElement("feature");
					feature.addAttribute("var", "jabber:iq:version");
				}

				/** Send reply */
				send(reply);
			} else if (child.getNamespaceURI().equals(
					"http://jabber.org/protocol/si")) {
				// For an incoming file offer, the file name is stored under the si id so the later
				// stream can be named. The reply chooses SOCKS5 bytestreams over IBB, and leaves
				// the value empty if neither was offered.
				if (iq.getType() == Type.set) {
					/** Almaceno el nombre del archivo */
					Iterator<org.dom4j.Element> it = child
							.elementIterator("file");
					if (it.hasNext()) {
						org.dom4j.Element file = it.next();
						fileTransferNames.put(child.attributeValue("id"), file
								.attributeValue("name"));
					}
					/** Respondo con las opciones */
					List<String> transferOptions = new ArrayList<String>();
					// The "//" XPath searches the whole IQ document, not just this child, for
					// elements named value.
					List<org.dom4j.Element> options = child
							.selectNodes("//*[name()='value']");
					for (org.dom4j.Element option : options) {
						transferOptions.add(option.getText());
					}

					IQ reply = IQ.createResultIQ(iq);
					org.dom4j.Element si = reply.setChildElement("si",
							"http://jabber.org/protocol/si");
					org.dom4j.Element feature = si.addElement("feature",
							"http://jabber.org/protocol/feature-neg");
					org.dom4j.Element x = feature.addElement("x", "jabber:x:data");
					x.addAttribute("type", "submit");
					org.dom4j.Element field = x.addElement("field");
					field.addAttribute("var", "stream-method");
					org.dom4j.Element value = field.addElement("value");
					if (transferOptions
							.contains("http://jabber.org/protocol/bytestreams")) {
						value.setText("http://jabber.org/protocol/bytestreams");
					} else if (transferOptions
							.contains("http://jabber.org/protocol/ibb")) {
						value.setText("http://jabber.org/protocol/ibb");
					}
					send(reply);
				} else {
					// This is the peer's answer to an offer made by sendFile. The first value is
					// the chosen method, and the IQ id leads back, through fileTransferIds, to the
					// transfer's sid.
					List<org.dom4j.Element> options = child
							.selectNodes("//*[name()='value']");
					if (options.get(0).getText().equals(
							"http://jabber.org/protocol/ibb")) {
						/** In band byte stream aceptado */
						/** Envio IQ para init IBB */
						String sid = fileTransferIds.remove(iq.getID());
						IQ reply = new IQ(Type.set);
						reply.setFrom(iq.getTo());
						reply.setTo(iq.getFrom());
						org.dom4j.Element open = reply.setChildElement("open",
								"http://jabber.org/protocol/ibb");
						open.addAttribute("stanza", "iq");
						open.addAttribute("sid", sid);
						open.addAttribute("block-size", Integer
								.toString(IBB_BLOCK_SIZE));
						send(reply);
						/** Envio archivo */
						File file = fileTransferFiles.remove(sid);
						// The file is sent in IBB blocks. For example, a 10000-byte file gives
						// blocks of 4096, 4096 and 1808 bytes with seq 0, 1 and 2, followed by a
						// close.
						long length = file.length();
						int pos = 0;
						int seq = 0;
						InputStream input = new FileInputStream(file);
						byte[] buffer = new byte[IBB_BLOCK_SIZE];
						try {
							while (pos < length) {
								int read = input.read(buffer);
								pos += read;
								reply = new IQ(Type.set);
								reply.setFrom(iq.getTo());
								reply.setTo(iq.getFrom());
								org.dom4j.Element data = reply.setChildElement(
										"data", "http://jabber.org/protocol/ibb");
								data.addAttribute("seq", Integer.toString(seq++));
								data.addAttribute("sid", sid);
								// Only the bytes actually read are encoded, so a short last block
								// does not send leftover buffer content.
								data.setText(Base64.encodeBytes(buffer, 0, read));
								send(reply);
							}
						} finally {
							input.close();
							/** El archivo temporal ya no se usa */
							file.delete();
						}
						reply = new IQ(Type.set);
						reply.setFrom(iq.getTo());
						reply.setTo(iq.getFrom());
						org.dom4j.Element close = reply.setChildElement("close",
								"http://jabber.org/protocol/ibb");
						close.addAttribute("sid", sid);
						send(reply);
					} else if (options.get(0).getText().equals(
							"http://jabber.org/protocol/bytestreams")) {
					}
				}
			} else if (child.getNamespaceURI().equals(
					"http://jabber.org/protocol/bytestreams")) {
				/** Desde acá es el inicio del flujo vía SOCKS5 */
				Iterator<org.dom4j.Element> it = child
						.elementIterator("streamhost");
				// The offered stream hosts are tried in order until one completes the SOCKS5
				// handshake. A host that fails has its socket closed and the next one is tried.
				boolean found = false;
				String jid = null;
				String sid = child.attributeValue("sid");
				Socket socket = null;
				InputStream in = null;
				while (it.hasNext() && !found) {
					org.dom4j.Element host = it.next();
					jid = host.attributeValue("jid");
					String address = host.attributeValue("host");
					String port = host.attributeValue("port");
					try {
						socket = new Socket(address, Integer.parseInt(port));
						in = socket.getInputStream();
						socksLogin(in, socket.getOutputStream(), sid, iq
								.getFrom().toString(),
								iq.getTo().toString());
						found = true;
						log.debug("Conectado a " + address + ":" + port);
					} catch (Exception e) {
						log.debug("Error connecting for file transfer", e);
						/** Cierro la conexion con el host que fallo */
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e2) {
							}
						}
					}
				}
				// After connecting, the IQ is answered with the host used, the whole stream is
				// read into a temporary file, and the file is then offered onward.
				// File.createTempFile needs a prefix of at least three characters, so a shorter
				// stored file name throws and the outer catch logs it.
				if (found) {
					/** Respondo al IQ como conectado */
					IQ reply = IQ.createResultIQ(iq);
					org.dom4j.Element query = reply.setChildElement("query",
							"http://jabber.org/protocol/bytestreams");
					org.dom4j.Element streamhost = query
							.addElement("streamhost-used");
					streamhost.addAttribute("jid", jid);
					send(reply);

					/** Leo todo el socket (y guardo el archivo) */
					byte[] buffer = new byte[IBB_BLOCK_SIZE];
					String fileName = fileTransferNames.get(sid);
					File file = File.createTempFile(fileName, ".tmp");
					log.debug("creo archivo " + file);
					OutputStream fout = new FileOutputStream(file);
					fileTransferFiles.put(sid, file);
					int read;
					try {
						// Reading stops only when the sender closes the stream, so this call
						// blocks for the whole transfer.
						while ((read = in.read(buffer)) != -1) {
							fout.write(buffer, 0, read);
						}
					} finally {
						fout.close();
						socket.close();
					}

					sendFile(sid, iq.getFrom(), iq.getTo());
				}
			} else if (child.getNamespaceURI().equals(
					"http://jabber.org/protocol/ibb")) {
				// IBB open creates the temporary file and keeps its stream under the sid. Each
				// data element is decoded and appended, and close finishes the file, offers it
				// onward and acknowledges. Data for an unknown sid is acknowledged but discarded.
				if (child.getName().equals("open")) {
					String sid = child.attributeValue("sid");
					String filename = fileTransferNames.get(sid);
					File file = File.createTempFile(filename, ".tmp");
					log.debug("creo archivo " + file);
					fileTransferOutputStreams.put(sid, new FileOutputStream(
							file));
					fileTransferFiles.put(sid, file);
					IQ reply = IQ.createResultIQ(iq);
					send(reply);
				} else if (child.getName().equals("data")) {
					OutputStream fout = fileTransferOutputStreams.get(child
							.attributeValue("sid"));
					if (fout != null) {
						fout.write(Base64.decode(child.getText()));
					}
					IQ reply = IQ.createResultIQ(iq);
					send(reply);
				} else if (child.getName().equals("close")) {
					String sid = child.attributeValue("sid");
					OutputStream fout = fileTransferOutputStreams.remove(sid);
					if (fout != null) {
						fout.close();
						sendFile(sid, iq.getFrom(), iq.getTo());
						IQ reply = IQ.createResultIQ(iq);
						send(reply);
					}
				}
			} else {
				log.debug("ignornado iq para " + child.getNamespaceURI());
			}
		} catch (Exception e) {
			log.error("error en iq", e);
		}
	}

	/**
	 * Socks login.
	 * 
	 * @param in
	 *            the in
	 * @param out
	 *            the out
	 * @param sid
	 *            the sid
	 * @param requester
	 *            the requester
	 * @param target
	 *            the target
	 * @throws Exception
	 *             the exception
	 */
	private void socksLogin(InputStream in, OutputStream out, String sid,
			String requester, String target) throws Exception {
		// Performs the SOCKS5 exchange used by XEP-0065. It offers the no-authentication method
		// and expects a two-byte reply of version 5 and method 0, then sends a connect request
		// whose domain-name address is the hex SHA-1 of sid, requester and target.
		byte[] data = { 0x05, 0x01, 0x00 };
		out.write(data);
		byte[] buffer = new byte[256];
		int len = in.read(buffer);
		if (len == 2 && buffer[0] == 0x05 && buffer[1] == 0x00) {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(sid.getBytes("UTF-8"));
			md.update(requester.getBytes("UTF-8"));
			md.update(target.getBytes("UTF-8"));
			/** SHA-1 en hexadecimal de 40 caracteres, con ceros a la izquierda */
			byte[] hash = String.format("%040x",
					new BigInteger(1, md.digest())).getBytes("UTF-8");
			// Seven extra bytes: five for the header and length, two for the zero port that ends
			// the request.
			data = new byte[hash.length + 7];
			data[0] = 0x05;
			data[1] = 0x01;
			data[2] = 0x00;
			data[3] = 0x03;
			data[4] = (byte) hash.length;
			for (int i = 0; i < hash.length; i++) {
				data[5 + i] = hash[i];
			}
			data[hash.length + 5] = 0x00;
			data[hash.length + 6] = 0x00;
			log.debug("xxx " + Arrays.toString(data));
			out.write(data);
			out.flush();
			len = in.read(buffer);
			log.debug("xxx " + Arrays.toString(buffer));
			validateSocksResponse(buffer, len);
		} else {
			throw new Exception("Connection error "
					+ Arrays.toString(buffer));
		}
	}

	/**
	 * Validate socks response.
	 * 
	 * @param buffer
	 *            the buffer
	 * @param len
	 *            the len
	 * @throws Exception
	 *             the exception
	 */
	private void validateSocksResponse(byte[] buffer, int len) throws Exception {
		// The reply must start with version 5, success, the reserved byte and the domain address
		// type. It is followed by a name whose length is at index 4, and then two zero port bytes.
		// For a 40-character name, at least 47 bytes are needed, with the port bytes at indexes 45
		// and 46.
		byte[] init = { 0x05, 0x00, 0x00, 0x3 };
		byte[] end = { 0x00, 0x00 };
		byte nameLength = buffer[4];
		boolean ok = len >= nameLength + 7;
		if (!ok) {
			throw new Exception("Invalid server response "
					+ Arrays.toString(buffer));
		}
		for (int i = 0; i < init.length && ok; i++) {
			ok &= (buffer[i] == init[i]);
		}
		if (!ok) {
			throw new Exception("Invalid server response "
					+ Arrays.toString(buffer));
		}
		for (int j = 0; j < end.length && ok; j++) {
			ok &= (buffer[nameLength + 5 + j] == end[j]);
		}
		if (!ok) {
			throw new Exception("Invalid server response "
					+ Arrays.toString(buffer));
		}
	}

	/**
	 * Send file.
	 * 
	 * @param sid
	 *            the sid
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 * @throws PacketException
	 *             the packet exception
	 * @throws UserNotFoundException
	 */
	private void sendFile(String sid, JID from, JID to) throws PacketException, UserNotFoundException {
		// The route is found the same way processMessage does. The file name is consumed here,
		// while the file stays in fileTransferFiles until the peer accepts. Only routes that are
		// an IDHandler receive the file.
		String port = to.getNode();
		IDHandler id = new IDHandler(from, port, true);
		Handler route = routes.get(id);
		String fileName = fileTransferNames.remove(sid);
		File file = fileTransferFiles.get(sid);

		if (route == null) {
			/** No hay ruta */
			id = new IDHandler(from, port, null, null, this);
			route = routes.get(id);
		}

		if (route != null && route instanceof IDHandler) {
			log.info("Sending file " + fileName + " from " + from + " to "
					+ route);
			IQ iq = new IQ(Type.set);
			// The offer comes from the route's port at DOMAIN. It goes to the full JID when a
			// resource is known, otherwise to the address of one of the user's current presences.
			iq.setFrom(((IDHandler) route).getPort() + "@" + DOMAIN);
			JID routeTo = ((IDHandler)route).getJID().getResource() != null ? ((IDHandler)route).getJID() : getUserCompleteJid(((IDHandler)route).getJID().getNode());
			iq.setTo(routeTo);
			org.dom4j.Element si = iq.setChildElement("si",
					"http://jabber.org/protocol/si");
			si.addAttribute("profile",
					"http://jabber.org/protocol/si/profile/file-transfer");
			si.addAttribute("id", sid);
			org.dom4j.Element fileElem = si.addElement("file",
					"http://jabber.org/protocol/si/profile/file-transfer");
			fileElem.addAttribute("name", fileName);
			fileElem.addAttribute("size", Long.toString(file.length()));
			org.dom4j.Element feature = si.addElement("feature",
					"http://jabber.org/protocol/feature-neg");
			org.dom4j.Element x = feature.addElement("x", "jabber:x:data");
			x.addAttribute("type", "form");
			org.dom4j.Element field = x.addElement("field");
			field.addAttribute("var", "stream-method");
			field.addAttribute("type", "list-single");
			org.dom4j.Element option = field.addElement("option");
			org.dom4j.Element value = option.addElement("value");
			// Only in-band bytestreams are offered. The IQ id is mapped to the sid so that
			// processIQ can find this transfer when the answer arrives.
			value.setText("http://jabber.org/protocol/ibb");
			fileTransferIds.put(iq.getID(), sid);
			// The IQ is routed directly through the routing table, bypassing send and its external
			// connections.
			routingTable.routePacket(iq.getTo(), iq, true);
			log.debug("send " + iq.toXML());
		} else {
			log.warn("Unable to send file " + fileName + " from " + from);
		}
	}

	/**
	 * Uses the first presence the manager returns for the user. A user with no presences makes
	 * next() throw NoSuchElementException.
	 */
	private JID getUserCompleteJid(String user) throws UserNotFoundException {
		Presence presence = presenceManager.getPresences(user).iterator().next();
		return presence.getFrom();
	}
	/**
	 * External login.
	 */
	private void externalLogin() {
		// The type is compared case-insensitively against three names, each mapped to its
		// ExternalConnection subclass, and rows of any other type are skipped. A connection joins
		// extConnections only after both connect and login succeed.
		for (Entry<String, EnumMap<Column, String>> entry : ecData.entrySet()) {
			ExternalConnection conn;
			if (entry.getValue().get(Column.TYPE).equalsIgnoreCase("Facebook")) {
				conn = new FBConnection(this, entry.getValue().get(
						Column.ENTRY_POINT));
			} else if (entry.getValue().get(Column.TYPE).equalsIgnoreCase(
					"Google")) {
				conn = new GTConnection(this, entry.getValue().get(
						Column.ENTRY_POINT));
			} else if (entry.getValue().get(Column.TYPE).equalsIgnoreCase(
					"WhatsApp")) {
				conn = new WAConnection(this, entry.getValue().get(
						Column.ENTRY_POINT), getWhatsAppHandler());
			} else {
				continue;
			}
			try {
				conn.connect();
				conn.login(entry.getKey(), entry.getValue().get(
						Column.PASSWORD));
				extConnections.add(conn);
			} catch (Exception e) {
				log.info("error logging", e);
			}
		}
	}

	/**
	 * External logout.
	 */
	private void externalLogout() {
		// Every connection is disconnected under the set's lock, and the set is then emptied.
		synchronized (extConnections) {
			for (ExternalConnection connection : extConnections) {
				connection.disconnect();
			}
		}
		extConnections.clear();
	}

	/**
	 * Removes the external sessions.
	 * 
	 * @param client
	 *            the client
	 */
	private void cleanExternalSessions(JID client) {
		// The client is removed only from the first connection that claims it, mirroring how send
		// picks a single connection.
		synchronized (extConnections) {
			for (ExternalConnection ext : extConnections) {
				if (ext.isClientOrigin(client)) {
					ext.removeOrigin(client);
					break;
				}
			}
		}
	}

	/**
	 * Clean sessions.
	 * 
	 * @param jid
	 *            the jid
	 * @param id
	 *            the id
	 * @param logoff
	 *            the logoff
	 */
	private void cleanSessions(JID jid, IDHandler id, boolean logoff) {
		// A given id matches by reference. Otherwise a key matches on the full JID, or on the bare
		// JID when it belongs to a queue, so one resource logging off ends all of that user's
		// queued sessions. Entries are removed through the iterator, since removing through the
		// map while iterating would throw ConcurrentModificationException.
		synchronized (routes) {
			for (Iterator<Entry<IDHandler, Handler>> routesIt = routes
					.entrySet().iterator(); routesIt.hasNext();) {
				Entry<IDHandler, Handler> entry = routesIt.next();
				JalririaQueue ipcQueue = entry.getKey().getQueue();
				if ((id != null && entry.getKey() == id)
						|| (id == null && (entry.getKey().getJID().equals(jid)
								|| entry.getKey().getJID().toBareJID()
										.equals(jid.toBareJID()) && entry
								.getKey().getQueue() != null))) {
					// A key without agent data is a client. If it was connected to an agent, the
					// agent is notified (and on timeout the client too), its port unmapped, the
					// conversation archived, the member freed and a dispatch forced. If it was
					// still waiting, it leaves the queue and its wait is logged as lost.
					if (entry.getKey().getAgentID() == null) {
						if (entry.getValue() instanceof IDHandler) {
							/** El cliente sale de una sesion */
							log
									.debug("Client logoff connected to agent "
											+ entry.getValue());
							ipcQueue = ((IDHandler) entry.getValue()).getQueue();

							if (ipcQueue != null) {
								relayMessage(
										((IDHandler) entry.getValue())
												.getQueue()
												.getNotificationClientDisconnect(),
										((IDHandler) entry.getValue()).getPort(),
										((IDHandler) entry.getValue()).getJID());
								if (!logoff) {
									relayMessage(
											((IDHandler) entry.getValue())
													.getQueue()
													.getNotificationAgentDisconnect(),
											entry.getKey().getPort(), entry
													.getKey().getJID());
								}
							}

							((IDHandler) entry.getValue()).getAgentID().delMapping(
									((IDHandler) entry.getValue()).getPort());
							saveConversationToDB(entry.getKey(),
									(IDHandler) entry.getValue());
							if (ipcQueue != null) {
								freeMember(((IDHandler) entry.getValue())
										.getQueue(), ((IDHandler) entry.getValue())
										.getJID(), entry.getKey().getJID());
							}

							forceDispatch(((IDHandler) entry.getValue())
									.getJID());
						} else if (entry.getValue() instanceof QueueHandler) {
							/**
							 * El cliente está en una cola pero no tiene agente
							 */
							ipcQueue = ((QueueHandler) entry.getValue())
									.getQueue();
							log.debug("Client logoff waiting in queue "
									+ ipcQueue.getName());
							long waitTime = ipcQueue.removeWaitingClient(entry.getKey());
							dequeue(ipcQueue, entry.getKey().getJID());
							saveQueueLost(ipcQueue.getName(), entry.getKey().getJID(), waitTime);
						}
						routesIt.remove();
						cleanExternalSessions(entry.getKey().getJID());
					} else {
						/** El agente sale de una sesion */
						if (logoff) {
							log
									.debug("Agent logoff connected to client "
											+ entry.getValue());

							ipcQueue.delAgentData(entry.getKey().getAgentID());
						} else {
							log.debug("Agent timeout in queue "
									+ ipcQueue.getName());
							relayMessage(
									ipcQueue.getNotificationClientDisconnect(),
									entry.getKey().getPort(), entry.getKey()
											.getJID());
						}
						if (entry.getValue() instanceof IDHandler) {
							relayMessage(ipcQueue
									.getNotificationAgentDisconnect(),
									((IDHandler) entry.getValue()).getPort(),
									((IDHandler) entry.getValue()).getJID());
						}
						entry.getKey().getAgentID().delMapping(
								entry.getKey().getPort());
						saveConversationToDB((IDHandler) entry
								.getValue(), entry.getKey());
						freeMember(ipcQueue, entry.getKey().getJID(), ((IDHandler) entry
								.getValue()).getJID());
						routesIt.remove();

						if (!logoff) {
							forceDispatch(entry.getKey().getJID());
						}
					}
				} else if (entry.getValue() instanceof IDHandler
						&& ((id != null && entry.getValue() == id) || (id == null
								&& (((IDHandler) entry.getValue()).getJID()
										.equals(jid)
										|| ((IDHandler) entry.getValue())
												.getJID().toBareJID().equals(
														jid.toBareJID()) && ((IDHandler) entry
										.getValue()).getQueue() != null)))) {
					log.debug("remuevo otra ruta");
					routesIt.remove();
				}
			}
		}
		log.debug("Cierro todas las sesiones de " + (jid != null ? jid : id));
	}

	/**
	 * The Class SessionCleaner.
	 */
	private class SessionCleaner implements Runnable {

		/** The id. */
		private IDHandler id;

		/**
		 * Instantiates a new session cleaner.
		 * 
		 * @param id
		 *            the id
		 */
		SessionCleaner(IDHandler id) {
			this.id = id;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			/** Refresco la data. del handler */
			Handler handler = routes.get(id);
			log.debug("Llamo al cleaner de " + id);
			// Nothing happens if the route is already gone or its handler reports that its event
			// is not done. Otherwise the session is cleaned as a timeout, which notifies both
			// sides and forces a dispatch.
			if (handler != null && handler instanceof IDHandler
					&& ((IDHandler) handler).isEventDone()) {
				log.debug("Lo hago en serio");
				cleanSessions(null, id, false);
			}
		}
	}

	/**
	 * The Class ForceDispatcher.
	 */
	private class ForceDispatcher implements Runnable {

		/** The session. */
		private Session session;

		/**
		 * Instantiates a new force dispatcher.
		 * 
		 * @param session
		 *            the session
		 */
		ForceDispatcher(Session session) {
			this.session = session;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Runs ten seconds after the session was created. forceDispatch sends only the node of
			// this address to the replicator.
			log.debug("force dispatch because the agent "
					+ session.getAddress().getNode() + " is logging");
			forceDispatch(session.getAddress());
		}
	}

	/**
	 * The Enum Column.
	 */
	private enum Column {

		/** The entry point. */
		ENTRY_POINT,
		/** The password. */
		PASSWORD,
		/** The type. */
		TYPE
	};

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(GroupManagerPlugin.class);

	/**
	 * Relative RoutingTable
	 */
	private RoutingTable routingTable;
}
