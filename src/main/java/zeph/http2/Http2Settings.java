package zeph.http2;

import java.io.ByteArrayOutputStream;

import zeph.http2.Http2FrameReader.Http2Exception;

/**
 * The six HTTP/2 settings of one side of a connection (RFC 7540 section 6.5.2), starting at their
 * protocol defaults. "Unlimited" is kept as Integer.MAX_VALUE.
 */
public class Http2Settings {

    /**
     * These ids are also bit positions in explicitIds, so they must stay below 32.
     */
    static final int HEADER_TABLE_SIZE = 1;
    static final int ENABLE_PUSH = 2;
    static final int MAX_CONCURRENT_STREAMS = 3;
    static final int INITIAL_WINDOW_SIZE = 4;
    static final int MAX_FRAME_SIZE = 5;
    static final int MAX_HEADER_LIST_SIZE = 6;

    static final int MIN_MAX_FRAME_SIZE = 16384;
    /**
     * 2^24-1, the largest value a 24-bit frame length can hold; the lower bound 2^14 is also the
     * default.
     */
    static final int MAX_MAX_FRAME_SIZE = 16777215;

    // Volatile because handler threads read the peer's values (e.g. the max frame size) while the
    // worker thread applies its SETTINGS.
    private volatile int headerTableSize = 4096;
    private volatile int enablePush = 1;
    private volatile int maxConcurrentStreams = Integer.MAX_VALUE;
    private volatile int initialWindowSize = 65535;
    private volatile int maxFrameSize = MIN_MAX_FRAME_SIZE;
    private volatile int maxHeaderListSize = Integer.MAX_VALUE;

    // Bit n is set when setting id n was given through a setter; only those are encoded.
    private int explicitIds;

    /**
     * Sets SETTINGS_INITIAL_WINDOW_SIZE (0..2^31-1).
     */
    public void setInitialWindowSize(int size) {
        initialWindowSize = size;
        explicitIds |= 1 << INITIAL_WINDOW_SIZE;
    }

    /**
     * Sets SETTINGS_MAX_CONCURRENT_STREAMS.
     */
    public void setMaxConcurrentStreams(int max) {
        maxConcurrentStreams = max;
        explicitIds |= 1 << MAX_CONCURRENT_STREAMS;
    }

    /** Returns SETTINGS_HEADER_TABLE_SIZE. */
    public int getHeaderTableSize() { return headerTableSize; }

    /** Returns SETTINGS_MAX_CONCURRENT_STREAMS (Integer.MAX_VALUE when unlimited). */
    public int getMaxConcurrentStreams() { return maxConcurrentStreams; }

    /** Returns SETTINGS_INITIAL_WINDOW_SIZE. */
    public int getInitialWindowSize() { return initialWindowSize; }

    /** Returns SETTINGS_MAX_FRAME_SIZE. */
    public int getMaxFrameSize() { return maxFrameSize; }

    /**
     * Encodes the settings given through setters as a SETTINGS payload: 6 bytes each (16-bit id,
     * 32-bit value), in id order.
     */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Walking the ids upward gives the ascending id order in the output.
        for (int id = HEADER_TABLE_SIZE; id <= MAX_HEADER_LIST_SIZE; id++) {
            if ((explicitIds & (1 << id)) == 0) {
                continue;
            }
            int value = valueOf(id);
            // write keeps only the low 8 bits, so each shift emits one byte, big-endian; e.g. id 4
            // with 65535 gives 00 04 00 00 FF FF.
            out.write(id >> 8);
            out.write(id);
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
        }
        return out.toByteArray();
    }

    private int valueOf(int id) {
        return switch (id) {
            case HEADER_TABLE_SIZE -> headerTableSize;
            case ENABLE_PUSH -> enablePush;
            case MAX_CONCURRENT_STREAMS -> maxConcurrentStreams;
            case INITIAL_WINDOW_SIZE -> initialWindowSize;
            case MAX_FRAME_SIZE -> maxFrameSize;
            // Also reached for MAX_HEADER_LIST_SIZE; encode only asks for ids 1 to 6.
            default -> maxHeaderListSize;
        };
    }

    /**
     * Applies a peer's SETTINGS payload; unknown ids are ignored. A bad value throws, and the
     * connection then ends, so entries applied before it do not matter.
     */
    void apply(byte[] payload) throws Http2Exception {
        // An empty payload passes and applies nothing.
        if (payload.length % 6 != 0) {
            throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR, "SETTINGS length not a multiple of 6");
        }
        for (int i = 0; i < payload.length; i += 6) {
            int id = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
            // The top byte is shifted as a long so values of 2^31 and above stay positive; an int
            // shift would make them negative and slip past the range checks.
            long value = ((payload[i + 2] & 0xFFL) << 24) | ((payload[i + 3] & 0xFF) << 16)
                    | ((payload[i + 4] & 0xFF) << 8) | (payload[i + 5] & 0xFF);
            // Checked before clamping, since clamping would hide an INITIAL_WINDOW_SIZE above
            // 2^31-1.
            check(id, value);
            // Values above Integer.MAX_VALUE are only legal for the table, stream and list limits,
            // where they mean as good as unlimited.
            int v = (int) Math.min(value, Integer.MAX_VALUE);
            switch (id) {
                case HEADER_TABLE_SIZE -> headerTableSize = v;
                case ENABLE_PUSH -> enablePush = v;
                case MAX_CONCURRENT_STREAMS -> maxConcurrentStreams = v;
                case INITIAL_WINDOW_SIZE -> initialWindowSize = v;
                case MAX_FRAME_SIZE -> maxFrameSize = v;
                case MAX_HEADER_LIST_SIZE -> maxHeaderListSize = v;
                default -> { }
            }
        }
    }

    private static void check(int id, long value) throws Http2Exception {
        // The value is unsigned here, so only the upper bound needs checking.
        if (id == ENABLE_PUSH && value > 1) {
            throw new Http2Exception(Http2Exception.PROTOCOL_ERROR, "ENABLE_PUSH must be 0 or 1");
        }
        if (id == INITIAL_WINDOW_SIZE && value > Integer.MAX_VALUE) {
            throw new Http2Exception(Http2Exception.FLOW_CONTROL_ERROR, "INITIAL_WINDOW_SIZE over 2^31-1");
        }
        if (id == MAX_FRAME_SIZE && (value < MIN_MAX_FRAME_SIZE || value > MAX_MAX_FRAME_SIZE)) {
            throw new Http2Exception(Http2Exception.PROTOCOL_ERROR, "MAX_FRAME_SIZE out of range");
        }
    }
}
