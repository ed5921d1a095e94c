/*
 * Builds the shared XML message parser around the server handler, so parsed messages also receive
 * pcntr and dead values.
 */
package com.sap.jms.server.xml;

import com.sap.jms.xml.MessageProcessor;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLParser extends com.sap.jms.xml.XMLParser {
	public XMLParser(MessageProcessor processor) throws	SAXException, ParserConfigurationException {
		super(new JMSMessagesHandler(processor));
	}
}
