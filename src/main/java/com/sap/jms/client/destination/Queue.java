/*
 * Names a queue by the name and id its base keeps; getQueueName returns that name.
 */
package com.sap.jms.client.destination;

public class Queue extends Destination implements javax.jms.Queue {

  static final long serialVersionUID = 1L;

  public Queue(String name, int destinationID) {
    super(name, destinationID);
  }

  public String getQueueName() {
    return name;
  }
}
