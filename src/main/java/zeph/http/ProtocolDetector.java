package zeph.http;

import java.util.Arrays;

import zeph.http2.Http2FrameType;

/**
 * Tells from the first bytes of a connection which protocol the client speaks.
 */
public final class ProtocolDetector {

    private ProtocolDetector() {
    }

    /**
     * True when the bytes read so far match the start of the HTTP/2 connection preface.
     */
    public static boolean isHttp2Preface(byte[] data) {
        int n = Math.min(data.length, Http2FrameType.CONNECTION_PREFACE.length);
        // Compares only as many bytes as are present, so a partial read can already be recognized.
        // Empty input gives false.
        return n > 0 && Arrays.equals(data, 0, n, Http2FrameType.CONNECTION_PREFACE, 0, n);
    }

    /**
     * True when the bytes start a TLS handshake record (content type 22, version 3.x).
     */
    public static boolean isTlsRecord(byte[] data) {
        // Requires three bytes, although only the first two are compared.
        return data.length >= 3 && data[0] == 0x16 && data[1] == 0x03;
    }
}
