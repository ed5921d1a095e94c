// Stand-in for the application-server host's security service: opens a writable view of the
// security tables for the given configuration.
package com.sap.engine.interfaces.security;

import com.sap.engine.frame.core.configuration.Configuration;

public interface ModificationContext {
  SecurityContext beginModifications(Configuration configuration);
}
