// Stand-in for the application-server host: thrown when a lock is held by someone else.
package com.sap.engine.frame.core.locking;

import com.sap.exception.BaseException;

public class LockException extends BaseException {
  public LockException(String message) {
    super(message);
  }
}
