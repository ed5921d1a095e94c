// Stand-in for the application-server host: thrown when some nodes did not answer a message; carries the answers that came.
package com.sap.engine.frame.cluster.message;

public class PartialResponseException extends Exception {
  private MultipleAnswer answer;

  public PartialResponseException(String message, MultipleAnswer answer) {
    super(message);
    this.answer = answer;
  }

  public MultipleAnswer getPartialResponse() {
    return answer;
  }
}
