/*
 * Connects one client connection to the server container through a worker thread that this adapter
 * starts on demand. send and receive put packets on the outgoing or incoming queue under sync,
 * then either start the worker through threadSystem or wake it. run moves incoming packets to a
 * waiting sendAndWait caller or to the connection, and outgoing packets to
 * container.dispatchRequest. close stops the worker and releases blocked callers. setThreadSystem
 * must be called before the first send or receive, because both start the worker through
 * threadSystem.
 */
package com.sap.jms.server;

import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.util.ConcurrentHashMapLongObject;
import com.sap.engine.lib.util.LinkedList;
import com.sap.engine.library.bytecode.tracing.Tracer;
import com.sap.jms.client.ClientJMSResourceAccessor;
import com.sap.jms.client.connection.Connection;
import com.sap.jms.client.connection.NetworkAdapter;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.PacketTypes;
import com.sap.jms.protocol.notification.ServerExceptionResponse;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.jms.JMSException;

public class ServerClientAdapter implements NetworkAdapter {

	/**
	 * Shared by all adapters and incremented under the class lock in the constructor, so each
	 * adapter gets a distinct connection_id.
	 */
	private static int next_connection_id = 0;
	/**
	 * Timeout for the worker's wait on empty queues; if both queues are still empty afterwards,
	 * the worker exits and a later send or receive starts a new one.
	 */
	private static final long THREAD_MAX_IDLE_INTERVAL = 200L; // = 200 milisec.
	private static final Location tracer = Location
			.getLocation("com.sap.jms.server.ServerClientAdapter");
	private static final Category logger = Category.getCategory("/Applications/JMS");

	private JMSServerContainer container = null;
	private WeakReference connection = null;
	private LinkedList incomingMessages = new LinkedList();
	private LinkedList outgoingMessages = new LinkedList();
	/**
	 * Maps a request ID first to the caller's lock object and, once the reply arrives, to the
	 * reply Packet; sendAndWait tells the two apart with an equals check on its lock.
	 */
	private ConcurrentHashMapLongObject waitTable = new ConcurrentHashMapLongObject();
	private Packet currentPacket = null;
	private int connection_id = 0;
	/**
	 * IDs count upward from the lowest int and are taken and incremented under sync.
	 */
	private int waitID = Integer.MIN_VALUE;
	/**
	 * True from the start of a worker until it leaves its loop; guarded by sync, and close blocks
	 * until it drops.
	 */
	private boolean running = false;
	private boolean isClosed = false;
	private ThreadSystem threadSystem = null;
	private Object sync = new Object();
	private ClassLoader appClassLoader = null;

	public ServerClientAdapter(Object container) {
		this.container = (JMSServerContainer) container;

		synchronized (ServerClientAdapter.class) {
			connection_id = next_connection_id++;
		}
		//Remember the creator's context class loader for the worker thread
		appClassLoader = Thread.currentThread().getContextClassLoader();
	}

	public Packet sendAndWait(Packet packet) throws IOException, JMSException {
		int currentWaitID = 0;
		synchronized (sync) {
			currentWaitID = waitID++;
		}
		Object waitLock = new Object();
		// Registered before the packet goes out, so the worker always finds the key when the reply
		// comes in.
		waitTable.put(currentWaitID, waitLock);
		packet.setRequestID(currentWaitID);

		// The caller holds waitLock while sending, and the worker must take the same lock to store
		// the reply, so the notify cannot happen before this thread starts waiting.
		synchronized (waitLock) {
			// Before setConnection has been called, the first packet goes to
			// container.createConnection instead of the outgoing queue.
			if (connection == null) {
				synchronized (sync) {
					if (container == null)
						throw new JMSException(ClientJMSResourceAccessor
								.formatString("JMS1011", null));
					container.createConnection(
							connection_id, packet, this);
				}
			} else {
				send(packet);
			}
			//wait until it's replied
			while (waitLock.equals(waitTable.get(currentWaitID))) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					logger.warningT(tracer, "sendAndWait",
							"InterruptedException was thrown " + e.getMessage());
					LoggingHelper.traceThrowable(Severity.WARNING, tracer,
							"sendAndWait", e);
				}
			}
		}
		// Returns null when close removed the entry instead of a reply arriving.
		return (Packet) waitTable.remove(currentWaitID);
	}

	public void send(Packet packet) throws JMSException {
		synchronized (sync) {
			outgoingMessages.add(packet);
			if (!isClosed) {
				if (!running) {
					running = true;
					threadSystem.startThread(this, false,
							true);
				} else {
					sync.notify();
				}
			}
		}
	}

	public void receive(Packet packet) throws JMSException {
		Packet received = null;
		// A server-protocol MessageRequest becomes a client-protocol MessageRequest over its own
		// copy of the packet's length bytes, starting at its offset, with the request ID kept.
		if (packet instanceof MessageRequest) {
			received = new com.sap.jms.protocol.message.MessageRequest();
			byte[] buffer = new byte[packet.getLength()];
			System.arraycopy(packet.getBuffer(), packet.getOffset(), buffer, 0, buffer.length);
			received.setBuffer(buffer, 0, buffer.length);
			received.setRequestID(packet.getRequestID());
		} else if (JMSServerFrame.POOL_USED) {
			received = (Packet) packet.clone();
		} else {
			received = packet;
		}

		synchronized (sync) {
			incomingMessages.add(received);
			if (!isClosed) {
				if (!running) {
					running = true;
					threadSystem.startThread(this, false,
							true);
				} else {
					sync.notify();
				}
			}
		}
	}

	public void setConnection(Connection connection) {
		this.connection = new WeakReference(connection);
	}

	public void close() throws IOException {
		synchronized (sync) {
			if (isClosed) {
				return;
			}
			isClosed = true;
			// Queued packets are discarded, so the worker finds nothing left to process.
			incomingMessages.clear();
			outgoingMessages.clear();

			// Wakes the worker so that it sees isClosed and exits.
			sync.notify();
			while (running) {
				try {
					sync.wait();
				} catch (InterruptedException ie) {
					logger.warningT(tracer, "close",
							"InterruptedException was thrown "
									+ ie.getMessage());
					LoggingHelper.traceThrowable(Severity.WARNING, tracer,
							"close", ie);
				}
			}

			Object ref = null;
			if (connection != null) {
				ref = connection.get();
			}
			if (ref != null) {
				((Connection) ref).setAdapterClosed();
			}
			container = null;
			connection = null;
			currentPacket = null;

			appClassLoader = null;
		}
		// Runs outside sync; each entry still holding a lock is removed and notified, so its
		// sendAndWait returns null, while entries already holding a Packet are left.
		long[] keys = waitTable.getAllKeys();
		Object value = null;
		for (int i = 0; i < keys.length; i++) {
			value = waitTable.get(keys[i]);
			if (value != null && !(value instanceof Packet)) {
				synchronized (value) {
					waitTable.remove(keys[i]);
					value.notify();
				}
			}
		}
	}

	/**
	 * Each loop pass handles at most one incoming and then one outgoing packet, and runs under
	 * appClassLoader when one was captured.
	 */
	public void run() {
		Tracer.methodStart(traceClassId, 0, this, Tracer.OBJECT_ARRAY_0);
		try {
			//Run within the remembered context class loader
			ClassLoader oldClassLoader = null;
			if(appClassLoader != null) {
	            oldClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(appClassLoader);
			}
			try {
				while (true) {
					synchronized (sync) {
						if (!isClosed) {
							if (incomingMessages.size() == 0
									&& outgoingMessages.size() == 0) {
								// Waits only when both queues are empty; send, receive or close
								// can end the wait early.
								sync.wait(THREAD_MAX_IDLE_INTERVAL);
							}
						}

						if (isClosed
								|| (incomingMessages.size() == 0 && outgoingMessages
										.size() == 0)) {
							running = false;
							sync.notify();
							break;
						} else if (incomingMessages.size() != 0) {
							currentPacket = (Packet) incomingMessages.remove(0);
						}
					}
					if (currentPacket != null) {
						long requestID = currentPacket.getRequestID();
						Object waitLock = null;

						// A reply to a sendAndWait call: the packet replaces the lock under that
						// lock's monitor, then the caller is woken.
						if (waitTable.containsKey(requestID)) {
							waitLock = waitTable.get(requestID);
							synchronized (waitLock) {
								waitTable.put(requestID, currentPacket);
								waitLock.notify();
							}
						} else {
							if (connection == null) {
								// With no connection set, a server exception response has its
								// exception thrown. Anything else ends the worker as unexpected.
								if (currentPacket.getPacketType() == PacketTypes.SERVER_EXCEPTION_RESPONSE) {
									throw ((ServerExceptionResponse) currentPacket).getException();
								} else {
									throw new JMSException(
											"Unexpected message received!");
								}
							} else {
								Connection con = (Connection) connection.get();
								if (con != null) {
									con.onPacketReceived(currentPacket);
								} else {
									// The connection is gone: this worker ends, and a later send or
									// receive starts a new one.
									currentPacket = null;
									synchronized (sync) {
										running = false;
										sync.notify();
									}
									break;
								}
							}
						}
						currentPacket = null;
					}

					synchronized (sync) {
						if (outgoingMessages.size() != 0) {
							currentPacket = (Packet) outgoingMessages.remove(0);
						}
					}
					if (currentPacket != null) {
						// Outgoing packets reach the container tagged with this adapter's
						// connection_id.
						container.dispatchRequest(
								connection_id, currentPacket);
						currentPacket = null;
					}
				}
			} catch (Exception e) {
				logger.fatalT(tracer, "JMS internal error at ServerClientAdapter! "
						+ e.getMessage());
				synchronized (sync) {
					running = false;
					sync.notify();
				}
				JMSException jmse = new JMSException(ClientJMSResourceAccessor
						.formatString("JMS0001", null));
				jmse.setLinkedException(e);
				tracer.throwing(jmse);
				exit(jmse);
			} finally {
				if(oldClassLoader != null) {
					Thread.currentThread().setContextClassLoader(oldClassLoader);
				}
			}
			Tracer.methodEnd(traceClassId, 0, null, null);
		} catch (Throwable throwable) {
			Tracer.methodEnd(traceClassId, 0, null, throwable);
			throw throwable;
		}
	}

	/**
	 * The connection reference is read before close, because close clears it; the exception
	 * reaches the connection only if that connection is not already closed.
	 */
	public void exit(JMSException jmse) {
		Object ref = null;
		if (connection != null) {
			ref = connection.get();
		}
		try {
			close();
		} catch (Exception ex) {
			logger.warningT(tracer,
					"Could not close ServerClientAdapter properly! "
							+ ex.getMessage());
		}
		if (ref != null && !((Connection) ref).isClosed()) {
			((Connection) ref).onException(jmse);
		}
	}

	public void setThreadSystem(ThreadSystem threadSystem) {
		// Ignored once the adapter is closed.
		if (!isClosed)
			this.threadSystem = threadSystem;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

	/**
	 * Identifier under which run reports its start and end to Tracer.
	 */
	private static transient int traceClassId = Tracer.register(
			classForName("com.sap.jms.server.ServerClientAdapter"),
			"com.sap.jms.server.ServerClientAdapter",
			new String[] { "run" },
			new String[] { "()V" });

}
