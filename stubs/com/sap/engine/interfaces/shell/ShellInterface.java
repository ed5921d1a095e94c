// Stand-in for the application-server host: the shell service ("shell" interface).
package com.sap.engine.interfaces.shell;

public interface ShellInterface {
  /** Returns the id for unregisterCommands. */
  int registerCommands(Command[] commands);
  void unregisterCommands(int id);
}
