// Stand-in for the application-server host's remote-call service (P4): the reading side of the
// copying of the arguments of a local call (see StubBase.replicateWithStreams).
package com.sap.engine.services.rmi_p4;

public interface ReplicateInputStream {
}
