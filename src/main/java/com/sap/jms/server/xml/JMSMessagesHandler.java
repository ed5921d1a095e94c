/*
 * Extends the shared SAX message handler with the server-only pcntr and dead elements, storing
 * their text on the current server MessageRequest; every other closing tag goes to the superclass,
 * which is given a server packet factory.
 */
package com.sap.jms.server.xml;

import com.sap.jms.server.protocol.PacketFactoryImpl;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.xml.JMSSAXException;
import com.sap.jms.xml.MessageProcessor;
import com.sap.jms.xml.XMLExceptionEnum;

import org.xml.sax.SAXException;

public class JMSMessagesHandler extends com.sap.jms.xml.JMSMessagesHandler {
	public JMSMessagesHandler(MessageProcessor processor) {
		super(new PacketFactoryImpl(), processor);
	}
	
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
		try {
			if ("pcntr".equals(qName)) {
				endPCounter();
			} else if ("dead".equals(qName)) {
				endDeadMessage();
			} else {
				super.endElement(uri, localName, qName);
			}
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			// Other failures, such as pcntr text that Long.parseLong rejects, are wrapped with the
			// document id and line number from the locator; SAXExceptions pass through unchanged.
			throw new JMSSAXException(XMLExceptionEnum.EXCEPTION_CAUGHT_LOCATED, new Object[]{ locator.getSystemId(), new Integer(locator.getLineNumber()), e.getMessage() }, e);
		} 
    }

	private void endPCounter() {
		((MessageRequest)message).setPCounter(Long.parseLong(text.toString()));
	}

	/**
	 * Boolean.valueOf yields true only for the text true in any letter case; any other text gives
	 * false.
	 */
	private void endDeadMessage() {
		((MessageRequest)message).setUndeliverable(
			Boolean.valueOf(text.toString()));
	}
}
