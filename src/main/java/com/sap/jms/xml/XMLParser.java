package com.sap.jms.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The XMLParser is responsible for an easy parsing of an XML file. The handler is set up
 * in the constructor. This class is mainly wrapper around a SAX parser.
 */
public class XMLParser { 

	private XMLReader parser;

	/**
	 * Creates new <code>XMLParser</code> associated with a <code>MessageProcessor</code>.
	 * @param mp <code>MessageProcessor</code> to take care of the request messages. 
	 */
	public XMLParser(MessageProcessor mp) throws SAXException, ParserConfigurationException {
		this(new JMSMessagesHandler(mp));
	}

	protected XMLParser(JMSMessagesHandler messagesHandler) throws SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Validation runs against the DTD. Errors reach the messages handler, which is also
		// registered as error handler.
		spf.setValidating(true);
		// External general entities are not needed for message documents
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser = spf.newSAXParser().getXMLReader();
		parser.setContentHandler(messagesHandler);
		parser.setErrorHandler(messagesHandler);
		// The DTD is taken from the classpath, not from the document's location.
		parser.setEntityResolver(new EntityFinder());
	}	

	/**
	 * Parses XML file based on its local filename.
	 * @param filename Name of the XML file.
	 * @throws SAXException Wraps low-level exceptions into higher level extensions.
	 */
	public void parse(String filename) throws IOException, SAXException {
		// A local file name becomes a file: URL. Its system ID gives relative references a base,
		// though the resolver maps the DTD reference by name anyway.
		URL url = new URL("file", null, filename);
		InputSource source = new InputSource(url.toExternalForm());
		parser.parse(source);
	}	

	/**
	 * Parses XML file based on an opened {@link InputStream}. 
	 * @throws SAXException Wraps low-level exceptions into higher level extensions.
	 */
	public void parse(InputStream inputStream) throws IOException, SAXException {
		// A byte stream has no location, so the "stream:" prefix stands in as its system ID.
		InputSource source = new InputSource(XMLConstants.URI_SCHEME_STREAM);
		source.setByteStream(inputStream);
        parser.parse(source);
    }
    
	protected class EntityFinder implements EntityResolver {

        public InputSource resolveEntity(String publicID, String systemID) throws JMSSAXException, IOException {
            // Two cases map to the bundled DTD: a system ID ending in the DTD file name, or one
            // starting with the stream prefix.
            if (systemID.endsWith(XMLWriter.JMS_MESSAGES_DTD) || systemID.startsWith(XMLConstants.URI_SCHEME_STREAM)) {                
                final InputStream dtd = getClass().getClassLoader().getResourceAsStream(XMLWriter.JMS_MESSAGES_DTD_RESOURCE);
                if (dtd == null) {
                    // A missing DTD resource is reported with the DTD file name as argument.
                    throw new JMSSAXException(XMLExceptionEnum.CANNOT_FIND_DTD, new Object[] { XMLWriter.JMS_MESSAGES_DTD });     
                }
                return new InputSource(new InputStreamReader(dtd));
            }
            // Every other external entity resolves to empty content, so nothing is fetched for it.
            return new InputSource(new StringReader(""));
        }
    }
    
}
