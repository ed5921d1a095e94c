package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;

import javax.jms.JMSException;

/**
 * Body layout: an int certificate length at 0 (-1 when there is no certificate) and the
 * certificate bytes, then a UTF-8 string array holding the server instance name, the connection
 * factory name, the user name and the password, in that order.
 */
public class ConnectionCreateRequest extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = CONNECTION_CREATE_REQUEST;

  static final int POS_CERTIFICATE = 0; // int length, then the bytes

  static final int INSTANCE_NAME = 0;
  static final int FACTORY_NAME  = 1;
  static final int USERNAME      = 2;
  static final int PASSWORD      = 3;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ConnectionCreateRequest"
    );
  }

  public ConnectionCreateRequest(
    String instance_name,
    String factory_name,
    String username,
    String password,
    byte[] certificate
  ) throws JMSException
  {
    String[] value = {instance_name, factory_name, username, password};
    int certificate_length = certificate != null ? certificate.length : 0;

    allocate(TYPE_ID, 4 + certificate_length + PacketImpl.strlenUTF8(value));
    setInt(POS_CERTIFICATE, certificate != null ? certificate.length : -1);
    for (int i = 0; i < certificate_length; i++)
    {
      setByte(POS_CERTIFICATE + 4 + i, certificate[i]);
    }
    setUTF8Array(POS_CERTIFICATE + 4 + certificate_length, value);
  }

  public ConnectionCreateRequest(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  public byte[] getCertificate() throws BufferUnderflowException
  {
    int length = getInt(POS_CERTIFICATE);
    if (length < 0)
    {
      return null;
    }
    // Reading the last byte first rejects a length the packet cannot hold before the array is
    // allocated.
    if (length > 0)
    {
      getByte(POS_CERTIFICATE + 3 + length);
    }
    byte[] certificate = new byte[length];
    for (int i = 0; i < length; i++)
    {
      certificate[i] = getByte(POS_CERTIFICATE + 4 + i);
    }
    return certificate;
  }

  public String getJMSServerInstanceName() throws BufferUnderflowException
  {
    return getValue(INSTANCE_NAME);
  }

  public String getFactoryName() throws BufferUnderflowException
  {
    return getValue(FACTORY_NAME);
  }

  public String getUsername() throws BufferUnderflowException
  {
    return getValue(USERNAME);
  }

  public String getPassword() throws BufferUnderflowException
  {
    return getValue(PASSWORD);
  }

  private String getValue(int index) throws BufferUnderflowException
  {
    int length = getInt(POS_CERTIFICATE);
    String[] value = getStringArray(POS_CERTIFICATE + 4 + (length > 0 ? length : 0));
    return value != null && value.length > index ? value[index] : null;
  }
}
