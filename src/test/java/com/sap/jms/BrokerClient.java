package com.sap.jms;

import com.sap.engine.boot.Launcher;
import com.sap.engine.frame.Host;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketImpl;
import com.sap.jms.protocol.notification.ServerExceptionResponse;
import com.sap.jms.server.protocol.PacketFactoryImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

/**
 * A test client: writes protocol packets to the dispatcher's socket and reads the packets coming
 * back. A packet whose request id is awaited by call() is its reply; any other (message
 * deliveries the server pushes) is queued for receive().
 */
public class BrokerClient {

  private static final PacketFactoryImpl FACTORY = new PacketFactoryImpl();

  /** A TCP port that is free on this machine now. */
  public static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    return socket.getLocalPort();
  }

  /** Starts the launcher's host on the port, with its data in a new temp folder (jms.data.dir). */
  public static Host startHost(int port, int servers) throws Exception {
    System.setProperty("jms.data.dir", Files.createTempDirectory("jms").toString());
    return Launcher.start(port, servers);
  }

  private final Socket socket;
  private final OutputStream out;
  private final Map<Long, Packet[]> waiting = new HashMap<Long, Packet[]>();
  private final LinkedBlockingQueue<Packet> pushed = new LinkedBlockingQueue<Packet>();
  private long nextRequestId = 1;

  public BrokerClient(int port) throws IOException {
    socket = new Socket("127.0.0.1", port);
    out = socket.getOutputStream();
    Thread reader = new Thread("BrokerClient reader") {
      public void run() {
        read();
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  private void read() {
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while (true) {
        int length = in.readInt();
        byte[] bytes = new byte[length];
        bytes[0] = (byte) (length >>> 24);
        bytes[1] = (byte) (length >>> 16);
        bytes[2] = (byte) (length >>> 8);
        bytes[3] = (byte) length;
        in.readFully(bytes, 4, length - 4);
        Packet packet = FACTORY.createPacket(bytes, 0, length);
        synchronized (waiting) {
          Packet[] slot = packet.getPacketType() > 0 ? null : waiting.get(packet.getRequestID());
          if (slot != null) {
            slot[0] = packet;
            waiting.notifyAll();
            continue;
          }
        }
        pushed.add(packet);
      }
    } catch (Exception e) {
      // socket closed
    }
  }

  /** Sends the request and returns its reply; a ServerExceptionResponse is returned as is. */
  public Packet call(Packet request) throws Exception {
    Packet[] slot = new Packet[1];
    long id;
    synchronized (waiting) {
      id = nextRequestId++;
      waiting.put(id, slot);
    }
    request.setRequestID(id);
    send(request);
    long end = System.currentTimeMillis() + 10000;
    synchronized (waiting) {
      while (slot[0] == null && System.currentTimeMillis() < end) {
        waiting.wait(100);
      }
      waiting.remove(id);
    }
    if (slot[0] == null) {
      throw new IOException("no reply to " + request);
    }
    return slot[0];
  }

  /** As call(), but a ServerExceptionResponse is thrown as its exception. */
  public Packet ok(Packet request) throws Exception {
    Packet reply = call(request);
    if (reply instanceof ServerExceptionResponse) {
      throw ((ServerExceptionResponse) reply).getException();
    }
    return reply;
  }

  /** Sends without waiting for a reply. */
  public void send(Packet request) throws IOException, JMSException {
    if (request instanceof PacketImpl) {
      ((PacketImpl) request).flush();
    }
    synchronized (out) {
      out.write(request.getBuffer(), request.getOffset(), request.getLength());
      out.flush();
    }
  }

  /** The next packet the server pushed unasked, or null after timeoutMillis. */
  public Packet receive(long timeoutMillis) throws InterruptedException {
    return pushed.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  public void close() throws IOException {
    socket.close();
  }
}
