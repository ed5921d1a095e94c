/*
 * Hands out the logging Category and trace Location taken from the LOGGER and TRACER constants of
 * JMSConstants. Both are set in the constructor, so every instance returns the same pair.
 */
package com.sap.jms.server.context.impl;

import com.sap.jms.JMSConstants;
import com.sap.jms.server.context.LogContext;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

public class LogContextImpl implements LogContext, JMSConstants {

    // Fields ////////////////////////////////////////////

    Category m_category;
    Location m_location;

    // Constructors //////////////////////////////////////

    public LogContextImpl() {
	m_location = TRACER;
	m_category = LOGGER;
    }

    // Interface implementation //////////////////////////

    public Category getCategory() {
	return m_category;
    }

    public Location getLocation() {
	return m_location;
    }
}
