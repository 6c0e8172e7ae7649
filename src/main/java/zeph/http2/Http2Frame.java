package zeph.http2;

import java.nio.ByteBuffer;

/**
 * HTTP/2 frame representation.
 * 
 * Provides encoding of HTTP/2 frames per RFC 7540.
 */
public class Http2Frame {
    
    // Frame fields
    private final int type;
    private final int flags;
    private final int streamId;
    private final byte[] payload;
    
    /**
     * Creates a frame with all fields.
     */
    public Http2Frame(int type, int flags, int streamId, byte[] payload) {
        this.type = type;
        this.flags = flags;
        this.streamId = streamId;
        // A null payload becomes an empty array, so the length and encode paths never see null. A
        // non-null array is kept as given, not copied.
        this.payload = payload != null ? payload : new byte[0];
    }
    
    // === Getters ===
    
    public int getType() { return type; }
    public int getFlags() { return flags; }
    public int getStreamId() { return streamId; }
    /**
     * This returns the internal array. Changing it afterwards changes what encode and encodeTo
     * write.
     */
    public byte[] getPayload() { return payload; }
    public int getLength() { return payload.length; }
    
    // === Flag Helpers ===
    
    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
    
    public boolean isEndStream() {
        return hasFlag(1);
    }
    
    public boolean isEndHeaders() {
        return hasFlag(4);
    }
    
    public boolean isAck() {
        // ACK uses the same 0x1 bit as END_STREAM. Which meaning applies depends on the frame
        // type: ACK holds for SETTINGS and PING, END_STREAM for DATA and HEADERS.
        return hasFlag(1);
    }
    
    public boolean isPadded() {
        return hasFlag(8);
    }
    
    public boolean hasPriority() {
        return hasFlag(32);
    }
    
    // === Encoding ===
    
    /**
     * Encodes frame to byte array.
     */
    public byte[] encode() {
        // 9-byte frame header followed by the payload
        byte[] buf = new byte[9 + payload.length];
        
        // Length (24 bits)
        int length = payload.length;
        // Only the low 24 bits of the length are written, big-endian. For example, 16384 becomes
        // 0x00 0x40 0x00. Payloads over 0xFFFFFF would lose their high bits. The stream ID below
        // is masked with 0x7F so the reserved top bit is always sent as 0.
        buf[0] = (byte) ((length >> 16) & 0xFF);
        buf[1] = (byte) ((length >> 8) & 0xFF);
        buf[2] = (byte) (length & 0xFF);
        
        // Type (8 bits)
        buf[3] = (byte) type;
        
        // Flags (8 bits)
        buf[4] = (byte) flags;
        
        // Stream ID (31 bits, reserved bit = 0)
        buf[5] = (byte) ((streamId >> 24) & 0x7F);
        buf[6] = (byte) ((streamId >> 16) & 0xFF);
        buf[7] = (byte) ((streamId >> 8) & 0xFF);
        buf[8] = (byte) (streamId & 0xFF);
        
        // Payload
        System.arraycopy(payload, 0, buf, 9, payload.length);
        
        return buf;
    }
    
    /**
     * Encodes frame to a ByteBuffer.
     */
    public void encodeTo(ByteBuffer buf) {
        // Writes 9 + payload.length bytes at the buffer's position. The caller must make sure that
        // much space remains, or put throws BufferOverflowException after a partial write.
        int length = payload.length;
        
        // Length (24 bits)
        buf.put((byte) ((length >> 16) & 0xFF));
        buf.put((byte) ((length >> 8) & 0xFF));
        buf.put((byte) (length & 0xFF));
        
        // Type, Flags
        buf.put((byte) type);
        buf.put((byte) flags);
        
        // Stream ID (reserved bit = 0)
        buf.put((byte) ((streamId >> 24) & 0x7F));
        buf.put((byte) ((streamId >> 16) & 0xFF));
        buf.put((byte) ((streamId >> 8) & 0xFF));
        buf.put((byte) (streamId & 0xFF));
        
        // Payload
        if (payload.length > 0) {
            // An empty payload adds nothing after the 9-byte header.
            buf.put(payload);
        }
    }
    
    /**
     * Writes only the frame header to a ByteBuffer.
     */
    public void encodeHeaderTo(ByteBuffer buf) {
        // The length field still declares payload.length, so the caller must write exactly that
        // many payload bytes right after this header.
        int length = payload.length;
        
        buf.put((byte) ((length >> 16) & 0xFF));
        buf.put((byte) ((length >> 8) & 0xFF));
        buf.put((byte) (length & 0xFF));
        buf.put((byte) type);
        buf.put((byte) flags);
        buf.put((byte) ((streamId >> 24) & 0x7F));
        buf.put((byte) ((streamId >> 16) & 0xFF));
        buf.put((byte) ((streamId >> 8) & 0xFF));
        buf.put((byte) (streamId & 0xFF));
    }
    
    // === Factory Methods ===
    
    /**
     * Creates a SETTINGS frame.
     */
    public static Http2Frame settings(Http2Settings settings) {
        // SETTINGS always goes on stream 0, the connection stream.
        return new Http2Frame(Http2FrameType.SETTINGS, 0, 0, settings.encode());
    }
    
    /**
     * Creates a SETTINGS ACK frame.
     */
    public static Http2Frame settingsAck() {
        // Flag 1 is ACK here, and an ACK carries an empty payload.
        return new Http2Frame(Http2FrameType.SETTINGS, 1, 0, null);
    }
    
    /**
     * Creates a PING frame.
     */
    public static Http2Frame ping(byte[] opaqueData) {
        // PING opaque data must be exactly 8 bytes; null or any other length is rejected.
        if (opaqueData == null || opaqueData.length != 8) {
            throw new IllegalArgumentException("PING opaque data must be 8 bytes");
        }
        return new Http2Frame(Http2FrameType.PING, 0, 0, opaqueData);
    }
    
    /**
     * Creates a PING ACK frame.
     */
    public static Http2Frame pingAck(byte[] opaqueData) {
        if (opaqueData == null || opaqueData.length != 8) {
            throw new IllegalArgumentException("PING opaque data must be 8 bytes");
        }
        // The given array is used without copying, so the ACK echoes whatever bytes the caller
        // passed in.
        return new Http2Frame(Http2FrameType.PING, 1, 0, opaqueData);
    }
    
    /**
     * Creates a GOAWAY frame.
     */
    public static Http2Frame goaway(int lastStreamId, int errorCode) {
        return goaway(lastStreamId, errorCode, null);
    }
    
    /**
     * Creates a GOAWAY frame with debug data.
     */
    public static Http2Frame goaway(int lastStreamId, int errorCode, byte[] debugData) {
        // Null debug data is treated the same as empty. The payload is 8 fixed bytes plus the
        // debug bytes.
        int debugLen = debugData != null ? debugData.length : 0;
        byte[] payload = new byte[8 + debugLen];
        
        // Last stream ID (31 bits)
        payload[0] = (byte) ((lastStreamId >> 24) & 0x7F);
        // The top bit of lastStreamId is cleared, as in the frame header. The error code keeps all
        // 32 bits, so negative ints encode as their two's-complement bytes.
        payload[1] = (byte) ((lastStreamId >> 16) & 0xFF);
        payload[2] = (byte) ((lastStreamId >> 8) & 0xFF);
        payload[3] = (byte) (lastStreamId & 0xFF);
        
        // Error code (32 bits)
        payload[4] = (byte) ((errorCode >> 24) & 0xFF);
        payload[5] = (byte) ((errorCode >> 16) & 0xFF);
        payload[6] = (byte) ((errorCode >> 8) & 0xFF);
        payload[7] = (byte) (errorCode & 0xFF);
        
        // Debug data
        if (debugData != null) {
            System.arraycopy(debugData, 0, payload, 8, debugData.length);
        }
        
        return new Http2Frame(Http2FrameType.GOAWAY, 0, 0, payload);
    }
    
    /**
     * Creates a RST_STREAM frame.
     */
    public static Http2Frame rstStream(int streamId, int errorCode) {
        byte[] payload = new byte[4];
        payload[0] = (byte) ((errorCode >> 24) & 0xFF);
        payload[1] = (byte) ((errorCode >> 16) & 0xFF);
        payload[2] = (byte) ((errorCode >> 8) & 0xFF);
        payload[3] = (byte) (errorCode & 0xFF);
        // The error code is the whole 4-byte payload, big-endian.
        return new Http2Frame(Http2FrameType.RST_STREAM, 0, streamId, payload);
    }
    
    /**
     * Creates a WINDOW_UPDATE frame.
     */
    public static Http2Frame windowUpdate(int streamId, int windowSizeIncrement) {
        // Zero and negative increments are rejected.
        if (windowSizeIncrement <= 0 || windowSizeIncrement > 0x7FFFFFFF) {
            throw new IllegalArgumentException("Window size increment must be 1-2147483647");
        }
        byte[] payload = new byte[4];
        payload[0] = (byte) ((windowSizeIncrement >> 24) & 0x7F); // Reserved bit = 0
        payload[1] = (byte) ((windowSizeIncrement >> 16) & 0xFF);
        payload[2] = (byte) ((windowSizeIncrement >> 8) & 0xFF);
        payload[3] = (byte) (windowSizeIncrement & 0xFF);
        return new Http2Frame(Http2FrameType.WINDOW_UPDATE, 0, streamId, payload);
    }
    
    /**
     * Creates a HEADERS frame.
     */
    public static Http2Frame headers(int streamId, byte[] headerBlock, boolean endStream, boolean endHeaders) {
        // With endStream and endHeaders both true, the flags are 1 | 4 = 5.
        int flags = 0;
        if (endStream) flags |= 1;
        if (endHeaders) flags |= 4;
        return new Http2Frame(Http2FrameType.HEADERS, flags, streamId, headerBlock);
    }
    
    /**
     * Creates a CONTINUATION frame.
     */
    public static Http2Frame continuation(int streamId, byte[] headerBlock, boolean endHeaders) {
        // CONTINUATION frames carry only END_HEADERS; END_STREAM belongs to the HEADERS frame.
        int flags = endHeaders ? 4 : 0;
        return new Http2Frame(Http2FrameType.CONTINUATION, flags, streamId, headerBlock);
    }
    
    /**
     * Creates a DATA frame.
     */
    public static Http2Frame data(int streamId, byte[] data, boolean endStream) {
        // The only DATA flag set here is END_STREAM.
        int flags = endStream ? 1 : 0;
        return new Http2Frame(Http2FrameType.DATA, flags, streamId, data);
    }
    
    // === Direct Write Methods ===
    
    /**
     * Writes a frame header and a region of the payload directly to a ByteBuffer.
     * This avoids creating intermediate byte arrays for the payload.
     * 
     * @param buf The buffer to write to
     * @param type Frame type
     * @param flags Frame flags
     * @param streamId Stream ID
     * @param payload Payload data
     * @param payloadOffset Offset in payload
     * @param payloadLength Length of payload region
     */
    public static void writeTo(ByteBuffer buf, int type, int flags, int streamId,
                               byte[] payload, int payloadOffset, int payloadLength) {
        // Length (24 bits)
        buf.put((byte) ((payloadLength >> 16) & 0xFF));
        buf.put((byte) ((payloadLength >> 8) & 0xFF));
        buf.put((byte) (payloadLength & 0xFF));
        
        // Type
        buf.put((byte) type);
        
        // Flags
        buf.put((byte) flags);
        
        // Stream ID (31 bits)
        buf.put((byte) ((streamId >> 24) & 0x7F));
        buf.put((byte) ((streamId >> 16) & 0xFF));
        buf.put((byte) ((streamId >> 8) & 0xFF));
        buf.put((byte) (streamId & 0xFF));
        
        // Payload
        if (payloadLength > 0) {
            // payloadOffset and payloadLength must lie within payload, or put throws
            // IndexOutOfBoundsException after the 9 header bytes are already written. The declared
            // length always equals payloadLength.
            buf.put(payload, payloadOffset, payloadLength);
        }
    }
    
    @Override
    public String toString() {
        return "Http2Frame{" +
                "type=" + Http2FrameType.name(type) +
                ", flags=0x" + Integer.toHexString(flags) +
                ", streamId=" + streamId +
                ", length=" + payload.length +
                '}';
    }
}
