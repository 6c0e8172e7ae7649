package zeph.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import zeph.buffer.DynamicBytes;

/**
 * HTTP response builder with pre-allocated header storage.
 */
public class HttpResponse {
    private int status = 200;
    private String[] headers = new String[6]; // initial room for 3 headers (name, value pairs)
    private int headerCount = 0;

    // Pre-encoded header bytes (computed once, written by reference)
    private byte[][] headerLines = new byte[3][];

    private String bodyString;

    // Streaming/file-based body fields
    private InputStream bodyStream;
    private File bodyFile;
    private long contentLength = -1;

    // Pre-encoded full response (when cached)
    private byte[] cachedEncoded;
    private byte[] cachedStreamingHeaders;

    private static final ThreadLocal<DynamicBytes> ENCODER = ThreadLocal.withInitial(() -> new DynamicBytes(512));

    // Pre-encoded headers
    private static final byte[] SERVER_HEADER = "Server: Zeph/0.1\r\n".getBytes();
    private static final byte[] CONTENT_LENGTH = "Content-Length: ".getBytes();
    private static final byte[] CRLF = "\r\n".getBytes();
    private static final byte[] CONN_KEEP_ALIVE_LINE = "Connection: keep-alive\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CONN_CLOSE_LINE = "Connection: close\r\n".getBytes(StandardCharsets.US_ASCII);

    public int getStatus() {
        return status;
    }

    public HttpResponse setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getHeader(String name) {
        // Names are matched case-insensitively, as HTTP header names are, and the first match
        // wins.
        for (int i = 0; i < headerCount * 2; i += 2) {
            if (name.equalsIgnoreCase(headers[i])) {
                return headers[i + 1];
            }
        }
        return null;
    }

    public Map<String, String> getHeaders() {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (int i = 0; i < headerCount * 2; i += 2) {
            // Keys keep the casing they were first set with, and this map is case-sensitive.
            map.put(headers[i], headers[i + 1]);
        }
        return map;
    }

    public byte[] getBodyBytes() {
        // This has the same lazy UTF-8 conversion as getBody.
        if (body == null && bodyString != null) {
            body = bodyString.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        return body;
    }

    private byte[] body;

    public HttpResponse setHeader(String name, String value) {
        String sanitizedValue = sanitizeHeaderValue(value);

        // Check if header already exists
        for (int i = 0; i < headerCount * 2; i += 2) {
            if (name.equalsIgnoreCase(headers[i])) {
                headers[i + 1] = sanitizedValue;
                // The pre-encoded line sits at half the pair index, because headers holds name and
                // value in alternating slots. For example, pair slot 4 maps to line 2.
                headerLines[i / 2] = preEncodeHeaderLine(name, sanitizedValue);
                return this;
            }
        }

        // Add new header
        int idx = headerCount * 2;
        // The two arrays grow separately, doubling each time. The pair array always needs two
        // slots per entry in headerLines.
        if (idx >= headers.length) {
            String[] newHeaders = new String[headers.length * 2];
            System.arraycopy(headers, 0, newHeaders, 0, headers.length);
            headers = newHeaders;
        }
        if (headerCount >= headerLines.length) {
            byte[][] newLines = new byte[headerLines.length * 2][];
            System.arraycopy(headerLines, 0, newLines, 0, headerLines.length);
            headerLines = newLines;
        }
        headers[idx] = name;
        headers[idx + 1] = sanitizedValue;
        headerLines[headerCount] = preEncodeHeaderLine(name, sanitizedValue);
        headerCount++;
        return this;
    }

    private static String sanitizeHeaderValue(String value) {
        if (value == null) {
            return null;
        }
        // Scan once for CR/LF; only rebuild if found.
        if (value.indexOf('\r') < 0 && value.indexOf('\n') < 0) {
            return value;
        }
        return value.replace("\r", "").replace("\n", "");
    }

    private static byte[] preEncodeHeaderLine(String name, String value) {
        // Fast-path common header constants (avoids per-response allocation)
        if ("Connection".equalsIgnoreCase(name)) {
            if ("keep-alive".equals(value)) {
                return CONN_KEEP_ALIVE_LINE;
            } else if ("close".equals(value)) {
                return CONN_CLOSE_LINE;
            }
        }

        // Build "Name: Value\r\n" in ASCII
        int nameLen = name.length();
        // A null value reaching here throws NullPointerException, since sanitizeHeaderValue passes
        // null through unchanged.
        int valueLen = value.length();
        // The line is sized as name, ": ", value and CRLF. For example, "Content-Type" with
        // "text/html" needs 12 + 2 + 9 + 2 = 25 bytes.
        byte[] line = new byte[nameLen + 2 + valueLen + 2];
        for (int i = 0; i < nameLen; i++) {
            char c = name.charAt(i);
            // Non-ASCII chars become '?' so each char fills exactly one byte, which keeps the
            // array size computed above correct.
            line[i] = (c < 128) ? (byte) c : (byte) '?';
        }
        line[nameLen] = ':';
        line[nameLen + 1] = ' ';
        for (int i = 0; i < valueLen; i++) {
            char c = value.charAt(i);
            line[nameLen + 2 + i] = (c < 128) ? (byte) c : (byte) '?';
        }
        line[line.length - 2] = '\r';
        line[line.length - 1] = '\n';
        return line;
    }

    public byte[] getBody() {
        if (body == null && bodyString != null) {
            body = bodyString.getBytes(StandardCharsets.UTF_8);
        }
        return body;
    }

    public HttpResponse setBody(byte[] body) {
        this.body = body;
        clearStreamingBody();
        return this;
    }

    public HttpResponse setBody(String body) {
        this.bodyString = body;
        this.body = null;
        clearStreamingBody();
        return this;
    }

    // A byte or String body replaces a stream, file or writer body and its length
    private void clearStreamingBody() {
        this.bodyStream = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        this.contentLength = -1;
    }

    public HttpResponse setBody(InputStream stream) {
        this.bodyStream = stream;
        this.contentLength = -1;
        this.body = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        return this;
    }

    public HttpResponse setBody(InputStream stream, long contentLength) {
        this.bodyStream = stream;
        this.contentLength = contentLength;
        this.body = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        return this;
    }

    private java.util.function.Consumer<OutputStream> bodyWriter;

    public HttpResponse setBody(File file) {
        this.bodyFile = file;
        // The length is read at call time, so a file that changes size later makes the length
        // stale.
        this.contentLength = file.length();
        this.body = null;
        this.bodyStream = null;
        this.bodyWriter = null;
        return this;
    }

    public HttpResponse setBodyWriter(java.util.function.Consumer<OutputStream> writer) {
        this.bodyWriter = writer;
        this.body = null;
        this.bodyStream = null;
        this.bodyFile = null;
        // A length of -1 makes encodeStreamingHeaders choose chunked transfer encoding.
        this.contentLength = -1; // Force chunked
        return this;
    }

    public java.util.function.Consumer<OutputStream> getBodyWriter() {
        return bodyWriter;
    }

    public boolean hasBodyWriter() {
        return bodyWriter != null;
    }

    /**
     * Check if this response has a non-empty byte[] or String body.
     */
    public boolean hasByteArrayBody() {
        // Empty bodies count as absent.
        return (body != null && body.length > 0) || (bodyString != null && bodyString.length() > 0);
    }

    /**
     * Check if this response uses streaming body (InputStream, File, or Writer).
     */
    public boolean isStreaming() {
        return bodyStream != null || bodyFile != null || bodyWriter != null;
    }

    /**
     * Check if this response uses a File body.
     */
    public boolean hasFileBody() {
        return bodyFile != null;
    }

    /**
     * Get the File body.
     */
    public File getBodyFile() {
        return bodyFile;
    }

    /**
     * Get the body InputStream for streaming responses. A body writer is started on a daemon
     * thread of its own and its output is read from the returned stream.
     */
    public InputStream getBodyStream() {
        if (bodyStream != null) {
            return bodyStream;
        }
        if (bodyWriter != null) {
            try {
                PipedOutputStream pos = new PipedOutputStream();
                // The pipe is bounded at 64 KiB: the writer blocks while the reader is behind, so
                // memory stays bounded whatever the body size.
                PipedInputStream pis = new PipedInputStream(pos, 64 * 1024);
                Thread writer = new Thread(() -> {
                    try {
                        bodyWriter.accept(pos);
                    } catch (RuntimeException e) {
                        // The body ends where the writer failed
                    } finally {
                        // Closing the output end gives the reader end-of-stream, so a failing
                        // writer still ends the body instead of stalling it.
                        try { pos.close(); } catch (IOException e) {}
                    }
                }, "zeph-body-writer");
                writer.setDaemon(true);
                writer.start();
                return pis;
            } catch (IOException e) {
                return null;
            }
        }
        if (bodyFile != null) {
            try {
                // A new stream is opened on every call, so the caller owns it and must close it. A
                // missing file yields null.
                return new FileInputStream(bodyFile);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get the content length (-1 if unknown).
     */
    public long getContentLength() {
        // An explicit length from a stream or file body wins over any byte or string body.
        if (contentLength >= 0) {
            return contentLength;
        }
        if (body != null) {
            return body.length;
        }
        if (bodyString != null) {
            // For ASCII, the char count equals the UTF-8 byte count, so no byte array is built.
            // Other strings are encoded once and kept in body for later use.
            if (isAscii(bodyString)) {
                return bodyString.length();
            }
            body = bodyString.getBytes(StandardCharsets.UTF_8);
            return body.length;
        }
        if (bodyFile != null) {
            return bodyFile.length();
        }
        return -1;
    }

    public HttpResponse setContentType(String contentType) {
        return setHeader("Content-Type", contentType);
    }

    public byte[] encode() {
        // Once cached, later changes to status, headers or body are ignored until reset.
        if (cachedEncoded != null)
            return cachedEncoded;

        DynamicBytes buf = encodeInto();
        // A copy is returned, so the result outlives later reuse of the thread-local buffer.
        return buf.toByteArray();
    }

    private DynamicBytes encodeInto() {
        // This is one buffer per thread, shared by every encode method on that thread. Each call
        // resets it, so its contents are valid only until the next encode on the same thread.
        DynamicBytes buf = ENCODER.get();
        buf.reset();

        // Status line
        buf.append(HttpStatus.getStatusLineBytes(status));
        buf.append(SERVER_HEADER);

        // Content-Length
        int bodyLen;
        if (body != null) {
            bodyLen = body.length;
        } else if (bodyString != null) {
            // A non-ASCII string is converted to UTF-8 bytes here so Content-Length counts bytes,
            // not chars; for example "é" is 1 char but 2 bytes. The converted bytes are kept in
            // body, so the body branch below writes them.
            bodyLen = bodyString.length();
            if (!isAscii(bodyString)) {
                body = bodyString.getBytes(StandardCharsets.UTF_8);
                bodyLen = body.length;
            }
        } else {
            bodyLen = 0;
        }
        buf.append(CONTENT_LENGTH).appendInt(bodyLen).crlf();

        // Other headers (pre-encoded), less user-set framing headers
        for (int i = 0; i < headerCount; i++) {
            if (!isFramingHeader(i)) {
                buf.append(headerLines[i]);
            }
        }

        buf.crlf();

        // Body
        if (body != null && body.length > 0) {
            buf.append(body);
        } else if (bodyString != null && bodyString.length() > 0) {
            // This is reached only for ASCII strings, where chars and bytes match one to one, so
            // the length written above stays correct.
            buf.append(bodyString);
        }

        return buf;
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 0x80)
                return false;
        }
        return true;
    }

    public ByteBuffer encodeToByteBuffer() {
        if (cachedEncoded != null)
            return ByteBuffer.wrap(cachedEncoded);

        DynamicBytes buf = encodeInto();
        // The wrapped array is the thread's shared encoder storage, not a copy. It must be fully
        // written out before this thread encodes another response.
        return ByteBuffer.wrap(buf.get(), 0, buf.length());
    }

    public HttpResponse cache() {
        this.cachedEncoded = encode();
        return this;
    }

    public boolean isCached() {
        return cachedEncoded != null;
    }

    /**
     * Cache the headers for streaming responses.
     * Returns this for chaining.
     */
    public HttpResponse cacheStreamingHeaders() {
        // Clear cached streaming headers to force re-encoding
        // The cache is cleared first because encodeStreamingHeaders returns the cached value
        // whenever one is present.
        this.cachedStreamingHeaders = null;
        this.cachedStreamingHeaders = encodeStreamingHeaders();
        return this;
    }

    /**
     * Check if this response has cached streaming headers.
     */
    public boolean hasStreamingHeadersCache() {
        return cachedStreamingHeaders != null;
    }

    /**
     * Encode the response headers only (for streaming/file responses).
     */
    public byte[] encodeHeaders() {
        DynamicBytes buf = ENCODER.get();
        buf.reset();

        // Status line
        buf.append(HttpStatus.getStatusLineBytes(status));
        buf.append(SERVER_HEADER);

        // Content-Length: the stream, file or byte length; 0 when unknown
        long bodyLen = Math.max(getContentLength(), 0);
        buf.append(CONTENT_LENGTH).appendLong(bodyLen).crlf();

        // Other headers
        for (int i = 0; i < headerCount; i++) {
            if (!isFramingHeader(i)) {
                buf.append(headerLines[i]);
            }
        }
        buf.crlf();
        return buf.toByteArray();
    }

    /**
     * Whether header i is a user-set Content-Length or Transfer-Encoding, which the encoders
     * leave out so it cannot conflict with the framing they write.
     */
    private boolean isFramingHeader(int i) {
        String key = headers[i * 2];
        return "Content-Length".equalsIgnoreCase(key) || "Transfer-Encoding".equalsIgnoreCase(key);
    }

    private static final byte[] TRANSFER_ENCODING_CHUNKED = "Transfer-Encoding: chunked\r\n".getBytes();

    /**
     * Encode response headers for streaming responses, supporting chunked
     * encoding.
     */
    public byte[] encodeStreamingHeaders() {
        // Once cached, later header changes are not reflected until cacheStreamingHeaders runs
        // again.
        if (cachedStreamingHeaders != null)
            return cachedStreamingHeaders;

        DynamicBytes buf = ENCODER.get();
        buf.reset();

        // Status line
        buf.append(HttpStatus.getStatusLineBytes(status));
        buf.append(SERVER_HEADER);

        // Content-Length or Chunked
        long length = getContentLength();
        if (length >= 0) {
            buf.append(CONTENT_LENGTH).appendLong(length).crlf();
        } else {
            // With no known length, the message is framed as chunked and no Content-Length is
            // sent.
            buf.append(TRANSFER_ENCODING_CHUNKED);
        }

        // Other headers
        for (int i = 0; i < headerCount; i++) {
            // User-set framing headers are dropped so they cannot conflict with the framing chosen
            // above.
            if (!isFramingHeader(i)) {
                buf.append(headerLines[i]);
            }
        }

        buf.crlf();
        return buf.toByteArray();
    }

    public void reset() {
        this.status = 200;
        // Only the count is reset. Old array entries stay until they are overwritten, since reads
        // never go past headerCount.
        this.headerCount = 0;
        this.body = null;
        this.bodyString = null;
        this.bodyStream = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        this.contentLength = -1;
        this.cachedEncoded = null;
        this.cachedStreamingHeaders = null;
    }

    // ========== Static Factories ==========

    public static HttpResponse ok() {
        return new HttpResponse().setStatus(200);
    }

    public static HttpResponse ok(String body) {
        return new HttpResponse()
                .setStatus(200)
                .setContentType("text/plain; charset=utf-8")
                .setBody(body);
    }

    public static HttpResponse json(String json) {
        return new HttpResponse()
                .setStatus(200)
                .setContentType("application/json; charset=utf-8")
                .setBody(json);
    }

    public static HttpResponse html(String html) {
        return new HttpResponse()
                .setStatus(200)
                .setContentType("text/html; charset=utf-8")
                .setBody(html);
    }

    public static HttpResponse notFound() {
        return new HttpResponse()
                .setStatus(404)
                .setContentType("text/plain; charset=utf-8")
                .setBody("Not Found");
    }

    public static HttpResponse badRequest() {
        return new HttpResponse()
                .setStatus(400)
                .setContentType("text/plain; charset=utf-8")
                .setBody("Bad Request");
    }

    public static HttpResponse serverError() {
        return new HttpResponse()
                .setStatus(500)
                .setContentType("text/plain; charset=utf-8")
                .setBody("Internal Server Error");
    }

    @Override
    public String toString() {
        return "HttpResponse{status=" + status + ", headers=" + headerCount + ", bodyLen=" + (body != null ? body.length : 0) + "}";
    }
}
