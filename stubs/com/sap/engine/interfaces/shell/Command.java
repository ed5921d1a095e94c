// Stand-in for the application-server host: a shell command.
package com.sap.engine.interfaces.shell;

import java.io.InputStream;
import java.io.OutputStream;

public interface Command {
  void exec(Environment environment, InputStream in, OutputStream out, String[] args);
  String getName();
}
