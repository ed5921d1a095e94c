// Stand-in for the application-server host: the byte-array pool.
package com.sap.engine.frame.core.pool;

public interface PoolContext {
  /** A byte array of at least size bytes. */
  byte[] get(int size);
  void release(byte[] array);
}
