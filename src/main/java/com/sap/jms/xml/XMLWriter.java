/*
 * Marshals MessageRequest objects into the message-list XML document by pushing SAX events into a
 * TransformerHandler, which serializes them with a DOCTYPE naming jms-messages.dtd and indented
 * output. Callers either pass a whole array to generateMessageXML or drive the steps themselves on
 * one handler: startMessageXML once, appendMessage per request, then endMessageXML once. Each
 * message is written as a header, optional properties and a body, with byte content hex-encoded by
 * bytesToHexString, whose inverse is hexStringToBytes. The class keeps no state besides its
 * constants.
 */
package com.sap.jms.xml;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.message.MessageRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Contains methods for marshaling message to XML representation.
 */
public class XMLWriter implements XMLConstants {

    
    /**
     * Written as the DOCTYPE system ID and matched by suffix in XMLParser's EntityFinder, which
     * loads the DTD from the classpath path below. If the resource is renamed without moving the
     * file, the parser throws CANNOT_FIND_DTD.
     */
    public static final String JMS_MESSAGES_DTD = "jms-messages.dtd";
    public static final String JMS_MESSAGES_DTD_RESOURCE = "com/sap/jms/xml/" + JMS_MESSAGES_DTD;

    /**
     * Shared by every element written without attributes. It is only ever passed, never added to;
     * because it is a mutable AttributesImpl, adding to it would put those attributes on all such
     * elements.
     */
    public static final Attributes EMPTY_ATTRIBUTES = new AttributesImpl();
    /**
     * CDATA is the SAX attribute type name for plain string attributes, and it is passed with
     * every attribute written here.
     */
    public static final String ATTRIBUTE_TYPE_TEXT = "CDATA";
    /**
     * Indexed by a 4-bit value, so encoded output uses lower-case a to f. hexStringToBytes accepts
     * either case because Integer.parseInt does.
     */
    protected static final char[] hexTable = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f' };
    
	/**
	 * Writes the whole array as one document, and an empty array yields an empty message-list. If
	 * any message throws, endMessageXML is not reached and the stream holds a partial document.
	 */
	public static void generateMessageXML(final MessageRequest[] messageRequests, final OutputStream outputStream) throws SAXException,
			JMSException, IOException, TransformerConfigurationException {

	    TransformerHandler handler = startMessageXML(outputStream);
		
		for(int i = 0; i < messageRequests.length; i++) {
			appendMessage(handler, messageRequests[i]);
		}
		
		endMessageXML(handler);
	}
	
	/**
	 * The result must be set before startDocument, because the handler writes to it as events
	 * arrive. The returned handler is left inside the open message-list element, ready for
	 * appendMessage.
	 */
	public static TransformerHandler startMessageXML(final OutputStream outputStream) throws TransformerConfigurationException, SAXException {
		TransformerHandler handler = getTransformerHandler();
		configureTransformer(handler);
	    
	    StreamResult streamResult = new StreamResult(outputStream);
	    handler.setResult(streamResult);
	    
	    handler.startDocument();
	    
	    handler.startElement("", "", XMLConstants.ELEMENT_MESSAGE_LIST, EMPTY_ATTRIBUTES);
	    
	    return handler;
	}
	
	/**
	 * Call this once, after the last appendMessage, on the handler from startMessageXML. It closes
	 * the root element, and endDocument ends the event stream the transformer serializes.
	 */
	public static void endMessageXML(final TransformerHandler handler) throws SAXException {
		handler.endElement("", "", XMLConstants.ELEMENT_MESSAGE_LIST);
		handler.endDocument();
	}
	
	/**
	 * Children are emitted in the order header, properties, body, matching the example in
	 * XMLConstants. A request of unknown packet type fails in startMessage, before anything is
	 * written for it.
	 */
	public static void appendMessage(final TransformerHandler handler, final MessageRequest messageRequest) throws SAXException, JMSException, IOException {
		startMessage(handler, messageRequest);
		
		appendHeader(handler, messageRequest);
		appendProperties(handler, messageRequest);
		appendBody(handler, messageRequest);
		
		endMessage(handler);
	}

	/**
	 * Each byte becomes two hex digits, high nibble first. The byte is sign-extended to an int
	 * before the shift, so the 0xf mask is what keeps only the high nibble. Byte -1 shifts to
	 * 0x0fffffff, which masks to 15 and gives ff; byte 0x1a gives 1a. An empty array gives an
	 * empty string.
	 */
	public static String bytesToHexString(final byte[] raw) {
        StringBuffer s = new StringBuffer(raw.length * 2);
        for (int i = 0; i < raw.length; i++) {
            s.append(hexTable[raw[i] >>> 4 & 0xf]);
            s.append(hexTable[raw[i] & 0xf]);
        }
        return s.toString();
    }

    /**
     * Reads two characters per byte, so an odd trailing character is ignored: ab3 yields the one
     * byte 0xab. Values above 127 wrap on the cast, so ff gives -1. A pair that is not hex makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static final byte[] hexStringToBytes(String hex) {
        byte[] raw = new byte[hex.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return raw;
    }

    	/**
    	 * The cast requires the default TransformerFactory to also be a SAXTransformerFactory;
    	 * otherwise it throws ClassCastException. With no stylesheet the handler is an identity
    	 * transform, so SAX events are serialized unchanged.
    	 */
    	protected static TransformerHandler getTransformerHandler() throws TransformerConfigurationException {
	    SAXTransformerFactory tf;
	    tf = (SAXTransformerFactory) TransformerFactory.newInstance();
	    TransformerHandler handler = tf.newTransformerHandler();
	    return handler;
	}

	protected static void configureTransformer(final TransformerHandler handler) throws TransformerFactoryConfigurationError {
	    Transformer t = handler.getTransformer(); 
	    // The DOCTYPE names only the bare DTD file name, which XMLParser's EntityFinder resolves
	    // from the classpath.
	    t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,JMS_MESSAGES_DTD);
	    t.setOutputProperty(OutputKeys.INDENT, "yes");

	    // Indenting the xml: if the implementation doesn't support indent-amount does not change the amount for the indent
	    try {
	        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	    } catch (IllegalArgumentException x) {
	        // ignore
	        }
	}

    /**
     * Maps the packet type to the message element's type attribute. Any type outside the six
     * listed throws JMSSAXException with INTERNAL before the element is opened.
     */
    protected static void startMessage(final TransformerHandler handler, final MessageRequest messageRequest)
			throws JMSException, SAXException {
		AttributesImpl attributes = new AttributesImpl();
        int messageType = messageRequest.getPacketType();
        switch (messageType) {
		case PacketTypes.BYTES_MESSAGE:            
			attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MESSAGE_TYPE,
                    ATTRIBUTE_TYPE_TEXT, XMLConstants.ATTRIBUTE_MESSAGE_BYTES);
			break;
		case PacketTypes.OBJECT_MESSAGE:
            attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MESSAGE_TYPE, 
                        ATTRIBUTE_TYPE_TEXT, XMLConstants.ATTRIBUTE_MESSAGE_OBJECT);
			break;
        case PacketTypes.TEXT_MESSAGE:
            attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MESSAGE_TYPE,
                        ATTRIBUTE_TYPE_TEXT, XMLConstants.ATTRIBUTE_MESSAGE_TEXT);
            break;
        case PacketTypes.STREAM_MESSAGE:
            attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MESSAGE_TYPE,
                        ATTRIBUTE_TYPE_TEXT, XMLConstants.ATTRIBUTE_MESSAGE_STREAM);
            break;
        case PacketTypes.MAP_MESSAGE:
            attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MESSAGE_TYPE,
                        ATTRIBUTE_TYPE_TEXT, XMLConstants.ATTRIBUTE_MESSAGE_MAP);
            break;
        case PacketTypes.GENERIC_MESSAGE:
            attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MESSAGE_TYPE, 
                        ATTRIBUTE_TYPE_TEXT, XMLConstants.ATTRIBUTE_MESSAGE_GENERIC);
            break;
        default:
            throw new JMSSAXException(XMLExceptionEnum.INTERNAL);
		}
		handler.startElement("", "", XMLConstants.ELEMENT_MESSAGE, attributes);
	}

	protected static void endMessage(final TransformerHandler handler) throws SAXException {
		handler.endElement("", "", XMLConstants.ELEMENT_MESSAGE);
	}

	/**
	 * Destination, delivery mode, priority and redelivered are always written. Message ID,
	 * correlation ID and type are written only when not null, reply-to only when its ID is not 0,
	 * and timestamp and expiration only when positive.
	 */
	protected static void appendHeader(final TransformerHandler handler, final MessageRequest messageRequest) throws SAXException, BufferUnderflowException {
		handler.startElement("", "", XMLConstants.ELEMENT_HEADER, EMPTY_ATTRIBUTES);

		// jms-destination wraps a destination element whose type comes from isDestinationTopic.
		appendDestination(handler, XMLConstants.ELEMENT_JMS_DESTINATION,
                    messageRequest.getDestinationID(), messageRequest.isDestinationTopic());

		// delivery mode
		appendTextElement(handler, XMLConstants.ELEMENT_JMS_DELIVERY_MODE,
                    Integer.toString(messageRequest.getJMSDeliveryMode()));

		// priority
		appendTextElement(handler, XMLConstants.ELEMENT_JMS_PRIORITY,
                    Integer.toString(messageRequest.getJMSPriority()));

		// redelivered
        String redelivered = messageRequest.getJMSRedelivered() ? "true" : "false";
		appendTextElement(handler, XMLConstants.ELEMENT_JMS_REDELIVERED, redelivered);

		// message id
        String messageID = messageRequest.getJMSMessageID();
		if (messageID != null) {
			appendTextElement(handler, XMLConstants.ELEMENT_JMS_MESSAGE_ID, messageID);
		}
		
		// correlation id
        String corrID = messageRequest.getJMSCorrelationID();
		if (corrID != null) {
			appendTextElement(handler, XMLConstants.ELEMENT_JMS_CORRELATION_ID, corrID);
		}

		// reply to
        int replyToID = messageRequest.getJMSReplyToID();
        // A reply-to ID of 0 is taken to mean there is no reply-to destination, so no element is
        // written.
        if (replyToID != 0) {
            appendDestination(handler, XMLConstants.ELEMENT_JMS_REPLY_TO,
                        replyToID, messageRequest.isJMSReplyToTopic());
		}
		
		// type
        String type = messageRequest.getJMSType();
		if (type != null) {
			appendTextElement(handler, XMLConstants.ELEMENT_JMS_TYPE, type);
		}
		
		// timestamp
        long timestamp = messageRequest.getJMSTimestamp();
		// A timestamp or expiration of 0 or less is left out rather than written.
		if (timestamp > 0) {
			appendTextElement(handler, XMLConstants.ELEMENT_JMS_TIMESTAMP, Long.toString(timestamp));
		}
		
		// expiration
        long expiration = messageRequest.getJMSExpiration();
		if (expiration > 0) {
			appendTextElement(handler, XMLConstants.ELEMENT_JMS_EXPIRATION, Long.toString(expiration));
		}
		
		handler.endElement("", "", XMLConstants.ELEMENT_HEADER);
	}

	/**
	 * A null property map writes no properties element, while an empty map writes an empty one.
	 * Each key is cast to String and its value is looked up again by that key, so the order
	 * follows the map's key enumeration.
	 */
	protected static void appendProperties(final TransformerHandler handler, final MessageRequest messageRequest) throws SAXException, MessageFormatException, JMSException {
        HashMapObjectObject properties = messageRequest.getMessageProperties();
		if (properties != null) {
			handler.startElement("", "", XMLConstants.ELEMENT_PROPERTIES, EMPTY_ATTRIBUTES);

            Enumeration propNames = properties.keys();
            while (propNames.hasMoreElements()) {
                String name = (String)propNames.nextElement();
                appendPropertyElement(handler, name, properties.get(name));
			}
			
			handler.endElement("", "", XMLConstants.ELEMENT_PROPERTIES);
		}
	}

	/**
	 * The type attribute comes from getPropertyType, which yields an empty string for an unlisted
	 * class, and the value text is the value's toString. For example, Integer 5 gives type int
	 * with value 5.
	 */
	protected static void appendPropertyElement(final TransformerHandler handler, final String propertyName, final Object propertyValue) throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_PROPERTY_TYPE,
                    ATTRIBUTE_TYPE_TEXT, getPropertyType(propertyValue));
		handler.startElement("", "", XMLConstants.ELEMENT_PROPERTY, attributes);
		
		appendTextElement(handler, XMLConstants.ELEMENT_PROPERTY_NAME, propertyName);
        appendTextElement(handler, XMLConstants.ELEMENT_PROPERTY_VALUE, propertyValue.toString());
		
		handler.endElement("", "", XMLConstants.ELEMENT_PROPERTY);
	}

	/**
	 * A null body writes no body element. Other types cast the body by packet type: byte[] for
	 * bytes and stream, String for text, HashMapObjectObject for map. A generic message writes no
	 * body even when one is present, because it falls to the default branch.
	 */
	protected static void appendBody(final TransformerHandler handler, final MessageRequest messageRequest) throws SAXException, JMSException, IOException {
        // An object body is taken as the serialized bytes the message holds, not read back into an
        // object on the server.
        Object body = messageRequest.getPacketType() == PacketTypes.OBJECT_MESSAGE ? messageRequest.getMessageBodyBytes() : messageRequest.getMessageBody();
		if (body != null) {
            int messageType = messageRequest.getPacketType();
			switch (messageType) {
            case PacketTypes.BYTES_MESSAGE:
            case PacketTypes.STREAM_MESSAGE:
				// bytes and stream bodies are written as hex strings
                String s = bytesToHexString((byte[])body);
				appendTextElement(handler, XMLConstants.ELEMENT_BODY, s);
				break;
			case PacketTypes.TEXT_MESSAGE:
				appendTextElement(handler, XMLConstants.ELEMENT_BODY, (String)body);
				break;
            // Each entry becomes a map-entry child, and an empty map writes an empty body element.
            case PacketTypes.MAP_MESSAGE:
                HashMapObjectObject map = (HashMapObjectObject)body;
                handler.startElement("", "", XMLConstants.ELEMENT_BODY, EMPTY_ATTRIBUTES);
                Enumeration mapEntryNames = map.keys();
                while (mapEntryNames.hasMoreElements()) {
                    String name = (String)mapEntryNames.nextElement();
                    appendMapEntryElement(handler, name, map.get(name));
                }
                handler.endElement("", "", XMLConstants.ELEMENT_BODY);
				break;
            case PacketTypes.OBJECT_MESSAGE:
                // The object body's serialized form is hex-encoded as it is.
                String str = bytesToHexString((byte[])body);
                appendTextElement(handler, XMLConstants.ELEMENT_BODY, str);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Works like a property element but uses the wider map-entry type set. A byte[] value {1, 2}
	 * is written as 0102, and Character 'x' is written as x.
	 */
	protected static void appendMapEntryElement(final TransformerHandler handler, final String mapEntryName, final Object mapEntryValue) throws SAXException {
        AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE, 
                    ATTRIBUTE_TYPE_TEXT, getMapEntryType(mapEntryValue));
		handler.startElement("", "", XMLConstants.ELEMENT_MAP_ENTRY, attributes);

        appendTextElement(handler, XMLConstants.ELEMENT_MAP_ENTRY_NAME, mapEntryName);
        appendTextElement(handler, XMLConstants.ELEMENT_MAP_ENTRY_VALUE, getMapEntryValueAsString(mapEntryValue));

		handler.endElement("", "", XMLConstants.ELEMENT_MAP_ENTRY);
	}

    /**
     * Gives jms-destination and jms-reply-to the same inner structure, by wrapping one destination
     * element in tagName.
     */
    protected static void appendDestination(final TransformerHandler handler, final String tagName,
            final int destID, final boolean topic) throws SAXException {
        
        handler.startElement("", "", tagName, XMLWriter.EMPTY_ATTRIBUTES);
        appendDestination(handler, destID, topic);       
        handler.endElement("", "", tagName);

    }
    
    /**
     * For example, ID 11 with topic false gives a destination of type queue whose destination-id
     * is 11.
     */
    protected static void appendDestination(final TransformerHandler handler,
            final int destID, final boolean topic) throws SAXException {

        AttributesImpl atts = new AttributesImpl();

        if (topic) {
            atts.addAttribute("", "", ATTRIBUTE_DESTINATION_TYPE, ATTRIBUTE_TYPE_TEXT, ATTRIBUTE_DESTINATION_TYPE_TOPIC);
        } else {
            atts.addAttribute("", "", ATTRIBUTE_DESTINATION_TYPE, ATTRIBUTE_TYPE_TEXT, ATTRIBUTE_DESTINATION_TYPE_QUEUE);
        }

        handler.startElement("", "", XMLConstants.ELEMENT_DESTINATION, atts);
        appendTextElement(handler, XMLConstants.ELEMENT_DESTINATION_ID, Integer.toString(destID));
        handler.endElement("", "", XMLConstants.ELEMENT_DESTINATION);
    }
    
    /**
     * The value goes out as character data, so the transformer escapes markup characters such as <
     * and &. The value must not be null, since its characters and length are read directly.
     */
    protected static void appendTextElement(final TransformerHandler handler, final String tagName, final String value) throws SAXException {
		handler.startElement("", "", tagName, EMPTY_ATTRIBUTES);
		handler.characters(value.toCharArray(), 0, value.length());
		handler.endElement("", "", tagName);
	}

    /**
     * Checks the value against each wrapper class in turn. Character, byte[] and any other class
     * leave the type as an empty string.
     */
    protected static String getPropertyType(Object property) {        
        String type = "";
        if (property instanceof String)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_STRING;
        else if (property instanceof Boolean)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_BOOLEAN;
        else if (property instanceof Integer)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_INT;
        else if (property instanceof Long)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_LONG;
        else if (property instanceof Double)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_DOUBLE;
        else if (property instanceof Float)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_FLOAT;
        else if (property instanceof Short)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_SHORT;
        else if (property instanceof Byte)
            type = XMLConstants.ATTRIBUTE_PROPERTY_TYPE_BYTE;
        return type;
    }

    /**
     * Checks the same classes as getPropertyType plus Character and byte[]. Any other class leaves
     * the type as an empty string.
     */
    protected static String getMapEntryType(Object mapEntry) {
        String type = "";
        if (mapEntry instanceof String)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_STRING;
        else if (mapEntry instanceof Boolean)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_BOOLEAN;
        else if (mapEntry instanceof Integer)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_INT;
        else if (mapEntry instanceof Long)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_LONG;
        else if (mapEntry instanceof Double)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_DOUBLE;
        else if (mapEntry instanceof Float)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_FLOAT;
        else if (mapEntry instanceof Character)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_CHAR;
        else if (mapEntry instanceof Short)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_SHORT;
        else if (mapEntry instanceof Byte)
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_BYTE;
        else if (mapEntry instanceof byte[])
            type = XMLConstants.ATTRIBUTE_MAP_ENTRY_TYPE_BYTES;
        return type;
    }

    /**
     * A byte[] toString shows the array's identity, not its contents, so arrays are hex-encoded
     * instead. Every other value uses its toString.
     */
    protected static String getMapEntryValueAsString(final Object mapEntry) {        
        String s;
        if (mapEntry instanceof byte[]) {
            s = bytesToHexString((byte[])mapEntry);
        } else {
            s = mapEntry.toString();
        }
        return s;
    }

}
