// Stand-in for the application-server host's remote-call service (P4): one call of a stub in this
// JVM. The arguments are serialized into a buffer, the skeleton reads them from it and serializes
// the result into a second buffer, which the stub then reads (java.io object streams).
package com.sap.engine.services.rmi_p4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

class P4Call implements Call {

  /** The index of the called operation, as the stub and its skeleton list their operations. */
  final int operation;

  private final ByteArrayOutputStream arguments = new ByteArrayOutputStream();
  private final ByteArrayOutputStream result = new ByteArrayOutputStream();
  private P4ObjectOutput argumentsOut;
  private P4ObjectInput resultIn;

  P4Call(int operation) {
    this.operation = operation;
  }

  public synchronized P4ObjectOutput getOutputStream() throws IOException {
    if (argumentsOut == null) {
      argumentsOut = new Output(arguments);
    }
    return argumentsOut;
  }

  /** The arguments written so far, to be read by the skeleton. */
  P4ObjectInput readArguments() throws IOException {
    getOutputStream().flush();
    return new Input(arguments.toByteArray());
  }

  /** A new result stream for the skeleton; what it writes replaces any earlier result. */
  P4ObjectOutput writeResult() throws IOException {
    result.reset();
    return new Output(result);
  }

  public synchronized P4ObjectInput getResultStream() throws IOException {
    if (resultIn == null) {
      resultIn = new Input(result.toByteArray());
    }
    return resultIn;
  }

  /** Ends the writing of the arguments. */
  synchronized void done() {
    argumentsOut = null;
  }

  public synchronized void releaseInputStream() {
    resultIn = null;
  }

  private static class Output extends ObjectOutputStream implements P4ObjectOutput {
    Output(OutputStream out) throws IOException {
      super(out);
    }
  }

  private static class Input extends ObjectInputStream implements P4ObjectInput {
    Input(byte[] bytes) throws IOException {
      super(new ByteArrayInputStream(bytes));
    }
  }
}
