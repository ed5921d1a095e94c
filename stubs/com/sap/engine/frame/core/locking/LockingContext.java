// Stand-in for the application-server host: the locking facade of a node.
package com.sap.engine.frame.core.locking;

public interface LockingContext {
  ServerInternalLocking createServerInternalLocking(String name, String description) throws TechnicalLockException;
  AdministrativeLocking getAdministrativeLocking();
}
