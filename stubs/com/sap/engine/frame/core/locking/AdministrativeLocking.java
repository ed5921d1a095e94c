// Stand-in for the application-server host: cluster-wide unique numbers.
package com.sap.engine.frame.core.locking;

public interface AdministrativeLocking {
  /** Never returns the same number twice, also across restarts. */
  long getUniqueIncreasingNumber();
}
