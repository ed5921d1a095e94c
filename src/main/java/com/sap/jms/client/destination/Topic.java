/*
 * Names a topic by the name and id its base keeps; getTopicName returns that name.
 */
package com.sap.jms.client.destination;

public class Topic extends Destination implements javax.jms.Topic {

  static final long serialVersionUID = 1L;

  public Topic(String name, int destinationID) {
    super(name, destinationID);
  }

  public String getTopicName() {
    return name;
  }
}
