package zeph.http;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import zeph.http2.Http2ServerHandler;

/**
 * Builds the HTTP/1.1 101 response that switches a connection to HTTP/2 (h2c).
 */
public final class H2cUpgradeHelper {

    private static final byte[] SWITCHING_PROTOCOLS = ("HTTP/1.1 101 Switching Protocols\r\n"
            + "Connection: Upgrade\r\n"
            + "Upgrade: h2c\r\n"
            + "\r\n").getBytes(StandardCharsets.US_ASCII);

    private H2cUpgradeHelper() {
    }

    /**
     * Returns the 101 response followed by the server's SETTINGS frame.
     */
    public static byte[] buildUpgradeResponse(Http2ServerHandler handler) {
        return buildUpgradeResponseWithData(handler, new byte[0]);
    }

    /**
     * Returns the 101 response, the server's SETTINGS frame, then the given HTTP/2 frames.
     */
    public static byte[] buildUpgradeResponseWithData(Http2ServerHandler handler, byte[] http2Data) {
        // A ByteBuffer does not grow. The SETTINGS frame and the optional WINDOW_UPDATE must fit
        // in the 512 spare bytes, or put throws BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(SWITCHING_PROTOCOLS.length + 512 + http2Data.length);
        buf.put(SWITCHING_PROTOCOLS);
        // The server's connection preface must be the first HTTP/2 frame after the 101.
        handler.getConnection().writeServerPreface(buf);
        buf.put(http2Data);
        // Copies only the bytes written, dropping the unused headroom.
        byte[] result = new byte[buf.position()];
        buf.flip().get(result);
        return result;
    }
}
