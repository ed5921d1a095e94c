// Stand-in for the application-server host: one client socket accepted by a dispatcher node. Its
// thread hands every chunk read from the socket to the dispatcher's processor (parseRequest) and
// reports the end of the socket (fail); replies of the server nodes come in through reply()
// (parseReply) and are written back to the socket (send).
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.session.ClientConnection;
import com.sap.engine.frame.cluster.session.CommunicationSessionProcessor;
import com.sap.engine.frame.cluster.session.Connection;
import com.sap.engine.frame.cluster.session.Data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class HostConnection implements Connection, ClientConnection, Runnable {

  private final HostNode dispatcher;
  private final Socket socket;
  private final int id;
  private final Object replyLock = new Object();
  private volatile int destinationId;
  private volatile Object privateData;
  private volatile Data request;
  private volatile Data reply;
  private volatile boolean closed;

  HostConnection(HostNode dispatcher, Socket socket, int id) {
    this.dispatcher = dispatcher;
    this.socket = socket;
    this.id = id;
  }

  public void run() {
    synchronized (dispatcher.connections) {
      dispatcher.connections.put(new Integer(id), this);
    }
    CommunicationSessionProcessor processor = dispatcher.communicationProcessor;
    try {
      if (processor != null) {
        processor.initialize(this, null);
        InputStream in = socket.getInputStream();
        while (!closed && processor != null) {
          byte[] buffer = new byte[8192];
          int length = in.read(buffer);
          if (length < 0) {
            break;
          }
          request = new Chunk(buffer, 0, length);
          processor.parseRequest(this, dispatcher, this);
          processor = dispatcher.communicationProcessor;
        }
      }
    } catch (IOException e) {
      // the socket ended
    } catch (RuntimeException e) {
      System.err.println("Client connection " + id + ": " + e);
    }
    processor = dispatcher.communicationProcessor;
    if (!closed && processor != null) {
      processor.fail(this, null);
    }
    closeConnection();
  }

  /** A reply of a server node for this client. */
  void reply(byte[] data, int offset, int length) throws ClusterException {
    CommunicationSessionProcessor processor = dispatcher.communicationProcessor;
    if (closed || processor == null) {
      throw new ClusterException("Client connection " + id + " is closed");
    }
    synchronized (replyLock) {
      reply = new Chunk(data, offset, length);
      processor.parseReply(this, dispatcher, this);
    }
  }

  public void send(Connection connection, byte[] data, int offset, int length) {
    ((HostConnection) connection).write(data, offset, length);
  }

  private void write(byte[] data, int offset, int length) {
    try {
      synchronized (socket) {
        OutputStream out = socket.getOutputStream();
        out.write(data, offset, length);
        out.flush();
      }
    } catch (IOException e) {
      try {
        // the reading thread sees the end and reports the failure
        socket.close();
      } catch (IOException e2) {
        // already closed
      }
    }
  }

  public int getConnectionId() {
    return id;
  }

  public int getDestinationId() {
    return destinationId;
  }

  public void setDestinationId(int clusterId) {
    destinationId = clusterId;
  }

  public Object getPrivateData() {
    return privateData;
  }

  public void setPrivateData(Object data) {
    privateData = data;
  }

  public Data getRequestData() {
    return request;
  }

  public Data getReplyData() {
    return reply;
  }

  /** The connection's thread reads the next chunk as soon as parseRequest returns. */
  public void startClientRequestReader() {
  }

  /** Every chunk is a new array, so a processed one needs no release. */
  public void dataProcessed() {
  }

  public void closeConnection() {
    closed = true;
    synchronized (dispatcher.connections) {
      dispatcher.connections.remove(new Integer(id));
    }
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** A range of bytes, held as a message answer holds one. */
  private static class Chunk extends MessageAnswer implements Data {
    Chunk(byte[] bytes, int offset, int length) {
      super(bytes, offset, length);
    }

    public byte[] getBytes() {
      return getMessage();
    }
  }
}
