// Stand-in for the application-server host: a chunk of bytes read from or written to a client connection.
package com.sap.engine.frame.cluster.session;

public interface Data {
  byte[] getBytes();
  int getOffset();
  int getLength();
}
