/*
 * Writes server messages as XML through a SAX TransformerHandler: generateMessageXML opens the
 * document, appendMessages writes each message the iterator yields, and the document is then
 * closed. Each message gets the shared header, properties and body, followed by a meta element
 * with the server-only pcntr and dead values that JMSMessagesHandler reads back.
 */
package com.sap.jms.server.xml;

import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.service.PersistencyService;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

public class XMLWriter extends com.sap.jms.xml.XMLWriter {
	public static void generateMessageXML( PersistencyService.Iterator messages, OutputStream out) throws JMSException, SAXException, IOException, TransformerConfigurationException {
		TransformerHandler handler = com.sap.jms.xml.XMLWriter.startMessageXML(out);
		appendMessages(handler, messages);
		com.sap.jms.xml.XMLWriter.endMessageXML(handler);
	}
	
	/**
	 * Every element the iterator returns must be a server MessageRequest, or the cast throws.
	 */
	public static void appendMessages( TransformerHandler handler, PersistencyService.Iterator messages) throws JMSException, SAXException, IOException {
		while (messages.hasNext()) {
			MessageRequest message = (MessageRequest)messages.next();
			appendMessage(handler, message);
		}		
	}

	/**
	 * The metadata step casts the message to the server MessageRequest; meta is written after the
	 * body and before the message element closes.
	 */
	public static void appendMessage(TransformerHandler handler, com.sap.jms.protocol.message.MessageRequest message) throws SAXException, JMSException, IOException {
		com.sap.jms.xml.XMLWriter.startMessage(handler, message);
		com.sap.jms.xml.XMLWriter.appendHeader(handler, message);
		com.sap.jms.xml.XMLWriter.appendProperties(handler, message);
		com.sap.jms.xml.XMLWriter.appendBody(handler, message);
		appendMetaData(handler, (MessageRequest)message);
		com.sap.jms.xml.XMLWriter.endMessage(handler);
	}

	private static void appendMetaData(TransformerHandler handler, MessageRequest message) throws SAXException {
		handler.startElement("", "", "meta", EMPTY_ATTRIBUTES);
	    // The counter is written as decimal text, so 42 becomes a pcntr element holding 42, which
	    // Long.parseLong parses back.
	    com.sap.jms.xml.XMLWriter.appendTextElement(handler, "pcntr", Long.toString(message.getPCounter()));
	    // Written as the words true or false, which Boolean.valueOf on the reading side maps back
	    // to the same flag.
	    String undeliverable = message.isUndeliverable() ? "true" : "false";
	    com.sap.jms.xml.XMLWriter.appendTextElement(handler, "dead", undeliverable);
		handler.endElement("", "", "meta");
	}
}
