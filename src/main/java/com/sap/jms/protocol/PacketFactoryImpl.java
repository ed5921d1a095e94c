package com.sap.jms.protocol;

/**
 * The client-side packet factory: the client protocol table and no pooling.
 */
public class PacketFactoryImpl extends PacketFactoryBaseImpl
{
  public PacketFactoryImpl()
  {
    super();
  }
}
