package com.sap.jms.client;

import com.sap.jms.util.ResourceAccessor;

/**
 * Accessor of the message texts of the client library (formatString is inherited).
 */
public class ClientJMSResourceAccessor extends ResourceAccessor {
}
