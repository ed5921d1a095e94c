package com.sap.jms.configuration.impl;

import javax.management.Notification;

/**
 * Sent when a configuration object (server instance, destination or connection factory) is
 * created. The message is the object's name and the user data its configuration bean.
 */
public class ConfigurationObjectCreated extends Notification {

	public static final String TYPE = "jms.configuration.created";

	public ConfigurationObjectCreated(Object source, long sequenceNumber, String name, Object bean) {
		super(TYPE, source, sequenceNumber, name);
		setUserData(bean);
	}
}
