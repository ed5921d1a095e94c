/*
 * Imports messages from an XML file and delivers each one to the destination given by its own
 * destination ID and type. exec parses the arguments with CmdLineArgs and either prints help or
 * hands the filename to an ImportProcessor, whose importMessages has XMLParser call back onMessage
 * once per parsed message. onMessage finds the owning server instance through ConfigurationHelper,
 * reuses or creates one producer per destination ID, routes the message synchronously and
 * remembers the undeliverable ones. After parsing, whether it finished or threw, the processor
 * closes the producers it opened and marks the remembered messages obsolete in persistence.
 */
package com.sap.jms.server.command;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.engine.lib.util.ArrayObject;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.engine.lib.util.iterators.SnapShotEnumeration;
import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.message.MessageRequest;
import com.sap.jms.protocol.notification.ProducerCreateRequest;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.context.impl.MessageContextImpl;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.RoutingService;
import com.sap.jms.server.service.SecurityService;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;
import com.sap.jms.server.xml.XMLParser;
import com.sap.jms.util.ResourceAccessor;
import com.sap.jms.xml.JMSSAXException;
import com.sap.jms.xml.MessageProcessor;
import com.sap.jms.xml.XMLExceptionEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ImportCommand extends JMSBaseCommand
{
	/**
	 * Also skipped anywhere in the argument list by CmdLineArgs, so arrays that start with
	 * "IMPORT", as JMSCommandProxy passes them, parse the same as arrays without it.
	 */
	private static final String COMMAND_NAME = "IMPORT";
	private static final String HELP_MESSAGE =
		"\n" +
		"Imports JMS messages from an XML file.\n" +
		"\n" +
		"Usage: JMS IMPORT -f <filename>\n" +
		"   or: JMS IMPORT -? | -h\n" +
		"\n" +
		"Commands and options:\n" +
		"  -? | -h          Displays this help message.\n" +
		"  -f <filename>    The filename (including path) of the XML file.\n" +
		"\n" +
		"The messages are imported to the destination defined within the.\n" +
		"JMSDestination header field. The JMSMessageID remains unchanged.\n" +
		"\n";

	public ImportCommand(JMSServerContainer server_container) {
		super(server_container);
	}

	/**
	 * Writes through m_writer, so setWriter must have run first, as JMSCommandProxy does. Every
	 * exception, including parse and I/O failures, ends here as a stack trace on the output rather
	 * than being thrown to the shell.
	 */
	public void exec(Environment clientEnv, InputStream inStream, OutputStream outStream, String[] arguments) {
		try {
			CmdLineArgs args = new CmdLineArgs(arguments);
			switch (args.getCommand()) {
				case CmdLineArgs.COMMAND_HELP:
					super.m_writer.println(getHelpMessage());
					break;
				case CmdLineArgs.COMMAND_IMPORT:
					ImportProcessor importer = new ImportProcessor(args.getFilename());
					importer.importMessages();
					break;
				default:
					super.m_writer.println(getHelpMessage());
					break;
			}
	  
		} catch (Exception e) {
			super.m_writer.println(ResourceAccessor.getStackTrace(e));
		}
	}

	public String getName() {
		return COMMAND_NAME;
	}

	public String getHelpMessage() {
		return HELP_MESSAGE;
	}

	/**
	 * Defaults to import; any argument that is not the command name, a help flag, or "-f" with a
	 * following value switches to help. Example: {"IMPORT","-f","a.xml"} gives import with a.xml,
	 * {"IMPORT","-f"} gives help, and an empty array leaves import with a null filename.
	 */
	public class CmdLineArgs
	{
		public static final int COMMAND_HELP = 1;
		public static final int COMMAND_IMPORT = 2;
	
		private int command = COMMAND_IMPORT;
		private String filename = null;
	
		public CmdLineArgs(String[] args) {
	  
			int i = 0;
			String arg;
	  
			while (i < args.length) {
		  
				arg = args[i++];
		  
				// Compared without case, so "import" is skipped in any position, not only the
				// first.
				if (arg.equalsIgnoreCase(COMMAND_NAME))
					continue;
		  
				// "-?" must match exactly while "-h" also matches "-H"; break stops the scan, so
				// arguments after a help flag are ignored.
				if (arg.equals("-?") || arg.equalsIgnoreCase("-h")) {
					command = COMMAND_HELP;
					break;
				}
		  
				// A repeated "-f" overwrites the earlier filename, so the last one wins.
				if (arg.equalsIgnoreCase("-f") && i < args.length) {
					filename = args[i++];
				} else {
					command = COMMAND_HELP;
					return;
				}
			}
		}
	
		public int getCommand() {
		return command;
		}
	
		public String getFilename() {
			return filename;
		}
	}

	/**
	 * One instance serves one import run; the counter, producer map and undeliverable list all
	 * accumulate across the onMessage calls of a single importMessages call.
	 */
	public class ImportProcessor implements MessageProcessor
	{
		private String filename;
	
		private XMLParser parser;
	
		/**
		 * Raised only after a message has been routed, so it is both the success total and, plus
		 * one, the position of a failing message.
		 */
		private int numProcessed;
	
		private ArrayObject processedDeadMessages = new ArrayObject();
	
		// Int (destination id) to ProducerContext 
		private HashMapIntObject producerByDestID = new HashMapIntObject();
	
		/**
		 * Loads its ID maps on first lookup and keeps them, so the many messages of one file share
		 * a single load.
		 */
		private ConfigurationHelper config = new ConfigurationHelper();
	
		public ImportProcessor(String filename) {
			this.filename = filename;
		}
	  
		public void importMessages() throws ParserConfigurationException, IOException, SAXException
		{
		  m_writer.println("Starting import of messages from " + filename);
		  // Built outside the try, so a failure here skips the cleanup below, at a point when no
		  // producer has been created yet.
		  parser = new XMLParser(this);
		  try {
            parser.parse(filename); 
		    m_writer.println("Import finished: " + numProcessed + " messages imported");
	      } catch (IOException e) {
	        printImportError();
	        throw e;
	      } catch(SAXException e) {
	        printImportError();
	        throw e;
	      } finally {
	        // Runs on success and on failure, so producers opened for messages before an error are
	        // still closed and the undeliverable messages seen so far are still marked.
	        parser = null;
	        closeProducers();
	        setDeadMessagesObsolete();
	      }
		}
	  
		/**
		 * Checked JMS and buffer errors are rethrown wrapped in JMSSAXException with the original
		 * as cause, so any failure stops the parse at this message.
		 */
		public void onMessage(MessageRequest msgReq) throws SAXException
		{
		  try {
		    int destID = msgReq.getJMSDestinationID();
		    boolean isTopic = false;
		    byte destType;
		    // Both forms are needed: ConfigurationHelper takes a boolean, while the producer
		    // lookup takes the byte code, TOPIC (1) or QUEUE (0).
		    if (msgReq.isDestinationTopic()) {
		      destType = TOPIC;
		      isTopic = true;
		    } else {
		      destType = QUEUE;
		    }
		    // Throws UNKNOWN_DESTINATION_ID when the ID is not in the matching instance map, which
		    // ends the whole import at this message.
		    BaseServiceContext serviceContext = config.getServiceContextByDestID(destID, isTopic);
  		  ProducerContext producer = getProducerByDestID(serviceContext, destID, destType);
  		  importMessage(serviceContext, producer.getDestinationContext(), msgReq);
  		  // Checked after routing, so only messages that were sent without error are recorded.
  		  checkAndAddToDeadMessages(msgReq);
	    } catch (BufferUnderflowException e) {
	      throw new JMSSAXException(XMLExceptionEnum.EXCEPTION_CAUGHT, new Object[] { e.getMessage() }, e);
      } catch (JMSException e) {
        throw new JMSSAXException(XMLExceptionEnum.EXCEPTION_CAUGHT, new Object[] { e.getMessage() }, e);
		  }
		}

		/**
		 * Wraps the request in a message context bound to the instance's services and sends it
		 * synchronously; the counter rises only after the send returns, so a failed send is not
		 * counted.
		 */
		private void importMessage(BaseServiceContext serviceContext, DestinationContext destinationContext, MessageRequest messageRequest) throws JMSException
		{
	    RoutingService routingService = serviceContext.getRoutingService();
	    MessageContextImpl messageContext = new MessageContextImpl(messageRequest);
	    messageContext.initialize(serviceContext);
	    
	    routingService.sendToDestinationContainerSynchronously(destinationContext, messageContext);
	    numProcessed++;
		}
	  
		/**
		 * The first message for a destination ID creates the producer and later ones reuse it, so
		 * each destination gets one producer create and one agent removal per run.
		 */
		public ProducerContext getProducerByDestID(BaseServiceContext serviceContext, int destID, byte destType) throws JMSException
		{
			ProducerContext producerContext = (ProducerContext) producerByDestID.get(destID);
			if (producerContext == null) {
				producerContext = createProducer(serviceContext, destID, destType);
				producerByDestID.put(destID, producerContext);
			}
			return producerContext;
		}
	  
		/**
		 * Uses the persistency service of the default instance for all collected messages. A
		 * JMSException is printed rather than thrown, so being called from a finally block it
		 * cannot hide the parse error that is already propagating.
		 */
		private void setDeadMessagesObsolete()
		{
			try {
        BaseServiceContext serviceContext = getServiceContext(DEFAULT_INSTANCE);
        PersistencyService persistencyService = serviceContext.getPersistencyService();
        // Sized to the list before copying; the cast holds because checkAndAddToDeadMessages adds
        // only server-side requests. An empty list passes an empty array.
        com.sap.jms.server.protocol.message.MessageRequest[] messages = new com.sap.jms.server.protocol.message.MessageRequest[processedDeadMessages.size()];
        
        SnapShotEnumeration deadMessages = processedDeadMessages.elementsEnumeration();
        int i = 0;
        while (deadMessages.hasNext()) {
        	messages[i] = (com.sap.jms.server.protocol.message.MessageRequest) deadMessages.next();
        	i++;
        }
        persistencyService.setMessagesInQueueObsolete(messages);
			} catch (JMSException e) {
				m_writer.println(ResourceAccessor.getStackTrace(e));
			}
		}
	  
		/**
		 * Resolves the destination name, checks the calling user's produce permission, then
		 * registers the destination and sends a producer-create request synchronously. The
		 * permission check comes before registration, so a refusal leaves nothing registered.
		 */
		private ProducerContext createProducer(BaseServiceContext serviceContext, int destID, byte destType) throws JMSException
		{
	    RegistryService registryService = serviceContext.getRegistryService();
	    SecurityService securityService = serviceContext.getSecurityService();
	    RoutingService routingService = serviceContext.getRoutingService();
	    PacketFactory packetFactory = serviceContext.getPacketFactory();
	    
      String name = config.getDestinationName(destID, destType);
	    if (name == null) {
	      // A null name means the ID has no entry in the name map for this type.
	      throw new JMSServerException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID, new Object[] { new Integer(destID) });
	    }
	    
	    DestinationContext destinationContext = registryService.createDestinationContext(name, destType);
	      
	    SecurityContext securityContext = getSecurityContext(serviceContext);
	    securityService.checkDestinationProducePermission(securityContext, destinationContext);
	      
	    ProducerCreateRequest producerCreate = (ProducerCreateRequest)
	    	packetFactory.createProducerCreateRequest(0, name, destType);
	    MessageContextImpl messageContext = new MessageContextImpl(producerCreate);
	    messageContext.initialize(serviceContext);
	    
	    ProducerContext producerContext = registryService.createProducerContext(destinationContext);
	    // The request receives the IDs the registry assigned to the new producer and destination
	    // contexts before it is sent.
	    producerCreate.setProducerID(producerContext.getID());
	    producerCreate.setDestinationID(destinationContext.getID());
	      
	    try {
	      registryService.registerDestinationContext(destinationContext);
        routingService.sendToDestinationContainerSynchronously(destinationContext, messageContext);
        // Counted only after a successful create; closeProducers later decrements it and
        // unregisters the destination at zero.
        destinationContext.incrementReferenceCount();
        return producerContext;
      } catch (JMSException ex) {
        // Unregisters only when no other holder references the destination, so a failed create
        // never removes one still in use.
        if (destinationContext.getReferenceCount() == 0) {
          registryService.unregisterDestinationContext(name);
        }
        throw ex;
      }
		}
	  
		/**
		 * For each producer, sends an agent removal, drops one destination reference and
		 * unregisters the destination at zero. A JMSException ends only that producer's removal,
		 * and the map is cleared in every case.
		 */
		private void closeProducers()
		{
		  try {
  		  for (Enumeration enumProducers = producerByDestID.elements(); enumProducers.hasMoreElements();) {
  		    ProducerContext producerContext = (ProducerContext) enumProducers.nextElement();
  		    try {
    		  DestinationContext destinationContext = producerContext.getDestinationContext();
    		  // The service context is looked up again from the destination's own ID and type
    		  // rather than stored with the producer.
    		  BaseServiceContext serviceContext = config.getServiceContextByDestID(destinationContext.getID(), destinationContext.isTopic());
    	    RegistryService registryService = serviceContext.getRegistryService();
    	    RoutingService routingService = serviceContext.getRoutingService();
    	    PacketFactory packetFactory = serviceContext.getPacketFactory();
    	    
    	    Packet agentRemove = packetFactory.createAgentRemoveRequest(destinationContext.getID(), 0L, "");
    	    MessageContextImpl messageContext = new MessageContextImpl(agentRemove);
    	    messageContext.initialize(serviceContext);
    	    
    	    routingService.sendToDestinationContainerSynchronously(destinationContext, messageContext);
    	    
          destinationContext.decrementReferenceCount();
          
          // Mirrors the increment in createProducer; another holder keeps the count above zero and
          // the destination registered.
          if (destinationContext.getReferenceCount() == 0) {
            registryService.unregisterDestinationContext(destinationContext.getName());
          }
  		    } catch (JMSException e) {
  		      m_writer.println(ResourceAccessor.getStackTrace(e));
  		    }
    	  }
      } finally {
		    producerByDestID.clear();
		  }
		}

		/**
		 * Example: three messages imported and the fourth fails gives "Error processing message 4.
		 * The first 3 messages have been imported successfully".
		 */
		private void printImportError()
		{
		    m_writer.println("Error processing message " + (numProcessed + 1) + ". The first " +
		        numProcessed + " messages have been imported successfully\n");
		}
	  
		/**
		 * Only server-side requests expose isUndeliverable; other request types are never
		 * collected.
		 */
		private void checkAndAddToDeadMessages(MessageRequest messageRequest) {
			if (messageRequest instanceof com.sap.jms.server.protocol.message.MessageRequest) {
				com.sap.jms.server.protocol.message.MessageRequest serverMessage =
					(com.sap.jms.server.protocol.message.MessageRequest) messageRequest;
		    if (serverMessage.isUndeliverable()) {
		    	processedDeadMessages.add(messageRequest);
		    }
		  }
		}
	}
}
