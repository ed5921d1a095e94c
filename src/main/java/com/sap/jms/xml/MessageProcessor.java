/*
 * Callback that receives each message request completed by the XML handler.
 */
package com.sap.jms.xml;

import com.sap.jms.protocol.message.MessageRequest;

import org.xml.sax.SAXException;

public interface MessageProcessor {

  public void onMessage(MessageRequest message) throws SAXException;
}
