package uy.com.jalriria.plugin.groupmanager.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xmpp.packet.JID;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.IDHandler;
import uy.com.jalriria.plugin.groupmanager.IDHandlerFactory;
import uy.com.jalriria.plugin.groupmanager.JalririaQueue;

public class Network extends Thread {
	private static final Logger log = LoggerFactory.getLogger(Network.class);
	/** Socket hacia el jastserv */
	private Socket sock;
	/** Stream de entrada desde el jastserv */
	private BufferedReader in;
	/** Stream de salida hacia el jastserv */
	private PrintWriter out;
	/** Serializador de documentos a XML */
	private LSSerializer documentWriter;
	/** Generador de documentos XML */
	private DocumentBuilder documentBuilder;
	/** Si se paso la baja del thread en si mismo */
	private volatile boolean die = false;
	/** Ultimo mensaje recibido desde el jastserv */
	private Document response;
	/** Variable de sincronizacion entre el hilo de lectura desde el Jastserv y los hilos que leen la respuesta */
	private final Object lock = new Object();
	/** Instancia al plugin */
	private GroupManagerPlugin plugin = null;
	
	/** Constructor basico */
	public Network(GroupManagerPlugin plugin) throws Exception {
		boolean first_con = false;
		DOMImplementationRegistry registry =  DOMImplementationRegistry.newInstance();
		documentWriter = ((DOMImplementationLS) registry.getDOMImplementation("LS")).createLSSerializer();
		documentWriter.getDomConfig().setParameter("xml-declaration", false);
		documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		this.plugin = plugin;
		
		while(!first_con) {
			try {
				setupConnection();
			} catch (Exception exx) {
				log.info("error connection to jastserv, trying to reconnect in 30 seconds.", exx);
				Thread.sleep(30000);
				continue;
			}
			this.start();
			login();
			first_con = true;
		}
	}
	
	/** 
	 * Realiza la verificacion los datos obtenidos 
	 * params: 
	 * 	doc Documento con el valor retornado por jastserv
	 *  tag Tag al cual buscar el valor esperado
	 *  value Valor esperado
	 * RET: true/false segun si encotro o no el valor esperado
	 */
	public boolean checkResult(Document doc, String tag, String value) {
		NodeList nodes = doc.getElementsByTagName(tag);
		if ((nodes == null) || (nodes.getLength() == 0)) {
			return false;
		} else if (value != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (value.equals(node.getFirstChild().getNodeValue()))
					return true;
			}
			return false;
		} else {
			return true;
		}
	}
	
	/** 
	 * Envia un documento XML para ser procesado en jastserv y 
	 * luego se bloquea esperando por la respuesta durante Const.TIMEOUT milisegundos
	 * params:
	 *  message Documento XML que contiene el mensaje a enviar
	 * RET: retorna el resultado obtenido por el jastserv
	 */
	public synchronized Document send(Document message) throws Exception {
		String sMessage = documentWriter.writeToString(message);
		log.debug("sending to jastserv: " + sMessage);
		response = null;
		synchronized (lock) {
			out.println(sMessage);
			lock.wait(Const.TIMEOUT);
		}
		if (response == null) {
			throw new Exception("timeout");
		} else {
			log.debug("received from jastserv: " + documentWriter.writeToString(response));
			return response;
		}
	}
	
	/** Recibe todos los mensajes que vengan del jastserv */
	public void run() {
		while(!die) {
			try {
				String data = in.readLine();
				if (data == null) 
					throw new IOException("Error with jastserv connection");
				
				// Creo el documento parseando lo leido de la red
				Document doc = documentBuilder.parse(new InputSource(new StringReader(data)));
				
				// Existe un tag 'response' dentro del XML? si lo hay se despierta a quien sea 
				// que este esperando por una respuesta
				if (doc.getElementsByTagName("response").getLength() > 0) {
					response = doc;
					synchronized (lock) {
						lock.notify();
					}
					continue;
				}
				
				// Existe un tag 'event' dentro del XML? si lo hay se procesa el evento
				// sino se retorna con error 'paquete desconocido'
				if  (doc.getElementsByTagName("event").getLength() > 0) {
					event(doc);
					continue;
				} 
				
				if (doc.getElementsByTagName("ping").getLength() > 0) {
					out.println("<pong/>");
					continue;
				}
				
				if (doc.getElementsByTagName("pong").getLength() > 0) {
					response = doc;
					synchronized (lock) {
						lock.notify();
					}
					continue;	
				}
				
				log.error("paquete desconocido");
				
			} catch (Exception exx) {
				if (die)
					return;
				log.warn("Error in jastserv connection", exx);
				boolean first = true;
				// Se cierra la conexion por algun error
				// se espera la reconexion
				boolean con_ok = false;
				while(!con_ok && !die) {
					try {
						setupConnection();
						(new Thread("Reload") {
							public void run() {
								try {
									login();
								} catch(Exception exx2) {
									log.warn("error in reconnection to jastserv", exx2);
								}
							}
						}).start();
						con_ok = true;
					} catch (Exception exx2) {
						log.info("error in connection to jastserv, trying to reconnect in 30 seconds", exx2);
						if (first) {
							// Se matan los agentes en los respectivos ACD
							synchronized (plugin.routes) {
								for (IDHandler id : plugin.routes.keySet()) {
									plugin.relayMessage(GroupManagerPlugin.getPropertyNotificationFatalError(), id.getPort(), id.getJID());
								}
							}
							synchronized (plugin.ipcQueues) {
								for (JalririaQueue queue : plugin.ipcQueues.values()) {
									queue.kill(false);
								}
							}
							plugin.routes.clear();
							plugin.agents.clear();
							first = false;
						}
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							log.warn("Interrupted while waiting for reconnection", e);
						}
					}					
				}
			}						
		}
	}
	
	/** Se usa para terminar el hilo y la clase */
	public synchronized void kill() {
		die = true;
		interrupt();
		try {
			sock.close();
		} catch (Exception exx) {
			log.debug("Error closing the jastserv connection", exx);
		}
	}
	
	/**
	 * Establece la conexion con jastserv usando SSL o no segun la configuracion
	 */
	private synchronized void setupConnection() throws Exception {
		// Cierra la conexion anterior, si la hay
		try {
			if (sock != null)
				sock.close();
		} catch (Exception exx) {
			log.debug("Error closing the jastserv connection", exx);
		}
		// Iniciar socket. Si el JASTSERV_USE_TLS es true, establece una comunicacion utilizando SSL
		InetAddress addr = InetAddress.getByName(Const.JASTSERV_HOST);
		if (Const.JASTSERV_USE_TLS) {
			SocketFactory socketFactory = SSLSocketFactory.getDefault();
			sock = socketFactory.createSocket(addr, Const.JASTSERV_TLS_PORT);
			// Restinge los algoritmos y suites de encriptacion a los definidos aqui
			((SSLSocket) sock).setEnabledCipherSuites(Const.CIPHER_SUITES);
		} else {
			sock = new Socket(addr, Const.JASTSERV_PORT);
		}
		
		in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8")), true);
		
		if (in.readLine() == null) 
			throw new IOException("Cannot read from socket");

		if (in.readLine() == null) 
			throw new IOException("Cannot read from socket");		
	}
	
	/** 
	 * Funcion principal se loguea y registra en jastserv
	 * para poder comunicarse con el mismo e iniciar el plugin
	 */
	private void login() throws Exception {
		// Login JASTSERV		
		Document doc = XMLHelper.newDocument();
		Element element = XMLHelper.newElement(doc, "login" ,"type", "password");
		XMLHelper.addElement(doc, element, "username", GroupManagerPlugin.getJalriRiaUser());
		XMLHelper.addElement(doc, element, "password", GroupManagerPlugin.getJalriRiaPass());
		XMLHelper.addElement(doc, element, "web", "true");
		doc.appendChild(element);

		if (!checkResult(send(doc), "role", null)) 
			throw new Exception("Error login in jastserv");
		
		// Reset-Register JASTSERV
		doc = XMLHelper.newDocument();
		element = XMLHelper.newElement(doc, "register", "type", "tag");
		XMLHelper.addElement(doc, element, "tag", Const.JASTSERV_TAG);
		doc.appendChild(element);
		
		if (!checkResult(send(doc), "result", "ok")) 
			throw new Exception("Error registering in jastserv");
	}
	
	/** 
	 * Identifica el evento recibido
	 * params: 
	 * 	doc Documento XML con el evento recibido desde el jastserv
	 */
	private void event(Document doc) {
		Node node  = doc;
		while (!node.getNodeName().equals("event")) {
			node = node.getFirstChild();
		}
		String value = node.getAttributes().getNamedItem("type").getNodeValue();
		if (value.equalsIgnoreCase("jabber dispatch")) {
			dispatch(doc);
		} else if (value.equalsIgnoreCase("jabber reload queue")) {
			reloadQueue(doc);
		} else if (value.equalsIgnoreCase("jabber del queue")) {
			delQueue(doc);
		} else if (value.equalsIgnoreCase("jabber reload imr")) {
			reloadImr(doc);
		}
	}
	
	/**
	 * Este evento se encarga de enviar agentes a la cola indicada 
	 * Params:
	 * 	doc Documento con el evento recibido desde el jastserv
	 */
	private void dispatch(Document doc) {
		String queue = null;
		String agent = null;
		String priority = null;
		List<IDHandlerFactory> agents = new ArrayList<IDHandlerFactory>();
		
		log.debug("In jabber dispatch");
		
		NodeList nl = doc.getElementsByTagName("queue");
		if (nl.getLength() > 0) {
		    queue = nl.item(0).getFirstChild().getNodeValue();
		}
		
		log.debug("Dispatch to queue " + queue);
		JalririaQueue ipcQueue = plugin.ipcQueues.get(queue);
		if (ipcQueue != null) {
			nl = doc.getElementsByTagName("table");
			for (int i = 0; i < nl.getLength(); i++) {
			    try {
					agent = nl.item(i).getChildNodes().item(0).getFirstChild().getNodeValue();
					priority = nl.item(i).getChildNodes().item(1).getFirstChild().getNodeValue();
					
					log.debug("Add the agent " + agent + " with priority " + priority + " to the queue " + queue);
					IDHandlerFactory agentFactory = plugin.agents.get(agent);
					if (agentFactory == null) {
						agentFactory = new IDHandlerFactory(new JID(agent, plugin.SERVER, null), plugin);
						plugin.agents.put(agent, agentFactory);
					}
					
					agents.add(agentFactory);
					ipcQueue.setAgentData(agentFactory, Integer.parseInt(priority));
			    } catch (Exception exx) {
			    	log.debug("Error processing the dispatch message", exx);
			    }
			}
		
			try {
				ipcQueue.dispatch(agents);
			} catch (Exception exx) {
				log.error("Error calling queue dispatch", exx);
			}
		} else {
			log.error("The queue " + queue + " does not exist");
		}
	}
	
	/** 
	 * Recarga el VDN enviado, si esta vacio recarga todos los VDN existentes
	 * params:
	 * 	doc Documento con el evento recibido desde el jastserv
	 */
	private void reloadQueue(Document doc) {
		String queue = null;
		String oldQueue = null;
		log.debug("In jabber reload queue");
		
		NodeList nl = doc.getElementsByTagName("queue");
		if (nl != null && nl.getLength() > 0) {
		    queue = nl.item(0).getFirstChild() == null ? null : nl.item(0).getFirstChild().getNodeValue();
		}
		nl = doc.getElementsByTagName("oldQueue");
		if (nl != null && nl.getLength() > 0) {
			oldQueue = nl.item(0).getFirstChild() == null ? null : nl.item(0).getFirstChild().getNodeValue();
		}

		log.debug("Reload the queue " + (queue == null ? "all" : queue));
		try {
			plugin.loadQueue(doc, queue, oldQueue);
			new Thread(new Runnable() {
				public void run() {
					plugin.forceDispatch(null);
				}
			}, "forceDispatchThread").start();
		} catch (Exception exx) {
			log.error("Error loading the queue " + ("".equals(queue) ? "all" : queue), exx);
		}
	}
	
	/** Borra la cola indicada
	 * Params:
	 * 	doc Documento con el evento recibido desde el jastserv
	 */
	private void delQueue(Document doc) {
		String queue = null;
		log.debug("In jabber del queue");

		NodeList nl = doc.getElementsByTagName("queue");
		if (nl != null && nl.getLength() > 0) {
		    queue = nl.item(0).getFirstChild() == null ? null : nl.item(0).getFirstChild().getNodeValue();
		}

		try {
			plugin.delQueue(queue);
		} catch (Exception exx) {
			log.error("Error deleting the queue " + queue, exx);
		}
	}
	/** 
	 * Recarga el modelo de IMR
	 * params:
	 * 	doc Documento con el evento recibido desde el jastserv
	 */
	private void reloadImr(Document doc) {
		List<String> entryPoints = new ArrayList<String>();
		log.debug("In jabber reload imr");
		
		NodeList nl = doc.getElementsByTagName("entryPoint");
		for (int i = 0; i < nl.getLength(); i++) {
			entryPoints.add(nl.item(i).getFirstChild().getNodeValue());
		}

		try {
			plugin.applyIVR(entryPoints);
		} catch (Exception exx) {
			log.error("Error reloading the imr model", exx);
		}
	}
}
