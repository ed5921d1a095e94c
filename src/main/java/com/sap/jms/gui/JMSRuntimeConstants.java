package com.sap.jms.gui;

/**
 * Constants used at box for messages for service JMS Server
 */

public class JMSRuntimeConstants {
	/**
	 * Action names used in messages about JMS server instances.
	 */
	public static final String CREATE = "CREATE";
	public static final String STOP = "STOP";
	public static final String START = "START";
	public static final String REMOVE = "REMOVE";
	public static final String UPDATE = "UPDATE";
	public static final String RESET = "RESET";
}
