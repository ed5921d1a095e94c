// Stand-in for the application-server host: the answers of several nodes to one message.
package com.sap.engine.frame.cluster.message;

public interface MultipleAnswer {
  int[] participants();
  MessageAnswer getAnswer(int clusterId);
}
