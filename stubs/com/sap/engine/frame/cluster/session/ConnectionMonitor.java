// Stand-in for the application-server host: the monitor of a client connection (opaque).
package com.sap.engine.frame.cluster.session;

public interface ConnectionMonitor {
}
