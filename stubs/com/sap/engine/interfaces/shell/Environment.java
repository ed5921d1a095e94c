// Stand-in for the application-server host: the environment of a shell command (opaque).
package com.sap.engine.interfaces.shell;

public interface Environment {
}
