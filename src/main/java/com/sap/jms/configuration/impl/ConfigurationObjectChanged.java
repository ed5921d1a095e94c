package com.sap.jms.configuration.impl;

import javax.management.Notification;

/**
 * Sent when the changes of a configuration object are applied. The message is the object's name
 * and the user data its configuration bean.
 */
public class ConfigurationObjectChanged extends Notification {

	public static final String TYPE = "jms.configuration.changed";

	public ConfigurationObjectChanged(Object source, long sequenceNumber, String name, Object bean) {
		super(TYPE, source, sequenceNumber, name);
		setUserData(bean);
	}
}
