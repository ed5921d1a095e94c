/*
 * Implements the EXPORT shell command, which writes the dead messages of JMS queues into one XML
 * file. exec parses the parameters with CmdLineArgs; only -d leads to an export, and every other
 * outcome prints the help text. The export opens the file and picks the named instance or all
 * instances. For each instance it intersects the stored dead-message counts with that instance's
 * queues, checks consume permission for each queue, and appends that queue's dead messages to a
 * single XML document. The count map is read once, from the first instance, and reused for every
 * later instance.
 */
package com.sap.jms.server.command;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.engine.lib.util.EnumerationInt;
import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.server.JMSServerContainer;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.SecurityContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.service.SecurityService;
import com.sap.jms.util.ResourceAccessor;
import com.sap.jms.xml.XMLWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

public class ExportCommand extends JMSBaseCommand {

    /**
     * The NAME of the new shell command.
     */
    private static final String COMMAND_NAME = "EXPORT";

    private static final String HELP_MESSAGE =
        "\n" +
        "Exports JMS messages to an XML file.\n" +
        "\n" +
        "Usage: JMS EXPORT <command> -f <filename> [-i <instance>]\n" +
        "\n" +
        "Commands:\n" +
        "  -? | -h          Displays this help message.\n" +
        "  -d               Exports the dead messages of all queues defined\n" +
        "                   within the specified instance.\n" +
        "\n" +
        "Options:\n" +
        "  -f <filename>    The filename (including path) of the XML file.\n" +
        "  -i <instance>    The name of the JMS instance.\n" +
        "                   If not specified, all instances are used.\n" +
        "\n";
    
    /**
     * Parser for the command line arguments.
     */
    public class CmdLineArgs {
        /**
         * A command value of 0 means no command was chosen, which exec treats like help.
         */
        public static final int COMMAND_HELP = 1;
        public static final int COMMAND_DEAD_MESSAGES = 2;

        private int command;
        private String instance;
        private String filename;

        /**
         * Tokens are read left to right and the command name itself is skipped; e.g. "EXPORT -d -f
         * out.xml -i inst1" gives command 2, filename out.xml and instance inst1.
         */
        public CmdLineArgs(String[] args) {
            this.command = 0;
            this.instance = null;
            this.filename = null;

            for (int i = 0; i < args.length; ) {
                String arg = args[i++];

                if (arg.equalsIgnoreCase(COMMAND_NAME)) continue;
                else if (arg.equals("-?") || arg.equalsIgnoreCase("-h")) {
                    this.command = COMMAND_HELP;
                    break;
                }
                else if (arg.equalsIgnoreCase("-d")) {
                    // A second -d makes the request invalid, so help is shown.
                    if (this.command == 0) this.command = COMMAND_DEAD_MESSAGES;
                    else {
                        this.command = COMMAND_HELP;
                        break;
                    }
                }
                else if (arg.equalsIgnoreCase("-i")) {
                    // The next token is always taken as the value, even if it begins with a dash;
                    // -i or -f as the last token falls back to help.
                    if (i < args.length) this.instance = args[i++];
                    else {
                        this.command = COMMAND_HELP;
                        break;
                    }
                }
                else if (arg.equalsIgnoreCase("-f")) {
                    if (i < args.length) this.filename = args[i++];
                    else {
                        this.command = COMMAND_HELP;
                        break;
                    }
                }
                else {
                    // Any unknown token stops parsing and selects help.
                    this.command = COMMAND_HELP;
                    break;
                }
            }
        }

        public int getCommand() { return this.command; }

        public String getInstance() { return this.instance; }

        public String getFilename() { return this.filename; }
    }

    public ExportCommand(JMSServerContainer serverContainer) {
        super(serverContainer);
    }

    /**
     * @see com.sap.jms.server.command.JMSBaseCommand#exec(com.sap.engine.interfaces.shell.Environment,
     *      java.io.InputStream, java.io.OutputStream, java.lang.String[])
     */
    public void exec(Environment environment, InputStream input,
                     OutputStream output, String[] params) {
        try {
            CmdLineArgs args = new CmdLineArgs(params);
            switch (args.getCommand()) {
                case CmdLineArgs.COMMAND_DEAD_MESSAGES:
                    generateDeadMessagesXML(args.getInstance(), args.getFilename());
                    break;
                case CmdLineArgs.COMMAND_HELP:
                default:
                    m_writer.println(getHelpMessage());
                    break;
            }
        }
        catch (Exception e) {
            // Failures are not rethrown; their stack trace goes to the shell writer.
            m_writer.println(ResourceAccessor.getStackTrace(e));
        }
    }

    /**
     * @see com.sap.jms.server.command.JMSBaseCommand#getName()
     */
    public String getName() { return COMMAND_NAME; }
    
    /**
     * @see com.sap.jms.server.command.JMSBaseCommand#getHelpMessage()
     */
    public String getHelpMessage() { return HELP_MESSAGE; }

    /**
     * Writes the dead messages of the given instance (or all instances) to the given file.
     */
    private void generateDeadMessagesXML(String instanceName,
                                           String xmlFilename)
            throws TransformerConfigurationException, JMSException, SAXException, IOException {
        // The file is created or truncated before any instance is looked up, and it is closed in
        // the finally block even if the export fails, which can leave a partial document.
        FileOutputStream fos = new FileOutputStream(xmlFilename);
        try {
            generateDeadMessagesXML(instanceName, fos);
        }
        finally {
            fos.close();
        }
    }

    private void generateDeadMessagesXML(String instanceName, OutputStream out)
    throws TransformerConfigurationException, JMSException, SAXException, IOException {
        String[] instanceNames;
        // A null name means all instances; if the container returns null, the export fails with a
        // no-instance error, while an empty array yields a document with no messages.
        if (instanceName == null) {
            instanceNames = super.m_server_container.getInstanceNames();
            if (instanceNames == null) {
                // we need at least one JMS server instance!
                throw new JMSServerException(JMSExceptionEnum.NO_JMS_SERVER_INSTANCE);
            }
        }
        else {
            instanceNames = new String[] {instanceName};
        }

        // One document covers all instances; endMessageXML is reached only if no queue caused an
        // exception.
        TransformerHandler handler = XMLWriter.startMessageXML(out);
        HashMapIntInt deadMsgsInDB = null;
        JMSBaseCommand.ConfigurationHelper config = new JMSBaseCommand.ConfigurationHelper();

        for (int i = 0; i < instanceNames.length; i++) {
            BaseServiceContext serviceContext = getServiceContext(instanceNames[i]);

            PersistencyService persistencyService = serviceContext.getPersistencyService();
            SecurityService securityService = serviceContext.getSecurityService();
            RegistryService registryService = serviceContext.getRegistryService();

            // number of dead messages per destination, read only once
            if (deadMsgsInDB == null) {
                // Taken from the first instance's persistency service and reused as is for every
                // instance in the loop.
                deadMsgsInDB = persistencyService.getNumDeadMessagesInQueue();
            }

            // destinations of this instance that hold dead messages (destID -> name)
            HashMapIntObject destinations = getDeadMessagesDestinations(serviceContext, deadMsgsInDB);

            // Iterate over destination list, then dump
            EnumerationInt destIDs = destinations.keys();
            while (destIDs.hasMoreElements()) {
                int destID = destIDs.nextElement();
                // Only queues are exported; a queue ID with no configured name aborts the whole
                // export.
                byte destType = QUEUE;
                String destName = config.getDestinationName(destID, destType);
                if (destName == null)
                    throw new JMSServerException(JMSExceptionEnum.UNKNOWN_DESTINATION_ID, new Object[] {new Integer(destID)});
                
                DestinationContext destinationContext = registryService.createDestinationContext(destName, destType);
                SecurityContext securityContext = getSecurityContext(serviceContext);
                // Each queue's consume permission is checked before any of its messages are read;
                // a denial throws and ends the export.
                securityService.checkDestinationConsumePermission(securityContext, destinationContext);
                PersistencyService.Iterator iter =
                    persistencyService.readDeadMessagesFromQueue(destID);
                try {
                    com.sap.jms.server.xml.XMLWriter.appendMessages(handler, iter);
                }
                finally {
                    // The iterator is closed even when appending messages fails.
                    iter.close();
                }
            }
        }
        XMLWriter.endMessageXML(handler);
    }

    /**
     * Gets all queues of the instance with dead messages.
     * @param serviceContext
     * @param deadMsgsInDB <code>HashMapIntInt</code> key: destination ID, value: number of dead messages
     * @return <code>Hashmap</code> key: destination ID, value: String with destination name
     */
    private HashMapIntObject getDeadMessagesDestinations(BaseServiceContext serviceContext, HashMapIntInt deadMsgsInDB) throws JMSException {
        // Only the keys of the count map are used: e.g. counts {5:3, 9:1} with instance queues
        // {5:"Q1"} give {5:"Q1"}, so IDs not among this instance's queues are dropped.
        JMSServerInstanceMBean instance = serviceContext.getConfigurationService().getInstanceInfo();
        HashMapIntObject queuesInInstance = instance.getQueueNamesById();
        HashMapIntObject queuesWithDeadMsgs = new HashMapIntObject();
        EnumerationInt queues = deadMsgsInDB.keys();

        while (queues.hasMoreElements()) {
            int destId = queues.nextElement();
            String name = (String) queuesInInstance.get(destId);
            if (name != null) {
                queuesWithDeadMsgs.put(destId, name);
            }
        }

        return queuesWithDeadMsgs;
    }
}
