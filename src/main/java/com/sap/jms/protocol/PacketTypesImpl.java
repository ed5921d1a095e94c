package com.sap.jms.protocol;

import com.sap.engine.lib.util.HashMapIntObject;

/**
 * Display names of the packet types, keyed by type code. Each packet class puts its own name when
 * it is loaded.
 */
public class PacketTypesImpl {

  public static final HashMapIntObject PACKET_NAMES = new HashMapIntObject(64);

  /**
   * The registered name, or the plain code when no class has registered one.
   */
  public static String getName(int type) {
    Object name = PACKET_NAMES.get(type);
    return name != null ? (String) name : "Packet(" + type + ")";
  }
}
