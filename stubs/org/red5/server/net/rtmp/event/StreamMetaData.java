// Part of the replacement of the red5 members the app calls that no red5 release has:
// StreamMetaData.build(MetaData), the stream's metadata as an RTMP data message. red5 1.0.10 has no
// class of this name; this one is a red5 Notify without a call, which red5's encoder writes as is
// (a type 18 data message) and red5's ConnectionConsumer sends on the stream's data channel.
package org.red5.server.net.rtmp.event;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.io.flv.meta.MetaData;

public class StreamMetaData extends Notify {

    private static final long serialVersionUID = 1L;

    public StreamMetaData() {
        super();
    }

    public StreamMetaData(IoBuffer data) {
        super(data);
    }

    /**
     * The metadata as a publisher sends it: AMF0 "@setDataFrame", "onMetaData" and an ECMA array of
     * the entries (the server stores the array as the stream's onMetaData).
     */
    public static StreamMetaData build(MetaData<?, ?> metaData) {
        IoBuffer buf = IoBuffer.allocate(256);
        buf.setAutoExpand(true);
        Output out = new Output(buf);
        out.writeString("@setDataFrame");
        out.writeString("onMetaData");
        out.writeMap(new LinkedHashMap<Object, Object>((Map<?, ?>) metaData));
        buf.flip();
        return new StreamMetaData(buf);
    }

}
