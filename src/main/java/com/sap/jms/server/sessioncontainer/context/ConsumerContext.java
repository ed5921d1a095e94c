package com.sap.jms.server.sessioncontainer.context;

/**
 * External interface to Message Consumers
 */
public interface ConsumerContext extends CommonContext {

}
