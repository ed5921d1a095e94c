// Stand-in for the application-server host: a failure of the lock infrastructure.
package com.sap.engine.frame.core.locking;

import com.sap.exception.BaseException;

public class TechnicalLockException extends BaseException {
}
