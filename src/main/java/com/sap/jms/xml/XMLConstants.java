/*
 * Names the elements and attribute values of the message-list XML format, which XMLWriter produces
 * and the SAX parser in this package reads back, so both sides depend on these exact strings. As
 * interface fields they are implicitly public, static and final. XMLWriter implements the
 * interface so it can use them unqualified.
 */
package com.sap.jms.xml;

/**
 * Defines different strings and attributes used for the XML document.<br><br>
 * A small example of the xml document is as follows :<br>
 * <pre>
 * &lt;?xml version = "1.0"?&gt;
 * &lt;!DOCTYPE message-list SYSTEM "jms-messages.dtd"&gt;
 * &lt;message-list&gt;
 *   &lt;message type="bytes"&gt;
 *     &lt;header&gt;
 *       &lt;jms-destination type="queue"&gt;
 *         &lt;destination-id&gt;11&lt;/destination-id&gt;
 *       &lt;/jms-destination&gt;
 *       &lt;jms-delivery-mode&gt;1&lt;/jms-delivery-mode&gt;
 *       &lt;jms-priority&gt;4&lt;/jms-priority&gt;
 *       &lt;jms-redelivered&gt;false&lt;/jms-redelivered&gt;
 *       &lt;jms-message-id&gt;ID:47AC0001host0001.example00000033&lt;/jms-message-id&gt;
 *       &lt;jms-expiration&gt;1242226740781&lt;/jms-expiration&gt;
 *     &lt;/header&gt;
 *     &lt;properties&gt;
 *       &lt;property type="string"&gt;
 *         &lt;property-name&gt;Propery_1&lt;/property-name&gt;
 *         &lt;property-value&gt;String Value&lt;/property-value&gt;
 *       &lt;/property&gt;
 *     &lt;/properties&gt;
 *     &lt;body&gt;0102030405060708&lt;/body&gt;
 *     &lt;meta&gt;
 *       &lt;pcntr&gt;3&lt;/pcntr&gt;
 *     &lt;/meta&gt;
 *   &lt;/message&gt;
 * &lt;/message-list&gt;
 * </pre>
 */
public interface XMLConstants {

	/**
	 * Root element. XMLWriter opens it in startMessageXML and closes it in endMessageXML, with one
	 * message child per request written between them.
	 */
	static final String ELEMENT_MESSAGE_LIST = "message-list";
	static final String ELEMENT_MESSAGE = "message";
	static final String ELEMENT_HEADER = "header";
	static final String ELEMENT_JMS_CORRELATION_ID = "jms-correlation-id";
	static final String ELEMENT_JMS_DELIVERY_MODE = "jms-delivery-mode";
	/**
	 * jms-destination and jms-reply-to each wrap one destination element. That element carries a
	 * queue or topic type attribute and a destination-id child, as built by
	 * XMLWriter.appendDestination.
	 */
	static final String ELEMENT_JMS_DESTINATION = "jms-destination";
	static final String ELEMENT_JMS_EXPIRATION = "jms-expiration";
	static final String ELEMENT_JMS_MESSAGE_ID = "jms-message-id";
	static final String ELEMENT_JMS_PRIORITY = "jms-priority";
	static final String ELEMENT_JMS_REDELIVERED = "jms-redelivered";
	static final String ELEMENT_JMS_REPLY_TO = "jms-reply-to";
	static final String ELEMENT_JMS_TIMESTAMP = "jms-timestamp";
	static final String ELEMENT_JMS_TYPE = "jms-type";
	static final String ELEMENT_PROPERTIES = "properties";
	static final String ELEMENT_PROPERTY = "property";
	static final String ELEMENT_PROPERTY_NAME = "property-name";
	static final String ELEMENT_PROPERTY_VALUE = "property-value";
	/**
	 * The body's content depends on the message type: hex digits for bytes, stream and object
	 * messages, plain text for text messages, and map-entry children for map messages.
	 */
	static final String ELEMENT_BODY = "body";
	static final String ELEMENT_MAP_ENTRY = "map-entry";
	static final String ELEMENT_MAP_ENTRY_NAME = "map-entry-name";
	static final String ELEMENT_MAP_ENTRY_VALUE = "map-entry-value";
	/**
	 * meta and its pcntr child follow the body, as in the example above. XMLWriter itself writes
	 * neither of them.
	 */
	static final String ELEMENT_META = "meta";
	static final String ELEMENT_PCOUNTER = "pcntr";
    static final String ELEMENT_DEAD_MESSAGE = "dead";    
    static final String ELEMENT_DESTINATION = "destination";
    static final String ELEMENT_DESTINATION_ID = "destination-id";


	/**
	 * Four attribute names share the value type: on property, message, map-entry and destination
	 * elements. The element the attribute sits on decides which value set below applies.
	 */
	static final String ATTRIBUTE_PROPERTY_TYPE = "type";
	/**
	 * Chosen by XMLWriter.getPropertyType from the wrapper class of a property value. Unlike the
	 * map-entry set there is no char or bytes value here.
	 */
	static final String ATTRIBUTE_PROPERTY_TYPE_BOOLEAN = "boolean";
	static final String ATTRIBUTE_PROPERTY_TYPE_BYTE = "byte";
	static final String ATTRIBUTE_PROPERTY_TYPE_SHORT = "short";
	static final String ATTRIBUTE_PROPERTY_TYPE_INT = "int";
	static final String ATTRIBUTE_PROPERTY_TYPE_LONG = "long";
	static final String ATTRIBUTE_PROPERTY_TYPE_FLOAT = "float";
	static final String ATTRIBUTE_PROPERTY_TYPE_DOUBLE = "double";
	static final String ATTRIBUTE_PROPERTY_TYPE_STRING = "string";

	static final String ATTRIBUTE_MESSAGE_TYPE = "type";
	static final String ATTRIBUTE_MESSAGE_BYTES = "bytes";
	static final String ATTRIBUTE_MESSAGE_MAP = "map";
	static final String ATTRIBUTE_MESSAGE_OBJECT = "object";
	static final String ATTRIBUTE_MESSAGE_STREAM = "stream";
	static final String ATTRIBUTE_MESSAGE_TEXT = "text";
	static final String ATTRIBUTE_MESSAGE_GENERIC = "generic";

	static final String ATTRIBUTE_MAP_ENTRY_TYPE = "type";
	/**
	 * The map-entry set adds char and bytes. A bytes entry's value is written as hex digits, not
	 * as text.
	 */
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_BOOLEAN = "boolean";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_BYTE = "byte";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_SHORT = "short";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_CHAR = "char";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_INT = "int";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_LONG = "long";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_FLOAT = "float";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_DOUBLE = "double";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_STRING = "string";
	static final String ATTRIBUTE_MAP_ENTRY_TYPE_BYTES = "bytes";

    static final String ATTRIBUTE_DESTINATION_TYPE = "type";
    /**
     * XMLWriter picks topic when the request's topic flag is true and queue otherwise.
     */
    static final String ATTRIBUTE_DESTINATION_TYPE_QUEUE = "queue";
    static final String ATTRIBUTE_DESTINATION_TYPE_TOPIC = "topic";
    
    /**
     * XMLParser uses this as the system ID when parsing from an InputStream. Its EntityFinder
     * returns the bundled DTD for any system ID starting with this prefix or ending with the DTD
     * file name.
     */
    static final String URI_SCHEME_STREAM = "stream:";
    
}
