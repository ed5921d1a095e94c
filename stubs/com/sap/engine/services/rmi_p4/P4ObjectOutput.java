// Stand-in for the application-server host's remote-call service (P4): the stream the arguments or
// results of a call are serialized to.
package com.sap.engine.services.rmi_p4;

import java.io.ObjectOutput;

public interface P4ObjectOutput extends ObjectOutput {
}
