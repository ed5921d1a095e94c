package com.sap.jms.server.service.impl;

import com.sap.engine.lib.util.EnumerationInt;
import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.context.ConnectionContext;
import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.service.ConfigurationService;
import com.sap.jms.server.service.DebugService;
import com.sap.jms.server.service.PersistencyService;
import com.sap.jms.server.service.RegistryService;
import com.sap.jms.server.sessioncontainer.context.BrowserContext;
import com.sap.jms.server.sessioncontainer.context.ConsumerContext;
import com.sap.jms.server.sessioncontainer.context.ProducerContext;
import com.sap.jms.server.sessioncontainer.context.SessionContext;
import com.sap.jms.util.PrintfWriter;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;

/**
 * Writes snapshots of server state as fixed-width text tables to a writer. Each table has a framed
 * title line, a column header, a dashed rule and one row per entry. setServiceContext must be
 * called before any dump method, because every dump reads the fields set there.
 */
public class DebugServiceImpl implements DebugService
{
   BaseServiceContext                                    m_service_context;
   RegistryService                                       m_registry_service;
   
   static final String             FMT1      = "-----------------------------------------------------------------------------------";
   /**
    * The title is left-justified and padded to 79 columns, so with the "| " and " |" borders a
    * title line is 83 characters wide.
    */
   static final String             FMT2      = "| %-79s |";
   static final String             FMT3      = "-----------------------------------------------------------------------------------";
   static final String             FMT4      = "-----------------------------------------------------------------------------------";  
    
   /**
    * A SimpleDateFormat is not thread-safe, so each dump makes its own from this pattern.
    */
   static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
   
   /**
    * Caches the registry service next to the context. Destination, connection and client-object
    * dumps read the cached registry; configuration and persistence data are fetched from the
    * context on each call.
    */
   public void setServiceContext(BaseServiceContext service_context) 
   {
      m_service_context  = service_context;
      m_registry_service = service_context.getRegistryService();
   }

   /**
    * Tries to cast the given writer object to the PrintfWriter object of the JMS implementation. If
    * the given writer is not an instance of PrintfWriter, then a new one is created. 
    * 
    * @param  writer The writer object that is to be casted as a PrintfWriter.
    * @return A reference to a PrintfWriter object which represents the given writer object.
    */
   private PrintfWriter getWriter(Writer writer)
   {
      // An existing PrintfWriter is reused as is, so the output lands in the caller's writer
      // without another wrapper in between.
      if (writer instanceof PrintfWriter)
      {
         return (PrintfWriter)writer;
      }
      else
      {
         return new PrintfWriter(writer, true);
      }  
   }
   
   /**
    * Prints the prologue to the given PrintfWriter. An example is:<br>
    * </br>
    * <code>
    * ---------------------------------------------------------<br></br>
    * | List of 1 durable subscription                          |<br></br> 
    * ---------------------------------------------------------<br></br>
    * </code>  
    *   
    * @param out The PrintfWriter where the prologue should be printed
    * @param args The arguments that are used for the formated output.
    * @param description The description of the command issued to display this output.
    */
   private void printProlog(PrintfWriter out, PrintfWriter.Arg args, String description)
   {
      out.println(FMT1);
      // Within one call, values are added to the Arg in the same order as the format specifiers
      // they fill.
      out.printfln(FMT2, args.add(description));
      out.println(FMT3);
   }
   
   /**
    * Dumps the JMS configuration data.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpConfiguration(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      ConfigurationService configuration_service = m_service_context.getConfigurationService();
      JMSServerInstanceMBean info = configuration_service.getInstanceInfo();
      
      printProlog(out, args, "JMS Server Instance " + info.getInstanceName());
      out.printfln("  InstanceID:             %-d", args.add(info.getInstanceID()));
      // A startup mode of 0 is shown as "always"; any other value is shown as "manual".
      out.printfln("  StartupMode:            %-s", args.add(((info.getStartupMode() == 0) ? "always" : "manual")));
      out.printfln("  Cleanup Interval:       %-d", args.add(info.getCleanUpServiceSleepInterval()));
      out.printfln("  Agent Thread Count:     %-d", args.add(info.getAgentsThreadCount()));
      out.printfln("  Transaction Store:      %-s", args.add(info.getTransactionStorePath()));  
      out.printfln("  Number of Queues:       %-d", args.add((info.getQueueNames()).length));
      out.printfln("  Number of Topics:       %-d", args.add((info.getTopicNames()).length));
   }
   
   /**
    * Dumps all destinations. This includes both, topics and queues.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpDestinations(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      DestinationContext[] destination_contexts = m_registry_service.getDestinationContexts();
      
      // The count in the title is the length of the registry snapshot, and the rows below come
      // from that same array.
      printProlog(out, args, "List of " + Integer.toString(destination_contexts.length) + " destinations");
      
      args.add("Nr."); args.add("Name"); args.add("ID"); args.add("Type");      
      // The header widths match the row format below, so the columns line up. Change both
      // together.
      out.printf("  %-6s %-12s %-12s %-12s\n", args);
      out.println(FMT4);
      
      for (int i = 0; i < destination_contexts.length; i++) 
      {
         DestinationContext d = destination_contexts[i]; 
         
         // Rows are numbered from 1 by array position.
         args.add(i+1);
         args.add(d.getName());
         args.add(d.getID());
         
         // The label is built from two flags: temporary or not, and queue or topic. That gives
         // four possible labels.
         if (d.isTemporary())
         {
            if (d.isQueue())
            {
               args.add("Tmp. Queue");
            }
            else
            {
               args.add("Tmp. Topic");
            }
         }
         else
         {
            if (d.isQueue())
            {
               args.add("Queue");
            }
            else
            {
               args.add("Topic");
            }         
         }         

         out.printf("  %-6d %-12s %-12d %-12s\n", args);   
      }  
   }

   /**
    * Dumps information about all connections.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */   
   public void dumpConnections(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      SimpleDateFormat date_format = new SimpleDateFormat(DATE_FORMAT);
      
      ConnectionContext[] connection_contexts = m_registry_service.getConnectionContexts();
      
      // The title counts every connection in the snapshot. The rows are printed in two passes that
      // filter on the sign of the ID; an ID of 0 is listed in the second.
      printProlog(out, args, "List of " + Integer.toString(connection_contexts.length) + " connections");
      
      args.add("Nr."); args.add("ClientID"); args.add("ProxyID"); args.add("Received"); args.add("Sent"); args.add("Last Access");      
      out.printf("  %-6s %-12s %-12s %-12s %-12s %-24s\n", args);      
      out.println(FMT4);

      for (int i = 0; i < connection_contexts.length; i++) 
      {
         ConnectionContext c = connection_contexts[i];
         
         // The first pass lists connections with an ID below zero. The second pass lists those
         // of zero or above, so each connection is listed once.
         if (c.getID() < 0)
         {
            long time = c.getTimestampOfLastUsage();
            // A last-usage timestamp of 0 is shown as "Never" instead of being formatted as a
            // date.
            String s = (time == 0) ? "Never" : date_format.format(new Date(time));

            // The ID is an int, so the shift by 40 acts as a shift by 8: this takes bits 8 to 31 of
            // the absolute ID. For example, ID -((3 << 8) + 7) yields 3. Math.abs(Integer.MIN_VALUE)
            // stays negative, and the arithmetic shift then yields 0x800000.
            int cluster_node_id = (int) ((Math.abs(c.getID()) >> 40) & 0x00ffffff);
                       
            // The number is the position in the full array, so entries skipped by this pass leave
            // gaps in the numbering.
            args.add(i+1);
            // In this pass the ClientID column shows the derived node number, not the raw ID.
            args.add(cluster_node_id);
            args.add(c.getProxyID());
            args.add(c.getNumBytesReceived());
            args.add(c.getNumBytesSent());
            args.add(s);
            
            out.printf("  %-6d %-12d %-12d %-12d %-12d %-24s\n", args);  
         }
      }
      
      for (int i = 0 ; i < connection_contexts.length; i++)
      {
         ConnectionContext c = connection_contexts[i];
         
         if (c.getID() >= 0)
         {
            long time = c.getTimestampOfLastUsage();
            String s = (time == 0) ? "Never" : date_format.format(new Date(time));
            
            args.add(i+1);
            // In this pass the ClientID column shows the raw connection ID.
            args.add(c.getID());
            args.add(c.getProxyID());
            args.add(c.getNumBytesReceived());
            args.add(c.getNumBytesSent());
            args.add(s);
                        
            out.printf("  %-6d %-12d %-12d %-12d %-12d %-24s\n", args);      
         }          
      }
   }
   
   /**
    * Dumps information about all sessions.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpSessions(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      // The counting loop and the printing loop apply the same filter, which keeps the title count
      // equal to the number of rows. Sessions of connections with a negative ID are neither
      // counted nor listed.
      ConnectionContext[] connection_contexts = m_registry_service.getConnectionContexts();
      int num_sessions = 0;

      for (int i = 0; i < connection_contexts.length; i++) 
      {
         ConnectionContext c = connection_contexts[i];
 
         if (c.getID() >= 0)
         {
            SessionContext[] sc = c.getSessionContexts();
            
            // A null session array counts as no sessions.
            if (sc != null)
            {
               num_sessions += sc.length;
            }
         }      
      }
      
      
      printProlog(out, args, "List of " + Integer.toString(num_sessions)+ " sessions");
      
      //                Nr.    SessionID    ClientID     Transacted    #Producers    #Consumers     #Browsers 
      args.add("Nr."); args.add("SessionID"); args.add("ClientID"); args.add("Transacted"); args.add("# Producers"); args.add("# Consumers"); args.add("# Browsers");      
      out.printf("  %-6s %-12s %-12s %-10s %-12s %-12s %-12s\n", args);      
      out.println(FMT4);
      
      // ns numbers sessions continuously from 1 across all connections, independent of i.
      for (int i = 0, ns = 1; i < connection_contexts.length; i++) 
      {
         ConnectionContext c = connection_contexts[i];
         
         if (c.getID() >= 0)
         {
            SessionContext[] sc = c.getSessionContexts();
            
            if (sc != null)
            {
               for (int j = 0; j < sc.length; j++, ns++)
               {
                  args.add(ns);
                  args.add(sc[j].getID());
                  // The ClientID column is the ID of the session's owning connection.
                  args.add(sc[j].getConnectionContext().getID());
                  args.add((sc[j].isTransacted()) ? "Yes" : "No");
                  args.add(sc[j].getNumProducers());
                  args.add(sc[j].getNumConsumers());
                  args.add(sc[j].getNumBrowsers());       
                  out.printf("  %-6d %-12d %-12d %-10s %-12d %-12d %-12d\n", args);
               }                      
            }
         }      
      }
   }
   
   /**
    * Dumps information about all producers.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpProducers(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      ProducerContext[] producer_contexts = m_registry_service.getProducerContexts();
         
      printProlog(out, args, "List of " + Integer.toString(producer_contexts.length)+ " producers");
      
      //                Nr.    ProducerID    SessionID    ClientID     Destination
      args.add("Nr."); args.add("ProducerID"); args.add("SessionID"); args.add("ClientID"); args.add("Destination");
      out.printf("  %-6s %-20s %-12s %-12s %-32s\n", args);      
      out.println(FMT4);
      
      for (int i = 0; i < producer_contexts.length; i++) 
      {
         ProducerContext c = producer_contexts[i];
         
         args.add(i+1);
         args.add(c.getID());
         args.add(c.getSessionContext().getID());
         // ClientID is the ID of the connection that owns the producer's session.
         args.add(c.getSessionContext().getConnectionContext().getID());
         args.add(c.getDestinationContext().getName());
         
         // Producer IDs get a 20-column field, wider than the 12 used for session and client IDs.
         // The header above uses the same widths.
         out.printf("  %-6d %-20d %-12d %-12d %-32s\n", args);      
      }      
   }
   
   /**
    * Dumps information about all consumers.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpConsumers(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      ConsumerContext[] consumer_contexts = m_registry_service.getConsumerContexts();
         
      printProlog(out, args, "List of " + Integer.toString(consumer_contexts.length)+ " consumers");
      
      //                Nr.    ConsumerID    SessionID    ClientID     Destination
      args.add("Nr."); args.add("ConsumerID"); args.add("SessionID"); args.add("ClientID"); args.add("Destination");
      out.printf("  %-6s %-20s %-12s %-12s %-32s\n", args);      
      out.println(FMT4);
      
      for (int i = 0; i < consumer_contexts.length; i++) 
      {
         ConsumerContext c = consumer_contexts[i];
         
         args.add(i+1);
         args.add(c.getID());
         args.add(c.getSessionContext().getID());
         // ClientID is the ID of the connection that owns the consumer's session.
         args.add(c.getSessionContext().getConnectionContext().getID());
         args.add(c.getDestinationContext().getName());

         out.printf("  %-6d %-20d %-12d %-12d %-32s\n", args);      
      }            
   }
   
   /**
    * Dumps information about all browsers.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpBrowsers(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      BrowserContext[] browser_contexts = m_registry_service.getBrowserContexts();
         
      printProlog(out, args, "List of " + Integer.toString(browser_contexts.length)+ " browsers");
      
      //                Nr.    BrowserID    SessionID    ClientID     Destination
      args.add("Nr."); args.add("BrowserID"); args.add("SessionID"); args.add("ClientID"); args.add("Destination");
      out.printf("  %-6s %-20s %-12s %-12s %-32s\n", args);      
      out.println(FMT4);
      
      for (int i = 0; i < browser_contexts.length; i++) 
      {
         BrowserContext c = browser_contexts[i];
         
         args.add(i+1);
         args.add(c.getID());
         args.add(c.getSessionContext().getID());
         // ClientID is the ID of the connection that owns the browser's session.
         args.add(c.getSessionContext().getConnectionContext().getID());
         args.add(c.getDestinationContext().getName());
         
         out.printf("  %-6d %-20d %-12d %-12d %-32s\n", args);      
      }            
   }

   /**
    * Dumps information about all durable subscriptions. 
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */   
   public void dumpDurableSubscriptions(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      ConfigurationService configuration_service = m_service_context.getConfigurationService();
      JMSServerInstanceMBean info = configuration_service.getInstanceInfo();
      
      // The subscriptions are read from configuration, not from the registry, so the table
      // reflects configured durable subscriptions.
      String topic_names[] = info.getTopicNames();
      
      int num_durable_subscriptions = 0;      
      
      // With no topic names the count stays 0. Only the title is printed, and the method returns
      // before the column header.
      if (topic_names != null)
      {
         for (int i = 0; i < topic_names.length; i++)
         {
            // The value returned for a topic name is expected to be a TopicMBean, and the cast
            // fails otherwise.
            TopicMBean topic = (TopicMBean) info.getDestination(topic_names[i]);

            String durable_subscription_names[] = topic.getDurableSubscriptionsNames();
         
            // A topic whose subscription name array is null contributes nothing to the count or to
            // the rows.
            if (durable_subscription_names != null)
            {
               num_durable_subscriptions += durable_subscription_names.length;         
            }      
         }
      }
      
      printProlog(out, args, "List of " + Integer.toString(num_durable_subscriptions) + " durable subscriptions");    
      
      if (topic_names == null)
      {
         return;
      }
      
      //                Nr.    Name    SubscriptID    NoLocal    Topic
      args.add("Nr."); args.add("Name"); args.add("SubscriptID"); args.add("NoLocal"); args.add("Topic");
      out.printf("  %-6s %-20s %-12s %-12s %-32s\n", args);      
      out.println(FMT4);
          
      // n numbers subscriptions continuously from 1 across all topics.
      for (int i = 0, n = 1; i < topic_names.length; i++)
      {
         TopicMBean topic = (TopicMBean) info.getDestination(topic_names[i]);

         String durable_subscription_names[] = topic.getDurableSubscriptionsNames();
         
         if (durable_subscription_names != null)
         {
            for (int j = 0; j < durable_subscription_names.length; j++, n++)
            {
               // Subscriptions are looked up by name on the instance, not on the topic being
               // iterated.
               DurableSubscriptionMBean ds = info.getDurableSubscription(durable_subscription_names[j]);
                        
               args.add(n);                 
               args.add(durable_subscription_names[j]);
               args.add(ds.getSubscriptionID());
               args.add((ds.getNoLocal()) ? "true" : "false");
               args.add(ds.getDestinationName());
               
               out.printf("  %-6d %-20s %-12d %-12s %-32s\n", args);                        
            }
         }         
      }           
   }      

   /**
    * Dumps information about all destinations which contain "dead" messages. 
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpDeadMessages(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();

      //get the persistency service, which contains information about the number of dead messages
      PersistencyService persistency_service = m_service_context.getPersistencyService();
      // Maps destination IDs to their number of dead messages.
      HashMapIntInt deadMsgs = persistency_service.getNumDeadMessagesInQueue();
      
      //get the name of the destination...
      JMSServerInstanceMBean instance =  m_service_context.getConfigurationService().getInstanceInfo();
      HashMapIntObject queuesInInstance = instance.getQueueNamesById();
      HashMapIntObject queuesWithDeadMsgs = new HashMapIntObject();
      //copy the entries from deadMsgs into queuesWithDeadMsgs, which also hold the destination's mbeans
      for(EnumerationInt queues = deadMsgs.keys();queues.hasMoreElements();)
      {
         int destId = queues.nextElement();
         String name = (String)queuesInInstance.get(destId);
         // IDs with no queue name in this instance are dropped. They are neither counted in the
         // title nor printed.
         if(name != null)
         {
            // Stores the destination bean, so the printing loop needs no second name lookup.
            queuesWithDeadMsgs.put(destId, instance.getDestination(name));
         }
      }
      
      //and now print out to the writer...
      printProlog(out, args, "List of " + Integer.toString(queuesWithDeadMsgs.size()) + " destinations with dead messages");
      
      args.add("Nr."); args.add("Name"); args.add("ID"); args.add("Type"); args.add("Dead Messages");      
      out.printf("  %-6s %-12s %-12s %-12s %-13s\n", args);      
      out.println(FMT4);
      
      int i=0;    
      for(EnumerationInt queues = queuesWithDeadMsgs.keys();queues.hasMoreElements();)
      {
         int destId=queues.nextElement();
         DestinationMBean dest = (DestinationMBean)queuesWithDeadMsgs.get(destId);

         // i is pre-incremented, so rows are numbered from 1.
         args.add(++i);
         args.add(dest.getName());
         args.add(destId);
         // Only queues are matched above, so the label is either a temporary queue or a queue.
         if (dest.isTemporary())
         {
            args.add("Tmp. Queue");
         }
         else
         {
              args.add("Queue");
         }
         // The count is read from the original map, keyed by the same destination ID.
         args.add(deadMsgs.get(destId));

        out.printf("  %-6d %-12s %-12d %-12s %-13s\n", args);   
      }  
   }
  
   /**
    * Dumps the name of the JMS server instance.
    * 
    * @param  writer The writer where the output should be redirected to.
    * @throws IOException If an input/output error has occurred. 
    * @throws JMSException If an internal JMS error occurs.  
    */
   public void dumpInstanceName(Writer writer)
      throws IOException, JMSException
   {
      PrintfWriter out    = getWriter(writer);
      PrintfWriter.Arg  args = new PrintfWriter.Arg();
      
      ConfigurationService configuration_service = m_service_context.getConfigurationService();
      JMSServerInstanceMBean info = configuration_service.getInstanceInfo();
      
      // Prints only the framed title line, with no table below it.
      printProlog(out, args, "JMS Server Instance " + info.getInstanceName());
   }
}
