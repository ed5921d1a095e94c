// Stand-in for the application-server host: runtime properties of the kernel managers.
package com.sap.engine.frame.core.monitor;

public interface CoreMonitor {
  String getManagerRuntimeProperty(String manager, String property);
}
