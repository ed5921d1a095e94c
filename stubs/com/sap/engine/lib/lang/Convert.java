/*
 * Stand-in for the application-server host's utility library: conversions between int values
 * and bytes, big-endian (network byte order).
 */
package com.sap.engine.lib.lang;

public class Convert {

  public static void writeIntToByteArr(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte) (value >>> 24);
    buffer[offset + 1] = (byte) (value >>> 16);
    buffer[offset + 2] = (byte) (value >>> 8);
    buffer[offset + 3] = (byte) value;
  }

  public static int byteArrToInt(byte[] buffer, int offset) {
    return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
        | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
  }
}
