// Stand-in for the jastserv server that the plug-in's net.Network talks to (see README). It keeps each
// queue's waiting clients, which agents are logged in and how many chats each holds, answers the
// plug-in's requests (one line of XML each) and sends "jabber dispatch" for a queue whenever it has
// waiting clients and something changed. Queues, members and credentials come from its
// configuration file; the administrator's command "reload" (a line on its command input) reads the
// file again and sends the reload / delete events, and "imr <entryPoint>..." sends "jabber reload imr".
package jastserv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Jastserv {
	private final File configFile;
	private Element config;
	private final Map<String, Element> queues = new LinkedHashMap<String, Element>();
	private final Map<String, List<String>> waiting = new ConcurrentHashMap<String, List<String>>();
	private final Map<Integer, String> sessions = new ConcurrentHashMap<Integer, String>();
	private final Map<String, Integer> busy = new ConcurrentHashMap<String, Integer>();
	private final List<String> requests = new ArrayList<String>();
	private ServerSocket server;
	private ServerSocket sslServer;
	private final List<Thread> acceptors = new ArrayList<Thread>();
	private volatile PrintWriter events;
	private int nextSession = 1;

	public Jastserv(File configFile) throws Exception {
		this.configFile = configFile;
		load();
	}

	private synchronized Map<String, Element> load() throws Exception {
		Map<String, Element> old = new LinkedHashMap<String, Element>(queues);
		config = new SAXReader().read(configFile).getRootElement();
		queues.clear();
		for (Element queue : children(config, "queue")) {
			queues.put(queue.elementTextTrim("name"), queue);
			waiting.putIfAbsent(queue.elementTextTrim("name"), new ArrayList<String>());
		}
		return old;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String name) {
		return name == null ? parent.elements() : parent.elements(name);
	}

	/**
	 * Listens on loopback at the configured port, and with TLS (anonymous DH, as the plug-in asks) at
	 * sslPort when one is set; each connection gets its own reader thread.
	 */
	public void start() throws Exception {
		server = listen(new ServerSocket(Integer.parseInt(config.attributeValue("port", "6038")), 50, InetAddress.getLoopbackAddress()));
		if (config.attributeValue("sslPort") != null) {
			SSLServerSocket tls = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(
					Integer.parseInt(config.attributeValue("sslPort")), 50, InetAddress.getLoopbackAddress());
			tls.setEnabledCipherSuites(new String[] { "TLS_DH_anon_WITH_AES_128_CBC_SHA" });
			sslServer = listen(tls);
		}
	}

	private ServerSocket listen(ServerSocket server) {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					if (server.isClosed()) {
						// accepted while stop() closed the listener: a stopped server serves no one
						socket.close();
						continue;
					}
					new Thread(() -> serve(socket), "jastserv-connection").start();
				} catch (Exception e) {
					// closed
				}
			}
		}, "jastserv-accept");
		accept.setDaemon(true);
		accept.start();
		acceptors.add(accept);
		return server;
	}

	public void stop() throws Exception {
		server.close();
		if (sslServer != null) {
			sslServer.close();
		}
		PrintWriter out = events;
		if (out != null) {
			out.close();
		}
		for (Thread accept : acceptors) {
			accept.join(); // a listener closed during accept() keeps its port until the call returns
		}
	}

	/** The requests received so far, one line each, oldest first. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println("jastserv");
			out.println("ready");
			String line;
			while ((line = in.readLine()) != null) {
				Element request = DocumentHelper.parseText(line).getRootElement();
				synchronized (this) {
					requests.add(line);
				}
				System.out.println("<< " + line);
				if (request.getName().equals("pong")) {
					continue;
				}
				List<String> toDispatch = new ArrayList<String>();
				Element response = answer(request, out, toDispatch);
				synchronized (out) {
					out.println(response.asXML());
				}
				System.out.println(">> " + response.asXML());
				for (String queue : toDispatch) {
					dispatch(queue);
				}
			}
		} catch (Exception e) {
			// connection closed
		}
	}

	private synchronized Element answer(Element request, PrintWriter out, List<String> toDispatch) {
		Element response = DocumentHelper.createElement("response");
		String result = "ok";
		String type = request.attributeValue("type", "");
		String queue = request.elementTextTrim("queue");
		String client = request.elementTextTrim("client");
		if (request.getName().equals("login")) {
			if (config.attributeValue("user").equals(request.elementText("username"))
					&& config.attributeValue("password").equals(request.elementText("password"))) {
				response.addElement("role").setText("admin");
			} else {
				result = "error";
			}
		} else if (request.getName().equals("register")) {
			events = out;
		} else if (type.equals("jabber load queue")) {
			for (Element q : queues.values()) {
				copyQueue(q, response);
			}
		} else if (type.equals("jabber enqueue") && waiting.containsKey(queue)) {
			waiting.get(queue).add(client);
			toDispatch.add(queue);
		} else if (type.equals("jabber dequeue") && waiting.containsKey(queue)) {
			waiting.get(queue).remove(client);
		} else if (type.equals("jabber select agent")) {
			String agent = request.elementTextTrim("agent");
			if (agent != null && waiting.containsKey(queue)) {
				waiting.get(queue).remove(client);
				busy.merge(agent, 1, Integer::sum);
			}
		} else if (type.equals("jabber link")) {
			busy.merge(request.elementTextTrim("agent"), 1, Integer::sum);
		} else if (type.equals("jabber free member")) {
			busy.computeIfPresent(request.elementTextTrim("member"), (k, v) -> v > 1 ? v - 1 : null);
			toDispatch.addAll(waitingQueues(null));
		} else if (type.equals("jabber force dispatch")) {
			toDispatch.addAll(waitingQueues(request.elementTextTrim("agent")));
		} else if (type.equals("jabber save login")) {
			int id = nextSession++;
			sessions.put(id, request.elementTextTrim("user"));
			response.addElement("sessionId").setText(Integer.toString(id));
			toDispatch.addAll(waitingQueues(request.elementTextTrim("user")));
		} else if (type.equals("jabber save logout")) {
			for (Element userid : children(request, "userid")) {
				sessions.remove(Integer.valueOf(userid.getTextTrim()));
			}
		} else if (!type.startsWith("jabber ")) {
			result = "error";
		}
		response.addElement("result").setText(result);
		return response;
	}

	/** The queues with waiting clients (of which agent is a member, when one is named). */
	private List<String> waitingQueues(String agent) {
		List<String> list = new ArrayList<String>();
		for (Element q : queues.values()) {
			String name = q.elementTextTrim("name");
			if (!waiting.get(name).isEmpty() && (agent == null || members(q).containsKey(agent))) {
				list.add(name);
			}
		}
		return list;
	}

	private Map<String, String> members(Element queue) {
		Map<String, String> members = new LinkedHashMap<String, String>();
		for (Element member : children(queue, "member")) {
			members.put(member.getTextTrim(), member.attributeValue("priority", "1"));
		}
		return members;
	}

	private void copyQueue(Element queue, Element target) {
		for (Element field : children(queue, null)) {
			if (!field.getName().equals("member")) {
				target.add(field.createCopy());
			}
		}
	}

	/** Sends "jabber dispatch" for the queue with its logged-in members and their priorities. */
	private void dispatch(String queue) {
		Element event = DocumentHelper.createElement("event");
		synchronized (this) {
			Element q = queues.get(queue);
			if (q == null || waiting.get(queue).isEmpty()) {
				return;
			}
			event.addAttribute("type", "jabber dispatch");
			event.addElement("queue").setText(queue);
			for (Map.Entry<String, String> member : members(q).entrySet()) {
				if (sessions.containsValue(member.getKey())) {
					Element table = event.addElement("table");
					table.addElement("agent").setText(member.getKey());
					table.addElement("priority").setText(member.getValue());
				}
			}
		}
		send(event);
	}

	private void send(Element event) {
		PrintWriter out = events;
		if (out != null) {
			synchronized (out) {
				out.println(event.asXML());
			}
			System.out.println(">> " + event.asXML());
		}
	}

	/** An administrator's command: "reload", "imr <entryPoint>...", or "dispatch <queue>". */
	public void command(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("reload")) {
			Map<String, Element> old = load();
			List<String> renamed = new ArrayList<String>();
			for (Element q : new ArrayList<Element>(queues.values())) {
				Element event = DocumentHelper.createElement("event");
				event.addAttribute("type", "jabber reload queue");
				event.addElement("queue").setText(q.elementTextTrim("name"));
				String oldName = q.attributeValue("oldName");
				if (oldName != null && old.containsKey(oldName) && !queues.containsKey(oldName)) {
					event.addElement("oldQueue").setText(oldName);
					renamed.add(oldName);
					waiting.put(q.elementTextTrim("name"), waiting.remove(oldName));
				}
				copyQueue(q, event);
				send(event);
			}
			for (String name : old.keySet()) {
				if (!queues.containsKey(name) && !renamed.contains(name)) {
					Element event = DocumentHelper.createElement("event");
					event.addAttribute("type", "jabber del queue");
					event.addElement("queue").setText(name);
					waiting.remove(name);
					send(event);
				}
			}
		} else if (words[0].equals("imr")) {
			Element event = DocumentHelper.createElement("event");
			event.addAttribute("type", "jabber reload imr");
			for (int i = 1; i < words.length; i++) {
				event.addElement("entryPoint").setText(words[i]);
			}
			send(event);
		} else if (words[0].equals("dispatch") && words.length > 1) {
			dispatch(words[1]);
		}
	}

	/** Arguments: the configuration file, and optionally a file or pipe to read commands from. */
	public static void main(String[] args) throws Exception {
		Jastserv jastserv = new Jastserv(new File(args[0]));
		jastserv.start();
		while (true) {
			InputStream input = args.length > 1 ? new FileInputStream(args[1]) : System.in;
			BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isBlank()) {
					jastserv.command(line);
					System.out.println("done: " + line);
				}
			}
			if (args.length < 2) {
				Thread.currentThread().join();
			}
			in.close();
		}
	}
}
