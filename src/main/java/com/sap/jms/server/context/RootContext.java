/*
 * Empty marker interface that each other context interface here extends, giving them a common
 * supertype.
 */
package com.sap.jms.server.context;

public interface  RootContext {

}
