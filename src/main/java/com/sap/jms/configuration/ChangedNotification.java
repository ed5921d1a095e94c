package com.sap.jms.configuration;

import javax.management.Notification;

/**
 * Sent by a configuration bean when one of its values is set. The value is not yet written into
 * the configuration; applyChanges does that and sends its own notification.
 */
public class ChangedNotification extends Notification {

	public static final String TYPE = "jms.configuration.value.set";

	/**
	 * @param key name of the value that was set
	 */
	public ChangedNotification(Object source, long sequenceNumber, String key) {
		super(TYPE, source, sequenceNumber, key);
	}
}
