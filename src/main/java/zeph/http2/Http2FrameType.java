package zeph.http2;

import java.nio.charset.StandardCharsets;

/**
 * HTTP/2 frame type codes (RFC 7540 section 6) and the client connection preface.
 */
public final class Http2FrameType {

    public static final int DATA = 0;
    public static final int HEADERS = 1;
    public static final int PRIORITY = 2;
    public static final int RST_STREAM = 3;
    public static final int SETTINGS = 4;
    public static final int PUSH_PROMISE = 5;
    public static final int PING = 6;
    public static final int GOAWAY = 7;
    public static final int WINDOW_UPDATE = 8;
    public static final int CONTINUATION = 9;

    /**
     * The 24 bytes every client sends first: {@code PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n}.
     */
    public static final byte[] CONNECTION_PREFACE =
            "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Indexed by type code, so the order must match the constants above.
     */
    private static final String[] NAMES = {
        "DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS",
        "PUSH_PROMISE", "PING", "GOAWAY", "WINDOW_UPDATE", "CONTINUATION"
    };

    private Http2FrameType() {
    }

    /**
     * Returns the name of a frame type, e.g. "SETTINGS", or "UNKNOWN(0x1f)" for a code outside 0..9.
     */
    static String name(int type) {
        // Any code outside the table falls to the hex form, including types a peer sends that this
        // code does not know.
        return type >= 0 && type < NAMES.length ? NAMES[type] : "UNKNOWN(0x" + Integer.toHexString(type) + ")";
    }
}
