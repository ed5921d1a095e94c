// Stand-in for the application-server host: the runtime management interface a service registers.
package com.sap.engine.frame.state;

public interface ManagementInterface {
  void registerManagementListener(ManagementListener listener);
}
