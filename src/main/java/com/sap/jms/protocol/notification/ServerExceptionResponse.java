package com.sap.jms.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.util.PrintfWriter;

import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ResourceAllocationException;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionRolledBackException;

/**
 * The reply to a request that failed. Layout: a kind byte at 0, the index in KINDS of the
 * javax.jms exception class to rebuild, then from 1 a UTF-8 string array holding the error code
 * and the message. The kind is the nearest KINDS class the failed exception extends; any other
 * exception is sent as a JMSException whose message names its class.
 */
public class ServerExceptionResponse extends PacketImpl
  implements PacketTypes
{
  public static final byte TYPE_ID = SERVER_EXCEPTION_RESPONSE;

  static final int POS_KIND         = 0; // byte
  static final int POS_STRING_ARRAY = 1;

  static final int SIZE = 1;

  static final Class[] KINDS =
  {
    JMSException.class,
    IllegalStateException.class,
    InvalidClientIDException.class,
    InvalidDestinationException.class,
    InvalidSelectorException.class,
    JMSSecurityException.class,
    MessageEOFException.class,
    MessageFormatException.class,
    MessageNotReadableException.class,
    MessageNotWriteableException.class,
    ResourceAllocationException.class,
    TransactionInProgressException.class,
    TransactionRolledBackException.class
  };

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "ServerExceptionResponse"
    );
  }

  public ServerExceptionResponse(
    Exception exception
  ) throws JMSException
  {
    byte kind = -1;
    for (Class c = exception.getClass(); c != null && kind < 0; c = c.getSuperclass())
    {
      for (int i = 0; i < KINDS.length; i++)
      {
        if (KINDS[i] == c)
        {
          kind = (byte)i;
        }
      }
    }

    String[] value;
    if (kind < 0)
    {
      kind = 0;
      value = new String[] {null, exception.toString()};
    }
    else
    {
      value = new String[] {((JMSException)exception).getErrorCode(), exception.getMessage()};
    }

    allocate(TYPE_ID, SIZE + PacketImpl.strlenUTF8(value));
    setByte(POS_KIND, kind);
    setUTF8Array(POS_STRING_ARRAY, value);
  }

  public ServerExceptionResponse(
    byte[] buffer,
    int    offset,
    int    size
  )
  {
    super(buffer, offset, size);
  }

  /**
   * A new exception of the kind sent, with the error code and message sent.
   */
  public JMSException getException() throws BufferUnderflowException
  {
    int kind = getByte(POS_KIND);
    String[] value = getStringArray(POS_STRING_ARRAY);
    String error_code = value != null && value.length >= 1 ? value[0] : null;
    String message = value != null && value.length >= 2 ? value[1] : null;
    if (kind > 0 && kind < KINDS.length)
    {
      try
      {
        return (JMSException)KINDS[kind]
          .getConstructor(new Class[] {String.class, String.class})
          .newInstance(new Object[] {message, error_code});
      }
      catch (Exception e)
      {
        // every javax.jms exception has this constructor; falls back to the base kind
      }
    }
    return new JMSException(message, error_code);
  }

  protected void toString(PrintfWriter out, PrintfWriter.Arg args)
    throws Exception
  {
    super.toString(out, args);

    JMSException exception = getException();
    args.add("Exception:"); args.add(exception.getClass().getName());
    args.add("ErrorCode:"); args.add(exception.getErrorCode());
    args.add("Message:"); args.add(exception.getMessage());
    out.printf("%-30s %-s\n%-30s %-s\n%-30s %-s\n", args);
  }
}
