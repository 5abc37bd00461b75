package io.live4.rtmp;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.net.rtmpt.codec.RTMPTProtocolEncoder;

public
class L4RTMPTProtocolEncoder
    extends org.red5.server.net.rtmpt.codec.RTMPTProtocolEncoder
{
    @Override
    public
    IoBuffer encodePacket(Packet packet)
    {
        final Header header = packet.getHeader();
        final int channelId = header.getChannelId();
        final IRTMPEvent message = packet.getMessage();
        // The new write chunk size is applied before encoding, so this message is already split at
        // that size. This needs a connection bound to the current thread.
        if (message instanceof ChunkSize) {
            // apply the new write chunk size to the connection state
            final ChunkSize chunkSizeMsg = (ChunkSize) message;
            final RTMPConnection conn = (RTMPConnection) Red5.getConnectionLocal();
            final RTMP rtmp = conn.getState();
            rtmp.setWriteChunkSize(chunkSizeMsg.getSize());
        }
        IoBuffer result = null;
        // A dropped message yields null but is still released below.
        if (!dropMessage(channelId, message)) {
            // data
            final IoBuffer data = encodeMessage(header, message);
            if (data != null) {
                final RTMP rtmp = ((RTMPConnection) Red5.getConnectionLocal()).getState();
                // Recorded only when encoding produced data.
                rtmp.setLastWritePacket(channelId, packet);
                // prepare re-usable buffer
                if (data.position() != 0) {
                    // flip so we can process from the beginning
                    data.flip();
                } else {
                    data.rewind();
                }
                // remaining bytes
                int dataRemaining = data.limit();
                // set the size on the header
                header.setSize(dataRemaining);
                // if were chunking, this would get chunk size from rtmp connection
                int chunkSize = rtmp.getWriteChunkSize();
                // number of chunks
                int numberOfChunks = (int) Math.ceil((float) dataRemaining / (float) chunkSize);
                // get the last write header
                Header lastWrittenHeader = rtmp.getLastWriteHeader(channelId);
                if (log.isTraceEnabled()) {
                    log.trace("Channel id: {} chunkSize: {}", channelId, chunkSize);
                }
                // 18 bytes for the first header plus 2 per chunk. For example, 300 bytes in 3
                // chunks gives 324. Auto-expand covers any larger headers.
                result = IoBuffer.allocate(18 + dataRemaining + (numberOfChunks * 2), false);
                result.setAutoExpand(true);
                // Runs at least once, so an empty message still writes one header. Every later
                // chunk is encoded against a clone of this header.
                do {
                    encodeHeader(header, lastWrittenHeader, result);
                    byte[] chunk = new byte[Math.min(chunkSize, data.remaining())];
                    data.get(chunk);
                    result.put(chunk);
                    lastWrittenHeader = header.clone();
                } while (data.hasRemaining());
                // update the timer base after an encode has occurred so that the last written header points to the timer at this point
                lastWrittenHeader.setTimerBase(lastWrittenHeader.getTimer());
                // if the delta was used during encoding ensure the timer delta is zeroed to keep the absolute time correct
                lastWrittenHeader.setTimerDelta(0);
                rtmp.setLastWriteHeader(channelId, lastWrittenHeader);
                // flip so we can eventually process from the beginning
                result.flip();
            }
        }
        // Released on every path, including dropped ones, so callers must not use the message
        // afterwards.
        message.release();
        return result;
    }

}
