package com.sap.jms.client.connection;

/**
 * The transport of a client connection. Its run method is the worker that delivers the queued
 * packets.
 */
public interface NetworkAdapter extends Runnable {
}
