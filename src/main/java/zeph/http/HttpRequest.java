package zeph.http;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP request as the handler sees it, filled by the HTTP/1.1 parser or from an HTTP/2 stream.
 */
public class HttpRequest {

    /**
     * Request methods.
     */
    public enum Method { GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH }

    private Method method;
    private String path;
    private String queryString;
    // Header names are case-insensitive, so the map is too
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private InputStream body;
    private long contentLength;
    private String serverName;
    private int serverPort;
    private boolean secure;
    private String protocol;

    public Method getMethod() {
        return method;
    }

    /**
     * Sets the method by name; an unknown name throws IllegalArgumentException.
     */
    public void setMethod(String method) {
        // valueOf is case-sensitive, so "get" throws.
        this.method = Method.valueOf(method);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the part of the target after '?', or null when there is none.
     */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Returns a header value, matching the name case-insensitively, or null.
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Adds a header; a repeated name joins its values with ", ".
     */
    public void addHeader(String name, String value) {
        // For example, "Accept: a" and then "Accept: b" give "a, b". The map keeps the spelling of
        // the first name.
        headers.merge(name, value, (a, b) -> a + ", " + b);
    }

    /**
     * Returns the body as a stream, or null when the request has none.
     */
    public InputStream getBody() {
        return body;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }

    /**
     * Sets a body that is still arriving while the handler reads it.
     */
    public void setBodyStream(InputStream body) {
        this.body = body;
    }

    /**
     * Returns the Content-Length: 0 when there is no body, negative for a chunked body.
     */
    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * A request body fed by the I/O thread and read by a handler thread. append never blocks;
     * read blocks until bytes arrive or finish has been called.
     */
    public static class BodyStream extends InputStream {
        /**
         * Each append is a separate copied array. current is the one being read, and position is
         * the offset within it.
         */
        private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        private byte[] current;
        private int position;
        private boolean finished;

        /**
         * Queues a copy of the given bytes.
         */
        public synchronized void append(byte[] b, int off, int len) {
            if (len > 0) {
                chunks.add(Arrays.copyOfRange(b, off, off + len));
                notifyAll();
            }
        }

        /**
         * Marks the end of the body; readers get -1 once the queued bytes are read.
         */
        public synchronized void finish() {
            finished = true;
            notifyAll();
        }

        @Override
        public int read() throws java.io.IOException {
            byte[] one = new byte[1];
            // The & 0xFF maps a byte to 0..255, so byte 0xFF is not mistaken for the -1 end
            // marker.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws java.io.IOException {
            // As InputStream requires, a zero-length read returns 0 without blocking.
            if (len == 0) {
                return 0;
            }
            // Looping covers spurious wakeups. Queued chunks are drained before -1 is returned, so
            // finish never drops bytes already appended.
            while (current == null || position == current.length) {
                current = chunks.poll();
                position = 0;
                if (current == null) {
                    if (finished) {
                        return -1;
                    }
                    try {
                        // wait releases the monitor, so append and finish can get in.
                        wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before reporting the interruption as an I/O
                        // error.
                        Thread.currentThread().interrupt();
                        throw new java.io.InterruptedIOException();
                    }
                }
            }
            int n = Math.min(len, current.length - position);
            System.arraycopy(current, position, b, off, n);
            position += n;
            return n;
        }
    }
}
