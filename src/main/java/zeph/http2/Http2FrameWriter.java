package zeph.http2;

import java.nio.ByteBuffer;
import java.util.List;

import zeph.http2.hpack.HpackEncoder;

/**
 * Writes HTTP/2 frames to a ByteBuffer.
 * 
 * Uses an HpackEncoder for header encoding.
 */
public class Http2FrameWriter {
    
    /**
     * This is not final, because setMaxFrameSize changes it. Only frames split after the change
     * use the new limit.
     */
    private int maxFrameSize;
    private final HpackEncoder hpackEncoder;
    
    /**
     * Creates a frame writer with default settings.
     */
    public Http2FrameWriter() {
        // The smallest SETTINGS_MAX_FRAME_SIZE is also its initial value, which HTTP/2 requires both
        // sides to accept.
        this(Http2Settings.MIN_MAX_FRAME_SIZE);
    }
    
    /**
     * Creates a frame writer with specified max frame size.
     */
    public Http2FrameWriter(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
        // There is one encoder per writer. Its dynamic table state carries over between header
        // blocks, so blocks must reach the peer in the order they were encoded.
        this.hpackEncoder = new HpackEncoder();
    }
    
    /**
     * Writes the HTTP/2 connection preface to a buffer.
     */
    public void writeConnectionPreface(ByteBuffer buf) {
        buf.put(Http2FrameType.CONNECTION_PREFACE);
    }
    
    /**
     * Writes a frame to a buffer.
     */
    public void writeFrame(ByteBuffer buf, Http2Frame frame) {
        frame.encodeTo(buf);
    }
    
    /**
     * Writes a SETTINGS frame.
     */
    public void writeSettings(ByteBuffer buf, Http2Settings settings) {
        writeFrame(buf, Http2Frame.settings(settings));
    }
    
    /**
     * Writes a SETTINGS ACK frame.
     */
    public void writeSettingsAck(ByteBuffer buf) {
        writeFrame(buf, Http2Frame.settingsAck());
    }
    
    /**
     * Writes a PING frame.
     */
    public void writePing(ByteBuffer buf, byte[] opaqueData) {
        writeFrame(buf, Http2Frame.ping(opaqueData));
    }
    
    /**
     * Writes a PING ACK frame.
     */
    public void writePingAck(ByteBuffer buf, byte[] opaqueData) {
        writeFrame(buf, Http2Frame.pingAck(opaqueData));
    }
    
    /**
     * Writes a GOAWAY frame.
     */
    public void writeGoaway(ByteBuffer buf, int lastStreamId, int errorCode) {
        writeFrame(buf, Http2Frame.goaway(lastStreamId, errorCode));
    }
    
    /**
     * Writes a GOAWAY frame with debug data.
     */
    public void writeGoaway(ByteBuffer buf, int lastStreamId, int errorCode, String debugData) {
        writeFrame(buf, Http2Frame.goaway(lastStreamId, errorCode, debugData != null ? debugData.getBytes() : null));
    }
    
    /**
     * Writes a RST_STREAM frame.
     */
    public void writeRstStream(ByteBuffer buf, int streamId, int errorCode) {
        writeFrame(buf, Http2Frame.rstStream(streamId, errorCode));
    }
    
    /**
     * Writes a WINDOW_UPDATE frame.
     */
    public void writeWindowUpdate(ByteBuffer buf, int streamId, int windowSizeIncrement) {
        writeFrame(buf, Http2Frame.windowUpdate(streamId, windowSizeIncrement));
    }
    
    /**
     * Writes a HEADERS frame with HPACK-encoded headers.
     * 
     * @param buf Output buffer
     * @param streamId Stream identifier
     * @param headers List of [name, value] pairs
     * @param endStream Whether this is the end of the stream
     */
    public void writeHeaders(ByteBuffer buf, int streamId, List<String[]> headers, boolean endStream) {
        // Encoding can add entries to the dynamic table, so this call is not free of side effects
        // even if the write later fails.
        byte[] headerBlock = hpackEncoder.encode(headers);
        writeHeaderBlock(buf, streamId, headerBlock, endStream);
    }
    
    /**
     * Writes a HEADERS frame (and CONTINUATION frames if needed) with a pre-encoded header block,
     * writing directly to the buffer.
     * 
     * @param buf Output buffer
     * @param streamId Stream identifier
     * @param headerBlock Pre-encoded header block
     * @param endStream Whether this is the end of the stream
     */
    public void writeHeaderBlock(ByteBuffer buf, int streamId, byte[] headerBlock, boolean endStream) {
        // The block is split into frames of at most maxFrameSize. For example, 40000 bytes at
        // 16384 gives HEADERS (16384), CONTINUATION (16384), then CONTINUATION (7232) with
        // END_HEADERS.
        int maxPayload = maxFrameSize;
        int offset = 0;
        boolean first = true;
        
        // An empty header block produces no frames at all.
        while (offset < headerBlock.length) {
            int remaining = headerBlock.length - offset;
            int payloadLen = Math.min(remaining, maxPayload);
            // If the block fits in one frame, the HEADERS frame itself carries END_HEADERS.
            boolean last = (offset + payloadLen) >= headerBlock.length;
            
            if (first) {
                int flags = 0;
                if (endStream) flags |= 1; // END_STREAM
                if (last) flags |= 4; // END_HEADERS
                
                // HEADERS frame, written directly to buffer
                Http2Frame.writeTo(buf, Http2FrameType.HEADERS, flags, streamId,
                                   headerBlock, offset, payloadLen);
                first = false;
            } else {
                // END_STREAM appears only on the first HEADERS frame, never on CONTINUATION
                // frames.
                int flags = last ? 4 : 0;
                // CONTINUATION frame
                Http2Frame.writeTo(buf, Http2FrameType.CONTINUATION, flags, streamId,
                                   headerBlock, offset, payloadLen);
            }
            
            offset += payloadLen;
        }
    }
    
    /**
     * Writes DATA frames, splitting the payload by the maximum frame size.
     * 
     * @param buf Output buffer
     * @param streamId Stream identifier
     * @param data Payload data
     * @param endStream Whether this is the end of the stream
     */
    public void writeData(ByteBuffer buf, int streamId, byte[] data, boolean endStream) {
        // maxFrameSize must be positive. With 0, payloadLen stays 0, offset never advances, and
        // the loop never ends.
        int maxPayload = maxFrameSize;
        int offset = 0;
        
        while (offset < data.length) {
            int remaining = data.length - offset;
            int payloadLen = Math.min(remaining, maxPayload);
            boolean last = (offset + payloadLen) >= data.length;
            
            // Only the final chunk carries END_STREAM. For example, 20000 bytes with endStream
            // gives 16384 (flags 0) and then 3616 (flags 1).
            int flags = endStream && last ? 1 : 0;
            
            // Write directly from data array
            Http2Frame.writeTo(buf, Http2FrameType.DATA, flags, streamId,
                               data, offset, payloadLen);
            
            offset += payloadLen;
        }
        
        // Handle empty data case
        if (data.length == 0 && endStream) {
            Http2Frame.writeTo(buf, Http2FrameType.DATA, 1,
                               streamId, data, 0, 0);
        }
    }
    
    /**
     * Sets the maximum frame size.
     */
    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }
    
    /**
     * Sets the maximum header table size.
     */
    public void setMaxHeaderTableSize(int maxSize) {
        // This only resizes the encoder's table. No size-update instruction goes into any header
        // block from here.
        hpackEncoder.setMaxTableSize(maxSize);
    }
    
    /**
     * Gets the HPACK encoder for direct access (e.g., for table size updates).
     */
    public HpackEncoder getHpackEncoder() {
        return hpackEncoder;
    }
}
