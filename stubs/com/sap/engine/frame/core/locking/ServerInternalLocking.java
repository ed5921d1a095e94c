// Stand-in for the application-server host: a cluster-wide exclusive lock owned by a node.
package com.sap.engine.frame.core.locking;

public interface ServerInternalLocking {
  /** Takes the lock for this node; throws LockException at once if it is held. */
  void lock(String name, String argument, char mode) throws LockException, TechnicalLockException;
  void unlock(String name, String argument, char mode) throws TechnicalLockException;
}
