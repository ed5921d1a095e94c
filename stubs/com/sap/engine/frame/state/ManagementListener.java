// Stand-in for the application-server host: a listener of a management interface.
package com.sap.engine.frame.state;

public interface ManagementListener {
}
