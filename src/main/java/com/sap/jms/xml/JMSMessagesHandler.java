/*
 * Builds JMS message requests from an XML document while a SAX parser streams it, and passes each
 * finished request to a MessageProcessor. startElement opens a holder for the current element: the
 * message, a destination, a property map, a property or a map entry. characters collects element
 * text into one shared buffer, and every start tag clears that buffer. endElement turns that text
 * into a typed value and stores it on the open holder or on the message. Holders stay in fields
 * between callbacks, so a child must close before the element that reads it, such as
 * destination-id before jms-destination, or property-name and property-value before property.
 * Exceptions other than SAXException are rewrapped with the document id and line number.
 */
package com.sap.jms.xml;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.JMSConstants;
import com.sap.jms.protocol.BufferOverflowException;
import com.sap.jms.protocol.PacketFactory;
import com.sap.jms.protocol.PacketFactoryImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.util.MessageID;
import com.sap.jms.util.ResourceAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class JMSMessagesHandler extends DefaultHandler implements ErrorHandler, XMLConstants {

  /**
   * Text of the most recently started element. For nested markup such as jms-destination >
   * destination > destination-id holding "5", endDestinationID reads just "5" because each start
   * tag resets the buffer.
   */
  protected StringBuffer text=new StringBuffer();

  /**
   * Supplied by the parser through setDocumentLocator and read only when an exception is built, to
   * report the document id and current line.
   */
  protected Locator locator;

  protected PacketFactory packetFactory;

  protected MessageProcessor processor;

  /**
   * Request under construction between a message start tag and its end tag. It is null before the
   * first message and after each one, so header elements outside a message fail with a
   * NullPointerException that endElement rewraps.
   */
  protected MessageRequest message;
  /**
   * Set from the message type attribute. It also decides how endBody decodes the body text.
   */
  protected byte messageType;
  /**
   * Most recent destination element. jms-destination and jms-reply-to both read it, whichever end
   * tag comes next.
   */
  protected Destination destination;
  protected HashMapObjectObject properties;
  protected Property property;
  /**
   * Entries of a map-message body. A new map is created only when a message of type map starts.
   */
  protected HashMapObjectObject map;
  protected MapEntry mapEntry;


  // constructors

  public JMSMessagesHandler(MessageProcessor processor) {
    // Uses the default packet factory. The protected constructor lets a caller supply another
    // factory.
    this(new PacketFactoryImpl(), processor);
  }

  protected JMSMessagesHandler(PacketFactory factory, MessageProcessor processor) {
    this.packetFactory = factory;
    this.processor = processor;
  }


  // SAXHandler implementation

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    try {
      // Dispatch is on the qualified name only. Unlisted elements just reset the text buffer.
      if ("message".equals(qName)) {
        startMessage(attributes);
      } else if ("destination".equals(qName)) {
        startDestination(attributes);
      } else if ("properties".equals(qName)) {
        properties = new HashMapObjectObject();
      } else if ("property".equals(qName)) {
        startProperty(attributes);
      } else if ("map-entry".equals(qName)) {
        startMapEntry(attributes);
      }
      // Runs after the start handler, so text a parent held before this child is discarded.
      text.setLength(0);
    } catch (SAXException se) {
      // SAX errors, including JMSSAXException from the handlers, pass through unchanged.
      throw se;
    } catch (Exception e) {
      // Any other failure, such as NumberFormatException from malformed numbers, is wrapped with
      // the document id, line and original message, and the original is kept as the cause.
      throw new JMSSAXException(
              XMLExceptionEnum.EXCEPTION_CAUGHT_LOCATED,
              new Object[]{locator.getSystemId(), new Integer(locator.getLineNumber()), e.getMessage()},
              e
      );
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    try {
      // End tags for destination and map-entry-free containers are not listed, so the destination
      // object stays in its field for the following jms-destination or jms-reply-to end tag.
      if ("message".equals(qName)) {
        endMessage();
      } else if ("jms-correlation-id".equals(qName)) {
        endJMSCorrelationID();
      } else if ("jms-delivery-mode".equals(qName)) {
        endJMSDeliveryMode();
      } else if ("jms-destination".equals(qName)) {
        endJMSDestination();
      } else if ("jms-expiration".equals(qName)) {
        endJMSExpiration();
      } else if ("jms-message-id".equals(qName)) {
        endJMSMessageID();
      } else if ("jms-priority".equals(qName)) {
        endJMSPriority();
      } else if ("jms-redelivered".equals(qName)) {
        endJMSRedelivered();
      } else if ("jms-reply-to".equals(qName)) {
        endJMSReplyTo();
      } else if ("jms-timestamp".equals(qName)) {
        endJMSTimestamp();
      } else if ("jms-type".equals(qName)) {
        endJMSType();
      } else if ("properties".equals(qName)) {
        endProperties();
      } else if ("property".equals(qName)) {
        endProperty();
      } else if ("property-name".equals(qName)) {
        endPropertyName();
      } else if ("property-value".equals(qName)) {
        endPropertyValue();
      } else if ("body".equals(qName)) {
        endBody();
      } else if ("map-entry".equals(qName)) {
        endMapEntry();
      } else if ("map-entry-name".equals(qName)) {
        endMapEntryName();
      } else if ("map-entry-value".equals(qName)) {
        endMapEntryValue();
      } else if ("destination-id".equals(qName)) {
        endDestinationID();
      }
    } catch (SAXException se) {
      throw se;
    } catch (Exception e) {
      throw new JMSSAXException(
              XMLExceptionEnum.EXCEPTION_CAUGHT_LOCATED,
              new Object[]{locator.getSystemId(), new Integer(locator.getLineNumber()), e.getMessage()},
              e
      );
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // A parser may split one element's text into several chunks, and appending joins them back
    // together.
    text.append(ch, start, length);
  }

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }


  // SAX handlers

  protected void startMessage(Attributes attr) throws JMSSAXException, JMSException {
    // A missing type attribute gives ATTRIBUTE_MISSING, and any unlisted value gives
    // ATTRIBUTE_VALUE_UNKNOWN.
    String msgTypeAttr = attr.getValue("type");
    if ("generic".equals(msgTypeAttr)) {
      messageType = PacketTypes.GENERIC_MESSAGE;
    } else if ("text".equals(msgTypeAttr)) {
      messageType = PacketTypes.TEXT_MESSAGE;
    } else if ("object".equals(msgTypeAttr)) {
      messageType = PacketTypes.OBJECT_MESSAGE;
    } else if ("map".equals(msgTypeAttr)) {
      messageType = PacketTypes.MAP_MESSAGE;
      // Each map message gets a new map, so entries from an earlier message are not carried over.
      map = new HashMapObjectObject();
    } else if ("stream".equals(msgTypeAttr)) {
      messageType = PacketTypes.STREAM_MESSAGE;
    } else if ("bytes".equals(msgTypeAttr)) {
      messageType = PacketTypes.BYTES_MESSAGE;
    } else {
      XMLExceptionEnum errorCode;
      if (msgTypeAttr == null) {
        errorCode = XMLExceptionEnum.ATTRIBUTE_MISSING;
      } else {
        errorCode = XMLExceptionEnum.ATTRIBUTE_VALUE_UNKNOWN;
      }
      throw new JMSSAXException(
              errorCode,
              new Object[]{locator.getSystemId(), new Integer(locator.getLineNumber()), "type"}
      );
    }
    message = (MessageRequest) packetFactory.createMessageRequest();
    // The body starts out null with the chosen type, and endBody replaces it later.
    message.setMessageBodyAndType(null, messageType);
  }

  protected void startDestination(Attributes attr) throws JMSSAXException {
    destination = new Destination();
    // Throws for a missing type or for any value other than queue or topic.
    destination.setTopic(attr.getValue("type"));
  }

  protected void startProperty(Attributes attr) throws JMSSAXException {
    property = new Property();
    // The type has to be known before property-value ends, because setValue converts according to
    // it.
    property.setType(attr.getValue("type"));
  }

  protected void startMapEntry(Attributes attr) throws JMSSAXException {
    mapEntry = new MapEntry();
    mapEntry.setType(attr.getValue("type"));
  }


  protected void endMessage() throws JMSException, SAXException {
    // The request is flushed before it is handed on. The reference is then dropped, so the next
    // message starts from a new request.
    message.flush();
    processor.onMessage(message);
    message = null;
  }

  protected void endJMSCorrelationID() throws BufferOverflowException {
    message.setJMSCorrelationID(text.toString());
  }

  protected void endJMSDeliveryMode() throws NumberFormatException, BufferOverflowException {
    // Decimal text such as "2" becomes 2. Non-numeric text throws NumberFormatException, which
    // endElement wraps.
    message.setJMSDeliveryMode(Integer.parseInt(text.toString()));
  }

  protected void endJMSDestination() throws BufferOverflowException {
    // Reads the destination parsed most recently. If no destination element came first, this fails
    // with a NullPointerException.
    message.setDestinationTopic(destination.isTopic());
    message.setJMSDestinationID(destination.getID());
  }

  protected void endJMSExpiration() throws NumberFormatException, BufferOverflowException {
    message.setJMSExpiration(Long.parseLong(text.toString()));
  }

  protected void endJMSMessageID() throws BufferOverflowException {
    // The text is converted by MessageID.toBytes, so it must be in the format that method accepts.
    message.setJMSMessageIDAsBytes(MessageID.toBytes(text.toString()));
  }

  protected void endJMSPriority() throws NumberFormatException, BufferOverflowException {
    message.setJMSPriority(Integer.parseInt(text.toString()));
  }

  protected void endJMSRedelivered() throws BufferOverflowException {
    // Boolean.valueOf gives TRUE only for "true" in any letter case. Any other text, including
    // empty text, gives FALSE.
    message.setJMSRedelivered(Boolean.valueOf(text.toString()));
  }

  protected void endJMSReplyTo() throws BufferOverflowException {
    // Shares the destination field with jms-destination, so a reply-to needs its own destination
    // element before it closes.
    message.setJMSReplyToTopic(destination.isTopic());
    message.setJMSReplyToID(destination.getID());
  }

  protected void endJMSTimestamp() throws NumberFormatException, BufferOverflowException {
    message.setJMSTimestamp(Long.parseLong(text.toString()));
  }

  protected void endJMSType() throws BufferOverflowException {
    message.setJMSType(text.toString());
  }

  protected void endDestinationID() {
    // The destination start tag must have created the holder first. Text like "12" gives id 12.
    destination.setID(Integer.parseInt(text.toString()));
  }

  protected void endProperties() throws MessageFormatException, JMSException {
    // Hands the whole map to the request, so the properties element must sit inside a message.
    message.setMessageProperties(properties);
  }

  protected void endProperty() {
    // A property whose name or value element is absent contributes null for that part.
    properties.put(property.getName(), property.getValue());
  }

  protected void endPropertyName() {
    property.setName(text.toString());
  }

  protected void endPropertyValue() throws JMSSAXException {
    // Converted according to the type set at the start tag. For example, type int with "42"
    // becomes an Integer of 42.
    property.setValue(text.toString());
  }

  protected void endBody() throws JMSException, IOException, ClassNotFoundException, SAXException {
    Object body = null;
    // Bytes, stream and object bodies are hex-decoded. Text bodies are used as they are. Map
    // bodies take the accumulated entries and ignore the body's own text.
    switch (messageType) {
      case PacketTypes.BYTES_MESSAGE:
      case PacketTypes.STREAM_MESSAGE:
        body = XMLWriter.hexStringToBytes(text.toString());
        break;
      case PacketTypes.TEXT_MESSAGE:
        body = text.toString();
        break;
      case PacketTypes.MAP_MESSAGE:
        body = map;
        break;
      case PacketTypes.OBJECT_MESSAGE:
        // object body is hex-encoded serialized form, the bytes the message holds: kept as they are
        body = XMLWriter.hexStringToBytes(text.toString());
        break;
      default:
        // Reached for generic messages, since their type has no case here.
        throw new JMSSAXException(XMLExceptionEnum.INTERNAL);
    }
    if (body instanceof byte[]) {
      // Byte arrays go through the overload that takes an explicit length, and every other body
      // goes through the object overload.
      byte[] bytes = (byte[]) body;
      message.setMessageBody(bytes, bytes.length);
    } else {
      message.setMessageBody(body);
    }
  }

  protected void endMapEntry() {
    // Needs a map created by a message of type map. Under any other message type this adds to an
    // earlier map or fails if none exists.
    map.put(mapEntry.getName(), mapEntry.getValue());
  }

  protected void endMapEntryName() {
    mapEntry.setName(text.toString());
  }

  protected void endMapEntryValue() throws JMSSAXException {
    mapEntry.setValue(text.toString());
  }


  // inner classes

  public class Destination {

    /**
     * Stays 0 until a destination-id element sets it.
     */
    private int id;
    private boolean topic;

    public int getID() {
      return id;
    }

    public void setID(int id) {
      this.id = id;
    }

    public boolean isTopic() {
      return topic;
    }

    /**
     * "queue" gives false and "topic" gives true. Anything else, or no attribute at all, throws
     * with the current line.
     */
    public void setTopic(String type) throws JMSSAXException {
      if ("queue".equals(type)) {
        topic = false;
      } else if ("topic".equals(type)) {
        topic = true;
      } else {
        XMLExceptionEnum errorCode;
        if (type == null) {
          errorCode = XMLExceptionEnum.ATTRIBUTE_MISSING;
        } else {
          errorCode = XMLExceptionEnum.ATTRIBUTE_VALUE_UNKNOWN;
        }

        throw new JMSSAXException(
                errorCode,
                new Object[]{locator.getSystemId(), new Integer(locator.getLineNumber()), "type"}
        );
      }
    }
  }

  /**
   * Holds one property between its start and end tags. The type code chosen by setType decides how
   * setValue converts the text.
   */
  public class Property {

    private static final int TYPE_STRING = 1;
    private static final int TYPE_BOOLEAN = 2;
    private static final int TYPE_INT = 3;
    private static final int TYPE_BYTE = 4;
    private static final int TYPE_SHORT = 5;
    private static final int TYPE_LONG = 6;
    private static final int TYPE_FLOAT = 7;
    private static final int TYPE_DOUBLE = 8;

    /**
     * Only setType assigns this. Otherwise it stays 0, and setValue then throws INTERNAL.
     */
    private int type;
    private String name;
    private Object value;

    public Property() {
    }

    public void setType(String typeString) throws JMSSAXException {
      if ("string".equals(typeString)) {
        type = TYPE_STRING;
      } else if ("boolean".equals(typeString)) {
        type = TYPE_BOOLEAN;
      } else if ("int".equals(typeString)) {
        type = TYPE_INT;
      } else if ("byte".equals(typeString)) {
        type = TYPE_BYTE;
      } else if ("short".equals(typeString)) {
        type = TYPE_SHORT;
      } else if ("long".equals(typeString)) {
        type = TYPE_LONG;
      } else if ("float".equals(typeString)) {
        type = TYPE_FLOAT;
      } else if ("double".equals(typeString)) {
        type = TYPE_DOUBLE;
      } else {
        XMLExceptionEnum errorCode;
        if (typeString == null) {
          errorCode = XMLExceptionEnum.ATTRIBUTE_MISSING;
        } else {
          errorCode = XMLExceptionEnum.ATTRIBUTE_VALUE_UNKNOWN;
        }

        throw new JMSSAXException(
                errorCode,
                new Object[]{locator.getSystemId(), new Integer(locator.getLineNumber()), "type"}
        );
      }
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(String valueString) throws JMSSAXException {
      switch (type) {
        case TYPE_STRING:
          value = valueString;
          break;
        case TYPE_BOOLEAN:
          // This constructor gives true only for "true" in any letter case, and false otherwise.
          value = new Boolean(valueString);
          break;
        case TYPE_INT:
          value = new Integer(valueString);
          break;
        case TYPE_BYTE:
          // Values are parsed as decimal and range-checked. For example, "300" as a byte throws
          // NumberFormatException because bytes hold -128 to 127.
          value = new Byte(valueString);
          break;
        case TYPE_SHORT:
          value = new Short(valueString);
          break;
        case TYPE_LONG:
          value = new Long(valueString);
          break;
        case TYPE_FLOAT:
          value = new Float(valueString);
          break;
        case TYPE_DOUBLE:
          value = new Double(valueString);
          break;
        default:
          throw new JMSSAXException(XMLExceptionEnum.INTERNAL);
      }
    }
  }

  /**
   * Holds one map-message entry. It works like Property and adds char and hex-encoded bytes types.
   */
  public class MapEntry {

    private static final int TYPE_STRING = 1;
    private static final int TYPE_BOOLEAN = 2;
    private static final int TYPE_INT = 3;
    private static final int TYPE_BYTE = 4;
    private static final int TYPE_SHORT = 5;
    private static final int TYPE_LONG = 6;
    private static final int TYPE_FLOAT = 7;
    private static final int TYPE_DOUBLE = 8;
    private static final int TYPE_CHAR = 9;
    private static final int TYPE_BYTES = 10;

    private int type;
    private String name;
    private Object value;

    public MapEntry() {
    }

    public void setType(String typeString) throws JMSSAXException {
      if ("string".equals(typeString)) {
        type = TYPE_STRING;
      } else if ("boolean".equals(typeString)) {
        type = TYPE_BOOLEAN;
      } else if ("int".equals(typeString)) {
        type = TYPE_INT;
      } else if ("byte".equals(typeString)) {
        type = TYPE_BYTE;
      } else if ("short".equals(typeString)) {
        type = TYPE_SHORT;
      } else if ("long".equals(typeString)) {
        type = TYPE_LONG;
      } else if ("float".equals(typeString)) {
        type = TYPE_FLOAT;
      } else if ("double".equals(typeString)) {
        type = TYPE_DOUBLE;
      } else if ("char".equals(typeString)) {
        type = TYPE_CHAR;
      } else if ("bytes".equals(typeString)) {
        type = TYPE_BYTES;
      } else {
        XMLExceptionEnum errorCode;
        if (typeString == null) {
          errorCode = XMLExceptionEnum.ATTRIBUTE_MISSING;
        } else {
          errorCode = XMLExceptionEnum.ATTRIBUTE_VALUE_UNKNOWN;
        }

        throw new JMSSAXException(
                errorCode,
                new Object[]{locator.getSystemId(), new Integer(locator.getLineNumber()), "type"}
        );
      }
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(String valueString) throws JMSSAXException {
      switch (type) {
        case TYPE_STRING:
          value = valueString;
          break;
        case TYPE_BOOLEAN:
          value = new Boolean(valueString);
          break;
        case TYPE_INT:
          value = new Integer(valueString);
          break;
        case TYPE_BYTE:
          value = new Byte(valueString);
          break;
        case TYPE_SHORT:
          value = new Short(valueString);
          break;
        case TYPE_LONG:
          value = new Long(valueString);
          break;
        case TYPE_FLOAT:
          value = new Float(valueString);
          break;
        case TYPE_DOUBLE:
          value = new Double(valueString);
          break;
        case TYPE_CHAR:
          // A char value needs exactly one character. Both "" and "ab" are rejected with
          // ILLEGAL_VALUE.
          if (valueString.length() != 1) {
            throw new JMSSAXException(XMLExceptionEnum.ILLEGAL_VALUE,
                                      new Object[]{locator.getSystemId(),
                                                   new Integer(locator.getLineNumber()),
                                                   valueString});
          }
          value = new Character(valueString.charAt(0));
          break;
        case TYPE_BYTES:
          // Hex text is decoded to raw bytes by the same routine that decodes bytes bodies.
          value = XMLWriter.hexStringToBytes(valueString);
          break;
        default:
          throw new JMSSAXException(XMLExceptionEnum.INTERNAL);
      }
    }
  }

  public static final Category LOGGER = JMSConstants.LOGGER;
  public static final Location TRACER = JMSConstants.TRACER;

  /**
   * Component name passed to every log call.
   */
  public static final String LOG_COMPONENT = "xml.JMSMessagesHandler";

  /**
   * All three severity callbacks log and then rethrow, so even a parser warning stops the parse.
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    logException(exception);
    throw exception;
  }

  public void error(SAXParseException exception) throws SAXException {
    logException(exception);
    throw exception;
  }

  public void warning(SAXParseException exception) throws SAXException {
    logException(exception);
    throw exception;
  }

  protected void logException(SAXParseException e) {
    // The log text, including the formatted stack trace, is built only when error logging is
    // enabled.
    if (LOGGER.beError()) {
      String msgText = "SAXParseException in {0} line {1}: {2}";
      LOGGER.errorT(TRACER, LOG_COMPONENT, msgText, new Object[]{e.getSystemId(), new Integer(e.getLineNumber()), ResourceAccessor.getStackTrace(e)});
    }
  }

}
