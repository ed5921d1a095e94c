/*
 * Combines two optional checks into one decision per message: a selector string, evaluated by an
 * Interpretator over a Selector built from it, and a LocalMessageSelector built from the
 * connection and subscriber IDs. A check that was not configured counts as a match, so the result
 * is the AND of the configured checks. For messages flagged as having a big header, the header
 * bytes are loaded from the repository before the checks and the payload is cleared after them.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import com.sap.jms.server.destinationcontainer.messagequeue.impl.MessageRepository;
import com.sap.jms.server.protocol.message.MessageRequest;

import javax.jms.JMSException;

public class MessageSelector
{

    Interpretator interpreter = null;
    LocalMessageSelector m_local_selector = null;
    MessageRepository messageRepository = null;

    /**
     * Only the selector string is checked; m_local_selector stays null.
     */
    public MessageSelector(MessageRepository messageStore, 
            String selectorStr) throws JMSException {
        messageRepository = messageStore;
        interpreter = new Interpretator(new Selector(selectorStr));
    }

    public MessageSelector(MessageRepository messageStore,
            String selectorStr,
            long connectionID,
            int subscriberID,
            boolean isNoLocal) throws JMSException
    {
        messageRepository = messageStore;
        interpreter = new Interpretator(new Selector(selectorStr));
        m_local_selector = new LocalMessageSelector(connectionID, subscriberID, isNoLocal);
    }

    /**
     * interpreter stays null here, so only the local check runs.
     */
    public MessageSelector(MessageRepository messageStore,
            long connectionID,
            int subscriberID,
            boolean isNoLocal) throws JMSException
    {
        messageRepository = messageStore;
        m_local_selector = new LocalMessageSelector(connectionID, subscriberID, isNoLocal);
    }

    public boolean matches(MessageRequest message) throws JMSException {
        boolean match_str_selector = true;
        boolean match_local_selector = true;

        // The header bytes are loaded before either check reads the message.
        if (message.isBigHeader())
          messageRepository.readBigHeaderBytes(message);

        if (interpreter != null) {
            // The message is bound to the interpreter before it is asked to match.
            interpreter.setMessage(message);
            match_str_selector = interpreter.matches();
        }
        if (m_local_selector != null) {
            match_local_selector = m_local_selector.matches(message);
        }

        if (message.isBigHeader()) {
          // Drops the bytes loaded above once both checks are done.
          message.clearPayload();
        }
        
        return match_str_selector && match_local_selector;
    }
}
