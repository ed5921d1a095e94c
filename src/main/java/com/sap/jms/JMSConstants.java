package com.sap.jms;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Log category and trace location shared by the classes that implement this interface.
 */
public interface JMSConstants {

  public static final Category LOGGER = Category.getCategory("/System/Server");

  public static final Location TRACER = Location.getLocation("com.sap.jms");
}
