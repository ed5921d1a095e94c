package com.sap.jms.util;

/**
 * The textual JMS message id is "ID:" followed by two hex digits per byte of the id.
 */
public class MessageID {

  /**
   * @return the bytes of the id that the text shows.
   * @throws NumberFormatException if the text is no message id.
   */
  public static byte[] toBytes(String text) {
    String hex = text.startsWith("ID:") ? text.substring(3) : text;
    if (hex.length() % 2 != 0) {
      throw new NumberFormatException("Not a JMS message id: " + text);
    }
    byte[] id = new byte[hex.length() / 2];
    for (int i = 0; i < id.length; i++) {
      id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return id;
  }
}
