/*
 * Stand-in for the application-server host's exception library: the contract of the host's
 * localizable exceptions.
 */
package com.sap.exception;

public interface IBaseException {

  /** The stack trace of the exception together with those of its causes. */
  String getNestedStackTraceString();
}
