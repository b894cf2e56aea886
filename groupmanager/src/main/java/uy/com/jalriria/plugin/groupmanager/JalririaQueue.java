/*
 * Holds a queue of waiting chat clients and hands each one, oldest first, to an available agent.
 * Clients enter through addWaitingClient, which schedules a one-shot timeout cleaner and, if
 * enabled, a repeating wait notifier; addWaitingMessage buffers their messages meanwhile. Agents
 * must be registered with setAgentData before dispatch, because the strategy comparator reads
 * their priority and turn from the shared maps. Each dispatch call queues one run on a shared
 * executor; that run takes the head client, asks chooseAgent for an agent, reports the choice over
 * plugin.net, and on success links client and agent in plugin.routes in both directions and
 * forwards the buffered messages.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmpp.packet.Message;
import org.xmpp.packet.Presence;

import uy.com.jalriria.plugin.groupmanager.net.XMLHelper;

public class JalririaQueue
{

    private static final Logger log = LoggerFactory.getLogger(JalririaQueue.class);

    /**
     * Priority of each registered agent, written by setAgentData. The comparators unbox these
     * values, so every agent passed to dispatch must have an entry here.
     */
    private Map<IDHandlerFactory, Integer> priorities = Collections.synchronizedMap(new HashMap<>());

    /**
     * Round-robin turn of each agent, fixed when the agent is first registered.
     * RoundRobinComparator rotates over these numbers.
     */
    private Map<IDHandlerFactory, Integer> rrTurn = Collections.synchronizedMap(new HashMap<>());

    /**
     * Insertion-ordered, so iteration follows arrival order: the first key is the longest-waiting
     * client, and positions count from it. The synchronized wrapper guards single calls, but any
     * iteration must lock the map itself.
     */
    private Map<IDHandler, ClientInfo> waitingClients = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Picked in update from the strategy. The RANDOM and ROUNDROBIN comparators keep state between
     * sorts, so they are used only under the queue lock in chooseAgent.
     */
    private Comparator<IDHandlerFactory> comparator;
    private final GroupManagerPlugin plugin;

    /**
     * Shared by every queue, so dispatch runs of all queues execute one at a time, in submission
     * order. Its thread ends after a minute without work, so none outlives the plug-in.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private String name;
    private String info;
    private IDHandlerFactory.Strategy strategy;
    private int maxlen;
    private int serviceLevel;
    private boolean chatty;
    private boolean passFirstMessage;
    private int chatLimit;
    private int sessionTimeout;

    private String prefixEndSession;
    private String prefixTransferSession;

    private String notificationWait;
    /**
     * Unboxed in addWaitingClient whenever notificationWaitEnabled is "yes", so it must be
     * non-null in that case.
     */
    private Integer notificationWaitFrequency;
    /**
     * A string flag: the wait notifier is scheduled only when it equals "yes", case-sensitive.
     */
    private String notificationWaitEnabled;

    private String notificationPosition;
    private boolean notificationPositionEnabled;

    private String notificationReportHtime;
    private boolean notificationReportHtimeEnabled;

    private String notificationSendError;

    private String notificationConnectedTo;
    private String notificationConnected;
    private boolean notificationConnectedToEnabled;

    private String notificationAgentDisconnect;
    private String notificationClientDisconnect;

    private String notificationTransferError;
    private String notificationTransferSuccess;
    private String notificationTransferClientTransfer;
    private String notificationTransferFor;

    private String notificationFullQueue;
    private String notificationTimeout;
    private String notificationQueueDeleted;

    /**
     * Delegates all settings to update, so a new queue and a reconfigured one are parsed the same
     * way.
     */
    public JalririaQueue(GroupManagerPlugin plugin, String name, String info, String strategy, int maxlen, int serviceLevel, boolean chatty, boolean passFirstMessage, int chatLimit, int sessionTimeout, String prefixEndSession, String prefixTransferSession, String notificationWait, Integer notificationWaitFrequency, String notificationWaitEnabled, String notificationPosition, boolean notificationPositionEnabled, String notificationReportHtime, boolean notificationReportHtimeEnabled, String notificationSendError, String notificationConnectedTo, String notificationConnected, boolean notificationConnectedToEnabled, String notificationAgentDisconnect, String notificationClientDisconnect, String notificationTransferError, String notificationTransferSuccess, String notificationTransferClientTransfer, String notificationTransferFor, String notificationFullQueue, String notificationTimeout, String notificationQueueDeleted)
    {
        this.plugin = plugin;
        update(name, info, strategy, maxlen, serviceLevel, chatty, passFirstMessage, chatLimit, sessionTimeout, prefixEndSession, prefixTransferSession, notificationWait, notificationWaitFrequency, notificationWaitEnabled, notificationPosition, notificationPositionEnabled, notificationReportHtime, notificationReportHtimeEnabled, notificationSendError, notificationConnectedTo, notificationConnected, notificationConnectedToEnabled, notificationAgentDisconnect, notificationClientDisconnect, notificationTransferError, notificationTransferSuccess, notificationTransferClientTransfer, notificationTransferFor, notificationFullQueue, notificationTimeout, notificationQueueDeleted);
    }

    /**
     * Replaces every setting under the queue lock. A new comparator is created each time, so
     * round-robin rotation and cached random weights start over after any update. Settings already
     * in use are not re-applied: timers scheduled by addWaitingClient keep the timeout and
     * frequency they were given.
     */
    public synchronized void update(String name, String info, String strategy, int maxlen, int serviceLevel, boolean chatty, boolean passFirstMessage, int chatLimit, int sessionTimeout, String prefixEndSession, String prefixTransferSession, String notificationWait, Integer notificationWaitFrequency, String notificationWaitEnabled, String notificationPosition, boolean notificationPositionEnabled, String notificationReportHtime, boolean notificationReportHtimeEnabled, String notificationSendError, String notificationConnectedTo, String notificationConnected, boolean notificationConnectedToEnabled, String notificationAgentDisconnect, String notificationClientDisconnect, String notificationTransferError, String notificationTransferSuccess, String notificationTransferClientTransfer, String notificationTransferFor, String notificationFullQueue, String notificationTimeout, String notificationQueueDeleted)
    {
        this.name = name;
        this.info = info;
        this.maxlen = maxlen;
        this.serviceLevel = serviceLevel;
        this.chatty = chatty;
        this.passFirstMessage = passFirstMessage;
        this.chatLimit = chatLimit;
        this.sessionTimeout = sessionTimeout;
        this.prefixEndSession = prefixEndSession;
        this.prefixTransferSession = prefixTransferSession;

        this.notificationWait = notificationWait;
        this.notificationWaitFrequency = notificationWaitFrequency;
        this.notificationWaitEnabled = notificationWaitEnabled;

        this.notificationPosition = notificationPosition;
        this.notificationPositionEnabled = notificationPositionEnabled;

        this.notificationReportHtime = notificationReportHtime;
        this.notificationReportHtimeEnabled = notificationReportHtimeEnabled;

        this.notificationSendError = notificationSendError;

        this.notificationConnectedTo = notificationConnectedTo;
        this.notificationConnected = notificationConnected;
        this.notificationConnectedToEnabled = notificationConnectedToEnabled;

        this.notificationAgentDisconnect = notificationAgentDisconnect;
        this.notificationClientDisconnect = notificationClientDisconnect;

        this.notificationTransferError = notificationTransferError;
        this.notificationTransferSuccess = notificationTransferSuccess;
        this.notificationTransferClientTransfer = notificationTransferClientTransfer;
        this.notificationTransferFor = notificationTransferFor;

        this.notificationFullQueue = notificationFullQueue;
        this.notificationTimeout = notificationTimeout;
        this.notificationQueueDeleted = notificationQueueDeleted;

        // The name is upper-cased first, so "fewChats" maps to FEWCHATS. A null or unknown name
        // throws here.
        this.strategy = IDHandlerFactory.Strategy.valueOf(strategy.toUpperCase());
        switch (this.strategy)
        {
            case RANDOM:
            comparator = new RandomComparator();
            break;
            case MANYCHATS:
            comparator = new ManyChatsComparator();
            break;
            case FEWCHATS:
            comparator = new FewChatsComparator();
            break;
            // Any other strategy value, ROUNDROBIN included, gets the round-robin comparator.
            default:
            comparator = new RoundRobinComparator();
        }
    }

    public synchronized String getName()
    {
        return name;
    }

    public synchronized String getInfo()
    {
        return info;
    }

    public synchronized String getStrategy()
    {
        return strategy.toString();
    }

    /**
     * A maxlen of 0 means no limit. With maxlen 3, the queue is full once 3 clients are waiting.
     */
    public synchronized boolean isFull()
    {
        return maxlen != 0 && waitingClients.size() >= maxlen;
    }

    public synchronized int getServiceLevel()
    {
        return serviceLevel;
    }

    public synchronized boolean isChatty()
    {
        return chatty;
    }

    public synchronized boolean isPassFirstMessage()
    {
        return passFirstMessage;
    }

    public synchronized int getChatLimit()
    {
        return chatLimit;
    }

    public synchronized int getSessionTimeout()
    {
        return sessionTimeout;
    }

    public synchronized String getPrefixEndSession()
    {
        return prefixEndSession;
    }

    public synchronized void setPrefixEndSession(String prefixEndSession)
    {
        this.prefixEndSession = prefixEndSession;
    }

    public synchronized String getPrefixTransferSession()
    {
        return prefixTransferSession;
    }

    public synchronized String getNotificationWait()
    {
        return notificationWait;
    }

    public synchronized Integer getNotificationWaitFrequency()
    {
        return notificationWaitFrequency;
    }

    public synchronized String getNotificationWaitEnabled()
    {
        return notificationWaitEnabled;
    }

    public synchronized String getNotificationPosition()
    {
        return notificationPosition;
    }

    public synchronized boolean isNotificationPositionEnabled()
    {
        return notificationPositionEnabled;
    }

    public synchronized String getNotificationReportHtime()
    {
        return notificationReportHtime;
    }

    public synchronized boolean isNotificationReportHtimeEnabled()
    {
        return notificationReportHtimeEnabled;
    }

    public synchronized String getNotificationSendError()
    {
        return notificationSendError;
    }

    public synchronized String getNotificationConnectedTo()
    {
        return notificationConnectedTo;
    }

    public synchronized String getNotificationConnected()
    {
        return notificationConnected;
    }

    public synchronized boolean isNotificationConnectedToEnabled()
    {
        return notificationConnectedToEnabled;
    }

    public synchronized String getNotificationAgentDisconnect()
    {
        return notificationAgentDisconnect;
    }

    public synchronized String getNotificationClientDisconnect()
    {
        return notificationClientDisconnect;
    }

    public synchronized String getNotificationTransferError()
    {
        return notificationTransferError;
    }

    public synchronized String getNotificationTransferSuccess()
    {
        return notificationTransferSuccess;
    }

    public synchronized void setNotificationTransferSuccess(String notificationTransferSuccess)
    {
        this.notificationTransferSuccess = notificationTransferSuccess;
    }

    public synchronized String getNotificationTransferClientTransfer()
    {
        return notificationTransferClientTransfer;
    }

    public synchronized String getNotificationTransferFor()
    {
        return notificationTransferFor;
    }

    public synchronized String getNotificationFullQueue()
    {
        return notificationFullQueue;
    }

    public synchronized String getNotificationTimeout()
    {
        return notificationTimeout;
    }

    public synchronized String getNotificationQueueDeleted()
    {
        return notificationQueueDeleted;
    }

    /**
     * Buffers a message from a client that is still waiting, so dispatch can forward it to the
     * agent later. A client that has already been dispatched or removed only produces a warning,
     * and its message is dropped here.
     */
    public void addWaitingMessage(IDHandler client, Message msg)
    {
        ClientInfo clientInfo = waitingClients.get(client);
        if (clientInfo != null)
        {
            clientInfo.pendingMessages.add(msg);
        }
        else
        {
            log.warn("Try to add message to invalid queue: " + client + " " + getName());
        }
    }

    /**
     * Returns the queue length after the insert, which is the new client's 1-based position. It
     * holds this queue's lock and then the list's lock; kill avoids taking them in the reverse
     * order.
     */
    public synchronized int addWaitingClient(IDHandler client)
    {
        ClientInfo clientInfo = new ClientInfo();
        synchronized (waitingClients)
        {
            waitingClients.put(client, clientInfo);
            // This timer ends the wait if nobody removes the client first. removeWaitingClient
            // cancels it.
            clientInfo.cleaner = plugin.schedule(new QueueSessionCleaner(client), sessionTimeout);
            // Both conditions must hold. A frequency of 0 or less means no periodic wait messages,
            // even when enabled is "yes".
            if ("yes".equals(notificationWaitEnabled) && notificationWaitFrequency > 0)
            {
                clientInfo.notifier = plugin.scheduleAtFixedRate(new Notifier(client), notificationWaitFrequency);
            }
            return waitingClients.size();
        }
    }

    /**
     * Precondition: the client must currently be waiting, because the removed entry is
     * dereferenced without a check. The timers are cancelled without interrupting, so a
     * notification that is already running finishes. Returns the whole seconds waited.
     */
    public long removeWaitingClient(IDHandler client)
    {
        ClientInfo clientInfo = waitingClients.remove(client);
        if (clientInfo.notifier != null)
        {
            clientInfo.notifier.cancel(false);
        }
        if (clientInfo.cleaner != null)
        {
            clientInfo.cleaner.cancel(false);
        }
        return clientInfo.getHoldTimeSeconds();
    }

    /**
     * Walks the map in arrival order. With A, B and C waiting, C gets 3. A client that is not
     * waiting gets 0.
     */
    public int getWaitingClientPosition(IDHandler client)
    {
        int position = 1;
        int ret = 0;
        synchronized (waitingClients)
        {
            for (IDHandler id : waitingClients.keySet())
            {
                if (id.equals(client))
                {
                    ret = position;
                    break;
                }
                else
                {
                    position++;
                }
            }
            return ret;
        }
    }

    /**
     * The priority is overwritten on every call, but the turn is set only on first registration.
     * Its value is one more than the highest existing turn, so the first agent gets 1, and with
     * {a:1, b:2} a new agent c gets 3.
     */
    public void setAgentData(IDHandlerFactory agent, int priority)
    {
        priorities.put(agent, priority);
        // The scan for the highest turn and the put happen under one lock, so two new agents
        // cannot get the same turn.
        synchronized (rrTurn)
        {
            if (!rrTurn.containsKey(agent))
            {
                int maxTurn = 0;
                for (int turn : rrTurn.values())
                {
                    if (turn > maxTurn)
                    {
                        maxTurn = turn;
                    }
                }
                rrTurn.put(agent, maxTurn + 1);
            }
        }
    }

    /**
     * Turns of the remaining agents are not renumbered. Removing b from {a:1, b:2, c:3} leaves a
     * gap, and the next new agent gets 4.
     */
    public void delAgentData(IDHandlerFactory agent)
    {
        priorities.remove(agent);
        rrTurn.remove(agent);
    }

    /**
     * Cancels each waiting client's notifier and, when notify is true, sends the queue-deleted
     * text to each one. The waiting entries and their timeout cleaners are left as they are.
     */
    public void kill(boolean notify)
    {
        // Read before the waiting list is locked: addWaitingClient holds this queue's lock while it
        // takes the list's.
        String queueDeleted = notify ? getNotificationQueueDeleted() : null;
        synchronized (waitingClients)
        {
            for (Map.Entry<IDHandler, ClientInfo> entry : waitingClients.entrySet())
            {
                if (entry.getValue().notifier != null)
                {
                    entry.getValue().notifier.cancel(false);
                }
                if (notify)
                {
                    plugin.relayMessage(
                        queueDeleted,
                        entry.getKey().getPort(), entry.getKey().getJID()
                    );
                }
            }
        }
    }

    /**
     * Returns at once; the work runs later on the shared executor. Each run handles at most one
     * client, the head of the queue, so the caller calls this again for further clients.
     * chooseAgent sorts the given list in place, so the caller sees its order change.
     */
    public void dispatch(final List<IDHandlerFactory> agents)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A snapshot taken only to decide whether anyone is waiting.
                    int clientsToProcess = waitingClients.size();
                    log.debug("start queue dispatch for queue " + getName());
                    if (clientsToProcess > 0)
                    {
                        // The first entry of the insertion-ordered map is the client that has
                        // waited longest.
                        Map.Entry<IDHandler, ClientInfo> client = waitingClients.entrySet().iterator().next();
                        log.debug("to dispatch " + client.getKey());
                        // Returns null when no agent qualifies or when the selection report is not
                        // confirmed with "ok". In that case the client stays at the head of the
                        // queue, untouched.
                        IDHandler agentHandler = chooseAgent(agents, plugin, client.getKey());
                        log.debug((agentHandler != null ? "select the agent " + agentHandler.getJID() : "no selected agent") + " to dispatch the queue " + getName());
                        if (agentHandler != null && client != null)
                        {
                            log.debug("connectAgent: " + client.getKey() + " " + agentHandler);
                            // Removing first cancels the timeout cleaner and notifier, so the
                            // client cannot be timed out or sent wait messages after being
                            // connected. The ClientInfo is still held in client, so its hold time
                            // and messages stay readable.
                            removeWaitingClient(client.getKey());
                            client.getKey().setWaitTime(client.getValue().getHoldTimeSeconds());
                            // Drops the client's previous route before linking it to the agent.
                            // Routes are set in both directions so each side's messages reach the
                            // other.
                            plugin.routes.remove(client.getKey());
                            plugin.routes.put(client.getKey(), agentHandler);
                            plugin.routes.put(agentHandler, client.getKey());
                            agentHandler.setClearEvent();

                            // The connected-to text is followed by the agent's JID node, so
                            // "Connected to" with agent alice@host sends "Connected to alice".
                            // Otherwise a generic connected text is sent.
                            if (isNotificationConnectedToEnabled())
                            {
                                plugin.relayMessage(getNotificationConnectedTo() + " " + agentHandler.getJID().getNode(), client.getKey().getPort(), client.getKey().getJID());
                            }
                            else
                            {
                                plugin.relayMessage(getNotificationConnected(), client.getKey().getPort(), client.getKey().getJID());
                            }

                            // Tells the agent how long the client waited, as mm:ss.
                            if (isNotificationReportHtimeEnabled())
                            {
                                plugin.relayMessage(getNotificationReportHtime() + " " + client.getValue().getHoldTimeString(), agentHandler.getPort(), agentHandler.getJID());
                            }
                            // The first buffered message is skipped unless passFirstMessage is
                            // set. For pending m1, m2 and m3 with the flag off, only m2 and m3 go
                            // to the agent.
                            boolean first = true;
                            List<Message> clientMessages = client.getValue().pendingMessages;
                            // Iterating a synchronized list requires holding its lock, which also
                            // blocks addWaitingMessage from adding during the forward.
                            synchronized (clientMessages)
                            {
                                for (Message mtp : clientMessages)
                                {
                                    if (isPassFirstMessage() || !first)
                                    {
                                        agentHandler.process(mtp, client.getKey());
                                    }
                                    else
                                    {
                                        first = false;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        log.debug("no waiting clients in " + getName());
                    }
                }
                catch (Exception e)
                {
                    log.warn("Error in dispatch", e);
                }
            }
        });
    }

    /**
     * Runs under the queue lock so update cannot swap the strategy or comparator during a
     * selection. Agents are sorted ascending by priority number, so a lower number comes first,
     * with the strategy breaking ties. The first agent whose presence fits gets a handler. The
     * choice, or the lack of one, is then reported over plugin.net, and only an "ok" reply makes
     * the agent stick.
     */
    private synchronized IDHandler chooseAgent(List<IDHandlerFactory> agents, GroupManagerPlugin plugin, IDHandler client)
    {
        Document ret = null;
        IDHandler agentHandler = null;

        // Clearing the weights gives every selection a fresh random order, while within one sort
        // each agent keeps a single weight.
        if (strategy == IDHandlerFactory.Strategy.RANDOM)
        {
            ((RandomComparator) comparator).reset();
        }
        Collections.sort(agents, comparator);
        // Records the turn of the agent sorted first, so the next sort moves that agent behind the
        // others of equal priority, whether or not it was the one selected.
        if (strategy == IDHandlerFactory.Strategy.ROUNDROBIN && !agents.isEmpty())
        {
            ((RoundRobinComparator) comparator).setLastValue(rrTurn.get(agents.get(0)));
        }

        int i;
        // Stops at the first agent that yields a handler. The loop increment still runs after that
        // iteration, which is why the index is stepped back at the assignment from agents.
        for (i = 0; agentHandler == null && i < agents.size(); i++)
        {
            try
            {
                Presence presence = plugin.presenceManager.getPresence(plugin.userManager.getUser(agents.get(i).getUserName()));
                // Agents that are offline (null presence), away, xa or dnd are always skipped. A
                // plain available presence (show null) qualifies only when the queue is not
                // chatty. An explicit "chat" show always qualifies.
                if (presence != null && ((presence.getShow() == null && !isChatty()) || presence.getShow() == Presence.Show.chat))
                {
                    agentHandler = (IDHandler) agents.get(i).createHandler(getName(), client.getJID().getNode(), Integer.toString(getChatLimit()));
                }
                else
                {
                    log.debug("Agent " + agents.get(i).getUserName() + " failed because presence was " + presence);
                }
            }
            catch (UserNotFoundException e)
            {
                log.info("no existe el usuario " + agents.get(i).getUserName(), e);
            }
        }

        // Builds an action element holding the queue name and either the agent and client, or an
        // error. The report is sent in both cases.
        Document doc = XMLHelper.newDocument();
        Element action = XMLHelper.newElement(doc, "action", "type", "jabber select agent");
        XMLHelper.addElement(doc, action, "queue", getName());
        if (agentHandler != null)
        {
            // Undoes the increment that ran after the match, so this is the agent whose handler
            // was created.
            IDHandlerFactory agentID = agents.get(--i);
            XMLHelper.addElement(doc, action, "agent", agentID.getUserName());
            XMLHelper.addElement(doc, action, "client", client.getJID().toString());
        }
        else
        {
            log.debug("Notify the jastserv that an agent was not selected");
            XMLHelper.addElement(doc, action, "error", "No agents logged");
        }
        doc.appendChild(action);
        try
        {
            // The selection stands only if checkResult accepts a result of "ok". A rejected reply
            // or a send failure turns the result into null, and the client keeps waiting.
            ret = plugin.net.send(doc);
            if (!plugin.net.checkResult(ret, "result", "ok"))
            {
                log.warn("Error in select agent");
                agentHandler = null;
            }
        }
        catch (Exception e)
        {
            log.warn("Error sending agent selection notification to jastserv", e);
            agentHandler = null;
        }
        return agentHandler;
    }

    /**
     * Runs at the configured frequency while the client waits. The position is recomputed on each
     * run, so it falls as earlier clients are dispatched or leave.
     */
    private class Notifier implements Runnable
    {
        private IDHandler client;

        public Notifier(IDHandler client)
        {
            this.client = client;
        }

        @Override
        public void run()
        {
            log.debug("Notifier running for client " + client + " in queue " + getName());
            plugin.relayMessage(getNotificationWait(), client.getPort(), client.getJID());
            if (isNotificationPositionEnabled())
            {
                plugin.relayMessage(getNotificationPosition() + " " + getWaitingClientPosition(client), client.getPort(), client.getJID());
            }
        }
    }

    /**
     * One-shot timeout for a waiting client. It acts only if the client is still routed to a
     * QueueHandler and is still in this queue, so a client already dispatched or removed is left
     * alone.
     */
    private class QueueSessionCleaner implements Runnable
    {
        private IDHandler client;
        public QueueSessionCleaner(IDHandler client)
        {
            this.client = client;
        }

        @Override
        public void run()
        {
            Handler handler = plugin.routes.get(client);
            // Read before removeWaitingClient so the hold time can still be reported as lost after
            // the entry is gone.
            ClientInfo clientInfo = waitingClients.get(client);
            if (handler != null && handler instanceof QueueHandler && clientInfo != null)
            {
                log.debug("Queue timeout for " + client + " in queue " + getName());
                removeWaitingClient(client);
                plugin.dequeue(JalririaQueue.this, client.getJID());
                plugin.saveQueueLost(getName(), client.getJID(), clientInfo.getHoldTimeSeconds());
                plugin.routes.remove(client);
                plugin.relayMessage(getNotificationTimeout(), client.getPort(), client.getJID());
            }
        }
    }

    /**
     * Orders agents by ascending priority number, then by their turn taken relative to lastValue,
     * so equal-priority agents take turns being first.
     */
    private class RoundRobinComparator implements Comparator<IDHandlerFactory>
    {
        /**
         * Turn of the agent sorted first in the previous selection. It starts at 0, so the first
         * sort uses the raw turns.
         */
        private int lastValue = 0;

        @Override
        public int compare(IDHandlerFactory ag1, IDHandlerFactory ag2)
        {
            int pri1 = priorities.get(ag1);
            int pri2 = priorities.get(ag2);
            int turn1 = rrTurn.get(ag1);
            int turn2 = rrTurn.get(ag2);

            if (pri1 > pri2)
            {
                return 1;
            }
            else
            if (pri1 < pri2)
            {
                return -1;
            }
            else
            if (getTurn(turn1) > getTurn(turn2))
            {
                return 1;
            }
            else if (getTurn(turn1) < getTurn(turn2))
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }

        public void setLastValue(int value)
        {
            lastValue = value;
        }

        /**
         * Turns at or below lastValue are pushed past the rest by adding the number of agents; the
         * others are offset by lastValue. With turns a:1, b:2, c:3 and lastValue 1, the values are
         * a=4, b=1, c=2, giving the order b, c, a. With lastValue 2 they are a=4, b=5, c=1, giving
         * c, a, b.
         */
        private int getTurn(int turn)
        {
            return (turn <= lastValue) ? turn + rrTurn.size() : turn - lastValue;
        }

    }

    /**
     * Within equal priority, the agent with more mappings sorts first. For mappings 4 and 1, the
     * agent with 4 is tried before the one with 1.
     */
    private class ManyChatsComparator  implements Comparator<IDHandlerFactory>
    {
        @Override
        public int compare(IDHandlerFactory ag1, IDHandlerFactory ag2)
        {
            int pri1 = priorities.get(ag1);
            int pri2 = priorities.get(ag2);
            int mappings1 = ag1.getMappings();
            int mappings2 = ag2.getMappings();

            if (pri1 > pri2)
            {
                return 1;
            }
            else if (pri1 < pri2)
            {
                return -1;
            }
            else if (mappings1 > mappings2)
            {
                return -1;
            }
            else if (mappings1 < mappings2)
            {
                return 1;
            }
            else {
                return 0;
            }
        }

    }

    /**
     * Within equal priority, the agent with fewer mappings sorts first. For mappings 4 and 1, the
     * agent with 1 is tried first.
     */
    private class FewChatsComparator  implements Comparator<IDHandlerFactory>
    {
        @Override
        public int compare(IDHandlerFactory ag1, IDHandlerFactory ag2)
        {
            int pri1 = priorities.get(ag1);
            int pri2 = priorities.get(ag2);
            int mappings1 = ag1.getMappings();
            int mappings2 = ag2.getMappings();

            if (pri1 > pri2)
            {
                return 1;
            }
            else if (pri1 < pri2)
            {
                return -1;
            }
            else if (mappings1 > mappings2)
            {
                return 1;
            }
            else if (mappings1 < mappings2)
            {
                return -1;
            }
            else {
                return 0;
            }
        }

    }

    /**
     * Gives each agent one random weight per selection, cached until reset, so repeated
     * comparisons during a sort agree with each other. Within equal priority, the lower weight
     * sorts first.
     */
    private class RandomComparator  implements Comparator<IDHandlerFactory>
    {
        private Map<IDHandlerFactory, Double> randomWeight = new HashMap<>();

        public void reset()
        {
            randomWeight.clear();
        }

        @Override
        public int compare(IDHandlerFactory ag1, IDHandlerFactory ag2)
        {
            int pri1 = priorities.get(ag1);
            int pri2 = priorities.get(ag2);

            Double ag1Weight = randomWeight.get(ag1);
            Double ag2Weight = randomWeight.get(ag2);

            if (ag1Weight == null)
            {
                ag1Weight = Math.random();
                randomWeight.put(ag1, ag1Weight);
            }
            if (ag2Weight == null)
            {
                ag2Weight = Math.random();
                randomWeight.put(ag2, ag2Weight);
            }

            if (pri1 > pri2)
            {
                return 1;
            }
            else if (pri1 < pri2)
            {
                return -1;
            }
            else if (ag1Weight > ag2Weight)
            {
                return 1;
            }
            else if (ag1Weight < ag2Weight)
            {
                return -1;
            }
            else {
                return 0;
            }
        }

    }

    /**
     * Per-client wait state. It records the join time on creation, buffers messages until
     * dispatch, and holds the timers that removeWaitingClient cancels.
     */
    private class ClientInfo
    {

        private long joinTimeStamp = System.currentTimeMillis();
        private List<Message> pendingMessages = Collections.synchronizedList(new ArrayList<>());
        private Future<?> notifier;
        private Future<?> cleaner = null;

        ClientInfo()
        {
            notifier = null;
        }

        /**
         * Whole minutes and the leftover seconds, as mm:ss. For 125000 ms this is "02:05". Waits
         * of 100 minutes or more print more than two minute digits.
         */
        public synchronized String getHoldTimeString()
        {
            long currentTimestamp = System.currentTimeMillis();

            return String.format("%02d:%02d",
                                 TimeUnit.MILLISECONDS.toMinutes(currentTimestamp - joinTimeStamp),
                                 TimeUnit.MILLISECONDS.toSeconds(currentTimestamp - joinTimeStamp) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTimestamp - joinTimeStamp)));
        }

        /**
         * Truncates to whole seconds, so 1999 ms gives 1.
         */
        public synchronized long getHoldTimeSeconds()
        {
            long currentTimestamp = System.currentTimeMillis();
            return (currentTimestamp - joinTimeStamp) / 1000;
        }
    }
}
