// Stand-in for the application-server host's remote-call service (P4): the base of the generated
// stubs. connect() ties a stub to an exported object (a P4RemoteObject, usually its skeleton):
// local calls go straight to the object with their arguments and results copied by
// serialization; other calls go through a Call that carries the index of the operation in the
// stub's list, and the skeleton in this JVM dispatches it by that index.
package com.sap.engine.services.rmi_p4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.server.Operation;

public abstract class StubBase {

  protected P4ObjectBroker broker = P4ObjectBroker.init();
  protected StubImpl p4remote;
  protected boolean isLocal;

  public abstract Operation[] getOperations();

  public void connect(StubImpl remote, boolean local) {
    this.p4remote = remote;
    this.isLocal = local;
  }

  protected Call newCall(int operation) {
    return new P4Call(operation);
  }

  /** Runs the call on the skeleton; an exception it throws reaches the caller as a copy. */
  protected void invoke(Call call) throws Exception {
    P4Call p4call = (P4Call) call;
    if (!(p4remote instanceof Skeleton)) {
      throw broker.getException(1, "No skeleton for operation " + p4call.operation, null);
    }
    Skeleton skeleton = (Skeleton) p4remote;
    Remote target = p4remote.delegate();
    final P4ObjectInput in = p4call.readArguments();
    final P4ObjectOutput out = p4call.writeResult();
    try {
      skeleton.dispatch(target, new Dispatch() {
        public P4ObjectInput getInputStream() {
          return in;
        }
        public P4ObjectOutput getOutputStream() {
          return out;
        }
      }, p4call.operation);
    } catch (Exception e) {
      throw (Exception) replicate(e);
    } finally {
      out.flush();
    }
  }

  protected void done(Call call) {
    if (call != null) {
      ((P4Call) call).done();
    }
  }

  /**
   * A copy made by serialization; remote and not serializable objects are handed over as they
   * are, as a remote object is.
   */
  protected Object replicate(Object object) {
    if (!(object instanceof Serializable) || object instanceof Remote) {
      return object;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      out.close();
      return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    } catch (Exception e) {
      throw (P4RuntimeException) broker.getException(1, "Cannot copy " + object.getClass().getName(), e);
    }
  }

  protected ReplicateOutputStream getReplicateOutput() {
    return new Replication();
  }

  protected ReplicateInputStream getReplicateInput(ReplicateOutputStream out) {
    return (Replication) out;
  }

  /** Copies the object for the call the streams belong to (see replicate). */
  protected Object replicateWithStreams(ReplicateInputStream in, ReplicateOutputStream out, Object object) {
    return replicate(object);
  }

  protected Object invokeReflect(Remote target, String name, Object[] arguments, Class[] types)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return target.getClass().getMethod(name, types).invoke(target, arguments);
  }

  /** Both ends of the copying of one call's arguments. */
  private static class Replication implements ReplicateOutputStream, ReplicateInputStream {
  }
}
