// Stand-in for the application-server host's remote-call service (P4): one call made by a stub,
// its arguments written to the output stream and its result read from the result stream.
package com.sap.engine.services.rmi_p4;

import java.io.IOException;

public interface Call {
  P4ObjectOutput getOutputStream() throws IOException;
  P4ObjectInput getResultStream() throws IOException;
  void releaseInputStream();
}
