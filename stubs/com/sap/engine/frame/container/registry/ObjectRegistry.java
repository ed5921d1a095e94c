// Stand-in for the application-server host: the registry of the interfaces other services provide.
package com.sap.engine.frame.container.registry;

public interface ObjectRegistry {
  Object getServiceInterface(String name);
  Object getProvidedInterface(String name);
}
