/*
 * Keeps each transaction's log in its own random-access file under a per-node, per-instance
 * directory. The file starts with one state byte, followed by records made of a type byte, a
 * committed flag byte, a four-byte length and the packet bytes. store appends a record after
 * marking the transaction pending and syncs the file; read scans for the first uncommitted record
 * of a type and remembers where its flag and its end lie; commit then flips that flag in place.
 * The TxContextImpl context owns the open file and these two positions.
 */
package com.sap.jms.server.sessioncontainer.transactionlog;

import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.protocol.Packet;
import com.sap.jms.protocol.notification.MessageAcknowledgeRequest;
import com.sap.jms.server.context.BaseServiceContext;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerException;
import com.sap.jms.server.protocol.PacketFactory;
import com.sap.jms.server.protocol.message.MessageRequest;
import com.sap.jms.server.sessioncontainer.context.TransactionContext;
import com.sap.jms.server.sessioncontainer.context.impl.BaseWithSessionContextImpl;

import java.io.File;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

public class TransactionLogFileImpl implements TransactionLog {
    /**
     * Values of the per-record flag byte, separate from the STATE_ values that live only in the
     * file's first byte.
     */
    private static final byte NOT_COMMITED = 0;
    private final static byte COMMITED = 1;

    protected static final class TxContextImpl extends BaseWithSessionContextImpl implements TransactionContext {
            RandomAccessFile m_fp;
            File m_file;
            /**
             * Offset of the flag byte of the record last returned by read; commit writes there.
             */
            long m_commited_pos;
            /**
             * Offset just past that record's payload; commit seeks back here so the next read or
             * write continues after it.
             */
            long m_end_pos;

            /**
             * Any file left under the same name is deleted, so a context for a reused tx_id never
             * sees old records; the file itself is opened lazily by assureOpened.
             */
            TxContextImpl(File file) {
                m_file = file;
                if (m_file.exists()) {
                	m_file.delete();
                }
            }

            void assureOpened() throws Exception {
                if (m_fp == null) {
                    m_fp = new java.io.RandomAccessFile(m_file, "rw");
                }
            }

            /**
             * Forces written bytes to the device through the file descriptor; does nothing if the
             * file was never opened.
             */
            void commit() throws Exception {
                if (m_fp != null) {
                    m_fp.getFD().sync();
                }
            }

            /**
             * Truncates the file and writes back only the initial state byte, leaving the pointer
             * at offset 1 where records begin.
             */
            void clear() throws Exception {
                if (m_fp != null) {
                    m_fp.setLength(0);
                    m_fp.writeByte(STATE_INITIAL);
                    m_commited_pos = 0;
                    m_end_pos = 0;
                }
            }

            /**
             * Moves the pointer back to the first record without truncating, so existing records
             * stay in the file and later writes overwrite them from offset 1.
             */
            void reset() throws Exception {
                if (m_fp != null) {
                    m_fp.seek(1);
                    m_commited_pos = 0;
                    m_end_pos = 0;
                }
            }

            /**
             * Nulling m_fp lets a later assureOpened reopen the same file.
             */
            public void close() throws JMSException {
                try {
                    if (m_fp != null) {
                        m_fp.close();
                        m_fp = null;
                    }
                } catch (Exception ex) {
                        throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
                }
                super.close();
            }

            /**
             * The file is deleted in the finally block, so it goes even when closing fails.
             */
            void remove() throws JMSException {
                try {
                    close();
                } finally {
                    m_file.delete();
                }
            }

            /**
             * An empty file reports STATE_INITIAL without writing anything; otherwise byte 0 is
             * read and the pointer restored, so a scan or append in progress is not moved.
             */
            byte getState() throws JMSException {
            		byte state = STATE_INITIAL;
                try {
                   assureOpened();
                   if (m_fp.length() > 0) {
                       long pos = m_fp.getFilePointer();
                       m_fp.seek(0);
                       state = m_fp.readByte();
                       m_fp.seek(pos);
                   }
                   return state;
                } catch (Exception ex) {
                    throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
                }
            }

            void setState(byte state) throws JMSException {
                try {
                    assureOpened();
                    long pos = m_fp.getFilePointer();
                    m_fp.seek(0);
                    m_fp.writeByte(state);
                    // Writing byte 0 leaves the pointer at 1; only a pointer already beyond that
                    // is restored, so on a new file (pos 0) the next record lands at offset 1
                    // instead of over the state byte.
                    if (pos > 1) m_fp.seek(pos);
                } catch(Exception ex) {
                    throw new JMSServerException(JMSExceptionEnum.INTERNAL, ex);
                }
            }

            public boolean isPending() throws JMSException {
                return getState() == STATE_PENDING;
            }
    }

    File m_dir;
    String m_prefix;
    PacketFactory m_packet_factory;
    com.sap.jms.protocol.PacketFactory.MemoryAllocator m_memory_allocator;
    BaseServiceContext m_service_context;

    /**
     * With cluster node id 255 and instance id 3, for example, the logs go under the store path
     * then sapjms, ff and 3; missing directories are created.
     */
    public TransactionLogFileImpl(BaseServiceContext service_context) throws JMSException {
        m_service_context = service_context;
        JMSServerInstanceMBean info = service_context.getConfigurationService().getInstanceInfo();
        m_dir = new File(info.getTransactionStorePath() + File.separator + "sapjms" + File.separator + Integer.toHexString(service_context.getClusterNodeID()) +  File.separator  + Integer.toHexString(info.getInstanceID()));
        if (!m_dir.exists()) {
            m_dir.mkdirs();
        }
        m_prefix = File.separator + "TX";
        m_packet_factory = service_context.getPacketFactory();
        m_memory_allocator = m_packet_factory.getMemoryAllocator();
    }

    public TransactionContext create(int tx_id) throws JMSException {
        try {
            // A tx_id of 26 gives a file named TX1a.tx in that directory.
            File file = new File(m_dir.getAbsolutePath() + m_prefix + Integer.toHexString(tx_id)+ ".tx");
            return new TxContextImpl(file);
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_CREATE_TRANSACTION_CONTEXT, ex);
        }
    }
    
    public void setCommitState(TransactionContext tx_context, byte state) throws Exception {
        TxContextImpl txc = (TxContextImpl)tx_context;
        txc.setState(state);
    }

    public void reset(TransactionContext tx_context) throws JMSException {
        try {
            ((TxContextImpl)tx_context).reset();
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_RESET_TRANSACTION_CONTEXT, ex);
        }
    }

    public void clear(TransactionContext tx_context) throws JMSException {
        try {
            ((TxContextImpl)tx_context).clear();
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_CLEAR_TRANSACTION_CONTEXT, ex);
        }
    }

    public void remove(TransactionContext tx_context) throws JMSException {
        try {
            ((TxContextImpl)tx_context).remove();
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_REMOVE_TRANSACTION_CONTEXT, ex);
        }
    }


    public void store(TransactionContext tx_context, byte type, Packet packet) throws JMSException {
        TxContextImpl txc = (TxContextImpl)tx_context;
        try {
            txc.assureOpened();
            // Setting STATE_PENDING first also places the pointer at offset 1 on a new file, so
            // the record does not overwrite the state byte.
            setCommitState(tx_context,STATE_PENDING);

            //
            // write these in "one go"
            //
            RandomAccessFile out = txc.m_fp;
            // A 100-byte packet takes 106 bytes: type, flag starting as NOT_COMMITED, a big-endian
            // int length, then the payload.
            out.writeByte(type);
            out.writeByte(NOT_COMMITED);
            out.writeInt(packet.getLength());
            out.write(packet.getBuffer(), packet.getOffset(), packet.getLength());
            // Syncs only after the whole record is written, so the pending state and the record
            // reach the disk before store returns.
            txc.commit();
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_WRITE_TO_TRANSACTION_LOG, new Object[]{txc.m_file.getName()}, ex);
        }
    }

    public MessageRequest readMessage(TransactionContext tx_context) throws JMSException {
        return (MessageRequest)read(tx_context, MSG);
    }
	
    public void commitMessage(TransactionContext tx_context, MessageRequest message) throws JMSException {
        commit(tx_context);
    }
	
    public MessageAcknowledgeRequest readAcknowledgement(TransactionContext tx_context) throws JMSException {
        return (MessageAcknowledgeRequest)read(tx_context, ACK);
    }
	
    public void commitAcknowledgement(TransactionContext tx_context, MessageAcknowledgeRequest acknowledgement) throws JMSException {
        commit(tx_context);
    }
    
	
    /**
     * Returns null when no uncommitted record of the requested type remains in the file.
     */
    private Packet read(TransactionContext tx_context, byte message_type) throws JMSException
    {
        TxContextImpl txc = (TxContextImpl) tx_context;
        Packet p = null;
        try {
            txc.assureOpened();

            RandomAccessFile in = txc.m_fp;
            // Scanning always starts at offset 1, past the state byte, so committed records are
            // passed over again on every call.
            in.seek(1);
            while (in.getFilePointer() < in.length()) {
                byte type = in.readByte();
                // Captured before reading the flag byte so commit can overwrite exactly that byte.
                txc.m_commited_pos = in.getFilePointer();
                byte state = in.readByte();
                int size = in.readInt();

                if (type != message_type || state == COMMITED) {
                    in.skipBytes(size);
                    continue;
                }

                byte[] buffer = m_memory_allocator.malloc(size);
                in.read( buffer, 0, size);
                p = m_packet_factory.createPacket(buffer, 0, size);
                // Left just past the payload; commit returns the pointer here.
                txc.m_end_pos = in.getFilePointer();
                break;
            }
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_READ_FROM_TRANSACTION_LOG, new Object[]{txc.m_file.getName()}, ex);
        }
        return p;
    }

    /**
     * Relies on the positions recorded by a successful read on the same context, so it must follow
     * one; unlike store it does not sync the file.
     */
    private void commit(TransactionContext tx_context) throws JMSException {
        TxContextImpl txc = (TxContextImpl) tx_context;
        try {
            txc.m_fp.seek(txc.m_commited_pos );
            txc.m_fp.writeByte(COMMITED);
            txc.m_fp.seek(txc.m_end_pos);
        } catch (Exception ex) {
            throw new JMSServerException(JMSExceptionEnum.CANNOT_COMMIT_TRANSACTION_LOG, new Object[]{txc.m_file.getName()}, ex);
        }
    }
}
