/*
 * Encodes and decodes a packet with the same 5-byte layout as the join request: a cluster node ID
 * int at offset 0 and an instance ID byte at offset 4. The building constructor writes both
 * fields, the buffer constructor wraps received bytes, and the getters read them back by absolute
 * offset.
 */
package com.sap.jms.server.protocol.notification;

import com.sap.jms.protocol.BufferUnderflowException;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.PacketTypesImpl;
import com.sap.jms.server.protocol.PacketTypes;

import javax.jms.JMSException;

public class InstanceLossRequest extends PacketImpl implements PacketTypes
{
  public static final byte TYPE_ID = INSTANCE_LOSS_REQUEST;

  private static final int POS_CLUSTER_NODE_ID  = 0;
  private static final int POS_INSTANCE_ID      = 4;

  /**
   * A 4-byte node ID plus a 1-byte instance ID.
   */
  static final int SIZE = 5;

  static
  {
    PacketTypesImpl.PACKET_NAMES.put(
      TYPE_ID,
      "InstanceLossRequest"
    );
  }

  public InstanceLossRequest()
  {
    super();
  }

  public InstanceLossRequest(
    int  cluster_node_id,
    byte instance_id
  ) throws JMSException
  {
    super(TYPE_ID, SIZE);
    setInt(POS_CLUSTER_NODE_ID, cluster_node_id);
    setByte(POS_INSTANCE_ID, instance_id);
  }

  public InstanceLossRequest(
    byte[] buffer,
    int offset,
    int size
  )
  {
    super(buffer, offset, size);
  }

  public byte getInstanceID() throws BufferUnderflowException
  {
    return getByte(POS_INSTANCE_ID);
  }

  public int getClusterNodeID() throws BufferUnderflowException
  {
    return getInt(POS_CLUSTER_NODE_ID);
  }

}
