/*
 * Handles session-level protocol requests on the server. canProcess admits session create, close,
 * commit, rollback, start, stop and recover requests, and admits message and acknowledge requests
 * only when the session is transacted. process then dispatches each request to a private handler
 * that builds a response packet with the inherited packet factory. In a transacted session, sent
 * messages and acknowledgements are only written to the service's transaction log under the
 * session's TransactionContext. Commit replays the logged messages and sends merged
 * acknowledgements to each destination, while rollback sends recover requests instead. Commit,
 * rollback and recover repoint the shared MessageContext at each forwarded packet and put the
 * original request back in a finally block.
 */
package com.sap.jms.server.sessioncontainer.handler;

import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.MessageAcknowledgeRequest;
import com.sap.jms.protocol.notification.SessionCloseRequest;
import com.sap.jms.protocol.notification.SessionCommitRequest;
import com.sap.jms.protocol.notification.SessionCreateRequest;
import com.sap.jms.protocol.notification.SessionRecoverRequest;
import com.sap.jms.protocol.notification.SessionRollbackRequest;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.MessageContext;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.exception.JMSServerIllegalStateException;
import com.sap.jms.server.exception.JMSServerTransactionRolledBackException;
import com.sap.jms.server.handler.Handler;
import com.sap.jms.server.handler.HandlerImpl;
import com.sap.jms.server.protocol.PacketTypes;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.protocol.notification.AgentAcknowledgeRequest;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ServiceContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;
import com.sap.jms.server.sessioncontainer.context.TransactionContext;
import com.sap.jms.server.sessioncontainer.transactionlog.TransactionLog;

import javax.jms.JMSException;

/**
 * Stateless apart from the inherited packet factory; all per-request state travels in the
 * MessageContext passed to each method.
 */
public class SessionHandler extends HandlerImpl implements Handler {

    /**
     * Tag passed to the log service when a single forwarded message or acknowledgement fails
     * during commit and is logged rather than thrown.
     */
    final static String log_component_name = "server.sessioncontainer.handler.SessionHandler";

    public boolean canProcess(MessageContext message_context) throws JMSException {
        int type = message_context.getRequest().getPacketType();
        SessionContext session_context = message_context.getSessionContext();
        // A request with no session context counts as non-transacted, so message and acknowledge
        // packets without a session are refused here and left to other handlers.
        boolean is_transacted = (session_context != null ? session_context.isTransacted() : false);
        // session create, close, commit, rollback, start, stop and recover; message and acknowledge requests only in transacted sessions
        return type == PacketTypes.SESSION_CREATE_REQUEST || type == PacketTypes.SESSION_CLOSE_REQUEST ||
               type == PacketTypes.SESSION_COMMIT_REQUEST || type == PacketTypes.SESSION_ROLLBACK_REQUEST ||
               type == PacketTypes.SESSION_START_REQUEST || type == PacketTypes.SESSION_STOP_REQUEST ||
               type == PacketTypes.SESSION_RECOVER_REQUEST || (is_transacted && (type == PacketTypes.MESSAGE_ACKNOWLEDGE_REQUEST ||
               (type >= PacketTypes.BYTES_MESSAGE && type <= PacketTypes.GENERIC_MESSAGE)));
    }

    public Packet process(MessageContext message_context) throws JMSException {
        int type = message_context.getRequest().getPacketType();
        // The state is set before dispatch because the handlers below reuse this context for
        // forwarded packets.
        message_context.setState((byte) 2);
        switch (type) {
            case PacketTypes.SESSION_CLOSE_REQUEST:
                return onCloseRequest(message_context);
            case PacketTypes.SESSION_CREATE_REQUEST:
                return onCreateRequest(message_context);
            case PacketTypes.SESSION_COMMIT_REQUEST:
                return onCommitRequest(message_context);
            case PacketTypes.SESSION_ROLLBACK_REQUEST:
                return onRollbackRequest(message_context);
            case PacketTypes.SESSION_RECOVER_REQUEST:
                return onRecoverRequest(message_context);
            case PacketTypes.SESSION_START_REQUEST:
                return onStartRequest(message_context);
            case PacketTypes.SESSION_STOP_REQUEST:
                return onStopRequest(message_context);
            case PacketTypes.BYTES_MESSAGE:
            case PacketTypes.TEXT_MESSAGE:
            case PacketTypes.STREAM_MESSAGE:
            case PacketTypes.MAP_MESSAGE:
            case PacketTypes.OBJECT_MESSAGE:
            case PacketTypes.GENERIC_MESSAGE:
                return onMessageRequest(message_context);
            case PacketTypes.MESSAGE_ACKNOWLEDGE_REQUEST:
                return onAcknowledgeRequest(message_context);
        }
        // Reached only by a type that has no case above; the state is put back to 1 before the
        // inherited helper throws.
        message_context.setState((byte) 1);
        throwCannotHandleRequestException(message_context);
        return null; // will not be reached
    }

    /**
     * Registers a new session on the connection with the requested mode, then builds the unique ID
     * base used for message IDs.
     */
    private Packet onCreateRequest(MessageContext message_context) throws JMSException {
        SessionCreateRequest request = (SessionCreateRequest)message_context.getRequest();
        ConnectionContext connection_context = message_context.getConnectionContext();
        SessionContext session_context = connection_context.registerSessionContext(request.getMode());
        long message_id_base = 0;
        try {
            // Only transacted sessions get a TransactionContext, created in the log under the new
            // session ID; later commit, rollback, message and acknowledge handlers find it through
            // getTransactionContext and treat null as non-transacted.
            if (request.isTransacted()) {
                TransactionLog tx_log = ((ServiceContext)message_context.getServiceContext()).getTransactionLog();
                TransactionContext tx_context = tx_log.create(session_context.getID());
                session_context.initialize(tx_context);
            }
            // Takes the message ID base from the engine's administrative locking counter, which
            // yields an increasing number on each call, so sessions created one after another get
            // different bases.
            message_id_base = ((com.sap.engine.frame.ServiceContext)message_context.getServiceContext().getApplicationServiceContext()).getCoreContext().getLockingContext().getAdministrativeLocking().getUniqueIncreasingNumber(); 
        } catch (JMSException ex) {
            // JMSExceptions keep their own type; any other failure from the log or the engine
            // lookup is wrapped as an INTERNAL server exception.
            throw ex;
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
        }
        return m_packet_factory.createSessionCreateResponse(session_context.getConnectionContext().getUniqueID(), session_context.getID(), message_id_base);
    }

    private Packet onCloseRequest(MessageContext message_context) throws JMSException {
        SessionCloseRequest request = (SessionCloseRequest)message_context.getRequest();
        SessionContext session_context = message_context.getSessionContext();
        // Closing is delegated to the session context; the response echoes the connection and
        // session IDs taken from the request itself.
        session_context.close();
        return m_packet_factory.createSessionCloseResponse(request.getConnectionID(), request.getSessionID());
    }

    /**
     * Commit runs in two phases under the transaction context's lock: first the logged MSG records
     * are replayed, then the ACK records are merged with the request's own acknowledgements and
     * sent per destination.
     */
    private Packet onCommitRequest(MessageContext message_context) throws JMSException {
        SessionCommitRequest request = (SessionCommitRequest)message_context.getRequest();
        SessionContext session_context = message_context.getSessionContext();
        ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
        RegistryService registry_service = service_context.getRegistryService();
        RoutingService routing_service = service_context.getRoutingService();
        // Counts successful sends across both phases; only a failure while it is still zero aborts
        // the commit, so once anything has been delivered, later failures are parked in
        // persistency instead of undoing the delivered part.
        int num_commits = 0;
        TransactionLog tx_log = service_context.getTransactionLog();
        TransactionContext tx_context = session_context.getTransactionContext();
        // A session created without transaction has no context, so commit is refused with an
        // illegal-state error before any log access.
        if (tx_context == null) {
            throw new JMSServerIllegalStateException(JMSExceptionEnum.COMMIT_ON_NON_TRANSACTED_SESSION, session_context.getID());
        }
        // Locking the transaction context keeps message and acknowledge requests of the same
        // session from appending to the log while it is being replayed and cleared.
        synchronized (tx_context) {
            try {
                // Rewinds the log read position to the first record and marks the transaction as
                // committing before anything is replayed.
                tx_log.reset(tx_context);
                tx_log.setCommitState(tx_context, TransactionLog.STATE_COMMIT);
                for (MessageRequest message; (message = tx_log.readMessage(tx_context)) != null; ) {
                    DestinationContext destination_context = registry_service.getDestinationContext(message.getJMSDestinationID());
                    ((MessageContextImpl)message_context).initialize(message);
                    try {
                        routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
                        num_commits++;
                    } catch (Exception ex) {
                        service_context.getLogService().exception(log_component_name, ex);
                        // Failure on the first send means nothing has been delivered yet, so the
                        // whole transaction is reported as rolled back.
                        if (num_commits == 0) {
                            throw new JMSServerTransactionRolledBackException(JMSExceptionEnum.COMMIT_FAILED_ON_TRANSACTED_SESSION, session_context.getID(), ex);
                        }
                        // After at least one successful send, a failed message is logged and
                        // stored for its destination through the persistency service instead of
                        // failing the commit.
                        service_context.getPersistencyService().storeMessageInTxLog(destination_context.getID(), message);
                    } finally {
                        // Marks the record as committed in every case, including when the
                        // rolled-back exception is about to be thrown.
                        tx_log.commitMessage(tx_context, message);
                    }
                }
                // A second rewind is needed because the message loop consumed the log; this pass
                // reads only ACK records.
                tx_log.reset(tx_context);
                long[] consumer_ids = request.getConsumerIDs();
                int[] message_counts = request.getMessageCounts();
                // Each logged acknowledgement is appended to the arrays from the request; for
                // example request IDs {3}, counts {2} plus a logged {3,4}, {1,1} give {3,3,4},
                // {2,1,1}, which the next call collapses to {3,4}, {3,1}.
                for (MessageAcknowledgeRequest acknowledgement; (acknowledgement = tx_log.readAcknowledgement(tx_context)) != null; ) {
                    long[] new_consumer_ids = acknowledgement.getConsumerIDs();
                    int[] new_message_counts = acknowledgement.getMessageCounts();
                    long[] old_consumer_ids = consumer_ids;
                    int[] old_message_counts = message_counts;
                    consumer_ids = new long[old_consumer_ids.length + new_consumer_ids.length];
                    System.arraycopy(old_consumer_ids, 0, consumer_ids, 0, old_consumer_ids.length);
                    System.arraycopy(new_consumer_ids, 0, consumer_ids, old_consumer_ids.length, new_consumer_ids.length);
                    message_counts = new int[old_message_counts.length + new_message_counts.length];
                    System.arraycopy(old_message_counts, 0, message_counts, 0, old_message_counts.length);
                    System.arraycopy(new_message_counts, 0, message_counts, old_message_counts.length, new_message_counts.length);
                    tx_log.commitAcknowledgement(tx_context, acknowledgement);
                }
                // Duplicate consumer IDs are merged in place, so consumer_ids and message_counts
                // stay index-aligned with the returned consumer contexts.
                ConsumerContext[] consumer_contexts = computeSetOfConsumerContexts(session_context, consumer_ids, message_counts, true);
                DestinationContext[] destination_contexts = computeIrreducibleSetOfDestinationContexts(consumer_contexts);
                for (int i = 0; i < destination_contexts.length; i++) {
                    DestinationContext destination_context = destination_contexts[i];
                    // One acknowledgement packet per destination carries only the consumer IDs and
                    // summed counts of consumers reading from that destination.
                    AgentAcknowledgeRequest new_request = (AgentAcknowledgeRequest)m_packet_factory.createAgentAcknowledgeRequest(destination_context.getID(), getConsumerIDsForDestination(destination_context, consumer_contexts, consumer_ids), getMessageCountsForDestination(destination_context, consumer_contexts, message_counts));
                    ((MessageContextImpl)message_context).initialize(new_request);
                    try {
                        routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
                        num_commits++;
                    } catch (Exception ex) {
                        service_context.getLogService().exception(log_component_name, ex);
                        // num_commits still includes the messages sent above, so an
                        // acknowledgement failure aborts only when no message and no earlier
                        // acknowledgement went through.
                        if (num_commits == 0) {
                            throw new JMSServerTransactionRolledBackException(JMSExceptionEnum.COMMIT_FAILED_ON_TRANSACTED_SESSION, session_context.getID(), ex);
                        }
                        // A failed acknowledgement is kept for its destination through the
                        // persistency service, just as a failed message is in the first phase.
                        service_context.getPersistencyService().storeAcknowledgementInTxLog(destination_context.getID(), new_request);
                    }
                }
                // The session is reset only after both phases complete; an abort skips it.
                session_context.reset();
                return m_packet_factory.createSessionCommitResponse(session_context.getConnectionContext().getUniqueID(), session_context.getID());
            } catch (JMSException ex) {
                throw ex;
            } catch (Exception ex) {
                // Unchecked failures, including ones from the log, surface to the client as a
                // rolled-back transaction.
                throw new JMSServerTransactionRolledBackException(JMSExceptionEnum.COMMIT_FAILED_ON_TRANSACTED_SESSION, session_context.getID(), ex);
            } finally {
                // The log is cleared for this context whether the commit succeeded or not, so a
                // failed commit does not leave records to be replayed again.
                if (tx_log != null) tx_log.clear(tx_context);
                ((MessageContextImpl)message_context).initialize(request);
            }
        }
    }

    /**
     * Rollback discards the logged messages by never replaying them and asks each destination to
     * redeliver the acknowledged messages.
     */
    private Packet onRollbackRequest(MessageContext message_context) throws JMSException {
        SessionRollbackRequest request = (SessionRollbackRequest)message_context.getRequest();
        SessionContext session_context = message_context.getSessionContext();
        ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
        RoutingService routing_service = service_context.getRoutingService();
        DestinationContext destination_context = null;
        TransactionLog tx_log = service_context.getTransactionLog();
        TransactionContext tx_context = session_context.getTransactionContext();
        if (tx_context == null) {
            throw new JMSServerIllegalStateException(JMSExceptionEnum.ROLLBACK_ON_NON_TRANSACTED_SESSION, session_context.getID());
        }
        // Same lock as commit, so rollback and commit of one session cannot interleave on the log.
        synchronized (tx_context) {
            try {
                tx_log.reset(tx_context);
                // Only ACK records are read here; MSG records are dropped when the log is cleared
                // in finally.
                tx_log.setCommitState(tx_context, TransactionLog.STATE_ROLLBACK);
                long[] consumer_ids = request.getConsumerIDs();
                int[] message_counts = request.getMessageCounts();
                // Merges logged acknowledgements with the request's arrays exactly as commit does,
                // so duplicates are summed by the next call.
                for (MessageAcknowledgeRequest acknowledgement; (acknowledgement = tx_log.readAcknowledgement(tx_context)) != null; ) {
                    long[] new_consumer_ids = acknowledgement.getConsumerIDs();
                    int[] new_message_counts = acknowledgement.getMessageCounts();
                    long[] old_consumer_ids = consumer_ids;
                    int[] old_message_counts = message_counts;
                    consumer_ids = new long[old_consumer_ids.length + new_consumer_ids.length];
                    System.arraycopy(old_consumer_ids, 0, consumer_ids, 0, old_consumer_ids.length);
                    System.arraycopy(new_consumer_ids, 0, consumer_ids, old_consumer_ids.length, new_consumer_ids.length);
                    message_counts = new int[old_message_counts.length + new_message_counts.length];
                    System.arraycopy(old_message_counts, 0, message_counts, 0, old_message_counts.length);
                    System.arraycopy(new_message_counts, 0, message_counts, old_message_counts.length, new_message_counts.length);
                    tx_log.commitAcknowledgement(tx_context, acknowledgement);
                }
                ConsumerContext[] consumer_contexts = computeSetOfConsumerContexts(session_context, consumer_ids, message_counts, true);
                DestinationContext[] destination_contexts = computeIrreducibleSetOfDestinationContexts(consumer_contexts);
                for (int i = 0; i < destination_contexts.length; i++) {
                    destination_context = destination_contexts[i];
                    Packet new_request = m_packet_factory.createAgentRecoverRequest(destination_context.getID(), getConsumerIDsForDestination(destination_context, consumer_contexts, consumer_ids), getMessageCountsForDestination(destination_context, consumer_contexts, message_counts));
                    ((MessageContextImpl)message_context).initialize(new_request);
                    // Unlike commit, a failed destination is not tolerated: the first error ends
                    // the loop and leaves later destinations without a recover request.
                    routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
                }
                session_context.reset();
            } catch (JMSException ex) {
                throw ex;
            } catch (Exception ex) {
                // Non-JMS failures are wrapped as a plain server exception for failed rollback,
                // not as a rolled-back transaction.
                throw new JMSServerException(JMSExceptionEnum.ROLLBACK_FAILED_ON_TRANSACTED_SESSION, session_context.getID(), ex);
            } finally {
                if (tx_log != null) tx_log.clear(tx_context);
                ((MessageContextImpl)message_context).initialize(request);
            }
        }
        // Built outside the synchronized block; reached only when the loop and reset finished
        // without throwing.
        return m_packet_factory.createSessionRollbackResponse(session_context.getConnectionContext().getUniqueID(), session_context.getID());
    }

    private Packet onStartRequest(MessageContext message_context) throws JMSException {
        SessionContext session_context = message_context.getSessionContext();
        // Start and stop only toggle the session context and answer with the connection's unique
        // ID and the session ID.
        session_context.start();
        return m_packet_factory.createSessionStartResponse(session_context.getConnectionContext().getUniqueID(), session_context.getID());
    }

    private Packet onStopRequest(MessageContext message_context) throws JMSException {
        SessionContext session_context = message_context.getSessionContext();
        session_context.stop();
        return m_packet_factory.createSessionStopResponse(session_context.getConnectionContext().getUniqueID(), session_context.getID());
    }

    /**
     * Recover works without a transaction log: only the consumer IDs and counts in the request are
     * used to send recover requests to each destination.
     */
    private Packet onRecoverRequest(MessageContext message_context) throws JMSException {
        SessionRecoverRequest request = (SessionRecoverRequest)message_context.getRequest();
        SessionContext session_context = message_context.getSessionContext();
        ServiceContext service_context = (ServiceContext)message_context.getServiceContext();
        RoutingService routing_service = service_context.getRoutingService();
        long[] consumer_ids = request.getConsumerIDs();
        int[] message_counts = request.getMessageCounts();
        // The request's arrays are compacted in place, so the later per-destination lookups must
        // use these same arrays.
        ConsumerContext[] consumer_contexts = computeSetOfConsumerContexts(session_context, consumer_ids, message_counts, true);
        DestinationContext[] destination_contexts = computeIrreducibleSetOfDestinationContexts(consumer_contexts);
        try {
            for (int i = 0; i < destination_contexts.length; i++) {
                DestinationContext destination_context = destination_contexts[i];
                Packet new_request = m_packet_factory.createAgentRecoverRequest(destination_context.getID(), getConsumerIDsForDestination(destination_context, consumer_contexts, consumer_ids), getMessageCountsForDestination(destination_context, consumer_contexts, message_counts));
                ((MessageContextImpl)message_context).initialize(new_request);
                routing_service.sendToDestinationContainerSynchronously(destination_context, message_context);
            }
            session_context.reset();
        } finally {
            ((MessageContextImpl)message_context).initialize(request);
            // After the context has carried the recover packets, its state is put back to 2, the
            // value process set before dispatch.
            message_context.setState((byte) 2);
        }
        return m_packet_factory.createSessionRecoverResponse();
    }

    /**
     * In a transacted session a sent message is only logged, as a MSG record; it reaches its
     * destination when onCommitRequest replays it.
     */
    private Packet onMessageRequest(MessageContext message_context) throws JMSException {
        SessionContext session_context = message_context.getSessionContext();
        MessageRequest request = (MessageRequest)message_context.getRequest();
        TransactionLog tx_log = ((ServiceContext)message_context.getServiceContext()).getTransactionLog();
        // The illegal-state check guards direct calls; through canProcess a message reaches here
        // only for a transacted session.
        TransactionContext tx_context = session_context.getTransactionContext();
        if (tx_context == null) {
            throw new JMSServerIllegalStateException(JMSExceptionEnum.COMMIT_ON_NON_TRANSACTED_SESSION, session_context.getID());
        }
        synchronized (tx_context) {
            // Stored under the transaction context's lock so it cannot land in the log while
            // commit or rollback replays and clears it.
            tx_log.store(tx_context, TransactionLog.MSG, request);
        }
        // The response echoes the session ID and the message's JMS ID as bytes, so the send is
        // confirmed before the message is delivered.
        return m_packet_factory.createMessageResponse(session_context.getID(), request.getJMSMessageIDAsBytes());
    }

    private Packet onAcknowledgeRequest(MessageContext message_context) throws JMSException {
        SessionContext session_context = message_context.getSessionContext();
        TransactionLog tx_log = ((ServiceContext)message_context.getServiceContext()).getTransactionLog();
        TransactionContext tx_context = session_context.getTransactionContext();
        if (tx_context == null) {
            // Mirrors onMessageRequest: a session without a transaction context is rejected.
            throw new JMSServerIllegalStateException(JMSExceptionEnum.COMMIT_ON_NON_TRANSACTED_SESSION, session_context.getID());
        }
        synchronized (tx_context) {
            // Acknowledgements are logged as ACK records and take effect at commit or rollback.
            tx_log.store(tx_context, TransactionLog.ACK, message_context.getRequest());
        }
        return m_packet_factory.createMessageAcknowledgeResponse();
    }

    /**
     * With irreducible set, zero IDs are skipped and repeated IDs are folded into their first
     * entry with summed counts, compacting both arrays in place; nc never exceeds i, so no unread
     * entry is overwritten. Example: IDs {5,7,5,0,7}, counts {1,2,3,4,5} become IDs {5,7,...},
     * counts {4,7,...} with nc 2, and the count paired with ID 0 is dropped.
     */
    private ConsumerContext[] computeSetOfConsumerContexts(SessionContext session_context, long[] consumer_ids, int[] message_counts, boolean irreducible) throws JMSException {
        int nc;
        if (irreducible) {
            nc = 0;
            for (int i = 0; i < consumer_ids.length; i++) {
                long consumer_id = consumer_ids[i];
                if (consumer_id == 0L) {
                    continue;
                }
                consumer_ids[nc] = consumer_ids[i];
                message_counts[nc] = message_counts[i];
                for (int j = i + 1; j < consumer_ids.length; j++) {
                    if (consumer_ids[j] != consumer_id) {
                        continue;
                    }
                    // Zeroing the duplicate makes the outer loop skip it when i reaches j.
                    consumer_ids[j] = 0L;
                    message_counts[nc] = message_counts[nc] + message_counts[j];
                }
                nc++;
            }
        } else {
            // Without compaction every entry is looked up as is, duplicates and zeros included.
            nc = consumer_ids.length;
        }
        ConsumerContext[] cc = new ConsumerContext[nc];
        for (int i = 0; i < nc; i++) {
            // Each consumer is looked up in the session by its ID; index i of the result matches
            // index i of the compacted arrays.
            cc[i] = (ConsumerContext)session_context.getContext(consumer_ids[i]);
        }
        return cc;
    }

    /**
     * Collects each distinct destination once, compared by reference, in order of first
     * appearance, then trims the array to the count found. Example: consumers on destinations A,
     * B, A give {A, B}.
     */
    private DestinationContext[] computeIrreducibleSetOfDestinationContexts(ConsumerContext[] consumer_contexts) throws JMSException {
        DestinationContext[] dcs = new DestinationContext[consumer_contexts.length];
        int i = 0; int num_ds = 0;
        while (i < consumer_contexts.length) {
            ConsumerContext cc = consumer_contexts[i];
            DestinationContext dc = cc.getDestinationContext();
            boolean found = false;
            for (int j = 0; j < num_ds; j++) {
                if (dcs[j] != dc) continue;
                found = true; break;
            }
            if (!found) dcs[num_ds++] = dc;
            i++;
        }
        // The copy is skipped when every consumer had a different destination, since the array is
        // already full.
        if (num_ds < dcs.length) {
            DestinationContext[] old = dcs;
            dcs = new DestinationContext[num_ds];
            System.arraycopy(old, 0, dcs, 0, num_ds);
        }
        return dcs;
    }

    /**
     * Counts matching consumers first to size the result exactly, then fills it; relies on
     * consumer_ids being index-aligned with consumer_contexts, as computeSetOfConsumerContexts
     * leaves them.
     */
    private long[] getConsumerIDsForDestination(DestinationContext destination_context, ConsumerContext[] consumer_contexts, long[] consumer_ids) throws JMSException {
        int nc = 0;
        for (int i = 0; i < consumer_contexts.length; i++) {
            if (consumer_contexts[i].getDestinationContext() != destination_context) continue;
            nc++;
        }
        long[] cc_ids = new long[nc];
        nc = 0;
        for (int i = 0; i < consumer_contexts.length; i++) {
            ConsumerContext cc = consumer_contexts[i];
            if (cc.getDestinationContext() != destination_context) continue;
            cc_ids[nc++] = consumer_ids[i];
        }
        return cc_ids;
    }

    /**
     * Same two-pass filter as getConsumerIDsForDestination, so both arrays list a destination's
     * consumers in the same order and their entries pair up by index.
     */
    private int[] getMessageCountsForDestination(DestinationContext destination_context, ConsumerContext[] consumer_contexts, int[] message_counts) throws JMSException {
        int nc = 0;
        for (int i = 0; i < consumer_contexts.length; i++) {
            if (consumer_contexts[i].getDestinationContext() != destination_context) continue;
            nc++;
        }
        int[] mcnts = new int[nc];
        nc = 0;
        for (int i = 0; i < consumer_contexts.length; i++) {
            ConsumerContext cc = consumer_contexts[i];
            if (cc.getDestinationContext() != destination_context) continue;
            mcnts[nc++] = message_counts[i];
        }
        return mcnts;
    }
}
