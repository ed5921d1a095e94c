// Stand-in for the application-server host's remote-call service (P4): the stream the serialized
// arguments or results of a call are read from.
package com.sap.engine.services.rmi_p4;

import java.io.ObjectInput;

public interface P4ObjectInput extends ObjectInput {
}
