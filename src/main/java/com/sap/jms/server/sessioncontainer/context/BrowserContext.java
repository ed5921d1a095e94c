package com.sap.jms.server.sessioncontainer.context;

/**
 * External interface to Queue Browsers
 */
public interface BrowserContext extends CommonContext {
}
