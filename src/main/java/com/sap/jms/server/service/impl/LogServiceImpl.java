package com.sap.jms.server.service.impl;

import com.sap.exception.IBaseException;
import com.sap.jms.server.context.LogContext;
import com.sap.jms.server.context.impl.LogContextImpl;
import com.sap.jms.server.service.LogService;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;

/**
 * Sends trace output (fatal down to debug) to the context's Location and system-log output (the
 * *SystemLog methods) to its Category. The instance suffix is appended to every component name.
 */
public class LogServiceImpl implements LogService
{
   
   /**
    * {0} receives the name of the requested severity and {1} receives the message code that could
    * not be resolved.
    */
   private static final String MISSING_KEY_MSG     = "{0} message {1}: Could not resolve message key";  
   private static final String ARGUMENTS_MSG       = "Message arguments:";  
   private static final String ARGUMENT_SEP        = " ";
   private static final String KEY_VALUE_SEP       = " = ";
   /**
    * In MessageFormat-style patterns a quoted brace prints literally, so "'{'0'}'" appears as the
    * text {0} rather than being replaced.
    */
   private static final String OPENING_BRACE       = "'{'";
   private static final String CLOSING_BRACE       = "'}'";
   
   private static final char   OPENING_CHAR        = '{';
   private static final char   CLOSING_CHAR        = '}';
   
   LogContext  m_log_context;
   // The instance name and the prepared value or instanceName can be used 
   // As addendum to the string of the component name added to the output functions.
   private String instanceName = "";
   /**
    * Stays empty with the no-argument constructor, so component names are passed through
    * unchanged.
    */
   private String instanceOutputName = "";
   
   /**
    * Standard constructor creating a dynamic log context which contains a reference to 
    * dynamically determined category and location.
    */
   public LogServiceImpl()
   {
      m_log_context = new LogContextImpl();
   }
   
   public LogServiceImpl(String instanceName) {
	   this.instanceName = instanceName;
       // For example, instance name "N1" turns component "Queue" into "Queue instance=N1". A null
       // name gives " instance=null".
       instanceOutputName = " instance=" + instanceName;
       
       // Because no log context is specified we must assume that not global
       // log context (JMSLogContext) is present, so we must create a dynamic one.
       m_log_context = new LogContextImpl();
   }
   
   /**
    * Constructor using the given log context for the given instance.
    */
   public LogServiceImpl(LogContext log_context, String instanceName)
   {
       this.instanceName = instanceName;
       instanceOutputName = " instance=" + instanceName;
       
	   m_log_context = log_context;
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#fatal(java.lang.String, java.lang.String)
    */
   public void fatal(String componentName, String msgText)
   {
      trace(Severity.FATAL, componentName, msgText);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#fatal(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void fatal(String componentName, String msgText, Object[] args)
   {
      trace(Severity.FATAL, componentName, msgText, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#error(java.lang.String, java.lang.String)
    */
   public void error(String componentName, String msgText)
   {
      trace(Severity.ERROR, componentName, msgText);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#error(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void error(String componentName, String msgText, Object[] args)
   {
      trace(Severity.ERROR, componentName, msgText, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#warning(java.lang.String, java.lang.String)
    */
   public void warning(String componentName, String msgText)
   {
      trace(Severity.WARNING, componentName, msgText);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#warning(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void warning(String componentName, String msgText, Object[] args)
   {
      trace(Severity.WARNING, componentName, msgText, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#info(java.lang.String, java.lang.String)
    */
   public void info(String componentName, String msgText)
   {
      trace(Severity.INFO, componentName, msgText);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#info(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void info(String componentName, String msgText, Object[] args)
   {
      trace(Severity.INFO, componentName, msgText, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#path(java.lang.String, java.lang.String)
    */
   public void path(String componentName, String msgText)
   {
      trace(Severity.PATH, componentName, msgText);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#path(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void path(String componentName, String msgText, Object[] args)
   {
      trace(Severity.PATH, componentName, msgText, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#debug(java.lang.String, java.lang.String)
    */
   public void debug(String componentName, String msgText)
   {
      trace(Severity.DEBUG, componentName, msgText);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#debug(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void debug(String componentName, String msgText, Object[] args)
   {
      trace(Severity.DEBUG, componentName, msgText, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#exception(int, java.lang.String, java.lang.Throwable)
    */
   public void exception(int severity, String componentName, Throwable exc)
   {
      // IBaseException supplies its own nested stack trace text. Any other throwable is rendered
      // with printStackTrace.
      String msgText;
         
      // Create exception message  
      if (exc instanceof IBaseException)
      {
         IBaseException ex = (IBaseException)exc;
         msgText           = ex.getNestedStackTraceString();
      }
      else
      {
         msgText = getExceptionMessage(exc);
      }

      // The stack trace goes to the trace as plain text, with no argument substitution.
      trace(severity, componentName, msgText);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#exception(java.lang.String, java.lang.Throwable)
    */
   public void exception(String componentName, Throwable exc)
   {
      exception(Severity.ERROR, componentName, exc);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#isLoggedInTrace(int)
    */
   public boolean isLoggedInTrace(int severity)
   {
      Location location = m_log_context.getLocation();
      // beLogged is reached through LogController, so the context's Location must be one.
      return ((LogController)location).beLogged(severity);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#fatalSystemLog(java.lang.String, java.lang.String)
    */
   public void fatalSystemLog(String componentName, String msgCode)
   {
      log(Severity.FATAL, componentName, msgCode);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#fatalSystemLog(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void fatalSystemLog(String componentName, String msgCode, Object[] args)
   {
      log(Severity.FATAL, componentName, msgCode, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#errorSystemLog(java.lang.String, java.lang.String)
    */
   public void errorSystemLog(String componentName, String msgCode)
   {
      log(Severity.ERROR, componentName, msgCode);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#errorSystemLog(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void errorSystemLog(String componentName, String msgCode, Object[] args)
   {
      log(Severity.ERROR, componentName, msgCode, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#warningSystemLog(java.lang.String, java.lang.String)
    */
   public void warningSystemLog(String componentName, String msgCode)
   {
      log(Severity.WARNING, componentName, msgCode);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#warningSystemLog(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void warningSystemLog(String componentName, String msgCode, Object[] args)
   {
      log(Severity.WARNING, componentName, msgCode, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#infoSystemLog(java.lang.String, java.lang.String)
    */
   public void infoSystemLog(String componentName, String msgCode)
   {
      log(Severity.INFO, componentName, msgCode);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#infoSystemLog(java.lang.String, java.lang.String, java.lang.Object[])
    */
   public void infoSystemLog(String componentName, String msgCode, Object[] args)
   {
      log(Severity.INFO, componentName, msgCode, args);
   }

   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#exceptionSystemLog(int, java.lang.String, java.lang.Throwable)
    */
   public void exceptionSystemLog(int severity, String componentName, Throwable exc)
   {
      String msgCode;
         
      // Create exception message  
      if (exc instanceof IBaseException)
      {
         IBaseException ex = (IBaseException)exc;
         msgCode           = ex.getNestedStackTraceString();
      }
      else
      {
         msgCode = getExceptionMessage(exc);
      }

      // The stack trace text is passed where a message code is expected. If resolving it throws
      // MissingResourceException, the text reaches the log only inside MISSING_KEY_MSG.
      log(severity, componentName, msgCode);
   }
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#exceptionSystemLog(java.lang.String, java.lang.Throwable)
    */
   public void exceptionSystemLog(String componentName, Throwable exc)
   {
      exceptionSystemLog(Severity.ERROR, componentName, exc);
   }      
   
   /* (non-Javadoc)
    * @see com.sap.jms.server.service.LogService#isLoggedInSystemLog(int)
    */
   public boolean isLoggedInSystemLog(int severity)
   {
      Category category = m_log_context.getCategory();
      // beLogged is reached through LogController, so the context's Category must be one.
      return ((LogController)category).beLogged(severity);
   }
   
   /**
    * Logs a message code resolved by the category. A null component name leaves only the instance
    * suffix as the location label.
    */
   private void log(int severity, String componentName, String msgCode)
   {
      Category category = m_log_context.getCategory();
      Location location = m_log_context.getLocation();
         
	  try {
	      if (componentName == null) {
	    	  category.log(severity, location, instanceOutputName, msgCode);
	      } else {
	    	  category.log(severity, location, componentName + instanceOutputName, msgCode);
	      }
	  } catch (MissingResourceException exc) {
	      if (isLoggedInSystemLog(Severity.ERROR)) {
	          logText(Severity.ERROR, componentName, MISSING_KEY_MSG, new Object[] { Severity.toString(severity), msgCode });
	      }
	  }
   }
   
   private void log(int severity, String componentName, String msgCode, Object[] args)
   {
      Category category = m_log_context.getCategory();
      Location location = m_log_context.getLocation();
      
      try
      {
          if (componentName == null)
          {
              category.log(severity, location, instanceOutputName, msgCode, args);
          }
          else
          {
              category.log(severity, location, componentName + instanceOutputName, msgCode, args);
          }
      }
      catch (MissingResourceException exc)
      {
         // If the message code is not defined in the message property file, an error
         // naming the unresolved message code is written out instead.
         if (isLoggedInSystemLog(Severity.ERROR))
         {
            // The original severity name fills {0} of MISSING_KEY_MSG and the message code fills
            // {1}.
            logText(Severity.ERROR, componentName, MISSING_KEY_MSG, new Object[] { Severity.toString(severity), msgCode });

            // Additionally to the special warning the indexed positions of all arguments are added to the message
            String msgText = getArgumentMessage(args);
            // Feeding the original args into the generated pattern prints each value next to its
            // index. args must be non-null here.
            logText(Severity.ERROR, componentName, msgText, args);
         }
      }
   }
   
   /**
    * Logs literal pattern text rather than a message code. It is used for the fallback reports.
    */
   private void logText(int severity, String componentName, String msgText, Object[] args)
   {
      Category category = m_log_context.getCategory();
      Location location = m_log_context.getLocation();
      
      if (componentName == null) {
    	  category.logT(severity, location, instanceOutputName, msgText, args);
      } else {
    	  category.logT(severity, location, componentName + instanceOutputName, msgText, args);
      }
   }
   
   /**
    * Trace messages go to the location as literal text.
    */
   private void trace(int severity, String componentName, String msgText)
   {
      Location location = m_log_context.getLocation();
      if (componentName == null) {
    	  location.logT(severity, instanceOutputName, msgText);
      } else {
    	  location.logT(severity, componentName + instanceOutputName, msgText);
      }
   } 
   
   private void trace(int severity, String componentName, String msgText, Object[] args)
   {
      Location location = m_log_context.getLocation();
      if (componentName == null) {
    	  location.logT(severity, instanceOutputName, msgText, args);
      } else {
    	  location.logT(severity, componentName + instanceOutputName, msgText, args);
      }
   } 

   /**
    * Determines the exception stack trace and returns it a <code>String</code>.
    * 
    * @param  exc The exception for which the stack trace is to be determined.
    * @return The stack trace of the specified exception as a <code>String</code>.
    */
   private String getExceptionMessage(Throwable exc)
   {
      StringWriter writer = new StringWriter();
      exc.printStackTrace(new PrintWriter(writer));
      
      return writer.toString();
   }

   /**
    * Used to output the arguments dynamically when the message code cannot be 
    * resolved in the message property file. In this case the argument not always
    * keep in order with the meaning it is intended for. To avoid this effect the
    * indexed positions of all arguments are added to the message.
    * 
    * @param  args The arguments that are used for the substitution of the placeholders.
    * @return The message text as a string
    */
   private String getArgumentMessage(Object[] args)
   {
      // For two arguments a and b the pattern is "Message arguments: '{'0'}' = {0} '{'1'}' = {1}",
      // which prints as "Message arguments: {0} = a {1} = b". With no arguments only "Message
      // arguments:" remains.
      int numArguments = args.length;
      StringBuffer buffer = new StringBuffer(ARGUMENTS_MSG);
      
      for (int i = 0; i < numArguments; i++)
      {
         buffer.append(ARGUMENT_SEP);
         buffer.append(OPENING_BRACE);
         buffer.append(i);
         buffer.append(CLOSING_BRACE);
         buffer.append(KEY_VALUE_SEP);
         buffer.append(OPENING_CHAR);
         buffer.append(i);
         buffer.append(CLOSING_CHAR);
      }
      
      return buffer.toString();
   }

   /**
    * Returns an empty string when the no-argument constructor was used.
    */
   public String getInstanceName()
   {
      return instanceName;
   }
}
