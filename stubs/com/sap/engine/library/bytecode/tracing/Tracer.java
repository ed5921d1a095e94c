/*
 * Stand-in for the application-server host's byte-code tracing library: the hooks that traced
 * code calls on entering and leaving its methods. register() records a class with its method
 * names; the hooks write "entering"/"leaving" at path severity to the class's trace location.
 */
package com.sap.engine.library.bytecode.tracing;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.List;

public class Tracer {

  public static final Object[] OBJECT_ARRAY_0 = new Object[0];

  /** Per class id: { Location, String[] method names }. */
  private static final List classes = new ArrayList();

  public static synchronized int register(Class cls, String className, String[] methods, String[] descriptors) {
    classes.add(new Object[] { Location.getLocation(className), methods });
    return classes.size() - 1;
  }

  public static void methodStart(int classId, int methodId, Object self, Object[] args) {
    trace(classId, methodId, "entering", null);
  }

  public static void methodEnd(int classId, int methodId, Object result, Throwable thrown) {
    trace(classId, methodId, thrown == null ? "leaving" : "leaving with exception", thrown);
  }

  private static void trace(int classId, int methodId, String text, Throwable thrown) {
    Object[] entry;
    synchronized (Tracer.class) {
      entry = (Object[]) classes.get(classId);
    }
    Location location = (Location) entry[0];
    if (location.beLogged(Severity.PATH)) {
      location.logThrowable(Severity.PATH, ((String[]) entry[1])[methodId], text, thrown);
    }
  }
}
