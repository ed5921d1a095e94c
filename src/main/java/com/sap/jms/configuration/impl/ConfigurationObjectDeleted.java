package com.sap.jms.configuration.impl;

import javax.management.Notification;

/**
 * Sent when a configuration object is removed. The message is the object's name, the user data
 * its (no longer registered) configuration bean and the id that of the server instance or
 * destination.
 */
public class ConfigurationObjectDeleted extends Notification {

	public static final String TYPE = "jms.configuration.deleted";

	private int id;

	public ConfigurationObjectDeleted(Object source, long sequenceNumber, String name, Object bean, int id) {
		super(TYPE, source, sequenceNumber, name);
		setUserData(bean);
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
