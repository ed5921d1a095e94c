// Stand-in for the application-server host: the answers of several nodes to one cluster message.
package com.sap.engine.frame.cluster.message;

import java.util.LinkedHashMap;

public class AnswerSet implements MultipleAnswer {

  private final LinkedHashMap answers = new LinkedHashMap();

  public void put(int clusterId, MessageAnswer answer) {
    answers.put(new Integer(clusterId), answer);
  }

  public int[] participants() {
    Object[] ids = answers.keySet().toArray();
    int[] result = new int[ids.length];
    for (int i = 0; i < ids.length; i++) {
      result[i] = ((Integer) ids[i]).intValue();
    }
    return result;
  }

  public MessageAnswer getAnswer(int clusterId) {
    return (MessageAnswer) answers.get(new Integer(clusterId));
  }
}
