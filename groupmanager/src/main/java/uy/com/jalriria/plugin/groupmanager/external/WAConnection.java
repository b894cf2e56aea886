package uy.com.jalriria.plugin.groupmanager.external;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;
import uy.com.jalriria.plugin.groupmanager.net.Const;

/**
 * This drives an external handler process through its stdin and stdout; connect does nothing, and
 * login starts the process.
 */
public class WAConnection implements ExternalConnection{
	
    private WhatsappListener listener;
	
	private static final Logger log = LoggerFactory.getLogger(WAConnection.class);
	
	private GroupManagerPlugin plugin;
	
    private String entryPoint;

    private String handler;
    
	/**
	 * Nothing is ever removed, because removeOrigin does nothing here.
	 */
	private Set<String> clients = Collections.synchronizedSet(new HashSet<String>());//client exactly as it appeared in from field
	
    private ExecutorService executor = Executors.newCachedThreadPool();
    
	public WAConnection(GroupManagerPlugin plugin, String entryPoint, String handler) {
		this.handler = handler;
		this.plugin = plugin;
		this.entryPoint = entryPoint;
	}
	
	public void connect() throws Exception {

	}

	public void disconnect() {
		// login must have run first, since it creates the listener.
		listener.die();
	}
	
	public void login(String userName, String password) throws Exception {
		listener = new WhatsappListener(log, userName, password, handler);
		listener.start();
	}
	
	public boolean isClientOrigin(JID client) {
		return clients.contains(client.toBareJID());
	}
	
	public void sendMessage(String to, String text) throws Exception {
		// Only the part before "@" is sent as the recipient, and both fields are flattened to one
		// line because each command ends at a newline.
		listener.sendCommand("send "+toSingleLine(to.split("@", 2)[0])+" "+toSingleLine(text));
	}
	
	private static String toSingleLine(String value) {
		// For example, "a\r\nb" becomes "a b"; null is returned unchanged.
		return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
	}
	
	public void removeOrigin(JID client) {
		//Do nothing
	}
	/**
	 * The first output line must be "connected". After that, "[id] ok" acknowledges a command,
	 * "[id] sent" confirms it, and "[from][x] body" is an incoming message.
	 */
	private class WhatsappListener extends Thread {
		
        private Logger logger;
        
        private final String username;
        
        private final String password;

        private final String handler;
        
		private PrintWriter processInput;
		
		private final Object lock = new Object();
		
		private final Object mutex = new Object();
		
		private String msgId;
		
		private Map<String, AtomicBoolean> msgLocks = Collections.synchronizedMap(new HashMap<String, AtomicBoolean>());
		
		volatile boolean die = false;
		
		WhatsappListener(Logger logger, String username, String password, String handler) {
            this.logger = logger;
            this.username= username;
            this.password = password;
            this.handler = handler;
            setName("WhatsAppListener");
		}
		
		public void die() {
			try {
				// exit is written without waiting for any reply.
				sendCommand("exit");
			} catch (Exception e) {
				logger.warn("Unable to finish handler");
			}
			// The flag stops the loop only after the next output line has been read.
			die = true;
			interrupt();
		}
		
		public void run() {
            Process p = null;
            try {
                String[] cmd = {handler, username, password};

                // java regex patterns that are reused on every iteration through the loop
                final Pattern newMsgPattern = Pattern.compile("\\[(.*)\\]\\[.*\\] (.*)");
                // For example, "[12-34] ok" gives id "12-34" and status "ok".
                final Pattern responsePattern = Pattern.compile("\\[(\\d*-\\d*)\\] (.*)");

                logger.info("Executing handler: "+handler+" "+username);
                // setup the Whatsapp listener external process.  We're going to read from its STDOUT and
                // post any new messages to the plugin
                p = Runtime.getRuntime().exec(cmd);
                processInput = new PrintWriter(p.getOutputStream(), true);
                BufferedReader processOutput = new BufferedReader(
                        new InputStreamReader(p.getInputStream())
                );

                String line = processOutput.readLine();
                logger.info("Received: "+line);
                if (!"connected".equals(line)) {
                	throw new Exception("Wrong header");
                }
                while (!die) // loop until terminated
                {
                    line = processOutput.readLine(); // block until output is ready
                    logger.debug("Received: "+line);
                    if (line == null) {
                    	break; // the handler ended
                    }

                    Matcher m = responsePattern.matcher(line); // test mathc against reponse pattern
                    if (m.matches()) {
                        if ("ok".equals(m.group(2))) {
                        	synchronized (lock) {
                        		msgId = m.group(1);
                            	// Each acknowledged id gets a flag that hands the "sent"
                            	// confirmation over between this thread and sendCommand.
                            	msgLocks.put(msgId, new AtomicBoolean(false));
                            	lock.notify();
                        	}
                        } else if ("sent".equals(m.group(2))) {
                        	// The flag records which side arrived first. If it is true,
                        	// sendCommand is already waiting and is woken. Otherwise it is set, so
                        	// that sendCommand does not wait. There is no flag once sendCommand
                        	// has stopped waiting.
                        	AtomicBoolean sent = msgLocks.get(m.group(1));
                        	if (sent != null) {
                        		synchronized(sent) {
                        			if (sent.get()) {
                        				sent.notify();
                        			}
                        			else {
                        				sent.set(true);
                        			}
                        		}
                        	}
                            
                        } else if ("delivered".equals(m.group(2))) {
                            // Do nothing for the moment (message arrived to recipient)
                        }
                        continue; // look for matches in next input line
                    }

                    m = newMsgPattern.matcher(line); // test match against new message pattern
                    if (m.matches())
                    {
                        log.debug("New message from "+m.group(1));
                        clients.add(m.group(1));
                		final Message msg = new Message();
                		msg.setType(Message.Type.chat);
                		msg.setFrom(m.group(1));
                		msg.setTo(entryPoint+"@"+plugin.DOMAIN);
                		msg.setBody(m.group(2));
                        
                		// The packet is handled on another thread so the process output keeps
                		// being read.
                		executor.execute(new Runnable() {
                			public void run() {
                				plugin.processPacket(msg);
                			}
                		});
                        
                        
                        continue;
                    }

                    // If regex didn't match:
                    logger.warn("Unknown message received: "+line); // log new input line
                }
            } catch (Exception e) {
            	logger.warn("Whatsapp error", e);
            } finally {
            	// Nothing reads the handler any more.
            	if (p != null) {
            		p.destroy();
            	}
            }
		}

		public void sendCommand(String command) throws Exception {
			/* Block here and wait for response.
             * This may not always work depending on how many commands have been sent in quick succession.  I suppose you could replace the lock with
             * a Queue and more intelligently triage the commands you send to the external process.  This should be more than adequate for most scenarios.
             */
			String messageId = null;
			// mutex lets only one command wait for an "ok" at a time, and lock pairs this wait
			// with the reader's notify.
			synchronized(mutex) {
				synchronized (lock) {
					// Cleared so that an earlier id is not taken as this command's
					// acknowledgement.
					msgId = null;
					/* exit command will close connection without any response */
					logger.debug("Sending command: "+command);
					processInput.println(command);
					if ("exit".equals(command)) return;
					// Waits up to Const.TIMEOUT for "ok"; on timeout msgId stays null.
					lock.wait(Const.TIMEOUT);
					messageId = msgId;
				}
			}
			if (messageId != null) {
				// If "sent" has not arrived yet, the flag is set and this waits up to
				// Const.TIMEOUT. Either way the entry is removed afterwards.
				synchronized(msgLocks.get(messageId)) {
					if (!msgLocks.get(messageId).get()) {
						msgLocks.get(messageId).set(true);
						msgLocks.get(messageId).wait(Const.TIMEOUT);
					}
					msgLocks.remove(messageId);
					logger.debug("Command confirmed");
				}
			} else {
				// No "ok" arrived within the timeout.
				throw new Exception("Error sending message");
			}
		}
	}
}
