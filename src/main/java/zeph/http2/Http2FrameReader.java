package zeph.http2;

import java.nio.ByteBuffer;

/**
 * Reads HTTP/2 frames from a ByteBuffer, one whole frame at a time.
 */
public class Http2FrameReader {

    private final int maxFrameSize;

    /**
     * Creates a reader that accepts payloads up to maxFrameSize bytes (the local
     * SETTINGS_MAX_FRAME_SIZE).
     */
    public Http2FrameReader(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    /**
     * Reads the next frame at the buffer's position.
     *
     * @return the frame, or null (with the position unchanged) while the buffer does not yet hold
     *         the whole frame
     * @throws Http2Exception FRAME_SIZE_ERROR when the declared length is over the max frame size
     */
    public Http2Frame readFrame(ByteBuffer buf) throws Http2Exception {
        // Every frame starts with a fixed 9-byte header: a 24-bit length, a type byte, a flags
        // byte and a 32-bit stream id.
        if (buf.remaining() < 9) {
            return null;
        }
        // The header is peeked with absolute gets, so nothing is consumed until the frame is whole.
        int p = buf.position();
        // Big-endian 24-bit length, masked so bytes are not sign-extended; e.g. 0x00 0x40 0x00
        // gives 16384.
        int length = ((buf.get(p) & 0xFF) << 16) | ((buf.get(p + 1) & 0xFF) << 8) | (buf.get(p + 2) & 0xFF);
        // Checked before waiting for the payload, so an oversized frame fails as soon as its
        // header is in instead of being buffered.
        if (length > maxFrameSize) {
            throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR,
                    "Frame length " + length + " over max frame size " + maxFrameSize);
        }
        if (buf.remaining() < 9 + length) {
            return null;
        }
        int type = buf.get(p + 3) & 0xFF;
        int flags = buf.get(p + 4) & 0xFF;
        // The reserved top bit of the stream id is ignored.
        int streamId = buf.getInt(p + 5) & 0x7FFFFFFF;
        byte[] payload = new byte[length];
        // The position moves only here, once the whole frame is present, and ends just past the
        // payload.
        buf.position(p + 9);
        buf.get(payload);
        return new Http2Frame(type, flags, streamId, payload);
    }

    /**
     * An HTTP/2 error carrying an RFC 7540 error code (section 7).
     */
    public static class Http2Exception extends Exception {

        private static final long serialVersionUID = 1L;

        public static final int NO_ERROR = 0;
        public static final int PROTOCOL_ERROR = 1;
        public static final int INTERNAL_ERROR = 2;
        public static final int FLOW_CONTROL_ERROR = 3;
        public static final int STREAM_CLOSED = 5;
        public static final int FRAME_SIZE_ERROR = 6;
        public static final int REFUSED_STREAM = 7;
        public static final int COMPRESSION_ERROR = 9;

        private final int errorCode;

        /**
         * Creates an exception with an error code and a message.
         */
        public Http2Exception(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        /**
         * Returns the RFC 7540 error code.
         */
        public int getErrorCode() {
            return errorCode;
        }
    }
}
