/*
 * P4 remote skeleton that turns incoming calls into method calls on the JMSServerContainer
 * delegate. dispatch chooses the target by operation number, matching the order of the operations
 * array: 0 gets, 1 starts and 2 stops an instance by name. Each case reads one String argument
 * from the call's input stream, narrowing it through the broker if it is not already a String.
 * Only the get operation writes a result to the output stream.
 */
package com.sap.jms.server;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.Remote;
import java.rmi.server.Operation;

public class JMSServerContainerp4_Skel extends P4RemoteObject implements Skeleton, Remote
{

	/**
	 * Used only to narrow arguments that arrive as some other type than String.
	 */
	public P4ObjectBroker broker = P4ObjectBroker.init();

    /**
     * A position in this array is the opnum that dispatch switches on, so reordering it would send
     * calls to the wrong method.
     */
    private static final Operation[] operations = new Operation[] { new Operation("getJMSServerInstance(java.lang.String)"),new Operation("startJMSServerInstance(java.lang.String)"),new Operation("stopJMSServerInstance(java.lang.String)")};

    /**
     * Remote interface name reported through getImplemntsObjects.
     */
    private static final String[] implementedInterfaces = new String[] { "com.sap.jms.server.RemoteServerContainer" };

    public Operation[] getOperations()
    {

        return operations;
    }

    public String[] getImplemntsObjects()
    {
        return implementedInterfaces;
    }

    public void dispatch(Remote remote, Dispatch call, int opnum) throws Exception
    {
// Each call is carried out on the delegate object, not on the skeleton itself.
JMSServerContainer impl = (JMSServerContainer) ((P4RemoteObject) (this)).delegate();
            P4ObjectInput in = (P4ObjectInput) call.getInputStream();
            switch (opnum)
            {

            case 0:
            try
            {
            
            
                                         // The single name argument, read before the operation is
                                         // invoked.
                                         java.lang.Object argObjecta = ((ObjectInput) in).readObject();
                                         String arga;
                                         // A direct cast covers the common case; on
                                         // ClassCastException the object is narrowed, and String's
                                         // Class is loaded on first need and cached in
                                         // stringClass.
                                         try{
                                             arga = (String)argObjecta;
                                         } catch(ClassCastException e){
                                            arga = (String) broker.narrow(argObjecta,(stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass);
                                         }
                                      // The returned instance is serialized to the call's output
                                      // stream and flushed, so the caller receives the result.
                                      com.sap.jms.server.JMSServerInstance retValue = (com.sap.jms.server.JMSServerInstance) 
                                            impl. getJMSServerInstance
                                                    (arga
);
                                         P4ObjectOutput out = (P4ObjectOutput) call.getOutputStream();
                                         ((ObjectOutput) out).writeObject(retValue);
                                         ((ObjectOutput) out).flush();
                                    

             }
             catch (Exception ex)
             {
                 // Rethrown unchanged, which leaves error reporting to the caller of dispatch.
                 throw ex;
             }
             break;
case 1:
            try
            {
            
            
                                         java.lang.Object argObjecta = ((ObjectInput) in).readObject();
                                         String arga;
                                         try{
                                             arga = (String)argObjecta;
                                         } catch(ClassCastException e){
                                            arga = (String) broker.narrow(argObjecta,(stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass);
                                         }
                                             // Start returns nothing, so no output stream is
                                             // opened for this case.
                                             impl. startJMSServerInstance
                                                    (arga
);
                                    

             }
             catch (Exception ex)
             {
                 throw ex;
             }
             break;
case 2:
            try
            {
            
            
                                         java.lang.Object argObjecta = ((ObjectInput) in).readObject();
                                         String arga;
                                         try{
                                             arga = (String)argObjecta;
                                         } catch(ClassCastException e){
                                            arga = (String) broker.narrow(argObjecta,(stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass);
                                         }
                                             // Same as start: the result is void and nothing is
                                             // written back.
                                             impl. stopJMSServerInstance
                                                    (arga
);
                                    

             }
             catch (Exception ex)
             {
                 throw ex;
             }
             break;
// An unknown opnum is ignored, with no reply and no error.
default:
             break;
            }
    }
    /**
     * Converts ClassNotFoundException into NoClassDefFoundError so the lookup can sit inside the
     * narrowing expression without a checked exception.
     */
    static Class classForName(String name)
    {
       try
       {
          return Class.forName(name);
       }
       catch (ClassNotFoundException e)
       {
          throw new NoClassDefFoundError(e.getMessage());
       }
    }
    /**
     * Null until the first narrow fallback fills it.
     */
    static   Class  stringClass;
}
