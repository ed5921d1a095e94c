package com.sap.jms.server.service;

import com.sap.jms.server.context.DestinationContext;
import com.sap.jms.server.context.SecurityContext;

import javax.jms.JMSSecurityException;

/**
 * This interface is used for the Security Service
 * 
 */
public interface SecurityService {
  
  /**
   * Name and password form. The byte[] overload below takes credentials in one block. Both signal
   * failure by throwing JMSSecurityException.
   */
  public SecurityContext checkAuthentication(String name, String password) throws JMSSecurityException;
  
  /**
   * Checks the given credentials for authentication and authorization and 
   * returns a security context with the user name on success.
   * 
   * @param credentials the credentials required for authentication and authorization
   * @return the security context with the user name on success
   * @throws JMSSecurityException thrown on authentication or authorization failure
   */
  public SecurityContext checkAuthentication(byte[] credentials) throws JMSSecurityException;
  
  /**
   * Permission checks return nothing and throw JMSSecurityException when denied, so a normal
   * return means the action is permitted.
   */
  public void checkDestinationConsumePermission(SecurityContext securityContext,
    DestinationContext destinationContext) throws JMSSecurityException;
  
  public void checkDestinationProducePermission(SecurityContext securityContext,
	DestinationContext destinationContext) throws JMSSecurityException;  
  
  public void checkDestinationBrowsePermission(SecurityContext securityContext,
    DestinationContext destinationContext) throws JMSSecurityException;
  
  public void checkCreateQueuePermission(SecurityContext securityContext)
    throws JMSSecurityException;
  
  /**
   * Creating temporary and permanent queues and topics is checked under separate permissions.
   */
  public void checkCreateTemporaryQueuePermission(SecurityContext securityContext)
    throws JMSSecurityException;
  
  public void checkCreateTopicPermission(SecurityContext securityContext)
    throws JMSSecurityException;
  
  public void checkCreateTemporaryTopicPermission(SecurityContext securityContext)
    throws JMSSecurityException;
}
