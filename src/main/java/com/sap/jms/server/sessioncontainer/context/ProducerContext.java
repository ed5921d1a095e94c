package com.sap.jms.server.sessioncontainer.context;

/**
 * External interface to Message Producers
 */
public interface ProducerContext extends CommonContext {

}
