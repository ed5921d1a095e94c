/*
 * Tracks one session on the server: its producer, consumer and browser contexts, its run state,
 * its acknowledge mode and, when transacted, its transaction context. Registering a context
 * records it in the registry service and raises its destination's counts. Starting, stopping and
 * removing consumers is done by sending agent requests through the routing service's synchronous
 * send to the destination container. In transacted and client-acknowledge mode, a context that is
 * unregistered after consuming messages is parked in a delayed map, and reset removes it from its
 * destination later. close tears all of this down and unregisters the session from its connection
 * in a finally block.
 */
package com.sap.jms.server.sessioncontainer.context.impl;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.util.ConcurrentHashMapLongObject;
import com.sap.jms.protocol.Packet;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.impl.BaseContextImpl;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.notification.AgentSetConsumerStateRequest;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.sessioncontainer.context.BrowserContext;
import com.sap.jms.server.sessioncontainer.context.CommonContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;
import com.sap.jms.server.sessioncontainer.context.TransactionContext;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLog;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.jms.JMSException;

public class SessionContextImpl extends BaseContextImpl implements SessionContext {
    
    private static final Location tracer = Location.getLocation("com.sap.jms.server.sessioncontainer.context.impl.SessionContextImpl");
    /**
     * tracer and logger are used only when removing the transaction from the log fails; every
     * other failure goes to the service's LogService.
     */
    private static final Category logger = Category.getCategory("/System/Server");
    
    private static final String LOG_COMPONENT = "server.sessioncontainer.context.impl.SessionContextImpl";
    
    private ConnectionContext m_connection_context = null;
    private TransactionContext m_transaction_context = null;
    /**
     * Live contexts keyed by id. unregisterContext takes a context out of here and either parks it
     * in the delayed map or removes it from its destination at once.
     */
    private ConcurrentHashMapLongObject m_contexts = new ConcurrentHashMapLongObject();
    /**
     * Null except in transacted and client-acknowledge mode, and every use checks for null first.
     * Its entries are no longer in m_contexts, but getContext still finds them until reset.
     */
    private ConcurrentHashMapLongObject m_delayed_contexts = null;  
    
    /**
     * SUSPENDED means the session should run but is not running: either start was called while the
     * connection was stopped, or suspend stopped it. resume restarts the session only from this
     * state.
     */
    private final byte STOPPED = 0;
    private final byte STARTED = 1;
    private final byte SUSPENDED = 2;
    private byte m_state = STOPPED;
    /**
     * The constructor overwrites this default, and close forces it back so that no context is
     * delayed during teardown.
     */
    private byte m_mode = MODE_AUTO_ACKNOWLEDGE;
    
    /**
     * Passed as consumed_msgs when the count is not known. It selects the request forms that carry
     * no count, and because it is below 1 it never causes a context to be delayed.
     */
    private final int UNKNOWN_CONSUMED_MESSAGES = -1;
    
    /**
     * One static counter serves every session and is incremented under this lock, so sessions
     * created concurrently get distinct ids: the first session gets 1 and the second gets 2.
     */
    private static final Object SESSION_UID_LOCK = new Object();
    private static int session_uid = 0;
    
    protected static int getSessionUID() {
        synchronized(SESSION_UID_LOCK) {
            return ++session_uid;
        }
    }
    
    /**
     * The transaction context is not set here, so isTransacted stays false until initialize
     * supplies one.
     */
    public SessionContextImpl(ConnectionContext connection_context, byte mode) {
        super(getSessionUID());
        m_connection_context = connection_context;
        m_mode = mode;
        // these modes keep closed consumers around until the session is reset
        if(m_mode == MODE_TRANSACTED || m_mode == MODE_CLIENT_ACKNOWLEDGE) {
            m_delayed_contexts = new ConcurrentHashMapLongObject();
        }
    }
    
    /**
     * A non-null transaction context makes the session count as transacted in isTransacted, close
     * and unregisterContext, whatever mode was given.
     */
    public void initialize(TransactionContext transaction_context) {
        m_transaction_context = transaction_context;
    }
    
    /**
     * A session stopped through stop stays stopped; only a suspended one is started again.
     */
    public void resume() throws JMSException {
        if(m_state == SUSPENDED) {
            start();
        }
    }
    
    /**
     * If stop throws, the state remains STOPPED rather than SUSPENDED, so a later resume does not
     * restart the session.
     */
    public void suspend() throws JMSException {
        if(m_state == STARTED) {
            stop();
            m_state = SUSPENDED;
        }
    }
    
    public void start() throws JMSException {
        // The session is parked as SUSPENDED so that a resume after the connection starts can run
        // the consumer loop.
        if(!m_connection_context.isStarted()) {
            m_state = SUSPENDED;
            return;
        }
        if(m_state != STARTED) {
            // The state is set before the loop. If a consumer's start throws, the remaining
            // consumers are skipped, yet the session already reads as STARTED.
            m_state = STARTED;
            Object[] contexts = m_contexts.getAllValues();
            for(int i = 0; i < contexts.length; i++) {
                // Producers and browsers are skipped; only consumer contexts are started here.
                if(contexts[i] instanceof ConsumerContext) {
                    ((ConsumerContext)contexts[i]).start();
                }
            }
        }
    }
    
    public void stop() throws JMSException {
        JMSException jmse = null;
        // A suspended session has nothing running, so it only moves to STOPPED, which also keeps
        // resume from restarting it.
        if(m_state == SUSPENDED) {
            m_state = STOPPED;
            return;
        }
        if(m_state != STOPPED) {
            m_state = STOPPED;
            Object[] contexts = m_contexts.getAllValues();
            // Every consumer is asked to stop even if an earlier one fails. Each failure is
            // logged, and only the first is wrapped and thrown after the loop.
            for(int i = 0; i < contexts.length; i++) {
                if(contexts[i] instanceof ConsumerContext) {
                    try {
                        ((ConsumerContext)contexts[i]).stop();
                    } catch(JMSException e) {
                        LogService ls = m_connection_context.getServiceContext().getLogService();
                        ls.exception(500, LOG_COMPONENT, e);
                        if(jmse == null) {
                            jmse = new JMSServerException(JMSExceptionEnum.SESSION_CONSUMERS_STOP, e);
                        }
                    }
                }
            }
            if(jmse != null) {
                throw jmse;
            }
        }
    }
    
    public void close() throws JMSException {
        if(m_connection_context == null) { // already closed
            return;
        }
        JMSException jmse = null;
        
        try {
            // The transaction is closed and taken out of the log before any context closes. A
            // failure to remove it from the log is only logged, and close goes on.
            if(isTransacted()) {
                m_transaction_context.close();
                // The cast requires the connection's service context to implement the
                // ServiceContext interface that carries the transaction log.
                ServiceContext service_context = (ServiceContext)m_connection_context.getServiceContext();
                TransactionLog tx_log = service_context.getTransactionLog();
                try {
                    tx_log.remove(getTransactionContext());
                } catch(JMSException ex) {
                    logger.warningT(tracer, "close", "Exception was thrown " + ex.getMessage());
                    LoggingHelper.traceThrowable(Severity.WARNING, tracer, "close", ex);
                }
                m_transaction_context = null;
            }
            // With the transaction cleared and auto-acknowledge mode set, unregisterContext no longer
            // delays any context, so each context closed below is removed from its destination at
            // once.
            m_mode = MODE_AUTO_ACKNOWLEDGE;
            
            // For the contexts in this package, close calls back into unregisterContext here,
            // which removes each context from m_contexts and from its destination. Failures are
            // logged, and the first one is thrown after reset.
            Object[] contexts = m_contexts.getAllValues();
            for(int i = 0; i < contexts.length; i++) {
                try {
                    ((CommonContext)contexts[i]).close();
                } catch(JMSException e) {
                    LogService ls = m_connection_context.getServiceContext().getLogService();
                    ls.exception(500, LOG_COMPONENT, e);
                    if(jmse == null) {
                        jmse = new JMSServerException(JMSExceptionEnum.SESSION_CONSUMERS_CLOSE, e);
                    }
                }
            }
            // This removes contexts that were delayed before close; they were no longer in
            // m_contexts, so the loop above never closed them.
            reset();
            if(jmse != null) {
                throw jmse;
            }
        } finally {
            // Runs even when the transaction close, a context close or reset throws, so the
            // connection drops this session in every such case.
            m_connection_context.unregisterSessionContext(getID());
        }
    }
    
    /**
     * For each delayed context, sends a remove request with no consumed count, which lowers the
     * destination's counts. Each JMSException is logged and does not stop the rest. Outside
     * transacted and client-acknowledge mode the map is null and nothing happens.
     */
    public void reset() throws JMSException {
        if(m_delayed_contexts != null && m_delayed_contexts.size() > 0) {
            ServiceContext service_context = (ServiceContext)m_connection_context.getServiceContext();
            Object[] delayed_contexts = m_delayed_contexts.getAllValues();
            for(int i = 0; i < delayed_contexts.length; i++) {
                try {
                    CommonContext context = (CommonContext)(delayed_contexts[i]);
                    removeDestinationAgent(service_context, context);
                } catch(JMSException e) {
                    LogService ls = m_connection_context.getServiceContext().getLogService();
                    ls.exception(500, LOG_COMPONENT, e);
                }
            }
            // The map is cleared even when some removals failed, so a later reset does not retry
            // them.
            m_delayed_contexts.clear();
        }
    }
    
    public ConnectionContext getConnectionContext() {
        return m_connection_context;
    }
    
    public TransactionContext getTransactionContext() {
        return m_transaction_context;
    }
    
    public boolean isTransacted() {
        return m_transaction_context != null;
    }
    
    public void registerContext(CommonContext context) throws JMSException {
        // The session link is set first, so a consumer started below can reach this session
        // through it.
        context.setSessionContext(this);
        m_contexts.put(context.getID(), context);
        
        RegistryService registry_service = m_connection_context.getServiceContext().getRegistryService();
        DestinationContext destination_context = context.getDestinationContext();
        // Every context raises its destination's reference count. Consumers and browsers also
        // raise its consumer count, and removeDestinationAgent lowers both counts again.
        registry_service.registerDestinationContext(destination_context);
        destination_context.incrementReferenceCount();
        
        if(context instanceof ProducerContext) {
            registry_service.registerProducerContext((ProducerContext)context);
        } else if(context instanceof ConsumerContext) {
            registry_service.registerConsumerContext((ConsumerContext)context);
            // A consumer that joins a started session starts at once; in any other state it waits
            // for the session's start.
            if(m_state == STARTED) {
                context.start();
            }
            destination_context.incrementConsumersCount();
        } else if(context instanceof BrowserContext) {
            registry_service.registerBrowserContext((BrowserContext)context);
            destination_context.incrementConsumersCount();
        }
    }
    
    /**
     * A context's own close uses this form, and with an unknown count the context is never
     * delayed.
     */
    public void unregisterContext(long context_id) throws JMSException {
        unregisterContext(context_id, UNKNOWN_CONSUMED_MESSAGES);
    }
    
    /**
     * A context is delayed only if the map exists, the context is not already delayed, the mode is
     * client-acknowledge or a transaction is open, and consumed_msgs is above 0. With -1 or 0 it is
     * removed at once. A delayed consumer or browser is only stopped with the delayed flag. Its
     * destination counts stay until reset.
     */
    public void unregisterContext(long context_id, int consumed_msgs) throws JMSException {
        // The lookup also sees delayed contexts, so unregistering an id that is already delayed
        // reaches the else branch and removes that context for good.
        CommonContext context = getContext(context_id);
        m_contexts.remove(context_id);
        ServiceContext service_context = (ServiceContext)m_connection_context.getServiceContext();
        // Example: in client-acknowledge mode, unregistering consumer 7 with 3 consumed messages
        // parks it and sends DELAYED with count 3. A second call for id 7 then finds it in the
        // delayed map and removes it, sending whatever count is given.
        if(m_delayed_contexts != null && 
                !m_delayed_contexts.containsKey(context_id) && 
                (m_mode == MODE_CLIENT_ACKNOWLEDGE || m_transaction_context != null) &&
                consumed_msgs > 0) {
            m_delayed_contexts.put(context.getID(), context);
            // A producer is only parked and gets no state request.
            if(context instanceof ConsumerContext || context instanceof BrowserContext) {
                stopConsumer(context, consumed_msgs, true);                
            }
        } else {              
            // An already delayed context is removed now, so reset does not remove it again.
            if(m_delayed_contexts != null) {
                m_delayed_contexts.remove(context_id);
            }
            // Producers get a remove request with context id 0; consumers and browsers get one
            // with their own id.
            removeDestinationAgent(service_context, context, consumed_msgs);
        } 
    }
    
    /**
     * Live contexts are checked before delayed ones, so an id found in both maps resolves to the
     * live context.
     */
    public CommonContext getContext(long context_id) {
        CommonContext context = (CommonContext)m_contexts.get(context_id);
        if(context == null && m_delayed_contexts != null) {
            context = (CommonContext)m_delayed_contexts.get(context_id);
        }
        return context;
    }
    
    /**
     * Builds a STARTED consumer-state request for the context's destination and id and passes it
     * to the routing service's synchronous send. The browser and consumer start methods call this.
     */
    protected void startConsumer(CommonContext consumer_context) throws JMSException {
        ServiceContext service_context = (ServiceContext)m_connection_context.getServiceContext();
        RoutingService routing_service = service_context.getRoutingService();
        DestinationContext destination_context = consumer_context.getDestinationContext();
        
        PacketFactory packet_factory = service_context.getPacketFactory();
        
        Packet request = packet_factory.createAgentSetConsumerStateRequest(
                destination_context.getID(), 
                consumer_context.getID(), 
                AgentSetConsumerStateRequest.STARTED);
        // Each request gets a new message context initialized with the service context, this
        // session and the packet.
        MessageContextImpl message_context = new MessageContextImpl();
        message_context.initialize(service_context, this, request);
        routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
    }
    
    protected void stopConsumer(CommonContext consumer_context, boolean is_delayed) throws JMSException {
        stopConsumer(consumer_context, UNKNOWN_CONSUMED_MESSAGES, is_delayed);
    }
    
    /**
     * A known consumed count travels in the request, and -1 selects the form without a count;
     * is_delayed picks DELAYED over STOPPED. Example: unregisterContext with 3 consumed sends
     * DELAYED with 3, while a consumer's stop sends STOPPED with no count.
     */
    protected void stopConsumer(CommonContext consumer_context, int consumed_msgs, boolean is_delayed) throws JMSException {
        ServiceContext service_context = (ServiceContext)m_connection_context.getServiceContext();
        RoutingService routing_service = service_context.getRoutingService();
        DestinationContext destination_context = consumer_context.getDestinationContext();
        PacketFactory packet_factory = service_context.getPacketFactory();
        Packet request = null;
        if(consumed_msgs != UNKNOWN_CONSUMED_MESSAGES) {
            request = packet_factory.createAgentSetConsumerStateRequest(
                    destination_context.getID(), 
                    consumer_context.getID(), 
                    consumed_msgs, 
                    is_delayed ? AgentSetConsumerStateRequest.DELAYED : AgentSetConsumerStateRequest.STOPPED);
        } else {
            request = packet_factory.createAgentSetConsumerStateRequest(
                    destination_context.getID(), 
                    consumer_context.getID(), 
                    is_delayed ? AgentSetConsumerStateRequest.DELAYED : AgentSetConsumerStateRequest.STOPPED);            
        }
        MessageContextImpl message_context = new MessageContextImpl();
        message_context.initialize(service_context, this, request);
        routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
    }
    
    /**
     * Counts only live contexts, so delayed producers are left out. Like the two counts below, it
     * walks every live context on each call.
     */
    public int getNumProducers() {
        Object[] contexts = m_contexts.getAllValues();
        int n = 0;
        for(int i = 0; i < contexts.length; i++) {
            if(contexts[i] instanceof ProducerContext) {
                n++;
            }
        }        
        return n;
    }
    
    /**
     * Delayed consumers are not counted.
     */
    public int getNumConsumers() {
        Object[] contexts = m_contexts.getAllValues();
        int n = 0;
        for(int i = 0; i < contexts.length; i++) {
            if(contexts[i] instanceof ConsumerContext) {
                n++;
            }
        }        
        return n;
    }
    
    /**
     * Delayed browsers are not counted.
     */
    public int getNumBrowsers() {
        Object[] contexts = m_contexts.getAllValues();
        int n = 0;
        for(int i = 0; i < contexts.length; i++) {
            if(contexts[i] instanceof BrowserContext) {
                n++;
            }
        }        
        return n;
    }
    
    /**
     * Sends the remove request without a consumed count; reset uses this form.
     */
    private void removeDestinationAgent(ServiceContext service_context, CommonContext context) throws JMSException {
        removeDestinationAgent(service_context, context, UNKNOWN_CONSUMED_MESSAGES);
    }
        
    /**
     * Asks the destination container to drop this context's agent, then lowers the destination
     * counts that registerContext raised. The registry entry is removed in the finally block even
     * when building or sending the request throws, but in that case the counts are left as they
     * were.
     */
    private void removeDestinationAgent(ServiceContext service_context, CommonContext context, int consumed_msgs) throws JMSException {
        RoutingService routing_service = service_context.getRoutingService();
        RegistryService registry_service = service_context.getRegistryService();
        long context_id = context.getID();
        Packet request = null;        
        try {
            DestinationContext destination_context = context.getDestinationContext();
            PacketFactory packet_factory = service_context.getPacketFactory();
            // Only -1 selects the form without a count; any other value, 0 included, is sent
            // along.
            if(consumed_msgs != UNKNOWN_CONSUMED_MESSAGES) {
                request = packet_factory.createAgentRemoveRequest(
                        destination_context.getID(), 
                        (context instanceof ProducerContext) ? 0 : context_id, 
                        "",
                        consumed_msgs);
            } else {
                request = packet_factory.createAgentRemoveRequest(
                        destination_context.getID(), 
                        (context instanceof ProducerContext) ? 0 : context_id, 
                        "");
            }
            MessageContextImpl message_context = new MessageContextImpl();
            message_context.initialize(service_context, this, request);
            routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
            // Reached only after the send returns normally.
            destination_context.decrementReferenceCount();
            if(!(context instanceof ProducerContext)) {
                destination_context.decrementConsumersCount();
            }
        } finally {
            if(context instanceof ProducerContext) {
                registry_service.unregisterProducerContext(context_id);
            } else if(context instanceof ConsumerContext) {
                registry_service.unregisterConsumerContext(context_id);
            } else if(context instanceof BrowserContext) {
                registry_service.unregisterBrowserContext(context_id);
            }
        }
    }
    
}
