package com.sap.jms.server.destinationcontainer.messagequeue;

/**
 * Represents a viewer able to visit each message in queue context of
 * a destination.
 */
public interface BrowserView extends ClientView{
}
